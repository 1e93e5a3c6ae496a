/*
 * Runs one parent-of-origin calculation for a sample's CN, SNP and sequence-variant calls at a
 * fixed minimum similarity score, then hands the per-call results to the user-interaction manager.
 * build gets the map from the calculator wrapper; use applies each result and lets the manager
 * decide whether to run again.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallData;
import bd.uiutil.BdProgresslessWorker;

import java.util.List;
import java.util.Map;

/**
 * build the mapping of call details to parent of origin results with
 * caller-defined similarity score.
 */
public class ParentOfOriginWorker extends BdProgresslessWorker<Map<CallDetails, ParentOfOriginResult<?>>> {
    private final ParentOfOriginUserInteraction manager;
    private final ParentOfOriginCalculatorWrapper calculatorWrapper;
    /**
     * Fixed for this worker's lifetime; after completion the manager compares its stored score
     * with the current preference to decide whether to start a new worker.
     */
    private final double minimumSimilarityScore;
    private final List<CallDetails> cnDetails;
    private final List<CallDetails> snpDetails;
    private final List<CallDetails> svDetails;

    ParentOfOriginWorker(
            ParentOfOriginUserInteraction manager,
            ParentOfOriginCalculatorWrapper calculatorWrapper,
            SampleCallData sampleCallData,
            double minimumSimilarityScore
    ) {
        this.manager = manager;
        this.calculatorWrapper = calculatorWrapper;
        this.minimumSimilarityScore = minimumSimilarityScore;
        // The three detail lists are fetched once here, so build works on what sampleCallData
        // returned at construction.
        this.cnDetails = sampleCallData.getDetailForType(CallDetails.CallType.CN);
        this.snpDetails = sampleCallData.getDetailForType(CallDetails.CallType.SNP);
        this.svDetails = sampleCallData.getDetailForType(CallDetails.CallType.SEQVAR);
    }

    @Override
    protected Map<CallDetails, ParentOfOriginResult<?>> build() {
        return calculatorWrapper.calculateParentOfOrigin(
                cnDetails,
                snpDetails,
                svDetails,
                minimumSimilarityScore
        );
    }

    @Override
    protected void use(Map<CallDetails, ParentOfOriginResult<?>> poResult) {
        // Results are applied before finishParentOfOriginCalculation, so call details and probe
        // colours are already updated when listeners receive updateEnded.
        poResult.forEach(manager::applyResult);
        manager.finishParentOfOriginCalculation();
    }

    @Override
    protected void failed(RuntimeException ret) {
        // The exception is not passed on; the manager polls again or ends the update as failed.
        manager.calculationFailed();
    }
}
