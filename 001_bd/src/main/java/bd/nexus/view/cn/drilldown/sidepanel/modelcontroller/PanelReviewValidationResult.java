/*
 * Holds the validated rows of one gene panel and, once at construction, turns each row's warning
 * into an ordered, duplicate-free message collection. The panel's display elements come from the
 * rows; the warnings come from the stored messages with the empty ones skipped.
 */
package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

import bd.nexus.admin.panels.GenePanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PanelReviewValidationResult {
	GenePanel source;
	List<PanelReviewValidationResultRow> rows;
	Collection<String> errorMsgs;
	
	PanelReviewValidationResult(GenePanel source, List<PanelReviewValidationResultRow> rows) {
		this.source = source;
		this.rows = rows;
		// Warnings are computed here only, so they reflect the rows as they were at construction.
		errorMsgs = generateWarnings(this.rows);
	}
	
	public List<PanelDisplayElement> extractAllValid() {
		List<PanelDisplayElement> result = new ArrayList<>();
		for (PanelReviewValidationResultRow r : rows) {
			result.add(r.getDisplayElement());
		}
		return result;
	}
	
	public List<String> extractWarnings() {
		List<String> result = new ArrayList<>();
		for (String msg : errorMsgs) {
			// A row with no problem yields "", so this check leaves only real messages.
			if (!msg.isEmpty()) {
				result.add(msg);
			}
		}
		return result;
	}
	
	private Collection<String> generateWarnings(List<PanelReviewValidationResultRow> validatedRows) {
		// A LinkedHashSet collapses identical messages into one while keeping the order of the
		// rows.
		Set<String> result = new LinkedHashSet<>(validatedRows.size());
		for (PanelReviewValidationResultRow r : validatedRows) {
			result.add(r.generateWarning());
		}
		return result;
	}
}
