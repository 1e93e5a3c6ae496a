/*
 * Holds the descriptive fields of a platform and its processing types, keyed in sorted order, and
 * lists which processing types can be offered as settings for a sample type's data type. Only id
 * and path are fixed at construction.
 */
package bd.nexus.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PlatformModel {
	public final String id;
	private final String path;
	private String organism;
	private String build;
	private String dataType;
	protected String label;
	private String manufacturer;
	
	PlatformModel(String id, String label, String path) {
		this.id = id;
		this.label = label;
		this.path = path;
	}
	
	@Override
	public String toString() {
		return label;
	}

	/**
	 * A TreeMap, so values() runs in key order, which fixes the order of getAvailableSettings'
	 * result.
	 */
	final Map<String, ProcTypeModel> procTypes = new TreeMap<String, ProcTypeModel>();
		
	public void setOrganism(String organism) {
		this.organism = organism;
	}
	public String getOrganism() {
		return organism;
	}
	public void setBuild(String build) {
		this.build = build;
	}
	public String getBuild() {
		return build;
	}
	
	public String getDataType() {
		return dataType;
	}
	
	public void setDataType(String type) {
		dataType = type;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return this.label;
	}
	
	public String getPath() {
		return path;
	}
	
	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}
	
	public String getManufacturer() {
		return manufacturer;
	}

	@SuppressWarnings("deprecation")
	public String[] getAvailableSettings(String sampleTypeDataType, List<String> settingsOptions) {
		List<String> settings = new ArrayList<String>();
		for (ProcTypeModel proc : procTypes.values()) {
			if (proc.getFileProcType() == null || sampleTypeDataType.equalsIgnoreCase(proc.getFileProcType().getName())) {
				String x = proc.getLabel();
				boolean isTemplate = proc.isTemplate();
				boolean isAnOption = settingsOptions.contains(proc.getLabel());
				boolean hasProcessedSamples = proc.getProcessedSampleCount()>0;
				if (!isAnOption && !hasProcessedSamples && isTemplate)
					continue;
				settings.add(x);
			}
		}
		return settings.toArray(new String[0]);
	} 	
}
