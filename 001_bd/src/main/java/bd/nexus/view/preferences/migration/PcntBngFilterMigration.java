package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.DoubleFilterValue;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * If the saved filters do not contain the BNG percentage filter, the live preference is reset to 0 and disabled.
 * Nothing is done when the live preference does not exist in the preference tree.
 */
public class PcntBngFilterMigration implements PreferenceMigration {

    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedFilters = parsed.get(PrefSerializeCategory.FILTERS);
        if (parsedFilters == null) {
            return;
        }
        // The live preference is looked up before the saved filters are scanned, so a tree without
        // this filter returns early and the JSON is never read.
        DoubleFilterValue pcntBngFilterPref = ((DoubleFilterValue) prefTree.getEventFilterPreferencesByName().get("SV_PCNT_BNG_ID") );
        if (pcntBngFilterPref == null) {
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
        // The filter's presence in the saved JSON is enough to keep it; its saved value is not
        // read here.
        JSONObject pcntBngFilterJson = objsByName.get("SV_PCNT_BNG_ID");
        if (pcntBngFilterJson == null) {
            // Saves made before this filter existed get a value of 0 and a disabled filter.
            pcntBngFilterPref.setValue(0d);
            pcntBngFilterPref.setEnabled(false);
        }
    }

}
