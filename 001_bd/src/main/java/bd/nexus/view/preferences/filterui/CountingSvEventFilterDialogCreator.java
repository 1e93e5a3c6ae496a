/*
 * Builds the settings content for an SV event filter node and labels each event-type checkbox with
 * how many events of that type reach the node. When content is made, the node's cached main input
 * (a list of SV indexes) is fetched from the evaluator. Each index is resolved to event details
 * through the call model, and a vendor-info visitor maps each event to a counted category. The
 * per-category totals are stored by preference name and read back when a checkbox is created. A
 * preference name missing from that map gets "(?)" in place of a number.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.io.sv.SvInfoVisitor;
import bd.nexus.view.cn.drilldown.callmodel.FilterSampleCallModel;
import bd.nexus.view.cn.drilldown.filter.graph.InputCachingGraphEvaluator;
import bd.nexus.view.cn.drilldown.filter.graph.node.SvEventFilterNode;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.awt.Container;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;

class CountingSvEventFilterDialogCreator extends FilterSettingsContentCreator<SvEventFilterNode> {

    private final FilterSampleCallModel model;
    private final InputCachingGraphEvaluator evaluator;
    /**
     * Holds no per-call state (its lookup table is static), so one instance serves every event.
     */
    private final BnSvEventSelector bnSvEventSelector = new BnSvEventSelector();
    /**
     * Filled by setCountsByPrefName and read by createStandardActivator; it stays empty until
     * makeContent has run once.
     */
    private final HashMap<String, Integer> countsByPrefName = new HashMap<>();

    CountingSvEventFilterDialogCreator(PrefTree prefTree, SvEventFilterNode unit,
                                       NodeBypassController bypassController, FilterSampleCallModel model,
                                       InputCachingGraphEvaluator evaluator) {
        super(prefTree, unit.getName(), unit, bypassController);

        this.model = model;
        this.evaluator = evaluator;
    }

    @Override
    public Container makeContent() {
        // Counts are refreshed before delegating, so any activator created during
        // super.makeContent is labelled with numbers for the current input.
        List<Integer> seqVarInputIndexes = evaluator.getCachedInput(unit, unit.getMainInputIdentifier());
        countIndexes(seqVarInputIndexes);
        return super.makeContent();
    }

    @Override
    protected JCheckBox createStandardActivator(EventFilterPreferenceValue param, boolean editable) {
        String prefName = param.getName();
        Integer eventCount = countsByPrefName.get(prefName);
        // For example, a stored count of 3 appends " (3)". Every CountedSvEvent name is stored,
        // zero included, so "(?)" only appears for a preference name outside that enum or before
        // any counting.
        String displayCount = (eventCount == null) ? " (?)" : " (" + eventCount + ")";
        JCheckBox activator = new JCheckBox(param.getDisplayName() + displayCount);
        activator.setSelected(param.isEnabled());
        activator.setEnabled(editable);
        // The action gets the same editable flag as the checkbox, so it matches the checkbox's
        // enabled state.
        activator.addActionListener(createStandardActivatorAction(activator, param, editable));
        return activator;
    }

    private void countIndexes(List<Integer> svIndexes) {
        // groupingBy only creates keys for categories that occur; for example, indexes resolving
        // to deletion, deletion, insertion give {DELETION=2, INSERTION=1}.
        Map<CountedSvEvent, Long> countsByEvent = svIndexes.stream()
                .map(model::getSvEvent)
                .collect(Collectors.groupingBy(this::svEventToCountedType, Collectors.counting()));
        setCountsByPrefName(countsByEvent);
    }

    private CountedSvEvent svEventToCountedType(SvEventDetails svEvent) {
        // The event dispatches to the visitor through its vendor info; for Bionano info the
        // category comes from the BNG_TO_COUNTED_TYPE table.
        return svEvent.acceptVendorInfoVisitor(bnSvEventSelector);
    }

    private void setCountsByPrefName(Map<CountedSvEvent, Long> countsByEvent) {
        // Cleared first so that totals from an earlier input cannot carry over.
        countsByPrefName.clear();
        for (CountedSvEvent event : CountedSvEvent.values()) {
            String prefName = event.getPrefName();
            // Categories with no events get 0 rather than being left out, so their checkbox shows
            // "(0)". The Long total is narrowed to int.
            int eventCount = countsByEvent.getOrDefault(event, 0L).intValue();
            // put returns the previous value, so a non-null result means two enum constants share
            // a preference name; that fails fast with an exception.
            if (countsByPrefName.put(prefName, eventCount) != null) {
                throw new IllegalStateException("Duplicate prefName (" + prefName + ")");
            }
        }
    }

    private static class BnSvEventSelector implements SvInfoVisitor<CountedSvEvent> {

        /**
         * Built once per class load and only read afterwards.
         */
        private static final EnumMap<BngType, CountedSvEvent> BNG_TO_COUNTED_TYPE = createBngToCountedType();

        @Override
        public CountedSvEvent visit(BnSvInfo bnSvInfo) {
            // Any BngType without an entry in the table is counted as IGNORED.
            return BNG_TO_COUNTED_TYPE.getOrDefault(bnSvInfo.getBngType(), CountedSvEvent.IGNORED);
        }

        private static EnumMap<BngType, CountedSvEvent> createBngToCountedType() {
            EnumMap<BngType, CountedSvEvent> bngToCountedType = new EnumMap<>(BngType.class);
            bngToCountedType.put(BngType.UNDEFINED, CountedSvEvent.UNDEFINED);
            bngToCountedType.put(BngType.INTRACHR_FUSION, CountedSvEvent.FUSION);
            bngToCountedType.put(BngType.INTERCHR_TRANSLOCATION, CountedSvEvent.TRANSLOCATION);
            bngToCountedType.put(BngType.INVERTED_DUPLICATION, CountedSvEvent.INVERTED_DUP);
            // Paired and unpaired inversions both map to INVERSION, so they add to a single count.
            bngToCountedType.put(BngType.PAIRED_INVERSION, CountedSvEvent.INVERSION);
            bngToCountedType.put(BngType.UNPAIRED_INVERSION, CountedSvEvent.INVERSION);
            bngToCountedType.put(BngType.DELETION, CountedSvEvent.DELETION);
            bngToCountedType.put(BngType.INSERTION, CountedSvEvent.INSERTION);
            bngToCountedType.put(BngType.TANDEM_DUPLICATION, CountedSvEvent.TANDEM_DUP);
            // Gain and loss are mapped explicitly to IGNORED and are counted there with any
            // unmapped types.
            bngToCountedType.put(BngType.GAIN, CountedSvEvent.IGNORED);
            bngToCountedType.put(BngType.LOSS, CountedSvEvent.IGNORED);
            return bngToCountedType;
        }
    }

    /**
     * Categories that events are counted under. Each carries the preference name that links its
     * count to a filter checkbox; these names must be distinct, or setCountsByPrefName throws.
     */
    private enum CountedSvEvent {
        IGNORED("IGNORED"),
        UNDEFINED("SV_EVENT_REMOVE_UNDEFINED_ID"),
        INSERTION("SV_EVENT_REMOVE_INSERTION_ID"),
        DELETION("SV_EVENT_REMOVE_DELETION_ID"),
        FUSION("SV_EVENT_REMOVE_FUSION_ID"),
        TANDEM_DUP("SV_EVENT_REMOVE_TANDEM_DUP_ID"),
        INVERTED_DUP("SV_EVENT_REMOVE_INVERTED_DUP_ID"),
        INVERSION("SV_EVENT_REMOVE_INVERSION_ID"),
        TRANSLOCATION("SV_EVENT_REMOVE_TRANSLOCATION_ID");

        String prefName;

        CountedSvEvent(String prefName) {
            this.prefName = prefName;
        }

        public String getPrefName() {
            return prefName;
        }
    }
}
