package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Ensures that region match options exist in the preferences for each of the different query types, CN, SNP and SEQVAR.
 * Given that each of these have two different preferences associated with them (MAX_FREQUENCY and MAX_COUNT) then
 * the overall number will be 6. If any of those keys are missing then the migration will be performed.
 *
 */
public class RegionMatchPrefMigration_v5 implements PreferenceMigration {

    private static final List<String> regionMatchPrefIds = Arrays.asList(
            "CN_REGION_MATCH_MAX_FREQUENCY", "CN_REGION_MATCH_MAX_COUNT",
            "SNP_REGION_MATCH_MAX_FREQUENCY", "SNP_REGION_MATCH_MAX_COUNT",
            "SEQVAR_REGION_MATCH_MAX_FREQUENCY", "SEQVAR_REGION_MATCH_MAX_COUNT");

    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedFilters = parsed.get(PrefSerializeCategory.FILTERS);
        if (parsedFilters == null) {
            return;
        }
        /*
            Convert the JSONArray to a map of JSON objects keyed by the "name" value
         */
        JSONArray arr = (JSONArray) parsedFilters.get("filters");
        Map<String, JSONObject> objsByName = new HashMap<>();
        for (Object o : arr) {
            JSONObject jsonObj = (JSONObject) o;
            String name = (String) jsonObj.get("name");
            objsByName.put(name, jsonObj);
        }
        // A key view backed by the map, used only for lookups below.
        Set<String> filterKeys = objsByName.keySet();
        Map<String, EventFilterPreference> prefsByName = prefTree.getEventFilterPreferencesByName();
        // Defaults are built only when at least one of the six IDs is missing; once all six are
        // present, repeated runs change nothing.
        boolean anyMissing = ! filterKeys.containsAll(regionMatchPrefIds);

        /*
            Synthesize the defaults and copy each one that is missing from the saved filters into the live preferences.
         */
        if (anyMissing) {
            // Defaults are created fresh from the tree and used only as a source of value and
            // enabled state; they are not inserted into the tree.
            List<EventFilterPreferenceValue> defaultPrefs = EventFilterPref.regionMatchFilters(prefTree);
            for (EventFilterPreferenceValue defaultPref : defaultPrefs) {
                String prefName = defaultPref.getName();
                if (! filterKeys.contains(prefName)) {
                    // Unlike the SV migrations, there is no null check here, so a default name
                    // with no live preference throws NullPointerException.
                    EventFilterPreferenceValue livePref = (EventFilterPreferenceValue) prefsByName.get(prefName);
                    livePref.setValue(defaultPref.getValue());
                    livePref.setEnabled(defaultPref.isEnabled());
                }
            }
        }
    }

}
