package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Resets the StringSearchFilter preference value to its default if it is missing from the saved filters.
 * In other words, we're defaulting it.
 */
public class StringSearchFilterMigration implements PreferenceMigration {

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

        JSONObject stringSearchObject = objsByName.get("STRING_SEARCH");

        // Only the value is reset; the live preference keeps its enabled state.
        if (stringSearchObject == null) {
            // Assumes the tree always has a STRING_SEARCH preference; if it is absent, setValue
            // throws NullPointerException.
            EventFilterPreferenceValue searchPref = ((EventFilterPreferenceValue)
                    prefTree.getNamedFilterPreference("STRING_SEARCH") );
            // A fresh default instance is used only to read its value.
            final EventFilterPreferenceValue defaultPref = EventFilterPref.initStringSearchFilterPreference(prefTree);
            searchPref.setValue(defaultPref.getValue());
        }
    }

}
