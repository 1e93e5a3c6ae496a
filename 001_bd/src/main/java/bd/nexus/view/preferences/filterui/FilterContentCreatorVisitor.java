/*
 * Picks, per filter node type, the ContentCreator that builds that node's settings content,
 * passing each the preference tree, the node and a bypass controller. Region-match nodes get the
 * bypass-intent controller; every other case here gets the plain bypass controller. For panel,
 * consequence, type and SV event nodes the choice depends on builtinFilter.isEvaluatable(),
 * checked on each visit: when true, a variant that also receives the model and evaluator, or the
 * panels model, is built; otherwise one without them.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractCallDetailsFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractSvDetailsFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.ClassificationFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.ClinVarClassificationFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnLinkedSampleFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.EventOverlapFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.PanelFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.RegionMatchFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarCompoundFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarConsequenceFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarInterestLevelFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarLinkedSampleFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarPopFreqAndQualityFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarPredictorFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarTypeFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarZygosityFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.SvEventFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.SvVafFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.VcfFilterTagFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.AbstractNodeVisitor;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelEvaluator;
import bd.nexus.view.cn.preftree.PrefTree;

/**
 * This class is responsible for providing the dialog corresponding to the
 * filter node it is called on
 *
 */
class FilterContentCreatorVisitor extends AbstractNodeVisitor<ContentCreator> {

    /**
     * Consulted on each visit to choose between counting and plain variants and to supply the
     * model, evaluator and panel evaluator.
     */
    private BuiltinFilter builtinFilter;

    private PrefTree prefTree;
    private NodeBypassController bypassController;
    /**
     * Used only for region-match nodes; every other creator gets bypassController.
     */
    private NodeBypassController bypassIntentController;

    FilterContentCreatorVisitor(PrefTree prefTree, BuiltinFilter builtinFilter,
            NodeBypassController bypassController, NodeBypassController bypassIntentController) {
        super (true);
        this.builtinFilter = builtinFilter;
        this.prefTree = prefTree;
        this.bypassController = bypassController;
        this.bypassIntentController = bypassIntentController;
    }

    @Override
    public ContentCreator visitAbstractCallDetailsFilterNode(AbstractCallDetailsFilterNode node) {
        // Call-details, SV-details and event-overlap nodes share the generic settings creator,
        // labelled with the node's own name.
        return new FilterSettingsContentCreator<>(prefTree, node.getName(), node, bypassController);
    }

    @Override
    public ContentCreator visitAbstractSvDetailsFilterNode(AbstractSvDetailsFilterNode node) {
        return new FilterSettingsContentCreator<>(prefTree, node.getName(), node, bypassController);
    }

    @Override
    public ContentCreator visitEventOverlapFilter(EventOverlapFilter node) {
        return new FilterSettingsContentCreator<>(prefTree, node.getName(), node, bypassController);
    }

    @Override
    public ContentCreator visitClassificationFilter(ClassificationFilter node) {
        return new ClassificationSettingDialogCreator(prefTree, node, bypassController);
    }

    @Override
    public ContentCreator visitPanelFilter(PanelFilter node) {
        // Checked per visit, so the variant matches the filter's state when the node is visited;
        // the panel evaluator and its panels model are fetched only in the evaluatable branch.
        if (builtinFilter.isEvaluatable()) {
            PanelEvaluator panelEvaluator = builtinFilter.getPanelEvaluator();
            return new SamplePanelFilterContentCreator(
                    prefTree, node, bypassController, panelEvaluator.getPanelsModel());

        } else {
            // The admin variant receives no panels model, so it can be built while nothing is
            // evaluatable.
            return new AdminPanelFilterContentCreator(prefTree, node, bypassController);
        }
    }

    @Override
    public ContentCreator visitSeqVarInterestLevelFilter(SeqVarInterestLevelFilterNode node) {
        return new SeqVarTranscriptFilterContentCreator(prefTree, node, bypassController);
    }

