package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.Collections;
import java.util.EnumMap;

import org.json.simple.JSONObject;

/**
 * Clears the selected global similarity profiles when the persisted preferences have no PROFILES category.
 *
 */
public class ProfilesCategoryMigration implements PreferenceMigration {

    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        /*
            If there isn't a PROFILES category in the persisted enumMap then we've been deployed prior to this and 
            we want to ensure Profiles is disabled by default
         */
        if (!parsed.containsKey(PrefSerializeCategory.PROFILES)) {
            prefTree.setSelectedGlobalSimilarityProfiles(Collections.emptyList());
        }
    }

}
