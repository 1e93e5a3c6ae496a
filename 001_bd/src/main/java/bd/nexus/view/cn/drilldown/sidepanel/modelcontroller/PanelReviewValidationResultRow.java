package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

import bd.common.util.StringUtil;

import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * Holds a panel element and compares its region against the regions found for the gene. A gene without regions or a moved gene
 * will be brought to light.
 */
class PanelReviewValidationResultRow {
	private String symbol;
	private ChromosomeRegion before;
	private List<ChromosomeRegion> after;
	private PanelDisplayElement disp;
	
	/**
	 * validationRegions are the regions found for the gene; an empty list means none were found.
	 */
	PanelReviewValidationResultRow(PanelDisplayElement e, List<ChromosomeRegion> validationRegions) {
		this.disp = e;
		this.symbol = e.getGeneNameOrRegionStr();
		this.before = e.getRegion();
		this.after = validationRegions;
	}
	
	PanelDisplayElement getDisplayElement() {
		return disp;
	}
	
	/**
	 * @return String will be empty if the element has no region or its region is among the found regions.
	 */
	String generateWarning() {
		if (before != null) {
			// No found regions means the gene is reported as no longer valid.
			if (after.isEmpty()) {
				StringBuilder result = new StringBuilder(symbol);
				result.append(" is no longer a valid gene.");
				return result.toString();
			} else if (!after.contains(before)) {
				StringBuilder result = new StringBuilder(symbol);
				result.append(" has been moved from ");
				result.append(before.toString());
				result.append(" to ");
				result.append(StringUtil.separate(after, ", "));
				return result.toString();
			} else {
				return "";
			}
		} else {
			return "";
		}
	}
}
