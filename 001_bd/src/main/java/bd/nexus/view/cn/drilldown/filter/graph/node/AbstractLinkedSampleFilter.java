/*
 * Filters linked-sample events by inheritance mode. Preferences switch inheritance filters on or
 * off in an EnumSet. basicFilter keeps each event whose inheritance tags overlap that set, after
 * special cases are folded onto their base modes and any modes returned by
 * inheritanceIncompatibleWithOmim are removed. Before filtering, a CompoundPairFinder adds or
 * clears COMPOUND_RECESSIVE on each event's details in the shared model. It is built from this
 * node's paddings, input ids and call type, with this node passed as its pair filter. The same
 * marking also runs in bypass when the node is a linked proband. Zygosity, call type and the other
 * input id come from subclasses.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.dbentities.io.iae.gson.IAESample;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.LinkedSampleInheritance;
import bd.nexus.view.cn.drilldown.filter.LinkedInheritanceFilter;
import bd.nexus.view.cn.drilldown.filter.graph.TaggedIndexes;
import bd.nexus.view.preferences.EventFilterPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;

/**
 * Abstract parent class for linked sample pipeline nodes, containing common functionality
 */
public abstract class AbstractLinkedSampleFilter extends SeqVarCompoundFilter implements PreferenceControlledNode {
    /**
     * Preference names for the inheritance filters. setPreference only checks membership by the
     * name argument, then resolves the filter from pref.getName().
     */
    public static final String LINKED_SAMPLE_INHERITANCE_DE_NOVO = "De Novo";
    public static final String LINKED_SAMPLE_INHERITANCE_DOMINANT = "Dominant";
    public static final String LINKED_SAMPLE_INHERITANCE_RECESSIVE = "Recessive";
    public static final String LINKED_SAMPLE_INHERITANCE_X_LINKED = "X-Linked";
    /**
     * A list of all the preference names for linked inheritance filter types
     */
    public static final List<String> LINKED_SAMPLE_INHERITANCE_PREF_NAMES;

    static {
        // getPreferenceNames lists these names first, before the gene padding names.
        LINKED_SAMPLE_INHERITANCE_PREF_NAMES = Arrays.asList(LINKED_SAMPLE_INHERITANCE_DE_NOVO, LINKED_SAMPLE_INHERITANCE_DOMINANT,
                LINKED_SAMPLE_INHERITANCE_RECESSIVE, LINKED_SAMPLE_INHERITANCE_X_LINKED);
    }

    /**
     * Each filter maps to itself except three special cases, which map to their base mode. So
     * enabling RECESSIVE also passes events tagged only COMPOUND_RECESSIVE, and likewise for
     * POSSIBLY_DE_NOVO and POSSIBLY_DOMINANT.
     */
    private static final EnumMap<LinkedInheritanceFilter, LinkedInheritanceFilter> inheritanceToFilterMap = createInheritanceToFilterMap();

    /**
     * Enabled inheritance filters, starting empty. While empty, mightFilterEvents is false and
     * basicFilter passes every input through.
     */
    private final EnumSet<LinkedInheritanceFilter> filter;
    /**
     * When true, bypass still recomputes COMPOUND_RECESSIVE tags.
     */
    private boolean isLinkedProband;

    protected AbstractLinkedSampleFilter() {
        filter = EnumSet.noneOf(LinkedInheritanceFilter.class);
        this.isLinkedProband = false;
    }

    public void setIsLinkedProband(boolean isLinkedProband) {
        this.isLinkedProband = isLinkedProband;
    }

    @Override
    public List<String> getPreferenceNames() {
        // Sized for both name groups, so adding them never grows the list.
        ArrayList<String> preferenceNames
                = new ArrayList<>(LINKED_SAMPLE_INHERITANCE_PREF_NAMES.size() + genePaddingList.size());
        preferenceNames.addAll(LINKED_SAMPLE_INHERITANCE_PREF_NAMES);
        preferenceNames.addAll(genePaddingList.stream().map(GenePadding::getPrefNameForLinkedSampleFilter)
                .collect(Collectors.toList()));
        return preferenceNames;
    }

