/*
 * Coalesces threshold and phenotype changes so that this delegate runs at most one
 * PhenotypeCalculationWorker at a time. Each update replaces targetInputs and starts a worker only
 * if none is running. When calculationFinished is called, the finished inputs are compared with
 * the latest target: if they differ, the result is discarded and a run with the newest inputs
 * starts; otherwise the state goes to the handler. The fields are read and written without
 * synchronization.
 */
package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.sap.GroupedPhenotypeGeneSigCalculator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.Value;

public class PhenotypeUpdateDelegate implements PhenotypeCalculationManager {

    @Value
    private static class CalculationInputs {
        double threshold;
        Map<String, Integer> phenotypes;
    }

    /**
     * Pairs a worker with the exact inputs it was started with.
     */
    @Value
    private static class Calculation {
        CalculationInputs inputs;
        PhenotypeCalculationWorker worker;
    }

    private final GenePanelControlHandler handler;

    private final HPOAccessor hpoAcc;
    private final GroupedPhenotypeGeneSigCalculator geneSignificanceCalculator;

    /**
     * Latest requested inputs, which may be newer than those of the running calculation.
     */
    private CalculationInputs targetInputs;
    /**
     * Null when idle; while non-null, updates only change targetInputs and are picked up when the
     * run ends.
     */
    private Calculation runningCalculation;

    PhenotypeUpdateDelegate(GenePanelControlHandler handler, HPOAccessor hpoAcc, double initialThreshold) {
        this.handler = handler;
        this.hpoAcc = hpoAcc;
        // Starts with no phenotypes; no worker starts until the first update call.
        this.targetInputs = new CalculationInputs(initialThreshold, Collections.emptyMap());
        this.runningCalculation = null;

        // A single calculator instance is shared by all calculations.
        geneSignificanceCalculator = new GroupedPhenotypeGeneSigCalculator(hpoAcc);
    }

    void updateSignificanceThreshold(double threshold) {
        Map<String, Integer> oldTargetPhenotypes = targetInputs.getPhenotypes();
        targetInputs = new CalculationInputs(threshold, oldTargetPhenotypes);
        if (runningCalculation == null) {
            runningCalculation = startNextCalculation(targetInputs);
        }
    }

    void updateSamplePhenotype(Map<String, Integer> expressivityMap) {
        double oldTargetThreshold = targetInputs.getThreshold();
        // The map is copied so later changes to the caller's map cannot alter the target or its
        // equality check.
        targetInputs = new CalculationInputs(oldTargetThreshold, new HashMap<>(expressivityMap));
        if (runningCalculation == null) {
            runningCalculation = startNextCalculation(targetInputs);
        }
    }

    /**
     * Starts off the next calculation.
     * Only called when there is no running calculation.
     */
    private Calculation startNextCalculation(CalculationInputs inputs) {
        PhenotypeCalculationWorker worker = new PhenotypeCalculationWorker(this, inputs.phenotypes, inputs.threshold, geneSignificanceCalculator, hpoAcc);
        worker.start();
        return new Calculation(inputs, worker);
    }

    /**
     * This Phenotype Calculation Delegates variables is not thread safe.
     */
    @Override
    public void calculationFinished(PhenotypePanelState state) {
        CalculationInputs finishedInputs = runningCalculation.inputs;
        runningCalculation = null;

        // Example: a run starts at threshold 0.05 and the threshold is changed to 0.01 meanwhile;
        // the inputs differ, so the 0.05 state is dropped and a 0.01 run starts.
        if (!targetInputs.equals(finishedInputs)) {
            // TL:DR Start off the next calculation.
            runningCalculation = startNextCalculation(targetInputs);
        } else {
            handler.setPhenotypePanelState(state);
        }
    }
    @Override
    public void calculationFailed(RuntimeException rte) {
        CalculationInputs failedInputs = runningCalculation.inputs;
        runningCalculation = null;

        // A failure with unchanged inputs leaves nothing running and the handler's state as it
        // was, until the next update starts a run.
        if (!targetInputs.equals(failedInputs)) {
            runningCalculation = startNextCalculation(targetInputs);
        }
    }

}
