/*
 * Builds a fixed event-filtering graph. Marked events are split by type into four pipelines (CN,
 * SNP, SeqVar and SV); each pipeline runs them through an ordered chain of filter nodes, and the
 * four outputs are merged by a union node. Setup wires the nodes and edges, indexes the pipeline
 * nodes by NodeIdentifier and by display name, records which preference names each node listens
 * to, and groups nodes that share settings. The full constructor also runs a NodeInitializer
 * visitor over every node and attaches an InputCachingGraphEvaluator. The no-argument constructor
 * skips both, so isEvaluatable reports false. Later, updateFilterFromPreferences pushes preference
 * values and bypass flags into the nodes; constructGraph must run first because the other setup
 * steps read the fields it fills.
 */
package bd.nexus.view.cn.drilldown.filter.graph;

import bd.nexus.ProcTypeInfo;
import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.callmodel.FilterSampleCallModel;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.filter.graph.node.ClassificationFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.ClinVarClassificationFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnConfScoreFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnEventFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnLinkedSampleFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnSizeFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnVcfFilterTagFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnWithSnpFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.FilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.MarkedEventFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.PanelFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.PipelineFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.PreferenceControlledNode;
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
import bd.nexus.view.cn.drilldown.filter.graph.node.TypeSplitterFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.Union4Node;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeInitializer;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelEvaluator;
import bd.nexus.view.preferences.BypassPreference;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.uiutil.I18nFilterNodesLabels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Most node fields are assigned as a side effect of constructGraph rather than in the constructors
 * themselves, so they are set on both construction paths.
 */
public class BuiltinFilter {

    private FilterGraph filterGraph; //The graph structure itself
    private EnumMap<NodeIdentifier, EnumSet<NodeIdentifier>> nodeInactivationMap; //Map from an inactivating node onto the nodes it inactivates

    private InputCachingGraphEvaluator graphEvaluator; //Evaluator

    /**
     * Stays null when the no-argument constructor is used, in which case getModel also returns
     * null.
     */
    private SampleCallModel model; // you get to the main display's data via the model

    // Maps from a preference name to the graph nodes which use that preference
    private Map<String, List<PreferenceControlledNode>> nodePreferences;

    /**
     * Final and null on the no-argument construction path.
     */
    private final PanelEvaluator panelEvaluator;

    // Whether a model and evaluator are attached so the graph can be evaluated
    private boolean isEvaluatable;

    /**
     * Filled in CN, SNP, SeqVar, SV order; these are the same instances stored in
     * nodesByIdentifier under the four *_PANEL identifiers.
     */
    List<PanelFilter> panelFilterNodes;//panel filter nodes of all pipelines
    MarkedEventFilter markedEventFilter; //used to filter all non-marked events
    /**
     * Package-private node references that give direct access to specific nodes; apart from the
     * marked-event and type splitter nodes, each is the same instance stored in nodesByIdentifier.
     */
    TypeSplitterFilter typeSplitterFilter;
    SnpWithSeqVarFilter snpWithSeqVarFilter;
    CnConfScoreFilterNode cnConfScoreFilter;
    CnWithSnpFilter cnWithSnpFilter;
    SnpWithCnFilter snpWithCnFilter;
    SeqVarTypeFilter seqVarTypeFilter;
    SeqVarConsequenceFilter seqVarConsequenceFilter;
    SeqVarInterestLevelFilterNode seqVarInterestLevelFilterNode;
    SeqVarPredictorFilter seqVarPredictorFilter;
    SeqVarCompoundFilter seqVarCompoundFilter;
    SeqVarZygosityFilterNode seqVarZygosityFilterNode;
    SeqVarLinkedSampleFilter seqVarLinkedSampleFilter;
    CnLinkedSampleFilter cnLinkedSampleFilter;
    CnVcfFilterTagFilterNode cnVcfFilterTagFilter;
    SvPcntBngFilter svPcntBngFilter;
    SvEventFilterNode svEventFilter;

    /**
     * Keyed by display name, with insertion order matching the edge chain in constructGraph, so
     * the list getters return nodes upstream first.
     */
    LinkedHashMap<String, PipelineFilterNode> cnNodes;
    LinkedHashMap<String, PipelineFilterNode> snpNodes;
    LinkedHashMap<String, PipelineFilterNode> seqVarNodes;
    LinkedHashMap<String, PipelineFilterNode> svNodes;

    /**
     * Nodes from other pipelines that receive this pipeline's event type on a second input port,
     * as wired in constructGraph.
     */
    private Set<PipelineFilterNode> cnAffiliates;
    private Set<PipelineFilterNode> snpAffiliates;
    private Set<PipelineFilterNode> seqVarAffiliates;
    private Set<PipelineFilterNode> svAffiliates;

    /**
     * Every NodeIdentifier constant is mapped to exactly one node; updateFilterFromPreferences and
     * buildSettingsGroups look up constants here and depend on that.
     */
    private EnumMap<NodeIdentifier, PipelineFilterNode> nodesByIdentifier;

