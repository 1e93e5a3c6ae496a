/*
 * Checks that enabled filter preferences on a review's preference tree hide rows of the
 * coordinator's filtered row sorter, and that bypassing a graph node lets its events through
 * again. The test builds a five-call sample and changes preferences on the event dispatch thread,
 * firing the change notice each time. It then reads back the visible rows as sorted
 * "chromosome:start" strings.
 */
package bd.nexus.view.cn.drilldown.filter.graph;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableRowSorter;

import org.junit.Test;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.ReviewSession;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterCoordinator;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.BypassPreference;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;

/**
 * The event table's filter side panel: enabled filter preferences hide events through the
 * filter graph (event type, size in kb, sex chromosomes); bypassing a node lets its events through.
 */
public class BuiltinFilterTest {

    /**
     * Looks up a named filter preference, sets its value only when one is given, and enables it in
     * either case; passing null keeps the preference's current value, which suits on/off filters
     * that take no value.
     */
    @SuppressWarnings("unchecked")
    private static void set(PrefTree prefs, String name, Object value) {
        EventFilterPreferenceValue<Object> pref = (EventFilterPreferenceValue<Object>) prefs.getNamedFilterPreference(name);
        if (value != null) {
            pref.setValue(value);
        }
        pref.setEnabled(true);
    }

    private static BypassPreference bypass(PrefTree prefs) {
        return (BypassPreference) prefs.getNamedFilterPreference(BypassPreference.BYPASS_PREFERENCE_IDENTIFIER);
    }

    /**
     * Maps each view row back to its model row and formats it from the call's region; the sort
     * makes the assertions independent of the sorter's row order.
     */
    private static List<String> shown(TableRowSorter<SampleCallModel> sorter) {
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < sorter.getViewRowCount(); r++) {
            CallDetails d = sorter.getModel().getDetail(sorter.convertRowIndexToModel(r));
            rows.add(d.region.chromName() + ":" + (int) d.region.start());
        }
        rows.sort(null);
        return rows;
    }

    @Test
    public void enabledFiltersHideEventsUntilBypassed() throws Exception {
        StandIn.loginAdmin();
        ReviewSession review = new ReviewSession(ReviewSession.sampleWithCalls("chr1", 1000000, 1050000, 1, "chr1", 10000000, 12000000, 1,
                "chr2", 5000000, 9000000, -1, "chr3", 1000000, 3000000, 2, "chrX", 20000000, 30000000, 1));
        ModelFilterCoordinator filters = review.filters();
        TableRowSorter<SampleCallModel> sorter = filters.getFilteredRowSorter();
        assertEquals(5, sorter.getViewRowCount());

        PrefTree prefs = review.prefs;
        Ui.onEdt(() -> {
            set(prefs, "Remove One Copy Loss", null);
            set(prefs, "Remove gains smaller than", 100L);
            set(prefs, "Remove copy number events from sex chromosomes", null);
            // The gain-size filter takes effect only with its node not bypassed; the hidden 50 kb
            // call in the next assertion depends on this.
            bypass(prefs).setBypass(BuiltinFilter.NodeIdentifier.CN_SIZE, false); // size section switched on
            // The assertions read the sorter only after this notice is fired, since the notice
            // carries the new settings to the filters.
            prefs.fireFilterPreferencesChanged();
        });
        // chr1:1000000 spans 50,000 bases, under the 100 kb gain limit; chr2 is the one call with
        // -1, caught by the one-copy-loss filter; chrX is removed by the sex-chromosome filter.
        assertEquals(List.of("chr1:10000000", "chr3:1000000"), shown(sorter));

        Ui.onEdt(() -> {
            bypass(prefs).setBypass(BuiltinFilter.NodeIdentifier.CN_EVENT_TYPE, true);
            prefs.fireFilterPreferencesChanged();
        });
        // Bypassing the event-type node brings back chr2 and also chrX, while the 50 kb chr1 call
        // stays hidden, so the size node still filters.
        assertEquals(List.of("chr1:10000000", "chr2:5000000", "chr3:1000000", "chrX:20000000"), shown(sorter));
    }
}
