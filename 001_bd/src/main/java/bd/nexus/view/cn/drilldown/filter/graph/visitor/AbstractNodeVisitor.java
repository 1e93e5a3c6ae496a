/*
 * Supplies a default for every node-type visit method, arranged as a fixed chain: when the flag is
 * on, each method passes the same node to the method for its more general kind, and every chain
 * ends at visitAbstractFilterNode. Each step goes through this, so a subclass that overrides any
 * link catches every node whose chain passes through it. For example, with the flag on, a
 * CnSizeFilter goes from CnSize to call-details, then details, pipeline, sample filter and finally
 * filter node. With the flag off, each method stops at once, so any real result comes only from
 * subclass overrides.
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
 * A base class for things that visit pipeline nodes and do something with them.
 * When callsParentVisitor is set, each method delegates to the visit method of the node's parent type.
 * All of the AbstractNodeVisitor's methods return null.
 */
public class AbstractNodeVisitor<T> implements NodeVisitor<T> {
	/**
	 * Fixed at construction, this decides for all methods at once whether a node climbs the chain
	 * or stops at the first method it reaches.
	 */
	private final boolean callsParentVisitor;
	
	/**
	 * Pass true to let one override of a shared ancestor method handle a whole family of node
	 * types; pass false when each node type must be handled by its own override alone.
	 */
	public AbstractNodeVisitor(boolean callsParentVisitor) {
		this.callsParentVisitor = callsParentVisitor;
	}

	/**
	 * Root of every chain: it does not read the flag, so forwarding always ends here unless a
	 * subclass overrides it.
	 */
	@Override
	public T visitAbstractFilterNode(AbstractFilterNode node) {
		return null;
	}

	@Override
	public T visitAbstractSampleFilterNode(AbstractSampleFilterNode node) {
		if(callsParentVisitor) {
			return this.visitAbstractFilterNode(node);
		}
		return null;
	}

	/**
	 * Pipeline nodes pass through the sample-filter link to the root, so any pipeline node that no
	 * override catches ends at visitAbstractFilterNode.
	 */
	@Override
	public T visitAbstractPipelineNode(AbstractPipelineNode node) {
		if(callsParentVisitor) {
			return this.visitAbstractSampleFilterNode(node);
		}
		return null;
	}

	/**
	 * Call-details nodes do not go straight to pipeline; they pass first through
	 * visitAbstractDetailsFilterNode, so an override there also covers every call-details type.
	 */
	@Override
	public T visitAbstractCallDetailsFilterNode(AbstractCallDetailsFilterNode node) {
		if(callsParentVisitor) {
			return this.visitAbstractDetailsFilterNode(node);
		}
		return null;
	}

	/**
	 * SV details nodes join the same details link as call-details nodes, so the two families share
	 * everything above it.
	 */
	@Override
	public T visitAbstractSvDetailsFilterNode(AbstractSvDetailsFilterNode node) {
		if(callsParentVisitor) {
			return this.visitAbstractDetailsFilterNode(node);
		}
		return null;
	}
	
