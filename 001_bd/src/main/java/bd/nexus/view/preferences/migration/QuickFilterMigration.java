package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Introduces the event quick filters for CN, SNP, SEQVAR and SV. This migration disables any of these filters
 * that are missing from the saved filter preferences.
 */
public class QuickFilterMigration implements PreferenceMigration {

    private static final List<String> QUICK_FILTER_PREF_IDS = Arrays.asList(
            "CN_EVENTS",
            "SNP_EVENTS",
            "SEQVAR_EVENTS",
            "SV_EVENTS"
    );

    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedFilters = parsed.get(PrefSerializeCategory.FILTERS);
        if (parsedFilters == null) {
            return;
        }
        // Start from every quick filter ID and remove each one found in the saved filters;
        // whatever is left was never saved.
        final Set<String> missingQuickFilterNames = new HashSet<>(QUICK_FILTER_PREF_IDS);
        for (Object parsedFilter : (JSONArray) parsedFilters.get("filters")) {
            JSONObject jsonObj = (JSONObject)parsedFilter;
            String parsedFilterName = (String) jsonObj.get("name");
            // Removing a name that is not in the set, or a null name, does nothing.
            missingQuickFilterNames.remove(parsedFilterName);
        }
        // anything left in missingQuickFilterNames is a quick filter preference ID that was not set. So here, we
        // disable the filter in the preference tree
        for (String prefName : missingQuickFilterNames) {
            // If the named preference is not an EventFilterPreferenceValue, this cast throws; a
            // null result is skipped.
            EventFilterPreferenceValue quickFilterPref = (EventFilterPreferenceValue) prefTree.getNamedFilterPreference(prefName);
            if (quickFilterPref != null) {
                // Only the enabled flag changes; the value keeps whatever the tree already holds.
                quickFilterPref.setEnabled(false);
            }
        }
    }
}
