/*
 * Adapts an SvEvent to the EventDetails interface. The constructor derives the effective regions,
 * the filtering length, the zygosity and the split of VCF filter tags once, so their getters only
 * return stored values. Vendor-specific fields such as the id, molecule count and
 * getPctInControlDatabase are read by handing SvInfoVisitor implementations to the event's vendor
 * info. Notes, audit, variant interpretation, classification and the marked flag are kept in the
 * SvEventExtension and read and written through it, while iscn is built on first request.
 */
package bd.nexus.view.sv.callmodel;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.dnacomputation.score.DGVSimilarityResult;
import bd.nexus.VcfFilterTag;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.io.sv.SvEffectiveRegionVisitor;
import bd.nexus.io.sv.SvEvent;
import bd.nexus.io.sv.SvFusion;
import bd.nexus.io.sv.SvGenotypeInfo;
import bd.nexus.io.sv.SvInfoVisitor;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.NoteElement;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;
import bd.nexus.view.cn.drilldown.callmodel.LowProbFormatVal;
import bd.nexus.view.cn.drilldown.filter.LinkedInheritanceFilter;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOrigin;

import htsjdk.variant.variantcontext.GenotypeType;
import htsjdk.variant.variantcontext.StructuralVariantType;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

import org.jetbrains.annotations.Nullable;

public class SvEventDetails implements EventDetails {

	private final OrganismInfo organism;
	private final SvEvent event;
	private final List<FusionDetails> fusions;
	private final List<ChromosomeRegion> regions;
	/**
	 * Filter tags that VcfFilterTag.deserializeSet recognised; the remaining tags stay as raw
	 * strings in unusedVcfFilterTags.
	 */
	private final Set<VcfFilterTag> acceptedVcfFilterTags;
	private final List<String> unusedVcfFilterTags;
	/**
	 * Computed once by FilteringLenVisitor; that class explains how inversions are measured
	 * differently.
	 */
	private final int filteringLen;
	private final SvZygosity zygosity;
	/**
	 * Filled lazily by getIscn.
	 */
	private String iscn;
	private final SvEventExtension extendedData;

	public SvEventDetails(OrganismInfo organism, SvEvent event, List<FusionDetails> fusionDetails, SvEventExtension extendedData) {
		this.organism = organism;
		this.event = event;
		this.fusions = fusionDetails;
		// Regions come from the vendor info through SvEffectiveRegionVisitor and stay fixed for
		// the life of this object.
		this.regions = event.getVendorSvInfo().accept(new SvEffectiveRegionVisitor(event, organism));
		this.filteringLen = event.getVendorSvInfo().accept(new FilteringLenVisitor(event));
		// Null when the event has no genotype info; hasZygosity treats that the same as
		// UNAVAILABLE.
		this.zygosity = event.getSvGenotypeInfo() == null ? null : inferZygosity(event.getSvGenotypeInfo());
		this.extendedData = extendedData;
		final VcfFilterTag.DeserializedVcfFilterTagsResult extractedFilterTags = VcfFilterTag.deserializeSet(event.getFilters());
		this.acceptedVcfFilterTags = extractedFilterTags.getAcceptedTags();
		this.unusedVcfFilterTags = extractedFilterTags.getRemainingTags();
	}

	public UUID getUid() {
		return event.getUid();
	}

	public String getId() {
		// The anonymous visitor handles BnSvInfo and returns its smap id.
		return event.getVendorSvInfo().accept(new SvInfoVisitor<String>() {
			@Override
			public String visit(BnSvInfo bnSvInfo) {
				return bnSvInfo.getSmapId();
			}
		});
	}

	public <T> T acceptVendorInfoVisitor(SvInfoVisitor<T> visitor) {
		return event.getVendorSvInfo().accept(visitor);
	}

	public StructuralVariantType getSvType() {
		return event.getSvType();
	}

	public Set<VcfFilterTag> getVcfFilterTags() {
		return acceptedVcfFilterTags;
	}

	public List<String> getUnusedVcfFilterTags() {
		return unusedVcfFilterTags;
	}

	public int getSvLen() {
		return event.getSvLen();
	}

	public int getFilteringLen() {
		return this.filteringLen;
	}

	public boolean hasQuality() {
		return event.hasQuality();
	}

	public double getQuality() {
		return event.getQuality();
	}

	public Integer getMoleculeCount() {
		return event.getVendorSvInfo().accept(new SvInfoVisitor<Integer>() {
			@Override
			public Integer visit(BnSvInfo bnSvInfo) {
				return bnSvInfo.getMolCount();
			}
		});
	}

	public Double getPctInControlDatabase() {
		// A method reference can serve as the visitor because SvInfoVisitor has a single abstract
		// method.
		return event.getVendorSvInfo().accept(BnSvInfo::getPcntBng);
	}

	public GenotypeType getGenotypeType() {
		return event.getGenotypeType();
	}

	public boolean hasZygosity() {
		return zygosity != null && zygosity != SvZygosity.UNAVAILABLE;
	}

	public SvZygosity getZygosity() {
		return zygosity;
	}