    // Maps each pipeline node onto the settings group it belongs to
    private Map<PipelineFilterNode, Set<PipelineFilterNode>> settingsGroups;

    /**
     * The steps run in dependency order. constructGraph fills the node fields and
     * nodesByIdentifier, which the preference registry and the settings groups then read. The
     * evaluator is created only after every node has been visited by the initializer.
     */
    public BuiltinFilter(SampleCallModel model, OrganismInfo orgInfo, PanelEvaluator panelEvaluator, MatchingSampleCountDataManager matchSupplier,
                         ProcTypeInfo procTypeInfo, boolean isLinkedProband){
        this.model = model;
        filterGraph = constructGraph();
        nodeInactivationMap = constructNodeInactivationMap();
        nodePreferences = new HashMap<>();
        registerNodePreferences();
        buildSettingsGroups();
        //initialize basics
        NodeInitializer nodeInitializer = new NodeInitializer(model, orgInfo, panelEvaluator, matchSupplier, procTypeInfo.snvProcType, isLinkedProband);
        //Initialize nodes
        for (FilterNode node : filterGraph.getNodes()) {
            // The visitor carries the model, organism info, panel evaluator, match supplier, SNV
            // processing type and linked-proband flag; accept lets it handle each concrete node
            // type.
            node.accept(nodeInitializer);
        }
        //Link evaluator
        InputCachingGraphEvaluator evaluator = new InputCachingGraphEvaluator(filterGraph);
        //Give watched nodes to evaluator
        evaluator.addWatchedNode(seqVarTypeFilter);
        evaluator.addWatchedNode(seqVarConsequenceFilter);
        evaluator.addWatchedNode(svEventFilter);

        // isEvaluatable is set to true only after both the evaluator and the panel evaluator are
        // stored.
        this.graphEvaluator = evaluator;
        this.panelEvaluator = panelEvaluator;
        isEvaluatable = true;
    }

    /**
     * Only some pipeline display names pass through I18nFilterNodesLabels; the rest are literal
     * English strings.
     */
    private static String i18nTranslate(String input){
        return I18nFilterNodesLabels.translate(input);
    }

    /**
     * Constructs a basic BuiltinFilter that does not yet
     * contain connections to the potentially heavy model
     */
    public BuiltinFilter(){
        // Builds the same graph, preference registry and settings groups as the full constructor.
        // It initializes no nodes, attaches no evaluator and never builds nodeInactivationMap,
        // which therefore stays null.
        filterGraph = constructGraph();
        nodePreferences = new HashMap<String, List<PreferenceControlledNode>>();
        registerNodePreferences();
        buildSettingsGroups();
        graphEvaluator = null;
        this.panelEvaluator = null;
        isEvaluatable = false;
    }

    /**
     * The BuiltinFilter can exist without being actually able to be evaluated
     * on sample data by not having data loaded to it.
     * @return whether we have a model to evaluate
     */
    public boolean isEvaluatable(){
        return isEvaluatable;
    }

    /**
     * Returns the value given to the full constructor, or null for an instance built without a
     * model.
     */
    public PanelEvaluator getPanelEvaluator() {
        return panelEvaluator;
    }

    /**
     * @return Return the top pipeline node that performs panel filtering for CN's
     */
    public PipelineFilterNode getPanelNode(){
        return nodesByIdentifier.get(NodeIdentifier.CN_PANEL);
    }

    public boolean isFilteringByPanel(){
        // Consults only the CN panel node, and both checks must hold: the node may filter events
        // and it is currently filtering.
        return getPanelNode().mightFilterEvents() && getPanelNode().isFiltering();
    }

