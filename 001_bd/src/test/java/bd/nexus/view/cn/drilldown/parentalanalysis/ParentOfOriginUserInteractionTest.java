/*
 * Checks that when the background parent-of-origin calculation throws, the update still ends and
 * the interaction reports a failed status. A calculator wrapper stub replaces verification with a
 * fixed result and makes the calculation itself throw. The interaction is built and given its
 * probes on the UI thread, and the test then waits for the listener's end signal.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.ReviewSession;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallData;
import bd.nexus.view.sv.callmodel.SvSampleCallData;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;
import bd.uiutil.AsyncCalculation;

/**
 * The background parent-of-origin calculation of a reviewed sample with linked parents, as the
 * view creator starts it once the probes are loaded.
 */
public class ParentOfOriginUserInteractionTest {

    /** A failed calculation ends the update (the table column and the lock wait for that end). */
    @Test
    public void aFailedCalculationEndsTheUpdate() throws Exception {
        StandIn.loginAdmin();
        ReviewSession review = new ReviewSession(ReviewSession.sampleWithCalls("chr1", 1000000, 2000000, 1));
        // The null and empty arguments are never used, because both methods this test reaches are
        // overridden.
        ParentOfOriginCalculatorWrapper failing = new ParentOfOriginCalculatorWrapper(null, Collections.emptyList(),
                null, null, null, null, null, review.organism, false) {
            @Override
            LinkedBafResult getBafVerificationResult() {
                // Fixed verification result, so the run goes on to the calculation.
                return new LinkedBafResult(true, Collections.emptyList());
            }

            @Override
            Map<CallDetails, ParentOfOriginResult<?>> calculateParentOfOrigin(List<CallDetails> cn,
                    List<CallDetails> snp, List<CallDetails> sv, double minimumSimilarityScore) {
                // This exception is the failure the interaction must turn into an ended update.
                throw new IllegalStateException("calculation failed");
            }
        };
        // Counts updateEnded calls; the test expects exactly one.
        AtomicInteger ended = new AtomicInteger();
        // One-element array so the UI-thread lambda can hand the instance back to the test thread.
        ParentOfOriginUserInteraction[] poui = new ParentOfOriginUserInteraction[1];
        Ui.onEdt(() -> {
            poui[0] = new ParentOfOriginUserInteraction(null, review.prefs, null);
            poui[0].addParentOfOriginUpdateListener(new ParentOfOriginUserInteraction.Listener() {
                public void updateStarted() {
                }

                public void updateEnded() {
                    ended.incrementAndGet();
                }
            });
            SampleCallData data = new SampleCallData(review.sample, review.organism, review.sampleType.getDataType(),
                    review.vgs, null, null, null, false, null, new SvSampleCallData(review.vgs));
            // Starts the calculation with an empty color array and a new, default verification
            // result.
            poui[0].finishProbes(new VerifyParentsResult(), failing, data, new ParentOfOriginProbeColors[0]);
        });
        // The calculation runs in the background, so the test polls for the end signal before it
        // checks the status.
        assertTrue("update ended", Ui.await(() -> ended.get() == 1));
        assertEquals(AsyncCalculation.AsyncStatus.FAILED, poui[0].getCalculationStatus());
    }
}
