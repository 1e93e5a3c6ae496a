/*
 * Builds the sample drill-down screen and links its data models, panels, tracks and actions
 * together. create() loads the sample, its linked family samples, preferences and region files
 * through a loader thread pool, and then starts probe loading. finish() depends on the fields that
 * create() sets, and uses them to build the call table, filters, tracks and side panels. Probe
 * calculation waits on a monitor until finish() signals that events are loaded, and finishProbes()
 * then pushes the probe-backed data into the views already built. In every per-sample list, index
 * 0 is the main sample and index s is linked sample s-1.
 */
package bd.nexus.view.cn.drilldown;

import bd.collections.genome.GenomeData;
import bd.common.io.UserMessageException;
import bd.common.util.BdExecutorUtils;
import bd.dbentities.EventConstants;
import bd.dbentities.S3Credentials;
import bd.dbentities.SampleTestType;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.SeqVarEvent;
import bd.dbentities.core.ResourceStore;
import bd.dbentities.io.iae.gson.IAEExclusionStrategy;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.dbentities.io.iae.gson.IAEWriter;
import bd.dbentities.io.ivg.IvgDataStream;
import bd.domainentities.core.CNEventClassificationModel;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.GenePanelDbData;
import bd.domainentities.core.GuidelineVariantDbRow;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Note;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.domainentities.core.SvData;
import bd.domainentities.core.UserPreferences;
import bd.domainentities.core.VariantDetailRegionSelectionConfig;
import bd.domainentities.newregions.RegionFile;
import bd.domainentities.query.DomainQueryClient;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.DNAProcessingType;
import bd.nexus.HrdProcessingAdapter;
import bd.nexus.ProcTypeInfo;
import bd.nexus.RegionManager;
import bd.nexus.RegionSymbolTracksByBuild;
import bd.nexus.SampleDataConverter;
import bd.nexus.SampleInfoImpl;
import bd.nexus.SeqVarEventsConverter$;
import bd.nexus.SvEventsConverter;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.customdata.CustomVcfTypeField;
import bd.nexus.admin.customdata.CustomVcfTypeTemplate;
import bd.nexus.admin.panels.CustomGenePanel;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.admin.vardetail.VariantDetailsRegionSelectionData;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.operations.hrd.HrdConfig;
import bd.nexus.operations.hrd.HrdProcessingParameters;
import bd.nexus.operations.hrd.HrdRegionsAndBreakpoints;
import bd.nexus.platform.NgsDataProvider;
import bd.nexus.platform.S3CapableNgsDataProvider;
import bd.nexus.platform.StaticNgsDataProvider$;
import bd.nexus.view.ConstitutionalGeneBaseInfo;
import bd.nexus.view.GeneBaseInfo;
import bd.nexus.view.OncologyGeneBaseInfo;
import bd.nexus.view.cn.RegionSearchService;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.ClassificationRuleProcessor;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.DeletedCallData;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;
import bd.nexus.view.cn.drilldown.callmodel.GenomeDataColumn;
import bd.nexus.view.cn.drilldown.callmodel.InheritanceCommentsDataColumn;
import bd.nexus.view.cn.drilldown.callmodel.ParentOfOriginDataColumn;
import bd.nexus.view.cn.drilldown.callmodel.RuleDispatcher;
import bd.nexus.view.cn.drilldown.callmodel.RuleProcessor;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallData;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallListSelectionModel;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModelColumnManager;
import bd.nexus.view.cn.drilldown.callmodel.SimilarCasesDataColumn;
import bd.nexus.view.cn.drilldown.callmodel.VariantInterpretationColumn;
import bd.nexus.view.cn.drilldown.coordination.FilterController;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterCoordinator;
import bd.nexus.view.cn.drilldown.cram.UiCramRefManager;
import bd.nexus.view.cn.drilldown.dataloading.LoadSampleDataFutures;
import bd.nexus.view.cn.drilldown.dataloading.LoaderThreadPool;
import bd.nexus.view.cn.drilldown.dataloading.SampleVGs;
import bd.nexus.view.cn.drilldown.elements.BAMCoverageCache;
import bd.nexus.view.cn.drilldown.elements.BAMEntireDepthBins;
import bd.nexus.view.cn.drilldown.elements.BAMLocalFileSelector;
import bd.nexus.view.cn.drilldown.elements.OgmBamInfoForTracks;
import bd.nexus.view.cn.drilldown.elements.SequenceTrackCache;
import bd.nexus.view.cn.drilldown.filter.LinkedCNFilterCalculator;
import bd.nexus.view.cn.drilldown.filter.LinkedInheritanceFilter;
import bd.nexus.view.cn.drilldown.filter.LinkedSeqVarFilterCalculator;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarZygosityFilterNode;
import bd.nexus.view.cn.drilldown.genomeview.GenomeViewPanel;
import bd.nexus.view.cn.drilldown.hrd.HrdKaryotypePanel;
import bd.nexus.view.cn.drilldown.hrd.HrdKaryotypeTopPanel;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewAction;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewController;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.lockedit.StageSemaphore;
import bd.nexus.view.cn.drilldown.parentalanalysis.LinkedBafThresholds;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginBafThresholds;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginCalculator;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginCalculatorWrapper;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginUserInteraction;
import bd.nexus.view.cn.drilldown.parentalanalysis.TrioAnalysisBafThresholds;
import bd.nexus.view.cn.drilldown.parentalanalysis.UpdAnalysis;
import bd.nexus.view.cn.drilldown.parentalanalysis.VerifyParents;
import bd.nexus.view.cn.drilldown.parentalanalysis.VerifyParentsResult;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarAddDialog;
import bd.nexus.view.cn.drilldown.sidepanel.GenePanelsSidePanel;
import bd.nexus.view.cn.drilldown.sidepanel.GuidelineVarsAuditModel;
import bd.nexus.view.cn.drilldown.sidepanel.GuidelineVarsRowData;
import bd.nexus.view.cn.drilldown.sidepanel.GuidelineVarsSidePanel;
import bd.nexus.view.cn.drilldown.sidepanel.GuidelineVarsTableData;
import bd.nexus.view.cn.drilldown.sidepanel.PhenotypePanelSampleInfoListener;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelControlInterface;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelController;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelsView;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelAllEventsEvaluator;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelFilteredEvaluator;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelsModel;
import bd.nexus.view.cn.drilldown.sv.circle.SvCirclePlotPanel;
import bd.nexus.view.cn.drilldown.sv.circle.SvCirclePlotTopPanel;
import bd.nexus.view.cn.drilldown.table.TableController;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.cn.drilldown.tracks.AbstractRegionTrack;
import bd.nexus.view.cn.drilldown.tracks.BAMTracksCreator;
import bd.nexus.view.cn.drilldown.tracks.CNEventTrack;
import bd.nexus.view.cn.drilldown.tracks.CallIndexCache;
import bd.nexus.view.cn.drilldown.tracks.GeneTranscriptTrack;
import bd.nexus.view.cn.drilldown.tracks.KBRegionTrack;
import bd.nexus.view.cn.drilldown.tracks.NgsBamDepthTrack;
import bd.nexus.view.cn.drilldown.tracks.NgsBamReadsTrack;
import bd.nexus.view.cn.drilldown.tracks.OgmBamDepthTrack;
import bd.nexus.view.cn.drilldown.tracks.OgmBamReadsTrack;
import bd.nexus.view.cn.drilldown.tracks.RegionTrack;
import bd.nexus.view.cn.drilldown.tracks.SeqVarTrack;
import bd.nexus.view.cn.drilldown.tracks.SequenceTrack;
import bd.nexus.view.cn.drilldown.tracks.SvEventTrack;
import bd.nexus.view.cn.drilldown.tracks.ZygosityEventTrack;
import bd.nexus.view.cn.drilldown.variantdetails.AddReferenceToSampleSubmitter;
import bd.nexus.view.cn.drilldown.variantdetails.VariantDetailsPanel;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.cn.preftree.PrefTreeStorageMatrix;
import bd.nexus.view.cn.preftree.PreferencesWindow;
import bd.nexus.view.cn.preftree.TablePrefTree;
import bd.nexus.view.cn.preftree.TracksPrefTree;
import bd.nexus.view.dialog.JfxSwingModal;
import bd.nexus.view.dialog.JfxSwingModalApriori;
import bd.nexus.view.preferences.PrefChangeCategory;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.PrefStorageScope;
import bd.nexus.view.preferences.UserDefinedIdentifier;
import bd.nexus.view.preferences.filterui.EventFilterSidePanel;
import bd.nexus.view.preferences.track.KbRegionTrackPreference;
import bd.nexus.view.preferences.track.TrackPreferenceValue;
import bd.nexus.view.profileview.AbstractGlobalSimilaritySettingMenu;
import bd.nexus.view.profileview.GlobalSimilarityPopup;
import bd.nexus.view.profileview.ProfileLinkHandler;
import bd.nexus.view.profileview.SampleReviewGlobalSimilaritySettingMenu;
import bd.nexus.view.profileview.loading.ProfileSampleData;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.nexus.view.sv.callmodel.SvSampleCallData;
import bd.nexus.view.track.BAMTrackView;
import bd.nexus.view.track.ChromosomeSelectionListener;
import bd.nexus.view.track.PlotTrackState;
import bd.nexus.view.track.ToggleButton;
import bd.nexus.view.track.TrackView;
import bd.nexus.view.track.TrackViewGroup;
import bd.nexus.view.track.TrackViewListener;
import bd.nexus.view.track.Trax;
import bd.nexus.view.track.ViewerPanelTrackView;
import bd.uiutil.AsyncCalculation;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.UIResources;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegateAddReference;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.CanonicalGeneTranscriptData;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.SwallowException;
import legacy.bd.nexus.CNBehaviors;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.AnnotatedRegions;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;
import legacy.bd.nexus.ui.sampledrilldown.VerticalChromIdeogramZoomTool;
import legacy.bd.ui.continuous.ViewCoordinator;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.tool.SelectionTool;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;

import org.jdesktop.swingx.table.TableColumnExt;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import scala.Option;
import scala.Tuple2;
import scala.collection.Iterator;
import scala.collection.JavaConversions;
import scala.collection.Seq;

/**
 * Initialize and link together the UI elements for a sample drill down
 */
public abstract class SampleDrillDownViewCreator {

    /**
     * Should the application attempt to load the probes tracks?
     */
    private static final boolean LOAD_PROBE_TRACKS = true;

    /** Something that Swing dialog box boxes can use to take place in the parent window's coordinate space */
    private final JComponent parentComponent;

    /** Listener used for updating state */
    private PrefTree.PreferencesListener tableListener;
    /**
     * Registered on the preference tree in finish(). When track preferences change, it reapplies
     * the track layout, the probe visualization and the called event size to the views.
     */
    private PrefTree.PreferencesListener tracksListener;

    /**
     * Built in finish() over the filtered row sorter, the call index cache and the shared
     * selection model. finish() later gives it the track browser, overview, chromosome panel and
     * ideogram zoom tool as update receivers.
     */
    private TracksController tracksController;

    /**
     * Created in finish() with call data built from whatever probe data exists at that moment.
     * finishProbes() replaces that data through setData once the probes are loaded.
     */
    private CallDataController callDataController;

    /**
     * The call table model taken from callDataController. initModelData attaches the extra
     * columns, and finish() sets the region count data on it near its end.
     */
    private SampleCallModel sampleCallModel;

    /** CNV regions shown in the DGV track */
    private ValuedGenome<AnnotatedRegions.RegionData> cnvRegions;

    /**
     * Thread pool used for loading the sample data
     */
    private final LoaderThreadPool loaderPool = new LoaderThreadPool(BdExecutorUtils.threadPool);

    /** Sample info. Depends on {@link #processingType}. */
    private SampleInfo sampleInfo;

    /* Used for the file and DNA processing types */
    private ProcTypeInfo processingType = ProcTypeInfo.empty();

    /**
     * Provides the project data used to find linked samples, and is asked to unstage the sample at
     * the end of a save.
     */
    private Project project;
    /**
     * Only handed on to MatchingSampleCountDataManager in finish().
     */
    private DomainQueryClient domainQueryClient;
    private final Sample sample;
    /**
     * Built in doCreate from three sources: the per-user named views, the per-sample-type-per-user
     * map and the per-sample map. The PrefTree created in finish() reads it.
     */
    private PrefTreeStorageMatrix samplePrefs;
    /**
     * Resolved at the start of doCreate from org and build. The later loading steps and every view
     * constructor read it.
     */
    private OrganismInfo organism;
    private OverviewPanel overviewPanel;
    private ViewerPanel chromPanel;
    private GenomeViewPanel genomeViewPanel;
    private ChromosomeViewPanel chromosomeViewPanel;
    /**
     * Assigned only when addEventTracks adds the main sample's probe track, which is why
     * finishProbes checks it for null before use.
     */
    private LrCnController lrCnController;
    private EventFilterSidePanel filterSidePanel;
    private GenePanelsSidePanel panelSidePanel;
    private GuidelineVarsSidePanel guidelineVarsSidePanel;
    /**
     * Created in finish() and closed by verifyOnClose.
     */
    private PhenotypePanelSampleInfoListener phenotypePanelChanger;
    private PanelsModel panelsModel;
    private GuidelineVarsTableData guidelineData;
    private Notes guidelineAudits;
    private SelectableTablePanel tableViewPanel;
    private CanonicalGeneTranscriptData canonicalGeneTranscriptData;
    /**
     * Java view of the user's preferred gene transcripts, handed to the gene transcript track.
     */
    private Map<String, String> userSelectedGeneTranscripts;
    private RegionSearchService regionSearchService;
    /**
     * Main-sample probe plot data. If probes have not arrived, finish() fills it with empty plot
     * data; setProbesAndCalculate later overwrites it with the loaded data.
     */
    private SamplePlotData plotData;
    private final SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler;
    private final ProfileLinkHandler profileLinkHandler;
    private Action onCloseAction;
    private Action onLogoutAction;
    /**
     * Passed on to SampleReviewController in doCreate.
     */
    private Action reloadSampleAction;

    /**
     * Built in setUpTraxViewPanel. It is enabled only while the user can edit events and the
     * shared selection is non-empty.
     */
    private Action deleteRowsAction;
    /**
     * Built in setUpTraxViewPanel; it opens SeqVarAddDialog over the current SeqVar positions.
     */
    private Action addSeqVarEventAction;
    private ExportTableAction exportTableAction;
    private ExportMarkedEventsAggAction reportSelectAggAction;

    private Action globalSimilarityAction;
    private AbstractGlobalSimilaritySettingMenu globalSimilarityMenu;
    /**
     * Profiles for the global similarity menu; an empty list for test types other than oncology.
     */
    private List<OncologyProfileEntry> listApprovedProfiles;

    /**
     * Loaded in doCreate. It holds the edit privileges and the persistence state: updateWorkflow
     * sets that state and verifyOnClose checks it.
     */
    private SampleReviewPrivilegesState lockEditPrivs;
    private SampleReviewController sampleReviewController;

    /**
     * Relationship meanings used both to find linked samples and to interpret the main sample's
     * own relationship.
     */
    private Map<String, LinkedRelationship> relationshipMeanings;
    private RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks;
    /**
     * Similar-case counts. They are reset and reloaded when similarity options change, and
     * SampleReviewController and the variant details panel listen to them.
     */
    private MatchingSampleCountDataManager matchManager;

    /**
     * Created in finish(). It receives the HRD processing adapter when probe processing produces
     * one.
     */
    private PersistenceManager persistenceManager;
    /**
     * Created by initModelData only for a proband with a linked parent, and null otherwise.
     * finishProbes hands it the parental verification and calculator results.
     */
    private ParentOfOriginUserInteraction poui;
    private InheritanceCommentsDataColumn inheritanceCommentsDataColumn;
    /**
     * Chosen in doCreate only when some sample has BAM data. It is S3-capable when the user has S3
     * credentials and the static provider otherwise, and null when no BAM data is loaded.
     */
    private NgsDataProvider ngsDataProvider;
    /**
     * Built in doCreate from the sample's HRD data and chromosome names, and folded into the
     * sample info in finish().
     */
    private HrdRegionsAndBreakpoints hrdRegionsAndBreakpoints;

    /**
     * Shared by every KB region track built in setUpTraxViewPanel.
     */
    private PubMedInfoEditorDelegate pubMedInfoEditorDelegateAddReference;
    /**
     * Passed, together with build, to the organism lookup in doCreate and to the variant-details
     * region configuration.
     */
    String org;
    private String build;
    private SimilarCasesOptions similarCasesOptions;

    private final SampleTypeModel sampleTypeModel;

    /**
     * Set by addSeqVarEvent and cleared by saveSeqVarPositions. An unstage writes the SeqVar
     * positions file only while this flag is set.
     */
    private boolean isSeqVarPositionsModified = false;

    /**
     * The stored region selection merged with the build's defaults, loaded at the end of doCreate.
     */
    private VariantDetailsRegionSelectionData varDetRegions = null;

    /**
     * Genome-wide call collections (CN, SNP, SeqVar, SV and deleted calls) built in doCreate from
     * the loading futures. addSeqVarEvent changes it, and tracks, panels and persistence read
     * calls from it.
     */
    private bd.nexus.view.cn.drilldown.dataloading.SampleVGs sampleVG = null;

    /**
     * SV call data for the sample.
     */
    private bd.nexus.view.sv.callmodel.SvSampleCallData svCallData = null;

    /**
     * copy probe copy-number representation (precomputed background for tracks)
     */
    private ValuedGenome<Double> cnSegmentsVG = null;

    /**
     * copy probe BAF representation (precomputed background for tracks)
     */
    private ValuedGenome<Double> snpSegmentsVG = null;

    /** collection of request-binned BAM coverage data for tracks */
    private BAMEntireDepthBins bamEntireDepthBins = null;

    /**
     * OGM track data for the main sample; when it is null, no OGM tracks are built.
     */
    private OgmBamInfoForTracks ogmBamInfoForTracks = null;

    /** A series of zygosity thresholds used when scoring events. */
    private Map<String, String> zygosityThresholds = null;

    /**
     * The main sample's DNA data, fetched in doCreate and used for probe loading and UPD state.
     */
    private DNASampleData dnaSampleData;

    private HPOAccessor hpoAccessor;

    /** If this sample has a relationship to another sample, describe that relationship */
    private LinkedRelationship mainSampleLinkedRelationship = null;

    /**
     * Linked family samples found in doCreate. Element i lines up with index i+1 of every
     * per-sample future list and of the loaded probe data list.
     */
    private java.util.List<LinkedSampleCreator> linkedSamples = null;

    /**
     * Created only for a proband with a linked parent. It is set back to null once probe
     * processing finishes or fails, and while it is null linked CN filtering is skipped.
     */
    private LinkedCNFilterCalculator linkedCNFilterCalculator = null;

    /**
     * Same life cycle as linkedCNFilterCalculator, but for SeqVar calls. finish() also tells the
     * filter side panel whether it exists.
     */
    private LinkedSeqVarFilterCalculator linkedSeqVarFilterCalculator = null;

    /**
     * Temporary structure to keep track of SeqVar candidate positions to send to Verify Parents calculation.
     */
    private HashMap<String, List<IAEPosition>> seqVarPositionsForVerifyParents = new HashMap<>();

    /**
     * Orders SeqVar regions; addSeqVarEvent uses it to find the slot for a new variant.
     */
    private final IAEVariant.ValuedRegionComparator seqVarValuedRegionComparator = new IAEVariant.ValuedRegionComparator();

    /**
     * Total copy number per region from the copy-number future. When it is null, initModelData
     * adds no total CN column.
     */
    private ValuedGenome<Double> oschpTotalCN;

    /**
     * Oncology or constitutional gene info, chosen by test type in finish().
     */
    private GeneBaseInfo geneBaseInfo;

    /**
     * Replaced in doCreate by the user's default region base preference when one exists, and later
     * passed to the SV track.
     */
    private String defaultRegionBase = "";

    /**
     * Region files for the organism's species and build. Each one gets a region track and a region
     * count column.
     */
    private RegionFile[] regionLists;

    /**
     * Holds only the region files named in SeqVarZygosityFilterNode.RELEVANT_REGIONS. They are
     * loaded synchronously in doCreate and given to the call model in finish().
     */
    private Map<String, ValuedGenome<RegionManager.RegionValue>> regionData = new HashMap<>();

    /**
     * Custom VCF INFO fields for the sample type's SNV data type. Each becomes a table column and
     * is also given to the PrefTree.
     */
    private List<CustomVcfTypeField> seqvarCustomFields;

