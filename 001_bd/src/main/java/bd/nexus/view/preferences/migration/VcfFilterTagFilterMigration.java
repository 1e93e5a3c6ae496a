/*
 * Applies a preference migration to parsed JSON categories. When the FILTERS category is present
 * but has no filter entry named VCF_FILTER_TAG, every boolean named property of the VCF filter-tag
 * preference in the tree is switched off. Otherwise the tree is left as it is.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.NamedProperty;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.VcfFilterTagFilterPreference;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class VcfFilterTagFilterMigration implements PreferenceMigration {
    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedFilters = parsed.get(PrefSerializeCategory.FILTERS);
        if (parsedFilters == null) return;
        VcfFilterTagFilterPreference vcfFilterPref = getVcfTagFilterPreference(prefTree);
        if (vcfFilterPref == null) return;

        JSONArray arr = (JSONArray)parsedFilters.get("filters");
        // Indexes filter entries by their "name" field. If two entries share a name, the later one
        // in the array wins.
        Map<String, JSONObject> objsByName = new HashMap<String, JSONObject>();
        for (Object o : arr) {
            JSONObject jsonObj = (JSONObject)o;
            String name = (String)jsonObj.get("name");
            objsByName.put(name, jsonObj);
        }

        JSONObject vcfFilterJson = objsByName.get("VCF_FILTER_TAG");
        if (vcfFilterJson == null) { // No JSON representation of the VCF_FILTER_TAG filter
            // Turn off everything in the VcfTagPreference
            @SuppressWarnings("unchecked")
            List<NamedProperty<Boolean>> properties = vcfFilterPref.getValue();
            for (NamedProperty<Boolean> p : properties) {
                p.set(false);
            }
        }
    }
    private VcfFilterTagFilterPreference getVcfTagFilterPreference(PrefTree prefTree) {
        // Looks up the single name and takes the first result. The tree must return at least one
        // preference for that name, and it must be a VcfFilterTagFilterPreference, or the cast
        // fails.
        List<EventFilterPreference> prefList = prefTree.getNamedFilterPreferences(Collections.singletonList("VCF_FILTER_TAG"));
        return (VcfFilterTagFilterPreference)prefList.get(0);
    }
}