	/**
	 * Ploidy is the sum of ref, alt and missing alleles. With no alleles at all the result is
	 * UNAVAILABLE, and any single allele, even a missing one, gives HEMIZYGOUS. Ref 1 with alt 1
	 * gives HETEROZYGOUS, even with a missing third allele. Alt 2 or ref 2 gives HOMOZYGOUS, and
	 * ref 1 with missing 1 gives UNAVAILABLE.
	 */
	private SvZygosity inferZygosity(SvGenotypeInfo genotypeInfo) {
		final int refAlleleCount = genotypeInfo.getRefAlleleCount();
		final int altAlleleCount = genotypeInfo.getAltAlleleCount();
		final int missingAlleleCount = genotypeInfo.getMissingAlleleCount();
		final int ploidy = refAlleleCount + altAlleleCount + missingAlleleCount;
		if (ploidy == 0) {
			return SvZygosity.UNAVAILABLE;
		}
		if (ploidy == 1) {
			return SvZygosity.HEMIZYGOUS;
		}
		if (refAlleleCount > 0 && altAlleleCount > 0) {
			return SvZygosity.HETEROZYGOUS;
		}
		return missingAlleleCount == 0 ? SvZygosity.HOMOZYGOUS : SvZygosity.UNAVAILABLE;
	}

	public double getVaf() {
		return event.getVaf();
	}

	public String getIscn() {
		// Built on the first call and then cached; a null result is not cached, so it would be
		// rebuilt on each call.
		if (iscn == null) {
			iscn = SvEventIscnCreator.getInstance().createIscn(this);
		}
		return iscn;
	}

	@Override
	public Notes getNotes() {
		return extendedData.getNotes();
	}

	@Override
	public Notes getAudit() {
		return extendedData.getAudit();
	}

	@Override
	public Notes getVariantInterpretation() {
		return extendedData.getVariantInterpretation();
	}

	@Override
	public AcmgInterpretation getAcmgInterpretation() {
		return null;
	}

	@Override
	public ChromosomeRegion getRegion() {
		throw new UnsupportedOperationException("Single region not yet implemented for SV events");
	}

	@Override
	public int getValue() {
		throw new UnsupportedOperationException("Call value not yet implemented for SV events");
	}

	@Override
	public LowProbFormatVal getSapScore(EvidenceScoreModel evidenceScoreModel) {
		throw new UnsupportedOperationException("Sap score not yet implemented for SV events");
	}

	@Override
	public DGVSimilarityResult getCnvSimilarity() {
		throw new UnsupportedOperationException("Cnv similarity not yet implemented for SV events");
	}

	@Override
	public int getCallIndex() {
		throw new UnsupportedOperationException("Call index not yet implemented for SV events");
	}

	@Override
	public boolean isEventMarked() {
		// The marked flag lives in extendedData, so setMarked and this getter both go through the
		// same extension.
		return this.extendedData.isMarked();
	}

	@Override
	public Optional<ParentOfOrigin> getParentOfOrigin() {
		throw new UnsupportedOperationException("Parent of origin not yet implemented for SV events");
	}

	@Override
	public EnumSet<LinkedInheritanceFilter> getLinkedEventInheritance() {
		throw new UnsupportedOperationException("Event inheritance not yet implemented for SV events");
	}

	public void setMarked(boolean mark) {
		this.extendedData.setMarked(mark);
	}

	@Override
	@Nullable
	public IAEVariant getSequenceVariant() {
		return null;
	}

	@Override
	public String getClassification() {
		// The classification is stored in extendedData, and getPreclassification reads a separate
		// value there.
		return this.extendedData.getClassification();
	}

	public void setClassification(String value) {
		this.extendedData.setClassification(value);
	}

	@Override
	public String getPreclassification() {
		return this.extendedData.getPreclassification();
	}

	@Override
	public CallDetails.CallType getCallType() {
		return CallDetails.CallType.SV;
	}

	@Override
	public void addVariantInterpretation(String note) {
		// Reads the current interpretation notes, appends one element, and hands the list back to
		// the extension's setter.
		final Notes notes = extendedData.getVariantInterpretation();
		notes.add(NoteElement.createVariantInterpretationElement(note));
		extendedData.setVariantInterpretation(notes);
	}

	public OrganismInfo getOrganism() {
		return organism;
	}

	public SvEvent getEvent() {
		return event;
	}

	public List<FusionDetails> getFusions() {
		return fusions;
	}

	public List<ChromosomeRegion> getRegions() {
		return regions;
	}

	/**
	 * Computes the length used for filtering. For PAIRED_INVERSION events it is the span from the
	 * lowest to the highest break-end position over all fusions; for any other type it is the
	 * absolute svLen. Fusions at (100, 500) and (120, 480) give 500 - 100 = 400, and an svLen of
	 * -300 gives 300.
	 */
	private static class FilteringLenVisitor implements SvInfoVisitor<Integer> {

		private final SvEvent svEvent;

		@Override
		public Integer visit(BnSvInfo bnSvInfo) {
			return bnSvInfo.getBngType() == BngType.PAIRED_INVERSION ? calcInversionLen() : Math.abs(svEvent.getSvLen());
		}

		private int calcInversionLen() {
			int start = Integer.MAX_VALUE;
			int end = Integer.MIN_VALUE;
			for (SvFusion svFusion : svEvent.getSvFusions()) {
				// Both break ends of every fusion must be present here; a null end would throw
				// NullPointerException.
				final int pos1 = svFusion.getBreakEnd1().getPos();
				final int pos2 = svFusion.getBreakEnd2().getPos();
				start = Math.min(start, Math.min(pos1, pos2));
				end = Math.max(end, Math.max(pos1, pos2));
			}

			// With no fusions, start stays at Integer.MAX_VALUE and end at Integer.MIN_VALUE, so
			// this check rejects an inversion without fusions.
			if (end < start) {
				throw new IllegalStateException("inversion: end < start");
			}

			return end - start;
		}

		public FilteringLenVisitor(SvEvent svEvent) {
			this.svEvent = svEvent;
		}
	}
}
