package bd.nexus.view.cn.drilldown.filter;

import bd.domainentities.core.Sample;

import java.util.EnumSet;

/**
 * Filter for CNCalls that shows linked inheritance pattern
 * such as de novo etc.
 *
 *
 */
public
enum LinkedInheritanceFilter {
	DE_NOVO("De Novo", "DN"),
	RECESSIVE("Recessive", "AR"),
	COMPOUND_RECESSIVE("Recessive (Compound Het)", "AR (CH)"),
	DOMINANT("Dominant", "AD"),
	X_LINKED("X-Linked", "XR"),
	/**
	 * Shares the "DN" abbreviation with DE_NOVO, so the abbreviation does not identify a filter
	 * uniquely.
	 */
	POSSIBLY_DE_NOVO("Possibly De Novo", "DN"),
	/**
	 * Shares the "AD" abbreviation with DOMINANT.
	 */
	POSSIBLY_DOMINANT("Possibly Dominant", "AD");


	private final String description;

	@Override
	public String toString() {
		return description;
	}

	/**
	 * Return the OMIM abbreviation for this inheritance pattern
	 *
	 * @return OMIM abbreviation
	 */
	public String getOmimAbbreviation() {
		return omimAbbreviation;
	}

	private final String omimAbbreviation;

	private
	LinkedInheritanceFilter(String description, String omimAbbreviation) {
		this.description = description;
		this.omimAbbreviation = omimAbbreviation;
	}

	/**
	 * Return the available options for the viewed sample;
	 * X-linked is only offered for male samples
	 *
	 * @param sample viewed sample
	 * @return the set
	 */
	public
	static
	EnumSet<LinkedInheritanceFilter> getAvailableOptions(Sample sample) {
		EnumSet<LinkedInheritanceFilter> result =
				EnumSet.noneOf(LinkedInheritanceFilter.class);
		for (LinkedInheritanceFilter val : LinkedInheritanceFilter.values()) {
			// With no sample every option, X_LINKED included, is offered.
			if (sample == null) {
				result.add(val);
				continue;
			}
			if (val == X_LINKED) {
				if (sample.isMale()) {
					result.add(val);
				}
			} else {
				result.add(val);
			}
		}
		return result;
	}

	/**
	 * Find the filter with description name
	 *
	 * @param name to match
	 * @return filter
	 */
	public
	static
	LinkedInheritanceFilter getFilterByName(String name) {
		// Matches the display description, not the constant name; returns null when nothing
		// matches.
		for (LinkedInheritanceFilter val : LinkedInheritanceFilter.values()) {
			if (val.description.equals(name))
				return val;
		}
		return null;
	}
}
