/*
 * Checks gene panel rows for the admin screens by running each through a BaseGenePanelValidator
 * and flagging symbols already seen, comparing them without regard to case. Callers must first set
 * a sample type whose genome build matches the organism they pass; otherwise validation throws a
 * CompletionException. validate checks new input against the rows already in a table model and can
 * skip the row being edited, while revalidate rechecks existing rows only against each other.
 * Progress updates are posted to the Swing event thread, and a cancelled monitor stops the loop
 * and returns the results gathered so far.
 */
package bd.nexus.admin.panels;

import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.RegionSearchService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.SwingUtilities;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.ProgressMonitor;
import legacy.bd.util.CompletionException;

/**
 * Admin version of the GenePanel validator.
 * For explanations see base class
 */
class AdminGenePanelValidator {
    /**
     * Supplies the build that ready() compares with the organism's build.
     */
    private SampleTypeModel currentSampleType;
    /**
     * Symbol of the row being edited; null means the input is a new addition.
     */
    private String editingName;

    void setSampleType(SampleTypeModel st) {
        this.currentSampleType = st;
    }

    void setEditingName(String name) {
        this.editingName = name;
    }

    /**
     * Only true for a non-null organism and sample type with equal build strings.
     */
    private boolean ready(OrganismInfo organism) {
        return organism != null && currentSampleType != null && organism.build().equals(currentSampleType.getBuild());
    }

    /*The validation procedures are almost identical between the two cases*/
    private List<SingleValidationResult>
    validateInternal(Iterable<LoadedGenePanelRow> rows, OrganismInfo organism, ProgressMonitor prog, Collection<String> existingGenes, DuplicatePolicy duplicatePolicy) {
        // Case-insensitive ordering makes "brca1" count as a duplicate of an existing "BRCA1".
        Set<String> caseInsensitiveDuplicateCheckSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        caseInsensitiveDuplicateCheckSet.addAll(existingGenes);
        if (ready(organism)) {
            if (prog != null) {
                // Progress is set through invokeLater so the monitor is only changed on the event
                // dispatch thread.
                SwingUtilities.invokeLater(() -> prog.setProgress(0));
            }
            BaseGenePanelValidator baseValidator = new BaseGenePanelValidator(organism, new RegionSearchService(organism));
            List<SingleValidationResult> allResults = new ArrayList<>();
            int i = 0;
            for (LoadedGenePanelRow row : rows) {
                String gname = row.getSymbol().trim();
                if (prog != null) {
                    // Copies the counter into an effectively final local so the lambda can capture
                    // it.
                    int p = i;
                    SwingUtilities.invokeLater(() -> prog.setProgress(p));
                    if (prog.isCanceled()) {
                        // Cancellation returns the partial list rather than throwing, so the rows
                        // already checked are kept.
                        return allResults;
                    }
                }
                // The trimmed symbol is only used for this duplicate lookup; under SILENTLY_DROP a
                // duplicate row produces no result at all.
                if (caseInsensitiveDuplicateCheckSet.contains(gname)) {
                    //simply ignore these duplicates for revalidation. The dup flags are already set from there
                    if (duplicatePolicy == DuplicatePolicy.WARN_AND_DROP) {
                        SingleValidationResult r = baseValidator.singleResult(row);
                        r.setDuplicate(true);
                        allResults.add(r);
                        caseInsensitiveDuplicateCheckSet.add(r.getSymbol());
                    }
                } else {
                    // A symbol can match several regions, so one row may add several results.
                    List<SingleValidationResult> toAdd = baseValidator.validateSingle(row);
                    allResults.addAll(toAdd);
                    // Records the symbols of the new results so a later row with the same symbol,
                    // in any case, is treated as a duplicate.
                    toAdd.stream().map(SingleValidationResult::getSymbol).forEach(caseInsensitiveDuplicateCheckSet::add);
                }
                i++;
            }
            return allResults;
        } else {
            throw new CompletionException("Validator is not ready. Please try again.");
        }
    }

    GenePanelValidationResult revalidate(Iterable<LoadedGenePanelRow> rows, OrganismInfo organism, ProgressMonitor prog) {
        // Starts from no existing genes, so only repeats within the given rows count, and those
        // are dropped without a result.
        List<SingleValidationResult> allResults = validateInternal(rows, organism, prog, Collections.emptySet(), DuplicatePolicy.SILENTLY_DROP);
        return new GenePanelValidationResult(rows, allResults);
    }

    GenePanelValidationResult validate(List<LoadedGenePanelRow> input, OrganismInfo organism, GenePanelRegionTableModel currentModel, ProgressMonitor prog) {
        Set<String> currentGenes = new HashSet<>();
        // Symbols already in the table form the starting set for the duplicate check.
        for (LoadedGenePanelRow r : currentModel.getRowsRaw()) currentGenes.add(r.getSymbol());
        if (editingName != null) {
            //the editing name if there is one should not block itself
            currentGenes.remove(editingName);
        }
        List<SingleValidationResult> allResults = validateInternal(input, organism, prog, currentGenes, DuplicatePolicy.WARN_AND_DROP);
        if (editingName == null) {
            //only new additions warrant a check for sym clashes check for gene+ref clash
            for (SingleValidationResult resRow : allResults) {
                // Also flags a result whose resolved symbol and region are already in the table,
                // for example an alias that resolves to a gene the panel already holds.
                if (!resRow.isDuplicate() && currentModel.containsNameAndRegion(resRow.getActualSymbol(), resRow.getRegion())) {
                    resRow.setDuplicate(true);
                }
            }
        }
        return new GenePanelValidationResult(input, allResults);
    }


    /**
     * SILENTLY_DROP leaves duplicate rows out of the results; WARN_AND_DROP keeps them as
     * unsearched results flagged as duplicates.
     */
    public enum DuplicatePolicy {
        SILENTLY_DROP, WARN_AND_DROP;
    }
}
