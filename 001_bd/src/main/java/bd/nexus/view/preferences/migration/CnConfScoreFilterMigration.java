/*
 * Fills the "CN_CONFIDENCE_SCORE" filter with application defaults when saved filters exist but
 * none of them is that filter. The check scans the serialized "filters" array for the name. The
 * defaults come from EventFilterPref.initCNFilterPreferences, and their enabled flag and double
 * value are copied onto the tree's existing preference.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.DoubleFilterValue;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.EnumMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Initialize the CN confidence score filter by application defaults
 */
public class CnConfScoreFilterMigration implements PreferenceMigration {
    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedFilters = parsed.get(PrefSerializeCategory.FILTERS);
        // With no saved filters there is nothing to compare against, so the tree is left alone.
        if (parsedFilters == null) {
            return;
        }

        DoubleFilterValue cnConfScoreFilterPref =
                (DoubleFilterValue) prefTree.getEventFilterPreferencesByName().get("CN_CONFIDENCE_SCORE");
        // Skips the migration when the tree holds no preference under this name.
        if (cnConfScoreFilterPref == null) {
            return;
        }

        boolean hasSerializedPref = false;
        JSONArray arr = (JSONArray) parsedFilters.get("filters");
        // Stops at the first entry with the matching name; one saved copy is enough to keep the
        // user's values.
        for (Object parsedFilter : arr) {
            JSONObject jsonObj = (JSONObject) parsedFilter;
            String parsedFilterName = (String) jsonObj.get("name");

            if (parsedFilterName.equals("CN_CONFIDENCE_SCORE")) {
                hasSerializedPref = true;
                break;
            }
        }

        if (!hasSerializedPref) {
            // Builds the full default set and copies only the entry whose name matches.
            for (EventFilterPreferenceValue<?> defaultPref : EventFilterPref.initCNFilterPreferences(prefTree)) {
                if (defaultPref.getName().equals("CN_CONFIDENCE_SCORE")) {
                    cnConfScoreFilterPref.setEnabled(defaultPref.isEnabled());
                    cnConfScoreFilterPref.setValue((Double) defaultPref.getValue());
                }
            }
        }
    }
}