    /**
     * Constructs and wires up the nodes and edges in the basic filter setup.
     * @return the immutable filter graph
     */
    private FilterGraph constructGraph() {
        // Besides returning the graph, this method assigns the node fields, the four pipeline
        // maps, the affiliate sets, panelFilterNodes and nodesByIdentifier.
        HashSet<FilterNode> allNodes = new HashSet<>();
        HashSet<Edge> edges = new HashSet<>();
        cnNodes= new LinkedHashMap<>();
        snpNodes = new LinkedHashMap<>();
        seqVarNodes = new LinkedHashMap<>();
        svNodes = new LinkedHashMap<>();

        /*
         *Start adding base nodes
         */
        markedEventFilter = new MarkedEventFilter();
        typeSplitterFilter = new TypeSplitterFilter();
        cnVcfFilterTagFilter = new CnVcfFilterTagFilterNode();
        PanelFilter cnPanelFilter = new PanelFilter();
        ClassificationFilter cnClassificationFilter = new ClassificationFilter();
        CnEventFilter cnEventFilter = new CnEventFilter();
        CnSizeFilter cnSizeFilter = new CnSizeFilter();
        cnConfScoreFilter = new CnConfScoreFilterNode();
        cnWithSnpFilter = new CnWithSnpFilter();
        cnLinkedSampleFilter = new CnLinkedSampleFilter();
        // Each pipeline gets its own RegionMatchFilter instance, distinguished by its own pair of
        // key strings.
        RegionMatchFilter cnRegionMatchFilter = new RegionMatchFilter("CN_REGION_MATCH_MAX_FREQUENCY", "CN_REGION_MATCH_MAX_COUNT");

        PanelFilter snpPanelFilter = new PanelFilter();
        ClassificationFilter snpClassificationFilter = new ClassificationFilter();
        SnpEventFilter snpEventFilter = new SnpEventFilter();
        SnpSizeFilter snpSizeFilter = new SnpSizeFilter();
        snpWithCnFilter = new SnpWithCnFilter();
        snpWithSeqVarFilter = new SnpWithSeqVarFilter();
        RegionMatchFilter snpRegionMatchFilter = new RegionMatchFilter("SNP_REGION_MATCH_MAX_FREQUENCY", "SNP_REGION_MATCH_MAX_COUNT");

        ClinVarClassificationFilter seqVarClinVarClassificationFilter = new ClinVarClassificationFilter();
        PanelFilter seqVarPanelFilter = new PanelFilter();
        ClassificationFilter seqVarClassificationFilter = new ClassificationFilter();
        SeqVarPopFreqAndQualityFilterNode seqVarPopFreqQual = new SeqVarPopFreqAndQualityFilterNode();
        seqVarTypeFilter = new SeqVarTypeFilter();
        seqVarConsequenceFilter =new SeqVarConsequenceFilter();
        seqVarZygosityFilterNode = new SeqVarZygosityFilterNode();
        SeqVarFrequencyFilter seqVarFrequencyFilter = new SeqVarFrequencyFilter();
        seqVarInterestLevelFilterNode = new SeqVarInterestLevelFilterNode();
        seqVarPredictorFilter = new SeqVarPredictorFilter();
        seqVarCompoundFilter =new SeqVarCompoundFilter();
        seqVarLinkedSampleFilter = new SeqVarLinkedSampleFilter();
        RegionMatchFilter seqVarRegionMatchFilter = new RegionMatchFilter("SEQVAR_REGION_MATCH_MAX_FREQUENCY", "SEQVAR_REGION_MATCH_MAX_COUNT");

        SvVcfFilterTagFilterNode svVcfFilterTagFilter = new SvVcfFilterTagFilterNode();
        ClassificationFilter svClassificationFilter = new ClassificationFilter();
        PanelFilter svPanelFilter = new PanelFilter();
        svPcntBngFilter = new SvPcntBngFilter();
        svEventFilter = new SvEventFilterNode();
        SvSizeFilter svSizeFilter = new SvSizeFilter();
        SvVafFilter svVafFilter = new SvVafFilter();

        // Takes the four pipeline results on ports input1 to input4; its union port becomes the
        // graph's output endpoint.
        Union4Node mergeUnionNode = new Union4Node();

        //Populate node indexing
        nodesByIdentifier = new EnumMap<>(NodeIdentifier.class);
        nodesByIdentifier.put(NodeIdentifier.CN_VCF_FILTER_TAG, cnVcfFilterTagFilter);
        nodesByIdentifier.put(NodeIdentifier.CN_PANEL, cnPanelFilter);
        nodesByIdentifier.put(NodeIdentifier.CN_CLASSIFICATION, cnClassificationFilter);
        nodesByIdentifier.put(NodeIdentifier.CN_EVENT_TYPE, cnEventFilter);
        nodesByIdentifier.put(NodeIdentifier.CN_SIZE, cnSizeFilter);
        nodesByIdentifier.put(NodeIdentifier.CN_CONFIDENCE_SCORE, cnConfScoreFilter);
        nodesByIdentifier.put(NodeIdentifier.CN_WITH_SNP, cnWithSnpFilter);
        nodesByIdentifier.put(NodeIdentifier.CN_LINKED_SAMPLE, cnLinkedSampleFilter);
        nodesByIdentifier.put(NodeIdentifier.CN_REGION_MATCH, cnRegionMatchFilter);

        nodesByIdentifier.put(NodeIdentifier.SNP_PANEL, snpPanelFilter);
        nodesByIdentifier.put(NodeIdentifier.SNP_CLASSIFICATION, snpClassificationFilter);
        nodesByIdentifier.put(NodeIdentifier.SNP_EVENT_TYPE, snpEventFilter);
        nodesByIdentifier.put(NodeIdentifier.SNP_SIZE, snpSizeFilter);
        nodesByIdentifier.put(NodeIdentifier.SNP_WITH_CN, snpWithCnFilter);
        nodesByIdentifier.put(NodeIdentifier.SNP_WITH_SEQVAR, snpWithSeqVarFilter);
        nodesByIdentifier.put(NodeIdentifier.SNP_REGION_MATCH, snpRegionMatchFilter);

        nodesByIdentifier.put(NodeIdentifier.SEQVAR_CLINVAR_CLASSIFICATION, seqVarClinVarClassificationFilter);
        nodesByIdentifier.put(NodeIdentifier.SEQVAR_PANEL, seqVarPanelFilter);
        nodesByIdentifier.put(NodeIdentifier.SEQVAR_CLASSIFICATION, seqVarClassificationFilter);
        nodesByIdentifier.put(NodeIdentifier.SEQVAR_POP_FREQ_AND_QUALITY, seqVarPopFreqQual);
        nodesByIdentifier.put(NodeIdentifier.SEQVAR_EVENT_TYPE, seqVarTypeFilter);
        nodesByIdentifier.put(NodeIdentifier.SEQVAR_EVENT_CONSEQUENCE, seqVarConsequenceFilter);
        nodesByIdentifier.put(NodeIdentifier.SEQVAR_ZYGOSITY, seqVarZygosityFilterNode);
        nodesByIdentifier.put(NodeIdentifier.SEQVAR_FREQUENCY, seqVarFrequencyFilter);
        nodesByIdentifier.put(NodeIdentifier.SEQVAR_INTEREST_LEVEL, seqVarInterestLevelFilterNode);
        nodesByIdentifier.put(NodeIdentifier.SEQVAR_PREDICTOR, seqVarPredictorFilter);
        nodesByIdentifier.put(NodeIdentifier.SEQVAR_COMPOUND_EVENT, seqVarCompoundFilter);
        nodesByIdentifier.put(NodeIdentifier.SEQVAR_LINKED_SAMPLE, seqVarLinkedSampleFilter);
        nodesByIdentifier.put(NodeIdentifier.SEQVAR_REGION_MATCH, seqVarRegionMatchFilter);

        nodesByIdentifier.put(NodeIdentifier.SV_VCF_FILTER_TAG, svVcfFilterTagFilter);
        nodesByIdentifier.put(NodeIdentifier.SV_CLASSIFICATION, svClassificationFilter);
        nodesByIdentifier.put(NodeIdentifier.SV_PANEL, svPanelFilter);
        nodesByIdentifier.put(NodeIdentifier.SV_PCNT_BNG, svPcntBngFilter);
        nodesByIdentifier.put(NodeIdentifier.SV_EVENT_TYPE, svEventFilter);
        nodesByIdentifier.put(NodeIdentifier.SV_SIZE, svSizeFilter);
        nodesByIdentifier.put(NodeIdentifier.SV_VAF, svVafFilter);

        // Display names of the pipeline nodes, in pipeline order
        cnNodes.put("VCF Filter Values",cnVcfFilterTagFilter);
        cnNodes.put("Classified Events",cnClassificationFilter);
        cnNodes.put("Panel Selection",cnPanelFilter);
        cnNodes.put(i18nTranslate("Similar Previous Cases"),cnRegionMatchFilter);
        cnNodes.put("Event Types",cnEventFilter);
        cnNodes.put("Size / No. of Probes",cnSizeFilter);
        cnNodes.put("Event Significance",cnConfScoreFilter);
        cnNodes.put("With No Allelic Events",cnWithSnpFilter);
        cnNodes.put("Inheritance Pattern",cnLinkedSampleFilter);
        // Copies each map key onto its node as the node's name.
        setNodeNames(cnNodes);
        // Each of these nodes takes CN indexes on an indexesCN port: the SNP with-CN node, and the
        // SeqVar compound and linked-sample nodes.
        cnAffiliates = new HashSet<>();
        cnAffiliates.add(snpWithCnFilter);
        cnAffiliates.add(seqVarCompoundFilter);
        cnAffiliates.add(seqVarLinkedSampleFilter);


        snpNodes.put("Classified Events",snpClassificationFilter);
        snpNodes.put("Panel Selection",snpPanelFilter);
        snpNodes.put(i18nTranslate("Similar Previous Cases"),snpRegionMatchFilter);
        snpNodes.put("Event Types",snpEventFilter);
        snpNodes.put("Size / No. of Probes",snpSizeFilter);
        snpNodes.put("With Copy Number Events",snpWithCnFilter);
        snpNodes.put(i18nTranslate("With SeqVar Events"), snpWithSeqVarFilter);
        setNodeNames(snpNodes);
        snpAffiliates = new HashSet<>();
        // cnWithSnpFilter takes SNP indexes on its indexesSNP port.
        snpAffiliates.add(cnWithSnpFilter);

        seqVarNodes.put("ClinVar Classification",seqVarClinVarClassificationFilter);
        seqVarNodes.put("Classified Events", seqVarClassificationFilter);
        seqVarNodes.put("Panel Selection",seqVarPanelFilter);
        seqVarNodes.put(i18nTranslate("Similar Previous Cases"),seqVarRegionMatchFilter);
        seqVarNodes.put("Quality and Population Frequency",seqVarPopFreqQual);
        seqVarNodes.put("Event Types", seqVarTypeFilter);
        seqVarNodes.put("Event Consequences", seqVarConsequenceFilter);
        seqVarNodes.put("Zygosity", seqVarZygosityFilterNode);

        seqVarNodes.put("Variant Read Fraction and Count", seqVarFrequencyFilter);
        seqVarNodes.put("Interest Level", seqVarInterestLevelFilterNode);
        seqVarNodes.put("In Silico Predictors", seqVarPredictorFilter);
        seqVarNodes.put("Compound Events Only", seqVarCompoundFilter);
        seqVarNodes.put(i18nTranslate("Inheritance Pattern"), seqVarLinkedSampleFilter);
        setNodeNames(seqVarNodes);
        seqVarAffiliates = new HashSet<>();
        // snpWithSeqVarFilter takes SeqVar indexes on its indexesSeqVar port.
        seqVarAffiliates.add(snpWithSeqVarFilter);

        svNodes.put("VCF Filter Values", svVcfFilterTagFilter);
        svNodes.put("Classified Events", svClassificationFilter);
        svNodes.put("Panel Selection", svPanelFilter);
        svNodes.put("% in OGM Control DB", svPcntBngFilter);
        svNodes.put("Event Types", svEventFilter);
        svNodes.put("Size", svSizeFilter);
        svNodes.put("VAF", svVafFilter);

        setNodeNames(svNodes);
        // No node outside the SV pipeline receives SV indexes, so this set stays empty.
        svAffiliates = new HashSet<>();

        // Only nodes added here become graph nodes; every node used as an edge endpoint below is
        // among them.
        allNodes.add(markedEventFilter);
        allNodes.add(typeSplitterFilter);
        allNodes.addAll(cnNodes.values());
        allNodes.addAll(snpNodes.values());
        allNodes.addAll(seqVarNodes.values());
        allNodes.addAll(svNodes.values());
        allNodes.add(mergeUnionNode);

        // Same CN, SNP, SeqVar, SV order as the pipeline maps.
        panelFilterNodes = new ArrayList<>();
        panelFilterNodes.add(cnPanelFilter);
        panelFilterNodes.add(snpPanelFilter);
        panelFilterNodes.add(seqVarPanelFilter);
        panelFilterNodes.add(svPanelFilter);

        //Programmatically define edges
        edges.add(new Edge(markedEventFilter, "include", typeSplitterFilter, "indexes"));
        // The type splitter sends event indexes to the four pipelines through its CN, SNP, SeqVar
        // and SV output ports.
        edges.add(new Edge(typeSplitterFilter, "CN", cnVcfFilterTagFilter, "indexes"));
        edges.add(new Edge(cnVcfFilterTagFilter, "include", cnClassificationFilter, "indexes"));
        edges.add(new Edge(cnClassificationFilter, "include", cnPanelFilter, "indexes"));
        edges.add(new Edge(cnPanelFilter, "include", cnRegionMatchFilter, "indexes"));
        edges.add(new Edge(cnRegionMatchFilter, "include", cnEventFilter, "indexes"));
        edges.add(new Edge(cnEventFilter, "include", cnSizeFilter, "indexes"));
        edges.add(new Edge(cnSizeFilter, "include", cnConfScoreFilter, "indexes"));
        edges.add(new Edge(cnConfScoreFilter, "include", cnWithSnpFilter, "indexes"));
        // The SNP input of cnWithSnpFilter comes directly from the splitter's SNP output, before
        // any SNP pipeline node has run.
        edges.add(new Edge(typeSplitterFilter, "SNP", cnWithSnpFilter, "indexesSNP"));
        // cnLinkedSampleFilter sees the SeqVar events that survive the SeqVar chain up to and
        // including the interest level node.
        edges.add(new Edge(seqVarInterestLevelFilterNode, "include", cnLinkedSampleFilter, "indexesSeqVar"));
        edges.add(new Edge(cnWithSnpFilter, "include", cnLinkedSampleFilter, "indexes"));
        edges.add(new Edge(typeSplitterFilter, "SNP", snpClassificationFilter, "indexes"));
        edges.add(new Edge(snpClassificationFilter, "include", snpPanelFilter, "indexes"));
        edges.add(new Edge(snpPanelFilter, "include", snpRegionMatchFilter, "indexes"));
        edges.add(new Edge(snpRegionMatchFilter, "include", snpEventFilter, "indexes"));
        edges.add(new Edge(snpEventFilter, "include", snpSizeFilter, "indexes"));
        edges.add(new Edge(snpSizeFilter, "include", snpWithCnFilter, "indexes"));
        // Likewise, snpWithCnFilter receives raw CN indexes from the splitter rather than the
        // output of the CN pipeline.
        edges.add(new Edge(typeSplitterFilter, "CN", snpWithCnFilter, "indexesCN"));
        edges.add(new Edge(snpWithCnFilter, "include",snpWithSeqVarFilter, "indexes"));
        // snpWithSeqVarFilter shares the same SeqVar source as cnLinkedSampleFilter: the output of
        // the interest level node.
        edges.add(new Edge(seqVarInterestLevelFilterNode, "include",snpWithSeqVarFilter, "indexesSeqVar"));
        edges.add(new Edge(typeSplitterFilter, "SeqVar", seqVarClinVarClassificationFilter, "indexes"));
        edges.add(new Edge(seqVarClinVarClassificationFilter, "include", seqVarClassificationFilter, "indexes"));
        edges.add(new Edge(seqVarClassificationFilter, "include", seqVarPanelFilter, "indexes"));
        edges.add(new Edge(seqVarPanelFilter, "include", seqVarRegionMatchFilter, "indexes"));
        edges.add(new Edge(seqVarRegionMatchFilter, "include", seqVarPopFreqQual, "indexes"));
        edges.add(new Edge(seqVarPopFreqQual, "include", seqVarTypeFilter, "indexes"));
        edges.add(new Edge(seqVarTypeFilter, "include", seqVarConsequenceFilter, "indexes"));
        edges.add(new Edge(seqVarConsequenceFilter, "include", seqVarZygosityFilterNode, "indexes"));
        edges.add(new Edge(seqVarZygosityFilterNode, "include", seqVarFrequencyFilter, "indexes"));
        edges.add(new Edge(seqVarFrequencyFilter, "include", seqVarInterestLevelFilterNode, "indexes"));
        edges.add(new Edge(seqVarInterestLevelFilterNode, "include", seqVarPredictorFilter, "indexes"));
        // The SeqVar pipeline uses CN results only up to the with-SNP stage, and the CN pipeline
        // uses SeqVar results only up to the interest level stage. Neither of those stages depends
        // on the other pipeline, so these cross edges form no cycle.
        edges.add(new Edge(cnWithSnpFilter, "include",seqVarCompoundFilter, "indexesCN"));
        edges.add(new Edge(seqVarPredictorFilter, "include", seqVarCompoundFilter, "indexes"));
        edges.add(new Edge(cnWithSnpFilter,"include", seqVarLinkedSampleFilter, "indexesCN"));
        edges.add(new Edge(seqVarCompoundFilter,"include", seqVarLinkedSampleFilter, "indexes"));

        // Structural variant (SV) Node Edges
        edges.add(new Edge(typeSplitterFilter, "SV", svVcfFilterTagFilter, "indexes"));
        edges.add(new Edge(svVcfFilterTagFilter, "include", svClassificationFilter, "indexes"));
        edges.add(new Edge(svClassificationFilter, "include", svPanelFilter, "indexes"));
        edges.add(new Edge(svPanelFilter, "include", svPcntBngFilter, "indexes"));
        edges.add(new Edge(svPcntBngFilter, "include", svEventFilter, "indexes"));
        edges.add(new Edge(svEventFilter, "include", svSizeFilter, "indexes"));
        edges.add(new Edge(svSizeFilter, "include", svVafFilter, "indexes"));

        // Merge the outputs of all pipelines
        edges.add(new Edge(cnLinkedSampleFilter, "include", mergeUnionNode, "input1"));
        edges.add(new Edge(snpWithSeqVarFilter, "include", mergeUnionNode, "input2"));
        edges.add(new Edge(seqVarLinkedSampleFilter, "include", mergeUnionNode, "input3"));
        edges.add(new Edge(svVafFilter, "include", mergeUnionNode, "input4"));
        // Evaluation feeds event indexes into the marked-event node and reads the merged set from
        // the union node's union port.
        ImmutableFilterGraph filterGraph = new ImmutableFilterGraph(allNodes, edges,
                new Edge.Endpoint(markedEventFilter, "indexes"), new Edge.Endpoint(mergeUnionNode, "union"));
        return filterGraph;
    }

