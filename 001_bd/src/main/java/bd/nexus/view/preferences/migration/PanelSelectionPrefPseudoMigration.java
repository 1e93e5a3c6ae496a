package bd.nexus.view.preferences.migration;

import bd.nexus.admin.panels.LoadedTemporaryGenePanel;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.GenePanelPrefValue;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * In the case the panel selector preference value is for the {@link LoadedTemporaryGenePanel} personal panel then we'll
 * reset it.
 */
public class PanelSelectionPrefPseudoMigration implements PreferenceMigration {

    /**
     * Name of the saved filter entry that holds the panel selection; the same string keys the live
     * preference in the tree.
     */
    private static String PANEL_SEL_PREF_KEY = "Panel Selection";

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
            // A duplicate name overwrites the earlier entry, so the last object with a given name
            // wins.
            objsByName.put(name, jsonObj);
        }
        JSONObject panelObj = objsByName.get(PANEL_SEL_PREF_KEY);
        if (panelObj == null) {
            return;
        }
        String savedVal = (String) panelObj.get("value");
        // Only values that start with the special temporary-panel name are cleared; any other
        // saved panel is left as it is.
        if (savedVal.startsWith(LoadedTemporaryGenePanel.SPECIAL_NAME)) {
            GenePanelPrefValue panelPref = ((GenePanelPrefValue) prefTree.getEventFilterPreferencesByName().get(PANEL_SEL_PREF_KEY) );
            // The empty string is written to the live preference, not to the parsed JSON, so the
            // saved data stays unchanged.
            panelPref.setValue("");
        }
    }

}