    private boolean tableSelectionEnabled = true;

    /** allows other threads to wait until events have been fully loaded from the database */
    private final Object eventsLoadedMonitor = new Object();
    /** If false, wait until events have been loaded */
    private boolean eventsLoaded = false;

    private boolean DISABLE_SAVE = false;

    /** Region background color to indicate region is "active" */
    static final Color REGION_VISIBLE_COLOR = new Color(0.87f, 0.87f, 0.87f);

    public static final ImageIcon plusIcon = UIResources.loadIcon("plus.png");

    public static final ImageIcon minusIcon = UIResources.loadIcon("minus.png");

    static final ImageIcon leftArrowIcon = UIResources.loadIcon("left-arrow-back.png");

    static final ImageIcon downArrowIcon = UIResources.loadIcon("down-arrow-close.png");

    static final ImageIcon rightArrowIconWhite = UIResources.loadIcon("right-arrow-open-white.png");

    private SelectableTablePanel st;

    /** selection model shared between table and chromosome view and trax view.*/
    private SampleCallListSelectionModel sharedSelectionModel;

    /**
     * Built in finish(). It feeds ModelFilterCoordinator, the filter side panel, the export action
     * and the SampleReviewController actions.
     */
    private bd.nexus.view.cn.drilldown.coordination.FilterController filterController;

    /**
     * Gene panel coordinator. It registers SampleReviewController, the side panel and its
     * sub-views as views, and the side panel, its sub-controls and the phenotype listener as
     * control handlers.
     */
    private GenePanelController panelController;

    /**
     * Null until finish() builds it. finishProbes skips its moving-average refresh while it is
     * null.
     */
    private PrefTree prefs;

    /**
     * Disposed in verifyOnClose.
     */
    private PreferencesWindow prefWindow;

    private TablePrefTree tablePrefUI;
    /**
     * True while a call-shading update is already queued on the EDT; see updateCallShading.
     */
    private boolean invalidatedCallShading = false;

    /**
     * The same coalescing flag as invalidatedCallShading, for zygosity shading.
     */
    private boolean invalidatedZygosityShading = false;

    private static final float dashes[] = { 2 , 2 };
    /**
     * Width 1, butt caps, miter joins, miter limit 1, and alternating 2-unit dashes and gaps
     * starting at phase 0.
     */
    public static final Stroke dashedStroke = new BasicStroke(1, 0, 0, 1, dashes, 0);

    /**
     * The track browser built in finish(). isServerAccessEnabledForEventTracks reports false while
     * it is null.
     */
    Trax trax;

    VariantDetailsPanel variantDetailsPanel;

    private SvCirclePlotTopPanel svCirclePlotTopPanel;

    private SvCirclePlotPanel svCirclePlotPanel;

    /**
     * Both HRD panels stay null unless the sample info reports HRD regions and breakpoints.
     */
    private HrdKaryotypePanel hrdKaryotypePanel;

    private HrdKaryotypeTopPanel hrdKaryotypeTopPanel;

    /**
     * Kept so that verifyOnClose can detach the variant details panel from the shared selection
     * model.
     */
    private ListSelectionListener selectionListenerForVariantDetails;
    /**
     * Incremented for each queued region selection so that only the newest one is applied; see
     * updateRegionSelection.
     */
    private int selectionCount = 0;

    /**
     * Looked up on every call instead of being cached in a field.
     */
    private static Logger logger() {
        return Logger.getLogger(SampleDrillDownViewCreator.class.getName());
    }

    /** Get the sample object invoked by the constructor */
    public Sample getSample() {
        return sample;
    }

    /** Get an action that should be called when the sample is ready to close */
    public Action getOnCloseAction() {
        return onCloseAction;
    }

    /** Get an action that should be called when the user should log out */
    public Action getOnLogoutAction() {
        return onLogoutAction;
    }

    /**
     * Tells the {@link LoaderThreadPool} to shutdown. In-progress calculations or loading actions will be skipped.
     * This should be run in a new thread to avoid latency in the Swing EDT.
     */
    public void stopLoading() {
        new BdProgresslessWorker<Integer>() {
            @Override
            protected Integer build() {

                loaderPool.stopLoading();
                return 0;
            }
        }.start();
    }

    public ViewerPanel getChromPanel() {
        return chromPanel;
    }

    public SampleDrillDownWindow.SampleLinkHandler getSampleLinkHandler() {
        return sampleLinkHandler;
    }

    public ProfileLinkHandler getProfileLinkHandler() {
        return profileLinkHandler;
    }

    /** Returns true if events can be locked, edit the table and click the "Save" button */
    public boolean areEventsEditable() {
        Action stopEditingAction = sampleReviewController.getStopEditingAction();
        // The stopEditingAction knows if the sample is existing or not and if it can be saved
        return stopEditingAction.isEnabled() && lockEditPrivs.canEditEvents();
    }

    public SimilarCasesOptions getSimilarCasesOptions() {
        return similarCasesOptions;
    }

    @SuppressWarnings("WeakerAccess")
    public SampleReviewController getSampleReviewController() {
        return sampleReviewController;
    }

    /** The sample must not be null */
    public SampleDrillDownViewCreator(JComponent parentComponent, Project project, HPOAccessor hpoAcc, DomainQueryClient domainQueryClient, Sample sample,
                                      String org, String build, SampleTypeModel sampleTypeModel, Action reloadSampleAction, SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler,
                                      ProfileLinkHandler profileLinkHandler, Map<String, LinkedRelationship> relationshipMeanings, @NotNull RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks) {
        // Only records references. Nothing loads until create() runs, and finish() builds the
        // views afterwards.
        if (sample == null) {
            throw new IllegalArgumentException("Sample may not be null");
        }
        this.parentComponent = parentComponent;
        this.project = project;
        hpoAccessor = hpoAcc;
        this.domainQueryClient = domainQueryClient;
        this.sample = sample;
        this.sampleTypeModel = sampleTypeModel;
        this.reloadSampleAction = reloadSampleAction;
        this.sampleLinkHandler = sampleLinkHandler;
        this.profileLinkHandler = profileLinkHandler;
        this.org = org;
        this.build = build;
        this.relationshipMeanings = relationshipMeanings;
        this.regionSymbolTracks = regionSymbolTracks;
    }

    /**
     * Routes probe loading jobs into the loader pool, which stopLoading can shut down.
     */
    private <T> Future<T> submit(Callable<T> caller) {
        return loaderPool.submit(caller);
    }

    /** Return the organism info for the sample. Null until loading has set it */
    public OrganismInfo getOrganism() {
        return organism;
    }

    void setOrganism(OrganismInfo organism) {
        this.organism = organism;
    }

    /** Return plot data for the sample */
    public SamplePlotData getPlotData() {
        return plotData;
    }

    /**
     * Runs the non-UI initialization and starts the background probe loading.
     *
     * @throws InterruptedException when the thread is interrupted
     * @throws ExecutionException an underlying exception causes an error during loading
     */
    public void create() throws InterruptedException, ExecutionException {
        // Return early, since the load has been canceled by loaderPool
        if (loaderPool.isStopped()) {
            return;
        }

        // Cancelled futures and rejected submissions end creation without an error. Interruption
        // and execution failures still reach the caller.
        try {
            doCreate();
        } catch (CancellationException | RejectedExecutionException e) {
            // DO NOTHING
        }
    }

    /** Is this a proband sample with a linked parent sample name */
    private boolean isProbandSampleWithLinkedParent() {
        // Reads linkedSamples, so the result is only meaningful after doCreate has set that field.
        // A proband whose links are neither FATHER nor MOTHER yields false.
        return LinkedRelationship.PROBAND.equals(mainSampleLinkedRelationship)
                && hasParentRelation(linkedSamples);
    }

    /**
     * Returns true at the first FATHER or MOTHER link, and false for an empty list.
     */
    private boolean hasParentRelation(List<LinkedSampleCreator> linkedSamples) {
        for (LinkedSampleCreator ls : linkedSamples) {
            if (ls.getRelationship() == LinkedRelationship.FATHER || ls.getRelationship() == LinkedRelationship.MOTHER) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the events and populate the data model for the window.
     *
     * As a side-effect, this method sets up a number of fields.
     *
     * @throws InterruptedException when the thread is interrupted
     * @throws ExecutionException an underlying exception causes an error during loading
     */
    private void doCreate() throws InterruptedException, ExecutionException {

        //at this point we just create a base behavior that doesn't rely on OrganismInfo
        ProgramSpecificBehaviors.setBehavior(new CNBehaviors());
        new DisplayOptions();
        // Resolves organism details for the sample's org and build from the user's resource store,
        // following the sample type's chrM setting.
        OrganismInfo organism = SimpleOrganismInfo.getOrganismInfo(org, build,
            NexusUser.user().resourceStore(), sampleTypeModel.getIncludeChrM(), true);

        sample.dnaData();

        setOrganism(organism);
        // HRD regions are derived here, before any view exists, because finish() folds them into
        // the sample info.
        hrdRegionsAndBreakpoints = HrdRegionsAndBreakpoints.createHrdRegionsAndBreakpoints(sample.dnaData().hrdData(), organism.chromosomeNames());

        // Privileges must exist before the SampleReviewController is built, because it takes them
        // as a constructor argument.
        lockEditPrivs = SampleReviewPrivilegesState.loadPrivs(this.parentComponent, NexusUser.user().retrievePrivileges(),
            project, sample, sampleTypeModel, NexusUser.user().name(), NexusUser.hostName());
        sampleReviewController = new SampleReviewController(NexusUser.user().name(), this.sampleTypeModel, this.sample, this.project, this.lockEditPrivs,
            this.reloadSampleAction);

        dnaSampleData = sample.dnaData();

        // Linked family samples are looked up from the project data using the relationship
        // meanings.
        linkedSamples = LinkedSampleCreator.findLinkedSamples(this.project.data(), this.sample, this.relationshipMeanings);
        // The main sample plus each linked sample; a proband with both parents linked gives 3.
        int nTotalSamples = 1 + this.linkedSamples.size();

        mainSampleLinkedRelationship = LinkedSampleCreator.interpretRelationshipDescription(this.sample, this.relationshipMeanings);

        // Linked filtering is set up only for a proband with a father or mother linked. Otherwise
        // both calculators stay null, and the later steps that check them skip linked filtering.
        if (isProbandSampleWithLinkedParent()) {
            if (linkedCNFilterCalculator == null)
                linkedCNFilterCalculator = new LinkedCNFilterCalculator();
            if (linkedSeqVarFilterCalculator == null)
                linkedSeqVarFilterCalculator = new LinkedSeqVarFilterCalculator();
        }

        canonicalGeneTranscriptData = organism.getGeneCanonicalTranscript();

        userSelectedGeneTranscripts = JavaConversions.asJavaMap(NexusUser.user().retrievePreferredGeneTranscripts());

        regionSearchService = new RegionSearchService(organism);

        // All per-sample loads are submitted to the pool together, and the loops below collect
        // them in sample order.
        LoadSampleDataFutures futures = new LoadSampleDataFutures(sample, linkedSamples);
        futures.submitAll(loaderPool, sampleTypeModel, organism);

        /* collect the Processing types */

        for (int s = 0; s < nTotalSamples; s++) {
            // A null future means no processing-type load was submitted for that sample, so the
            // empty type is kept.
            Future<ProcTypeInfo> procTypeFut = futures.getProcTypeFuts().get(s);
            ProcTypeInfo procType = ProcTypeInfo.empty();

            if (procTypeFut != null) {
                procType = procTypeFut.get();
            }

            // Slot 0 is the main sample and slot s is linked sample s-1. With two linked samples,
            // s=2 updates linkedSamples.get(1).
            if (s == 0) {
                this.processingType = procType;
            }
            else {
                linkedSamples.get(s - 1).setFileProcessingType(procType.fileProcType);
                linkedSamples.get(s - 1).setDnaProcessingType(procType.dnaProcType);
            }
        }

        // Builds the genome-wide call collections from the CN, SNP, SeqVar and SV futures, in that
        // order.
        sampleVG = new bd.nexus.view.cn.drilldown.dataloading.SampleVGs(sample, this.linkedSamples, this.mainSampleLinkedRelationship, this.organism, logger());
        sampleVG.processCnData(futures, linkedCNFilterCalculator);
        sampleVG.processSnpData(futures);
        // Also receives seqVarPositionsForVerifyParents. runParentalVerification later reads that
        // map by linked sample name and then drops it.
        sampleVG.processSeqVarData(futures, linkedSeqVarFilterCalculator, seqVarValuedRegionComparator, seqVarPositionsForVerifyParents);
        sampleVG.processSvData(futures);

        // Main-sample depth bins go to the field and linked-sample bins go to their creators. Any
        // failure is logged and rethrown, which aborts creation.
        for (int s = 0; s < nTotalSamples; s++) {
            Future<BAMEntireDepthBins> bamDepthFut = futures.getBamDepthFuts().get(s);
            if (bamDepthFut != null) {
                try {
                    BAMEntireDepthBins readDepth = bamDepthFut.get();
                    logger().fine("READ_DEPTH success");
                    if (s == 0)
                        bamEntireDepthBins = readDepth;
                    else
                        linkedSamples.get(s - 1).setBamData(readDepth);
                }
                catch (Exception e) {
                    logger().fine("READ_DEPTH exception is " + e);
                    throw e;
                }
            }
        }

        // The NGS data provider is needed only when some sample has BAM data; otherwise the field
        // stays null.
        if (isAnyBamDataLoaded()) {
            final Option<bd.dbentities.S3Credentials> s3CredentialsOption = NexusUser.user().queryClient().queryS3Credentials();
            // With S3 credentials, the provider reads through a static AWS credentials provider
            // built from the stored id and key. Without them, the shared static provider is used.
            if (s3CredentialsOption.isDefined()) {
                final bd.dbentities.S3Credentials s3Credentials = s3CredentialsOption.get();
                ngsDataProvider = new bd.nexus.platform.S3CapableNgsDataProvider(
                    new com.amazonaws.auth.AWSStaticCredentialsProvider(
                        new com.amazonaws.auth.BasicAWSCredentials(s3Credentials.id(), s3Credentials.key())));
            }
            else {
                ngsDataProvider = bd.nexus.platform.StaticNgsDataProvider$.MODULE$;
            }
        }

        // OGM track data follows the same slot rule and failure handling as the BAM depth loop
        // above.
        for (int s = 0; s < nTotalSamples; s++) {
            Future<OgmBamInfoForTracks> ogmBamTracksFut = futures.getOgmBamTracksFuts().get(s);
            if (ogmBamTracksFut != null) {
                try {
                    OgmBamInfoForTracks ogmBamTracks = ogmBamTracksFut.get();
                    logger().fine("OGM_BAM_TRACKS success");
                    if (s == 0)
                        ogmBamInfoForTracks = ogmBamTracks;
                    else
                        linkedSamples.get(s - 1).setOgmBamInfoForTracks(ogmBamTracks);
                }
                catch (Exception e) {
                    logger().fine("OGM_BAM_TRACKS exception is " + e);
                    throw e;
                }
            }
        }

        // Deleted-call collections are built after the live call collections.
        sampleVG.processDeletedVGs(futures, organism);

        // Preference sources, each copied into a mutable map: the user's named views, the user's
        // settings for this sample type, and the settings stored with the sample itself.
        Map<String, scala.collection.immutable.Map<String, String>> userSamplePrefs = new HashMap<>(JavaConversions.asJavaMap(NexusUser.user().retrieveUserReviewPreferences()));
        Map<String, String> userSampleTypePrefs = new HashMap<>(JavaConversions.asJavaMap(NexusUser.user().retrieveReviewPreferences(sample.sampleType())));
        Map<String, String> allUserSamplePrefs = new HashMap<>(JavaConversions.asJavaMap(sample.dnaData().retrieveReviewPreferences()));
        // The view the user last selected for this sample, if one was stored.
        Option<String> loadedPrevSelectedPrefScope = NexusUser.user().retrieveSelectedView(sample.name());

        this.samplePrefs = new PrefTreeStorageMatrix(sampleTypeModel);

        // Each named view becomes a user-defined identifier in the storage matrix.
        for (String identifier : userSamplePrefs.keySet()) {
            Map<String, String> prefs = new HashMap<>(JavaConversions.asJavaMap(userSamplePrefs.get(identifier)));

            samplePrefs.add(new UserDefinedIdentifier(identifier), prefs);
        }

        samplePrefs.add(PrefStorageScope.getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE_TYPE_PER_USER), userSampleTypePrefs);
        samplePrefs.add(PrefStorageScope.getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE), allUserSamplePrefs);

        // Starts in the previously selected view when one was stored, and otherwise in the
        // matrix's best initial setting.
        if (loadedPrevSelectedPrefScope.isDefined()) {
            samplePrefs.setLoadedPrevScope(loadedPrevSelectedPrefScope.get());
        }
        else {
            samplePrefs.setLoadedPrevScope(samplePrefs.getBestInitialSetting().getDisplayLabel());
        }

        samplePrefs.setWarnSetting(NexusUser.user().retrievePrefsChangedWarnPreference());

        // Region files for the organism's species and build. finish() and setUpTraxViewPanel turn
        // each one into a track and a column.
        regionLists = RegionManager.getInstance().getRegionFiles(organism.species(), organism.build());
        seqvarCustomFields = CustomVcfTypeTemplate.loadFieldParams(sampleTypeModel.getSNVDataType(), NexusUser.user().systemDataStore());

        // Only the region files that the zygosity filter names as relevant are loaded here,
        // synchronously, for the call model's region counts.
        for (RegionFile reg : regionLists) {
            if (SeqVarZygosityFilterNode.RELEVANT_REGIONS.contains(reg.name())) {
                ValuedGenome<RegionManager.RegionValue> result = RegionManager.getInstance().getRegionSynchronous(organism, reg);
                regionData.put(reg.name(), result);
            }
        }

        // Blocks until the DGV CNV regions are loaded.
        cnvRegions = futures.getCnvsFuture().get();

        // The custom gene panel stored with the sample seeds the panels model.
        CustomGenePanel loadedCustomPanel = new CustomGenePanel(this.sample.loadGenePanel(GenePanelDbData.CUSTOM_PANEL()), this.sample, organism);
        this.panelsModel = new PanelsModel(sampleTypeModel, regionSearchService, loadedCustomPanel, hpoAccessor, organism.mitoGenes());
        // Guideline variant rows and their audit notes are loaded now so that finish() can build
        // the side panel from them.
        guidelineData = GuidelineVarsTableData.loadData(this.sample, this.sampleTypeModel);
        guidelineAudits = GuidelineVarsAuditModel.loadAudits(this.sample);

        // The empty default is kept unless the user preference exists.
        String defBase = UserPreferences.get(UserPreferences.DEFAULT_REGION_BASE(),null);
        if (defBase != null ) {
            defaultRegionBase = defBase;
        }

        // The copy-number future is optional. A missing future or a null list leaves oschpTotalCN
        // null.
        if (futures.getCopyNumber() != null) {
            ValuedRegionList<Double> v = futures.getCopyNumber().get();
            if (v != null) {
                oschpTotalCN = new ValuedGenome<>(organism, v);
            }
        }

        // Retrieve the approved profiles used by the global similarity menu (oncology only)
        if (sampleTypeModel.getTestType() == SampleTestType.ONCOLOGY) {
            listApprovedProfiles = AbstractGlobalSimilaritySettingMenu.queryAllProfiles(organism, NexusUser.user().remoteKb());
        }
        else {
            listApprovedProfiles = Collections.emptyList();
        }

        varDetRegions = loadVarDetRegionConfig();

        // SV call data is derived from the SV collections built above.
        svCallData = new bd.nexus.view.sv.callmodel.SvSampleCallData(sampleVG);

        // Probe loading starts last, after the create-time fields above are set, because its
        // calculation reads them.
        launchProbeLoadingThreads();
    }

    /**
     * Merges the stored region selection for this org and build with the default selections for
     * the build.
     */
    private VariantDetailsRegionSelectionData loadVarDetRegionConfig() {
        VariantDetailRegionSelectionConfig regionConfig = new VariantDetailRegionSelectionConfig(NexusUser.user().systemDataStore(), org, build);
        scala.collection.Map<String, Seq<String>> defaultSelections = VariantDetailRegionSelectionConfig.streamDefaultSelections(build, NexusUser.user().resourceStore());
        scala.collection.Map<String, Seq<String>> scalaMap = regionConfig.retrieveRegionSelection();
        return new VariantDetailsRegionSelectionData(scalaMap, defaultSelections);
    }