    /**
     * Holds a single entry, so looking up any other identifier returns null.
     */
    private EnumMap<NodeIdentifier, EnumSet<NodeIdentifier>> constructNodeInactivationMap() {
        EnumMap<NodeIdentifier, EnumSet<NodeIdentifier>> inactivating2inactivated =
                new EnumMap<NodeIdentifier, EnumSet<NodeIdentifier>>(NodeIdentifier.class);

        // The linked sample node inactivates the zygosity and compound event nodes
        inactivating2inactivated.put(NodeIdentifier.SEQVAR_LINKED_SAMPLE,
                EnumSet.<NodeIdentifier>of(NodeIdentifier.SEQVAR_ZYGOSITY, NodeIdentifier.SEQVAR_COMPOUND_EVENT));
        return inactivating2inactivated;
    }

    /**
     * For the translated keys, the node's name is the translated text.
     */
    private void setNodeNames(Map<String, PipelineFilterNode> nodeMap) {

        for (Map.Entry<String, PipelineFilterNode> entry : nodeMap.entrySet()) {
            String name = entry.getKey();
            FilterNode node = entry.getValue();
            node.setName(name);
        }
    }

    /**
     * Builds a many-to-many index from preference name to nodes. One node may register under
     * several names, and one name may collect several nodes, so a single preference update reaches
     * all of them. It reads filterGraph, so constructGraph must already have run.
     */
    private void registerNodePreferences() {
        Iterator<FilterNode> nodeIterator = filterGraph.getNodes().iterator();
        while (nodeIterator.hasNext()) {
            FilterNode n = nodeIterator.next();
            if (n instanceof PreferenceControlledNode) {
                PreferenceControlledNode nodeWithPrefs = (PreferenceControlledNode) n;
                List<String> prefNames = nodeWithPrefs.getPreferenceNames();
                for (String name : prefNames) {
                    List<PreferenceControlledNode> nodeList = nodePreferences.get(name);
                    // The list for a name is created the first time any node registers that name.
                    if (nodeList == null) {
                        nodeList = new ArrayList<PreferenceControlledNode>();
                        nodePreferences.put(name, nodeList);
                    }
                    nodeList.add(nodeWithPrefs);
                }
            }
        }
    }

