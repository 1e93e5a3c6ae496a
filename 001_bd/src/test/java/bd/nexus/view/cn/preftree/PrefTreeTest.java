/*
 * Enables the one-copy-loss filter in one sample's review session and saves the filter category
 * under the per-user, per-sample-type scope. It waits until the user's stored review preferences
 * for that type are non-empty, then opens a second sample of the same type. The new session must
 * be using that scope and show the filter enabled.
 */
package bd.nexus.view.cn.preftree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.EnumSet;

import org.junit.Test;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.ReviewSession;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.PrefStorageScope;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;

/**
 * View preferences saved to "My Sample Type" (PrefTree.doSave) are the view the user gets
 * when opening another sample of the type.
 */
public class PrefTreeTest {

    @Test
    public void preferencesSavedForTheSampleTypeApplyToItsOtherSamples() throws Exception {
        NexusUser u = StandIn.loginAdmin();
        // Asserting the filter starts disabled ensures the later enabled result comes from the
        // saved preferences.
        ReviewSession first = new ReviewSession(ReviewSession.sampleWithCalls("chr1", 1000000, 2000000, -1));
        assertFalse(removesLosses(first.prefs));
        Ui.onEdt(() -> {
            ((EventFilterPreferenceValue<?>) first.prefs.getNamedFilterPreference("Remove One Copy Loss")).setEnabled(true);
            first.prefs.doSave(PrefStorageScope.getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE_TYPE_PER_USER),
                    EnumSet.of(PrefSerializeCategory.FILTERS), false);
        });
        String type = first.sample.sampleType();
        // The save finishes asynchronously, so the test polls the stored preferences instead of
        // relying on the event dispatch thread task having returned.
        assertTrue("stored", Ui.await(() -> !u.retrieveReviewPreferences(type).isEmpty()));

        Sample other = StandIn.createSample(StandIn.unique("other"), type);
        other.dnaData().storeCalls(ReviewSession.ints("chr2", 1000000, 2000000, -1), 2.9e9);
        ReviewSession second = new ReviewSession(other);
        assertEquals(PrefStorageScope.PER_SAMPLE_TYPE_PER_USER, second.prefs.getCurrentStorageIdentifier().getScope());
        assertTrue(removesLosses(second.prefs));
    }

    private static boolean removesLosses(PrefTree prefs) {
        return prefs.getNamedFilterPreference("Remove One Copy Loss").isEnabled();
    }
}
