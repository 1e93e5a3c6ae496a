/*
 * Routes tagged indexes into four outputs, "CN", "SNP", "SeqVar" and "SV", keeping each index's
 * tags. An event whose type is hidden is dropped from every output unless it is tagged "SHOW".
 * model.isSvEvent is checked first, and only non-SV events are classified by their CallDetails
 * call type. Visibility starts with every type shown and is changed through setPreference, which
 * maps a preference name to a call type and hides that type when the preference is enabled.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.graph.MutableTaggedIndexes;
import bd.nexus.view.cn.drilldown.filter.graph.TaggedIndexes;
import bd.nexus.view.preferences.EventFilterPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Splits the input {@link #ID_INPUT_INDEXES} of TaggedIndexes by event type
 * into the CN, SNP, SeqVar and SV outputs.
 *
 * <p>Events of a type hidden by the visibility preferences are dropped, unless
 * they are tagged "SHOW".
 */
public class TypeSplitterFilter extends AbstractSampleFilterNode implements PreferenceControlledNode {
    private static final String ID_INPUT_INDEXES = "indexes";
    /**
     * These names must match the keys that filter puts in its result map.
     */
    private static final Set<String> OUTPUT_IDENTIFIERS = new HashSet<String>() {{
        add("CN");
        add("SNP");
        add("SeqVar");
        add("SV");
    }};

    private static final Map<String, CallDetails.CallType> PREF_NAME_CALL_TYPE;
    static {
        // A LinkedHashMap keeps insertion order, so getPreferenceNames lists the names in this
        // order: CN, SNP, SEQVAR, SV.
        Map<String, CallDetails.CallType> nameMap = new LinkedHashMap<>();
        nameMap.put("CN_EVENTS", CallDetails.CallType.CN);
        nameMap.put("SNP_EVENTS", CallDetails.CallType.SNP);
        nameMap.put("SEQVAR_EVENTS", CallDetails.CallType.SEQVAR);
        nameMap.put("SV_EVENTS", CallDetails.CallType.SV);
        PREF_NAME_CALL_TYPE = Collections.unmodifiableMap(nameMap);
    }

    /**
     * All types are visible until a preference hides one.
     */
    private final EnumSet<CallDetails.CallType> visibleEventTypes =
            EnumSet.allOf(CallDetails.CallType.class);

    @Override
    public Set<String> getInputIdentifiers() {
        return Collections.singleton(ID_INPUT_INDEXES);
    }

    @Override
    public Set<String> getOutputIdentifiers() {
        return Collections.unmodifiableSet(OUTPUT_IDENTIFIERS);
    }

    @Override
    public Map<String, TaggedIndexes> filter(Map<String, TaggedIndexes> inputs) {
        TaggedIndexes taggedIndexes = inputs.get(ID_INPUT_INDEXES);
        List<Integer> callIndexes = taggedIndexes.getIndexesList();
        MutableTaggedIndexes cnList = new MutableTaggedIndexes();
        MutableTaggedIndexes snpList = new MutableTaggedIndexes();
        MutableTaggedIndexes seqVarList = new MutableTaggedIndexes();
        MutableTaggedIndexes svList = new MutableTaggedIndexes();

        for (int detailIndex : callIndexes) {
            // The tags are read once and stored with whichever output receives the index. An index
            // that is dropped appears in no output at all.
            Set<String> tags = taggedIndexes.getTagsForIndex(detailIndex);
            // SV events go to their own output if SVs are visible or the event is tagged "SHOW"
            if (model.isSvEvent(detailIndex)) {
                // With SV hidden, an SV event tagged "SHOW" still reaches the SV output. An
                // untagged one is skipped.
                if (!visibleEventTypes.contains(CallDetails.CallType.SV) && !tags.contains("SHOW"))
                    continue;
                svList.addIndex(detailIndex);
                svList.setTagsForIndex(detailIndex, tags);
            } else {
                // CallDetails is looked up only for events that are not SV, and both the
                // visibility test and the switch use its call type.
                CallDetails callDetails = model.getDetail(detailIndex);
                if (!visibleEventTypes.contains(callDetails.callType) && !tags.contains("SHOW"))
                    continue;

                switch (callDetails.callType) {
                    case CN:
                        cnList.addIndex(detailIndex);
                        cnList.setTagsForIndex(detailIndex, tags);
                        break;
                    case SNP:
                        snpList.addIndex(detailIndex);
                        snpList.setTagsForIndex(detailIndex, tags);
                        break;
                    case SEQVAR:
                        seqVarList.addIndex(detailIndex);
                        seqVarList.setTagsForIndex(detailIndex, tags);
                        break;
                }
            }
        }

        // All four keys are always present, even when an output holds no indexes.
        HashMap<String, TaggedIndexes> output = new HashMap<>();
        output.put("CN", cnList);
        output.put("SNP", snpList);
        output.put("SeqVar", seqVarList);
        output.put("SV", svList);
        return output;
    }

    private void setEventTypeVisible(CallDetails.CallType eventType, boolean visible) {
        if (visible)
            visibleEventTypes.add(eventType);
        else
            visibleEventTypes.remove(eventType);
    }

    @Override
    public List<String> getPreferenceNames() {
        // Returns a new list on each call, so callers may change it freely.
        return new ArrayList<>(PREF_NAME_CALL_TYPE.keySet());
    }

    @Override
    public <T> void setPreference(String name, EventFilterPreference<T> pref) {
        CallDetails.CallType callType = PREF_NAME_CALL_TYPE.get(name);
        // The flag is inverted: an enabled preference turns the filter on and hides the type. For
        // example, enabling "SNP_EVENTS" removes SNP from visibleEventTypes, so SNP events are
        // dropped unless tagged "SHOW".
        setEventTypeVisible(callType, !pref.isEnabled());
    }
}