    /**
     * Requires nodesByIdentifier from constructGraph. Classification nodes of all four pipelines
     * form one group, the CN and SeqVar linked-sample nodes another, and the CN and SV VCF filter
     * tag nodes a third.
     */
    private void buildSettingsGroups(){
        settingsGroups = new HashMap<>();
        // Every member is mapped to the same Set instance, so getSettingsGroup on the CN
        // classification node, for example, returns the four-node classification set.
        mapNodesToGroup(settingsGroups, new HashSet<PipelineFilterNode>(){{
            add(nodesByIdentifier.get(NodeIdentifier.CN_CLASSIFICATION));
            add(nodesByIdentifier.get(NodeIdentifier.SNP_CLASSIFICATION));
            add(nodesByIdentifier.get(NodeIdentifier.SEQVAR_CLASSIFICATION));
            add(nodesByIdentifier.get(NodeIdentifier.SV_CLASSIFICATION));
        }});
        mapNodesToGroup(settingsGroups, new HashSet<PipelineFilterNode>(){{
            add(nodesByIdentifier.get(NodeIdentifier.CN_LINKED_SAMPLE));
            add(nodesByIdentifier.get(NodeIdentifier.SEQVAR_LINKED_SAMPLE));
        }});
         mapNodesToGroup(settingsGroups, new HashSet<PipelineFilterNode>(){{
            add(nodesByIdentifier.get(NodeIdentifier.CN_VCF_FILTER_TAG));
            add(nodesByIdentifier.get(NodeIdentifier.SV_VCF_FILTER_TAG));
        }});
        // Every other node forms a group of its own
        for(PipelineFilterNode node : nodesByIdentifier.values()){
            if(!settingsGroups.containsKey(node)){
                settingsGroups.put(node, Collections.singleton(node));
            }
        }
    }

