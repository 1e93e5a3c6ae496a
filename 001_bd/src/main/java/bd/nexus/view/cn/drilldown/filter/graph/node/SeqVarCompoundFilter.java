/*
 * Filters sequence-variant calls by pairing them with copy-number calls, delegating the pairing to
 * a CompoundPairFinder built fresh on every basicFilter call. The node takes its main input plus a
 * second input of copy-number indexes. Four gene-padding distances (upstream and downstream, for
 * copy-number and for sequence-variant calls) are set from kilobase preferences and handed to the
 * finder. The node also acts as the finder's pair filter, but both of its pair checks always
 * return true. mightFilterEvents always returns true.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.preferences.DoubleFilterValue;
import bd.nexus.view.preferences.EventFilterPreference;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;

public class SeqVarCompoundFilter extends AbstractCorrelationFilter implements PreferenceControlledNode, CompoundPairFilter {
    /**
     * Key of the copy-number index input. It is also passed to the finder as the other input id.
     */
    static final String ID_INPUT_INDEXES_CN = "indexesCN";
    static final String ID_INPUT_INDEXES_SEQVAR = "indexesSeqVar";

    /**
     * Built by double-brace initialization as an anonymous HashSet subclass. getInputIdentifiers
     * wraps it in a read-only view on each call.
     */
    private static final Set<String> INPUT_IDENTIFIERS = new HashSet<String>() {{
        add("indexes");
        add(ID_INPUT_INDEXES_CN);
    }};

    OrganismInfo organism;

    /**
     * Off by default. enableRunningExtraChecks turns it on, and the flag is forwarded to each new
     * finder; nothing here sets it back to false.
     */
    boolean runExtraChecks = false;

    /**
     * Each padding carries two preference names. setPreference matches only the compound-only
     * name; setPaddingPreference matches the linked-sample name when given that selector.
     */
    final GenePadding cnUpstreamGenePadding = new GenePadding("Compound Only Filter Gene Padding Upstream For CNV",
            "Linked Sample Filter Gene Padding Upstream For CNV");
    final GenePadding svUpstreamGenePadding = new GenePadding("Compound Only Filter Gene Padding Upstream For SeqVar",
            "Linked Sample Filter Gene Padding Upstream For SeqVar");

    final GenePadding cnDownstreamGenePadding = new GenePadding("Compound Only Filter Gene Padding Downstream For CNV",
            "Linked Sample Filter Gene Padding Downstream For CNV");
    final GenePadding svDownstreamGenePadding = new GenePadding("Compound Only Filter Gene Padding Downstream For SeqVar",
            "Linked Sample Filter Gene Padding Downstream For SeqVar");

    /**
     * Fixed order of the four paddings. Both getPreferenceNames and setPaddingPreference iterate
     * in this order.
     */
    final List<GenePadding> genePaddingList = Arrays.asList(cnUpstreamGenePadding, svUpstreamGenePadding,
            cnDownstreamGenePadding, svDownstreamGenePadding);

    static class GenePadding {
        private final String prefNameForCompoundOnlyFilter;
        private final String prefNameForLinkedSampleFilter;
        /**
         * Starts at 0 and is set from a preference as the kilobase value times 1000.
         */
        private double distance;

        GenePadding(String prefNameForCompoundOnlyFilter,
                    String prefNameForLinkedSampleFilter) {
            distance = 0d;
            this.prefNameForCompoundOnlyFilter = prefNameForCompoundOnlyFilter;
            this.prefNameForLinkedSampleFilter = prefNameForLinkedSampleFilter;
        }

        public String getPrefNameForCompoundOnlyFilter() {
            return prefNameForCompoundOnlyFilter;
        }

        public String getPrefNameForLinkedSampleFilter() {
            return prefNameForLinkedSampleFilter;
        }

        public double getDistance() {
            return distance;
        }

        public void setDistance(double distance) {
            this.distance = distance;
        }
    }

    @Override
    public <T> T accept( NodeVisitor<T> visitor) {
        return visitor.visitSeqVarCompoundFilter( this );
    }

    public void setOrganismInfo(OrganismInfo organismInfo) {
        this.organism = organismInfo;
    }

    @Override
    public List<String> getPreferenceNames() {
        return genePaddingList.stream()
                .map(GenePadding::getPrefNameForCompoundOnlyFilter).collect(Collectors.toList());
    }

    /**
     * Accepts the unit "kb" in any letter case and throws otherwise. For example, an enabled
     * preference of 2.5 Kb gives 2500, and a disabled one gives 0 whatever its value.
     */
    double genePaddingFromPref(DoubleFilterValue pref) {
        if (!"kb".equals(pref.getUnit().toLowerCase()))
            throw new IllegalArgumentException("Expected units to be 'Kb' (" + pref.getUnit() + ")");

        return pref.isEnabled() ? 1000 * pref.getValue() : 0;
    }

    /**
     * Tests the name against every padding through the selector, so one method serves either
     * naming scheme. The preference is cast to DoubleFilterValue only on a match. Returns false
     * when nothing matched, leaving all distances unchanged.
     */
    boolean setPaddingPreference(String name, EventFilterPreference<?> pref,
                                 Function <GenePadding, String> prefNameSelector) {
        boolean isPreferenceSet = false;

        for (final GenePadding genePadding : genePaddingList) {
            final String genePaddingPrefName = prefNameSelector.apply(genePadding);

            if (genePaddingPrefName.equals(name)) {
                genePadding.setDistance(genePaddingFromPref((DoubleFilterValue) pref));
                isPreferenceSet = true;
            }
        }

        return isPreferenceSet;
    }

    /**
     * Only compound-only names are accepted. A linked-sample name or any other name throws.
     */
    @Override
    public <T> void setPreference( String name, EventFilterPreference<T> pref ) {
        if (!setPaddingPreference(name, pref, GenePadding::getPrefNameForCompoundOnlyFilter)){
            throw new IllegalArgumentException("Unexpected preference (" + name + ")");
        }
    }

    void enableRunningExtraChecks() {
        runExtraChecks = true;
    }

    @Override
    public Set<String> getInputIdentifiers() {
        return Collections.unmodifiableSet(INPUT_IDENTIFIERS);
    }

    @Override
    public boolean mightFilterEvents() {
        return true;
    }

    @Override
    public Map<String, List<Integer>> basicFilter(Map<String, List<Integer>> inputs) {

        // Padding distances are read at build time, so preference changes take effect on the next
        // call. Results use this node's main output id for included indexes and "exclude" for the
        // rest.
        CompoundPairFinder compoundPairFinder = CompoundPairFinder.builder().
                organism(organism).
                callModel(model).
                pairFilter(this).
                filterCallType(CallDetails.CallType.SEQVAR).
                mainInputId(getMainInputIdentifier()).
                otherInputId(ID_INPUT_INDEXES_CN).
                includeId(getMainOutputIdentifier()).
                excludeId("exclude").
                cnUpstreamPadding(cnUpstreamGenePadding.getDistance()).
                svUpstreamPadding(svUpstreamGenePadding.getDistance()).
                cnDownstreamPadding(cnDownstreamGenePadding.getDistance()).
                svDownstreamPadding(svDownstreamGenePadding.getDistance()).
                runExtraChecks(runExtraChecks).
                build();

        return compoundPairFinder.apply(inputs);
    }

    /**
     * Every call index is treated as a possible pair member.
     */
    @Override
    public boolean couldBeInCompoundPair(Integer callIndex) {
        return true;
    }

    /**
     * Every candidate pair is accepted regardless of gene region, padding or indexes.
     */
    @Override
    public boolean shouldInclude(ValuedRegion<String> geneVR,
                                 CompoundGenePadding genePadding,
                                 Integer selfIndex, Integer otherIndex) {
        return true;
    }
}
