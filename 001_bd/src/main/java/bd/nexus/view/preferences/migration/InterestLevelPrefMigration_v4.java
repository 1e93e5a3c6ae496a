/*
 * Moves the single v4 interest-level filter ("SEQVAR_TRANSCRIPT_INTEREST") into the multi-list
 * layout. Its string value becomes the interest line, and its enabled flag becomes the list
 * filter's enabled flag. If the list contains an item with that name, every item after it is
 * switched on and the rest are switched off. It runs only when saved filters exist and the tree
 * reports hasLoadedSNVOrDefault.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.NamedProperty;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.SeqVarInterestListFilterPrefValue;

import java.util.EnumMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Migrate V4 preferences to multi-list
 */
public class InterestLevelPrefMigration_v4 implements PreferenceMigration {

    /**
     * Name under which the v4 interest filter was serialized.
     */
    private static final String V4_PREF_ID = "SEQVAR_TRANSCRIPT_INTEREST";

    @SuppressWarnings("unchecked")
    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedFilters = parsed.get(PrefSerializeCategory.FILTERS);

        if (parsedFilters == null) {
            return;
        }

        if (!prefTree.hasLoadedSNVOrDefault()) {
            return;
        }

        JSONObject interestLevelJson_v4 = null;

        JSONArray arr = (JSONArray) parsedFilters.get("filters");
        // Scans all saved filters; the last entry with the v4 name wins.
        for (Object o : arr) {
            JSONObject jsonObj = (JSONObject) o;
            String name = (String) jsonObj.get("name");

            if (name.equals(V4_PREF_ID)) {
                interestLevelJson_v4 = jsonObj;
            }
        }

        if (interestLevelJson_v4 == null) {
            return;
        }

        StringFilterValue_v4 interestLevel_v4 = StringFilterValue_v4.deserializeString(interestLevelJson_v4);

        EventFilterPreferenceValue<String> linePref = (EventFilterPreferenceValue<String>) prefTree.getEventFilterPreferencesByName().get("SEQVAR_TRANSCRIPT_INTEREST_LINE");
        // The line is set even when the v4 value is null or not in the list.
        linePref.setValue(interestLevel_v4.value);

        SeqVarInterestListFilterPrefValue listPref =
                (SeqVarInterestListFilterPrefValue) prefTree.getEventFilterPreferencesByName().get("SEQVAR_TRANSCRIPT_INTEREST_LIST_FILTER");
        listPref.setEnabled(interestLevel_v4.enabled);

        List<NamedProperty<Boolean>> listVal = listPref.getValue();

        // The list is rewritten only when the old value names one of its items, so an unknown
        // value keeps the current selections.
        if (hasConsequence(interestLevel_v4.value, listVal)) {
            migrateList(interestLevel_v4.value, listVal);
        }
    }

    /**
     * Items are set before the match test, so the matching item itself is off. For example, list
     * [A,B,C] with old "B" gives A=false, B=false, C=true.
     */
    private void migrateList(String old, List<NamedProperty<Boolean>> current) {
        boolean itemFound = false;

        for (int i = 0; i < current.size(); i++) {
            NamedProperty<Boolean> cProp = current.get(i);

            cProp.set(itemFound);

            if (old.equals(cProp.getName())) {
                itemFound = true;
            }
        }
    }


    /**
     * Null gives false; otherwise the result is true when any list item has exactly this name.
     */
    private boolean hasConsequence(String cons, List<NamedProperty<Boolean>> list) {
        if (cons == null) {
            return false;
        }

        for (NamedProperty<Boolean> prop : list) {
            if (cons.equals(prop.getName())) {
                return true;
            }
        }

        return false;
    }
}