    /**
     * Stores the same set object as the value for every member; a node already mapped would be
     * moved to the later group.
     */
    private void mapNodesToGroup(Map<PipelineFilterNode, Set<PipelineFilterNode>> nodeToGroup, Set<PipelineFilterNode> group){
        for(PipelineFilterNode node: group){
            nodeToGroup.put(node, group);
        }
    }

    /**
     * Returns null for nodes without an identifier, such as the marked-event, type splitter and
     * union nodes.
     */
    public Set<PipelineFilterNode> getSettingsGroup(PipelineFilterNode node){
        return settingsGroups.get(node);
    }

    public FilterGraph getGraph() {
        return filterGraph;
    }

    /**
     * Null for instances built by the no-argument constructor.
     */
    public EnumMap<NodeIdentifier, EnumSet<NodeIdentifier>> getNodeInactivationMap(){
        return nodeInactivationMap;
    }

    /**
     * Null for instances built by the no-argument constructor.
     */
    public InputCachingGraphEvaluator getEvaluator() {
        return graphEvaluator;
    }

    /**
     * The return type is the wider FilterSampleCallModel, while the stored field is a
     * SampleCallModel.
     */
    public FilterSampleCallModel getModel() {
        return model;
    }

    /**
     * Combines the CN, SNP and SeqVar lists into one set; SV nodes are returned only by
     * getSvPipelineNodes.
     */
    public Set<PipelineFilterNode> getAllPipelineNodes() {
        HashSet<PipelineFilterNode> allNodes = new HashSet<>();
        allNodes.addAll(getCNPipelineNodes());
        allNodes.addAll(getSNPPipelineNodes());
        allNodes.addAll(getSeqVarPipelineNodes());
        return allNodes;
    }

