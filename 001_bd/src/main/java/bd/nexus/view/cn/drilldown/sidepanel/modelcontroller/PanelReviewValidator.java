/*
 * Turns a GenePanel into validated rows, one panel line at a time. A line with an explicit region
 * becomes one display element, paired with the regions found for its symbol. A line without one is
 * looked up by symbol and becomes one element per found region, or a single region-less element.
 * The rows are wrapped in a PanelReviewValidationResult, whose warnings compare each element's
 * region with its paired list.
 */
package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

import bd.nexus.admin.panels.GenePanel;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.admin.panels.LoadedGenePanelRow;
import bd.nexus.admin.panels.LoadedTemporaryGenePanel;
import bd.nexus.admin.panels.MitoLoadedGenePanelRow;
import bd.nexus.view.cn.RegionSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * Aids in generating review strings that notify users of genes whose coordinates have changed since the panel was first created. Also creates {@link PanelDisplayElement}s
 * with the most up-to-date information available.
 */
class PanelReviewValidator {
	private RegionSearchService searcher;
	
	PanelReviewValidator(RegionSearchService searcher) {
		this.searcher = searcher;
	}
	
	PanelReviewValidationResult compilePanel(GenePanel raw) {
		String prefKey = raw.getBaseName();
		List<PanelReviewValidationResultRow> validatedRows;
		// Temporary loaded panels and phenotype-significance panels compare explicit-region rows
		// only with their own region, so those rows never produce a warning. The lookup path
		// searches regardless.
		if (LoadedTemporaryGenePanel.SPECIAL_NAME.equals(prefKey) || GenePhenotypeSignificancePanel.SPECIAL_PANEL_NAME.equals(prefKey)) {
			validatedRows = compileLineByLine(raw, false);
		} else {
			validatedRows = compileLineByLine(raw, true);
		}
		return new PanelReviewValidationResult(raw, validatedRows);
	}
	
	private List<PanelReviewValidationResultRow> compileLineByLine(GenePanel raw, boolean warn) {
		// The size is only a starting capacity, because one line can produce several rows through
		// the lookup.
		List<PanelReviewValidationResultRow> elements = new ArrayList<>(raw.size());
		for (int i = 0; i < raw.size(); i++) {
			raw.getSymbol(i);
			LoadedGenePanelRow row = raw.getRows().get(i);
			// Whether the line has an explicit region decides between validating it as is and
			// looking it up.
			ChromosomeRegion t = raw.getExplicitRegion(i);
			
			if (t != null) { // explicit region given, validate the row as is
				elements.add(validateRow(row, warn));
			} else { // lookup coordinates in case of null or not found
				elements.addAll(oldLookup(row));
			}
		}
		return elements;
	}
	
	private PanelReviewValidationResultRow validateRow(LoadedGenePanelRow r, boolean warn) {
		String sym = r.getSymbol();
		PanelDisplayElement toAdd = new PanelDisplayElement(r.getLabel(), sym, r.getExplicitRegion(), makeNullRegionMessage(r));
		toAdd.setMinRead((int)r.getCoverageThreshold());
		if (!r.getTranscripts().isEmpty()) {
			toAdd.setCoverageRegions(r.getTranscripts());
		}
		List<ChromosomeRegion> exons = r.getExons();
		if (exons != null && !exons.isEmpty()) {
			toAdd.setExons(exons);
		}
		// When warning, the current search result becomes the comparison list. An empty result
		// gives "no longer a valid gene", and a list lacking the explicit region gives "moved".
		List<ChromosomeRegion> validationSearch = warn ? searcher.search(sym) : Collections.singletonList(toAdd.getRegion());
		return new PanelReviewValidationResultRow(toAdd, validationSearch);
	}
	
	private List<PanelReviewValidationResultRow> oldLookup(LoadedGenePanelRow r) {
		String sym = r.getSymbol();
		
		List<ChromosomeRegion> result = searcher.search(sym);
		List<PanelReviewValidationResultRow> rs;
		// No match leaves one element without a region, paired with the empty search result.
		if (result.isEmpty()) {
			rs = Collections.singletonList(new PanelReviewValidationResultRow(new PanelDisplayElement(r.getLabel(), sym, makeNullRegionMessage(r)), result));
		} else {
			rs = new ArrayList<>();
			for (ChromosomeRegion rowRegion : result) {
				PanelDisplayElement toAdd = new PanelDisplayElement(r.getLabel(), sym, rowRegion, makeNullRegionMessage(r));
				// Each hit gets its own element, paired with the full hit list. With three hits,
				// all three elements are marked multi-region.
				toAdd.setIsMultiRegion(result.size() > 1);
				rs.add(new PanelReviewValidationResultRow(toAdd, result));
			}
		}
		
		return rs;
	}
	
	private String makeNullRegionMessage(LoadedGenePanelRow row) {
		// The message for a missing region depends on whether the row is a mitochondrial row.
		return (row instanceof MitoLoadedGenePanelRow) ? "This gene is on the mitochondrial genome, which is not analyzed here." : "This gene is not in the current RefSeq release.";
	}
}
