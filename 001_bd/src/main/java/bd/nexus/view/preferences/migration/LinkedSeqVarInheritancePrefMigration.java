/*
 * Turns on the linked inheritance preference that matches the old "SEQVAR_INHERITANCE_PATTERN"
 * string value. The saved filters are indexed by name, and the old entry is read as a v4 string
 * filter. A non-null value is converted through LinkedInheritanceFilter.valueOf, and its toString
 * gives the name of the preference to enable in the tree.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.drilldown.filter.LinkedInheritanceFilter;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.LinkedSeqVarFilterPrefValue;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Enable the linked inheritance pref matching the value of the old
 * inheritance pattern pref.
 */
public class LinkedSeqVarInheritancePrefMigration implements PreferenceMigration {
    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedFilters = parsed.get(PrefSerializeCategory.FILTERS);

        // Without saved filters there is no old inheritance value to carry over.
        if (parsedFilters == null) {
            return;
        }

        JSONArray arr = (JSONArray) parsedFilters.get("filters");

        //make the explicit filters easily accessible
        Map<String, JSONObject> objsByName = new HashMap<>();
        // If two entries share a name, the later one replaces the earlier.
        for (Object o : arr) {
            JSONObject jsonObj = (JSONObject) o;
            String name = (String) jsonObj.get("name");
            objsByName.put(name, jsonObj);
        }
        JSONObject obj = objsByName.get("SEQVAR_INHERITANCE_PATTERN");

        if (obj != null) {
            StringFilterValue_v4 oldPref = StringFilterValue_v4.deserializeString(obj);
            Map<String, EventFilterPreference> namedPreferences = prefTree.getEventFilterPreferencesByName();

            // A null old value means no pattern was chosen, so nothing is enabled.
            if (oldPref.value != null) {
                // The stored string must match a LinkedInheritanceFilter name; its toString is
                // then used as the tree's preference name.
                String prefValue = LinkedInheritanceFilter.valueOf(oldPref.value).toString();

                LinkedSeqVarFilterPrefValue pref =
                        (LinkedSeqVarFilterPrefValue) namedPreferences.get(prefValue);

                // Only the matching preference is enabled; the others keep their current state.
                pref.setEnabled(true);
            }
        }
    }
}
