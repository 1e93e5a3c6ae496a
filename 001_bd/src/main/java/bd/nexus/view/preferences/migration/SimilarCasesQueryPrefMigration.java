/*
 * Fills in defaults for similar-cases query settings missing from a saved
 * SIMILAR_PREVIOUS_CASES_QUERY category: with no resultLimit object, the result-limit count is
 * disabled and set to 100 and the sort key is reset; with no cnQueryMode, the CN query mode is
 * reset.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.drilldown.SimilarCasesOptions;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.LongFilterValue;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.SimilarCasesQueryPref;

import java.util.EnumMap;

import org.json.simple.JSONObject;

public class SimilarCasesQueryPrefMigration implements PreferenceMigration{

    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedFilters = parsed.get(PrefSerializeCategory.SIMILAR_PREVIOUS_CASES_QUERY);
        // Without this category nothing here changes, so the live tree keeps its current values.
        if(parsedFilters == null){
            return;
        }
        JSONObject resultLimitObj = (JSONObject) parsedFilters.get("resultLimit");
        // Only a missing key triggers the reset; a resultLimit present with any content leaves the
        // count, enabled flag and sort key alone.
        if(resultLimitObj == null){
            //includes default resultLimit, isEnabled
            LongFilterValue countPref = prefTree.getResultLimitCountPrefValue();
            EventFilterPreferenceValue<SimilarCasesOptions.SortKey> sortKeyPref = prefTree.getSortKeyPrefValue();
            // hard coded max default results
            countPref.setEnabled(false);
            countPref.setValue(100L);
            sortKeyPref.setValue(SimilarCasesQueryPref.DEFAULT_SORT_KEY);
        }
        String cnQueryMode = (String) parsedFilters.get("cnQueryMode");
        // Checked apart from resultLimit, so a saved set missing both keys gets both resets.
        if(cnQueryMode == null){
            EventFilterPreferenceValue<SimilarCasesOptions.CNQueryMode> cnQueryModeValue = prefTree.getCnQueryModePrefValue();
            cnQueryModeValue.setValue(SimilarCasesQueryPref.DEFAULT_CN_QUERY_MODE);
        }
    }    
}
