/*
 * Pushes shared context into filter graph nodes as a visitor walks them: a sample call model,
 * organism info, a panel evaluator, region match data, an SNV processing type and a linked-proband
 * flag. Each visit method sets only the values its node type needs. The sample-filter visits chain
 * through visitAbstractSampleFilterNode, so the model is set before any type-specific data. The
 * panel, region-match, interest-level and pop-freq visits first run the base visitor's handling
 * for that node. Every visit returns null, and because the fields are fixed at construction, one
 * instance applies the same context to every node it visits.
 */
package bd.nexus.view.cn.drilldown.filter.graph.visitor;

import bd.nexus.SNVProcessingType;
import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractLinkedSampleFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractSampleFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.PanelFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.RegionMatchFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarCompoundFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarInterestLevelFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarPopFreqAndQualityFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarPredictorFilter;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelEvaluator;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Initializes particular nodes with data such as the sample model, organism info and panel evaluator.
 */
public class NodeInitializer extends AbstractNodeVisitor<Void> {
    private final SampleCallModel model;
    private final OrganismInfo organismInfo;
    private final PanelEvaluator panelEvaluator;
    private final MatchingSampleCountDataManager regionMatchData;
    /**
     * May be null; it is handed unchanged to pop-freq-and-quality nodes, null included.
     */
    private final SNVProcessingType snvTypeOrNull;

    /**
     * Copied onto every linked sample filter this visitor reaches.
     */
    private final boolean isLinkedProband;

    public NodeInitializer(
            final SampleCallModel model,
            final OrganismInfo organismInfo,
            final PanelEvaluator panelEvaluator,
            final MatchingSampleCountDataManager regionMatchData,
            final SNVProcessingType snvTypeOrNull,
            final boolean isLinkedProband) {
        super(true);
        this.model = model;
        this.organismInfo = organismInfo;
        this.panelEvaluator = panelEvaluator;
        this.regionMatchData = regionMatchData;
        this.snvTypeOrNull = snvTypeOrNull;
        this.isLinkedProband = isLinkedProband;
    }

    @Override
    public Void visitAbstractFilterNode(final AbstractFilterNode filterNode) {
        // Generic filter nodes take none of the held context, so this visit leaves the node
        // untouched.
        return null;
    }

    @Override
    public Void visitAbstractSampleFilterNode(final AbstractSampleFilterNode sampleFilterNode) {
        sampleFilterNode.setModel(model);
        return null;
    }

    @Override
    public Void visitSeqVarCompoundFilter(final SeqVarCompoundFilter seqVarCompoundFilter) {
        // Calling the sample-node visit first means a compound filter receives the sample model as
        // well as the organism info.
        visitAbstractSampleFilterNode(seqVarCompoundFilter);
        seqVarCompoundFilter.setOrganismInfo(organismInfo);
        return null;
    }

    @Override
    public Void visitAbstractLinkedSampleFilter(final AbstractLinkedSampleFilter node) {
        // Chaining through visitSeqVarCompoundFilter gives linked filters the model and organism
        // info before the proband flag is set, so all three end up on the node.
        visitSeqVarCompoundFilter(node);
        node.setIsLinkedProband(isLinkedProband);
        return null;
    }

    @Override
    public Void visitSeqVarPredictorFilter(final SeqVarPredictorFilter seqVarPredictorFilter) {
        // Predictor filters get the same model-then-organism-info setup as compound filters, but
        // without the proband flag.
        visitAbstractSampleFilterNode(seqVarPredictorFilter);
        seqVarPredictorFilter.setOrganismInfo(organismInfo);
        return null;
    }

    @Override
    public Void visitPanelFilter(final PanelFilter node) {
        // The base visitor's handling for this node runs before the evaluator is attached.
        super.visitPanelFilter(node);
        node.setPanelEvaluator(panelEvaluator);
        return null;
    }

    @Override
    public Void visitRegionMatchFilter(final RegionMatchFilter node) {
        super.visitRegionMatchFilter(node);
        node.setRegionMatchData(regionMatchData);
        return null;
    }

    @Override
    public Void visitSeqVarInterestLevelFilter(final SeqVarInterestLevelFilterNode node) {
        super.visitSeqVarInterestLevelFilter(node);
        node.setOrganismInfo(organismInfo);
        return null;
    }

    @Override
    public Void visitSeqVarPopFreqAndQualFilter(final SeqVarPopFreqAndQualityFilterNode node) {
        super.visitSeqVarPopFreqAndQualFilter(node);
        // The SNV type is passed through exactly as given at construction, even when it is null.
        node.setSNVProcessingType(snvTypeOrNull);
        return null;
    }
}
