package bd.nexus.view.cn.preftree;

import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.Map;

/**
 * A {@link PrefTree} that is initialized from a {@link SampleTypeModel}.
 */
public class AdminPrefTree extends PrefTree {

    /**
     * Preferences are deserialized last. Serialized values can then apply on top of the regions,
     * knowledge-base tracks and custom VCF columns set up in the earlier steps.
     */
    public AdminPrefTree(final SampleTypeModel stm) {
        updateMetadataFromSampleType(stm);
        updateRegionsNow(stm.getOrganism(), stm.getBuild(), stm.getRegions());
        updateKbTrackPrefs();
        updateCustomColsNow(stm.getCustomVcfFields());
        deserializeAll(stm.getSerializedPreferences());
    }

    /**
     * Applies the given serialized preferences for every category present in the map.
     * @param serialized the serialized preferences by category
     */
    public void setPreferencesFromSerialized(final Map<PrefSerializeCategory, String> serialized) {
        // Only the categories present in the map are applied. Categories that are absent keep
        // their current values.
        deserialize(serialized, serialized.keySet());
    }

    @Override
    public void markAllClean() { super.markAllClean(); }

    @Override
    public void updateRules(SampleTypeModel st) { }
}
