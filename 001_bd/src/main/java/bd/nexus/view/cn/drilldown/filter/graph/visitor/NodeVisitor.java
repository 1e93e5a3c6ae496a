/*
 * Declares a generic visitor over the filter graph node hierarchy, with one method per node class,
 * abstract classes included. The type parameter T is the result each visit returns;
 * NodeInitializer, for example, uses Void and returns null from every method. Concrete and
 * abstract node types each get their own method, so an implementation can handle a shared base
 * type once and call that method from the subtype visits. NodeInitializer does this with
 * visitAbstractSampleFilterNode. Adding a node class means adding a method here, and every
 * implementor must then handle it.
 */
package bd.nexus.view.cn.drilldown.filter.graph.visitor;

import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractCallDetailsFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractCorrelationFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractDetailsFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractLinkedSampleFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractPipelineNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractSampleFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractSvDetailsFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.ClassificationFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.ClinVarClassificationFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnConfScoreFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnEventFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnLinkedSampleFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnSizeFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnVcfFilterTagFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnWithSnpFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.EventOverlapFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.PanelFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.RegionMatchFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarCompoundFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarConsequenceFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarFrequencyFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarInterestLevelFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarLinkedSampleFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarPopFreqAndQualityFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarPredictorFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarTypeFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarZygosityFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.SnpEventFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SnpSizeFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SnpWithCnFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SnpWithSeqVarFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SvEventFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.SvPcntBngFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SvSizeFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SvVafFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SvVcfFilterTagFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.VcfFilterTagFilterNode;

/**
 * A visitor interface for filter nodes.
 *
 * If you add a new filter node class or abstract class, you will have to add a visitor method here.
 *
 */
public interface NodeVisitor<T> {

    //AbstractFilterNode hierarchy
    T visitAbstractFilterNode(AbstractFilterNode node);

    /**
     * NodeInitializer sets the sample call model here and calls this method directly from its
     * compound, linked and predictor filter visits, so those nodes also get the model.
     */
    T visitAbstractSampleFilterNode(AbstractSampleFilterNode node);

    T visitAbstractPipelineNode(AbstractPipelineNode node);

    T visitAbstractCallDetailsFilterNode(AbstractCallDetailsFilterNode node);

    T visitAbstractSvDetailsFilterNode(AbstractSvDetailsFilterNode node);

    T visitAbstractCorrelationFilter(AbstractCorrelationFilter node);

    /**
     * Like the other concrete-node methods here, this is separate from its abstract-parent method,
     * so behaviour for the parent type is not applied unless an implementation calls that method
     * itself.
     */
    T visitEventOverlapFilter(EventOverlapFilter node);

    /**
     * NodeInitializer attaches region match data to this node after deferring to its base visitor.
     */
    T visitRegionMatchFilter(RegionMatchFilter node);

    /**
     * NodeInitializer attaches its panel evaluator to this node after deferring to its base
     * visitor.
     */
    T visitPanelFilter(PanelFilter node);

    T visitClassificationFilter(ClassificationFilter node);

    T visitCnEventFilter(CnEventFilter node);

    T visitCnSizeFilter(CnSizeFilter node);

    T visitCnConfScoreFilter(CnConfScoreFilterNode node);

    T visitCnWithSnpFilter(CnWithSnpFilter node);

    T visitSnpEventFilter(SnpEventFilter node);

    T visitSnpSizeFilter(SnpSizeFilter node);

    T visitSnpWithCnFilter(SnpWithCnFilter node);

    T visitSnpWithSeqVarFilter(SnpWithSeqVarFilter node);

    /**
     * This method and the SeqVar variant below are distinct from visitAbstractLinkedSampleFilter,
     * so a visitor that handles the abstract type must route these nodes to it itself if it needs
     * that behaviour.
     */
    T visitCnLinkedSampleFilter(CnLinkedSampleFilter node);

    T visitSeqVarLinkedSampleFilter(SeqVarLinkedSampleFilter node);

    /**
     * NodeInitializer passes the node to visitSeqVarCompoundFilter and then sets the
     * linked-proband flag.
     */
    T visitAbstractLinkedSampleFilter(AbstractLinkedSampleFilter node);


    T visitSeqVarTypeFilter(SeqVarTypeFilter node);

    T visitSeqVarConsequenceFilter(SeqVarConsequenceFilter node);

    T visitSeqVarZygosityFilter(SeqVarZygosityFilterNode node);

    T visitSeqVarFrequencyFilter(SeqVarFrequencyFilter node);

    /**
     * The final modifier on the parameter does not constrain implementations; they may declare it
     * either way.
     */
    T visitSeqVarInterestLevelFilter(final SeqVarInterestLevelFilterNode node);

    /**
     * NodeInitializer gives this node both the sample model and organism info.
     */
    T visitSeqVarPredictorFilter(SeqVarPredictorFilter node);

    T visitSeqVarCompoundFilter(SeqVarCompoundFilter node);

    /**
     * NodeInitializer uses this visit to set the SNV processing type on the node.
     */
    T visitSeqVarPopFreqAndQualFilter(SeqVarPopFreqAndQualityFilterNode node);

	T visitClinVarClassificationFilter(ClinVarClassificationFilter node);

    /**
     * The wildcard type argument lets one implementation accept details nodes of any type
     * argument.
     */
    T visitAbstractDetailsFilterNode(AbstractDetailsFilterNode<?> node);

    /**
     * The wildcard likewise accepts any parameterization, while the Cn and Sv tag filters below
     * have their own methods.
     */
    T visitVcfFilterTagFilterNode(VcfFilterTagFilterNode<?> node);

    T visitCnVcfFilterTagFilterNode(CnVcfFilterTagFilterNode node);

    T visitSvVcfFilterTagFilterNode(SvVcfFilterTagFilterNode node);

    T visitSvPcntBngFilter(SvPcntBngFilter node);

    T visitSvEventFilterNode(SvEventFilterNode node);

    T visitSvSizeFilter(SvSizeFilter node);

    T visitSvVafFilter(SvVafFilter node);
    
}