    @Override
    public <T> void setPreference(String name, EventFilterPreference<T> pref) {
        // Padding preferences are tried first. Only a name they did not handle is checked against
        // the inheritance names. A name that matches neither throws IllegalArgumentException.
        boolean isPreferenceSet = setPaddingPreference(name, pref, GenePadding::getPrefNameForLinkedSampleFilter);
        if (!isPreferenceSet && LINKED_SAMPLE_INHERITANCE_PREF_NAMES.contains(name)) {
            LinkedInheritanceFilter f = LinkedInheritanceFilter.getFilterByName(pref.getName());
            // Enabling a filter that is already present, or disabling one that is absent, leaves
            // the EnumSet unchanged.
            if (pref.isEnabled()) {
                filter.add(f);
            } else {
                filter.remove(f);
            }
            isPreferenceSet = true;
        }
        if (!isPreferenceSet) {
            throw new IllegalArgumentException("Unexpected preference (" + name + ")");
        }
    }

    @Override
    public abstract Set<String> getInputIdentifiers();

    @Override
    public boolean mightFilterEvents() {
        return !filter.isEmpty();
    }

    @Override
    public boolean isInactivating() {
        // Only an enabled recessive filter on a node that is actually filtering counts as
        // inactivating.
        return filter.contains(LinkedInheritanceFilter.RECESSIVE) && isFiltering();
    }

    /**
     * The default removes nothing, so every matched mode survives. The method is package-private
     * and non-final, so subclasses can override it.
     */
    EnumSet<LinkedInheritanceFilter> inheritanceIncompatibleWithOmim(CallDetails callDetails) {
        return EnumSet.noneOf(LinkedInheritanceFilter.class);
    }

    @Override
    public Map<String, List<Integer>> basicFilter(Map<String, List<Integer>> inputs) {
        // We need a flag for all linked sample events ("include" and "exclude") to compute compound hets
        setDynamicCompoundHetRecessiveFlag(inputs);
        // The compound flag is set first on purpose. basicFilterFlagged reads
        // linkedEventInheritance, so it sees the COMPOUND_RECESSIVE tags just computed.
        Map<String, List<Integer>> output;
        if (mightFilterEvents()) {
            output = basicFilterFlagged(inputs);
        } else {
            output = basicFilterPassThrough(inputs);
        }
        return output;
    }

    /**
     * The input index list itself becomes the include output. The exclude output is an immutable
     * empty list.
     */
    private Map<String, List<Integer>> basicFilterPassThrough(Map<String, List<Integer>> inputs) {
        HashMap<String, List<Integer>> output = new HashMap<>();
        output.put(ID_OUTPUT_INCLUDE, inputs.get(ID_INPUT_INDEXES));
        output.put(ID_OUTPUT_EXCLUDE, Collections.emptyList());
        return output;
    }

    private static EnumMap<LinkedInheritanceFilter, LinkedInheritanceFilter> createInheritanceToFilterMap() {
        EnumMap<LinkedInheritanceFilter, LinkedInheritanceFilter> map = new EnumMap<>(LinkedInheritanceFilter.class);
        for (LinkedInheritanceFilter filter : LinkedInheritanceFilter.values()) {
            map.put(filter, filter);
        }
        // These special cases are mapped to the default cases.
        map.put(LinkedInheritanceFilter.COMPOUND_RECESSIVE, LinkedInheritanceFilter.RECESSIVE);
        // For example, an event tagged POSSIBLY_DE_NOVO is counted as DE_NOVO when it is matched
        // against the enabled filters.
        map.put(LinkedInheritanceFilter.POSSIBLY_DE_NOVO, LinkedInheritanceFilter.DE_NOVO);
        map.put(LinkedInheritanceFilter.POSSIBLY_DOMINANT, LinkedInheritanceFilter.DOMINANT);
        return map;
    }

