/*
 * Replaces interest-line values that name removed prediction categories with the closest remaining
 * category. It runs only when saved filters contain "SEQVAR_TRANSCRIPT_INTEREST_LIST_FILTER" and
 * the tree reports hasLoadedSNVOrDefault. The list filter's JSON serves only as a presence check.
 * The change is made to the "SEQVAR_TRANSCRIPT_INTEREST_LINE" preference in the tree.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.EnumMap;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Migrate preferences to the new interest level buckets
 */
public class InterestLevelMigration_v_6_0 implements PreferenceMigration {

    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedFilters = parsed.get(PrefSerializeCategory.FILTERS);

        if (parsedFilters == null || !prefTree.hasLoadedSNVOrDefault()) {
            return;
        }

        JSONObject interestListJson_v5 = null;

        JSONArray arr = (JSONArray) parsedFilters.get("filters");
        // Scans every entry; if the name appears more than once, the last match is kept.
        for (Object o : arr) {
            JSONObject jsonObj = (JSONObject) o;
            String name = (String) jsonObj.get("name");

            if (name.equals("SEQVAR_TRANSCRIPT_INTEREST_LIST_FILTER")) {
                interestListJson_v5 = jsonObj;
            }
        }

        if (interestListJson_v5 == null) {
            return;
        }

        // The line preference is cast to a String-valued preference; its value is a prediction
        // category name.
        @SuppressWarnings("unchecked") EventFilterPreferenceValue<String> linePref =
                (EventFilterPreferenceValue<String>) prefTree.getEventFilterPreferencesByName().get("SEQVAR_TRANSCRIPT_INTEREST_LINE");

        // A value not in the table, including null, gives null, so the line is left unchanged.
        String renamed = removedPredictionNamesToClosest().get(linePref.getValue());

        if (renamed != null) {
            linePref.setValue(renamed);
        }
    }



    /**
     * Builds the lookup from removed category names to their replacements, e.g. "benign" becomes
     * "MutationAssessor_neutral" and "possibly_damaging" becomes "MutationAssessor_medium".
     */
    private HashMap<String, String> removedPredictionNamesToClosest() {
        HashMap<String, String> result = new HashMap<>();
        result.put("tolerated_low_confidence", "MutationAssessor_neutral");
        result.put("tolerated", "MutationAssessor_neutral");
        result.put("benign", "MutationAssessor_neutral");

        result.put("FATHMM_tolerated", "MetaSVM_tolerated");

        result.put("deleterious_low_confidence", "MutationAssessor_low");
        result.put("unknown", "MutationAssessor_low");

        result.put("deleterious", "MutationAssessor_medium");
        result.put("possibly_damaging", "MutationAssessor_medium");

        result.put("probably_damaging", "MutationAssessor_high");

        return result;
    }
}
