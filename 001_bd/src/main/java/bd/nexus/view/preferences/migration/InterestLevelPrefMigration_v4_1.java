/*
 * Sets interest-list items that the saved v4 list did not contain, using the same cutoff rule as
 * the v4 migration. It starts from every item name in the current list and removes each name found
 * in the serialized "value" array. Only the names that remain are changed. The cutoff is the
 * current interest line, or the list's default line when the line is null. Items after the cutoff
 * item are switched on and those up to it are switched off. It runs only when saved filters
 * contain the list and the tree reports hasLoadedSNVOrDefault.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.NamedProperty;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.SeqVarInterestListFilterPrefValue;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Migrate the interest list items missing from the serialized V4 list
 */
public class InterestLevelPrefMigration_v4_1 implements PreferenceMigration {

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

        JSONObject interestListJson_v4 = null;

        JSONArray arr = (JSONArray) parsedFilters.get("filters");
        for (Object o : arr) {
            JSONObject jsonObj = (JSONObject) o;
            String name = (String) jsonObj.get("name");

            // If the list filter appears more than once, the last entry is used.
            if (name.equals("SEQVAR_TRANSCRIPT_INTEREST_LIST_FILTER")) {
                interestListJson_v4 = jsonObj;
            }
        }

        if (interestListJson_v4 == null) {
            return;
        }

        EventFilterPreferenceValue<String> linePref = (EventFilterPreferenceValue<String>) prefTree.getEventFilterPreferencesByName().get("SEQVAR_TRANSCRIPT_INTEREST_LINE");
        SeqVarInterestListFilterPrefValue listPref =
                (SeqVarInterestListFilterPrefValue) prefTree.getEventFilterPreferencesByName().get("SEQVAR_TRANSCRIPT_INTEREST_LIST_FILTER");

        List<NamedProperty<Boolean>> listVal = listPref.getValue();
        // Names of list items to be set by this migration; items the user already saved keep their
        // values.
        Set<String> listValsToMigrate = new HashSet<>();

        //initially we assume that all entries need to be migrated
        for (NamedProperty<Boolean> item : listVal) {
            listValsToMigrate.add(item.getName());
        }

        // Each element of the saved "value" array is a JSON object carrying an item "name".
        JSONArray jsonarr = (JSONArray) interestListJson_v4.get("value");

        //entries already serialized need no migration
        for (Object oraw : jsonarr) {
            JSONObject jo = (JSONObject) oraw;

            String name = (String) jo.get("name");
            listValsToMigrate.remove(name);
        }

        // Uses the default line when no line value is stored.
        String lineVal = linePref.getValue() == null ? listPref.getDefaultLine() :linePref.getValue();

        migrateSubSet(lineVal, listVal, listValsToMigrate);
    }

    /**
     * Only items in the subset are written, but every item is checked as the cutoff. For example,
     * list [A,B,C,D], subset {A,C} and old "B" give A=false and C=true, while B and D keep their
     * values. If old matches no item, every item in the subset becomes false.
     */
    private void migrateSubSet(String old, List<NamedProperty<Boolean>> current, Set<String> subset) {
        boolean itemFound = false;

        for (int i = 0; i < current.size(); i++) {
            NamedProperty<Boolean> cProp = current.get(i);

            if (subset.contains(cProp.getName())) {
                cProp.set(itemFound);
            }

            if (old.equals(cProp.getName())) {
                itemFound = true;
            }
        }
    }
}
