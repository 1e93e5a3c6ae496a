/*
 * Models one VCF INFO field of a template: its ID, display name, interpretation type, description,
 * whether it is used and whether it is reserved. A field is built either from explicit values or
 * from a header line read from a VCF file, and equality and hashing use the field ID alone.
 */
package bd.nexus.admin.customdata;

import bd.nexus.VcfFieldType;

import htsjdk.variant.vcf.VCFInfoHeaderLine;

/**
 * A single info field definition of a template.
 */
public class CustomVcfTypeField {

	/**
	 * Display name given to reserved fields built from a header line.
	 */
	public static final String RESERVED_NAME = "(Reserved)";

	private Boolean use;
	private String fieldID;
	private String fieldName;
	private VcfFieldType interpretType;
	private String desc;
	private boolean isReserved;

	public CustomVcfTypeField(String id, Boolean enabled, String fieldName,
			VcfFieldType type, String desc, Boolean reserved) {
		fieldID = id;
		use = enabled;
		this.fieldName = fieldName;
		this.interpretType = type;
		this.desc = desc;
		this.isReserved = reserved;
	}

	public CustomVcfTypeField(VCFInfoHeaderLine htsHeaderLine,
			boolean isReserved) {
		// Reserved fields start enabled and named "(Reserved)", while other fields start disabled
		// with their ID as the name.
		use = isReserved;
		fieldID = htsHeaderLine.getID();
		fieldName = isReserved ? RESERVED_NAME : fieldID;
		interpretType = VcfFieldType.HTS2BDI(htsHeaderLine.getType());
		desc = htsHeaderLine.getDescription();
		this.isReserved = isReserved;
	}

	public Boolean getUse() {
		return use;
	}

	public void setUse(Boolean use) {
		this.use = use;
	}

	public String getFieldID() {
		return fieldID;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public VcfFieldType getInterpretType() {
		return interpretType;
	}

	public void setInterpretType(VcfFieldType interpretType) {
		this.interpretType = interpretType;
	}

	public String getDesc() {
		return desc;
	}

	public boolean isReserved() {
		return isReserved;
	}

	public String toString() {
		return fieldID;
	}

	/**
	 * Two fields with the same ID are equal even if their name, type or use differ, so a set keeps
	 * only one field per ID.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof CustomVcfTypeField) {
			CustomVcfTypeField that = (CustomVcfTypeField) obj;
			return this.getFieldID().equals(that.getFieldID());
		} else {
			return false;
		}
	}

	public int hashCode() {
		return this.getFieldID().hashCode();
	}
}