    /**
     * Checks the main sample's depth bins first, then each linked sample. With no main-sample BAM
     * but a mother with BAM data, it returns true.
     */
    private boolean isAnyBamDataLoaded() {
        int nTotalSamples = 1 + this.linkedSamples.size();
        for (int s = 0; s < nTotalSamples; s++) {
            if (s == 0) {
                if (this.bamEntireDepthBins != null)
                    return true;
            }
            else {
                final LinkedSampleCreator linkedSample = linkedSamples.get(s - 1);
                if (linkedSample.hasBamData())
                    return true;
            }
        }
        return false;
    }

    /**
     * Unwraps the execution failure. Completion and user-message exceptions get the prefix, so
     * "Loading of S1 caused error" with message "timeout" becomes "Loading of S1 caused error:
     * timeout". Any other runtime exception is returned unchanged.
     */
    private RuntimeException getWithPrefixedMessage(String prefix, ExecutionException e) {
        RuntimeException rte = bd.common.util.BdExecutorUtils.unwrapExecutionException(e);

        if (rte instanceof CompletionException || rte instanceof bd.common.io.UserMessageException) {
            return new CompletionException(prefix + ": " + rte.getMessage());
        }
        else {
            return rte;
        }
    }

    /**
     * Submits up to four loads per sample (CN probes, CN segments, SNP probes, SNP segments) and
     * wraps them in LoadedProbeData, whose constructor waits on them. One sample's loads therefore
     * finish before the next sample's loads are submitted.
     */
    private List<LoadedProbeData> loadProbeDataFromServer() {
        int nTotalSamples = 1 + linkedSamples.size();

        /* get the copy probes and calculate the background splines */
        ArrayList<LoadedProbeData> loadedProbeDataList = new ArrayList<>(nTotalSamples);

        for (int s = 0; s < nTotalSamples; s++) {
            // These four selectors read the main sample's fields at s=0 and linked sample s-1
            // otherwise.
            final String sampleName = s == 0
                ? this.sample.name()
                : this.linkedSamples.get(s - 1).getName();
            final bd.domainentities.core.DNASampleData dnaData = s == 0
                ? this.dnaSampleData
                : this.linkedSamples.get(s - 1).getDnaData();
            final FileProcessingType fileProcessingType = s == 0
                ? this.processingType.fileProcType
                : this.linkedSamples.get(s - 1).getFileProcessingType();
            final bd.nexus.DNAProcessingType dnaProcessingType = s == 0
                ? this.processingType.dnaProcType
                : this.linkedSamples.get(s - 1).getDnaProcessingType();

            final LoadedProbeData loadedProbeData;
            // Without DNA data, the sample gets empty CN data and no SNP data.
            if (dnaData == null) {
                loadedProbeData = new LoadedProbeData(sampleName);
            }
            else {
                //CN probes
                Future<ValuedGenome<ChannelVal>> probesFut = !dnaData.hasProbes() ? null : submit(new Callable<ValuedGenome<ChannelVal>>() {
                    @Override
                    public ValuedGenome<ChannelVal> call() {
                        OrganismInfo org = SampleDrillDownViewCreator.this.organism;
                        return getProbeVG(dnaData.allProbesStream(DNASampleData.PROBES()), org);
                    }
                });

                //CN segments
                Future<ValuedGenome<Double>> segmentsFut = !dnaData.hasDataAtPath(DNASampleData.SEGMENTS()) ? null : submit(new Callable<ValuedGenome<Double>>() {
                    @Override
                    public ValuedGenome<Double> call() {
                        OrganismInfo org = SampleDrillDownViewCreator.this.organism;
                        Option<GenomeData> data = dnaData.segments();
                        return SampleDataConverter.convertToDoubleValuedGenome(org, data);
                    }
                });

                // We only care about the processed type settings if the BAF (SNP) track is enabled
                final ProcessingTypesWrapper procTypeWrapper = new ProcessingTypesWrapper(fileProcessingType, dnaProcessingType);

                //BAF probes
                /** copy probes for SNVs only have allele freq, no other channels */
                Future<ValuedGenome<ChannelVal>> snpProbesFut = (!dnaData.hasSNPProbes() || !procTypeWrapper.shouldShowBaf()) ? null : submit(new Callable<ValuedGenome<ChannelVal>>() {
                    @Override
                    public ValuedGenome<ChannelVal> call() {
                        OrganismInfo org = SampleDrillDownViewCreator.this.organism;
                        return getProbeVG(dnaData.allProbesStream(DNASampleData.SNP_PROBES()), org);
                    }
                });

                //BAF segments
                Future<ValuedGenome<Double>> snpSegmentsFut = (!dnaData.hasSNPProbes() || !procTypeWrapper.shouldShowBaf()) ? null : submit(new Callable<ValuedGenome<Double>>() {
                    @Override
                    public ValuedGenome<Double> call() {
                        OrganismInfo org = SampleDrillDownViewCreator.this.organism;
                        Option<GenomeData> data = dnaData.snpSegments();
                        return SampleDataConverter.convertToDoubleValuedGenome(org, data);
                    }
                });

                // Each data kind that is absent leaves its future null; LoadedProbeData then
                // substitutes empty CN data or null SNP data.
                loadedProbeData = new LoadedProbeData(sampleName, probesFut, segmentsFut, snpProbesFut, snpSegmentsFut, procTypeWrapper.getZygosityThresholds());

            }

            loadedProbeDataList.add(loadedProbeData);
        }

        return loadedProbeDataList;
    }

    /**
     * build() loads and calculates, and use() receives its result and applies it to the views.
     * failed() releases the linked calculators and still runs onFinishProbes unless loading was
     * stopped.
     */
    private void launchProbeLoadingThreads() {
        new BdProgresslessWorker<ProbeDataResult>() {
            @Override
            protected ProbeDataResult build() {
                try {

                    List<LoadedProbeData> loadedProbeDataList = loadProbeDataFromServer();
                    return setProbesAndCalculate(loadedProbeDataList);
                }
                catch (RejectedExecutionException | CancellationException e) {
                    // Cancellation or rejection from the pool becomes a SwallowException whose
                    // message starts with "Probe loading:".
                    throw new SwallowException("Probe loading: " + e.getMessage());
                }
            }

            @Override
            protected void use(ProbeDataResult probeDataResult) {
                finishProbes(probeDataResult.getModel(),
                    probeDataResult.getVerifyParentsResult(),
                    probeDataResult.getPoCalc(),
                    probeDataResult.getHrdProcessingAdapter());
            }

            @Override
            protected void failed(RuntimeException rte) {
                // The linked filter calculators are released on failure, just as they are after a
                // success.
                linkedCNFilterCalculator = null;
                linkedSeqVarFilterCalculator = null;

                // Rejected execution is from already stopped and thus already terminated threads. Can't finish what is already done.
                // When stopped, there's nothing to finish as if we already finished.
                if (!loaderPool.isStopped()) {
                    onFinishProbes();
                }
            }
        }.run();
    }

    /**
     * @return The default region base preference
     */
    public String getDefaultRegionBase()
    {
        return this.defaultRegionBase;
    }

    /**
     * Converts the probe stream to a valued genome, or returns an empty one when there is no data.
     */
    private ValuedGenome<ChannelVal> getProbeVG(Option<IvgDataStream> dataOpt, OrganismInfo org) {
        // An absent stream yields an empty genome for the organism instead of null.
        if (dataOpt.isDefined()) {
            return SampleDataConverter.chanValProbes(org, dataOpt.get());
        }

        return new ValuedGenome(ValuedRegionLists.createEmpty(org));
    }

    public SampleReviewPrivilegesState getLockEditPrivs() {
        return this.lockEditPrivs;
    }

    public PersistenceManager getPersistenceManager() {
        return persistenceManager;
    }

    /**
     * Blocks until signalEventsLoaded runs at the end of finish(). An interrupt ends the wait
     * early, and the caller proceeds.
     */
    private void waitForEventsToLoad() {
        synchronized (eventsLoadedMonitor) {
            while (!eventsLoaded) {
                try {
                    eventsLoadedMonitor.wait();
                }
                catch (InterruptedException exc) {
                    break;
                }
            }
        }
    }

    /**
     * Sets the flag under the monitor and wakes all waiters. A caller that starts waiting later
     * sees the flag and does not wait.
     */
    private void signalEventsLoaded() {
        synchronized (eventsLoadedMonitor) {
            eventsLoaded = true;
            eventsLoadedMonitor.notifyAll();
        }
    }

    /**
     * Stores the main sample's probe data, gives each linked sample its own, and waits for
     * finish(). It then runs the calculations whose results finishProbes applies.
     */
    private ProbeDataResult setProbesAndCalculate(List<LoadedProbeData> loadedProbeDataList) {
        LoadedProbeData mainSampleProbeData = loadedProbeDataList.get(0);

        this.plotData = mainSampleProbeData.plotData;
        this.cnSegmentsVG = mainSampleProbeData.cnSegmentsVG;
        this.snpSegmentsVG = mainSampleProbeData.snpSegmentsVG;
        ValuedGenome<Double> cnSegmentsVG = mainSampleProbeData.cnSegmentsVG;
        this.zygosityThresholds = mainSampleProbeData.zgThresholds;

        // Linked sample ls takes list entry ls+1, because entry 0 is the main sample.
        for (int ls = 0; ls < this.linkedSamples.size(); ls++) {
            LinkedSampleCreator linkedSample = this.linkedSamples.get(ls);

            LoadedProbeData lpd = loadedProbeDataList.get(ls + 1);

            linkedSample.setProbeTracksData(lpd.plotData, lpd.cnSegmentsVG, lpd.snpSegmentsVG, lpd.zgThresholds);
        }

        // The calculations below need the events that finish() loads, so this waits for its
        // signal.
        waitForEventsToLoad();
        sampleVG.calculateInSessionAberrantCellFraction(organism, sampleTypeModel.getDataType(), plotData, this.snpSegmentsVG);

        // Call data is rebuilt here with the loaded CN and SNP values. Segments count as present
        // only when the CN segment genome is non-empty.
        final SampleCallData sampleData = new SampleCallData(sample, this.organism, sampleTypeModel.getDataType(), sampleVG, plotData.getCnValues(), plotData.getSnpValues(), zygosityThresholds,
            cnSegmentsVG != null && cnSegmentsVG.size() > 0, snpSegmentsVG, svCallData);
        calculateLinkedSampleFiltering(sampleData, sample);

        // Null unless the sample is a proband with a linked parent; the same holds for the
        // calculator on the next step.
        final VerifyParentsResult parentalVerification = runParentalVerification();

        final ParentOfOriginCalculatorWrapper poCalc = createParentOfOriginCalculator();

        // Built from the main sample's raw CN and SNP probes; the result may be null.
        final HrdProcessingAdapter hrdProcessingAdapter = loadHrdProcessing(mainSampleProbeData.probesVG, mainSampleProbeData.snpProbesVG);

        return new ProbeDataResult(sampleData, parentalVerification, poCalc, hrdProcessingAdapter);
    }

    @Nullable
    private HrdProcessingAdapter loadHrdProcessing(ValuedGenome<ChannelVal> channelProbes, ValuedGenome<ChannelVal> snpChannelProbes) {
        // HRD runs only when the sample type is oncology, shouldRunHrd() holds, and there is at
        // least one kind of probe. SNP probes alone satisfy the probe check.
        boolean hasCnProbes = channelProbes != null && channelProbes.size() > 0;
        boolean hasSnpProbes = snpChannelProbes != null && snpChannelProbes.size() > 0;
        boolean hasProbes = hasCnProbes || hasSnpProbes;

        if (sampleTypeModel.getTestType() == SampleTestType.ONCOLOGY && sampleTypeModel.shouldRunHrd() && hasProbes) {
            // Tuning parameters come from the resource store and are converted into HRD processing
            // parameters.
            Map<String, String> params = JavaConversions.mapAsJavaMap(bd.dbentities.EventConstants.getHrdParameters(NexusUser.user().resourceStore()));
            HrdProcessingParameters hrdProcessingParameters = new HrdProcessingParameters(bd.nexus.operations.hrd.HrdConfig.getHrdParameters(params));

            // Channels are dropped so that HRD gets plain numeric probe values. Missing SNP probes
            // become an empty genome.
            ValuedGenome<Double> probes = new ValuedGenome<>(ValuedRegionLists.dropChannels(channelProbes.allRegions()));
            ValuedGenome<Double> snpProbes = snpChannelProbes == null ? new ValuedGenome<>(organism, ValuedRegionLists.createEmpty(organism)) : new ValuedGenome<>(ValuedRegionLists.dropChannels(snpChannelProbes.allRegions()));

            return new HrdProcessingAdapter(new Tuple2<>(probes, snpProbes), organism, hrdProcessingParameters);
        }
        return null;
    }

    /**
     * Applies the probe results to the built UI. The views are touched only when the genome panel
     * and trax exist, but the privilege state, UPD setup, variant details and HRD handoff happen
     * either way.
     */
    private void finishProbes(final SampleCallData data, final VerifyParentsResult parentalVerification, final ParentOfOriginCalculatorWrapper poCalc,
                              @Nullable final HrdProcessingAdapter hrdProcessingAdapter) {

        // Marks probes as finished in the privileges state before any UI update.
        lockEditPrivs.setProbesFinished();
        // When UPD was already done for this sample, changes in the family are tested and any
        // found are shown to the user.
        if (sample.dnaData().isUpdDone()) {
            UpdValidator validator = new UpdValidator(
                this.sample,
                this.linkedSamples);
            final List<String> changes = validator.testFamilyChanges();
            if (!changes.isEmpty()) {
                validator.showFamilyChanges(
                    SwingUtilities.getWindowAncestor(this.trax),
                    changes);
            }
        }
        // The UPD analysis is handed to SampleReviewController only when createUpdAnalysis builds
        // one.
        Optional<UpdAnalysis> updAnalysis = createUpdAnalysis();
        if (updAnalysis.isPresent()) {
            sampleReviewController.setUpdAnalysis(updAnalysis.get(), data, poui, dnaSampleData.isUpdDone());
        }
        sampleReviewController.onFinishProbes();

        if (prefs != null) {
            // The moving-average window comes from the "Probes" track preference and is applied to
            // the probe data of the main sample and each linked sample.
            final TrackPreferenceValue tpv = prefs.getTrackPreferencesByFullName().get("Probes");
            final PlotTrackState trackState = (PlotTrackState) tpv.getTrackState();
            double movingWindowSize = trackState.movingAverageWindowSize;
            if (plotData.needsMovingAverage()) {
                plotData.updateMovingAverage(this.organism.chromosomes(), movingWindowSize);
            }
            for (LinkedSampleCreator linkedSample : this.linkedSamples) {
                linkedSample.initProbeMovingAverage(this.organism, movingWindowSize);
            }
        }

        //it is possible to get here when trax view hasn't been loaded yet
        if (this.genomeViewPanel != null && this.trax != null) {
            // The current location is read before the panels refresh so that it can be restored
            // afterwards.
            ChromosomeRegion reg = trax.getCurrentLocation();

            this.genomeViewPanel.updateProbes(plotData, organism, cnSegmentsVG, snpSegmentsVG);
            this.genomeViewPanel.addDiploidRegions(regionSearchService);
            this.genomeViewPanel.revalidate();

            // The chromosome view gets the probes together with the current CN and SNP calls.
            chromosomeViewPanel.updateProbes(sample, plotData, cnSegmentsVG, sampleVG.getCalls(), snpSegmentsVG, sampleVG.getSnpCalls(), this.organism);
            if (reg != null) {
                chromosomeViewPanel.setState(reg);
            }

            if (lrCnController != null) {
                lrCnController.probesLoaded();
                if (sampleTypeModel.isOgmVcfCn()) {
                    lrCnController.lockCnMode();//cn-mode is the only mode for ogm
                }
            }

            // Linked probe tracks get the reloaded probes and, when there is one, the remembered
            // location.
            for (LinkedSampleCreator linkedSample : linkedSamples) {
                linkedSample.updateChromosomeViewPanelProbes(this.organism);
                if (reg != null) {
                    linkedSample.setProbeTracksZoom(reg);
                }
            }

            // Replaces the call data created in finish() with the probe-backed data.
            callDataController.setData(data);

            // The linked calculators were used in setProbesAndCalculate, so they are released
            // here.
            linkedCNFilterCalculator = null;
            linkedSeqVarFilterCalculator = null;
            onFinishProbes();

            if (reg != null) {
                // Re-applies the remembered location as the track selection.
                trax.setSelection(Collections.singletonList(reg), false);
            }

            // The parent-of-origin interaction exists only for a linked proband. It receives the
            // verification, calculator, call data and probe colors.
            if (this.poui != null) {
                this.poui.finishProbes(parentalVerification, poCalc, data, this.plotData.getParentOfOriginProbeColors());
            }
        }

        if (this.variantDetailsPanel != null) {
            this.variantDetailsPanel.finishProbes();
        }

        if (hrdProcessingAdapter != null) {
            this.persistenceManager.setHrdProcessingAdapter(hrdProcessingAdapter);
        }

        // Align the call data with the loaded probe data
        data.setHasProbesOnYPar(plotData.hasProbesOnYPar);

        // This should happen last
        loaderPool.tick();
    }

    /**
     * Father or mother samples that have SNP values. Other relationships, and parents without SNP
     * values, are left out.
     */
    private List<LinkedSampleCreator> parentsWithSnps() {
        return this.linkedSamples.stream()
            .filter(linkedSample -> linkedSample.getPlotData().hasSnpValues()
                && (linkedSample.getRelationship() == LinkedRelationship.FATHER
                || linkedSample.getRelationship() == LinkedRelationship.MOTHER))
            .collect(Collectors.toList());
    }

    /**
     * Builds a UPD analysis only for a proband that has SNP values and at least one parent with
     * SNP values; otherwise it returns empty.
     */
    private Optional<UpdAnalysis> createUpdAnalysis() {
        List<LinkedSampleCreator> parentsWithSnps = parentsWithSnps();
        if (plotData.hasSnpValues()
            && mainSampleLinkedRelationship == LinkedRelationship.PROBAND
            && !parentsWithSnps.isEmpty()) {
            boolean isFemale = this.sample.gender().isDefined()
                && this.sample.gender().get() == Gender.Female;
            ArrayList<String> relevantChroms =
                new ArrayList<>(Arrays.asList(this.organism.autosomeChromosomeNames()));
            // Autosomes are always analysed. chrX is added only for a sample recorded as female,
            // so an unknown gender is treated as not female.
            if (isFemale) {
                relevantChroms.add("chrX");
            }

            Optional<DNAProcessingType> procType =
                Optional.ofNullable(this.processingType.dnaProcType);
            // Without a DNA processing type, both thresholds become NaN and the inner probe bound
            // is false.
            double sigThresh = procType
                .map(DNAProcessingType::getSignificanceThreshold)
                .orElse(Double.NaN);
            double minLohLength = procType
                .map(DNAProcessingType::getMinimumLohLength)
                .orElse(Double.NaN);
            boolean innerProbeBound = procType
                .map(DNAProcessingType::getInnerProbeBound)
                .orElse(false);

            String platform = sampleTypeModel.getPlatform();
            UpdAnalysis updAnalysis = new UpdAnalysis(
                this.organism, sigThresh, minLohLength, innerProbeBound, relevantChroms, platform);
            // The proband is added first, then each parent with SNP values. Each sample uses its
            // own zygosity thresholds or the defaults.
            updAnalysis.addSampleData(
                this.mainSampleLinkedRelationship,
                this.sample.name(),
                sampleVG.getCalls(),
                plotData.getSnpValues(),
                getTrioAnalysisThresholds(this.zygosityThresholds));
            for (LinkedSampleCreator linkedSample : parentsWithSnps) {
                updAnalysis.addSampleData(
                    linkedSample.getRelationship(),
                    linkedSample.getSample().name(),
                    linkedSample.getCnCalls(),
                    linkedSample.getPlotData().getSnpValues(),
                    getTrioAnalysisThresholds(linkedSample.getZgThresholds()));
            }
            return Optional.of(updAnalysis);
        }
        return Optional.empty();
    }

    /** When probe tracks are finished loading, this method should be implemented so that nexus can cleanup calculators, etc. */
    protected abstract void onFinishProbes();

