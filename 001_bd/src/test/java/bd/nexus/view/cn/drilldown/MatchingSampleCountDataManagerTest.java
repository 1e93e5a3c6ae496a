package bd.nexus.view.cn.drilldown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bd.domainentities.core.Sample;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;

/**
 * The "Similar Previous Cases" column: for each event, the processed samples of the type with
 * a similar event of the same kind, the sample itself included.
 */
public class MatchingSampleCountDataManagerTest {

    @Test
    public void similarEventsOfOtherSamplesAreCounted() throws Exception {
        StandIn.loginAdmin();
        Sample reviewed = ReviewSession.sampleWithCalls("chr1", 1000000, 2000000, 1);
        String type = reviewed.sampleType();
        store(type, "chr1", 1050000, 2000000, 1);   // similar gain
        store(type, "chr1", 1000000, 2000000, -1);  // loss: other kind
        store(type, "chr1", 1900000, 5000000, 1);   // gain overlapping little
        Sample unprocessed = StandIn.createSample(StandIn.unique("unprocessed"), type);
        // This sample has the same gain but is never marked processed, so it is not counted.
        unprocessed.dnaData().storeCalls(ReviewSession.ints("chr1", 1000000, 2000000, 1), 2.9e9);
        ReviewSession review = new ReviewSession(reviewed);

        CallDetails gain = review.controller.getDetail(review.row("chr1", 1000000));
        // Counts load per chromosome and in the background; reading before chr1 has loaded would
        // give no count.
        assertTrue(Ui.await(() -> review.matchManager.hasLoadedChr("chr1")));
        // 2 = the reviewed sample itself plus the gain at 1050000. The loss, the gain that
        // overlaps little and the unprocessed sample are left out.
        assertEquals(Integer.valueOf(2), review.matchManager.getCountWithSelfincluded(gain.region, gain.callType));
    }

    private static void store(String type, String chr, int start, int end, int value) {
        Sample s = StandIn.createSample(StandIn.unique("previous"), type);
        s.dnaData().storeCalls(ReviewSession.ints(chr, start, end, value), 2.9e9);
        // Only samples marked processed take part in the count.
        s.markAlreadyProcessed();
    }
}
