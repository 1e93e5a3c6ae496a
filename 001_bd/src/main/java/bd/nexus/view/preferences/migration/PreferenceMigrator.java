package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * The preference migrator is used to process all of the registered migrations based on some previously serialized
 * set of preferences. Generally the only thing we should expect here is JSON.
 *
 */
public class PreferenceMigrator {
    
    /*
        The order of these is important and determines the order in which the migrations will be applied.
     */
    private List<PreferenceMigration> migrations = new ArrayList<PreferenceMigration>(){{
        // Every migration runs on every load, in list order, whether or not it has run before, so
        // each one must give the same result when repeated. Later entries can overwrite live
        // values set by earlier ones.
        add(new SimilarityScorePrefMigration_v3());
        add(new ClassificationPrefMigration_v3());
        add(new InterestLevelPrefMigration_v4());
        add(new InterestLevelPrefMigration_v4_1());
        add(new InterestLevelMigration_v_6_0());
        add(new RegionMatchPrefMigration_v5());
        add(new LinkedSeqVarInheritancePrefMigration());
        add(new SimilarCasesQueryPrefMigration());
        add(new WindowSettingsPrefMigration());
        add(new KbPendingTrackMigration());
        add(new ProfilesCategoryMigration());
        add(new VcfFilterTagFilterMigration());
        add(new SvSizeFilterMigration());
        add(new SvVafFilterMigration());
        add(new PcntBngFilterMigration());
        add(new StringSearchFilterMigration());
        add(new QuickFilterMigration());
        add(new CnConfScoreFilterMigration());
        // Kept last so that the panel selection reset is the final change made to that preference.
        add(new PanelSelectionPrefPseudoMigration());
    }};
    
    /**
     * Shared, unmodified input for every migration; each migration changes only the live PrefTree.
     */
    EnumMap<PrefSerializeCategory, JSONObject> parsed;

    public PreferenceMigrator(EnumMap<PrefSerializeCategory, JSONObject> parsed) {
        this.parsed = parsed;
    }

    /**
     * There is no exception handling, so an exception from one migration stops all the migrations
     * after it.
     */
    public void updateCurrentPreferences(PrefTree prefTree) {
        for (PreferenceMigration migration : migrations) {
            migration.migrate(parsed, prefTree);
        }
    }
    
}
