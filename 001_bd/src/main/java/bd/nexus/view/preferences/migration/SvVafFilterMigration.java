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
 * Resets the SV VAF filters to their default values if they are missing from the saved filter preferences.
 * In other words we're defaulting them.
 *
 */
public class SvVafFilterMigration implements PreferenceMigration {

    /**
     * Only these two IDs are reset, even though the defaults array below covers every SV filter.
     */
    private static final List<String> SV_VAF_FILTER_PREF_IDS = Arrays.asList(
            "SV_VAF_LESS", "SV_VAF_GREATER"
    );

    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedFilters = parsed.get(PrefSerializeCategory.FILTERS);
        if (parsedFilters == null) {
            return;
        }
        final Set<String> missingSvVafFilterNames = new HashSet<>(SV_VAF_FILTER_PREF_IDS);
        for (Object parsedFilter : (JSONArray) parsedFilters.get("filters")) {
            JSONObject jsonObj = (JSONObject)parsedFilter;
            String parsedFilterName = (String) jsonObj.get("name");
            missingSvVafFilterNames.remove(parsedFilterName);
        }
        if (! missingSvVafFilterNames.isEmpty()) {
            final Map<String, EventFilterPreference> prefsByName = prefTree.getEventFilterPreferencesByName();
            // This uses the same initializer as SvSizeFilterMigration, so the VAF defaults must be
            // among the filters it returns or nothing is reset.
            final EventFilterPreferenceValue[] defaultPrefs = EventFilterPref.initSvFilterPreferences(prefTree);
            // now iterate over all preferences, and reset any in the missing list
            for (EventFilterPreferenceValue defaultPref : defaultPrefs) {
                String prefName = defaultPref.getName();
                if (missingSvVafFilterNames.contains(prefName)) {
                    // copy the value for the missing pref from the defaultPref to livePref
                    EventFilterPreferenceValue livePref = (EventFilterPreferenceValue) prefsByName.get(prefName);
                    // Missing live preferences are ignored rather than created.
                    if (livePref != null) {
                        livePref.setValue(defaultPref.getValue());
                        livePref.setEnabled(defaultPref.isEnabled());
                    }
                }
            }
        }
    }
}