	/**
	 * Correlation filters skip the details link and go directly to the pipeline link.
	 */
	@Override
	public T visitAbstractCorrelationFilter(AbstractCorrelationFilter node) {
		if(callsParentVisitor) {
			return this.visitAbstractPipelineNode(node);
		}
		return null;
	}
	/**
	 * Reached directly, and also from the CnWithSnp, SnpWithCn and SnpWithSeqVar methods, which
	 * all forward here before the correlation link.
	 */
	@Override
	public T visitEventOverlapFilter(EventOverlapFilter node) {
		if(callsParentVisitor) {
			return this.visitAbstractCorrelationFilter(node);
		}
		return null;
	}
	/**
	 * Region-match nodes are chained as call-details nodes rather than as correlation filters, so
	 * their path runs call-details, details, pipeline.
	 */
	@Override
	public T visitRegionMatchFilter(RegionMatchFilter node) {
		if(callsParentVisitor) {
			return this.visitAbstractCallDetailsFilterNode(node);
		}
		return null;
	}
	/**
	 * Panel, classification and several seq-var filters go straight to the pipeline link, skipping
	 * the details link.
	 */
	@Override
	public T visitPanelFilter(PanelFilter node) {
		if(callsParentVisitor) {
			return this.visitAbstractPipelineNode(node);
		}
		return null;
	}
	@Override
	public T visitClassificationFilter(ClassificationFilter node) {
		if(callsParentVisitor) {
			return this.visitAbstractPipelineNode(node);
		}
		return null;
	}
	@Override
	public T visitCnEventFilter(CnEventFilter node) {
		if(callsParentVisitor) {
			return this.visitAbstractCallDetailsFilterNode(node);
		}
		return null;
	}
	@Override
	public T visitCnSizeFilter(CnSizeFilter node) {
		if(callsParentVisitor) {
			return this.visitAbstractCallDetailsFilterNode(node);
		}
		return null;
	}
	@Override
	public T visitCnConfScoreFilter(CnConfScoreFilterNode node) {
		if(callsParentVisitor) {
			return this.visitAbstractCallDetailsFilterNode(node);
		}
		return null;
	}
	@Override
	public T visitCnWithSnpFilter(CnWithSnpFilter node) {
		if(callsParentVisitor) {
			return this.visitEventOverlapFilter(node);
		}
		return null;
	}
	@Override
	public T visitSnpEventFilter(SnpEventFilter node) {
		if(callsParentVisitor) {
			return this.visitAbstractCallDetailsFilterNode(node);
		}
		return null;
	}
	@Override
	public T visitSnpSizeFilter(SnpSizeFilter node) {
		if(callsParentVisitor) {
			return this.visitAbstractCallDetailsFilterNode(node);
		}
		return null;
	}
	@Override
	public T visitSnpWithCnFilter(SnpWithCnFilter node) {
		if(callsParentVisitor) {
			return this.visitEventOverlapFilter(node);
		}
		return null;
	}
	@Override
	public T visitSnpWithSeqVarFilter(SnpWithSeqVarFilter node) {
		if(callsParentVisitor) {
			return this.visitEventOverlapFilter(node);
		}
		return null;
	}
	/**
	 * Linked-sample nodes forward to visitSeqVarCompoundFilter and then to correlation and
	 * pipeline. Overriding visitSeqVarCompoundFilter therefore also changes what linked-sample
	 * nodes get, unless visitAbstractLinkedSampleFilter is overridden too.
	 */
	@Override
	public T visitAbstractLinkedSampleFilter(AbstractLinkedSampleFilter node) {
		if(callsParentVisitor) {
			return this.visitSeqVarCompoundFilter(node);
		}
		return null;
	}
	/**
	 * The CN and seq-var linked-sample types share one link, so one override of
	 * visitAbstractLinkedSampleFilter handles both.
	 */
	@Override
	public T visitCnLinkedSampleFilter(CnLinkedSampleFilter node) {
		if(callsParentVisitor) {
			return this.visitAbstractLinkedSampleFilter(node);
		}
		return null;
	}
	@Override
	public T visitSeqVarLinkedSampleFilter(SeqVarLinkedSampleFilter node) {
		if(callsParentVisitor) {
			return this.visitAbstractLinkedSampleFilter(node);
		}
		return null;
	}
	@Override
	public T visitSeqVarTypeFilter(SeqVarTypeFilter node) {
		if(callsParentVisitor) {
			return this.visitAbstractPipelineNode(node);
		}
		return null;
	}
	@Override
	public T visitSeqVarConsequenceFilter(SeqVarConsequenceFilter node) {
		if(callsParentVisitor) {
			return this.visitAbstractPipelineNode(node);
		}
		return null;
	}
	/**
	 * Zygosity and frequency nodes join the call-details link, unlike the type, consequence and
	 * predictor filters nearby, which go straight to pipeline.
	 */
	@Override
	public T visitSeqVarZygosityFilter(SeqVarZygosityFilterNode node) {
		if(callsParentVisitor) {
			return this.visitAbstractCallDetailsFilterNode(node);
		}
		return null;
	}
	@Override
	public T visitSeqVarFrequencyFilter(SeqVarFrequencyFilter node) {
		if(callsParentVisitor) {
			return this.visitAbstractCallDetailsFilterNode(node);
		}
		return null;
	}
	@Override
	public T visitSeqVarInterestLevelFilter(SeqVarInterestLevelFilterNode node) {
		if(callsParentVisitor) {
			return this.visitAbstractPipelineNode(node);
		}
		return null;
	}
	@Override
	public T visitSeqVarPredictorFilter(SeqVarPredictorFilter node) {
		if(callsParentVisitor) {
			return this.visitAbstractPipelineNode(node);
		}
		return null;
	}
	/**
	 * Also the next stop for linked-sample nodes, not only for compound nodes themselves.
	 */
	@Override
	public T visitSeqVarCompoundFilter(SeqVarCompoundFilter node) {
		if(callsParentVisitor) {
			return this.visitAbstractCorrelationFilter(node);
		}
		return null;
	}
	@Override
	public T visitSeqVarPopFreqAndQualFilter(SeqVarPopFreqAndQualityFilterNode node) {
		if(callsParentVisitor) {
			return this.visitAbstractPipelineNode(node);
		}
		return null;
	}
	@Override
	public T visitClinVarClassificationFilter(ClinVarClassificationFilter node) {
		if(callsParentVisitor) {
			return this.visitAbstractPipelineNode(node);
		}
		return null;
	}
	/**
	 * Shared join point for the call-details, SV details and VCF filter-tag chains.
	 */
	@Override
	public T visitAbstractDetailsFilterNode(AbstractDetailsFilterNode<?> node) {
		if(callsParentVisitor) {
			return this.visitAbstractPipelineNode(node);
		}
		return null;
	}
	/**
	 * VCF tag nodes forward to details, so without an override here they are handled like any
	 * other details node.
	 */
	@Override
	public T visitVcfFilterTagFilterNode(VcfFilterTagFilterNode<?> node) {
		if(callsParentVisitor) {
			return this.visitAbstractDetailsFilterNode(node);
		}
		return null;
	}
	/**
	 * CN and SV VCF tag nodes reach details only through visitVcfFilterTagFilterNode, so an
	 * override there takes precedence over one on details for them.
	 */
	@Override
	public T visitCnVcfFilterTagFilterNode(CnVcfFilterTagFilterNode node) {
		if(callsParentVisitor) {
			return this.visitVcfFilterTagFilterNode(node);
		}
		return null;
	}
	@Override
	public T visitSvVcfFilterTagFilterNode(SvVcfFilterTagFilterNode node) {
		if(callsParentVisitor) {
			return this.visitVcfFilterTagFilterNode(node);
		}
		return null;
	}
	/**
	 * All four SV filter types below use the SV details link, which in turn joins details.
	 */
	@Override
	public T visitSvPcntBngFilter(SvPcntBngFilter node) {
		if(callsParentVisitor) {
			return this.visitAbstractSvDetailsFilterNode(node);
		}
		return null;
	}
	@Override
	public T visitSvEventFilterNode(SvEventFilterNode node) {
		if(callsParentVisitor) {
			return this.visitAbstractSvDetailsFilterNode(node);
		}
		return null;
	}
	@Override
	public T visitSvSizeFilter(SvSizeFilter node) {
		if(callsParentVisitor) {
			return this.visitAbstractSvDetailsFilterNode(node);
		}
		return null;
	}
	@Override
	public T visitSvVafFilter(SvVafFilter node) {
		if(callsParentVisitor) {
			return this.visitAbstractSvDetailsFilterNode(node);
		}
		return null;
	}
}
