/*
 * Four family relationships, each carrying one label that serves as its display string, its getter
 * value and its serialized form. valueOfDescription turns such a label back into the constant.
 */
package bd.nexus.view.cn.drilldown;

public enum LinkedRelationship {

	FATHER("Father"), MOTHER("Mother"), PROBAND("Proband"), SIBLING("Sibling");

	private final String description;

	LinkedRelationship(final String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return description;
	}

	public String getDescription() {
		return description;
	}

	public String toSerializableString() {
		return description;
	}

	/**
	 * The match is exact and case-sensitive against each label. It returns null when no label
	 * matches, which includes a null argument.
	 */
	public static LinkedRelationship valueOfDescription(final String description) {
		LinkedRelationship found = null;
		for (final LinkedRelationship relationship : LinkedRelationship.values()) {
			if (relationship.toString().equals(description)) {
				found = relationship;
				break;
			}
		}
		return found;
	}
}
