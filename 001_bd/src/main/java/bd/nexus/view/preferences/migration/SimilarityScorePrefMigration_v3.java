package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.DoubleFilterValue;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SimilarityScorePrefMigration_v3 implements PreferenceMigration {

    /**
     * For any previous save state in which the similarity score existed we will attach the previous stored
     * value and enabled state to this filter.
     */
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

        // The old display-name key from the v3 schema; saves without it leave the current score
        // untouched.
        JSONObject similarityScoreObj_v3 = objsByName.get("Minimum similarity score");
        
        if (similarityScoreObj_v3 != null) {
            // The value can be null if the old entry had no "value" key, and it is passed on as
            // is.
            NumericalFilterValue_v3 <Double> similarityScorePref_v3 = NumericalFilterValue_v3.deserializeDouble(similarityScoreObj_v3);
            DoubleFilterValue newSimilarityScorePref = prefTree.getSimilarityScorePrefFilterValue();
            // Both the enabled state and the value carry over from the old entry.
            newSimilarityScorePref.setEnabled(similarityScorePref_v3.enabled);
            newSimilarityScorePref.setValue(similarityScorePref_v3.value);
        }
    }
}
