/*
 * Wraps a BamReference as a read-only model for the reference manager panel, forwarding each
 * getter to the wrapped reference held by AbstractCnRefModel. Equality and hashing rest on name
 * and build alone. A shared empty instance, built around no reference, supplies blank values that
 * the panel uses as its empty reference.
 */
package bd.nexus.admin.bam;

import bd.domainentities.core.BamReference;
import bd.nexus.admin.references.AbstractCnRefModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A model that simply act as a temporary "Dynamic Binding" (a data binder) for BamReference ref/instances.
 */
public class BamMultiscaleReferenceModel extends AbstractCnRefModel<BamReference> {
	
	/**
	 * Package-private, so models are made only within this package, such as by the manager panel
	 * and the empty instance below.
	 */
	BamMultiscaleReferenceModel(BamReference ref) {
		super(ref);
	}
	
	@Override
	public String getSpecies() {
		return underlying.getSpecies();
	}

	@Override
	public String getBuilderVersion() {
		return underlying.getBuilderVer();
	}

	@Override
	public String getBuild() {
		return underlying.getBuild();
	}

	@Override
	public int getBuilderBuildNumber() {
		return underlying.getBuilderBuildNumber();
	}
	
	public List<String> getBuiltFromBams() {
		return underlying.getBamUsed();
	}

	public List<String> getBuiltFromDepths() {
		return underlying.getDepthUsed();
	}
	
	public String getBinnableRegion() {
		return underlying.getBinRegionFile();
	}
	
	public int getMinBinWidth() {
		return underlying.getMinBinWidth();
	}
	
	public double getAverageReadLength() {
		return underlying.getAverageReadLen();
	}
	
	public double getTargetNucsPerBin() {
		return underlying.getTargetNucsPerBin();
	}
	
	public double getMinNucsPerBin() {
		return underlying.getMinNucsPerBin();
	}
	
	public int getMaxNeighborBinGap() {
		return underlying.getMaxNeighborBinGap();
	}
	
	public int getMaxBinGroupWidth() {
		return underlying.getMaxBinGroupWidth();
	}
	
	/**
	 * The reference calls this getBinGroupOverlap; the panel shows the value as Yes or No.
	 */
	public boolean getAllowBinGroupOverlap() {
		return underlying.getBinGroupOverlap();
	}
	
	public int getTotalBinGroups() {
		return underlying.getTotalBinGropus();
	}
	
	/**
	 * Two models are equal when their names and builds match, whatever their other settings differ
	 * in. A non-model argument gives false, and so does null, because instanceof is false for
	 * null.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof BamMultiscaleReferenceModel) {
			BamMultiscaleReferenceModel that = (BamMultiscaleReferenceModel)obj;
			return this.getName().equals(that.getName()) && this.getBuild().equals(that.getBuild());
		}
		return false;
	}
	
	/**
	 * Mixes only name and build, which keeps it consistent with equals: x = 3 + 31·hash(name) +
	 * 31·hash(build), with int overflow wrapping. For the empty instance both strings are empty
	 * and hash to 0, so the result is 3.
	 */
	@Override
	public int hashCode() {
		int x = 3;
		x += 31 * this.getName().hashCode();
		x += 31 * this.getBuild().hashCode();
		return x;
	}
	
	/**
	 * Built with a null reference, so it overrides the getters to return empty strings, new empty
	 * lists, zeros and false. Because getName and getBuild are among them, equals and hashCode
	 * work on it without the reference.
	 */
	static final BamMultiscaleReferenceModel EMPTY_MS_REF = new BamMultiscaleReferenceModel(null) {
		@Override
		public String getName() { return ""; }
		@Override
		public String getUploader() { return ""; }
		@Override
		public List<String> getBuiltFromBams() { return new ArrayList<String>(); }
		@Override
		public List<String> getBuiltFromDepths() { return new ArrayList<String>(); }
		@Override
		public Integer getNumberInUse() { return 0; }
		@Override
		public String getUploadedTimeStr() { return ""; }
		@Override
		public String getBinnableRegion() { return ""; }
		@Override
		public String getSpecies() { return ""; }
		@Override
		public String getBuild() { return ""; }
		@Override
		public int getMinBinWidth() { return 0; }
		@Override
		public double getAverageReadLength() { return 0; }
		@Override
		public double getTargetNucsPerBin() { return 0; }
		@Override
		public double getMinNucsPerBin() { return 0; }
		@Override
		public int getMaxNeighborBinGap() { return 0; }
		@Override
		public int getMaxBinGroupWidth() { return 0; }
		@Override
		public boolean getAllowBinGroupOverlap() { return false; }
		@Override
		public String getFileFormatVersion() { return ""; }
		@Override
		public String getBuilderVersion() { return ""; }
		@Override
		public int getBuilderBuildNumber() { return 0; }
		@Override
		public int getTotalBinGroups() { return 0; }
	};

}
