package bd.nexus.view.cn.preftree;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import bd.domainentities.SampleClass;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SampleType;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.ReviewSession;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;

/**
 * Sample Types > Sample Review Preferences: defaults the admin sets and saves with the sample
 * type are the view of a reviewer without own preferences in the next session.
 */
public class AdminPrefTreeTest {

    @Test
    public void savedDefaultsApplyToReviewsInTheNextSession() throws Exception {
        NexusUser u = StandIn.loginAdmin();
        SampleType st = StandIn.sampleType(StandIn.unique("defaults"), SampleClass.ARRAY_ONLY());
        SampleTypeModel model = SampleTypeModel.getLoadedSampleType(st.name());
        CountDownLatch saved = new CountDownLatch(1);
        Ui.onEdt(() -> {
            ((EventFilterPreferenceValue<?>) model.getAdminPrefTree().getNamedFilterPreference("Remove One Copy Loss"))
                    .setEnabled(true);
            model.getAdminPrefTree().fireFilterPreferencesChanged(); // as the filter settings UI applies it
            // The callback runs when the save completes and counts down the latch. Its return
            // value is not used.
            model.save(x -> {
                saved.countDown();
                return null;
            });
        });
        // Waits up to 20 seconds for the sample type to be stored.
        assertTrue("saved", saved.await(20, TimeUnit.SECONDS));

        // logout (NexusMainFrame resets the loaded types), then login loads them again
        Ui.onEdt(SampleTypeModel::reset);
        // A new SampleType is read from the data store, so the defaults must come from what was
        // saved, not from the in-memory model.
        SampleType stored = new SampleType(u.systemDataStore(), st.name());
        Ui.onEdt(() -> SampleTypeModel.init(Collections.singletonMap(stored, new SampleTypeModel.PreloadParameters(
                stored, Collections.emptyList(), new bd.domainentities.newregions.RegionList[0], Collections.emptyList()))));
        // A fresh sample of the type, reviewed with no preferences of its own.
        Sample s = StandIn.createSample(StandIn.unique("reviewed"), st.name());
        s.dnaData().storeCalls(ReviewSession.ints("chr1", 1000000, 2000000, -1), 2.9e9);
        ReviewSession review = new ReviewSession(s);
        // The saved default is in force in the new review.
        assertTrue(review.prefs.getNamedFilterPreference("Remove One Copy Loss").isEnabled());
    }
}
