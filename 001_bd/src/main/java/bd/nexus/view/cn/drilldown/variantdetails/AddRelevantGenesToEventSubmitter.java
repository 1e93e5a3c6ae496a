/*
 * Forwards a submitted relevant-genes string to the call data controller for one event row. The
 * row index is fixed at construction, and the update is queued on the Swing event thread rather
 * than run by the caller.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.view.cn.drilldown.ResultSubmitter;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;

import javax.swing.SwingUtilities;

/**
 * A ResultSubmitter that updates an Event record's Relevant Genes attribute.
 */
public class AddRelevantGenesToEventSubmitter implements ResultSubmitter<String> {

    private final int rowIndex;
    private final CallDataController callDataController;

    AddRelevantGenesToEventSubmitter(final int rowIndex,
                                     final CallDataController callData) {
        this.rowIndex = rowIndex;
        this.callDataController = callData;
    }

    @Override
    public void onSubmit(String genes) {
        // The genes string is passed through unchanged; the controller decides how the row stores
        // it.
        SwingUtilities.invokeLater(() -> callDataController.modifyRelevantGenes(rowIndex, genes));
    }

}