    @Override
    public ContentCreator visitSeqVarPredictorFilter(SeqVarPredictorFilter node) {
        return new SeqVarPredictorFilterContentCreator(prefTree, node, bypassController);
    }

    @Override
    public ContentCreator visitSeqVarCompoundFilter(SeqVarCompoundFilter node) {
        return new SeqVarCompoundFilterContentCreator<>(prefTree, node, bypassController);
    }

    @Override
    public ContentCreator visitCnLinkedSampleFilter(CnLinkedSampleFilter node) {
        return new CnLinkedSampleFilterContentCreator(prefTree, node, bypassController);
    }

    @Override
    public ContentCreator visitSeqVarLinkedSampleFilter(SeqVarLinkedSampleFilter node) {
        return new SeqVarLinkedSampleFilterContentCreator(prefTree, node, bypassController);
    }

    @Override
    public ContentCreator visitRegionMatchFilter(RegionMatchFilter node) {
        // Same generic creator as the simple nodes above, but wired to the bypass-intent
        // controller instead of the plain one.
        return new FilterSettingsContentCreator<>(prefTree, node.getName(), node, bypassIntentController);
    }

    @Override
    public ContentCreator visitSeqVarConsequenceFilter(SeqVarConsequenceFilter node) {
        if (builtinFilter.isEvaluatable()) {
            // The counting variant needs the model and evaluator, which are only requested once
            // the filter is known to be evaluatable.
            return new CountingSeqvarConsequenceSettingDialogCreator(
                    prefTree, node, builtinFilter.getModel(), builtinFilter.getEvaluator(), bypassController);
        } else {
            return new SeqvarConsequenceSettingDialogCreator(prefTree, node, bypassController);
        }
    }

    @Override
    public ContentCreator visitSeqVarTypeFilter(SeqVarTypeFilter node) {
        if (builtinFilter.isEvaluatable()) {
            // Same evaluatable split as consequence filters, with the counting variant getting the
            // model and evaluator.
            return new CountingSeqvarTypeSettingDialogCreator(
                    prefTree, node, builtinFilter.getModel(), builtinFilter.getEvaluator(), bypassController);
        } else {
            return new SeqvarTypeSettingDialogCreator(prefTree, node, bypassController);
        }
    }

    @Override
    public ContentCreator visitSeqVarPopFreqAndQualFilter(SeqVarPopFreqAndQualityFilterNode node) {
        return new SeqVarPopFreqQualityContentCreator(prefTree, node, bypassController);
    }

    @Override
    public ContentCreator visitSeqVarZygosityFilter(SeqVarZygosityFilterNode node) {
        return new SeqVarZygosityFilterContentCreator(prefTree, node, bypassController);
    }

    @Override
    public ContentCreator visitClinVarClassificationFilter(ClinVarClassificationFilter node) {
        return new ClinVarClassificationFilterContentCreator(prefTree, node, bypassController);
    }

    @Override
    public ContentCreator visitVcfFilterTagFilterNode(VcfFilterTagFilterNode<?> node) {
        return new VcfFilterTagFilterContentCreator<>(prefTree, node, bypassController);
    }

    @Override
    public ContentCreator visitSvEventFilterNode(SvEventFilterNode node) {
        if (builtinFilter.isEvaluatable()) {
            // Argument order differs from the other counting creators: the bypass controller comes
            // before the model and evaluator.
            return new CountingSvEventFilterDialogCreator(prefTree, node, bypassController,
                    builtinFilter.getModel(), builtinFilter.getEvaluator());
        }
        // When not evaluatable this falls back to the generic settings creator rather than a
        // separate plain dialog.
        return new FilterSettingsContentCreator<>(prefTree, node.getName(), node, bypassController);
    }

    @Override
    public ContentCreator visitSvVafFilter(SvVafFilter node) {
        // Like the generic creator, this one receives the node name explicitly.
        return new SvVafFilterContentCreator(prefTree, node.getName(), node, bypassController);
    }
}