    /**
     * Returns a new list in pipeline order, so callers can change it without touching the internal
     * map.
     */
    public List<PipelineFilterNode> getCNPipelineNodes() {
        return new ArrayList<PipelineFilterNode>(cnNodes.values());
    }

    public List<PipelineFilterNode> getSNPPipelineNodes() {
        return new ArrayList<PipelineFilterNode>(snpNodes.values());
    }

    public List<PipelineFilterNode> getSeqVarPipelineNodes() {
        return new ArrayList<PipelineFilterNode>(seqVarNodes.values());
    }

    public List<PipelineFilterNode> getSvPipelineNodes() {
        return new ArrayList<>(svNodes.values());
    }

    /**
     * Returns the internal set itself, so changes made by a caller are visible to later callers.
     */
    public Set<PipelineFilterNode> getCNAffiliates() {
        return cnAffiliates;
    }

    public Set<PipelineFilterNode> getSnpAffiliates() {
        return snpAffiliates;
    }

    public Set<PipelineFilterNode> getSeqVarAffiliates() {
        return seqVarAffiliates;
    }

    public Set<PipelineFilterNode> getSvAffiliates() {
        return svAffiliates;
    }

    public TypeSplitterFilter getTypeSplitterFilter() {
        return typeSplitterFilter;
    }

