package bd.nexus.admin.panels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The validation of a list of panel input rows: the results of all rows (a row may give several,
 * one per region its symbol matched) and, from them, the panel rows that can be kept.
 */
public class GenePanelValidationResult {
    private final Map<String, LoadedGenePanelRow> inputBySymbol = new HashMap<>();
    private final List<SingleValidationResult> results;

    public GenePanelValidationResult(Iterable<LoadedGenePanelRow> input, List<SingleValidationResult> results) {
        // putIfAbsent keeps the first row for a symbol, so for a symbol given twice the first
        // row's label and coverage threshold serve all its results.
        for (LoadedGenePanelRow r : input) {
            inputBySymbol.putIfAbsent(r.getSymbol(), r);
        }
        this.results = results;
    }

    public List<SingleValidationResult> getResults() {
        return results;
    }

    /** Every result is valid and found all its transcripts. */
    public boolean allValid() {
        for (SingleValidationResult r : results) {
            // A missing transcript makes this false even though the row itself is still kept.
            if (!r.isValid() || !r.getMissingTranscripts().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The results whose symbol was an alias of an official symbol. */
    public List<SingleValidationResult> getAliases() {
        List<SingleValidationResult> result = new ArrayList<>();
        for (SingleValidationResult r : results) {
            if (r.isAlias()) {
                result.add(r);
            }
        }
        return result;
    }

    /** The symbols not found. */
    public List<SingleValidationResult> getNotFound() {
        List<SingleValidationResult> result = new ArrayList<>();
        for (SingleValidationResult r : results) {
            // Duplicates are listed by getDuplicates and left out here. Any other result counts as
            // not found when the search failed or found no region.
            if (!r.isDuplicate() && (!r.isSearchValid() || r.getRegion() == null)) {
                result.add(r);
            }
        }
        return result;
    }

    public List<SingleValidationResult> getDuplicates() {
        List<SingleValidationResult> result = new ArrayList<>();
        for (SingleValidationResult r : results) {
            if (r.isDuplicate()) {
                result.add(r);
            }
        }
        return result;
    }

    /**
     * A panel row per valid result: the official symbol, its region, the transcripts found and
     * their exons, with the label and coverage threshold of the input row.
     */
    public List<LoadedGenePanelRow> getValids() {
        List<LoadedGenePanelRow> rows = new ArrayList<>();
        for (SingleValidationResult r : results) {
            if (r.isValid()) {
                // The row is looked up by the given symbol, not the official one, so an alias
                // still gets its input row's label and threshold.
                LoadedGenePanelRow in = inputBySymbol.get(r.getSymbol());
                // Without an input row, the label falls back to the given symbol and the threshold
                // to 0.
                String label = in == null ? r.getSymbol() : in.getLabel();
                double coverage = in == null ? 0d : in.getCoverageThreshold();
                // Only the transcripts found are kept; missing ones are dropped from the row.
                rows.add(new LoadedGenePanelRow(label, r.getActualSymbol(), r.getRegion(), r.getActualTranscripts(),
                        r.getExons(), coverage));
            }
        }
        return rows;
    }
}
