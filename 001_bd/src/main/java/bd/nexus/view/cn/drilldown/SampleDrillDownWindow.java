/*
 * Builds the review panel for one sample. It is a vertical split: tabbed detailed visualizations
 * sit on top, and below them are tabs for the call table, deleted events, the whole-genome view
 * and a report, next to a tabbed side panel of filters and gene panels. The constructor receives
 * ready-made views, models and actions, wires listeners between them, then calls initComponents to
 * build the layout. Changes to the table, the selection and the preferences come back through
 * invokeLater callbacks guarded by counters, which refresh the status line, the report and the
 * enabled state of each button. The window layout (detached frame bounds, divider, selected tab,
 * HRD flag) is written to PrefTree one second after the last change and reapplied by
 * updateWindowState.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.SampleTestType;
import bd.dbentities.io.UserInputException;
import bd.domainentities.core.CNEventClassificationModel;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.core.WorkflowStage;
import bd.domainentities.query.DomainQueryClient;
import bd.nexus.NexusMainFrame;
import bd.nexus.access.AccessBrowse;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.datatype.OgmAttributes;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.settings.StepAdapterBuilder;
import bd.nexus.ui.config.preferences.AccessConnectivityPreferences;
import bd.nexus.view.GeneBaseInfo;
import bd.nexus.view.cn.RegionSearchService;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallListSelectionModel;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.genomeview.GenomeViewPanel;
import bd.nexus.view.cn.drilldown.hrd.HrdKaryotypePanel;
import bd.nexus.view.cn.drilldown.hrd.HrdKaryotypeTopPanel;
import bd.nexus.view.cn.drilldown.kb.SubmitToKbAction;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewController;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.sampleinfo.SampleInfoPanel;
import bd.nexus.view.cn.drilldown.sidepanel.GenePanelsSidePanel;
import bd.nexus.view.cn.drilldown.sidepanel.GuidelineVarsSidePanel;
import bd.nexus.view.cn.drilldown.sidepanel.GuidelineVarsTableData;
import bd.nexus.view.cn.drilldown.sv.circle.SvCirclePlotTopPanel;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.cn.drilldown.variantdetails.VariantDetailsPanel;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.cn.preftree.PreferencesWindow;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.PrefStorageScope;
import bd.nexus.view.preferences.filterui.EventFilterSidePanel;
import bd.nexus.view.profileview.AbstractGlobalSimilaritySettingMenu;
import bd.nexus.view.track.ChromosomeSelectionListener;
import bd.nexus.view.track.TrackView;
import bd.nexus.view.track.Trax;
import bd.nexus.view.track.ViewerPanelTrackView;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.DefaultFont;
import bd.uiutil.I18nTableAndPlotLabels;
import bd.uiutil.ProgressIndicator;
import bd.uiutil.UIResources;
import bd.uiutil.ViewToImageFileExporter;
import bd.uiutil.components.AbstractSidePanelItem;
import bd.uiutil.components.TabbedSidePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.framework.ProgressDone;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.ui.sampledrilldown.VerticalChromIdeogramZoomTool;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.table.ParamValue;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;
import legacy.bd.util.Pair;

import net.miginfocom.swing.MigLayout;

import scala.collection.JavaConversions;



public class SampleDrillDownWindow extends JPanel {
    /**
     * Light grey (0.93 per channel, about 237 of 255) used as the background of the inner panel,
     * the chromosome tool panels, the status strip and most toolbar buttons, so they blend
     * together.
     */
    public final static Color WINDOW_BACKGROUND = new Color(0.93f, 0.93f, 0.93f);
    private static final Color CONTROL_WINDOW_BACKGROUND = Color.white;

    /**
     * Shown as an extra cell in the status line, and as its tooltip, when the table shows event
     * types that the preferences did not request.
     */
    private static final String EVENTS_ALWAYS_SHOW_MESSAGE = "Selected events are always displayed";

    /**
     * A single save dialog shared by every instance. selectFile creates it lazily with the first
     * caller's window as owner, and later calls from any window reuse it.
     */
    private static FileDialog fd;

    /**
     * The Deleted Events tab shows one of these two icons, depending on whether the deleted-events
     * model has any rows; checkDeletedEventsButton chooses between them.
     */
    private static Icon deletedEventsIcon = UIResources.loadIcon("recycle_bin.png");
    private static Icon deletedEventsNonEmptyIcon = UIResources.loadIcon("recycle_bin_non_empty.png");

    /**
     * Fired with a null event whenever either table is clicked or the deleted-events selection
     * changes, so the owner learns which table is active.
     */
    private final Action selectionAction;
        
    private SampleInfo sampleInfo;
    private SampleTypeModel sampleType;

    private GenomeViewPanel wholeGenomeView;
    private Trax tracksView;
    
    /**
     * Maps PrefTree.TabSelection values to and from components of detailedVisualizations,
     * including the optional HRD panel; it is used both to restore and to save the selected tab.
     */
    private final SampleReviewTabs sampleReviewTabs;
    // detailed visualizations tab
    private final JTabbedPane detailedVisualizations;
    
    protected SelectableTablePanel tableView;

    /**
     * Selection model for call rows shared with other views. gotoEvent selects through it by model
     * index, and getCurrentEvent reads its minimum selected index.
     */
    private SampleCallListSelectionModel canonicalSelectionModel;

    private SampleInfoPanel sampleInfoPanel;

    private EventReportPanel eventReportPanel;

    private OverviewPanel overview;

    private VerticalChromIdeogramZoomTool chromTool;
    private JLabel chromLabel;
    private Action prevChromAction;
    private Action nextChromAction;
    private Action submitToKbAction;
    private ShowIscnAction showIscn;
    private Action endEditingAction;
    
    private final Sample sample;

    private ExportMarkedEventsAggAction reportEventAggAction;
    private ExportTableAction exportTableAction;

    private SampleReviewPrivilegesState samplePermissionStates;
    private TableNavigationBar navBar;
    private final Action reloadSampleAction;
    private final Action reprocessSampleAction;
    private final Action deleteRowsAction;
    
    final Action aggregateProfileAction;

    final Action globalSimilarityAction;

    final AbstractGlobalSimilaritySettingMenu globalSimilarityMenu;
    
    protected CNEventClassificationModel[] classifications;

    private final DomainQueryClient domainQueryClient;
    private final Project project;
    private final Map<String, LinkedRelationship> relationshipMeanings;
    protected final OrganismInfo organism;

    private final PrefTree prefs;

    private final PreferencesWindow prefWindow;

    /**
     * Becomes true in finishProbes. Its current value is passed to the navigation bar when
     * initComponents builds it.
     */
    private boolean probesLoaded = false;
	/**
	 * True only while saveWindowPrefNow writes and fires the window state. Listeners that check it
	 * skip scheduling updateWindowState and skip closing the tracks overview, so the save does not
	 * feed back into the layout.
	 */
	private boolean inSavePref = false;

    private SimilarCasesOptions similarCasesOptions;

    private JSplitPane split;

    private JSplitPane bottomSplit;
    private TabbedSidePanel botSidePanel;
    private EventFilterSidePanel filterSidePanel;
    private GenePanelsSidePanel panelSidePanel;
    private GuidelineVarsSidePanel guidelineVarsSidePanel;


    private JPanel bottomCardPanel;

    private JFrame frame;
    /**
     * Default configuration of the screen chosen for the detached frame. windowFormat checks saved
     * coordinates against its bounds before placing the frame.
     */
    private GraphicsConfiguration frameConfig;

    private JPanel inner;

    private final ProgressIndicator progressIndicator = new ProgressIndicator();

    private final Fun<String, Boolean> saveSampleWorkflowStageFunction;

    private Map<LinkedRelationship, String> relationshipLabels;
    
    private final HPOAccessor hpoAccessor;
    
    private SampleLinkHandler sampleLinkHandler;
    
    private final GeneBaseInfo geneBaseInfo;

    final Action tablePrefsAction;
    final Action sampleNotesAction;

	private final ChromosomeSelectionListener chromListener;
	
	/**
	 * Width of the side-panel area to restore when its content is shown again. It is recorded when
	 * the panel collapses, when the window is detached or reattached, and when the gene panel
	 * changes size; resetBottomSplit reads it.
	 */
	private int savedTabbedPaneWdith;

	private RegionSearchService regionSearchService;

	/**
	 * Releases only the preferences window's frame; timers, the report panel and the detached
	 * frame are shut down by onClose.
	 */
	public void disposePrefTree() {
		prefWindow.disposeFrame();
	}
    
    /**
     * The order of steps matters. chromLabel, the small actions, the listeners, the tab index
     * fields and the deleted-events header are set up before initComponents uses them. The
     * deleted-events table and its listeners are created afterwards. Initial state (probes, window
     * preferences, keys) is applied next, and outside registrations come last. Several anonymous
     * listeners read fields that are assigned later in this constructor; that works because they
     * run only when an event arrives.
     */
    public SampleDrillDownWindow(
    		DomainQueryClient domainQueryClient,
    		Project project,
    		final Map<String, LinkedRelationship> relationshipMeanings,
    		OrganismInfo organism,
    		Sample sample,
            GenomeViewPanel wholeGenomeView,
            SelectableTablePanel tableView, 
            OverviewPanel overview, 
            ChromosomeViewPanel chromosomeView,
            EventFilterSidePanel filterSidePanel,
            GenePanelsSidePanel panelSidePanel,
            GuidelineVarsSidePanel guidelineVarsSidePanel,
            Trax tracksView,
            VariantDetailsPanel variantDetailsPanelView,
            SvCirclePlotTopPanel svCirclePlotTopPanel,
            HrdKaryotypeTopPanel hrdKaryotypeTopPanel,
            RegionSearchService regionSearchService,
            VerticalChromIdeogramZoomTool chromTool, 
            Action tabSelectionAction,
            Action deleteRowsAction,
            Action addSeqVarEventAction, 
            ExportTableAction exportTableAction,
            ExportMarkedEventsAggAction reportEventAggAction,
            SampleReviewController sampleReviewController,
            SampleReviewPrivilegesState lockEditState,
            Action reloadSampleAction,
            Action reprocessSampleAction,
            Action aggregateProfileAction,
            Action globalSimilarityAction,
            AbstractGlobalSimilaritySettingMenu globalSimilarityMenu,
            CallDataController callDataController,
            TracksController tracksController,
            SampleInfo sampleInfo,
            SampleTypeModel sampleType,
            SimilarCasesOptions similarCasesOptions,
            final PrefTree prefs,
            PreferencesWindow prefWindow,
            Fun<String, Boolean> saveSampleWorkflowStage,
            SampleCallListSelectionModel canonicalSelection,
            HPOAccessor hpoAccessor, 
            SampleLinkHandler sampleLinkHandler, 
            final GeneBaseInfo geneBaseInfo) {
    	
        this.chromLabel = new JLabel();
        this.chromLabel.setFont(new DefaultFont(Font.PLAIN, 10));

        // Opens the table page of the shared preferences window through
        // showSampleTablePreferences.
        this.tablePrefsAction = new AbstractAction(I18nTableAndPlotLabels.translate("Table preferences")) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                showSampleTablePreferences();
            }
        };

        this.sampleNotesAction = new AbstractAction("Sample notes") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
            }
        };

        // Steps the overview's selected chromosome down by one. The label is refreshed separately,
        // by chromListener, when the tracks view reports a chromosome change.
        this.prevChromAction = new AbstractAction(I18nTableAndPlotLabels.translate("Previous chromosome")) {
            public void actionPerformed(ActionEvent actionEvent) {
                int c = overview.getSelectedChromosome();
                overview.setSelectedChromosome(c - 1);
            }
        };

        // Steps the overview's selected chromosome up by one; the label is refreshed in the same
        // way as for the previous-chromosome action.
        this.nextChromAction = new AbstractAction(I18nTableAndPlotLabels.translate("Next chromosome")) {
            public void actionPerformed(ActionEvent actionEvent) {
                int c = overview.getSelectedChromosome();
                overview.setSelectedChromosome(c + 1);
            }
        };
        // Registered on tracksView below, so the label between the arrow buttons follows the
        // chromosome the tracks show.
        this.chromListener = new ChromosomeSelectionListener() {
			@Override
            public void onSetChromosome(int chrom) {
				checkChromButtons();
			}
        };

        this.savedTabbedPaneWdith = 0;

        // Refreshes the detached frame's title from the sample's display name whenever sample info
        // changes; it is registered at the end of the constructor.
        this.sampleInfoListener = new SampleInfo.Listener() {
            public void sampleInfoChanged() {
                updateFrameTitle();
            }
        };
        
        // Updates the navigation bar's similar-cases button from the sample types in the query and
        // the total count. It dereferences navBar, so it can run only after initComponents; its
        // first call is at the end of the constructor.
        this.sampleQueryListener = new PrefTree.PreferencesListener() {
        	public void preferencesChanged() {
                navBar.updateSampleQueryButton(prefs.getCurrentSampleTypesInQuery(), similarCasesOptions.totalCount());
        	}
        };
        
        // The lambda reads canonicalSelectionModel and samplePermissionStates when it runs, not
        // now, so it sees the values assigned further down.
        sampleReviewController.setKbSubmissionStateChangeListener(
        	() -> enableDisableSubmitKbAction(canonicalSelectionModel, samplePermissionStates)
        );
        
        this.botViewTabs = new JTabbedPane();

        // Re-renders the report when table preferences change. initComponents registers it with
        // PrefTree.
        this.reportUpdateTableListener = new PrefTree.PreferencesListener() {
            
            public void preferencesChanged() {
                renderReport();
            }
        };
        
        // Positions of the four bottom tabs in the order initComponents inserts them.
        // checkDeletedEventsButton and finishProbes address tabs by these fixed indexes.
        this.TABLE_TAB_INDEX = 0;
        this.DELETED_EVENTS_TAB_INDEX = 1;
        this.GENOME_VIEW_TAB_INDEX = 2;
        this.REPORT_TAB_INDEX = 3;


        this.sampleNotesEd = new JEditorPane();
        this.restoreEventsButton = new JToggleButton(UIResources.loadIcon("restoreEvent.png"));
        deletedEventsTableHolder = new JPanel(new BorderLayout());
        
        // The header uses absolute positioning: the label goes at (2, 4) and the restore button at
        // the label's width plus 8. For example, a 140 px label puts the button at x 148, just
        // right of the text. The header is fixed at 22 px high.
        JPanel header = new JPanel();
        header.setLayout(null);
        JLabel label = new JLabel();
        label.setFont(new DefaultFont(Font.PLAIN, 12));
        label.setText(I18nTableAndPlotLabels.translate("Manually deleted events"));
        label.setSize(label.getPreferredSize());
        label.setLocation(2, 4);
        header.add(label);
        
        restoreEventsButton.setLocation(new Point(label.getPreferredSize().width + 8, 3));
        header.add(restoreEventsButton);
        
        header.setPreferredSize(new Dimension(1, 22));
        header.setSize(header.getPreferredSize());
        deletedEventsTableHolder.add(header, BorderLayout.NORTH);

        // expand detaches the bottom area into its own frame and unexpand reattaches it. Both
        // buttons are handed to the side panel, and splitFormat and windowFormat show exactly one
        // of them.
        this.expandAction = new AbstractAction(I18nTableAndPlotLabels.translate("Detach window")) {
            public void actionPerformed(ActionEvent actionEvent) {
                windowFormat();
            }
        };

        expand = new NavigationButton(expandAction, "expand");

        this.unexpandAction = new AbstractAction(I18nTableAndPlotLabels.translate("Reattach window")) {
            public void actionPerformed(ActionEvent actionEvent) {
                splitFormat();
            }
        };

        unexpand = new NavigationButton(unexpandAction, "unexpand");

        this.lastDividerLocation = 0;

        // Delays saving window preferences. saveWindowPrefLater restarts this 1000 ms timer, so a
        // burst of moves or resizes leads to one save, one second after the last event. The
        // listener stops the timer after firing, which makes each start fire once. It reaches the
        // window through a WeakReference, so the timer does not keep a discarded window reachable.
        timer = new Timer(1000, new ActionListener() {
            final WeakReference<SampleDrillDownWindow> ref = new WeakReference<SampleDrillDownWindow>(SampleDrillDownWindow.this);
            public void actionPerformed(ActionEvent e) {
                SampleDrillDownWindow w = ref.get();
                if (w != null) {
                    w.saveWindowPrefNow();
                }
                timer.stop();
            }
            
        });
        
        this.addSeqVarEventButton = new JButton();
        this.selectionAction = tabSelectionAction;
        
        this.domainQueryClient = domainQueryClient;
    	this.project = project;
    	this.relationshipMeanings = relationshipMeanings;
        this.similarCasesOptions = similarCasesOptions;
        this.canonicalSelectionModel = canonicalSelection;
    	this.organism = organism;
        this.sample = sample;
        this.prefs = prefs;
        this.prefWindow = prefWindow;
        this.samplePermissionStates = lockEditState;
        this.sampleType = sampleType;
        this.sampleInfo = sampleInfo;
        
        // Overrides the factor setter. After the normal update, a change to the gender factor that
        // differs from the sample's stored value (a null value counts as "") goes through
        // updateFactors. That saves the factors and resets CN and SV calls in a background worker,
        // then queues a reprocess of the sample on the event thread.
        this.sampleInfoPanel = new SampleInfoPanel(
        		sampleInfo, domainQueryClient, project, relationshipMeanings, organism, 
        		sampleType, hpoAccessor
        	) {
			@Override
            protected void setFactorValue(String factor, String value) {
				super.setFactorValue(factor, value);
                if (Sample.GENDER().equals(factor)) {
                    if (value == null) {
                        value = "";
                    }
                    String current = sample.factorValue(factor);
                    if (!value.equals(current)) {
                        updateFactors(
                            new bd.common.util.Fun<Void, Void>() {
                                @Override
                                public Void eval(Void v) {
                                    sample.resetCnAndSv();
                                    return null;
                                }
                            },
                            new bd.common.util.Fun<Void, Void>() {
                                @Override
                                public Void eval(Void v) {
                                    SwingUtilities.invokeLater(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                reprocessSampleAction.actionPerformed(null);
                                            }
                                        }
                                    );
                                    return null;
                                }
                            });
                    }
                }
            }
        };
        
        this.geneBaseInfo = geneBaseInfo;
        this.eventReportPanel = new EventReportPanel(this, canonicalSelection, geneBaseInfo);
        
        this.wholeGenomeView = wholeGenomeView;
        this.tableView = tableView;
        this.overview = overview;
        // Only show and hide events matter here: they keep the tracks menu's tracks action in step
        // with whether the overview is visible.
        overview.addComponentListener(new ComponentListener() {
            @Override
            public void componentResized(ComponentEvent e) {}
            @Override
            public void componentMoved(ComponentEvent e) {}
            public void componentShown(ComponentEvent e) { checkOverviewVisible();}
            public void componentHidden(ComponentEvent e) {checkOverviewVisible();}
        });
        this.sampleReviewController = sampleReviewController;
        this.sampleCallModel = callDataController.getCallTableModel();
        // The call table model gets the auto-classification UI that works against this window.
        AutoClassificationUI autoClassificationUI = new AutoClassificationUI(this);
        this.sampleCallModel.setAutoClassificationUI(autoClassificationUI);
        this.filterSidePanel = filterSidePanel;
        this.panelSidePanel = panelSidePanel;
        this.guidelineVarsSidePanel = guidelineVarsSidePanel;
        this.regionSearchService = regionSearchService;

        this.tracksView = tracksView;
        this.tracksView.addChromosomeSelectionListener(this.chromListener);

        // Construct detailed visualizations tab view
        this.detailedVisualizations = new JTabbedPane();
        
        this.sampleReviewTabs = new SampleReviewTabs(
                this.detailedVisualizations,
                this.tracksView,
                variantDetailsPanelView,
                svCirclePlotTopPanel, 
                hrdKaryotypeTopPanel);
        
        this.chromTool = chromTool;
        this.deleteRowsAction = deleteRowsAction;
        this.endEditingAction = sampleReviewController.getStopEditingAction();
        this.saveSampleWorkflowStageFunction = saveSampleWorkflowStage;

        this.reloadSampleAction = reloadSampleAction;
        this.reprocessSampleAction = reprocessSampleAction;
        this.aggregateProfileAction = aggregateProfileAction;

        // The sample type's classifications define the per-classification counts in the status
        // line built by setStatusLabelText.
        this.classifications = sampleType.getEventClassifications();

        this.exportTableAction = exportTableAction;
        this.reportEventAggAction = reportEventAggAction;

        this.globalSimilarityAction = globalSimilarityAction;
        this.globalSimilarityMenu = globalSimilarityMenu;
        
        this.hpoAccessor = hpoAccessor;

        this.sampleLinkHandler = sampleLinkHandler;

        exportTableAction.setWindow(this);
        setLayout(new BorderLayout());

        // Restores the selected deleted rows after confirmation. Selected view rows are converted
        // to model indexes and sorted ascending before being passed to restoreEvents. Before
        // asking, each selected event is compared with every current non-SV row of the same call
        // type. An overlapping region sets overlaps, and an overlap with a different value changes
        // the wording from merged to overwritten. Example: restoring a CN event whose region
        // overlaps a current CN event of another value asks "Restore selected rows? Note: some
        // existing events will be overwritten."
        AbstractAction restoreEventsAction = new AbstractAction() {
            public void actionPerformed(ActionEvent actionEvent) {
                // Un-toggles the button at once, so it never stays pressed, even when the dialog
                // is cancelled.
                restoreEventsButton.setSelected(false);
                int[] selectedRows = deletedEventsTable.getTable().getSelectedRows();
                // Convert to model indexes and sort
                for (int i = 0; i < selectedRows.length; i += 1) {
                    selectedRows[i] = deletedEventsTable.getTable().convertRowIndexToModel(selectedRows[i]);
                }
                Arrays.sort(selectedRows);

                boolean overlaps = false;
                boolean merged = true;
                for (int i = selectedRows.length - 1; i >= 0; i -= 1) {
                    int s = selectedRows[i];
                    
                    CallDetails det = deletedEventsModel.getDetail(s);
                    for (int k = 0; k < sampleCallModel.getRowCount(); k += 1) {
                        if (!sampleCallModel.isSvEvent(k)) {
                            CallDetails det1 = sampleCallModel.getDetail(k);
                            // Same kind
                            if (det.callType == det1.callType) {
                                if (det.region.overlaps(det1.region)) {
                                    overlaps = true;
                                    if (det.value != det1.value) {
                                        merged = false;
                                    }
                                }
                            }
                        }
                    }
                }
                int result = JOptionPane.showConfirmDialog(SampleDrillDownWindow.this, "Restore selected rows?"
                        + (overlaps ? " Note: some existing events will be " + (merged ? "merged" : "overwritten") + "." : ""), "Confirm Restore", JOptionPane.OK_CANCEL_OPTION);
                if (result != JOptionPane.OK_OPTION) {
                    return;
                }
                
                callDataController.restoreEvents(selectedRows);
            }
        };
        initRestoreEventsButton(restoreEventsAction);

        // The overridden callGetter returns the call in the main table's selected row, converted
        // from view index to model index, as the call to submit.
        this.submitToKbAction = new SubmitToKbAction(
                sample,
                sampleType, 
                organism,
                sampleInfo, 
                sampleReviewController, 
                samplePermissionStates, 
                hpoAccessor, 
                SwingUtilities.getWindowAncestor(this), 
                sampleLinkHandler,
                NexusUser.user().remoteKb(),
                tracksController
                ) {
            protected CallDetails callGetter() {
                int row = tableView.getTable().getSelectedRow();
                return sampleCallModel.getDetail(tableView.getTable().convertRowIndexToModel(row));
            }
        };
        
        initComponents(addSeqVarEventAction, submitToKbAction, sampleReviewController);
        // Zoom changes in the ideogram tool are passed on, so the tracks menu bar can update its
        // zoom controls.
        chromTool.getView().addChangeListener(new ChangeListener() {
			@Override public void stateChanged(ChangeEvent changeEvent) {
                tracksView.getMenuBar().checkZoom();
			}
        });
        setBackground(Color.white);
        // Brings the chromosome label and the tracks action into line with the overview before any
        // events arrive.
        checkChromButtons();

        checkOverviewVisible();
        
        // The deleted-events model comes from the same controller as sampleCallModel. Its listener
        // keeps the tab's icon and tooltip count current as rows are deleted or restored.
        this.deletedEventsModel = callDataController.getDeletedCallTableModel();

        this.deletedEventsModel.addTableModelListener(
            new TableModelListener() {
                @Override
                public void tableChanged(TableModelEvent e) {
                    checkDeletedEventsButton();
                }
            }
        );

        this.deletedEventsTable = new DeletedEventsTablePanel(deletedEventsModel);
        deletedEventsTableHolder.add(deletedEventsTable, BorderLayout.CENTER);
        final AbstractSelectableTablePanel st = deletedEventsTable; 
        // Limits the deleted-events table to these columns; the rest of its layout comes from the
        // table preferences applied below.
        st.setColumnFilter(new HashSet<String>(Arrays.asList(
                "Event",
                "Chromosome Region",
                "Cytoband",
                "Length",
                "Audit Log",
                "Notes"
        )));
        // Applies the shared column layout whenever table preferences change. Unless the change
        // comes from saveWindowPrefNow, the window state is also reapplied on a later event-thread
        // turn. The listener is kept in a field.
        getPrefs().addTablePreferencesListener(
                this.deletedEventsTableListener =
                new PrefTree.PreferencesListener() {
                    public void preferencesChanged() {
                        st.setPreferences(getPrefs().getColumnLayout());
                        if (!inSavePref) {
                            SwingUtilities.invokeLater(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            updateWindowState();
                                        }
                                    }
                            );
                        }
                    }
                });
        // Applied once now, because the listener only sees later changes.
        st.setPreferences(getPrefs().getColumnLayout());

        // Starts with no row selected, so checkRestoreButton below leaves the restore button
        // disabled.
        deletedEventsTable.getTable().clearSelection();
        deletedEventsTable.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent listSelectionEvent) {
                // Acts only when the deleted-events tab is the one showing and the selection has
                // settled; tab switches run doDeletedEventsSelection themselves.
                if (botViewTabs.getSelectedComponent() == deletedEventsTableHolder && !listSelectionEvent.getValueIsAdjusting()) {
                    doDeletedEventsSelection();
                }
            }
        });
        checkRestoreButton();

        // Sample info fields can be edited only while the sample is locked for editing and the
        // user has the right to edit factors.
        sampleInfoPanel.setEditable(samplePermissionStates.isLockedForEdit() && samplePermissionStates.canEditFactors());

        // If the probes were loaded before this window existed, loading is finished now; otherwise
        // finishProbes is left to be called from outside.
        if (lockEditState.probesLoaded()) {
            finishProbes();
        }
        // Reapplies the saved window state: detached frame, divider position, selected
        // visualization tab and HRD option.
        updateWindowState();
        initKeys(this, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ((BasicSplitPaneUI)split.getUI()).getDivider().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                saveWindowPrefLater();
            }
        });
        checkDeletedEventsButton();
        tableView.getTable().addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { selectionAction.actionPerformed(null); }
        });
        // Each change to the main table's selection updates the report's selection and closes the
        // tracks overview, except while a preference save is running.
        tableView.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                eventReportPanel.applySelection();
                if (!inSavePref && navBar.getTrax() != null) {
                    navBar.getTrax().closeOverview();
                }
            }
        });
        
        // Adds the table's genome browser linkage, using the organism's region bases.
        SampleReviewUtils.addUCSCBrowserLinkage(tableView.getTable(), organism.getRegionBasesAsMap());

        deletedEventsTable.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { selectionAction.actionPerformed(null); }
        });
        deletedEventsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) { selectionAction.actionPerformed(null); }
        });

        // Registers the listener, then calls it once, so the similar-cases button shows the
        // current query straight away.
        prefs.addPreviousCasesQueryPreferencesListener(this.sampleQueryListener);
        this.sampleQueryListener.preferencesChanged();

        sampleInfo.addWeakListener(this.sampleInfoListener);
        
        // Window-state preference changes from anywhere reapply the layout through
        // updateWindowState.
        getPrefs().addWindowPreferencesListener(
                new PrefTree.PreferencesListener() {
                    public void preferencesChanged() {
                        updateWindowState();
                    }
                }
            );
    }

    /**
     * Builds the layout: navBar at the top of inner, the vertical split in the center, the
     * chromosome tool on the west and a status strip on the south. It needs tableView, tracksView,
     * the side panels, sampleCallModel and the tab index fields set beforehand. It creates navBar,
     * split, bottomSplit, botSidePanel and bottomLabel, which later methods rely on.
     */
    private void initComponents(final Action addSeqVarEventAction, Action submitToKbAction, SampleReviewController sampleReviewController) {
        this.navBar = new TableNavigationBar(
        		this, 
        		sample, 
        		sampleType, 
        		tableView, 
        		sampleReviewController, 
        		similarCasesOptions, 
        		probesLoaded, 
        		saveSampleWorkflowStageFunction, 
        		sampleInfo);
        inner = new JPanel();
        inner.setLayout(new BorderLayout());
        inner.setBackground(WINDOW_BACKGROUND);

        inner.add(navBar, BorderLayout.PAGE_START);
        add(inner, BorderLayout.CENTER);

        split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

        // Gives the tracks menu bar a reference to this window, and gives the navigation bar the
        // tracks view that gotoEvent and the selection listeners reach through navBar.getTrax().
        this.tracksView.getMenuBar().setSDDW(this);
        
        this.navBar.setTrax(this.tracksView);
        // Top of the split shows the detailed visualizations tabs
        this.split.setTopComponent(this.detailedVisualizations);
        // Toggling the HRD panel's option or switching detailed-visualization tabs schedules a
        // save, so that choice comes back next time.
        this.sampleReviewTabs.getHrdPanel().ifPresent(
                panel -> panel.addChangeListener(e -> saveWindowPrefLater())
        );
        this.detailedVisualizations.addChangeListener(e -> saveWindowPrefLater());

        bottomSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        bottomCardPanel = new JPanel(new BorderLayout());

        // Vertical offset shared by the table and genome toolbars for their absolutely placed
        // buttons.
        int y = 2;

        final JPanel tableToolBar = createTableToolBar(addSeqVarEventAction, submitToKbAction, y);

        // The window starts attached, so only the detach button is visible.
        this.unexpand.setVisible(false);

        final JPanel tableViewPanel = new JPanel(new BorderLayout());
        tableViewPanel.add(this.tableView, BorderLayout.CENTER);
        tableViewPanel.add(tableToolBar, BorderLayout.NORTH);
        
        JPanel genomeViewPanel = createGenomePanel(y+2);
        
        // insertTab rejects an index beyond the current tab count, so these calls must keep the
        // same order as the index values 0 to 3.
        botViewTabs.insertTab(I18nTableAndPlotLabels.translate("Table"), UIResources.loadIcon("table_dark.png"), tableViewPanel, I18nTableAndPlotLabels.translate("Table"), TABLE_TAB_INDEX);
        botViewTabs.insertTab(I18nTableAndPlotLabels.translate("Deleted Events"), deletedEventsIcon, deletedEventsTableHolder, I18nTableAndPlotLabels.translate("Deleted Events"), DELETED_EVENTS_TAB_INDEX);
        botViewTabs.insertTab(I18nTableAndPlotLabels.translate("Whole Genome"), UIResources.loadIcon("helix_dark.png"), genomeViewPanel, I18nTableAndPlotLabels.translate("Whole Genome"), GENOME_VIEW_TAB_INDEX);
        botViewTabs.insertTab(I18nTableAndPlotLabels.translate("Report"), UIResources.loadIcon("SampleNotes.png"), eventReportPanel, I18nTableAndPlotLabels.translate("Report"), REPORT_TAB_INDEX);
        
        
        // On a tab switch: focus the matching table, apply the deleted-events selection to the
        // tracks, let the report prepare for the organism, and recheck the delete button.
        // Selecting the genome view tab needs no extra step.
        botViewTabs.addChangeListener(
            new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    Component cmp = botViewTabs.getSelectedComponent();
                    if (cmp == tableViewPanel) {
                        tableView.getTable().requestFocus();
                    } else if (cmp == deletedEventsTableHolder) {
                        deletedEventsTable.getTable().requestFocus();
                        doDeletedEventsSelection();
                    } else if (cmp == genomeViewPanel) {
                    } else if (cmp == eventReportPanel) {
                        eventReportPanel.onSelect(organism);
                    }
                    checkDeleteButton();
                }
            }
        );
        bottomCardPanel.add(botViewTabs, BorderLayout.CENTER);

        // The guideline-variants side panel is added only when the sample type defines guideline
        // variants; the filter and gene panels are always present.
        List<AbstractSidePanelItem> sidePanelItems = new ArrayList<>();
        sidePanelItems.add(filterSidePanel);
        sidePanelItems.add(panelSidePanel);
        if(sampleType.getGuidelineVariants().isPresent()) { sidePanelItems.add(guidelineVarsSidePanel); }
        this.botSidePanel = new TabbedSidePanel(sidePanelItems, expand, unexpand);
        this.bottomSplit.setRightComponent(botSidePanel);
        this.bottomSplit.setLeftComponent(bottomCardPanel);
        // A resize weight of 1.0 gives all extra width to the tabs. A divider size of 0 hides the
        // divider while the side panel is collapsed; resetBottomSplit sets it back to 5 px when
        // content shows.
        this.bottomSplit.setResizeWeight(1.0);
        this.bottomSplit.setDividerSize(0);
        assignBottomSidePanelListener(this.botSidePanel, bottomSplit);
        this.split.setBottomComponent(bottomSplit);
        this.split.setBackground(CONTROL_WINDOW_BACKGROUND);
        inner.add(split, BorderLayout.CENTER);
        
        // Chr buttons and Ideogram tool:
        JPanel chromToolLeftPanel = createChromToolLeftPanel();
        inner.add(chromToolLeftPanel, BorderLayout.WEST);
        
        final JPanel botPanel = new JPanel(null);
        botPanel.setBorder(null);

        botPanel.setBackground(SampleDrillDownWindow.WINDOW_BACKGROUND);

        bottomLabel = new JLabel();
        bottomLabel.setFont(new DefaultFont(Font.PLAIN, 11));
        bottomLabel.setBorder(new EmptyBorder(0, 65, 0, 0));

        // Fills the status text on a later turn. The sorter and model listeners below keep both
        // the status line and the report up to date as rows are filtered, sorted or changed.
        updatePostFilterStatusLater();

        tableView.sorter.addRowSorterListener(new RowSorterListener() {
            public void sorterChanged(RowSorterEvent rse) {
                updatePostFilterStatusLater();
            }
        });
        tableView.sorter.addRowSorterListener(new RowSorterListener() {
			public void sorterChanged(RowSorterEvent e) {
				renderReport();
			}
        });
        tableView.getTable().getModel().addTableModelListener(new TableModelListener() {
            @Override public void tableChanged(TableModelEvent tableModelEvent) { updatePostFilterStatusLater(); }
        });
        tableView.getTable().getModel().addTableModelListener(new TableModelListener() {
        	public void tableChanged(TableModelEvent e) { renderReport(); }
        });
        botPanel.add(bottomLabel);

        progressIndicator.startProgress();
        progressIndicator.setSize(20, 20);
        progressIndicator.setToolTipText("Loading probes");
        botPanel.add(progressIndicator, "align right");

        // Reports a fixed 20x20 preferred and minimum size. The label is sized to its preferred
        // size and keeps its own location; the progress indicator is pinned 24 px from the right
        // edge. For example, an 800 px strip puts the indicator at x 776.
        botPanel.setLayout(new java.awt.LayoutManager() {
            public void addLayoutComponent(String s, Component component) {}
            public void removeLayoutComponent(Component component) {}
            public Dimension preferredLayoutSize(Container container) {
                return new Dimension(20, 20);
            }

            public Dimension minimumLayoutSize(Container container) {
                return new Dimension(20, 20);
            }

            public void layoutContainer(Container container) {
                bottomLabel.setSize(bottomLabel.getPreferredSize());
                progressIndicator.setSize(20, 20); 
                progressIndicator.setLocation(botPanel.getWidth() - 24, 0);
            }
        });
        inner.add(botPanel, BorderLayout.SOUTH);

        // When the split is resized, the top visualizations get 55% of the extra height and the
        // bottom area gets the rest.
        split.setResizeWeight(0.55f);

        split.revalidate();

        checkDeleteButton();
        
        // Registered here rather than in the constructor, so the report and its tab exist before
        // the first notification; the call below renders once now.
        getPrefs().addTablePreferencesListener(reportUpdateTableListener);
        renderReport();
    }

    /**
     * Builds two MigLayout rows. The first holds the previous and next buttons on either side of
     * the fixed 27x18 chromosome label. The second holds the 53 px ideogram tool, centered by
     * "push[]push" in a white holder with a 2 px dark border and 3 px gaps above and below.
     */
    private JPanel createChromToolLeftPanel() {
    	// Chr buttons and Ideogram tool:
        Dimension chromButtonSize = new Dimension(15, 18);
        final NavigationButton prevChromButton = new NavigationButton(prevChromAction, chromButtonSize, "back");
        final NavigationButton nextChromButton = new NavigationButton(nextChromAction, chromButtonSize, "forward");
        Dimension chromLabelSize = new Dimension(27, 18);
        chromLabel.setMinimumSize(chromLabelSize);
        chromLabel.setPreferredSize(chromLabelSize);
        chromLabel.setMaximumSize(chromLabelSize);
        chromLabel.setHorizontalAlignment(SwingConstants.CENTER);
        chromTool.setWidth(53);
        chromTool.setHighRes(false);
        MigLayout holderLayout = new MigLayout("", "push[]push", "3[grow]3");
        JPanel chromToolHolder = new JPanel(holderLayout);
        chromToolHolder.setBackground(Color.WHITE);
        Color holderBorderColor = new Color(0.33f, 0.33f, 0.33f);
        Border holderBorder = BorderFactory.createLineBorder(holderBorderColor, 2);
        chromToolHolder.setBorder(holderBorder);
        // Ideogram tool:
        chromToolHolder.add(chromTool);
        // Chr buttons:
        final JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
        buttonsPanel.setBackground(SampleDrillDownWindow.WINDOW_BACKGROUND);
        buttonsPanel.add(prevChromButton);
        buttonsPanel.add(Box.createHorizontalGlue());
        buttonsPanel.add(chromLabel);
        buttonsPanel.add(Box.createHorizontalGlue());
        buttonsPanel.add(nextChromButton);
        // Holds both the Chr buttons and Ideogram tool:
        MigLayout leftPanelLayout = new MigLayout("insets 2", "[grow]", "4[][grow]");
        JPanel leftPanel = new JPanel(leftPanelLayout);
        leftPanel.setBackground(SampleDrillDownWindow.WINDOW_BACKGROUND);
        Color leftPanelBorderColor = new Color(0.25f, 0.25f, 0.25f);
        Border leftPanelBorder = BorderFactory.createLineBorder(leftPanelBorderColor);
        leftPanel.setBorder(leftPanelBorder);
        leftPanel.add(buttonsPanel, "wrap");
        leftPanel.add(chromToolHolder);
		return leftPanel;
	}

    /**
     * Builds a toolbar of absolutely placed controls above the genome view: zoom in and out, copy,
     * export, a region search field, and the recenter and clear-diploid buttons. The clear button
     * appears only when the processing type allows manual recentering.
     */
    private JPanel createGenomePanel(int y) {
        JPanel genomePanel = new JPanel(new BorderLayout());
        final JPanel genomeToolBar = new JPanel(null);
        genomeToolBar.setPreferredSize(new Dimension(1, 22));
        // The array lets the zoom-in action enable zoom-out, which is declared after it, and lets
        // the view's change listener update both.
        final Action[] gzoom = new Action[2];
        // Halves the visible range around its middle. The new half-width is a quarter of the
        // current width, with a floor of 0.5, and is then clamped to the preferred rectangle.
        // Example: range 100 to 140 gives mid 120, half-width 10, new range 110 to 130. When the
        // half-width reaches 0.5 (a range 1 unit wide), zoom-in disables itself; zoom-out is
        // always re-enabled.
        final Action gzoomInAction = new AbstractAction(I18nTableAndPlotLabels.translate("Zoom in")) {
            public void actionPerformed(ActionEvent actionEvent) {
                java.awt.geom.Rectangle2D rect = wholeGenomeView.getScatterPanel().getView().globalRect();
                double x1 = rect.getX();
                double x2 = x1 + rect.getWidth();
                double mid = x1 + (x2 - x1) / 2;
                double w = rect.getWidth() / 4;
                w = Math.max(w, 0.5);
                if (w == 0.5) {
                    setEnabled(false);
                }
                x1 = mid - w;
                x2 = mid + w;
                java.awt.geom.Rectangle2D p = wholeGenomeView.getScatterPanel().preferredViewRectangle();
                x1 = Math.max(x1, p.getX());
                x2 = Math.min(x2, p.getX() + p.getWidth());
                wholeGenomeView.getScatterPanel().getView().setGlobalXRange(x1, x2);
                gzoom[1].setEnabled(true);

            }
        };
        // Doubles the visible range around its middle, because the new half-width equals the
        // current width. Example: 110 to 130 becomes 100 to 140, clamped to the preferred
        // rectangle. Zoom-out disables itself once the clamped range spans the whole preferred
        // width. Zoom-in is enabled while the width before zooming is above 0.5.
        Action gzoomOutAction = new AbstractAction(I18nTableAndPlotLabels.translate("Zoom out")) {
            public void actionPerformed(ActionEvent actionEvent) {
                java.awt.geom.Rectangle2D rect = wholeGenomeView.getScatterPanel().getView().globalRect();
                double x1 = rect.getX();
                double x2 = x1 + rect.getWidth();
                double mid = x1 + (x2 - x1) / 2;
                double w = rect.getWidth();
                gzoomInAction.setEnabled(w > 0.5);
                x1 = mid - w;
                x2 = mid + w;
                java.awt.geom.Rectangle2D p = wholeGenomeView.getScatterPanel().preferredViewRectangle();
                x1 = Math.max(x1, p.getX());
                x2 = Math.min(x2, p.getX() + p.getWidth());
                setEnabled(x2 - x1 < p.getWidth());
                wholeGenomeView.getScatterPanel().getView().setGlobalXRange(x1, x2);
            }
        };
        gzoom[0] = gzoomInAction;
        gzoom[1] = gzoomOutAction;
        // Recomputes both zoom actions after every view change, including pans and zooms from
        // elsewhere, using the same thresholds as the actions. It does nothing while the scatter
        // panel has no elements bounding box.
        wholeGenomeView.getScatterPanel().getView().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent changeEvent) {
                if (wholeGenomeView.getScatterPanel().elementsBoundingBox() == null) {
                	return; 
                }
                java.awt.geom.Rectangle2D rect = wholeGenomeView.getScatterPanel().getView().globalRect();
                double x1 = rect.getX();
                double x2 = x1 + rect.getWidth();
                java.awt.geom.Rectangle2D p = wholeGenomeView.getScatterPanel().preferredViewRectangle();
                x1 = Math.max(x1, p.getX());
                x2 = Math.min(x2, p.getX() + p.getWidth());
                double w = rect.getWidth();

                gzoom[0].setEnabled(w > 0.5);
                gzoom[1].setEnabled(x2 - x1 < p.getWidth());
            }
        });
        // Zoom-out starts disabled; the change listener enables it once the view is narrower than
        // the preferred rectangle.
        gzoomOutAction.setEnabled(false);
        NavigationButton gzoomIn = new NavigationButton(gzoomInAction, "circle_plus", 10, y);
        NavigationButton gzoomOut = new NavigationButton(gzoomOutAction, "circle_minus", 30, y);
        genomeToolBar.add(gzoomIn);
        genomeToolBar.add(gzoomOut);
        
        Action gCopyAction = new AbstractAction(I18nTableAndPlotLabels.translate("Copy")) {
        	public void actionPerformed(ActionEvent e) {
        		copyGenomeViewToClipboard();
        	}
        };
        
        Action gExportAction = new AbstractAction(I18nTableAndPlotLabels.translate("Export")) {
        	public void actionPerformed(ActionEvent e) {
        		exportGenomeView();
        	}
        };
        
        NavigationButton gCopy = new NavigationButton(gCopyAction, "copy", 50, y);
        NavigationButton gExport = new NavigationButton(gExportAction, "export", 70, y);
        genomeToolBar.add(gCopy);
        genomeToolBar.add(gExport);
        
        // The search field holds the selection as text. When the genome view reports newly
        // selected regions, they are appended to the regions parsed from the current text, written
        // back in formatSelection's form, and the field's action is fired. Typed and mouse
        // selections therefore add up.
        final SearchField sf = new SearchField(60);
        wholeGenomeView.addListener(new GenomeViewPanel.Listener() {
            public void onAddSelection(List<ChromosomeRegion> regs) {
                String text = sf.textField.getText();
                List<ChromosomeRegion> current = parseSelection(text);
                current.addAll(regs);
                sf.textField.setText(formatSelection(current));
                sf.fireAction();
            }
        });
        genomeToolBar.add(sf);
        sf.setLocation(100, y + 2);

        // Manual recentering is allowed only when the sample's processing type has a "Recenter
        // Probes" step whose common parameters contain the manual-recenter flag and that flag is
        // true. A missing processing type, step or parameter leaves it false.
        StepAdapter recenterStep = null;
        if (sampleInfo.getProcessingType() != null) {
            recenterStep =  sampleInfo.getProcessingType().getStepAdapter("Recenter Probes");
        }
        
        boolean manualRecenter = false;
        if (recenterStep != null) {
            ParamValue paramValue = recenterStep.getCommonParamValues().getByName(StepAdapterBuilder.MANUAL_RECENTER());
            if (paramValue != null) {
                manualRecenter = recenterStep.getCommonParamValues().getBooleanValue(StepAdapterBuilder.MANUAL_RECENTER());
            }
        }
        
        final boolean allowManualRecentering = manualRecenter;
        final JToggleButton recenterProbesButton = new JToggleButton();
        final JButton clearDiploidRegionsBtn = new JButton();
        
        // Applying a search parses activeText, selects those regions in the genome view, and
        // enables recentering only when editing is active, recentering is allowed, processing is
        // permitted and at least one region parsed.
        sf.setAction(new AbstractAction() {
            public void actionPerformed(ActionEvent actionEvent) {
                List<ChromosomeRegion> selection = parseSelection(sf.activeText);
                wholeGenomeView.setSelection(selection);
                recenterProbesButton.setEnabled(endEditingAction.isEnabled() && 
                        allowManualRecentering && samplePermissionStates.canProcess() && selection.size() > 0);
            }
        });
        
        // Any property change on the stop-editing action, such as its enabled state, re-evaluates
        // both buttons. Clearing diploid regions also requires the view to have diploid regions.
        endEditingAction.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                        recenterProbesButton.setEnabled(endEditingAction.isEnabled() && 
                                allowManualRecentering && samplePermissionStates.canProcess() &&
                                sf.activeText != null && !sf.activeText.isEmpty() );
                        clearDiploidRegionsBtn.setEnabled(endEditingAction.isEnabled() && allowManualRecentering 
                                && samplePermissionStates.canProcess() && wholeGenomeView.hasDiploidRegions());
            }
        });
        
        if (allowManualRecentering) {
            recenterProbesButton.setToolTipText(I18nTableAndPlotLabels.translate("Recenter probes")); 
        } else {
            recenterProbesButton.setToolTipText("Manual recentering is not allowed "); 
        }
        
        recenterProbesButton.setEnabled(false);
        
        recenterProbesButton.setFocusable(false);
        recenterProbesButton.setIcon(UIResources.loadIcon("recenter.png"));
        recenterProbesButton.setSize(new Dimension(30, 18));
        recenterProbesButton.setLocation(sf.getLocation().x + sf.getPreferredSize().width + 4, y + 1);
        recenterProbesButton.setBackground(SampleDrillDownWindow.WINDOW_BACKGROUND);
        // Recentering is allowed only in the NOT_REVIEWED workflow stage; any other stage throws a
        // CompletionException that names the stage. After confirmation, the worker's build step
        // stores the selected regions as diploid regions and resets CN and SV calls. Its use step
        // then un-toggles the button and fires a reprocess. Declining only un-toggles the button.
        recenterProbesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                String stage =  sample.dnaData().getWorkflowStage();
                if (!WorkflowStage.NOT_REVIEWED().equals(stage)) {
                    throw new CompletionException("Recentering cannot be performed because sample is in "  
                          + "\"" + stage + "\" stage.");
                }
                
                // confirm reprocessing
                int retval = JOptionPane.showConfirmDialog(
                        SampleDrillDownWindow.this, "Sample must be reprocessed. Continue?",
                        "Confirm Recenter Probes", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                        
                if(retval == JOptionPane.YES_OPTION) {
                    new BdProgresslessWorker<Boolean>() {
                        @Override
                        protected Boolean build() {
                            setRecenteringRegions(parseSelection(sf.activeText));
                            sample.resetCnAndSv();
                            return true;                                
                        }

                        @Override
                        protected void use(Boolean ok) {
                            recenterProbesButton.setSelected(false);
                            reprocessSampleAction.actionPerformed(null);
                        }
                    }.start();
                } else {
                    recenterProbesButton.setSelected(false);
                }
            }
        });

        clearDiploidRegionsBtn.setToolTipText(I18nTableAndPlotLabels.translate("Clear diploid regions"));
        clearDiploidRegionsBtn.setIcon(UIResources.loadIcon("ploidy.png"));
        clearDiploidRegionsBtn.setEnabled(false);
        clearDiploidRegionsBtn.setFocusable(false);
        clearDiploidRegionsBtn.setSize(new Dimension(30, 18));
        clearDiploidRegionsBtn.setLocation(recenterProbesButton.getLocation().x + recenterProbesButton.getSize().width + 2, y+1);
        clearDiploidRegionsBtn.setBackground(SampleDrillDownWindow.WINDOW_BACKGROUND);
        // Uses the same stage check as recentering. On confirmation, the regions are cleared in
        // the view at once; the worker then clears the stored diploid regions and resets CN and SV
        // calls before the reprocess is fired.
        clearDiploidRegionsBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                String stage =  sample.dnaData().getWorkflowStage();
                if (!WorkflowStage.NOT_REVIEWED().equals(stage)) {
                    throw new CompletionException("Recentering cannot be performed because sample is in "  
                          + "\"" + stage + "\" stage.");
                }
                int retval = JOptionPane.showConfirmDialog(SampleDrillDownWindow.this, 
                        "Are you sure you want to clear all diploid regions and reprocess sample?", "Confirm", 
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                        
                if (retval == JOptionPane.YES_OPTION) {
                    wholeGenomeView.clearDiploidRegions();
                    new BdProgresslessWorker<Boolean>() {
                        @Override
                        protected Boolean build() {
                            sample.dnaData().setDiploidRegions("");
                            sample.resetCnAndSv();
                            return true;                                
                        }

                        @Override
                        protected void use(Boolean ok) {
                            clearDiploidRegionsBtn.setSelected(false);
                            reprocessSampleAction.actionPerformed(null);
                        }
                    }.start();
                }
            }
        });

        genomeToolBar.add(recenterProbesButton);
        // The recenter button is always on the toolbar but stays disabled, with a tooltip
        // explaining why, when recentering is not allowed; the clear button is left out completely
        // in that case.
        if (allowManualRecentering) {
            genomeToolBar.add(clearDiploidRegionsBtn);
        }
        
        genomePanel.add(genomeToolBar, BorderLayout.NORTH);
        genomePanel.add(wholeGenomeView, BorderLayout.CENTER);
        return genomePanel;
    }

    /**
     * Places the sequence-variant button at x and returns its width, so the caller can advance
     * past it. The width is the icon width plus 3, or 18 when no icon loads; a 16 px icon gives a
     * 19 px button.
     */
    private int addAddSeqVarEventButton(final Action addSeqVarEventAction, final JPanel tableToolBar, int x, int y) {
        addSeqVarEventButton.setAction(addSeqVarEventAction);
        Icon icon = UIResources.loadIcon("add_seqvar_event.png");
        addSeqVarEventButton.setIcon(icon);
        int buttonWidth = icon == null ? 18 : icon.getIconWidth() + 3;
        addSeqVarEventButton.setSize(new Dimension(buttonWidth, 18));
        addSeqVarEventButton.setLocation(x, y + 1);
        addSeqVarEventButton.setToolTipText("Add Sequence Variant Event");
        tableToolBar.add(addSeqVarEventButton);
        return buttonWidth;
    }

    /**
     * Places the table buttons from left to right with absolute positions. x starts at 10 and
     * moves past each button's width plus a 4 px gap; the gear uses a fixed 24 px step, so the
     * aggregate-export button sits at 34. Optional buttons that are not added leave no gap.
     */
    private JPanel createTableToolBar(final Action addSeqVarEventAction, final Action submitToKbAction, int y) {
        final JPanel tableToolBar = new JPanel(null);
        tableToolBar.setPreferredSize(new Dimension(1, 22));
        int x = 10;

        NavigationButton prefs = new NavigationButton(tablePrefsAction, "gear", x, y + 2);
        tableToolBar.add(prefs);
        x += 24;

        NavigationButton reportSelectionAggButton = new NavigationButton(reportEventAggAction, x, y+2);
        tableToolBar.add(reportSelectionAggButton);
        x += reportSelectionAggButton.getWidth() + 4;

        this.deleteEventButton = new JToggleButton();
        deleteEventButton.setToolTipText(I18nTableAndPlotLabels.translate("Delete selected rows"));
        deleteEventButton.setEnabled(false);
        deleteEventButton.setFocusable(false);
        deleteEventButton.setIcon(UIResources.loadIcon("deleteEvent.png"));
        deleteEventButton.setSize(new Dimension(30, 18));
        deleteEventButton.setLocation(x, y + 1);
        deleteEventButton.setBackground(SampleDrillDownWindow.WINDOW_BACKGROUND);
        // Un-toggles the button first so it never stays pressed, then deletes only after the user
        // confirms with OK.
        deleteEventButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                deleteEventButton.setSelected(false);
                int result = JOptionPane.showConfirmDialog(SampleDrillDownWindow.this, "Delete selected rows?", "Confirm Delete", JOptionPane.OK_CANCEL_OPTION);
                if (result != JOptionPane.OK_OPTION) {
                    return;
                }

                deleteRowsAction.actionPerformed(actionEvent);
            }
        });
        // Keeps the delete button in step with deleteRowsAction's enabled property;
        // checkDeleteButton adds the permission and lock checks.
        deleteRowsAction.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                if (propertyChangeEvent.getPropertyName().equals("enabled")) {
                    checkDeleteButton();
                }
            }
        });
        tableToolBar.add(deleteEventButton);
        x += deleteEventButton.getWidth() + 4;

        if (getPrefs().hasLoadedSNVOrDefault()) {
            // The sequence-variant button, when present, is followed by an extra 8 px gap on top
            // of its width.
            x += 8 + addAddSeqVarEventButton(addSeqVarEventAction, tableToolBar, x, y);
        }

        NavigationButton exportTableButton = new NavigationButton(exportTableAction, "export", x, y + 2);
        tableToolBar.add(exportTableButton);
        x += exportTableButton.getWidth() + 4;

        final JToggleButton showIscnButton = new JToggleButton();
        showIscn = new ShowIscnAction(sample, sampleCallModel, tableView.getTable(), sampleInfo, samplePermissionStates, this);
        showIscn.setAutoDisableOn(true);
        showIscnButton.setAction(showIscn);
        showIscnButton.setFocusable(false);
        showIscnButton.setIcon(UIResources.loadIcon("iscn.png"));
        showIscnButton.setToolTipText("Show ISC Nomenclature");
        showIscnButton.setSize(new Dimension(36, 18));
        showIscnButton.setBackground(WINDOW_BACKGROUND);
        showIscnButton.setLocation(x, y+2);
        tableToolBar.add(showIscnButton);
        x += showIscnButton.getWidth() + 4;

        String jobpk = sample.factorValue(OgmAttributes.JOB_ID());
        AccessConnectivityPreferences accessPrefs = AccessBrowse.getAccessPrefs();
        // The circos launcher appears only when Access support is switched on, the sample has a
        // non-blank job id factor and the sample has been SV processed.
        if (accessPrefs.isAccessSupport() && !jobpk.trim().equals("") && sample.isSvProcessed()) {
            final JToggleButton circosButton = new JToggleButton();
            LaunchAccessWithSmapIdAction circosAction = new LaunchAccessWithSmapIdAction(tableView, accessPrefs, jobpk);
            circosButton.addActionListener(circosAction);   
            circosButton.setFocusable(false);
            circosButton.setIcon(UIResources.loadIcon("Circos-Plot-Gray.png"));
            circosButton.setToolTipText("Launch Access Circos Plot");
            circosButton.setSize(new Dimension(36, 18));
            circosButton.setBackground(WINDOW_BACKGROUND);
            circosButton.setLocation(x, y+2);
            tableToolBar.add(circosButton);

            x+= circosButton.getWidth() + 4;
        }

        SampleTestType testType = sampleType.getTestType();
        // Each selection change first disables submission. Only a settled change whose source is
        // the call selection model is then re-evaluated by enableDisableSubmitKbAction; any other
        // source leaves the action disabled.
        tableView.getTable().getSelectionModel().addListSelectionListener(
            new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    submitToKbAction.setEnabled(false);
                    if (e.getValueIsAdjusting()) {
                        return;
                    }

                    if (e.getSource() instanceof SampleCallListSelectionModel) {
                        SampleCallListSelectionModel lsm = (SampleCallListSelectionModel)e.getSource();
                        enableDisableSubmitKbAction(lsm, samplePermissionStates);
                    }
                }
            }
        );
        
        submitToKbAction.setEnabled(false);
        
        // The button is always created but is added only for constitutional and oncology test
        // types.
        submitToKbButton = new NavigationButton(submitToKbAction, "add_to_kb", x, y+2);
        if (testType == SampleTestType.CONSTITUTIONAL || testType == SampleTestType.ONCOLOGY) {
            tableToolBar.add(submitToKbButton);
        }
        
        return tableToolBar;
    }

    /**
     * Shows or collapses the side-panel area. When showing, the divider goes to the maximum
     * position minus (saved width minus the panel's minimum width). Example: max 1000, saved 300,
     * minimum 40 gives 740; it falls back to the maximum if out of range. The divider becomes 5 px
     * and is moved left only, to at most 735, never right. When collapsing, the width is saved if
     * requested: for max 1000 and divider 700 that is 340. The divider then moves to the maximum
     * and becomes 0 px.
     */
    private void resetBottomSplit(boolean contentShowing, boolean rememberLocation) {
        final int uiMax = bottomSplit.getMaximumDividerLocation();
        if (contentShowing) {
            int locToSet = uiMax - (savedTabbedPaneWdith - botSidePanel.getMinimumSize().width);
            if (locToSet <= 0 || locToSet > uiMax) {
                locToSet = uiMax;
            }
            bottomSplit.setDividerSize(5);
            bottomSplit.setDividerLocation(Math.min(locToSet - bottomSplit.getDividerSize(), bottomSplit.getDividerLocation()));
        } else {
            if (rememberLocation) {
                savedTabbedPaneWdith = uiMax - bottomSplit.getDividerLocation() + botSidePanel.getMinimumSize().width;
            }
            bottomSplit.setDividerLocation(uiMax);
            bottomSplit.setDividerSize(0);
        }
    }

    /**
     * Enables submission only for a single selected non-SV call that allowKbSubmission accepts,
     * and only while no submission is in progress; a selected SV call disables it. An empty or
     * multiple selection, a negative lead index, or a rejected call leave the enabled state
     * unchanged, so callers that need it off must disable it first, as the table listener does.
     */
    private void enableDisableSubmitKbAction(SampleCallListSelectionModel lsm, SampleReviewPrivilegesState privs) {
        if (!lsm.isSelectionEmpty()) {
            int modelIndex = lsm.getLeadSelectionModelIndex();
            if (modelIndex < 0) {
                return;
            }
            if (lsm.getSelectedModelIndexes().length > 1) {
                return;
            }
            if (!sampleCallModel.isSvEvent(modelIndex)) {
                CallDetails det = sampleCallModel.getDetail(modelIndex);
                if (SubmitToKbAction.allowKbSubmission(det, sampleType.getTestType(), privs)) {
                    submitToKbAction.setEnabled(!sampleReviewController.isKbSubmissionInProgress());
                }
            } else {
                submitToKbAction.setEnabled(false);
            }
        }
    }
    
    /**
     * Records the side area's width as the distance from the divider to its maximum position; for
     * example, max 1000 and divider 700 store 300.
     */
    private void saveTabbedPaneWidth() {
        savedTabbedPaneWdith = bottomSplit.getMaximumDividerLocation() - bottomSplit.getDividerLocation();
    }

    /**
     * Reacts only when the side panel opens (no old item) or closes (no new item); switching
     * between its tabs leaves the split alone. Size changes in the gene panel re-record the width
     * and reapply the split on a later turn, once layout has settled.
     */
    private void assignBottomSidePanelListener(TabbedSidePanel sidePanel, final JSplitPane split) {
        sidePanel.addTabChangeListener(new TabbedSidePanel.TabChangedListener(){
            @Override
            public void sidePanelSelectionChanged(AbstractSidePanelItem oldItem, AbstractSidePanelItem newItem) {
                if (oldItem == null || newItem == null) {
                    resetBottomSplit(newItem != null, true);
                }
            }
        });

        panelSidePanel.addUISizeListener(new Runnable() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        saveTabbedPaneWidth();
                        resetBottomSplit(botSidePanel.isShowingContent(), true);
                    }
                });
            }
        });
    }

    /**
     * Only the detached frame has a title to update; while attached, nothing changes.
     */
    private void updateFrameTitle() {
        if (frame != null) {
            frame.setTitle("Sample: " + sampleInfo.getSample().getDisplayName());
        }
    }
    
    public static interface SampleLink {
        String getSampleName();
        ChromosomeRegion getRegion();
        CallDetails.CallType callType();
    }
    public static interface SampleLinkHandler {
        void onLinkClicked(SampleLink link);
    }
    /**
     * Closes the overview, then looks for the first row with the same call type and an equal
     * region. A SEQVAR match is shown by moving to the region and selecting it in the SeqVar
     * track, and the method returns there. Other matches are selected through the canonical
     * selection model. In every other case, including a SEQVAR match with no SeqVar track or no
     * match at all, the view moves to the region. A null event only closes the overview.
     */
    public void gotoEvent(ChromosomeRegion event, CallDetails.CallType type) {
        navBar.getTrax().closeOverview();
        if (event != null) {
            SampleCallModel t = sampleCallModel;
            for (int i = 0; i < t.getRowCount(); i += 1) {
                CallDetails det = t.getDetail(i);
                if (det.callType != type) { continue; }
                if (det.region.equals(event)) {
                    if (det.callType == CallDetails.CallType.SEQVAR) {
                        AbstractEventTrack seqVar = getEventTrack("SeqVar");
                        if (seqVar != null) {
                            navBar.getTrax().goToRegion(event, true);
                            seqVar.setSelectionRangeForRegion(det.region);
                            return;
                        }
                    } else {
                        canonicalSelectionModel.setModelSelectionInterval(i, i);
                    }
                    break;
                }
            }
            navBar.getTrax().goToRegion(event, true);
        }
    }

    /**
     * With exactly one deleted row selected, sets the tracks selection to its region, clears the
     * CN and zygosity track selections, then highlights the region in the CN track for CN calls or
     * in the zygosity track for SNP calls. Several selected rows only hide the overview; no
     * selection changes nothing. The restore button is always rechecked.
     */
    private void doDeletedEventsSelection() {
        int[] selectedRows = deletedEventsTable.getTable().getSelectedRows();
        if (selectedRows.length > 0) {
            navBar.getTrax().hideOverviewNow();
            if (selectedRows.length == 1) {
                int tableRow = selectedRows[0];
                int modelRow = deletedEventsTable.getTable().convertRowIndexToModel(tableRow);
                CallDetails callDetails = deletedEventsModel.getDetail(modelRow);
                ChromosomeRegion region = callDetails.region;
                navBar.getTrax().doSetSelection(Collections.singletonList(region), true);
                
                AbstractEventTrack cn = getEventTrack("CNEvent");
                AbstractEventTrack zyg = getEventTrack("Zygosity");
                if (cn != null) {
                    cn.clearSelection();
                }
                if (zyg != null) {
                    zyg.clearSelection();
                }
                
                AbstractEventTrack track =
                        callDetails.callType == CallDetails.CallType.CN ? cn :
                        callDetails.callType == CallDetails.CallType.SNP ? zyg : null;
                if (track != null) {
                    track.setSelectionRangeForRegion(region);
                }
            }
        }
        checkRestoreButton();
    }
    
    /**
     * Returns the event track behind a track label ("SeqVar", "CNEvent", "Zygosity" are used
     * here). It returns null when the track is missing, is not a ViewerPanelTrackView, or its
     * viewer panel is not an AbstractEventTrack.
     */
    private AbstractEventTrack getEventTrack(String label) {
        TrackView track = navBar.getTrax().findTrack(label);
        if (track instanceof ViewerPanelTrackView) {
            ViewerPanel vp = ((ViewerPanelTrackView)track).getViewerPanel();
            if (vp instanceof AbstractEventTrack) {
                return (AbstractEventTrack)vp;
            }
        }
        return null;
    }

    GuidelineVarsTableData getGuidelineVariants() {
        return this.guidelineVarsSidePanel.getData();
    }

    /**
     * Applies the saved window state: it detaches to the saved bounds if the state says detached,
     * then queues the divider position. A saved tab that this sample's tabs lack, such as HRD on a
     * sample without that panel, is replaced by TRACKS and written back to the preferences before
     * the tab and the HRD hide option are applied.
     */
    private void updateWindowState() {
        final PrefTree.WindowState state = getPrefs().getTableWindowState();
        if (state.detached) {
            windowFormat(state.device, state.x, state.y, state.w, state.h);       
        }

        updateDividerLocation(state.lastDividerLocation);

        PrefTree.TabSelection tabSelection = state.tabSelection;
        boolean hrdHideCnSnpCalls = state.hrdHideCnSnpCalls;
        // Ensure that selected tab contained in sample review tabs
        if (!this.sampleReviewTabs.containsTab(tabSelection)) {
            // Reset selected tab on window state
            tabSelection = PrefTree.TabSelection.TRACKS;
            getPrefs().setTableWindowState(
                    new PrefTree.WindowState(
                        state.detached,
                        state.lastDividerLocation,
                        state.device,
                        state.x,
                        state.y,
                        state.w,
                        state.h,
                        tabSelection,
                        hrdHideCnSnpCalls
                    )
            );
        }
        // Set selected component to tab corresponding to selection
        Component tabComponent = this.sampleReviewTabs.getTabComponent(tabSelection);
        this.detailedVisualizations.setSelectedComponent(tabComponent);
        // Apply HRD panel hide SNPs CNs selection
        this.sampleReviewTabs
                .getHrdPanel()
                .ifPresent(hrdPanel -> hrdPanel.setHideCnSnpCalls(hrdHideCnSnpCalls));
    }

    /**
     * Applies only positive locations (0 means none saved), on a later event-thread turn. Each
     * call increments serialNum and only the runnable holding the latest number moves the divider,
     * so rapid calls end at the last value.
     */
    private void updateDividerLocation(int lastDividerLocation) {
        if (lastDividerLocation > 0) {
            final int n = ++this.serialNum;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (n == serialNum) {
                        split.setDividerLocation(lastDividerLocation);
                    }
                }
            });
        }
    }
    
    private void initRestoreEventsButton(AbstractAction restoreEventsAction) {
        this.restoreEventsButton.setToolTipText(I18nTableAndPlotLabels.translate("Restore selected rows"));
        this.restoreEventsButton.setEnabled(false);
        this.restoreEventsButton.setFocusable(false);
        this.restoreEventsButton.setSize(new Dimension(30, 18));
        this.restoreEventsButton.setBackground(WINDOW_BACKGROUND);
        this.restoreEventsButton.addActionListener(restoreEventsAction);
    }

    /**
     * Maps Alt plus Left, Right, Home and End to the overview's navigation. The panel registers
     * them while one of its children has focus, and the detached frame's content pane registers
     * them for the whole focused window, so the keys work in both layouts.
     */
    private void initKeys(JComponent c, int state) {
        int mask = KeyEvent.ALT_MASK;
        c.getInputMap(state).put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, mask), "META-Left");
        c.getInputMap(state).put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, mask), "META-Right");
        c.getInputMap(state).put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, mask), "META-Home");
        c.getInputMap(state).put(KeyStroke.getKeyStroke(KeyEvent.VK_END, mask), "META-End");
        c.getActionMap().put("META-Left", new AbstractAction() {
            public void actionPerformed(ActionEvent ae) { overview.left(); };
        });
        c.getActionMap().put("META-Right", new AbstractAction() {
            public void actionPerformed(ActionEvent ae) { overview.right();};
        });
        c.getActionMap().put("META-Home", new AbstractAction() {
            public void actionPerformed(ActionEvent ae) { overview.home(); };
        });
        c.getActionMap().put("META-End", new AbstractAction() {
            public void actionPerformed(ActionEvent ae) { overview.end(); };
        });
    }

    /**
     * Reattaches the bottom area. It empties and hides the detached frame, saves the side width if
     * content shows, and puts detailedVisualizations and bottomSplit back into the split, which
     * returns to the center of inner. The side split is then restored without overwriting the
     * saved width, the detach button is shown again, a save is scheduled and the divider is queued
     * once more after layout.
     */
    private void splitFormat() {
        if (frame != null) {
            frame.getContentPane().removeAll();
            frame.setVisible(false);
        }

        if (this.botSidePanel.isShowingContent()) {
            saveTabbedPaneWidth();
        }

        final boolean isContentShowing = botSidePanel.isShowingContent();


        this.split.setTopComponent(this.detailedVisualizations);
        this.split.setBottomComponent(bottomSplit);
        this.split.setDividerLocation(lastDividerLocation);
        resetBottomSplit(isContentShowing, false);

        inner.remove(this.detailedVisualizations);
        inner.add(split, BorderLayout.CENTER);

        split.revalidate();
        split.repaint();

        expand.setVisible(true);
        unexpand.setVisible(false);

        inner.revalidate();

        // save window prefs
        saveWindowPrefLater();
        updateDividerLocation(lastDividerLocation);
    }

    /**
     * Detaches with default arguments: the first screen and no saved size (w and h of -1), so the
     * frame takes the current size of bottomSplit.
     */
    private void windowFormat() {
        windowFormat(0, 0, 0, -1, -1);
    }

    /**
     * Moves bottomSplit into its own frame on the given screen while detailedVisualizations fills
     * the main panel. Saved bounds are used when w and h are positive; otherwise the frame copies
     * the bottom area's current size.
     */
    private void windowFormat(int device, int x, int y, int w, int h) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        // A positive device index beyond the screens present returns without detaching; a negative
        // index falls back to the first screen.
        if (device < 0 || device >= gs.length) {
            if (device > 0) {
                return;
            } else {
                device = 0;
            }
        }
        
        // Records the divider before the split is taken apart, so splitFormat can restore it.
        lastDividerLocation = split.getDividerLocation();

        if (botSidePanel.isShowingContent()) {
            saveTabbedPaneWidth();
        }

        // The frame is created once and reused. Closing it reattaches; opening, moving or resizing
        // it schedules a save. Later calls only update frameConfig for the new screen.
        if (frame == null) {
            frame = new JFrame("", frameConfig=gs[device].getDefaultConfiguration());
            frame.setIconImage(NexusMainFrame.ICON.getImage());
            updateFrameTitle();
            frame.addWindowListener(
                    new WindowAdapter() {
                        public void windowOpened(WindowEvent windowEvent) { saveWindowPrefLater(); }
                        public void windowClosing(WindowEvent windowEvent) { splitFormat(); }
                    });
            frame.addComponentListener(
                    new ComponentAdapter() {
                        public void componentResized(ComponentEvent componentEvent) { saveWindowPrefLater(); }
                        public void componentMoved(ComponentEvent componentEvent) { saveWindowPrefLater(); }
                    });
            initKeys((JComponent)frame.getContentPane(), WHEN_IN_FOCUSED_WINDOW);
        } else {
            frameConfig = gs[device].getDefaultConfiguration();
        }

        Dimension size = bottomSplit.getSize();

        // Saved bounds whose top-left corner lies beyond the screen's right or bottom edge
        // reattach instead of detaching. For example, on a screen at 0,0 of 1920x1080, a saved x
        // of 2500 reattaches.
        if (w > 0 && h > 0) {
            Rectangle screen = frameConfig.getBounds();
            if (x > screen.x + screen.width || y > screen.y + screen.height) {
                splitFormat();
                return;
            } else {
                frame.setBounds(x, y, w, h);
            }
        } else {
            frame.setSize(size);
        }

        // Components are moved only when the frame is not already showing; a repeated call with
        // the frame visible just updates its bounds or size.
        if (!frame.isVisible()) {
            inner.remove(split);
            inner.add(this.detailedVisualizations, BorderLayout.CENTER);
            frame.getContentPane().add(bottomSplit);
            frame.setVisible(true);
            inner.revalidate();
            inner.repaint();
            expand.setVisible(false);
            unexpand.setVisible(true);
        }
    }

    /**
     * Brings a visible detached frame forward. A minimized frame is restored by clearing the
     * ICONIFIED bit from its extended state, for example ICONIFIED plus MAXIMIZED_BOTH (7) becomes
     * MAXIMIZED_BOTH (6). The frame is then hidden and shown again on the next event-thread turn.
     */
    public void onSelect() {
        if (this.frame != null && this.frame.isVisible()) {
            int bitmask = this.frame.getExtendedState();
            if ((Frame.ICONIFIED & bitmask) != 0) {
                bitmask = bitmask ^ Frame.ICONIFIED;
                this.frame.setExtendedState(bitmask);
            }
            this.frame.toFront();
            this.frame.setVisible(false);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() { frame.setVisible(true); }
            });
        }
    }

    /**
     * Opens sample info as a dialog whose last argument, when called, fires reprocessSampleAction.
     */
    public void showInfo() {
        SampleInfoPanel.showAsDialog(this, domainQueryClient, project, hpoAccessor, relationshipMeanings, organism, sampleInfo, sampleType, samplePermissionStates, true, new bd.common.util.Fun<Void, Void>() {
            public Void eval(Void v) {
                reprocessSampleAction.actionPerformed(null);
                return null;
            }
        });
    }

    /**
     * Return the CallData of the first selected row or null if nothing
     * is selected.
     */
    public CallDetails getCurrentEvent() {
        // The minimum selected index goes straight to the call model, with no view-to-model
        // conversion here.
        int row = canonicalSelectionModel.getMinSelectionIndex();
        if (row < 0) return null;

        return sampleCallModel.getDetail(row);
    }

    public boolean isLockedForEditByMe() {
        return samplePermissionStates.isLockedForEditByMe();
    }

    void reloadSample() {
        reloadSampleAction.actionPerformed(null);
    }

    /**
     * The label shows the organism's name for the overview's selected chromosome index.
     */
    private void checkChromButtons() {
        int c = overview.getSelectedChromosome();
        chromLabel.setText(organism.chromosomeNames()[c]);
    }

    private void checkOverviewVisible() {
        tracksView.getMenuBar().setTracksAction(overview.isVisible());
    }

    /**
     * Runs once probe data is available. It stops and hides the progress indicator, tells the
     * navigation bar, drops the Whole Genome tab when the view should not be shown, and rechecks
     * the edit buttons and the ISCN action.
     */
    public void finishProbes() {
        progressIndicator.stop();
        progressIndicator.setVisible(false);
        probesLoaded = true;
        navBar.probeLoadingFinished();
        
        if (!wholeGenomeView.shouldBeShown()) {
            botViewTabs.removeTabAt(GENOME_VIEW_TAB_INDEX);
        }

        checkDeleteButton();
        checkRestoreButton();
        checkAddSeqVarEventButton();
        showIscn.finishProbes();
    }

    /**
     * Stops the progress indicator, cancels any pending window save and stops the report panel,
     * then disposes the detached frame if one was created.
     */
    public void onClose() {
        progressIndicator.stop();
        timer.stop();
        eventReportPanel.stop();

        if (frame != null) {
            frame.setVisible(false);
            frame.dispose();
        }
    }

    /**
     * Stopping before starting resets the countdown, so the save happens one second after the last
     * request.
     */
    private void saveWindowPrefLater() {
        timer.stop();
        timer.start();
    }
    
    /**
     * Snapshots and stores the window state. The tab defaults to TRACKS and the HRD option to
     * false when absent. The screen index is found by comparing the frame's device with each
     * screen and stays 0 if none matches. Frame bounds are recorded whenever a frame exists, and
     * detached is true only while it is visible. The divider is read only when attached, because
     * the split is not shown while detached. inSavePref is set around the write and the
     * notification.
     */
    private void saveWindowPrefNow() {
        int dev = 0;
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;
        boolean detached = false;

        Component selectedComponent = this.detailedVisualizations.getSelectedComponent();
        PrefTree.TabSelection tabSelection =
                this.sampleReviewTabs
                        .findTabSelection(selectedComponent)
                        .orElse(PrefTree.TabSelection.TRACKS);
        boolean hrdHideCnSnpCalls =
                this.sampleReviewTabs
                        .getHrdPanel()
                        .map(HrdKaryotypePanel::isHideCnSnpCalls)
                        .orElse(false);

        if (frame != null) {
            GraphicsDevice gd = frame.getGraphicsConfiguration().getDevice();
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] gs = ge.getScreenDevices();
            for (int i = 0; i < gs.length; i+=1) {
                if (gs[i] == gd) {
                    dev = i;
                    break;
                }
            }
            x = frame.getX();
            y = frame.getY();
            w = frame.getWidth();
            h = frame.getHeight();
            detached = frame.isVisible();
        }
        if (!detached) {
            lastDividerLocation = split.getDividerLocation();
        }
        
        inSavePref = true;
        prefs.setTableWindowState(
                new PrefTree.WindowState(
                    detached,
                    lastDividerLocation,
                    dev,
                    x,
                    y,
                    w,
                    h,
                    tabSelection,
                    hrdHideCnSnpCalls
                )
        );
        prefs.fireTableWindowPreferencesChanged();
        inSavePref = false;
    }

    /**
     * Writes regions as "name:start-end" entries joined by commas, rounding coordinates, e.g. a
     * region from 1000.4 to 2000.6 becomes "name:1000-2001". The trailing comma is then removed,
     * so at least one region is required: with none the buffer is empty and deleteCharAt(-1)
     * throws StringIndexOutOfBoundsException.
     */
    private void setRecenteringRegions(List<ChromosomeRegion> regs) {
        StringBuffer strBuffer = new StringBuffer();
        
        for (ChromosomeRegion r : regs) {
            strBuffer.append(r.chromName());
            strBuffer.append(":");
            strBuffer.append(Math.round(r.start()));
            strBuffer.append("-");
            strBuffer.append(Math.round(r.end()));
            strBuffer.append(",");
        }
        strBuffer.deleteCharAt(strBuffer.length()-1);
        sample.dnaData().setDiploidRegions(strBuffer.toString());
    }
    
    /**
     * Parses a region list with the region search service. Text it rejects with
     * IllegalArgumentException is reported in an error dialog and yields an empty list instead.
     */
    private List<ChromosomeRegion> parseSelection(String text) {
        List<ChromosomeRegion> selection = null;
        try {
            selection = regionSearchService.parseRegionList(text);
        } catch (IllegalArgumentException exception) {
            JOptionPane.showMessageDialog(SampleDrillDownWindow.this, exception.getMessage(), "Genomic Region", JOptionPane.ERROR_MESSAGE);
            selection = new ArrayList<ChromosomeRegion>();
        }
        return selection;
    }
    
    /**
     * Joins regions with ", " after removing commas from each region's own text, so the only
     * commas left are the separators parseSelection reads back.
     */
    private static String formatSelection(List<ChromosomeRegion> regs) {
        StringBuffer result = new StringBuffer();
        String sep = "";
        for (ChromosomeRegion reg : regs) {
            result.append(sep);
            result.append(reg.toString().replaceAll(",", ""));
            sep = ", ";
        }
        return result.toString();
    }
    
    /**
     * When the report tab is showing and not yet dirty, it marks the report dirty and queues one
     * render; a later call before that render runs finds it dirty and queues nothing.
     * reportSerialNum makes only the latest queued render run. When the tab is hidden, it only
     * marks the report dirty.
     */
    private void renderReport() {
        if (botViewTabs.getSelectedComponent() == this.eventReportPanel) {
            if (!this.eventReportPanel.isDirty()) {
                this.eventReportPanel.markDirty();
                final int n = ++this.reportSerialNum;
                SwingUtilities.invokeLater(new Runnable() { public void run() {
                    if (n == reportSerialNum) {
                        eventReportPanel.render();
                    }
                }});
            }
        } else {
            this.eventReportPanel.markDirty();
        }
    }

    /**
     * Shows the non-empty icon and adds the row count to the tooltip, e.g. "Manually deleted
     * events (3)" for three rows; with no rows, the plain icon and text are used.
     */
    private void checkDeletedEventsButton() {
        botViewTabs.setIconAt(
            DELETED_EVENTS_TAB_INDEX,
            deletedEventsModel.getRowCount() > 0 ? deletedEventsNonEmptyIcon : deletedEventsIcon);
        String manuallyDeleted = I18nTableAndPlotLabels.translate("Manually deleted events");
        botViewTabs.setToolTipTextAt(
            DELETED_EVENTS_TAB_INDEX,
            deletedEventsModel.getRowCount() > 0 ? manuallyDeleted + " (" + deletedEventsModel.getRowCount() + ")" : manuallyDeleted );
    }

    /**
     * Restore requires event-edit rights, the sample locked for editing by this user, and at least
     * one selected deleted row.
     */
    void checkRestoreButton() {
        this.restoreEventsButton.setEnabled(
            samplePermissionStates.canEditEvents()
            && samplePermissionStates.isLockedForEditByMe() 
            && this.deletedEventsTable.getTable().getSelectedRow() >= 0
        );
    }

    /**
     * Delete requires event-edit rights, the sample locked for editing by this user, and
     * deleteRowsAction enabled.
     */
    void checkDeleteButton() {
        this.deleteEventButton.setEnabled(
            samplePermissionStates.canEditEvents() &&
            samplePermissionStates.isLockedForEditByMe() &&
            this.deleteRowsAction.isEnabled()
        );
    }

    /**
     * Adding sequence-variant events requires event-edit rights and the sample locked for editing
     * by this user.
     */
    void checkAddSeqVarEventButton() {
        this.addSeqVarEventButton.setEnabled(
                samplePermissionStates.canEditEvents()
                && samplePermissionStates.isLockedForEditByMe());
    }

    /**
     * Merges bursts of sorter and model events into one status update: each call increments
     * upCount, and only the runnable holding the latest number runs updatePostFilterStatus.
     */
    private void updatePostFilterStatusLater() {
        final int count = ++upCount;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (count == upCount) {
                    updatePostFilterStatus();
                }
            }
        });
    }

    /**
     * Sends the factor edits from the info panel. Factors that were not edited are filled in with
     * the sample's current values, so the whole set is passed to updateFactors, and the panel's
     * edits are reset. A background worker then saves them, if any, and runs k1; k2 runs in
     * finishUp. With no edits and both callbacks null, nothing starts.
     */
    void updateFactors(final bd.common.util.Fun<Void, Void> k1, final bd.common.util.Fun<Void, Void> k2) {
        Map<String, String> factorsToUpdate = sampleInfoPanel.getFactors();
        final boolean performUpdate = factorsToUpdate.size() > 0;
        if (performUpdate) {
            // Keep the current values of factors that were not edited
            for (String n : sample.factorNames()) {
                String current = sample.factorValue(n);
                if (!factorsToUpdate.containsKey(n)) {
                    factorsToUpdate.put(n, current);
                }
            }
            sampleInfoPanel.resetFactors();
        }
        if (performUpdate || k1 != null || k2 != null) {
            // JavaConversions wraps the Java map as a Scala map for Sample.updateFactors; it stays
            // null when there is nothing to update.
            final scala.collection.mutable.Map map = performUpdate ? JavaConversions.asScalaMap(factorsToUpdate) : null;
            new BdSwingxWorker(this, false) {
                @Override
                protected Object compute(ProgressDone progress) {
                    if (performUpdate) {
                        sample.updateFactors(map);
                    }
                    if (k1 != null) {
                        k1.eval(null);
                    }
                    return null;
                }

                protected void finishUp(boolean cancelled) {
                    if (k2 != null) {
                        k2.eval(null);
                    }
                }
            }.start(false);
        }
    }

    /**
     * Snapshot of the values the status line and column relevance are built from; instances
     * compare equal when all five fields are equal.
     */
    private static final class StatusValue {
        private final int totalCount;
        private final int visibleCount;
        private final Map<String, Integer> classificationSummary;
        private final Set<CallDetails.CallType> requestedTypes, visibleTypes;

        public StatusValue(int totalCount, int visibleCount, Map<String, Integer> classificationSummary,
        		Set<CallDetails.CallType> requestedTypes, Set<CallDetails.CallType> visibleTypes) {
            this.totalCount = totalCount;
            this.visibleCount = visibleCount;
            this.classificationSummary = classificationSummary;
            this.requestedTypes = requestedTypes;
            this.visibleTypes = visibleTypes;
        }

    	public int getTotalCount() { return this.totalCount; }
    	public int getVisibleCount() { return this.visibleCount; }
    	public Map<String, Integer> getClassificationSummary() { return this.classificationSummary; }
    	public Set<CallDetails.CallType> getRequestedTypes() { return requestedTypes; }
    	public Set<CallDetails.CallType> getVisibleTypes() { return visibleTypes; }
    	public boolean equals(Object o) {
    		if (o == this) return true;
    		if (!(o instanceof StatusValue)) return false;
    		final StatusValue other = (StatusValue) o;
    		if (this.getTotalCount() != other.getTotalCount()) return false;
    		if (this.getVisibleCount() != other.getVisibleCount()) return false;
    		final Object this$classificationSummary = this.getClassificationSummary();
    		final Object other$classificationSummary = other.getClassificationSummary();
    		if (this$classificationSummary == null ? other$classificationSummary != null : !this$classificationSummary.equals(other$classificationSummary)) return false;
    		final Object this$requestedTypes = this.getRequestedTypes();
    		final Object other$requestedTypes = other.getRequestedTypes();
    		if (this$requestedTypes == null ? other$requestedTypes != null : !this$requestedTypes.equals(other$requestedTypes)) return false;
    		final Object this$visibleTypes = this.getVisibleTypes();
    		final Object other$visibleTypes = other.getVisibleTypes();
    		if (this$visibleTypes == null ? other$visibleTypes != null : !this$visibleTypes.equals(other$visibleTypes)) return false;
    		return true;
    	}

    	/**
    	 * Combines the fields in declaration order with multiplier 59, counting a null field as
    	 * 43.
    	 */
    	public int hashCode() {
    		final int PRIME = 59;
    		int result = 1;
    		result = result * PRIME + this.getTotalCount();
    		result = result * PRIME + this.getVisibleCount();
    		final Object $classificationSummary = this.getClassificationSummary();
    		result = result * PRIME + ($classificationSummary == null ? 43 : $classificationSummary.hashCode());
    		final Object $requestedTypes = this.getRequestedTypes();
    		result = result * PRIME + ($requestedTypes == null ? 43 : $requestedTypes.hashCode());
    		final Object $visibleTypes = this.getVisibleTypes();
    		result = result * PRIME + ($visibleTypes == null ? 43 : $visibleTypes.hashCode());
    		return result;
    	}

    	public String toString() {
    		return "SampleDrillDownWindow.StatusValue(totalCount=" + this.getTotalCount() + ", visibleCount=" + this.getVisibleCount() + ", classificationSummary=" + this.getClassificationSummary() + ", requestedTypes=" + this.getRequestedTypes() + ", visibleTypes=" + this.getVisibleTypes() + ")";
    	}
    }

    /**
     * The visible count is the sum of the table's classification summary values, not a row count;
     * an empty summary gives 0. Example: summary {Unclassified 5, another class 10} with 40 model
     * rows gives visible 15 and total 40.
     */
    private StatusValue latestStatusSummary() {
        int totalEvents = sampleCallModel.getRowCount();
        // can be length 0
        Map<String, Integer> sum = tableView.getClassificationSummary();
        int total = 0;
        for (Integer j : sum.values()) {
            total += j.intValue();
        }

        Set<CallDetails.CallType> eventTypesVisible = tableView.getEventTypesVisible();
        Set<CallDetails.CallType> eventTypesRequested = this.prefs.getVisibleEventTypes();
        return new StatusValue(totalEvents, total, sum, eventTypesRequested, eventTypesVisible);
    }

    /**
     * Shades the filter panel by visible against total events, shows columns for the union of
     * requested and visible event types, then rewrites the status line.
     */
    private void updatePostFilterStatus() {
        StatusValue status = latestStatusSummary();
        filterSidePanel.updateBackground(status.visibleCount, status.totalCount);
        
        EnumSet<CallDetails.CallType> relevantTypes = EnumSet.noneOf(CallDetails.CallType.class);
        relevantTypes.addAll(status.requestedTypes);
        relevantTypes.addAll(status.visibleTypes);
        tableView.updateRelevantColumns(relevantTypes);
        setStatusLabelText(status);
    }

    /**
     * Builds a one-row HTML table. A leading "*" appears when filtering hides events. Next come
     * the event count, the Unclassified count, then one name and count pair per classification of
     * the sample type, with missing counts shown as 0. For 15 of 40 events and 5 unclassified, the
     * text begins "* Events: 15 Unclassified: 5".
     */
    private void setStatusLabelText(StatusValue status) {
        Map<String, Integer> sum = status.getClassificationSummary();
        int total = status.getVisibleCount();
        int totalEvents = status.getTotalCount();

        Integer unclass = sum.get("Unclassified");
        if (unclass == null) {
            unclass = new Integer(0);
        }
        StringBuilder textBuilder = new StringBuilder();
        textBuilder.append("<html><table><tr>");
        if (total != totalEvents) {
            textBuilder.append("<td>*</td>");
        }
        textBuilder
                .append("<td>Events:</td>")
                .append("<td>")
                .append(total)
                .append("</td>");

        textBuilder
                .append("<td>Unclassified:</td>")
                .append("<td>")
                .append(unclass)
                .append("</td>");

        for (CNEventClassificationModel c : classifications) {
            String label = c.name();

            Integer count = sum.get(label);
            if (count == null) {
            	count = new Integer(0);
            }
            textBuilder
                    .append("<td>")
                    .append(label)
                    .append(":</td>");
            textBuilder
                    .append("<td>")
                    .append(count)
                    .append("</td>");
        }

        // The extra cell and tooltip appear when some visible event type is not among the
        // requested types; otherwise the tooltip is removed.
        boolean indicateEventsAlwaysShow = !status.requestedTypes.containsAll(status.visibleTypes);
        if (indicateEventsAlwaysShow) {
        	textBuilder
	            .append("<td>")
	            .append(EVENTS_ALWAYS_SHOW_MESSAGE)
	            .append("</td>");
        }
        textBuilder.append("</tr></table></html>");
        bottomLabel.setText(textBuilder.toString());
        if (indicateEventsAlwaysShow) {
            bottomLabel.setToolTipText(EVENTS_ALWAYS_SHOW_MESSAGE);
        } else {
            bottomLabel.setToolTipText(null);
        }
    }

	/**
	 * Shows gene annotations for the tracks view's current location, owned by the detached frame
	 * if it is visible, else by the window that holds this panel.
	 */
	public void showGeneRegions() {
		GeneAnnotationsPanel.show(getAppropraiteAncestor(), Collections.singletonList(getCurrentLocation()), getOrganism(), this.geneBaseInfo);
	}

	public PrefTree getPrefs() {
		return prefs;
	}
	
	/**
	 * Returns the display names of dirty preference categories. It returns an empty list when
	 * preferences are stored per sample type and the user is not an admin, or stored per sample
	 * and the sample is not locked for editing by this user. It also returns an empty list when
	 * window state is the only dirty category.
	 */
	public List<String> getDirtyPrefs() {
    	List<String> dirtyPrefs = new ArrayList<>();

    	boolean perSampleTypeAndNotAdmin = 
    			prefs.getCurrentStorageIdentifier().getScope() == PrefStorageScope.PER_SAMPLE_TYPE && !prefs.isAdmin;
    	
    	boolean perSampleAndNotEditByMe = 
    			prefs.getCurrentStorageIdentifier().getScope() == PrefStorageScope.PER_SAMPLE 
    			&& !samplePermissionStates.isLockedForEditByMe();
    	
		if (perSampleTypeAndNotAdmin ||
				perSampleAndNotEditByMe) { return dirtyPrefs; }

		EnumSet<PrefSerializeCategory> changedPrefs = prefs.getIsDirty();
		changedPrefs.remove(PrefSerializeCategory.WINDOW_STATE);
		// exit early if no category aside from windows state is dirty
		if (changedPrefs.isEmpty()) {
			return dirtyPrefs;
		}
		for (PrefSerializeCategory category : prefs.getIsDirty()) {
			dirtyPrefs.add(category.getDisplayString());
		}
		return dirtyPrefs;
	}

	public PreferencesWindow getPreferencesWindow() {
		return prefWindow;
	}

    private void showSampleTablePreferences() {
        getPreferencesWindow().showTablePreferences();
    }
    
	public ChromosomeRegion getCurrentLocation() {
		return navBar.getTrax().getCurrentLocation();
	}

	public OrganismInfo getOrganism() {
		return organism;
	}
	
	public OverviewPanel getOverviewPanel() {
		return overview;
	}
	
	public Sample getSample() {
		return sample;
	}

	public SampleInfo getSampleInfo() {
		return sampleInfo;
	}

	public SampleInfoPanel getSampleInfoPanel() {
		return sampleInfoPanel;
	}

	public GenomeViewPanel getWholeGenomeView() {
		return wholeGenomeView;
	}

	/**
	 * Builds an "Open after saving" checkbox in a panel and returns both, so a save dialog can
	 * show the panel and the caller can read the checkbox afterwards.
	 */
	public Pair<JPanel, JCheckBox> openAfterSaveAccessory() {
		JCheckBox openCbx = new JCheckBox("Open after saving");
        JPanel accessory = new JPanel();
        accessory.setLayout(new FlowLayout());
        accessory.add(openCbx);
        return Pair.create(accessory, openCbx);
	}

	/**
	 * Uses the detached frame while it is visible; otherwise uses the window that holds this
	 * panel, cast to Frame.
	 */
	Frame getAppropraiteAncestor() {
		if (frame != null && frame.isVisible()) {
			return frame;
		}
		return (Frame) SwingUtilities.getWindowAncestor(this);
	}

    /**
     * Creates an image in the default screen's pixel format at the requested size.
     */
    private BufferedImage createCompatibleImage(int w, int h) {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(w, h);
    }

    /**
     * Renders the genome view at its current on-screen size into a new image and disposes the
     * graphics context afterwards.
     */
    private BufferedImage printGenomeView() {
        BufferedImage result = createCompatibleImage(wholeGenomeView.getWidth(), wholeGenomeView.getHeight());
        Graphics2D g = (Graphics2D) result.getGraphics();
        wholeGenomeView.print(g);
        g.dispose();
        return result;
    }

    /**
     * Puts the rendered genome view on the system clipboard as an image, without registering a
     * clipboard owner.
     */
    private void copyGenomeViewToClipboard() {
        BufferedImage img = printGenomeView();
        Transferable transferable = new TableNavigationBar.TransferableImage(img); 
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
    }

    /**
     * Export genome view
     */
    private void exportGenomeView() {
        // Offers an image export whose default name is the sample's display name followed by "
        // Genome"; the image is rendered only when the exporter asks for it, and an IOException is
        // rethrown as a UserInputException with the same message.
        ViewToImageFileExporter exporter = new ViewToImageFileExporter("Export Genome View", sample.getDisplayName() + " Genome");
        try {
            exporter.exportImageWithDialog(this, new bd.common.util.Fun<Void, BufferedImage>() {
                public BufferedImage eval(Void val) { return printGenomeView(); }
            });
        } catch (IOException exc) {
            throw new UserInputException(exc.getMessage());
        }
    }

    /**
     * Configures and shows the shared save dialog with the given title, a default file name of
     * basename plus extension, and a filter that accepts names ending in the extension, compared
     * in lower case. It returns the dialog so the caller can read the chosen directory and file.
     */
    public FileDialog selectFile(String title, String basename, final String extension) {
        if (fd == null) {
            fd = new FileDialog((Frame)SwingUtilities.getWindowAncestor(this));
        }
        fd.setTitle(title);
        fd.setFile(basename + extension);
        fd.setMode(FileDialog.SAVE);
        fd.setFilenameFilter(new FilenameFilter() {
            public boolean accept(File file, String name) {
                return name.toLowerCase().endsWith(extension);
            }
        });
        fd.setVisible(true);
        return fd;
    } 

	Action expandAction;
	private final NavigationButton expand;
	Action unexpandAction;
	private final NavigationButton unexpand;
	/**
	 * Split divider position captured when attached; used to restore the split after reattaching
	 * and stored in the window preferences.
	 */
	private int lastDividerLocation;
    private final Timer timer;
	final SampleInfo.Listener sampleInfoListener;
    final PrefTree.PreferencesListener sampleQueryListener;
	/**
	 * Increased by updateDividerLocation so that only the most recently queued divider update
	 * takes effect.
	 */
	int serialNum;
	private PrefTree.PreferencesListener deletedEventsTableListener;
    private PrefTree.PreferencesListener reportUpdateTableListener;
    private JTabbedPane botViewTabs ;
    private int TABLE_TAB_INDEX;
    private int DELETED_EVENTS_TAB_INDEX;
    private int GENOME_VIEW_TAB_INDEX;
    private int REPORT_TAB_INDEX;
    JEditorPane sampleNotesEd;
    private final SampleReviewController sampleReviewController;
    private final SampleCallModel sampleCallModel;
    /**
     * Model of manually deleted calls, shown in deletedEventsTable and read when restoring rows or
     * checking for overlaps.
     */
    private SampleCallModel deletedEventsModel;
    private AbstractSelectableTablePanel deletedEventsTable;
    JToggleButton restoreEventsButton;
    private JPanel deletedEventsTableHolder;
	/**
	 * Increased by renderReport so that only the most recently queued report render runs.
	 */
	private int reportSerialNum;
	/**
	 * Increased by updatePostFilterStatusLater so that only the most recently queued status update
	 * runs.
	 */
	private int upCount;
    private JLabel bottomLabel;
    private JToggleButton deleteEventButton;
    private final JButton addSeqVarEventButton;
	private NavigationButton submitToKbButton;
    
}