    public CnConfScoreFilterNode getCnConfScoreFilter(){
        return cnConfScoreFilter;
    }

    public SeqVarLinkedSampleFilter getSeqVarLinkedSampleFilter() {
        return seqVarLinkedSampleFilter;
    }

    public SeqVarZygosityFilterNode getSeqVarZygosityFilterNode() {
        return seqVarZygosityFilterNode;
    }

    public CnLinkedSampleFilter getCnLinkedSampleFilter() {
        return cnLinkedSampleFilter;
    }

    public CnVcfFilterTagFilterNode getCnVcfTagFilter() {
        return cnVcfFilterTagFilter;
    }


    public SvPcntBngFilter getSvPcntBngFilter() {
        return svPcntBngFilter;
    }

    /**
     * Returns the internal map itself rather than a copy.
     */
    public EnumMap<NodeIdentifier, PipelineFilterNode> getNodeIdentifiers() {
        return nodesByIdentifier;
    }

    /**
     * Applies preferences in list order. Any preference other than the bypass one is routed by
     * name to the nodes registered for that name.
     */
    public void updateFilterFromPreferences(List<EventFilterPreference> prefs)
    {
        for(EventFilterPreference pref : prefs)
        {
            // A preference with this name is cast to BypassPreference, so it must be one; if the
            // list holds several, the last one wins.
            if("Node Bypass".equals(pref.getName())){
                BypassPreference bypassPreference = (BypassPreference)pref;
                EnumSet<NodeIdentifier> bypassedNodes = bypassPreference.getBypassedNodeIdentifiers();
                // Every identifier is reset, so the bypass set replaces the previous state rather
                // than adding to it. For example, a set holding only CN_SIZE bypasses that node
                // and clears bypass on the other 35.
                for(NodeIdentifier nodeIdentifier : NodeIdentifier.values()){
                    PipelineFilterNode node = nodesByIdentifier.get(nodeIdentifier);
                    node.setBypass(bypassedNodes.contains(nodeIdentifier));
                }
            } else {
                // Names that no node registered return null here and are ignored.
                List<PreferenceControlledNode> nodes = nodePreferences.get(pref.getName());
                if (nodes != null) {
                    for (PreferenceControlledNode n : nodes) {
                        n.setPreference(pref.getName(), pref);
                    }
                }
            }
        }
    }

    /**
     * 36 constants whose declaration order differs from pipeline order; for example, CN_PANEL
     * precedes CN_CLASSIFICATION and REGION_MATCH comes last. EnumMap iteration, as in
     * buildSettingsGroups, follows this declaration order.
     */
    public enum NodeIdentifier {
        CN_VCF_FILTER_TAG,
        CN_PANEL,
        CN_CLASSIFICATION,
        CN_EVENT_TYPE,
        CN_SIZE,
        CN_CONFIDENCE_SCORE,
        CN_WITH_SNP,
        CN_LINKED_SAMPLE,
        CN_REGION_MATCH,

        SNP_PANEL,
        SNP_CLASSIFICATION,
        SNP_EVENT_TYPE,
        SNP_SIZE,
        SNP_WITH_CN,
        SNP_WITH_SEQVAR,
        SNP_REGION_MATCH,

        SEQVAR_CLINVAR_CLASSIFICATION,
        SEQVAR_PANEL,
        SEQVAR_CLASSIFICATION,
        SEQVAR_POP_FREQ_AND_QUALITY,
        SEQVAR_EVENT_TYPE,
        SEQVAR_EVENT_CONSEQUENCE,
        SEQVAR_ZYGOSITY,
        SEQVAR_FREQUENCY,
        SEQVAR_INTEREST_LEVEL,
        SEQVAR_PREDICTOR,
        SEQVAR_COMPOUND_EVENT,
        SEQVAR_LINKED_SAMPLE,
        SEQVAR_REGION_MATCH,

        SV_VCF_FILTER_TAG,
        SV_CLASSIFICATION,
        SV_PANEL,
        SV_PCNT_BNG,
        SV_EVENT_TYPE,
        SV_SIZE,
        SV_VAF
    }
}