    /**
     * Worked example: an event has tags {COMPOUND_RECESSIVE, POSSIBLY_DE_NOVO}, which map to
     * {RECESSIVE, DE_NOVO}. If the enabled filters are {RECESSIVE}, the intersection is
     * {RECESSIVE} and the event is included. If they are {DOMINANT}, the intersection is empty and
     * the event is excluded.
     */
    private Map<String, List<Integer>> basicFilterFlagged(Map<String, List<Integer>> inputs) {
        List<Integer> primaryInputIndexes = inputs.get(ID_INPUT_INDEXES);
        ArrayList<Integer> included = new ArrayList<>(primaryInputIndexes.size());
        ArrayList<Integer> excluded = new ArrayList<>(primaryInputIndexes.size());
        // One set is reused for every event, so it must be cleared at the top of each pass.
        EnumSet<LinkedInheritanceFilter> intersect = EnumSet.noneOf(LinkedInheritanceFilter.class);
        for (Integer index : primaryInputIndexes) {
            CallDetails callDetails = model.getDetail(index);
            intersect.clear();
            for (LinkedInheritanceFilter inheritance : callDetails.linkedEventInheritance) {
                // This lookup never returns null, because createInheritanceToFilterMap adds an
                // entry for every enum value.
                intersect.add(inheritanceToFilterMap.get(inheritance));
            }
            intersect.retainAll(filter);
            // OMIM-incompatible modes are removed after the intersection. An event whose only
            // matching mode is incompatible is therefore excluded.
            intersect.removeAll(inheritanceIncompatibleWithOmim(callDetails));
            if (intersect.isEmpty()) {
                excluded.add(index);
            } else {
                included.add(index);
            }
        }
        HashMap<String, List<Integer>> output = new HashMap<>();
        output.put(ID_OUTPUT_INCLUDE, included);
        output.put(ID_OUTPUT_EXCLUDE, excluded);
        return output;
    }

    @Override
    public Map<String, TaggedIndexes> bypass(Map<String, TaggedIndexes> inputs) {
        // If we are a linked proband, we need to compute and mark Comphets even when bypassed
        if (isLinkedProband) {
            // bypass receives TaggedIndexes, so they are unwrapped to plain index lists for the
            // finder. The parent bypass then passes the inputs through unchanged.
            setDynamicCompoundHetRecessiveFlag(unwrapIndexes(inputs));
        }
        return super.bypass(inputs);
    }

    // Abstract methods implemented by subclasses for their functionality

    /**
     * Return the ID of the other linked sample input
     */
    abstract String getOtherInputId();

    /**
     * Return the zygosity of the given event
     */
    abstract IAESample.Zygosity getEventZygosity(CallDetails callDetails);

    /**
     * Passed to the compound pair finder as its filterCallType.
     */
    abstract CallDetails.CallType getMainInputCallType();

    private void setDynamicCompoundHetRecessiveFlag(Map<String, List<Integer>> inputs) {
        CompoundPairFinder compoundPairFinder = CompoundPairFinder.builder()
                .organism(organism)
                .callModel(model)
                .pairFilter(this)
                .filterCallType(getMainInputCallType())
                .mainInputId(getMainInputIdentifier())
                .otherInputId(getOtherInputId())
                .includeId(ID_OUTPUT_INCLUDE)
                .excludeId(ID_OUTPUT_EXCLUDE)
                .cnUpstreamPadding(cnUpstreamGenePadding.getDistance())
                .svUpstreamPadding(svUpstreamGenePadding.getDistance())
                .cnDownstreamPadding(cnDownstreamGenePadding.getDistance())
                .svDownstreamPadding(svDownstreamGenePadding.getDistance())
                .runExtraChecks(runExtraChecks)
                .build();
        // The finder's outputs are read by the literal keys "include" and "exclude". These match
        // the ID_OUTPUT_INCLUDE and ID_OUTPUT_EXCLUDE values passed to it.
        Map<String, List<Integer>> outputs = compoundPairFinder.apply(inputs);
        // This mutates shared model details in place. Included indexes gain COMPOUND_RECESSIVE and
        // excluded indexes lose it. Indexes in neither list keep whatever tag they had before.
        outputs.get("include").forEach(
                index -> model.getDetail(index).linkedEventInheritance.add(LinkedInheritanceFilter.COMPOUND_RECESSIVE));
        outputs.get("exclude").forEach(
                index -> model.getDetail(index).linkedEventInheritance.remove(LinkedInheritanceFilter.COMPOUND_RECESSIVE));
    }