    /**
     * Signals the start of persistence before the background write, and signals done on both
     * success and failure. This keeps isPersisting, which verifyOnClose checks, from staying set.
     */
    private void updateWorkflow(String newWorkflowStage) {
        lockEditPrivs.signalStartPersistence();

        new BdProgresslessWorker<Boolean>() {
            @Override
            public Boolean build() {
                sample.dnaData().setWorkflowStage(newWorkflowStage);

                return null;
            }

            @Override
            protected void use(Boolean ok) {
                lockEditPrivs.signalDonePersistence();
            }

            @Override
            protected void failed(RuntimeException rte) {
                lockEditPrivs.signalDonePersistence();
            }
        }.start();
    }

    public Fun<String, Boolean> saveSampleWorkflowStage() {
        return new Fun<String, Boolean>() {
            @Override
            public Boolean eval(String workflowStage) {
                updateWorkflow(workflowStage);

                // Returns true at once; updateWorkflow writes the stage in the background.
                return true;
            }};
    }

    public CallDataController getCallDataController() {
        return callDataController;
    }

    public TracksController getTracksController() {
        return tracksController;
    }

    public Project getProject() {
        return project;
    }

    /**
     * The left and right arrows pan the track view while the table, or a component inside it, has
     * focus.
     */
    private void assignTableKeybindings(JTable table, Trax trax) {
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "Left");
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "Right");
        table.getActionMap().put("Left", new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                trax.panLeft();
            }
        });
        table.getActionMap().put("Right", new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                trax.panRight();
            }
        });
    }

    public PrefTree getPrefs() {
        return prefs;
    }

    public PreferencesWindow getPrefWindow() {
        return prefWindow;
    }

    public MatchingSampleCountDataManager getMatchManager() {
        return matchManager;
    }

    /**
     * An empty name tells saveAndUnStageSample to skip the guideline save.
     */
    private String precomputeGuidelineVariantsName() {
        if (guidelineVarsSidePanel.shouldSaveGuideline()) {
            return guidelineVarsSidePanel.getData().getGuidelineName();
        }
        else {
            return "";
        }
    }

    /**
     * Converts the side panel's rows into database rows holding the name and the detected and
     * not-detected flags. The list is empty when the guideline should not be saved.
     */
    private List<GuidelineVariantDbRow> precomputeGuidelineVariantsData() {
        List<GuidelineVarsRowData> data;

        if (guidelineVarsSidePanel.shouldSaveGuideline()) {
            data = guidelineVarsSidePanel.getData().getRows();
        }
        else {
            data = Collections.emptyList();
        }

        // Convert the UI rows to database rows
        return data.stream().map(uiRow -> GuidelineVariantDbRow.apply(uiRow.getName(),
            uiRow.isDetected(),
            uiRow.isNotDetected())).collect(Collectors.toList());
    }

    private void saveGuidelineVariants(String name, List<GuidelineVariantDbRow> rows) {
        sample.storeGuidelineVariants(name, JavaConversions.asScalaBuffer(rows));
    }

    /**
     * Converts the audit notes into plain-text notes for storage.
     */
    private Note[] precomputeGuidelineVariantsAudits(Notes audits) {
        return PersistenceManager.convertNotes(audits, Note.PLAINTEXT_VERSION());
    }

    private void saveGuidelineVariantsAudits(Note[] audits) {
        this.sample.storeGuidelineAuditLog((audits));
    }

    /**
     * SV events come from the call data controller only when the sample has SV events; otherwise
     * the iterator is empty.
     */
    private Iterator<SvData.SvTuple> precomputeSvNotesAndClassifications() {
        List<SvEventDetails> svEvents;
        if (this.sampleVG.hasSvEvents()) {
            svEvents = this.callDataController.getSvData().getSvEvents();
        }
        else {
            svEvents = Collections.emptyList();
        }

        return SvEventsConverter.convert(JavaConversions.asScalaIterable(svEvents));
    }

    private void saveSvNotesAndClassifications(Iterator<SvData.SvTuple> svExtensions) {
        this.sample.dnaData().svData().storeSvExtension(svExtensions);
    }

    /**
     * SeqVar notes and classifications are converted in call-index order. A sample without SeqVar
     * extension data yields empty genome data.
     */
    private GenomeData precomputeSeqVarNotesAndClassifications() {
        if (sampleVG.hasSeqVarExtensionData()) {
            List<CallDetails> seqVarEvents = sampleCallModel.getDetailForType(CallDetails.CallType.SEQVAR);

            // Sorts ascending by call index. For indexes 7 and 3 the difference is positive, so 3
            // sorts first.
            Collections.sort(seqVarEvents, new Comparator<CallDetails>() {
                @Override
                public int compare(CallDetails o1, CallDetails o2) {
                    return o1.callIndex - o2.callIndex;
                }
            });

            return SeqVarEventsConverter$.MODULE$.convert(JavaConversions.asScalaIterable(seqVarEvents), organism);
        }
        else {
            return GenomeData.empty();
        }
    }

    private void saveSeqVarNotesAndClassification(GenomeData seqVarNotesAndClassification) {
        this.sample.dnaData().seqvarData().storeNotesClassif(seqVarNotesAndClassification);
    }

    /**
     * Inserts a user-added variant into the sorted SeqVar list and, when the position is new, into
     * the positions list, then rebuilds the SeqVar genome. It then refreshes the call table,
     * overview, chromosome view and track, and moves the view to the variant.
     */
    public void addSeqVarEvent(IAEVariant variant, boolean isNewPosition) {
        final IAEPosition position = variant.getParent();
        final String chromName = position.getChromosome();
        final int chromIndex = organism.getChromosomeIndex(chromName);
        int begin = variant.getBegin();
        int end = variant.getEnd();
        // A begin past the end collapses to the end, so begin 105 with end 100 gives the region
        // 100..100.
        if (begin > end) {
            begin = end;
        }

        ChromosomeRegion region = new ChromosomeRegion(organism, chromIndex, begin, end );
        // Throws for an unknown variant type.
        int variantType = SeqVarConstants.getSeqVarEventOrThrow(variant.getVariantType()).value();
        ValuedRegion<Integer> variantTypeVR = ValuedRegions.create(region, variantType);
        ValuedRegion<IAEVariant> variantObjectVR = ValuedRegions.create(region, variant);

        // Add the variant object to the seqVar ValuedGenome
        int sv = 0;
        // Finds the first existing region that sorts after the new one. With entries at 100, 200
        // and 300, a variant at 250 gets index 2.
        for (; sv < this.sampleVG.getSeqVarList().size(); sv++) {
            if (seqVarValuedRegionComparator.compare(variantObjectVR, this.sampleVG.getSeqVarList().get(sv)) < 0) {
                break;
            }
        }
        this.sampleVG.getSeqVarList().add(sv, variantObjectVR);

        // The marker is the variant just before the insertion point, or null when inserting at the
        // front.
        IAEVariant markerVariant = sv == 0 ?
            null :
            this.sampleVG.getSeqVarList().get(sv - 1).getValue();

        // Add the position to the seqVarPositions list (if it is new)
        if (isNewPosition) {
            // The positions list is copied into an ArrayList when it is some other kind, so the
            // indexed inserts below run on an ArrayList.
            if (!(this.sampleVG.getSeqVarPositions() instanceof java.util.ArrayList)) {
                this.sampleVG.setSeqVarPositions(new ArrayList<>(this.sampleVG.getSeqVarPositions()));
            }

            // With no marker, the new position goes first.
            if (markerVariant == null) {
                this.sampleVG.getSeqVarPositions().add(0, position);
            }
            else {
                int p = 0;
                boolean isMarkPassed = false;
                // The loop's increment runs once more after the marker is found, so p ends one
                // past the marker's position. For positions [A, B, C] with the marker in B, the
                // new position lands between B and C; with no match it is appended.
                for (; p < this.sampleVG.getSeqVarPositions().size() && !isMarkPassed; p++) {
                    for (IAEVariant childVariant : this.sampleVG.getSeqVarPositions().get(p).getVariants()) {
                        if (childVariant == markerVariant) {
                            isMarkPassed = true;
                            break;
                        }
                    }
                }

                this.sampleVG.getSeqVarPositions().add(p, position);
            }
        }

        // Add the valued region to the seqVarVG
        ValuedRegionListBuilder<Integer> integerRegionBuilder = ValuedRegionLists.create(organism);
        // The SeqVar genome is rebuilt from all existing regions plus the new one, then made
        // mutable again.
        integerRegionBuilder.addAll(this.sampleVG.getSeqVarVG().allRegions());
        integerRegionBuilder.add(variantTypeVR);
        this.sampleVG.setSeqVarVG(new ValuedGenome<>(organism,
            integerRegionBuilder.extract()).asMutable());

        // The call table gets the marker variant together with the new region, type and variant.
        callDataController.addSeqVarEvent(markerVariant, sample, region, variantType, variant);

        overviewPanel.setCalls(sampleVG.getCalls(), sampleVG.getSnpCalls(), sampleVG.getSeqVarVG());
        chromosomeViewPanel.updateSeqVar(sampleVG.getSeqVarVG());

        // The SeqVar track redraws directly only when the variant's chromosome is showing. Other
        // chromosomes pick up the new genome from the chromosome listener on the next switch.
        if (trax.getChromosome() == chromIndex) {
            ViewerPanelTrackView seqVarTrackView = (ViewerPanelTrackView)trax.findTrack("SeqVar");
            if (seqVarTrackView != null) {
                SeqVarTrack seqVarTrack = (SeqVarTrack)seqVarTrackView.getViewerPanel();
                seqVarTrack.setCalls(chromIndex, sampleVG.getSeqVarVG().get(chromIndex), null,
                    new DefaultValuedRegionListBuilder(organism).extract(),
                    new DefaultValuedRegionListBuilder<String>(organism).extract());
            }

            chromosomeViewPanel.setState(region);
        }

        trax.goToRegion(region, false);
        // Marks the positions as modified so that the next unstage writes them.
        isSeqVarPositionsModified = true;
    }

    /**
     * Writes all SeqVar positions to a temp file with the suffix .json.gz. A file written in full
     * is kept until JVM exit for the save step; a failed one is deleted at once.
     */
    private Path precomputeSeqVarPositions() {
        Path seqVarTempFile = null;
        boolean written = false;
        try {
            try {
                seqVarTempFile = Files.createTempFile("SeqVarEvents", ".json.gz");

                IAEWriter writer = new IAEWriter();
                IAEExclusionStrategy exclusionStrategy = IAEExclusionStrategy.newDefaultExclusionStrategy();
                try {
                    writer.beginPositions(seqVarTempFile, exclusionStrategy);
                    for(IAEPosition position : this.sampleVG.getSeqVarPositions()) {
                        writer.writePosition(position);
                    }
                    writer.endPositions();
                    writer.close();
                    written = true;
                }
                catch (IOException e) {
                    // A write failure becomes an unchecked CompletionException. The finally block
                    // closes the writer either way.
                    throw new CompletionException(
                        "Unable to write SeqVar positions to temp file while saving: " + e.getMessage() );
                }
                finally {
                    writer.ensureClosed();
                }
            }
            catch(IOException e) {
                throw new CompletionException(
                    "Unable to create SeqVar positions temp file: " + e.getMessage() );
            }
            finally {
                // Keep the written file for saving; remove it only when writing failed
                if(seqVarTempFile != null) {
                    if (written) {
                        seqVarTempFile.toFile().deleteOnExit();
                    }
                    else {
                        Files.delete(seqVarTempFile);
                    }
                }
            }
        }
        catch(IOException e) {
            // Failure to delete a partly written file is also reported as a CompletionException.
            throw new CompletionException("Unable to delete SeqVar positions temp file: " + e.getMessage());
        }

        return seqVarTempFile;
    }

    /**
     * Stores the file and clears the modified flag, so a later unstage with no new variants skips
     * this step.
     */
    private void saveSeqVarPositions(Path seqVarTempFile) {
        this.sample.dnaData().seqvarData().storeEvents(seqVarTempFile.toFile());
        isSeqVarPositionsModified = false;
    }

    /**
     * Returns a supplier that captures the state to save. It writes SeqVar positions only when
     * they were modified, and clears the guideline panel's dirty flag as part of the capture.
     */
    private Supplier<SampleUnstagePreconvertedData> precomputeUnstageData() {
        return () -> {
            SampleUnstagePreconvertedData.SampleUnstagePreconvertedDataBuilder builder = new SampleUnstagePreconvertedData.SampleUnstagePreconvertedDataBuilder();
            if (isSeqVarPositionsModified) {
                builder.seqVarTempFile(precomputeSeqVarPositions());
            }
            builder.seqVarNotesAndClassification(precomputeSeqVarNotesAndClassifications());
            builder.svExtensions(precomputeSvNotesAndClassifications());
            builder.guidelineVariantsName(precomputeGuidelineVariantsName());
            builder.guidelineVariantsRows(precomputeGuidelineVariantsData());
            builder.guidelineVariantsAudits(
                precomputeGuidelineVariantsAudits(guidelineVarsSidePanel.getAudits())
            );

            // The guideline data has been captured above, so reset the dirty flag
            guidelineVarsSidePanel.clearDirty();

            return builder.build();
        };
    }

    private Fun<SampleUnstagePreconvertedData, Integer> saveAndUnStageSample() {
        // Stores each captured part only when it has content, then unstages the sample and returns
        // sample.getVersion().
        return (preconverted) -> {
            preconverted.getSeqVarTempFile()
                .ifPresent(this::saveSeqVarPositions);

            if (preconverted.getSeqVarNotesAndClassification().size() != 0) {
                saveSeqVarNotesAndClassification(preconverted.getSeqVarNotesAndClassification());
            }

            if (!preconverted.getSvExtensions().isEmpty()) {
                saveSvNotesAndClassifications(preconverted.getSvExtensions());
            }

            // Guideline rows are saved only when both a name and rows were captured.
            if (!preconverted.getGuidelineVariantsName().isEmpty() && !preconverted.getGuidelineVariantsRows().isEmpty()) {
                saveGuidelineVariants(preconverted.getGuidelineVariantsName(), preconverted.getGuidelineVariantsRows());
            }

            if (preconverted.getGuidelineVariantsAudits().length != 0) {
                saveGuidelineVariantsAudits(preconverted.getGuidelineVariantsAudits());
            }

            project.unStageSample(sample);

            return sample.getVersion();
        };
    }

    /**
     * Builds the whole UI from the data that create() loaded, and returns false without building
     * anything when loading was stopped. Order matters: later components take earlier ones as
     * constructor arguments, and signalEventsLoaded at the end releases the waiting probe
     * calculation.
     */
    public boolean finish() {
        if (loaderPool.isStopped()) {
            return false;
        }

        // Notify that processing has finished
        loaderPool.tick();

        // The sample info combines the sample, its processing types and its HRD regions. The
        // PrefTree is built from it, the preference matrix, the region files and the custom
        // fields.
        sampleInfo = SampleInfoImpl.getSampleInfo(sample, processingType, hrdRegionsAndBreakpoints);
        prefs = new PrefTree(sampleInfo, samplePrefs, regionLists, seqvarCustomFields);

        AddReferenceToSampleSubmitter addReferenceToSampleInfoSubmitter = new AddReferenceToSampleSubmitter(sampleInfo, sampleTypeModel, lockEditPrivs);
        pubMedInfoEditorDelegateAddReference = new PubMedInfoEditorDelegateAddReference(addReferenceToSampleInfoSubmitter, lockEditPrivs);
        // The probes track preference supplies the moving-average window used below and for the
        // linked probe tracks.
        TrackPreferenceValue tpv = prefs.getTrackPreferencesByFullName().get("Probes");
        PlotTrackState trackState = (PlotTrackState) tpv.getTrackState();

        // If probes are not loaded yet, the views are built on empty plot data; otherwise the
        // moving average is refreshed when needed.
        if (plotData == null) {
            try {
                // Use empty plot data when no probes were loaded
                ValuedRegionList<ChannelVal> probes = DefaultValuedRegionListBuilder.<ChannelVal>emptyRegionList(organism);
                ValuedGenome<ChannelVal> probesVG = new ValuedGenome<>(organism, probes).asMutable();

                plotData = new SamplePlotData(organism, probesVG, null);
            }
            catch (IOException exc) {
                throw new CompletionException(exc);
            }
        }
        else if (plotData.needsMovingAverage()) {
            plotData.updateMovingAverage(this.organism.chromosomes(), trackState.movingAverageWindowSize);
        }

        sampleReviewController.setPrefs(prefs);

        // Close checks preferences first, then the editing state; either check can abort the close
        // by throwing.
        onCloseAction = new SampleReviewAction("Close", sampleReviewController) {
            public void actionPerformed(ActionEvent actionEvent) {
                verifySamplePrefsOnClose();
                verifyOnClose(controller);
            }
        };

        // Logout skips the preference check and runs only the editing checks.
        onLogoutAction = new SampleReviewAction("Logout", sampleReviewController) {
            public void actionPerformed(ActionEvent actionEvent) {
                verifyOnClose(controller);
            }
        };

        // Event size and SeqVar colors shared by the overview, chromosome view, linked probe
        // tracks, SV circle plot and HRD karyotype panel.
        CalledChromosomeElement.Preferences calledChromPrefs = new CalledChromosomeElement.Preferences();
        calledChromPrefs.setEventSize(prefs.getCalledEventSize());

        // Every SeqVar event type registers its color, decoded with Color.decode, under this one
        // call type, keyed by the event's value.
        int legacySeqVarCallType = 2;
        for (SeqVarEvent seqVarEvent : JavaConversions.asJavaList(SeqVarConstants.getSeqVarEvents())) {
            calledChromPrefs.setCallColor(legacySeqVarCallType, seqVarEvent.value(),Color.decode(seqVarEvent.color()));
        }

        this.genomeViewPanel = new GenomeViewPanel(sample, this.sampleTypeModel, plotData, this.organism, processingType.fileProcType, processingType.dnaProcType, cnSegmentsVG, snpSegmentsVG);
        this.similarCasesOptions = new SimilarCasesOptions(build, this.prefs);

        this.matchManager = new MatchingSampleCountDataManager(this.sample, organism, this.domainQueryClient, project, this.similarCasesOptions);
        // Persistence shares SampleReviewController's persist lock and stage semaphore.
        this.persistenceManager = new PersistenceManager(
            sampleInfo,
            this.sample,
            this.organism,
            this.sampleVG,
            this.dnaSampleData,
            this.lockEditPrivs,
            this.matchManager,
            sampleReviewController.getPersistLock(),
            sampleReviewController.getStageSemaphore());

        // The call data built here uses whatever plot data exists now; finishProbes replaces it
        // later.
        SampleCallData callData = new SampleCallData(this.sample, this.organism, sampleTypeModel.getDataType(), this.sampleVG,
            plotData.getCnValues(), plotData.getSnpValues(), this.zygosityThresholds, this.cnSegmentsVG != null && this.cnSegmentsVG.size() > 0, this.snpSegmentsVG, this.svCallData);
        DeletedCallData deletedCallData = new DeletedCallData(sample, this.organism, sampleTypeModel.getDataType(), this.sampleVG);

        // Rules are evaluated against the remote KB, the HPO accessor and the phenotype-based
        // panel.
        final RuleDispatcher ruleDispatcher = new RuleDispatcher(NexusUser.user().remoteKb(), this.hpoAccessor, this.panelsModel.getPhenotypeBasedPanel());

        callDataController = new CallDataController(callData, deletedCallData, this.svCallData, this.persistenceManager,
            this.sample, this.sampleTypeModel, this.organism,this.sampleInfo, ruleDispatcher, isProbandSampleWithLinkedParent());
        this.sampleCallModel = callDataController.getCallTableModel();
        EvidenceScoreModel evidenceScoreModel = new EvidenceScoreModel(hpoAccessor, organism.genes(), sampleInfo, callDataController);

        // Set up Preferences window.
        tablePrefUI = new TablePrefTree(prefs);
        TracksPrefTree tracksPrefUI = new TracksPrefTree(prefs);
        prefWindow = new PreferencesWindow(prefs, tablePrefUI, tracksPrefUI);

        // Fires a structure change and every preference change category so that listeners start
        // from the loaded state.
        prefs.notifyStructureChanged();
        prefs.notifyPreferencesChanged(EnumSet.allOf(PrefChangeCategory.class));

        // Linked filtering runs here on the new call data, and runs again in setProbesAndCalculate
        // on the probe-backed data.
        calculateLinkedSampleFiltering(callData, sample);

        final boolean isLinkedProband = isProbandSampleWithLinkedParent();
        PanelAllEventsEvaluator allEventsEvaluator = new PanelAllEventsEvaluator(this.panelsModel, this.sampleCallModel);
        PanelFilteredEvaluator filteredEventsEvaluator = new PanelFilteredEvaluator(this.panelsModel, this.sampleCallModel);

        // The filter controller needs the all-events panel evaluator, the match manager and the
        // processing types.
        this.filterController = new FilterController(this.sampleCallModel, this.organism, allEventsEvaluator, matchManager, processingType, isLinkedProband);
        final ModelFilterCoordinator modelFilterCoordinator = new ModelFilterCoordinator(callDataController, this.filterController, this.prefs);
        // Follows the filtered row order. It is shared by the tracks controller, overview,
        // chromosome view, gene panel side panel and SV plot.
        CallIndexCache indexedRows = new CallIndexCache(modelFilterCoordinator.getFilteredRowSorter());

        final TableController tableController = new TableController(this.sampleCallModel, callDataController.getDeletedCallTableModel());

        this.geneBaseInfo = getGeneBaseInfo(this.organism, this.sampleTypeModel.getTestType());
        // The table panel must exist before the shared selection model, which is built on its row
        // sorter.
        this.st = new SelectableTablePanel(this, callDataController, this.prefs, tableController, modelFilterCoordinator, sampleTypeModel, this.organism, this.geneBaseInfo);

        modelFilterCoordinator.addModelFilterChangeListener(tableController);
        modelFilterCoordinator.addCoordinatedPreferencesListener(st);

        sharedSelectionModel = new SampleCallListSelectionModel(st.getTable().getRowSorter());

        // The coordinator to which the track views created below are added.
        ViewCoordinator masterViewCoordinator = new ViewCoordinator(Collections.emptySet(), true, false);

        //create all linked sample probe tracks
        for (LinkedSampleCreator linkedSample : linkedSamples) {
            // Linked-sample probe tracks are created with the main sample's data type and
            // moving-average window.
            linkedSample.createProbeTracks(masterViewCoordinator, this.organism, sampleTypeModel.getDataType(), trackState.movingAverageWindowSize, calledChromPrefs);
        }

        tracksController = new TracksController(modelFilterCoordinator.getFilteredRowSorter(), indexedRows, callDataController, sharedSelectionModel, sampleReviewController);

        overviewPanel = new OverviewPanel(sampleVG.getCalls(), sampleVG.getSnpCalls(), sampleVG.getSeqVarVG(),
            tracksController, indexedRows, organism.chromosomes(), calledChromPrefs, !sample.isFemale());
        chromosomeViewPanel = new ChromosomeViewPanel(false, masterViewCoordinator, sample, sampleTypeModel.getDataType(), new ProcessingTypesWrapper(processingType.fileProcType, processingType.dnaProcType),
            plotData, cnSegmentsVG, sampleVG.getCalls(), snpSegmentsVG, sampleVG.getSnpCalls(), sampleVG.getSeqVarVG(), tracksController, organism, calledChromPrefs);
        chromosomeViewPanel.setCallIndexFilter(indexedRows);

        // Trax takes the chromosome view's called elements, so the chromosome view must be built
        // first.
        trax = new Trax(organism,chromosomeViewPanel.calledChromElements, sample);

        // A BAM file selector and coverage cache exist only when the main sample has BAM depth
        // bins.
        BAMLocalFileSelector bamLocalFileSelector = bamEntireDepthBins == null
            ? null
            : new BAMLocalFileSelector(parentComponent, organism.chromosomes(), sample, ngsDataProvider, lockEditPrivs);
        final ResourceStore resourceStore = NexusUser.user().resourceStore();
        final UiCramRefManager cramRefManager = UiCramRefManager.create(resourceStore, organism.species(), organism.build(), parentComponent);
        BAMCoverageCache bamCoverageCache = bamLocalFileSelector == null ? null
            : new BAMCoverageCache(bamLocalFileSelector, organism);

        // Sets chromPanel, which setUpdateReceivers below passes on, and registers listeners, so
        // it runs only once.
        setUpTraxViewPanel(trax, tracksController, masterViewCoordinator, chromosomeViewPanel, callDataController, bamLocalFileSelector, this.ngsDataProvider, cramRefManager);

        // The panel controller must exist before setUpVariantDetailsView, which registers the
        // variant details panel with it.
        this.panelController = new GenePanelController(this.panelsModel, allEventsEvaluator, filteredEventsEvaluator, this.prefs.getPanelSelectionListPref(), modelFilterCoordinator, bamCoverageCache, this.hpoAccessor, this.parentComponent);

        // Set up model tracking for sample drill down view
        setUpVariantDetailsView(callDataController, evidenceScoreModel, sampleReviewController.getStageSemaphore());
        setUpSvCirclePlotPanel(indexedRows, calledChromPrefs);
        setUpHrdKaryotypePanel(calledChromPrefs);
        masterViewCoordinator.add(st.getCoordinatedGenomeView());
        trax.addChromosomeSelectionListener(st.getCoordinatedGenomeView());

        // Starts on chromosome 0 before the update receivers are attached.
        trax.setChromosome(0);
        tracksController.setUpdateReceivers(trax, overviewPanel, chromPanel, getIdeogramZoomTool(), chromosomeViewPanel);
        
        modelFilterCoordinator.addModelFilterChangeListener(this.panelController);
        modelFilterCoordinator.addModelChangeBeforeFilterListener(this.panelController);
        modelFilterCoordinator.addCoordinatedPreferencesListener(this.panelController);

        // Register the root component for cursor changes
        modelFilterCoordinator.getCoordinationObserverManager().registerRootComponentForCursorChange(this.parentComponent, "Home Panel");

        if (this.svCirclePlotPanel != null) {
            modelFilterCoordinator.addModelFilterChangeListener(this.svCirclePlotPanel);
        }

        // Adds the extra table columns. For a linked proband this also creates the
        // parent-of-origin interaction.
        initModelData(this.st, this.sampleCallModel, this.matchManager, evidenceScoreModel,
            organism.genes(), this.sampleTypeModel, oschpTotalCN, this.regionLists, this.seqvarCustomFields,
            this.sampleInfo, this.sample, this.panelsModel.getPhenotypeBasedPanel());

        // Repaints the table whenever the chromosome panel's view changes.
        trax.getChromPanel().getView().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent changeEvent) {
                st.getTable().repaint();
            }
        });

        trax.setCallSelectionModel(st.getSelectionModel());

        assignTableKeybindings(st.getTable(), trax);

        // A filter action exists for an event type only when preferences have that type loaded or
        // defaulted. scala Option.apply turns a null action into None.
        Action cnEventFilterAction = prefs.hasLoadedCNOrDefault()
            ? new EventTypeFilterAction(prefs, CallDetails.CallType.CN)
            : null;
        Action aohEventFilterAction = prefs.hasLoadedSNPOrDefault()
            ? new EventTypeFilterAction(prefs, CallDetails.CallType.SNP)
            : null;
        Action snvEventFilterAction = prefs.hasLoadedSNVOrDefault()
            ? new EventTypeFilterAction(prefs, CallDetails.CallType.SEQVAR)
            : null;
        Action svEventFilterAction = prefs.hasLoadedSvOrDefault()
            ? new EventTypeFilterAction(prefs, CallDetails.CallType.SV)
            : null;

        this.filterSidePanel = new EventFilterSidePanel(
            this.prefs,
            this.filterController,
            modelFilterCoordinator,
            linkedSeqVarFilterCalculator != null,
            scala.Option.apply(cnEventFilterAction),
            scala.Option.apply(aohEventFilterAction),
            scala.Option.apply(snvEventFilterAction),
            scala.Option.apply(svEventFilterAction),
            this.matchManager,
            modelFilterCoordinator.getCoordinationObserverManager());

        final GuidelineVarsAuditModel auditModel = new GuidelineVarsAuditModel(guidelineAudits);
        this.guidelineVarsSidePanel = new GuidelineVarsSidePanel(guidelineData, auditModel, lockEditPrivs);
        tableViewPanel = this.st;

        // BAM presence for SampleReviewController and the gene panel side panel comes from the
        // coverage cache, which exists only with main-sample BAM data.
        boolean sampleHasBam = bamCoverageCache != null;
        this.reportSelectAggAction = new ExportMarkedEventsAggAction(
            getTableViewPanel(),
            this.sampleCallModel,
            this.callDataController,
            modelFilterCoordinator,
            this.lockEditPrivs);
        this.exportTableAction = new ExportTableAction(
            this.sampleInfo,
            this.sample,
            this.sampleTypeModel,
            tableViewPanel,
            this.filterController.getBuiltinFilter(),
            this.prefs,
            this.panelController,
            this.organism,
            isLinkedProband);
        this.panelSidePanel = new GenePanelsSidePanel(prefs, trax, this.organism, this.regionSearchService, this.lockEditPrivs, sharedSelectionModel, indexedRows, sampleHasBam);

        this.sampleReviewController.setSampleHasBam(sampleHasBam);
        this.sampleReviewController.setGenePanelController(panelController);
        this.sampleReviewController.setExportTableAction(exportTableAction);
        // Gives SampleReviewController the capture and store halves of unstaging, plus the filter,
        // panel and variant-detail pieces its actions use.
        this.sampleReviewController.createActions(sampleInfo,
            this.hpoAccessor,
            this.trax,
            this.precomputeUnstageData(),
            this.saveAndUnStageSample(),
            this.filterController,
            this.panelSidePanel,
            this.panelController,
            this.varDetRegions,
            this.callDataController);

        this.panelController.registerView(this.sampleReviewController);
        this.panelController.registerView(this.panelSidePanel);
        this.panelController.giveControlHandler(this.panelSidePanel);

        for (GenePanelsView subv : this.panelSidePanel.getSubViews()) {
            this.panelController.registerView(subv);
        }

        for (GenePanelControlInterface subc : this.panelSidePanel.getSubControls()) {
            this.panelController.giveControlHandler(subc);
        }

        this.phenotypePanelChanger = new PhenotypePanelSampleInfoListener(sampleInfo);
        this.panelController.giveControlHandler(this.phenotypePanelChanger);

        this.matchManager.addWeakUpdateListener(this.sampleReviewController.getMatchDataListener());

        this.genomeViewPanel.addDiploidRegions(regionSearchService);

        // Table setup, the trax update and the layout run after all columns and tracks exist; then
        // the genome view gets the same preferences.
        st.setupTable();
        trax.update();
        // Have trax set initial tracks displayed
        trax.setLayout(this.getPrefs(), this.getPrefs().getTrackLayout());
        if(this.genomeViewPanel.probeTrackVisualizationPrefChanged(this.getPrefs().getProbeTrackVisualization())) {
            this.genomeViewPanel.setProbeTrackVisualization(this.getPrefs().getProbeTrackVisualization());
        }
        this.getGenomeViewPanel().setPreferences(this.trax, this.getPrefs());

        // Reapplies the column layout whenever table preferences change.
        this.tableListener = new PrefTree.PreferencesListener() {
            @Override
            public void preferencesChanged() {
                SampleDrillDownViewCreator.this.st.setPreferences(
                    SampleDrillDownViewCreator.this.getPrefs().getColumnLayout());
            }
        };
        this.getPrefs().addTablePreferencesListener(this.tableListener);

        this.tracksListener = new PrefTree.PreferencesListener() {
            public void preferencesChanged() {
                PrefTree prefTree = SampleDrillDownViewCreator.this.getPrefs();

                SampleDrillDownViewCreator.this.trax.setLayout(
                    prefTree,
                    prefTree.getTrackLayout());

                GenomeViewPanel genomeViewPanel = SampleDrillDownViewCreator.this.getGenomeViewPanel();

                ProbeTrackVisualization probeTrackVisualization = prefTree.getProbeTrackVisualization();
                if (genomeViewPanel.probeTrackVisualizationPrefChanged(probeTrackVisualization)) {
                    genomeViewPanel.setProbeTrackVisualization(probeTrackVisualization);
                }
                genomeViewPanel.setPreferences(SampleDrillDownViewCreator.this.trax, prefTree);

                CalledChromosomeElement.CalledEventSize calledEventSize = prefTree.getCalledEventSize();
                SampleDrillDownViewCreator.this.overviewPanel.setCalledEventSize(calledEventSize);
                SampleDrillDownViewCreator.this.chromosomeViewPanel.setCalledEventSize(calledEventSize);
                // The called event size goes to the overview, chromosome view and SV circle plot,
                // and then every updateable track rebuilds its structure.
                SampleDrillDownViewCreator.this.svCirclePlotPanel.setCalledEventSize(calledEventSize);

                List<UpdateableTrack> allEventTracks = SampleDrillDownViewCreator.this.trax.getUpdateableTracks();
                allEventTracks.forEach(UpdateableTrack::structureChanged);
            }
        };
        this.getPrefs().addTracksPreferencesListener(this.tracksListener);
        // Pushes the current preferences through the coordinator once, after both listeners are
        // registered.
        modelFilterCoordinator.preferencesChanged();

        sampleCallModel.setRegionColumnCountData(this.regionData);

        // The initial selection is the whole current chromosome.
        trax.selectWholeChromosome();

        // A similarity change resets and reloads the match counts, and any change refreshes every
        // updateable track.
        similarCasesOptions.addListener((boolean similarityChanged, boolean presentationChanged) -> {
            if (similarityChanged) {
                matchManager.resetAll();
                matchManager.updateAll();
            }

            for (UpdateableTrack track : trax.getUpdateableTracks()) {
                track.refresh();
            }
        });

        this.globalSimilarityMenu = new SampleReviewGlobalSimilaritySettingMenu(this.prefs);
        this.globalSimilarityMenu.updateProperties(listApprovedProfiles);

        this.globalSimilarityAction = new AbstractAction("Global Similarity Plot") {
            public void actionPerformed(ActionEvent e) {
                // Deferred to the EDT. It builds the popup from the CN and SNP calls current at
                // click time, shows it modally, and then calls dialogClosed.
                SwingUtilities.invokeLater(()-> {
                    ProfileSampleData.ProfileSampleDataBuilder builder = ProfileSampleData.builder();
                    builder.cnCalls(sampleVG.getCalls());
                    builder.snpCalls(sampleVG.getSnpCalls());
                    GlobalSimilarityPopup popup = new GlobalSimilarityPopup(builder.build(),
                        globalSimilarityMenu,
                        organism,
                        NexusUser.user().remoteKb(),
                        NexusUser.user().systemDataStore());
                    JfxSwingModal modal =
                        new JfxSwingModalApriori(SwingUtilities.getWindowAncestor(trax), sample.name() + " - Global Similarity", popup);
                    modal.showModal();
                    // Notify the popup that its dialog has been closed
                    popup.dialogClosed();
                });
            }
        };

        // Releases setProbesAndCalculate, which waits for this signal before its calculations.
        signalEventsLoaded();

        return true;
    }

    /**
     * Warns about unsaved preference changes on close; changes to window state alone are not
     * counted. It throws SwallowException to cancel the close.
     */
    private void verifySamplePrefsOnClose() {
        if (prefs.shouldWarnOnClose()) {
            EnumSet<bd.nexus.view.preferences.PrefSerializeCategory> changedPrefs = prefs.getIsDirty();
            changedPrefs.remove(PrefSerializeCategory.WINDOW_STATE);
            if (!changedPrefs.isEmpty()) {
                // For per-sample storage, the user is warned only when the sample is not locked
                // and the user can edit the sample view.
                if (prefs.getCurrentStorageIdentifier().getScope() == PrefStorageScope.PER_SAMPLE) {
                    if (!sample.isLocked() && lockEditPrivs.canEditSampleView()) {
                        String[] options = { "Cancel", "Close" };
                        int save =
                            JOptionPane.showOptionDialog(
                                SwingUtilities.getWindowAncestor(trax.getRootPane()),
                                "Sample Preferences Changed.\n"
                                    + "To save changes, the sample needs to be in edit mode.\n"
                                    + "Closing the sample now will discard view/preference changes.",
                                "Close Sample?",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE,
                                null,
                                options,
                                options[0]);
                        // Index 0 is Cancel. Any other result, including -1 from a dismissed
                        // dialog, lets the close continue.
                        if (save == 0) {
                            throw new SwallowException();
                        }
                    }
                }
                else {
                    // Generate the message
                    List<String> dirtyPrefs = new ArrayList<>();
                    for (bd.nexus.view.preferences.PrefSerializeCategory category : prefs.getIsDirty()) {
                        dirtyPrefs.add(category.getDisplayString());
                    }

                    // Create a dialog asking the user to save, discard, or cancel
                    String[] options = { "Save", "Discard", "Cancel" };
                    // Index 0 (Save) opens the save dialog, 1 (Discard) continues, and 2 (Cancel)
                    // aborts. A dismissed dialog returns -1 and continues like Discard.
                    int retval = JOptionPane.showOptionDialog(
                        SwingUtilities.getWindowAncestor(trax.getRootPane()),
                        "The following settings have been modified: \n- " + String.join("\n- ", dirtyPrefs) + "\n\n" +
                            "Would you like to save changes?",
                        "Save Settings",
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        options,
                        options[0]);
                    // Evaluate the response
                    if (retval == 0) {
                        // Save the preferences
                        SavePrefsOnCloseDialog dialog = new SavePrefsOnCloseDialog(this.prefs, this.sampleReviewController);
                        dialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(trax.getRootPane()));
                        dialog.setVisible(true);

                        // The save dialog can still stop the close.
                        if (!dialog.shouldCloseSample()) {
                            throw new SwallowException("Canceled: pref");
                        }
                    }
                    else if (retval == 2) {
                        // Cancel unstaging the sample
                        throw new SwallowException("Canceled: pref");
                    }
                }
            }
        }
    }

    /**
     * Refuses to close while a KB entry is being edited or data is persisting, and closes the KB
     * dialogs from getReviewingDialogManipulators. It offers to stop editing a staged sample, then
     * detaches listeners, disposes the preferences window and stops loading.
     */
    private void verifyOnClose(SampleReviewController controller) {
        if (this.sampleReviewController.isEditKbTransactionInProgress()) {
            JOptionPane.showMessageDialog(
                SwingUtilities.getWindowAncestor(trax),
                "A Knowledge Base entry is being edited or submitted in another window. "
                    + "Please close it before proceeding.");
            // Open KB edit dialogs are brought to the front before the close is aborted.
            for (KbDialogManipulator dialogRef : this.sampleReviewController.getEditingKbDialogManipulators()) {
                dialogRef.dialogToFront();
            }
            throw new SwallowException();
        }
        final boolean isReviewKbInProgress = this.sampleReviewController.isReviewKbInProgress();
        if (isReviewKbInProgress) {
            for (final KbDialogManipulator dialogRef : this.sampleReviewController.getReviewingDialogManipulators()) {
                dialogRef.closeDialog();
            }
        }

        final Action stopEditingAction = controller.getStopEditingAction();

        // updateWorkflow keeps this set between its start and done signals.
        final boolean persisting = this.lockEditPrivs.isPersisting();
        if (Boolean.TRUE.equals(persisting)) {
            JOptionPane.showMessageDialog(
                SwingUtilities.getWindowAncestor(trax),
                "Saving data in progress. Try again later.");

            throw new IllegalStateException("Can't close");
        }

        // Stop editing runs only after the user confirms; cancelling aborts the close.
        if (stopEditingAction.isEnabled() && sample.isStaged()) {
            int retval = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(trax), "Stop editing " + sample.getDisplayName() + "?",
                "Confirm", JOptionPane.OK_CANCEL_OPTION);
            if (retval != JOptionPane.OK_OPTION) {
                throw new SwallowException("Cancelled");
            }

            stopEditingAction.actionPerformed(null);
        }

        phenotypePanelChanger.closeAction();

        prefWindow.disposeFrame();
        this.sharedSelectionModel.removeListSelectionListener(selectionListenerForVariantDetails);
        // Stopping the loader pool comes last, after the UI has been detached.
        stopLoading();
    }
    
    /**
     * Computes the linked inheritance filters for CN and SeqVar calls when the matching calculator
     * exists, and logs each run's time; 2500 ms logs as 2.5 secs.
     */
    private void calculateLinkedSampleFiltering(SampleCallData sampleCallModel, Sample sample) {
        EnumSet<LinkedInheritanceFilter> toCalculate = LinkedInheritanceFilter.getAvailableOptions(sample);
        if (this.linkedCNFilterCalculator != null) {
            // A missing similarity preference falls back to a minimum score of 0.75.
            Double minimumSimilarityPref = this.similarCasesOptions.getSimilarityParams().minimumSimilarityScore;
            double minimumSimilarityScore = minimumSimilarityPref == null
                ? 0.75
                : minimumSimilarityPref;
            long startTime = System.currentTimeMillis();
            List<CallDetails> callDetailsList = sampleCallModel.getDetailForType(CallDetails.CallType.CN);
            this.linkedCNFilterCalculator.calculate(callDetailsList, minimumSimilarityScore, toCalculate, this.organism);
            double time = (System.currentTimeMillis() - startTime) / 1000.0;
            logger().info("linkedCNFilterCalculator: " + time + " secs");
        }

        if (this.linkedSeqVarFilterCalculator != null) {
            long startTime = System.currentTimeMillis();
            List<CallDetails> callDetailsList = sampleCallModel.getDetailForType(CallDetails.CallType.SEQVAR);
            this.linkedSeqVarFilterCalculator.calculate(callDetailsList, toCalculate, this.organism);
            double time = (System.currentTimeMillis() - startTime) / 1000.0;
            logger().info("linkedSeqVarFilterCalculator: " + time + " secs");
        }
    }
    
    /**
     * A null or empty threshold map gives the default thresholds.
     */
    private TrioAnalysisBafThresholds getTrioAnalysisThresholds(Map<String,String> zygosityThresholds) {
        return zygosityThresholds != null && !zygosityThresholds.isEmpty()
            ? new TrioAnalysisBafThresholds(zygosityThresholds)
            : TrioAnalysisBafThresholds.ALL_DEFAULT;
    }

    /**
     * For a linked proband, adds the proband and each linked sample to VerifyParents and logs the
     * result; for other samples the result is null. The SeqVar positions map is dropped afterwards
     * in both cases.
     */
    private VerifyParentsResult runParentalVerification() {
        VerifyParentsResult result;

        if (isProbandSampleWithLinkedParent()) {
            long startTime = System.currentTimeMillis();

            VerifyParents verifyParents = new VerifyParents(this.organism);

            TrioAnalysisBafThresholds bafThresholds = getTrioAnalysisThresholds(this.zygosityThresholds);

            verifyParents.addSample(this.mainSampleLinkedRelationship, sampleVG.getCalls(), sampleVG.getSnpCalls(), plotData.getSnpValues(), bafThresholds,
                this.sampleVG.getSeqVarPositions());

            for (LinkedSampleCreator ls : this.linkedSamples) {
                SamplePlotData.GenomeValues snpValues = ls.getPlotData().getSnpValues();

                bafThresholds = getTrioAnalysisThresholds(ls.getZgThresholds());

                // Positions collected during loading, looked up by linked sample name; a name with
                // no entry gives null.
                List<IAEPosition> svPositions = this.seqVarPositionsForVerifyParents.get(ls.getName());

                verifyParents.addSample(ls.getRelationship(), ls.getCnCalls(), ls.getZgCalls(), snpValues, bafThresholds, svPositions);
            }

            result = verifyParents.calculateResult();

            double time = (System.currentTimeMillis() - startTime) / 1000.0;
            logger().fine("ParentalVerification: completed in " + time + " secs");

            for (String line : result.getDetailsAsLines()) {
                logger().fine("ParentalVerification: " + line);
            }
        }
        else {
            result = null;
        }

        this.seqVarPositionsForVerifyParents = null;
        return result;
    }

    /**
     * Builds the parent-of-origin calculator for a linked proband and runs linked BAF verification
     * on it; for other samples it returns null.
     */
    private ParentOfOriginCalculatorWrapper createParentOfOriginCalculator() {
        SamplePlotData.GenomeValues probandSnpValues = this.plotData.getSnpValues();

        if (isProbandSampleWithLinkedParent()) {
            ParentOfOriginBafThresholds originBafThresholds;
            LinkedBafThresholds verificationBafThresholds;
            // Without proband SNP values, both BAF threshold sets are null. With them, the
            // zygosity thresholds are used when present and the defaults otherwise.
            if (probandSnpValues != null) {
                if (zygosityThresholds != null && !zygosityThresholds.isEmpty()) {
                    originBafThresholds = new ParentOfOriginBafThresholds(zygosityThresholds);
                    verificationBafThresholds = new LinkedBafThresholds(zygosityThresholds);
                }
                else {
                    originBafThresholds = ParentOfOriginBafThresholds.ALL_DEFAULT;
                    verificationBafThresholds = LinkedBafThresholds.ALL_DEFAULT;
                }
            }
            else {
                originBafThresholds = null;
                verificationBafThresholds = null;
            }

            ParentOfOriginCalculatorWrapper calculatorWrapper = new ParentOfOriginCalculatorWrapper(
                new ParentOfOriginCalculator(this.organism, this.sample.isFemale(), this.sampleTypeModel.getPlatform()),
                this.linkedSamples,
                sampleVG.getCalls(),
                sampleVG.getSnpCalls(),
                plotData,
                originBafThresholds,
                verificationBafThresholds,
                this.organism,
                this.sample.isFemale());

            calculatorWrapper.runLinkedBafVerification();
            return calculatorWrapper;
        }

        return null;
    }

    public AsyncCalculation getParentOfOriginCalculation() {
        return poui;
    }

    /**
     * Adds these columns: genes, gene count, similar cases, variant interpretation, parent of
     * origin, inheritance comments, SAP and phenotypes. Then it adds the optional total CN column
     * and the rule, region and custom VCF columns, and fires one structure change at the end.
     */
    protected void initModelData(SelectableTablePanel selectableTablePanel, SampleCallModel sampleCallModel, MatchingSampleCountDataManager matchDataModel, EvidenceScoreModel evidenceScoreModel,
                                 ValuedGenome<String> genes, SampleTypeModel sampleTypeModel, ValuedGenome<Double> oschpTotalCN, RegionFile[] regionLists, List<CustomVcfTypeField> customVcfFieldList,
                                 SampleInfo sampleInfo, Sample sample, GenePhenotypeSignificancePanel phenotypePanel) {
        ColumnIdentifier id = ColumnIdentifier.GENES;
        // Lists the genes overlapping a call. No genes gives an empty string, one gives that gene,
        // and more are joined with ", ", for example "A, B, C". SV rows are joined via
        // joinSvStrings.
        selectableTablePanel.addStaticDelegatedColumn(id, new GenomeDataColumn<String, String>(id.getName(), sampleCallModel, new TableColumnExt(id.ordinal()),
            String.class, genes, new Function<ValuedRegionList<String>, String>() {
            public String apply(ValuedRegionList<String> vals) {
                if (vals.size() == 0) {
                    return "";
                }
                else if (vals.size() == 1) {
                    return vals.get(0).getValue();
                }
                else {
                    StringBuilder builder = new StringBuilder();
                    String sep = "";
                    for (String str : vals.extractValuesAsList()) {
                        builder.append(sep);
                        builder.append( str);
                        sep = ", ";
                    }
                    return builder.toString();
                }
            }}, null, GenomeDataColumn::joinSvStrings));

        id = ColumnIdentifier.GENE_COUNT;
        // Counts the overlapping genes, for example 3 for a call spanning three genes. SV rows are
        // summed via sumSvCounts.
        selectableTablePanel.addStaticDelegatedColumn(id, new GenomeDataColumn<String, Integer>(id.getName(), sampleCallModel, new TableColumnExt(id.ordinal()),
            Integer.class, genes, new Function<ValuedRegionList<String>, Integer>() {
            public Integer apply(ValuedRegionList<String> vals) {
                return vals.size();
            }
        }, null, GenomeDataColumn::sumSvCounts));

        id = ColumnIdentifier.SIMILAR_CASES;
        selectableTablePanel.addStaticDelegatedColumn(id, new SimilarCasesDataColumn(id.getName(), new TableColumnExt(id.ordinal()), callDataController, matchDataModel,
            selectableTablePanel.table));

        // Register Variant Interpretation with the table component and the table model
        id = ColumnIdentifier.VARIANT_INTERPRETATION;
        VariantInterpretationColumn viColumn =
            new VariantInterpretationColumn(id.getName(), new TableColumnExt(id.ordinal()), callDataController, selectableTablePanel.table);
        // The column listens to the call model so that it sees row changes.
        sampleCallModel.addTableModelListener(viColumn);
        selectableTablePanel.addStaticDelegatedColumn(id, viColumn);

        ParentOfOriginDataColumn parentOfOriginDataColumn = new ParentOfOriginDataColumn(ColumnIdentifier.PARENT_OF_ORIGIN.getName(),
            new TableColumnExt(ColumnIdentifier.PARENT_OF_ORIGIN.ordinal()),
            callDataController,
            selectableTablePanel.table);

        selectableTablePanel.addStaticDelegatedColumn(ColumnIdentifier.PARENT_OF_ORIGIN, parentOfOriginDataColumn);
        // The parent-of-origin interaction is created only for a linked proband; the column itself
        // is added either way.
        if (isProbandSampleWithLinkedParent()) {
            this.poui = new ParentOfOriginUserInteraction(this.parentComponent, this.prefs, this.prefWindow);

            this.poui.addParentOfOriginUpdateListener(this.sampleReviewController.getParentOfOriginListener());
            parentOfOriginDataColumn.setParentOfOriginUserInteraction(this.poui);
        }

        // The inheritance column receives the linked calculators, and either may be null.
        this.inheritanceCommentsDataColumn = new InheritanceCommentsDataColumn(
            ColumnIdentifier.INHERITANCE_COMMENTS.getName(),
            new TableColumnExt(ColumnIdentifier.INHERITANCE_COMMENTS.ordinal()),
            sampleCallModel,
            this.similarCasesOptions,
            this.linkedCNFilterCalculator,
            this.linkedSeqVarFilterCalculator,
            LinkedInheritanceFilter.getAvailableOptions(sample));

        selectableTablePanel.addStaticDelegatedColumn(
            ColumnIdentifier.INHERITANCE_COMMENTS,
            this.inheritanceCommentsDataColumn);

        selectableTablePanel.addStaticDelegatedColumn(ColumnIdentifier.SAP_SCORE, evidenceScoreModel.getSAPScoreColumn());
        selectableTablePanel.addStaticDelegatedColumn(ColumnIdentifier.SAP_COMMENT, evidenceScoreModel.getSAPCommentColumn());

        selectableTablePanel.addStaticDelegatedColumn(ColumnIdentifier.PHENOTYPES, evidenceScoreModel.getPhenotypesColumn());

        // The total CN column is added only when copy-number data was loaded.
        if (oschpTotalCN != null) {
            id = ColumnIdentifier.TUSCAN_TOTAL_CN;
            final GenomeDataColumn<Double, String> dc = new GenomeDataColumn<Double, String>(id.getName(), sampleCallModel, new TableColumnExt(id.ordinal()),
                String.class, oschpTotalCN, new Function<ValuedRegionList<Double>, String>() {
                public String apply(ValuedRegionList<Double> vals) {
                    if (vals.size() == 0) {
                        return "";
                    }
                    else if (vals.size() == 1) {
                        // One region shows its value alone; several regions show region=value
                        // pairs joined with ", ".
                        return "" + vals.get(0).getValue();
                    }
                    else {
                        StringBuilder builder = new StringBuilder();
                        String sep = "";
                        for (ValuedRegion<Double> vr : vals) {
                            builder.append(sep);
                            builder.append(vr.getRegion().getUnMaskedDisplayString())
                                .append("=")
                                .append(vr.getValue());
                            sep = ", ";
                        }
                        return builder.toString();
                    }
                }
            }, null, GenomeDataColumn::joinSvStrings);

            // Only CN calls are evaluated against total CN. Other call types show an empty string,
            // and SV rows show a single empty value.
            dc.setEvaluator(new GenomeDataColumn.DataColumnEvaluator<String>() {
                @Override
                public String computeForCallDetails(CallDetails val) {
                    if (val.callType == CallDetails.CallType.CN) {
                        return dc.evaluateOverlaps(val);
                    }
                    else
                        return "";
                }

                @Override
                public List<String> computeForSvEventDetails(SvEventDetails svDetails) {
                    return Collections.singletonList("");
                }
            });

            selectableTablePanel.addStaticDelegatedColumn(id, dc);
        }

        // Create the rule columns
        for (SampleTypeModel.Rule rule : sampleTypeModel.getRules()) {
            // Each sample-type rule gets a data column and a note column from one shared
            // processor.
            final RuleProcessor proc = new ClassificationRuleProcessor(sampleTypeModel, rule, RegionManager.getInstance(), NexusUser.user().queryClient(), sampleInfo, sample,
                phenotypePanel, this.hpoAccessor);

            selectableTablePanel.addRuleDataColumn(proc);
            selectableTablePanel.addRuleNoteColumn(proc);
        }

        // Create the region file count columns
        for (RegionFile reg : regionLists) {
            // One count column per region file, filled from the call model's region data.
            selectableTablePanel.addRegionDataColumn(reg.name(), String.class, reg, SampleCallModelColumnManager::getRegionDataValue, GenomeDataColumn::joinSvStrings);
        }

        // Create non-rule columns for all SNV CUSTOM_INFO fields
        for (CustomVcfTypeField vcfField : customVcfFieldList) {
            selectableTablePanel.addCustomVcfInfoColumn(vcfField);
        }

        // Rebuilds the table's columns once, after all additions.
        sampleCallModel.fireTableStructureChanged();
    }

    public OverviewPanel getOverviewPanel() {
        return overviewPanel;
    }

    public GenomeViewPanel getGenomeViewPanel() {
        return genomeViewPanel;
    }

    public ChromosomeViewPanel getChromosomeViewPanel() {
        return chromosomeViewPanel;
    }

    public EventFilterSidePanel getFilterSidePanel() {
        return filterSidePanel;
    }

    public GenePanelsSidePanel getPanelSidePanel() {
        return panelSidePanel;
    }

    public GuidelineVarsSidePanel getGuidelineVariantsSidePanel() {
        return guidelineVarsSidePanel;
    }

    public SampleInfo getSampleInfo() {
        return this.sampleInfo;
    }

    public SampleTypeModel getSampleTypeModel() {
        return this.sampleTypeModel;
    }

    public VariantDetailsRegionSelectionData variantDetailsRegionSelection() {
        return this.varDetRegions;
    }

    public SelectableTablePanel getTableViewPanel() {
        return tableViewPanel;
    }

    public SampleCallListSelectionModel getCanonicalSelectionModel() {
        return sharedSelectionModel;
    }

    public VerticalChromIdeogramZoomTool getIdeogramZoomTool() {
        return chromosomeViewPanel.vertResizingPanel;
    }

    public Trax getTraxViewPanel() {
        return trax;
    }

    public VariantDetailsPanel getVariantDetailsPanel() {
        return variantDetailsPanel;
    }

    public SvCirclePlotTopPanel getSvCirclePlotTopPanel() {
        return svCirclePlotTopPanel;
    }

    public HrdKaryotypeTopPanel getHrdKaryotypeTopPanel() {
        return hrdKaryotypeTopPanel;
    }

    public RegionSearchService getRegionSearchService() {
        return regionSearchService;
    }

    /** server access is disabled when viewing sample in print preview mode */
    public boolean isServerAccessEnabledForEventTracks() {
        return trax != null && !trax.isInPrintMode();
    }

    public Action getDeleteRowsAction() {
        return deleteRowsAction;
    }

    public Action getAddSeqVarEventAction() {
        return addSeqVarEventAction;
    }

    public ExportTableAction getExportTableAction() {
        return exportTableAction;
    }

    public ExportMarkedEventsAggAction getExportAggSelectionAction() {
        return reportSelectAggAction;
    }

    public Action getGlobalSimilarityAction() {
        return globalSimilarityAction;
    }

    public AbstractGlobalSimilaritySettingMenu getGlobalSimilaritySetting() {
        return globalSimilarityMenu;
    }

    public HPOAccessor getHpoAccessor() {
        return hpoAccessor;
    }

    /** Retrieves the current gene base info */
    public GeneBaseInfo getGeneBaseInfo() {
        return this.geneBaseInfo;
    }

    /** Invalidates the call shading of a chromosome and schedules a single shading update on the EDT */
    public void updateCallShading(int chrom) {
        // Invalidates this chromosome at once but queues at most one update. Deleting rows on
        // chromosomes 1, 3 and 5 in one action invalidates three chromosomes and schedules one
        // update pass.
        chromosomeViewPanel.invalidateCallShading(chrom);
        if (!invalidatedCallShading) {
            invalidatedCallShading = true;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // The flag is cleared before the update runs, so an invalidation during the
                    // update queues a new pass.
                    invalidatedCallShading = false;

                    chromosomeViewPanel.updateCallShading();
                }
            });
        }
    }

    /**
     * Same coalescing as updateCallShading, but for zygosity shading.
     */
    public void updateZygosityShading(int chrom) {
        chromosomeViewPanel.invalidateZygosityShading(chrom);
        if (!invalidatedZygosityShading) {
            invalidatedZygosityShading = true;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    invalidatedZygosityShading = false;

                    chromosomeViewPanel.updateZygosityShading();
                }
            });
        }
    }

    /**
     * Look-up the color for a CN-event classification
     *
     * @param sampleType The sample type
     * @param label The user-provided string value from the sample's classification column
     * @return The color for the given label and sample type
     */
    public static Color getClassificationColor(String sampleType, String label) {
        // Throws when the sample type is not loaded, and returns null when no classification name
        // matches the label.
        SampleTypeModel sampleTypeModel = SampleTypeModel.getLoadedSampleType(sampleType);
        if (sampleTypeModel == null) {
            throw new IllegalStateException("Expected sampleTypeModel to be loaded (sampleTypeModel == null)");
        }
        for (CNEventClassificationModel m : sampleTypeModel.getEventClassifications()) {
            if (m.name().equals(label)) {
                return m.color();
            }
        }
        return null;
    }

    /**
     * Returns null when there are no SNP calls. The track's view joins the coordinator and is
     * inset 55 pixels on the left and 10 on the right, like the other event tracks.
     */
    private AbstractEventTrack createZygosityTrack(Sample sample, TracksController controller, ViewCoordinator coord, Trax trax) {
        if (sampleVG.getSnpCalls() == null) {
            return null;
        }
        AbstractEventTrack zb = new ZygosityEventTrack(this, sample, controller, trax, true);
        coord.add(zb.getView());
        zb.setBorder(new EmptyBorder(0, 55, 0, 10));

        return zb;
    }

    /**
     * Registers the CN event track's view with the coordinator, using the same insets as the other
     * event tracks.
     */
    private AbstractEventTrack createCNEventTrack(Sample sample, TracksController controller, ViewCoordinator coord, Trax trax) {
        AbstractEventTrack eventTrack = new CNEventTrack(this, sample, controller, trax, true);
        coord.add(eventTrack.getView());
        eventTrack.setBorder(new EmptyBorder(0, 55, 0, 10));

        return eventTrack;
    }

    private AbstractEventTrack createSeqVarTrack(Sample sample, TracksController controller, ViewCoordinator coord, Trax trax) {
        SeqVarTrack eventTrack = new SeqVarTrack(this, sample, controller, trax);
        coord.add(eventTrack.getView());
        eventTrack.setBorder(new EmptyBorder(0, 55, 0, 10));

        return eventTrack;
    }

    private SvEventTrack createSvTrack(TracksController controller, ViewCoordinator coord, Trax trax) {
        SvEventTrack result = new SvEventTrack(controller, this.organism, trax, sample, this.defaultRegionBase);
        coord.add(result.getView());
        result.setBorder(new EmptyBorder(0, 55, 0, 10));
        return result;
    }

    /**
     * Returns {full name, label}; for the main sample (a null creator) both are the data type. For
     * data type "CNEvent" and description "Mother", the full name is "Linked Sample
     * Relationship/Mother/CNEvent[Mother]".
     */
    String[] trackFullNameAndLabel(String trackDataType, LinkedSampleCreator linkedSampleCreator) {
        if (linkedSampleCreator == null) {
            return new String[] { trackDataType, trackDataType };
        }

        Sample linkedSample = linkedSampleCreator.getSample();
        String relationshipDescription = linkedSampleCreator.getRelationshipDescription();
        String fullName =
            "Linked Sample Relationship/" + relationshipDescription + "/" + trackDataType + "[" + relationshipDescription + "]";
        // The label is the data type, then the relationship label in brackets, then the linked
        // sample's display name.
        String trackLabel = String.format("%s[%s] %s", trackDataType, linkedSampleCreator.getRelationshipLabel(), linkedSample.getDisplayName());

        return new String[] { fullName, trackLabel };
    }

    /**
     * Returns {full name, label}. The label reads "KB-", then the event type, a colon and the data
     * type.
     */
    String[] kbTrackFullNameAndLabel(String trackDataType, String eventType) {
        String fullName = KbRegionTrackPreference.getTrackPath(eventType, trackDataType);
        String trackLabel = String.format("KB-%s: %s", eventType, trackDataType);

        return new String[] { fullName, trackLabel };
    }

    /**
     * Adds the CN event, SeqVar, SV, probe, zygosity and BAF track views for one sample, which is
     * the main sample when the creator is null. All start hidden until the layout shows them, and
     * the probe and BAF selections are linked to their event tracks.
     */
    void addEventTracks(boolean loadProbeTracks, final AbstractEventTrack eventTrack, final AbstractEventTrack zb, final AbstractEventTrack seqVarTrack, final AbstractTrack svTrack,
                        ViewerPanel p, final ViewerPanel snps, LinkedSampleCreator linkedSampleCreator) {
        TrackViewGroup root = trax.getRoot();
        if (eventTrack != null) {
            String[] idAndLabel = trackFullNameAndLabel("CNEvent", linkedSampleCreator);
            // createTrackView takes the label first and the id second.
            TrackView t = trax.createTrackView(idAndLabel[1], idAndLabel[0], eventTrack, true);
            root.addTrack(t);
            eventTrack.setTrack(t);

            t.setCanOpen(true);
            t.setVisible(false);
            t.setResizable(false);
            t.setScaleToFit(false);
        }

        if (seqVarTrack != null) {
            String[] idAndLabel = trackFullNameAndLabel("SeqVar", linkedSampleCreator);
            TrackView t = trax.createTrackView(idAndLabel[1], idAndLabel[0], seqVarTrack, true);
            root.addTrack(t);
            seqVarTrack.setTrack(t);

            t.setCanOpen(true);
            t.setVisible(false);
            t.setResizable(false);
            t.setScaleToFit(false);
        }

        if (svTrack != null) {
            TrackView t = trax.createTrackView("SV Events", "SV Events", svTrack, true);
            root.addTrack(t);
            svTrack.setTrack(t);

            t.setCanOpen(true);
            t.setVisible(false);
            t.setResizable(false);
            t.setScaleToFit(false);
        }

        // Probe tracks are resizable and scale to fit, unlike the event tracks.
        if (loadProbeTracks) {
            String[] idAndLabel = trackFullNameAndLabel("Probes", linkedSampleCreator);
            TrackView t = trax.createTrackView(idAndLabel[1], idAndLabel[0], p, true);

            // Only the main sample's probe track gets LR/CN toggles and an LrCnController; linked
            // samples' probe tracks get none.
            if (linkedSampleCreator == null) {
                //NOTE: do not use static ToggleButton because this would share state between different samples and mess up the settings
                ToggleButton lrCnToggle = new ToggleButton("LR", "CN", true);
                ToggleButton lrCnToggleGenome = new ToggleButton("LR", "CN", true);
                lrCnController = new LrCnController(this.prefs, this.chromosomeViewPanel, this.genomeViewPanel, lrCnToggle, lrCnToggleGenome, this.linkedSamples);

                //NOTE: if we decide to add lrCnToggle buttons to other tracks this line doesn't belong here
                this.genomeViewPanel.setLrCnToggle(lrCnToggleGenome);

                t.setTrackLabelButton(lrCnToggle);
            }

            final TrackView probesTrack = t;
            t.setLegacyToolEnabled(true);
            t.setVisible(false);
            t.setHasTopPivot(false);
            t.setScaleToFit(true);
            t.setResizable(true);
            root.addTrack(probesTrack);

            final SelectionTool scatterSelectionTool = probesTrack.getLegacySelectionTool();
            if (eventTrack != null) {

                // A selection on the CN event track is mirrored onto the probe scatter, and clears
                // the zygosity selection.
                eventTrack.addSelectionListener(new SelectionTool.SelectionListener() {
                    public void onSelectionChange(Rectangle2D rect) {
                        scatterSelectionTool.setSelection(rect);

                        if (rect != null && zb != null) {
                            zb.clearSelection();
                        }
                    }
                });

                // The reverse direction: a scatter rectangle at x=1000 with width 500 selects
                // 1000..1500 on the event track, and a null rectangle clears that selection.
                scatterSelectionTool.addSelectionListener(new SelectionTool.SelectionListener() {
                    public void onSelectionChange(Rectangle2D rect) {
                        if (rect == null) {
                            eventTrack.clearSelection();
                        }
                        else {
                            eventTrack.setSelectionRange(rect.getX(), rect.getX() + rect.getWidth());
                        }
                    }
                });

                // A popup trigger on the probe scatter opens the event track's context menu, but
                // only while the scatter's selection tool is enabled.
                p.addContinuousMouseListener(new ContinuousMouseAdapter() {
                    public void mousePressed(ContinuousMouseEvent e) {
                        if (e.isPopupTrigger() && probesTrack.getLegacySelectionTool().isEnabled()) {
                            eventTrack.handleRightClick(e, probesTrack);
                        }
                    }
                });
            }

            p.setSize(1, 130);
        }

        // A zygosity view is added whenever a BAF panel is supplied. The BAF view and its
        // selection links also need probe tracks.
        if (snps != null) {
            String[] idAndLabel = trackFullNameAndLabel("Zygosity", linkedSampleCreator);
            TrackView t = trax.createTrackView(idAndLabel[1], idAndLabel[0], zb, true);
            root.addTrack(t);

            t.setCanOpen(true);
            t.setResizable(false);
            t.setScaleToFit(false);
            t.setVisible(false);

            zb.setTrack(t);

            snps.setSize(1, 130);

            if (loadProbeTracks) {
                idAndLabel = trackFullNameAndLabel("BAF", linkedSampleCreator);
                t = trax.createTrackView(idAndLabel[1], idAndLabel[0], snps, true);
                root.addTrack(t);
                t.setResizable(true);
                t.setHasTopPivot(false);
                t.setVisible(false);
                final TrackView bafTrack = t;
                t.setLegacyToolEnabled(true);

                snps.addContinuousMouseListener(new ContinuousMouseAdapter() {
                    public void mousePressed(ContinuousMouseEvent e) {
                        if (e.isPopupTrigger() && bafTrack.getLegacySelectionTool().isEnabled()) {
                            zb.handleRightClick(e, bafTrack);
                        }
                    }
                });

                // Zygosity and BAF selections mirror each other the same way CN and probes do, and
                // a zygosity selection clears the CN event selection.
                zb.addSelectionListener(new SelectionTool.SelectionListener() {
                    public void onSelectionChange(Rectangle2D rect) {
                        bafTrack.getLegacySelectionTool().setSelection(rect);

                        if (rect != null && eventTrack != null) {
                            eventTrack.clearSelection();
                        }
                    }
                });

                bafTrack.getLegacySelectionTool().addSelectionListener(new SelectionTool.SelectionListener() {
                    public void onSelectionChange(Rectangle2D rect) {
                        if (rect == null) {
                            zb.clearSelection();
                        }
                        else {
                            zb.setSelectionRange(rect.getX(), rect.getX() + rect.getWidth());
                        }
                    }
                });
            }
        }
    }

    /** May ONLY be called once because it creates some event listeners */
    private void setUpTraxViewPanel(Trax trax, TracksController tracksController, ViewCoordinator masterViewCoordinator, ChromosomeViewPanel chromosomeViewPanel,
                                    CallDataController callDataController, BAMLocalFileSelector bamLocalFileSelector, NgsDataProvider ngsDataProvider, UiCramRefManager cramRefManager) {
        // A DGV track that keeps at most one popup: showing a new popup hides the old one, and
        // closing the track hides it.
        CNVTrack cnvsTrack = new CNVTrack(build, this.cnvRegions) {
            JComponent popup;

            public void gotoURL(String url) {
                SampleReviewUtils.displayURL(url);
            }

            public boolean setIsOpen(boolean value) {
                boolean valueChanged = super.setIsOpen(value);

                if (!value) {
                    closePopup();
                }

                return valueChanged;
            }

            @Override
            public void showPopup(JComponent comp) {
                if (popup != null) {
                    trax.hidePopup(popup);
                    popup = null;
                }
                popup = comp;
                trax.showPopup(comp);
            }

            @Override
            public void closePopup() {
                if (popup != null) {
                    trax.hidePopup(popup);
                    popup = null;
                }
            }
        };
        cnvsTrack.setShowText(false);

        GeneTranscriptTrack geneTranscriptTrack = new GeneTranscriptTrack(this.geneBaseInfo, organism, this.canonicalGeneTranscriptData);
        geneTranscriptTrack.setManuallySelectedTranscripts(this.userSelectedGeneTranscripts);

        boolean hasSnps = sampleVG.getSnpCalls() != null;
        boolean hasSeqVar = sampleVG.getSeqVarVG() != null;

        // One sequence cache feeds the sequence track, the NGS BAM tracks and the linked samples'
        // BAM tracks.
        final SequenceTrackCache sequenceTrackCache = new SequenceTrackCache(this.organism, NexusUser.user().resourceStore());
        final SequenceTrack sequenceTrack = new SequenceTrack(sequenceTrackCache, this.organism.chromosomes());
        sequenceTrack.setBorder(new EmptyBorder(0, 55, 0, 10));
        masterViewCoordinator.add(sequenceTrack.getView());
        TrackView sequenceTrackView = trax.createTrackView("Sequence", sequenceTrack, true);
        trax.addTrack(sequenceTrackView);
        sequenceTrack.setTrack(sequenceTrackView);
        sequenceTrackView.setCanOpen(false);
        sequenceTrackView.setResizable(false);
        sequenceTrackView.setScaleToFit(false);
        sequenceTrackView.setLegacyToolEnabled(true);
        // Note: this is called AFTER the sequence track view has been added to {@link Trax}
        sequenceTrackView.getLegacyZoomTool().enable();

        AbstractEventTrack seqVarTrack = !hasSeqVar ? null : createSeqVarTrack(sample, tracksController, masterViewCoordinator, trax);

        final BAMTracksCreator bamTracksCreator = new BAMTracksCreator(this.organism.chromosomes(), cramRefManager, masterViewCoordinator);
        final NgsBamDepthTrack ngsBamDepthTrack;
        final NgsBamReadsTrack ngsBamReadsTrack;
        // NGS BAM depth and reads tracks exist only when the main sample has depth bins.
        if (bamEntireDepthBins == null) {
            ngsBamDepthTrack = null;
            ngsBamReadsTrack = null;
        }
        else {
            final BAMTracksCreator.NgsBamTracks ngsBamTracks = bamTracksCreator.createNgsBamTracks(sequenceTrackCache, bamLocalFileSelector, bamEntireDepthBins);
            ngsBamDepthTrack = ngsBamTracks.getNgsBamDepthTrack();
            ngsBamReadsTrack = ngsBamTracks.getNgsBamReadsTrack();

            BAMTrackView bamDepthTrackView = new BAMTrackView(this.trax, "BAM Depth", ngsBamDepthTrack);
            BAMTrackView bamReadsTrackView = new BAMTrackView(this.trax, "BAM Reads", ngsBamReadsTrack);

            trax.addTrack(bamDepthTrackView);
            trax.addTrack(bamReadsTrackView);
            ngsBamDepthTrack.setTrackView(bamDepthTrackView);
            ngsBamReadsTrack.setTrackView(bamReadsTrackView);
        }

        final OgmBamDepthTrack ogmBamDepthTrack;
        final OgmBamReadsTrack ogmBamReadsTrack;
        // OGM coverage and molecule tracks exist only when OGM track data was loaded.
        if (this.ogmBamInfoForTracks == null) {
            ogmBamDepthTrack = null;
            ogmBamReadsTrack = null;
        }
        else {
            final BAMTracksCreator.OgmBamTracks ogmBamTracks = bamTracksCreator.createOgmBamTracks(this.ogmBamInfoForTracks, this.dnaSampleData.dataStore());
            ogmBamDepthTrack = ogmBamTracks.getOgmBamDepthTrack();
            ogmBamReadsTrack = ogmBamTracks.getOgmBamReadsTrack();

            BAMTrackView ogmBamDepthTrackView = new BAMTrackView(this.trax, "OGM Coverage", ogmBamDepthTrack);
            BAMTrackView ogmBamReadsTrackView = new BAMTrackView(this.trax, "OGM Molecules", ogmBamReadsTrack);

            trax.addTrack(ogmBamDepthTrackView);
            trax.addTrack(ogmBamReadsTrackView);
            ogmBamDepthTrack.setTrackView(ogmBamDepthTrackView);
            ogmBamReadsTrack.setTrackView(ogmBamReadsTrackView);
        }

        // The SV track is built only with SV data and the zygosity track only with SNP calls; the
        // CN event track is built in every case.
        SvEventTrack svTrack = !callDataController.hasSvData() ? null : createSvTrack(tracksController, masterViewCoordinator, trax);

        AbstractEventTrack zb = !hasSnps ? null : createZygosityTrack(sample, tracksController, masterViewCoordinator, trax);
        AbstractEventTrack eventTrack = createCNEventTrack(sample, tracksController, masterViewCoordinator, trax);

        // The CN and zygosity tracks are linked to each other as related event tracks.
        if (eventTrack != null && zb != null) {
            eventTrack.setRelatedEventTrack(zb);
            zb.setRelatedEventTrack(eventTrack);
        }

        // Set up event tracks for linked samples
        for (LinkedSampleCreator linkedSample : this.linkedSamples) {
            //main-sample's sample type and linked-sample's dataType are the same
            linkedSample.createEventTracks(this, masterViewCoordinator, this.sample.name(), this.sample.sampleType());
            linkedSample.createBamTracks(this.parentComponent, this.organism, masterViewCoordinator, sequenceTrackCache, ngsDataProvider, cramRefManager);
            linkedSample.addBamTracks(this);
        }

        cnvsTrack.setBorder(new EmptyBorder(0, 55, 0, 10));
        geneTranscriptTrack.setBorder(new EmptyBorder(0, 55, 0, 10));

        // Filled below with region and KB region tracks. The chromosome listener walks this list,
        // and its first call comes only after the list is complete.
        final List<AbstractRegionTrack> regionTracks = new ArrayList<>();

        ChromosomeSelectionListener chromosomeViewListener = new ChromosomeSelectionListener() {
            public void onSetChromosome(int chrom) {
                chromosomeViewPanel.setState(chrom);

                //linkedSample probe-tracks only
                for (LinkedSampleCreator linkedSample : SampleDrillDownViewCreator.this.linkedSamples) {
                    linkedSample.setProbeTracksChromosome(chrom);
                }
            }
        };

        // On each chromosome switch, pushes that chromosome's calls, genes, regions and BAM data
        // into the main and linked tracks, and updates the overview's selected chromosome.
        ChromosomeSelectionListener trackChromosomeListener = new ChromosomeSelectionListener() {
            public void onSetChromosome(int chrom) {
                if (eventTrack != null) {
                    eventTrack.setCalls(chrom, sampleVG.getCalls().get(chrom), sampleVG.getMosaics().get(chrom),
                        sampleVG.getClassifications().get(chrom), sampleVG.getNotes().get(chrom));
                }

                if (sequenceTrack != null) {
                    sequenceTrack.setChromosome(chrom);
                }

                if (zb != null) {
                    zb.setCalls(chrom, sampleVG.getSnpCalls().get(chrom), sampleVG.getSnpMosaics().get(chrom),
                        sampleVG.getSnpClassifications().get(chrom), sampleVG.getSnpNotes().get(chrom));
                }

                if (seqVarTrack != null) {
                    // SeqVar calls have no mosaics and use empty classification and note lists.
                    seqVarTrack.setCalls(chrom, sampleVG.getSeqVarVG().get(chrom), null,
                        new DefaultValuedRegionListBuilder(organism).extract(),
                        new DefaultValuedRegionListBuilder<String>(organism).extract());
                }

                if (svTrack != null) {
                    svTrack.setChromosome(chrom);
                    svTrack.structureChanged();
                }

                geneTranscriptTrack.setGenes(SampleDrillDownViewCreator.this.organism.genes().get(chrom));

                for (AbstractRegionTrack t : regionTracks) {
                    t.setChromosome(chrom);
                }

                cnvsTrack.setChromosome(chrom);

                if (ngsBamDepthTrack != null) {
                    ngsBamDepthTrack.setChromosome(chrom);
                }
                if (ngsBamReadsTrack != null) {
                    ngsBamReadsTrack.setChromosome(chrom);
                }
                if (ogmBamDepthTrack != null) {
                    ogmBamDepthTrack.setChromosome(chrom);
                }
                if (ogmBamReadsTrack != null) {
                    ogmBamReadsTrack.setChromosome(chrom);
                }

                // set linkedSample track's contents
                for (LinkedSampleCreator linkedSample : SampleDrillDownViewCreator.this.linkedSamples) {
                    linkedSample.setEventTracksChromosome(chrom);
                    linkedSample.setBamTracksChromosome(chrom);
                }

                overviewPanel.setSelectedChromosome(chrom, false);
            }
        };

        // chromPanel comes from the chromosome view and must be set before finish() passes it to
        // the tracks controller.
        chromPanel = chromosomeViewPanel.chromPanel;
        masterViewCoordinator.add(geneTranscriptTrack.getView());
        masterViewCoordinator.add(cnvsTrack.getView());

        trax.setChromPanel(chromPanel);
        trax.setOverviewPanel(overviewPanel);

        TrackView tv = trax.createTrackView("Gene", geneTranscriptTrack, true);
        tv.setCanOpen(true);
        tv.setResizable(false);
        tv.setScaleToFit(false);
        tv.setAllowsPan(true);
        trax.addTrack(tv);
        geneTranscriptTrack.setTrack(tv);

        // The main sample's tracks are added before each linked sample's tracks.
        addEventTracks(LOAD_PROBE_TRACKS, eventTrack, zb, seqVarTrack, svTrack, chromosomeViewPanel.scatterPanel, chromosomeViewPanel.snpPanel, null);

        for (LinkedSampleCreator linkedSample : this.linkedSamples) {
            linkedSample.addEventTracks(this);
        }

        TrackView tv1 = trax.createTrackView("DGV", cnvsTrack, true);
        
        // Opening or closing the DGV track view opens or closes the CNV track, which hides its
        // popup when closed.
        tv1.addTrackViewListener(new TrackViewListener() {
            public void trackViewChanged(TrackView t) {
                cnvsTrack.setIsOpen(t.isOpen());
            }
            public void refresh() {}
        });
        
        tv1.setScaleToFit(false);
        tv1.setAllowsPan(true);
        tv1.setCanOpen(true);
        tv1.setResizable(false);
        cnvsTrack.setTrack(tv1);
        trax.addTrack(tv1);

        TrackViewGroup g = trax.getRoot();
        // Each region file gets a hidden track sized 1 by 48 whose id is its preference id.
        for (RegionFile reg : regionLists) {
            RegionTrack rt = new RegionTrack(reg, this.organism);
            rt.setBorder(new EmptyBorder(0, 55, 0, 10));
            regionTracks.add(rt);

            rt.setSize(1, 48);

            // Use the region preference id as the track id
            String trackID = PrefTree.getRegionPrefId(reg);
            TrackView tv2 = trax.createTrackView(reg.name(), trackID, rt, true);
            tv2.setVisible(false);
            tv2.setScaleToFit(false);
            tv2.setAllowsPan(true);
            tv2.setCanOpen(true);
            tv2.setResizable(false);
            rt.setTrack(tv2);
            g.addTrack(tv2);
        }

        // One KB region track for each pair of event kind and approval status, registered with the
        // tracks controller so it can be refreshed. Unlike region tracks, these views do not pan.
        for (EventKind eventType : PrefTree.KB_REGION_EVENT_TYPES) {
            for (ApprovalStatus status : PrefTree.KB_REGION_APPROVAL_STATUSES) {
                KBRegionTrack rt = new KBRegionTrack(
                    sampleTypeModel.getTestType(),
                    eventType,
                    status,
                    this.organism,
                    this.prefs,
                    this.sampleTypeModel,
                    this.sampleInfo,
                    NexusUser.user().remoteKb(),
                    this.sampleLinkHandler,
                    this.hpoAccessor,
                    lockEditPrivs,
                    this.tracksController,
                    this.sampleReviewController.getSampleName(),
                    this.pubMedInfoEditorDelegateAddReference);
                rt.setBorder(new EmptyBorder(0, 55, 0, 10));
                regionTracks.add(rt);

                // Set the KB region track on the tracksController so that the track can be
                // refreshed when an update is made to a region/approval status
                this.tracksController.addKbRegionTrack(rt);

                rt.setSize(1, 48);

                // Create human readable track names/IDs
                String[] names = kbTrackFullNameAndLabel(status.displayName, KbRegionTrackPreference.eventKindDisplayName(eventType));
                TrackView tv2 = trax.createTrackView(names[1], names[0], rt, true);
                tv2.setVisible(false);
                tv2.setScaleToFit(false);
                tv2.setAllowsPan(false);
                tv2.setCanOpen(true);
                tv2.setResizable(false);
                rt.setTrack(tv2);
                g.addTrack(tv2);
            }
        }

        // Deletes the selected CN and SNP rows. Selecting any SV or SeqVar row aborts the action
        // before anything is deleted.
        deleteRowsAction = new AbstractAction("Delete selected rows") {
            public void actionPerformed(ActionEvent actionEvent) {
                int srow = st.getTable().getSelectedRow();
                int rows[] = st.getTable().getSelectedRows();
                int srows[] = new int[rows.length];

                HashSet<Integer> deletedCallChromosomes = new HashSet<Integer>();
                HashSet<Integer> deletedZygosityChromosomes = new HashSet<Integer>();

                // View rows are converted to model rows because the table can be sorted or
                // filtered.
                for (int i = 0; i < rows.length; i++) {
                    srows[i] = st.getTable().convertRowIndexToModel(rows[i]);

                    if (sampleCallModel.isSvEvent(srows[i])) {
                        throw new CompletionException("Structural variants cannot be deleted. Please unselect them.");
                    }
                    else {
                        CallDetails callDetails = callDataController.getDetail(srows[i]);

                        if (callDetails.callType == CallDetails.CallType.SEQVAR) {
                            throw new CompletionException("SeqVar events cannot be deleted. Please unselect them.");
                        }
                        else if (callDetails.callType == CallDetails.CallType.CN) {
                            deletedCallChromosomes.add(callDetails.region.chromosome());
                        }
                        else if (callDetails.callType == CallDetails.CallType.SNP) {
                            deletedZygosityChromosomes.add(callDetails.region.chromosome());
                        }
                    }
                }

                // Shading is invalidated once per affected chromosome; the queued update runs
                // after deleteIndexes below.
                for (Integer deletedCallChromosome : deletedCallChromosomes) {
                    SampleDrillDownViewCreator.this.updateCallShading(deletedCallChromosome);
                }
                for (Integer deletedZygosityChromosome : deletedZygosityChromosomes) {
                    SampleDrillDownViewCreator.this.updateZygosityShading(deletedZygosityChromosome);
                }

                callDataController.deleteIndexes(srows);

                if (eventTrack != null) {
                    eventTrack.clearSelection();
                    eventTrack.structureChanged();
                }
                if (zb != null) {
                    zb.clearSelection();
                    zb.structureChanged();
                }

                // Keeps a row selected near the old spot. With 10 rows, row 9 selected and 2 rows
                // deleted, row 7 is selected; an emptied table selects nothing.
                if (srow >= st.getTable().getRowCount()) {
                    srow = st.getTable().getRowCount() - 1;
                }

                if (srow >= 0) {
                    st.getTable().setRowSelectionInterval(srow, srow);
                }
            }
        };

        // The initial state comes from the privileges; the selection listener below keeps it
        // current.
        deleteRowsAction.setEnabled(lockEditPrivs.canEditEvents());

        this.addSeqVarEventAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                OrganismInfo organism = getOrganism();
                // A new sequence cache is built for each dialog.
                SequenceTrackCache sequenceTrackCache = new SequenceTrackCache(organism, NexusUser.user().resourceStore());

                SeqVarAddDialog dialog = new SeqVarAddDialog(
                    SampleDrillDownViewCreator.this,
                    SampleDrillDownViewCreator.this.parentComponent,
                    sequenceTrackCache,
                    sampleVG.getSeqVarPositions());
                dialog.setVisible(true);
                dialog.dispose();
            }
        };

        // Region tracks join the coordinator only after the list is complete.
        for (AbstractRegionTrack rt : regionTracks) {
            masterViewCoordinator.add(rt.getView());
        }

        trax.setViewCoordinator(masterViewCoordinator);

        // Fills the tracks with chromosome 0 before the chromosome listeners are attached.
        trackChromosomeListener.onSetChromosome(0);

        // Add chromosome selection listeners
        trax.addChromosomeSelectionListener(chromosomeViewListener);

        trax.addChromosomeSelectionListener(trackChromosomeListener);

        // The table, tracks and chromosome view share this selection model.
        st.setSelectionModel(sharedSelectionModel);
        sharedSelectionModel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent listSelectionEvent) {
                ListSelectionModel lsm = (ListSelectionModel) listSelectionEvent.getSource();
                deleteRowsAction.setEnabled(lockEditPrivs.canEditEvents() && !lsm.isSelectionEmpty());
            }
        });

        sharedSelectionModel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent listSelectionEvent) {
                if (listSelectionEvent.getValueIsAdjusting()) { // Eliminate intermediate events.
                    return;
                }

                if (!(listSelectionEvent.getSource() instanceof SampleCallListSelectionModel)) {
                    return;
                }
                SampleCallListSelectionModel lsm = (SampleCallListSelectionModel) listSelectionEvent.getSource();
                if (lsm.isSelectionEmpty()) {
                    return;
                }

                List<ChromosomeRegion> selection = new ArrayList<ChromosomeRegion>();
                // Model indexes below the call detail count are CN, SNP or SeqVar calls; higher
                // indexes are SV events, which select their first region. With 50 call details,
                // index 52 is an SV event.
                for (int i : lsm.getSelectedModelIndexes()) {
                    if (i < callDataController.getCallDetailsCount()) {
                        CallDetails det = callDataController.getDetail(i);

                        selection.add(det.region);
                    }
                    else {
                        SvEventDetails det = callDataController.getSvEvent(i);

                        selection.add(det.getRegions().get(0));
                    }
                }

                trax.setSelection(selection, true);

                // The lead row decides which track gets a focused selection.
                int modelIndex = lsm.getLeadSelectionModelIndex();
                if (modelIndex < 0) {
                    return;
                }

                if (callDataController.isSvEvent(modelIndex)) {
                    updateSvTrackSelection(svTrack, modelIndex);
                }
                else {
                    CallDetails det = callDataController.getDetail(modelIndex);
                    if (det == null) {
                        throw new IllegalStateException("No event-call details for model index (" + modelIndex + ")");
                    }

                    // A call type whose track is missing throws. SeqVar selections also pass the
                    // call index, so the track picks that exact call.
                    switch (det.callType) {
                        case CN:
                            if (eventTrack == null) {
                                throw new IllegalStateException("CN event-call when CN event track is null");
                            }

                            updateRegionSelection(det.region, -1, eventTrack);
                            break;
                        case SNP:
                            if (zb == null) {
                                throw new IllegalStateException("SNP/zygotic event-call when SNP/zygotic event track is null");
                            }

                            updateRegionSelection(det.region, -1, zb);
                            break;
                        case SEQVAR:
                            if (seqVarTrack == null) {
                                throw new IllegalStateException("SeqVar event-call when SeqVar event track is null");
                            }

                            updateRegionSelection(det.region, det.callIndex, seqVarTrack);
                            break;
                        default:
                            // do nothing
                            break;
                    }
                }
            }
        });
    }

    /**
     * Builds the variant details panel and wires it to selection, phenotype panel, SAP, match and
     * privilege updates.
     */
    private void setUpVariantDetailsView(CallDataController model, EvidenceScoreModel evidenceScoreModel, final StageSemaphore inMemoryLock) {
        variantDetailsPanel = new VariantDetailsPanel(model,
            this.panelsModel.getPhenotypeBasedPanel(),
            evidenceScoreModel,
            this,
            (Window) parentComponent.getTopLevelAncestor(),
            NexusUser.user().remoteKb(),
            NexusUser.user().systemDataStore(),
            this.regionSymbolTracks,
            Arrays.asList(this.regionLists),
            inMemoryLock);

        // Stored in a field so that verifyOnClose can remove it again.
        selectionListenerForVariantDetails = new VariantDetailsSelectionListener(variantDetailsPanel);
        sharedSelectionModel.addListSelectionListener(selectionListenerForVariantDetails);
        this.panelController.addPhenotypePanelUpdateListener(this.variantDetailsPanel.getEdtJfxBridge());
        evidenceScoreModel.addSapUpdateListener(this.variantDetailsPanel.getEdtJfxBridge());
        this.matchManager.addWeakUpdateListener(this.variantDetailsPanel.getEdtJfxBridge().getMatchDataUpdateListener());

        lockEditPrivs.addWeakListener(variantDetailsPanel.getEdtJfxBridge());
    }

    private void setUpSvCirclePlotPanel(CallIndexCache callIndexCache, CalledChromosomeElement.Preferences calledChromPrefs) {
        ValuedGenome<Integer> allCalls = sampleVG.getCalls();
        ValuedGenome<Integer> allSnpCalls = sampleVG.getSnpCalls();
        ValuedGenome<Integer> allSeqVarCalls = sampleVG.getSeqVarVG();

        SampleCallModelColumnManager columnManager = sampleCallModel.getColumnManager();
        svCirclePlotPanel = SvCirclePlotPanel.create(organism, callIndexCache, allCalls, allSnpCalls, allSeqVarCalls, tracksController, calledChromPrefs, trax, columnManager);
        svCirclePlotTopPanel = new SvCirclePlotTopPanel(svCirclePlotPanel, sample.getDisplayName());
    }

    /**
     * Only samples with HRD regions get karyotype panels. The panel starts with the table's
     * hide-CN/SNP setting and follows call data changes.
     */
    private void setUpHrdKaryotypePanel(CalledChromosomeElement.Preferences preferences) {
        if (this.getSampleInfo().getHrdRegionsAndBreakpoints().exists()) {
            boolean hrdHideCnSnpCalls = this.getPrefs().getTableWindowState().hrdHideCnSnpCalls;
            ValuedGenome<Integer> allCalls = sampleVG.getCalls();
            ValuedGenome<Integer> allSnpCalls = sampleVG.getSnpCalls();

            this.hrdKaryotypePanel = new HrdKaryotypePanel(hrdHideCnSnpCalls, this.organism, this.sampleInfo, allCalls, allSnpCalls, preferences);
            this.hrdKaryotypeTopPanel = new HrdKaryotypeTopPanel(hrdKaryotypePanel, sample.getDisplayName());

            callDataController.addCallDataListener(hrdKaryotypePanel);
        }
    }

    /**
     * Queues the selection and applies it only if no newer selection was queued in the meantime
     * and the region's chromosome is still shown. Three quick selections give counts 1, 2 and 3,
     * and only the third is applied.
     */
    private void updateRegionSelection(final ChromosomeRegion reg, final int preferredCallIndex, final AbstractEventTrack track) {
        final int count = ++selectionCount;

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (selectionCount == count && trax.getChromosome() == reg.chromosome()) {
                    track.setSelection(reg, preferredCallIndex);
                }
            }
        });
    }

    /**
     * Deferred to the EDT like region selections, but without the newest-only check.
     */
    private void updateSvTrackSelection(final SvEventTrack track, final int tableModelIndex) {
        SwingUtilities.invokeLater(() -> track.selectEventFromTable(tableModelIndex));
    }

    private GeneBaseInfo getGeneBaseInfo(OrganismInfo organism, SampleTestType testType) {
        return testType == SampleTestType.ONCOLOGY
            ? new OncologyGeneBaseInfo(organism)
            : new ConstitutionalGeneBaseInfo(organism);
    }

    /**
     * Keeps the variant details panel in step with the lead selection. An empty selection clears
     * it, and a lead index of 0 or more updates it.
     */
    static class VariantDetailsSelectionListener implements ListSelectionListener {
        private final VariantDetailsPanel variantDetailsPanel;

        @Override
        public void valueChanged(ListSelectionEvent listSelectionEvent) {
            if (listSelectionEvent.getValueIsAdjusting()) {
                return;
            }

            if (!(listSelectionEvent.getSource() instanceof SampleCallListSelectionModel)) {
                return;
            }
            SampleCallListSelectionModel lsm = (SampleCallListSelectionModel) listSelectionEvent.getSource();
            if (lsm.isSelectionEmpty()) {
                variantDetailsPanel.clear();
            }
            else {
                int modelIndex = lsm.getLeadSelectionModelIndex();
                if (modelIndex >= 0) {
                    variantDetailsPanel.updateView(modelIndex);
                }
            }
        }

        public VariantDetailsSelectionListener(VariantDetailsPanel variantDetailsPanel) {
            super();
            this.variantDetailsPanel = variantDetailsPanel;
        }
    }

    /** Exception class used when attempting to save an event table that's been modified by another source. */
    static class VersionIsOld extends RuntimeException {
    }

    /** Exception class used when attempting to lock for editing and have the sample already locked */
    static class AlreadyLockedForEditing extends RuntimeException {
        /**
         * The message text is kept so callers can show it.
         */
        private String userString;

        String getUserString() {
            return userString;
        }

        AlreadyLockedForEditing(String userString) {
            super(userString);
            this.userString = userString;
        }
    }

    /**
     * Track data for a single sample
     */
    private class LoadedProbeData {

        /**
         * Used only to name the sample in error messages.
         */
        private final String sampleName;
        final ValuedGenome<ChannelVal> probesVG;
        final ValuedGenome<ChannelVal> snpProbesVG;
        final ValuedGenome<Double> cnSegmentsVG;
        final ValuedGenome<Double> snpSegmentsVG;
        final Map<String, String> zgThresholds;

        final SamplePlotData plotData;
        /**
         * The first failure met while resolving futures. Once it is set, the remaining futures are
         * cancelled and the constructor throws it.
         */
        private RuntimeException failure = null;

        /**
         * For a sample without DNA data: empty CN probes and segments, no SNP data and no
         * thresholds.
         */
        LoadedProbeData(final String sampleName) {
            this.sampleName = sampleName;
            this.probesVG = new ValuedGenome<>(organism, ValuedRegionLists.createEmpty(organism));
            this.snpProbesVG = null;
            this.cnSegmentsVG = new ValuedGenome(organism, ValuedRegionLists.createEmpty(organism));
            this.snpSegmentsVG = null;
            this.zgThresholds = null;


            try {
                this.plotData = new SamplePlotData(organism, this.probesVG, null);
            }
            catch (IOException exc) {
                throw new CompletionException(exc, sampleName + ": " + exc.getMessage());
            }
        }

        /**
         * Waits on the futures in this order: CN probes, SNP probes, CN segments, SNP segments. A
         * null future means that kind of data was not loaded.
         */
        LoadedProbeData(final String sampleName,
                        final Future<ValuedGenome<ChannelVal>> probesFut,
                        final Future<ValuedGenome<Double>> segmentsFut,
                        final Future<ValuedGenome<ChannelVal>> snpProbesFut,
                        final Future<ValuedGenome<Double>> snpSegmentsFut,
                        final Map<String, String> zgThresholds) {
            this.sampleName = sampleName;

            // Populate the data
            this.probesVG = probesFut == null
                ? new ValuedGenome<>(organism, ValuedRegionLists.createEmpty(organism))
                : this.get(probesFut);
            // SNP data stays null when not loaded, while CN data falls back to empty genomes.
            this.snpProbesVG = snpProbesFut == null ? null : this.get(snpProbesFut);
            this.cnSegmentsVG = segmentsFut == null
                ? new ValuedGenome<>(organism, ValuedRegionLists.createEmpty(organism))
                : this.get(segmentsFut);
            this.snpSegmentsVG = snpSegmentsFut == null ? null : this.get(snpSegmentsFut);

            // If an earlier future failed, the later non-null ones were cancelled, and that first
            // failure is thrown here.
            if (this.failure != null) {
                throw this.failure;
            }

            // Set the zygosity thresholds
            this.zgThresholds = zgThresholds;

            // Create the sample plot data
            try {
                this.plotData = new SamplePlotData(organism, this.probesVG, this.snpProbesVG);
            }
            catch (IOException exc) {
                throw new CompletionException(exc, sampleName + ": " + exc.getMessage());
            }
        }

        /**
         * Returns null after a failure or a stop. Otherwise it records an interruption, an
         * execution failure or an Error as the failure.
         */
        private <V> V get(Future<V> future) {
            if (this.failure != null) {
                // Cancel loading
                future.cancel(true);
                return null;
            }

            try {
                return future.get();
            }
            // If the thread is interrupted, don't report it to the user as the interruption
            // is from the user asking to stop loading
            catch (InterruptedException e) {
                // An interrupt while the loader pool is stopped is not recorded as a failure.
                if (loaderPool.isStopped()) {
                    return null;
                }
                else {
                    this.failure = new RuntimeException(e);
                }
            }
            catch (ExecutionException e) {
                this.failure = getWithPrefixedMessage("Loading of " + this.sampleName + " caused error", e);
            }
            catch (Error e) {
                e.printStackTrace();

                // Errors are printed and turned into a CompletionException that names the sample.
                this.failure = new CompletionException("Loading of " + this.sampleName + " caused error: " + e.getMessage());
            }

            return null;
        }

    }

    /**
     * Immutable bundle passed from the probe worker's build step to finishProbes; the HRD adapter
     * may be null.
     */
    private static final class ProbeDataResult {
        private final SampleCallData model;
        private final VerifyParentsResult verifyParentsResult;
        private final ParentOfOriginCalculatorWrapper poCalc;
        @Nullable
        private final HrdProcessingAdapter hrdProcessingAdapter;

        public ProbeDataResult(SampleCallData model,
                               VerifyParentsResult verifyParentsResult,
                               ParentOfOriginCalculatorWrapper poCalc,
                               @Nullable HrdProcessingAdapter hrdProcessingAdapter) {
            this.model = model;
            this.verifyParentsResult = verifyParentsResult;
            this.poCalc = poCalc;
            this.hrdProcessingAdapter = hrdProcessingAdapter;
        }

        public SampleCallData getModel() {
            return this.model;
        }

        public VerifyParentsResult getVerifyParentsResult() {
            return this.verifyParentsResult;
        }

        public ParentOfOriginCalculatorWrapper getPoCalc() {
            return this.poCalc;
        }

        @Nullable
        public HrdProcessingAdapter getHrdProcessingAdapter() {
            return this.hrdProcessingAdapter;
        }

        /**
         * Compares field by field, treating two nulls as equal.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof SampleDrillDownViewCreator.ProbeDataResult)) return false;
            final SampleDrillDownViewCreator.ProbeDataResult other = (SampleDrillDownViewCreator.ProbeDataResult) o;
            final Object this$model = this.getModel();
            final Object other$model = other.getModel();
            if (this$model == null ? other$model != null : !this$model.equals(other$model)) return false;
            final Object this$verifyParentsResult = this.getVerifyParentsResult();
            final Object other$verifyParentsResult = other.getVerifyParentsResult();
            if (this$verifyParentsResult == null ? other$verifyParentsResult != null : !this$verifyParentsResult.equals(other$verifyParentsResult)) return false;
            final Object this$poCalc = this.getPoCalc();
            final Object other$poCalc = other.getPoCalc();
            if (this$poCalc == null ? other$poCalc != null : !this$poCalc.equals(other$poCalc)) return false;
            final Object this$hrdProcessingAdapter = this.getHrdProcessingAdapter();
            final Object other$hrdProcessingAdapter = other.getHrdProcessingAdapter();
            if (this$hrdProcessingAdapter == null ? other$hrdProcessingAdapter != null : !this$hrdProcessingAdapter.equals(other$hrdProcessingAdapter)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Mixes in each field with the prime 59, using 43 for null. With every field null, the
            // result is 21100921.
            final int PRIME = 59;
            int result = 1;
            final Object $model = this.getModel();
            result = result * PRIME + ($model == null ? 43 : $model.hashCode());
            final Object $verifyParentsResult = this.getVerifyParentsResult();
            result = result * PRIME + ($verifyParentsResult == null ? 43 : $verifyParentsResult.hashCode());
            final Object $poCalc = this.getPoCalc();
            result = result * PRIME + ($poCalc == null ? 43 : $poCalc.hashCode());
            final Object $hrdProcessingAdapter = this.getHrdProcessingAdapter();
            result = result * PRIME + ($hrdProcessingAdapter == null ? 43 : $hrdProcessingAdapter.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "SampleDrillDownViewCreator.ProbeDataResult(model=" + this.getModel() + ", verifyParentsResult=" + this.getVerifyParentsResult() + ", poCalc=" + this.getPoCalc() + ", hrdProcessingAdapter=" + this.getHrdProcessingAdapter() + ")";
        }
    }
}
