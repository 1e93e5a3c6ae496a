/*
 * Converts the two v3 filters "Remove Classified Events" and "Remove Unclassified Events" into
 * per-name filter actions on the "Classified Events" preference in the pref tree. Nothing changes
 * unless the FILTERS category is present and both old filters are found. When the classified
 * filter was enabled, each of its named properties becomes REMOVE if it was true and PASS if it
 * was false. The unclassified filter's enabled flag is written under the null name.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.NamedProperty;
import bd.nexus.view.cn.drilldown.filter.graph.node.TaggingPipelineNode;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.ClassificationPrefValue;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Migrate a json blob with the old "Remove Classified Events" and "Remove Unclassified Events"
 * to the new classified preference values
 */
public class ClassificationPrefMigration_v3 implements PreferenceMigration {


    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedFilters = parsed.get(PrefSerializeCategory.FILTERS);

        if (parsedFilters == null) {
            return;
        }

        // Each entry of the "filters" array is read as a JSON object carrying a "name".
        JSONArray arr = (JSONArray) parsedFilters.get("filters");

        //make the explicit filters easily accessible
        Map<String, JSONObject> objsByName = new HashMap<>();
        // If two entries share a name, the later one replaces the earlier in the map.
        for (Object o : arr) {
            JSONObject jsonObj = (JSONObject) o;
            String name = (String) jsonObj.get("name");
            objsByName.put(name, jsonObj);
        }
        JSONObject classifiedObj_v3 = objsByName.get("Remove Classified Events");
        JSONObject unclassifiedObj_v3 = objsByName.get("Remove Unclassified Events");

        // Both old filters are needed; if either is absent, the tree keeps its current values.
        if (classifiedObj_v3 == null || unclassifiedObj_v3 == null) {
            return;
        }

        MultiSelectionPreference_v3 classifiedPref_v3 = MultiSelectionPreference_v3.deserialize(classifiedObj_v3);
        EventFilterPreference_v3 unclassifiedPref_v3 = EventFilterPreference_v3.deserialize(unclassifiedObj_v3);

        Map<String, EventFilterPreference> namedPreferences = prefTree.getEventFilterPreferencesByName();

        ClassificationPrefValue newClassPref = (ClassificationPrefValue) namedPreferences.get("Classified Events");
        // A disabled v3 filter leaves the per-name actions as they are in the tree.
        if (classifiedPref_v3.enabled) {
            for (NamedProperty<Boolean> excludeProp : classifiedPref_v3.properties) {
                newClassPref.setFilterAction(excludeProp.getName(), newAction(excludeProp.get()));
            }
        }
        // The null name holds the action for unclassified events, e.g. an enabled v3 unclassified
        // filter gives setFilterAction(null, REMOVE).
        newClassPref.setFilterAction(null, newAction(unclassifiedPref_v3.enabled));
    }

    /**
     * Maps true to REMOVE and false to PASS.
     */
    private TaggingPipelineNode.FilterAction newAction(boolean remove) {
        if (remove) {
            return TaggingPipelineNode.FilterAction.REMOVE;
        }
        return TaggingPipelineNode.FilterAction.PASS;
    }
}