    // Compound pair methods
    @Override
    public boolean couldBeInCompoundPair(Integer callIndex) {
        // Only events marked HOMOZYGOUS_UNAFFECTED are ruled out of compound pairs.
        return model.getDetail(callIndex).linkedSampleInheritance != LinkedSampleInheritance.HOMOZYGOUS_UNAFFECTED;
    }

    @Override
    public boolean shouldInclude(ValuedRegion<String> geneVR, CompoundGenePadding genePadding, Integer selfIndex, Integer otherIndex) {
        ChromosomeRegion geneRegion = geneVR.getRegion();
        CallDetails selfDetails = model.getDetail(selfIndex);
        CallDetails otherDetails = model.getDetail(otherIndex);
        return isCompoundWithOther(geneRegion, genePadding, selfDetails, otherDetails);
    }

    private boolean isCompoundWithOther(ChromosomeRegion geneRegion, CompoundGenePadding genePadding,
                                        CallDetails self, CallDetails other) {
        // All four checks must hold, and evaluation stops at the first one that fails.
        return consistentWithCompoundZygosity(self, other) &&
                consistentWithCompoundInheritance(self, other) &&
                consistentWithCnGainGeneOverlap(geneRegion, genePadding, self) &&
                consistentWithCnGainGeneOverlap(geneRegion, genePadding, other);
    }

    private boolean consistentWithCompoundZygosity(CallDetails self, CallDetails other) {
        IAESample.Zygosity selfZygosity = getEventZygosity(self);
        // Self also qualifies when it is not heterozygous, if the other event is a CN loss whose
        // region contains self's region. For example, self is homozygous at 100 to 200 and other
        // is a CN loss at 50 to 300: self passes.
        boolean isOverlappingLoss = other.region.contains(self.region) && other.callType == CallDetails.CallType.CN && !other.gain;
        return selfZygosity == IAESample.Zygosity.HETEROZYGOUS || isOverlappingLoss;
    }

    private boolean consistentWithCompoundInheritance(CallDetails self, CallDetails other) {
        LinkedSampleInheritance selfInheritance = self.linkedSampleInheritance;
        LinkedSampleInheritance otherInheritance = other.linkedSampleInheritance;
        boolean bothDeNovo = selfInheritance == LinkedSampleInheritance.DE_NOVO && otherInheritance == LinkedSampleInheritance.DE_NOVO;
        // Two de novo events are rejected, as are two events from the same parent. MOTHER_ONLY
        // paired with FATHER_ONLY passes.
        return !bothDeNovo && !inheritedFromSameParent(selfInheritance, otherInheritance);
    }

    private boolean inheritedFromSameParent(LinkedSampleInheritance selfInheritance, LinkedSampleInheritance otherInheritance) {
        final boolean selfAndOtherInheritedFromMother = selfInheritance == LinkedSampleInheritance.MOTHER_ONLY &&
                otherInheritance == LinkedSampleInheritance.MOTHER_ONLY;
        final boolean selfAndOtherInheritedFromFather = selfInheritance == LinkedSampleInheritance.FATHER_ONLY &&
                otherInheritance == LinkedSampleInheritance.FATHER_ONLY;
        return selfAndOtherInheritedFromMother || selfAndOtherInheritedFromFather;
    }

    /**
     * Return whether a gene and a CN gained event are consistent for compound recessive purposes. A CN gain that
     * extends past the padded gene on both sides is not consistent.
     */
    boolean consistentWithCnGainGeneOverlap(ChromosomeRegion geneRegion, CompoundGenePadding genePadding,
                                                     CallDetails callDetails) {
        boolean isConsistent = true;
        // Only CN gains are checked; every other call type or loss is consistent.
        if (callDetails.callType == CallDetails.CallType.CN && callDetails.gain) {
            double paddedGeneStart = geneRegion.start() - genePadding.getCnStartPadding();
            double paddedGeneEnd = geneRegion.end() + genePadding.getCnEndPadding();
            // Both comparisons are strict. Example: gene 1000 to 2000, start padding 100, end
            // padding 200, giving 900 to 2200. A gain at 800 to 2300 is inconsistent, while a gain
            // at 900 to 2300 is consistent.
            if (callDetails.region.start() < paddedGeneStart && paddedGeneEnd < callDetails.region.end()) {
                isConsistent = false;
            }
        }
        return isConsistent;
    }
}
