package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Introduces the SV size filters for each of the SV classification types (INSERTION, DEL ...). This migration
 * resets any of these filters that are missing from the saved filter preferences to their default values.
 *
 */
public class SvSizeFilterMigration implements PreferenceMigration {

    /**
     * Ten IDs: a "less" and a "greater" bound for each of five SV types.
     */
    private static final List<String> SV_SIZE_FILTER_PREF_IDS = Arrays.asList(
            "SV_REMOVE_INSERTION_LESS", "SV_REMOVE_DELETION_LESS", "SV_REMOVE_TANDEM_DUP_LESS",
            "SV_REMOVE_INVERTED_DUP_LESS", "SV_REMOVE_INVERSION_LESS",
            "SV_REMOVE_INSERTION_GREATER", "SV_REMOVE_DELETION_GREATER", "SV_REMOVE_TANDEM_DUP_GREATER",
            "SV_REMOVE_INVERTED_DUP_GREATER", "SV_REMOVE_INVERSION_GREATER");

    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedFilters = parsed.get(PrefSerializeCategory.FILTERS);
        if (parsedFilters == null) {
            return;
        }
        final Set<String> missingSvSizeFilterNames = new HashSet<>(SV_SIZE_FILTER_PREF_IDS);
        for (Object parsedFilter : (JSONArray) parsedFilters.get("filters")) {
            JSONObject jsonObj = (JSONObject)parsedFilter;
            String parsedFilterName = (String) jsonObj.get("name");
            missingSvSizeFilterNames.remove(parsedFilterName);
        }
        if (! missingSvSizeFilterNames.isEmpty()) {
            final Map<String, EventFilterPreference> prefsByName = prefTree.getEventFilterPreferencesByName();
            // Builds the full SV default set; entries whose names are not missing are skipped.
            final EventFilterPreferenceValue[] defaultPrefs = EventFilterPref.initSvFilterPreferences(prefTree);
            // now iterate over all preferences, and reset any in the missing list
            for (EventFilterPreferenceValue defaultPref : defaultPrefs) {
                String prefName = defaultPref.getName();
                if (missingSvSizeFilterNames.contains(prefName)) {
                    // copy the value for the missing pref from the defaultPref to livePref
                    EventFilterPreferenceValue livePref = (EventFilterPreferenceValue) prefsByName.get(prefName);
                    // Defaults with no matching live preference are skipped silently.
                    if (livePref != null) {
                        livePref.setValue(defaultPref.getValue());
                        // The value and enabled state are copied together, so the pref matches a
                        // fresh default.
                        livePref.setEnabled(defaultPref.isEnabled());
                    }
                }
            }
        }
    }
}
