/*
 * Builds the home page of the sample browser: a bar of multi-select filter menus, a free-text
 * query field, a paged HTML list of matching samples, and tool menus for upload, export,
 * processing, duplication, reset and deletion. Any change to a filter property fires a listener
 * that clears the shown results. The query action gathers the filter state into a SampleSearch and
 * runs it on a background worker. handleSampleSearchResult then stores the matching names and
 * renders the current page as HTML into resultsPanel. Links in that HTML use custom URI schemes
 * that linkActivateListener sends to drill-down tabs, dialogs or the browser. Tab handling, admin
 * navigation and logout are left abstract for a subclass to supply.
 */
package bd.nexus;

import bd.common.util.BdExecutorUtils;
import bd.common.util.Fun;
import bd.common.util.StringUtil;
import bd.dbentities.S3Credentials;
import bd.dbentities.SampleTestType;
import bd.dbentities.core.UsageAPI;
import bd.dbentities.core.UsageAPI$;
import bd.domainentities.core.BAMData;
import bd.domainentities.core.CNEventClassificationModel;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.HRDData;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Privilege;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SampleType;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.domainentities.core.UserPreferences;
import bd.domainentities.core.WorkflowStage;
import bd.domainentities.query.DomainQueryClient;
import bd.nexus.access.AccessBrowse;
import bd.nexus.admin.ChangePasswordDialog;
import bd.nexus.admin.LicenseInfo;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.UserFontPreferences;
import bd.nexus.admin.WorkflowStagePanel;
import bd.nexus.admin.linkedsamples.LinkLabelsAccessor;
import bd.nexus.datatype.OgmAttributes;
import bd.nexus.export.JsonExporter;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.operations.hrd.HrdRegionsAndBreakpoints;
import bd.nexus.platform.NgsDataProvider;
import bd.nexus.platform.S3CapableNgsDataProvider;
import bd.nexus.platform.StaticNgsDataProvider$;
import bd.nexus.process.ProcessSamplesDialog;
import bd.nexus.resource.NexusResources;
import bd.nexus.ui.config.preferences.AccessConnectivityPreferences;
import bd.nexus.upload.BAMUploadAction;
import bd.nexus.upload.LoadSamplesDialog;
import bd.nexus.upload.SampleReferenceFiles;
import bd.nexus.upload.batch.BatchSampleUploadDialog;
import bd.nexus.view.MultiselectionBox;
import bd.nexus.view.cn.aggview.AggViewSampleLoader;
import bd.nexus.view.cn.aggview.AggViewTabPanel;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.sampleinfo.SampleInfoPanel;
import bd.nexus.view.profileview.ProfileLink;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.ColorUtil;
import bd.uiutil.DefaultFont;
import bd.uiutil.HyperlinkSecondaryClickAdapter;
import bd.uiutil.I18nHomepageLabels;
import bd.uiutil.I18nSampleAttributeLabels;
import bd.uiutil.Scrolling;
import bd.uiutil.UIResources;
import bd.uiutil.components.UpdateableLineCountPageControl;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.csvreader.CsvWriter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.framework.ProgressDone;
import legacy.bd.nexus.ui.ProgressMonitor;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.BrowserControl;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;
import legacy.bd.util.SystemUtil;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXEditorPane;
import org.jdesktop.swingx.JXSearchField;

import scala.Option;
import scala.Tuple2;
import scala.collection.JavaConversions;

// Top-level UI for homepage
public abstract class NewHomePanel extends JPanel {

    /**
     * Icons are loaded once per class. loadingIcon is put into a new sample tab by
     * showSampleDetails while the drill-down window is built in the background.
     */
    private static final ImageIcon loadingIcon = UIResources.loadIcon("loading.gif");
    private static final ImageIcon closeIcon = UIResources.loadIcon("close.png");
    public static final ImageIcon searchIcon = UIResources.loadIcon("search16.png");
    /**
     * Shared thread pool. The sample search (retrieveProjectSamples) runs on it, and perform uses
     * it to load the samples of a bulk action in parallel.
     */
    private static final ExecutorService pool = BdExecutorUtils.threadPool;

    /**
     * These hex values are the same ones written as literal bgcolor attributes for warn cells
     * (yellow) and fail cells (red) in makeValueWithThresholds, and for the capture-bias and %AOH
     * highlights.
     */
    private static final String YELLOW_HIGHLIGHT = "#ffff60";
    private static final String RED_HIGHLIGHT = "#ff2020";

    /**
     * The font comes from a throwaway JMenu, so the "Samples" label, the user label and the filter
     * menus match the look-and-feel menu font.
     */
    private final Font menuFont = (new JMenu()).getFont();
    /**
     * Find-in-page state. lastSearch is the text of the last successful find and lastPos is the
     * document offset just past that match. highlight is the tag returned by the Highlighter for
     * the current match. resetSearchField clears all three each time the results are re-rendered.
     */
    private String lastSearch;
    private int lastPos;
    private Object highlight;

    /**
     * Stays null when the JXSearchField constructor throws IllegalArgumentException in
     * addSearchField. renderSampleResults checks for null before toggling the field's visibility.
     */
    private JXSearchField searchField;
    private final JScrollPane resultsScrollPane;

    protected AttributeQueryMenu attributeQueryMenu;
    protected PhenotypeQueryMenu phenotypeQueryMenu;
    protected CancerTypeQueryMenu cancerTypeQueryMenu;

    private final MultiselectionBox sampleTypeCbx = new MultiselectionBox.Menu("Sample Type");
    private final MultiselectionBox testTypeCbx = new MultiselectionBox.Menu("Test Type");
    /**
     * Holds the test-type and sample-type properties. Selecting test types narrows the sample
     * types offered; testTypeListener pushes that narrowed list into sampleTypeCbx.
     */
    private final SampleTypeSelection sampleTypeSelection = new SampleTypeSelection();
    private final MultiselectionBox workflowBox = new MultiselectionBox.Menu("Workflow");
    private final MultiselectionBox processingTypeBox = new MultiselectionBox.Menu("Processing Type");
    protected final MultiselectionBox statusCbx = new MultiselectionBox.Menu("Status");

    private final Icon userIcon = UIResources.loadIcon("user.png");

    /**
     * Tracks uploads in progress. doDelete refuses any sample whose name appears in
     * uploadsInProgress, and the upload dialogs receive this manager.
     */
    public final UploadManager uploadManager = new UploadManager();

    private final JPanel topPanel = new JPanel(new MigLayout("", ""));

    /**
     * samplePager reports a 1-based page number, which its pageChanged override turns into the
     * 0-based pageOffset. resultsPerPage (20) is the page size sent to the search. totalResults
     * holds the names of every match across all pages; it sets the pager's line count and is the
     * list perform applies bulk actions to.
     */
    private final UpdateableLineCountPageControl samplePager;
    private int pageStart = 0;
    private final int resultsPerPage = 20;
    private final int pageSize = 10;
    private int pageOffset;
    private List<String> totalResults = new ArrayList<>();

    private JTextField queryField;
    private JLabel resultsStatusField = new JLabel();
    private JLabel detailsLink = new JLabel();
    private JLabel initialWarning = new JLabel();
    /**
     * Built in handleSampleSearchResult from the displayed range and the query text, e.g.
     * "Aggregate 1-20 of 45 brca".
     */
    private String aggregateViewTitle;

    /**
     * Both are taken once, at construction, from the logged-in user and used for every later
     * search and sample load.
     */
    private final DomainQueryClient domainQueryClient = NexusUser.user().domainQueryClient();
    private final Project currentProject = NexusUser.user().systemProject();

    private LinkLabelsAccessor linkLabelsAccessor;
    private RegionSymbolTracksByBuild regionSymbolTracksByBuild;
    private final HPOAccessor hpoAccessor;

    private AccessConnectivityPreferences accessPrefs;

    /**
     * A license warning appears when 1 to 30 days remain; see checkExpirationWarning.
     */
    private final int EXPIRE_WARNING_DAYS = 30;

    /**
     * Supplies the sort criteria for each search. It also receives queryAction, so changing the
     * sort re-runs the search from the first page.
     */
    private final SampleQueryResultsSortUI sampleQueryResultSortUI = new SampleQueryResultsSortUI();

    // swing resources
    private JLabel loadButton = new JLabel("Samples");

    /**
     * These actions are created in addSampleWidget, and checkActions dereferences all of them.
     * addSampleWidget therefore has to run before any checkActions call. The constructor ensures
     * this by calling it before updateSampleTypes, whose use step calls checkActions.
     */
    private Action deleteAction;
    private Action processAction;
    private Action exportSearchResultsAction;
    private Action exportDetailedEventsAction;
    private Action exportJsonAction;
    private Action duplicateAction;
    private Action resetAction;

    private Action uploadAction;
    private Action uploadDescriptorsAction;
    private Action uploadAttributesAction;

    private JMenu uploadMenu;
    private JMenu exportMenu;

    /**
     * Remembers the sample type last chosen in either LoadSamplesDialog, so the next upload dialog
     * opens preset to it.
     */
    private SampleTypeModel loadingSampleType; // for convenience when switching between progress message and upload dialog

    /**
     * Cache of workflow-stage properties keyed by stage name. updateWorkflow reuses the same
     * property object, with its selected flag, each time it rebuilds the stage list for new sample
     * types.
     */
    final private Map<String, NamedProperty<Boolean>> workflowProps = new HashMap<>();
    /**
     * The processing-type properties currently shown, in menu order. updateSampleData converts
     * this list to an array to build the processing-type filter.
     */
    final private List<NamedProperty> processingTypeProps = new ArrayList<>();

    /**
     * The five fixed sample statuses, all unselected at start. Depending on whether the status box
     * is enabled, updateSampleData reads them either by selection or by name only.
     */
    private final NamedProperty<Boolean>[] statusProps = new NamedProperty[]{
            new NamedProperty<>(DNASampleData.LOADING(), false),
            new NamedProperty<>(DNASampleData.UNPROCESSED(), false),
            new NamedProperty<>(DNASampleData.PENDING(), false),
            new NamedProperty<>(DNASampleData.PROCESSED(), false),
            new NamedProperty<>(DNASampleData.ERROR(), false),
    };

    /**
     * The tooltip on the user icon shows the logged-in user's name. A click opens the menu built
     * in addUserWidget.
     */
    private final JLabel changePasswordButton = new JLabel(userIcon) {{
        setToolTipText(NexusUser.user().name());
        setFocusable(false);
    }};

    /**
     * Changing the test types replaces the sample-type choices with the narrowed list, then
     * reapplies the sample types, which also clears the results.
     */
    private final Property.Listener<Boolean> testTypeListener = new Property.Listener<Boolean>() {
        public void onChange(Boolean oldValue, Boolean newValue) {
            sampleTypeCbx.setProperties(sampleTypeSelection.getSampleTypeProps());
            setSampleTypes();
        }
    };

    /**
     * Fires when any sample-type property toggles. updateSampleTypes attaches it to each new
     * sample-type property.
     */
    private final Property.Listener<Boolean> sampleTypeListener = new Property.Listener<Boolean>() {
        public void onChange(Boolean oldValue, Boolean newValue) {
            setSampleTypes();
        }
    };

    /**
     * A stage toggle clears the results, then recomputes whether the status filter is enabled,
     * because that depends on which stages are selected.
     */
    final Property.Listener<Boolean> workflowListener = new Property.Listener<Boolean>() {
        public void onChange(Boolean oldValue, Boolean newValue) {
            listener.actionPerformed(null);
            updateStatus();
        }
    };

    /**
     * Every filter change ends here. Results are cleared rather than searched again, so the user
     * has to run the query to see results under the new filters.
     */
    final ActionListener listener = new ActionListener() {
        public void actionPerformed(ActionEvent event) {
            clearSampleResults();
        }
    };

    /**
     * Processing-type toggles only clear the results; they do not affect whether the status box is
     * enabled.
     */
    final Property.Listener<Boolean> processingTypeListener = new Property.Listener<Boolean>() {
        public void onChange(Boolean oldValue, Boolean newValue) {
            listener.actionPerformed(null);
        }
    };

    // applies the selected sample types, or all sample types when none is selected
    private void setSampleTypes() {
        List<SampleTypeModel> sampleTypeModels = sampleTypeSelection.getSampleTypeModels();
        List<SampleTypeModel> selectedSampleTypes = sampleTypeSelection.getSelectedSampleTypes(sampleTypeModels);
        setSampleTypes(selectedSampleTypes.isEmpty() ? sampleTypeModels : selectedSampleTypes);
        // The workflow, processing-type and attribute choices may have changed, so the old results
        // are cleared.
        listener.actionPerformed(null);
    }

    public NewHomePanel(
            LinkLabelsAccessor linkLabelsAccessor,
            RegionSymbolTracksByBuild regionSymbolTracksByBuild,
            HPOAccessor hpoAccessor) {

        super(new BorderLayout());

        // detailsLink is the "Multi-Sample View" link that handleSampleSearchResult shows once a
        // search finds at least one sample.
        detailsLink.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                showAggregateView();
            }
        });

        detailsLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // resultsPanel and the instance initializer block that sets it up have already run here.
        // Java runs field initializers and instance blocks after super() and before the rest of
        // the constructor body.
        resultsScrollPane = makeScrollPane(resultsPanel);

        topPanel.setOpaque(false);
        resultsStatusField.setFont(new DefaultFont(Font.PLAIN, 11));
        resultsStatusField.setForeground(new Color(128, 128, 128));
        initialWarning.setFont(new DefaultFont(Font.PLAIN, 11));
        initialWarning.setForeground(new Color(200, 10, 10));


        loadButton.setFont(menuFont);

        attributeQueryMenu = new AttributeQueryMenu(menuFont);
        phenotypeQueryMenu = new PhenotypeQueryMenu(menuFont);
        cancerTypeQueryMenu = new CancerTypeQueryMenu(menuFont);

        attributeQueryMenu.addAttributeQueryChangeListener(new AttributeQueryMenu.AttributeQueryChangeListener() {
            public void attributeQueryChanged() {
                updateQueryToolTip();
            }
        });

        // Both choice lists start from no sample types. The workflow list still gets its two fixed
        // stages, while the processing-type box starts empty and disabled.
        updateWorkflow(Collections.<SampleTypeModel>emptyList());
        updateProcessingType(Collections.<SampleTypeModel>emptyList());
        statusCbx.setProperties(statusProps);

        // Widgets are added to topPanel in the left-to-right order they appear. The "push"
        // constraint on the processing-type box sends the search field and the two menu widgets to
        // the right.
        add(topPanel, BorderLayout.NORTH);
        topPanel.add(wrap(testTypeCbx), "align left");
        topPanel.add(wrap(sampleTypeCbx), "align left");
        attributeQueryMenu.setBackground(Color.white);
        topPanel.add(wrap(attributeQueryMenu), "align left");
        phenotypeQueryMenu.setBackground(Color.white);
        topPanel.add(wrap(phenotypeQueryMenu), "align left");
        cancerTypeQueryMenu.setBackground(Color.white);
        topPanel.add(wrap(cancerTypeQueryMenu), "align left");
        topPanel.add(wrap(workflowBox), "align left");
        topPanel.add(wrap(statusCbx), "align left");
        topPanel.add(wrap(processingTypeBox), "align left, push");

        // addSampleWidget also creates the Action fields that checkActions needs, so it must run
        // before updateSampleTypes below.
        addSearchField();
        addSampleWidget(topPanel);
        addUserWidget(topPanel);
        setBackground(Color.white);

        JPanel center = new JPanel(new BorderLayout());
        center.setOpaque(false);
        add(center, BorderLayout.CENTER);
        center.add(createQueryPanel(), BorderLayout.NORTH);
        center.add(resultsScrollPane, BorderLayout.CENTER);

        JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        p.setBackground(Color.WHITE);
        // getCurrentPage is 1-based, so page 3 gives pageOffset 2. The search runs with reset
        // false so it keeps that offset and does not recount the pager.
        samplePager = new UpdateableLineCountPageControl() {
            protected void pageChanged() {
                NewHomePanel.this.pageOffset = getCurrentPage() - 1;
                updateSampleData(false, false);
            }
        };
        p.add(samplePager.getPagingPane());
        center.add(p, BorderLayout.SOUTH);

        // Loads the sample-type names in the background. Its use step applies them and enables
        // actions, so the filter menus fill in after the panel is shown.
        updateSampleTypes();

        // The test-type listener is registered before testTypeCbx receives its properties, so the
        // first test-type toggle already narrows the sample types.
        sampleTypeSelection.setTestTypeListener(testTypeListener);
        testTypeCbx.setProperties(sampleTypeSelection.getTestTypeProps());

        this.linkLabelsAccessor = linkLabelsAccessor;
        this.regionSymbolTracksByBuild = regionSymbolTracksByBuild;
        // The phenotype menu needs the HPO accessor before updatePhenotypes can build its tree.
        // The same accessor is kept in hpoAccessor for dialogs, rendering and exports.
        phenotypeQueryMenu.setHpoAccessor(hpoAccessor);
        phenotypeQueryMenu.updatePhenotypes();
        accessPrefs = AccessBrowse.getAccessPrefs();
        this.hpoAccessor = hpoAccessor;
    }

    private void addSearchField() {
        // If the search field cannot be constructed, searchField stays null and find-in-page is
        // simply not offered.
        try {
            searchField = new JXSearchField();
        }
        catch (IllegalArgumentException exception) {
            return;
        }

        // Hidden until there are results; renderSampleResults shows it only when the current page
        // has samples.
        searchField.setVisible(false);
        searchField.setFont(new DefaultFont(Font.PLAIN, 11));
        searchField.setColumns(20);
        searchField.setLayoutStyle(JXSearchField.LayoutStyle.MAC);

        final Color highlightColor = Color.YELLOW;
        final Highlighter.HighlightPainter highlighter = new DefaultHighlighter.DefaultHighlightPainter(highlightColor);

        ActionListener act;

        // Searches the result text case-insensitively for the literal typed text (Pattern.quote).
        // Finding the same text again continues from lastPos, so repeated finds step through the
        // matches. Example: "abc" found at offset 100 sets lastPos to 103, and the next find
        // starts at 103.
        searchField.setFindAction(act = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                String text = searchField.getText();
                Pattern regex = Pattern.compile(Pattern.quote(text), Pattern.CASE_INSENSITIVE);

                int startPos = text.equals(lastSearch) ? lastPos : 0;
                int pos = resultsPanel.getSearchable().search(regex, startPos);

                if (pos >= 0) {
                    try {
                        // Only one match is highlighted at a time; the previous highlight is
                        // removed before the new one is added.
                        if (highlight != null) {
                            resultsPanel.getHighlighter().removeHighlight(highlight);
                        }

                        // Collapses the selection to the match start, so the caret moves there
                        // without selecting text.
                        resultsPanel.select(pos, pos);
                        highlight = resultsPanel.getHighlighter().addHighlight(pos, pos + searchField.getText().length(), highlighter);
                        lastPos = pos + text.length();
                        lastSearch = text;
                        Scrolling.centerVertically(resultsPanel, resultsPanel.modelToView(pos), true);
                    } catch (BadLocationException e) {
                    }
                } else {
                    // After a miss both values are reset. The next find therefore fails the
                    // text.equals(null) test and starts again from offset 0, wrapping to the top.
                    lastPos = -1;
                    lastSearch = null;
                }
            }
        });

        searchField.addActionListener(act);
        // INSTANT mode fires the find action on every keystroke, not only on Enter.
        searchField.setSearchMode(JXSearchField.SearchMode.INSTANT);
        topPanel.add(searchField, "align right");
    }

    public void onSelect() {
        refreshSampleView();
    }

    public void onAdminChange() {
        checkActions();
    }

    /**
     * A boolean filter property for one attribute value. The label serves as both the display name
     * and the value. getQuery renders the pair as a factor clause: attribute Sex with label Female
     * gives factor:"Sex"="Female". Quotes inside the two strings are not escaped.
     */
    static class AttributeProperty extends NamedProperty<Boolean> {
        public final String attribute;
        public final String label;

        AttributeProperty(String attribute, String label) {
            super(label, false);
            this.attribute = attribute;
            this.label = label;
        }

        public String getDescription() {
            return attribute + " = " + label;
        }

        public String getQuery() {
            return getQuery(attribute, label);
        }

        public static String getQuery(String attribute, String label) {
            return "factor:" + '"' + attribute + '"' + "=" + '"' + label + '"';
        }
    }

    /**
     * Applies a sample-type list. It refills currentSampleTypes in place, so the list object other
     * code holds stays the same, rebuilds the workflow and processing-type choices from it, and
     * reloads the attribute, phenotype and cancer-type menus.
     */
    private void setSampleTypes(List<SampleTypeModel> stms) {
        currentSampleTypes.clear();
        currentSampleTypes.addAll(stms);
        updateWorkflow(stms);
        updateProcessingType(stms);
        attributeQueryMenu.updateFromSampleTypes(stms);
        phenotypeQueryMenu.loadPhenotypeTree();
        cancerTypeQueryMenu.loadCancerTrees();
    }

    // returns names of selected stages
    protected String[] getSelectedStages() {
        // Reads the stage properties currently shown (stageProps), not the whole workflowProps
        // cache, which also keeps stages no longer offered. The capacity argument is only a size
        // hint. The result is empty until updateWorkflow has run.
        ArrayList<String> selected = new ArrayList<>(workflowProps.size());
        if (stageProps != null) {
            for (NamedProperty<Boolean> prop : stageProps) {
                if (prop.get()) {
                    selected.add(prop.getName());
                }
            }
        }
        return selected.toArray(new String[0]);
    }

    /**
     * Cache of processing-type properties keyed by setting name, so a selection survives
     * updateProcessingType rebuilds.
     */
    final Map<String, NamedProperty<Boolean>> processingTypePropMap = new HashMap<>();

    /**
     * Returns the cached property for a setting name, creating an unselected one on first use.
     */
    NamedProperty<Boolean> getProcessingTypeNamedProperty(String processingType) {
        String name = processingType;
        NamedProperty<Boolean> result = processingTypePropMap.get(name);
        if (result == null) {
            result = new NamedProperty<>(name, false);
            processingTypePropMap.put(name, result);
        }
        return result;
    }

    public void updateProcessingTypes() {
        updateProcessingType(currentSampleTypes);
    }

    /**
     * Builds the processing-type menu from the union of settings over all given sample types. A
     * null entry contributes nothing. Duplicates are dropped by exact, case-sensitive match, then
     * the list is sorted case-insensitively. Example: settings {x, Y} and {y, x} give x, Y, y,
     * since the stable sort keeps Y ahead of y.
     */
    void updateProcessingType(List<SampleTypeModel> stms) {
        List<String> allTypes = new ArrayList<>();
        Set<String> dup = new HashSet<>();
        for (SampleTypeModel stm : stms) {
            String[] types = stm == null ? new String[]{} : getAvailableSettings(stm);
            for (String x : types)
                if (dup.add(x))
                    allTypes.add(x);
        }
        Collections.sort(allTypes, String.CASE_INSENSITIVE_ORDER);

        NamedProperty<Boolean>[] typeProps = new NamedProperty[allTypes.size()];
        for (int i = 0; i < typeProps.length; i++) {
            typeProps[i] = getProcessingTypeNamedProperty(allTypes.get(i));
            // Each rebuild re-registers processingTypeListener on the (possibly cached) property,
            // using the weak-listener registration NamedProperty provides.
            typeProps[i].addWeakListener(processingTypeListener);
        }
        MultiselectionBox box = processingTypeBox;
        box.setProperties(typeProps);
        // The box is disabled when none of the sample types has any settings.
        box.setEnabled(typeProps.length > 0);
        processingTypeProps.clear();
        for (NamedProperty p : typeProps) {
            processingTypeProps.add(p);
        }
    }

    /**
     * Returns the cached stage property for a name, creating an unselected one on first use.
     */
    NamedProperty<Boolean> getWorkflowNamedProperty(String name) {
        NamedProperty<Boolean> result = workflowProps.get(name);
        if (result == null) {
            result = new NamedProperty<>(name, false);
            workflowProps.put(name, result);
        }
        return result;
    }

    /**
     * The stage properties in menu order, replaced on each updateWorkflow call. getSelectedStages
     * and updateSampleData read this array.
     */
    NamedProperty<Boolean>[] stageProps;

    /**
     * The stage list always starts with the unreviewed stage and ends with the locked stage. Both
     * are seeded into dup, so a sample type that also lists them does not add them twice. Example:
     * stages [Review, LOCKED, Final] give [UNREVIEWED_STAGE, Review, Final, LOCKED].
     */
    void updateWorkflow(List<SampleTypeModel> stms) {
        List<String> allStages = new ArrayList<>();
        allStages.add(WorkflowStagePanel.UNREVIEWED_STAGE);
        Set<String> dup = new HashSet<>();
        dup.add(WorkflowStagePanel.UNREVIEWED_STAGE);
        dup.add(WorkflowStagePanel.LOCKED);
        for (SampleTypeModel stm : stms) {
            String[] workflowStages = stm == null ? new String[]{} : stm.getWorkflowStages();
            for (String x : workflowStages)
                if (dup.add(x))
                    allStages.add(x);
        }
        allStages.add(WorkflowStagePanel.LOCKED);

        stageProps = new NamedProperty[allStages.size()];
        for (int i = 0; i < stageProps.length; i++) {
            stageProps[i] = getWorkflowNamedProperty(allStages.get(i));
            stageProps[i].addWeakListener(workflowListener);
        }
        MultiselectionBox box = workflowBox;
        box.setProperties(stageProps);
        // With the two fixed stages the list always has at least two entries, so the box is always
        // enabled here.
        box.setEnabled(stageProps.length > 0);
        // The rebuilt list may no longer include a previously selected stage, so the status box's
        // enabled state is recomputed.
        updateStatus();
    }

    // status filter is only enabled when no stage or the not-reviewed stage is selected
    void updateStatus() {
        if (statusCbx == null) {
            return;
        }
        boolean enableStatus = false;
        String[] stages = getSelectedStages();
        // No selected stage enables the status filter. Otherwise it is enabled only if one
        // selected stage is the not-reviewed stage. When it is disabled, updateSampleData switches
        // to getProcessedQuery for the status part of the search.
        if (stages.length == 0) {
            enableStatus = true;
        } else {
            for (String stage : stages) {
                if (stage.equals(WorkflowStage.NOT_REVIEWED())) {
                    enableStatus = true;
                    break;
                }
            }
        }
        statusCbx.setEnabled(enableStatus);
    }

    /**
     * Called by the Logout menu item; the returned flag is not used there.
     */
    protected abstract boolean performLogout();

    void addUserWidget(JComponent container) {

        final Icon arrow = UIResources.loadIcon("PopupMenuDownArrow.png");
        final JLabel arrowDisplay = new JLabel(arrow);
        arrowDisplay.setBorder(new EmptyBorder(0, 0, 1, 0));
        arrowDisplay.setFont(menuFont);

        final JPopupMenu toolMenu = new JPopupMenu();
        // A one-element array so the anonymous listeners can change the flag. A press clears it
        // and opens the menu. Re-enabling is deferred with invokeLater until after the menu hides,
        // so the press that dismisses the open menu finds the flag still false and does not reopen
        // it.
        final boolean[] popupTriggerEnabled = {true};

        MouseListener click = new MouseAdapter() {
            public void mousePressed(MouseEvent mouseEvent) {
                if (popupTriggerEnabled[0]) {
                    popupTriggerEnabled[0] = false;
                    // These offsets place the menu just below and slightly left of the user icon.
                    toolMenu.show(changePasswordButton, -20, 28);
                }
            }
        };
        toolMenu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        popupTriggerEnabled[0] = true;
                    }
                });
            }

            public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        popupTriggerEnabled[0] = true;
                    }
                });
            }
        });

        arrowDisplay.addMouseListener(click);
        JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        p.setBackground(Color.WHITE);
        changePasswordButton.setFont(menuFont);
        p.add(changePasswordButton);
        p.add(arrowDisplay);
        container.add(p, "align right");

        changePasswordButton.addMouseListener(click);
        toolMenu.add(new AbstractAction("Change Password...") {
            public void actionPerformed(ActionEvent actionEvent) {
                changePassword();
            }
        });

        toolMenu.add(new AbstractAction("Preferences...") {
            public void actionPerformed(ActionEvent actionEvent) {
                userPreferences();
            }
        });

        toolMenu.add(new AbstractAction("Logout") {
            public void actionPerformed(ActionEvent actionEvent) {
                performLogout();
            }
        });
    }

    /**
     * Nothing happens when showDialog returns true, which the code treats as cancel. The password
     * is changed before relogin, so if updatePassword throws, relogin is never reached. Relogin
     * then uses the new password.
     */
    void changePassword() {
        ChangePasswordDialog dialog = new ChangePasswordDialog(SwingUtilities.getWindowAncestor(this));
        boolean canceled = dialog.showDialog();
        if (!canceled) {
            String userName = NexusUser.user().name();
            String currentPassword = dialog.getCurrentPassword();
            String newPassword = dialog.getNewPassword();
            NexusUser.user().updatePassword(currentPassword, newPassword);
            relogin(userName, newPassword);
        }
    }

    /**
     * Opens the font-preference editor; its homepage font size is read by getFontSize on the next
     * render.
     */
    void userPreferences() {
        Window w = SwingUtilities.getWindowAncestor(this);
        UserFontPreferences uip = new UserFontPreferences(w);
        uip.manageUserPreferences();
    }

    // does nothing unless overridden
    protected void relogin(String userName, String password) {
    }

    /**
     * Loads the sample-type names off the event thread, then on the event thread rebuilds their
     * properties, keeping earlier selections. Each new name is matched against the old properties
     * by a linear scan. Names that no longer exist disappear. A selected name whose model is not
     * loaded is left out of the applied list. If no loaded type is selected, every type from the
     * selection object is applied.
     */
    void updateSampleTypes() {
        new BdProgresslessWorker<Boolean>() {
            String[] sts = new String[0];

            protected Boolean build() {
                sts = SampleType.listNames(NexusUser.user().systemDataStore());
                return true;
            }

            protected void use(Boolean unusedValue) {
                NamedProperty<Boolean>[] props = sampleTypeSelection.getSampleTypeProps();
                NamedProperty<Boolean>[] allSampleTypeProps = new NamedProperty[sts.length];
                List<SampleTypeModel> selectedStms = new ArrayList<>();
                for (int i = 0; i < sts.length; i++) {
                    // is it already selected?
                    NamedProperty<Boolean> prop = null;
                    for (int j = 0; j < props.length; j++) {
                        if (props[j].getName().equals(sts[i])) {
                            prop = props[j];
                            break;
                        }
                    }
                    SampleTypeModel st = SampleTypeModel.getLoadedSampleType(sts[i]);
                    // A fresh property is created each time and copies the old selected state,
                    // e.g. "TypeA" selected before stays selected after a reload.
                    NamedProperty<Boolean> newProp = new NamedProperty<>(sts[i], prop != null ? prop.get() : Boolean.valueOf(false));
                    if (newProp.get() && st != null) {
                        selectedStms.add(st);
                    }
                    allSampleTypeProps[i] = newProp;
                    newProp.addWeakListener(sampleTypeListener);
                }
                sampleTypeSelection.setAllSampleTypeProps(allSampleTypeProps);
                sampleTypeCbx.setProperties(sampleTypeSelection.getSampleTypeProps());
                setSampleTypes(
                        selectedStms.isEmpty() ? sampleTypeSelection.getSampleTypeModels() : selectedStms);
                // Upload permissions may have changed, and this is the first checkActions call
                // after construction.
                checkActions();
            }
        }.start();
    }

    /**
     * Shows an empty page. setSamples also disables the bulk actions, because currentSamples
     * becomes empty. The pager is recounted to zero lines, and the status text and Multi-Sample
     * View link are cleared.
     */
    void clearSampleResults() {
        setSamples(Collections.<Sample>emptyList(), true);
        totalResults.clear();
        updatePages(true);
        resultsStatusField.setText("");
        detailsLink.setVisible(false);
    }

    /**
     * Puts a component in its own white MigLayout panel so each filter menu keeps its preferred
     * size in topPanel.
     */
    JPanel wrap(JComponent comp) {
        JPanel wrapper = new JPanel(new MigLayout());
        wrapper.setBackground(Color.WHITE);
        wrapper.add(comp);
        return wrapper;
    }

    /**
     * Only a reset recounts the pager. A page turn keeps the line count from the last reset.
     */
    private void updatePages(boolean reset) {
        if (reset) {
            samplePager.updateLineCount(totalResults.size());
        }
    }

    /**
     * Removes both borders so the scroll pane blends into the white page.
     */
    JScrollPane makeScrollPane(JComponent comp) {
        JScrollPane sp = new JScrollPane(comp);
        sp.setViewportBorder(null);
        sp.setBorder(BorderFactory.createEmptyBorder());
        return sp;
    }

    /**
     * The tooltip shows the trimmed query text. It is refreshed on every edit and whenever the
     * attribute query changes.
     */
    void updateQueryToolTip() {
        queryField.setToolTipText(getQueryString());
    }

    private JPanel createQueryPanel() {
        JPanel queryPanel = new JPanel();
        queryPanel.setBackground(Color.white);
        queryPanel.setBorder(new EmptyBorder(30, 0, 0, 0));
        queryPanel.setLayout(new BorderLayout());
        ImageIcon logo = UIResources.loadIcon("via_logo.png");
        queryPanel.add(new JLabel(logo), BorderLayout.NORTH);

        queryField = new JTextField();
        UIUtil.makeUndoable(queryField);
        queryField.setFont(new DefaultFont(Font.PLAIN, 14));
        queryField.setColumns(45);
        // Every document change only refreshes the tooltip; checkCloseButton does nothing else.
        queryField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                checkCloseButton();
            }

            public void removeUpdate(DocumentEvent e) {
                checkCloseButton();
            }

            public void changedUpdate(DocumentEvent e) {
                checkCloseButton();
            }

            void checkCloseButton() {
                updateQueryToolTip();
            }
        });

        JPanel footer = new JPanel(new MigLayout("center"));
        footer.setBackground(Color.white);
        // Running a query clears the status text and the license warning, then searches with reset
        // true, so the page offset goes to 0 and the pager is recounted.
        final Action queryAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                resultsStatusField.setText("");
                dismissInitialWarningEffect();
                updateSampleData(true, false);
            }
        };
        queryField.addActionListener(queryAction);
        sampleQueryResultSortUI.setQueryAction(queryAction);
        footer.add(queryField);

        final JLabel searchIconLabel = new JLabel(searchIcon);
        searchIconLabel.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                searchIconLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            public void mouseExited(MouseEvent e) {
                searchIconLabel.setCursor(Cursor.getDefaultCursor());
            }

            public void mouseClicked(MouseEvent e) {
                // Clicking the magnifier icon runs the same action as pressing Enter in the field.
                queryAction.actionPerformed(null);
            }
        });
        footer.add(searchIconLabel, "wrap");

        JPanel p = new JPanel(new MigLayout());
        footer.add(p, "growx");
        p.setBackground(Color.white);
        p.add(resultsStatusField);
        p.add(detailsLink, "gapleft 5");
        p.add(initialWarning, "gapleft 5, pushx");

        JLabel resultsSortKeyLabel = new JLabel("Sort By:");
        resultsSortKeyLabel.setHorizontalAlignment(JLabel.CENTER);
        resultsSortKeyLabel.setFont(new DefaultFont(Font.PLAIN, 11));
        resultsSortKeyLabel.setOpaque(false);
        p.add(resultsSortKeyLabel);
        p.add(sampleQueryResultSortUI.getSelectionCombo());
        p.add(sampleQueryResultSortUI.getOrderDirectionArrow());

        queryPanel.add(footer, BorderLayout.SOUTH);
        queryPanel.add(footer, BorderLayout.SOUTH);
        queryPanel.setBackground(Color.white);
        // Deferred until after the panel is realised, so the request reaches a displayable field.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                queryField.requestFocus();
            }
        });
        checkExpirationWarning();
        return queryPanel;
    }

    /**
     * A negative value gives no warning and 0 gives "expired". From 1 up to EXPIRE_WARNING_DAYS
     * the text names the days, e.g. 12 gives "in 12 days" and 1 gives "today". More than 30 days
     * gives no warning.
     */
    private void checkExpirationWarning() {
        int daysTilExpired = LicenseInfo.instance().getDaysTilExpired();
        if (daysTilExpired >= 0) {
            if (daysTilExpired == 0) {
                setInitialWarningEffect("Your license has expired.");
            } else if (daysTilExpired <= EXPIRE_WARNING_DAYS) {
                setInitialWarningEffect("Your license will expire "
                        + (daysTilExpired == 1 ? "today." : "in " + daysTilExpired + " days."));
            }
        }
    }

    /**
     * invokeLater lets this be called from any thread while the label is still changed on the
     * event thread.
     */
    private void setInitialWarningEffect(final String msg) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                initialWarning.setText(msg);
            }
        });
    }

    private void dismissInitialWarningEffect() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                initialWarning.setText("");
            }
        });
    }

    public Project getProject() {
        return currentProject;
    }

    private String getQueryString() {
        return queryField.getText().trim();
    }

    // only the processed status counts as included
    private Pair<Set<String>, Set<String>> getProcessedQuery(NamedProperty<Boolean>[] namedPropertCollection) {
        // Selection state is ignored here; names are split only. With the five statuses this
        // returns included {PROCESSED} and excluded the other four. If the array had no PROCESSED
        // entry the sets would swap, giving all names included and none excluded.
        Set<String> included = new HashSet<>();
        Set<String> excluded = new HashSet<>();
        for (NamedProperty<Boolean> namedProperty : namedPropertCollection) {
            if (namedProperty.getName().equals(DNASampleData.PROCESSED())) {
                included.add(namedProperty.getName());
            } else {
                excluded.add(namedProperty.getName());
            }
        }
        if (included.isEmpty()) {
            return new Pair<>(excluded, included);
        }
        return new Pair<>(included, excluded);
    }

    /**
     * Splits properties into selected names (first) and unselected names (second). When nothing is
     * selected the pair is swapped, so every name is included and nothing is excluded, meaning no
     * restriction. Example: [A on, B, C] gives ({A}, {B, C}); with none selected it gives ({A, B,
     * C}, {}).
     */
    private Pair<Set<String>, Set<String>> getAttributesForQuery(NamedProperty<Boolean>[] namedPropertCollection) {
        Set<String> included = new HashSet<>();
        Set<String> excluded = new HashSet<>();
        for (NamedProperty<Boolean> namedProperty : namedPropertCollection) {
            if (namedProperty.get()) {
                included.add(namedProperty.getName());
            } else {
                excluded.add(namedProperty.getName());
            }
        }
        if (included.isEmpty()) {
            return new Pair<>(excluded, included);
        }
        return new Pair<>(included, excluded);
    }

    private boolean isAnyAttributeSelected(NamedProperty<Boolean>... namedPropertCollection) {
        for (NamedProperty<Boolean> namedProperty : namedPropertCollection) {
            if (namedProperty.get()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A search runs when there is at least one sample type to search. It also runs with zero types
     * as long as no test type is selected. A selected test type with no matching sample types
     * yields an empty result without a search.
     */
    private boolean shouldRunSampleSearch(int selectedSampleTypesOrAllAvailable, boolean noTestTypeSelected) {
        return selectedSampleTypesOrAllAvailable != 0 || noTestTypeSelected;
    }

    /**
     * All filter state is read here on the event thread into locals and the builder. The
     * background search therefore never reads the Swing widgets. reset sends the search back to
     * the first page.
     */
    protected void updateSampleData(boolean reset, boolean refresh) {
        if (reset) {
            this.pageOffset = 0;
        }
        String query = getQueryString();
        String[] sampleTypes = sampleTypeSelection.getSelectedSampleTypeNames(currentSampleTypes);
        // The stage filter is sent only when at least one stage is selected; otherwise two empty
        // sets are passed.
        Pair<Set<String>, Set<String>> stages = getSelectedStages().length > 0
                ? getAttributesForQuery(stageProps)
                : Pair.create(Collections.<String>emptySet(), Collections.<String>emptySet());
        Pair<Set<String>, Set<String>> selectedProcessingTypes = getAttributesForQuery(processingTypeProps.toArray(new NamedProperty[0]));
        // When any processing type is checked, samples that have no processing type are also
        // excluded.
        boolean excludeSamplesWithoutProcessingType = isAnyAttributeSelected(processingTypeProps.toArray(new NamedProperty[0]));
        // If the status box is enabled the user's status selection applies. If it is disabled
        // because some other stage was chosen, the name-only processed split is used instead.
        Pair<Set<String>, Set<String>> selectedStatus = statusCbx.isEnabled()
                ? getAttributesForQuery(statusProps)
                : getProcessedQuery(statusProps);
        String attributeQueryString = attributeQueryMenu.getQuery();
        String phenotypeQueryString = phenotypeQueryMenu.getQuery();
        String cancerTypeQueryString = cancerTypeQueryMenu.getQuery();
        HashMap<String, String> sampleTypeBuildMap = new HashMap<>();
        // Maps each selected sample-type name to its genome build for the search.
        for (String st : sampleTypes) {
            sampleTypeBuildMap.put(st, SampleTypeModel.getSampleType(st).getBuild());
        }
        int resultsPerPage = this.resultsPerPage;
        int pageOffset = this.pageOffset;
        if (shouldRunSampleSearch(sampleTypes.length, !sampleTypeSelection.isAnyTestTypeSelected())) {
            SampleSearch sampleSearch = new SampleSearchBuilder(currentProject, sampleTypeBuildMap)
                    .setPageOffset(pageOffset)
                    .setResultsPerPage(resultsPerPage)
                    .setQuery(query)
                    .setStages(stages)
                    .setProcessingTypes(selectedProcessingTypes)
                    .setStatus(selectedStatus)
                    .setAttributeQuery(attributeQueryString)
                    .setPhenotypeQuery(phenotypeQueryString)
                    .setCancerTypeQuery(cancerTypeQueryString)
                    .setExcludeSamplesWithoutProcessingType(excludeSamplesWithoutProcessingType)
                    .setQueryCriteria(sampleQueryResultSortUI.getSampleSortCriteria())
                    .create();
            startSampleSearch(reset, refresh, sampleSearch);
        } else {
            // Shows an empty page as "0 results (0.00 seconds)" without starting a worker.
            handleSampleSearchResult(new SampleSearch.Result(0, 0, Collections.emptyList(), Collections.emptyList()), 0.0, reset);
        }
    }

    /**
     * Each search takes a new serial number, and only the newest one may show its result. Example:
     * searches 5 and 6 start, then 5 finishes after 6; its id 5 no longer equals serialNum 6, so
     * its result is dropped.
     */
    private void startSampleSearch(final boolean reset, final boolean refresh, final SampleSearch sampleSearch) {
        final long start = System.currentTimeMillis();
        final int id = ++serialNum;
        BdSwingxWorker<SampleSearch.Result, Object> worker = new BdSwingxWorker<SampleSearch.Result, Object>(this, true) {
            SampleSearch.Result samples;

            protected SampleSearch.Result compute(ProgressDone progress) {
                return samples = sampleSearch.retrieveProjectSamples(pool);
            }

            // A refresh passes no window to the worker instead of the default one supplied by
            // super.
            protected Window getWindow() {
                return refresh ? null : super.getWindow();
            }

            // A cancelled search still goes through use with a null result, which use ignores.
            protected void finishUp(boolean cancelled) {
                if (cancelled) {
                    samples = null;
                }
                use(samples);
            }

            void use(SampleSearch.Result result) {
                // ignore results of searches that were superseded by a newer one
                if (id != NewHomePanel.this.serialNum || result == null) {
                    return;
                }
                long end = System.currentTimeMillis();
                // Milliseconds become seconds, e.g. 1530 ms shows as 1.53 seconds.
                double elapsed = end - start;
                elapsed /= 1000.0;
                handleSampleSearchResult(result, elapsed, reset);
            }
        };
        worker.start(false);
    }

    /**
     * Shows a 1-based range. Example: pageOffset 2, 20 per page and 45 matches give start 41 and
     * end min(60, 45) = 45, shown as "41-45 of 45". totalResults is replaced with every matching
     * name so paging and bulk actions use this search.
     */
    private void handleSampleSearchResult(SampleSearch.Result result, double elapsed, boolean reset) {
        int start = result.pageOffset * result.resultsPerPage + 1;
        int total = result.totalResults.size();
        int end1 = Math.min(start + result.resultsPerPage - 1, total);
        totalResults = result.totalResults;
        if (total == 0) {
            resultsStatusField.setText(String.format("0 results (%.2f seconds)", elapsed));
            detailsLink.setText("");
            detailsLink.setVisible(false);
        } else {
            resultsStatusField.setText(String.format("%d-%d of %d (%.2f seconds)", start, end1, total, elapsed));
            // The link style includes the user's homepage font size, so it scales with the result
            // list.
            detailsLink.setText("<html><a href='' style='font-family:Calibri; " + getFontSize()
                    + "color:#365f91;font-weight:bold;'>Multi-Sample View</a></html>");
            detailsLink.setVisible(true);
            String q = queryField.getText().trim();
            aggregateViewTitle = "Aggregate " + String.format("%d-%d of %d", start, end1, total) + (q.length() == 0 ? "" : " " + q);
        }
        setSamples(result.samples, reset);
    }

    /**
     * Re-reads the attributes first so isProcessed reflects the store. Processing is requested
     * only for an unprocessed sample in a project that has an owner, and it runs as that owner.
     * Errors are joined into one message dialog, and the view is refreshed in every case.
     */
    private void reProcessSample(final Sample sample) {
        final Project currentProject = this.currentProject;
        BdProgresslessWorker<List<String>> worker = new BdProgresslessWorker<List<String>>() {
            protected List<String> build() {
                sample.dnaData().retrieveAttributes();
                if (!sample.dnaData().isProcessed()) {
                    Option<String> projOwner = currentProject.owner();
                    if (!projOwner.isEmpty()) {
                        List<String> r = DNASampleData.process(currentProject, currentProject.owner().get(), Collections.singletonList(sample));
                        if (!r.isEmpty()) {
                            return r;
                        }
                    }
                }
                return Collections.emptyList();
            }

            protected void use(List<String> errors) {
                if (errors.size() > 0) {
                    JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(NewHomePanel.this), StringUtil.concatenate(errors, " "), "Reprocess Sample", JOptionPane.ERROR_MESSAGE);
                }
                refreshSampleView();
            }
        };
        worker.start();
    }

    /**
     * The order matters: actions are enabled from the new list before the HTML is rebuilt from it.
     */
    void setSamples(List<Sample> samples, boolean reset) {
        currentSamples = samples;
        checkActions();
        renderSampleResults(currentSamples, reset);
    }

    /**
     * Bulk actions need a permission and at least one sample on the current page, even though they
     * act on every match. Upload of data and batch descriptors depends only on the upload
     * permission. Attribute upload is also open to users who may process samples.
     */
    void checkActions() {
        deleteAction.setEnabled(NexusMainFrame.canDeleteSamples() && currentSamples.size() > 0);
        duplicateAction.setEnabled(NexusMainFrame.canProcessSamples() && currentSamples.size() > 0);
        resetAction.setEnabled(NexusMainFrame.canProcessSamples() && currentSamples.size() > 0);
        exportSearchResultsAction.setEnabled(currentSamples.size() > 0);
        exportDetailedEventsAction.setEnabled(currentSamples.size() > 0);
        exportJsonAction.setEnabled(currentSamples.size() > 0);
        processAction.setEnabled(NexusMainFrame.canProcessSamples() && currentSamples.size() > 0);
        boolean canUploadSamples = NexusMainFrame.canUploadSamples();
        uploadAttributesAction.setEnabled(canUploadSamples || NexusMainFrame.canProcessSamples());
        uploadAction.setEnabled(canUploadSamples);
        uploadDescriptorsAction.setEnabled(canUploadSamples);
    }

    /**
     * Re-runs the search without reset, keeping the page and scroll position. Nothing happens when
     * no samples are shown.
     */
    void refreshSampleView() {
        if (currentSamples.size() > 0) {
            updateSampleData(false, true);
        }
    }

    /**
     * Read-only HTML view of the results whose tooltips come from image ids. Icons such as the
     * lock carry text like "locked by ..." in their id attribute, and that text becomes the
     * tooltip.
     */
    final JXEditorPane resultsPanel = new JXEditorPane() {
      // Walk the element tree to find an img element and use its id as the tooltip text.

      String visit(Element e) {
        // Depth-first search: the first img element with an id, either this element or any
        // descendant, wins.
        if (e.getName().equals("img")) {
          AttributeSet attrs = e.getAttributes();
          String href = (String) attrs.getAttribute(HTML.Attribute.ID);
          if (href != null) {
            return href;
          }
        }
        if (!e.isLeaf()) {
          for (int i = 0; i < e.getElementCount(); i++) {
            String r = visit(e.getElement(i));
            if (r != null) {
              return r;
            }
          }
        }
        return null;
      }

      public String getToolTipText(MouseEvent evt) {
        String text = null;
        // viewToModel turns the mouse point into a document offset. The character element at that
        // offset is searched, and the default tooltip is used when no image id is found.
        int pos = viewToModel(evt.getPoint());
        if (pos >= 0) {
          HTMLDocument hdoc = (HTMLDocument) getDocument();
          Element e = hdoc.getCharacterElement(pos);

          text = visit(e);
        }
        if (text == null) {
          return super.getToolTipText(evt);
        }
        return text;
      }

    }

    ;

    final HyperlinkSecondaryClickAdapter sampleLinkContextMenuListener;
    SingleDetailEventsExporter singleExport;
    HyperlinkListener linkActivateListener;

    {
        // Registering with the ToolTipManager makes Swing call the getToolTipText override above
        // while the mouse moves.
        ToolTipManager.sharedInstance().registerComponent(resultsPanel);
        resultsPanel.setContentType("text/html");
        resultsPanel.setEditable(false);
        resultsPanel.setFont(new DefaultFont(Font.PLAIN, 12));

        // Right-clicking a sample link loads that sample off the event thread and then shows a
        // context menu. Links with other schemes are ignored.
        sampleLinkContextMenuListener = new HyperlinkSecondaryClickAdapter(new HyperlinkSecondaryClickAdapter.Listener() {
            public void hyperlinkSecondaryClick(final MouseEvent mouseEvent, Element element, URI uri, String href) {
                if (!uri.getScheme().equals("sample")) {
                    return;
                }
                final String sampleName = uri.getSchemeSpecificPart();
                new BdSwingxWorker<Sample, Object>(false) {

                    Option<Tuple2<String, String>> stageInfo;

                    protected Sample compute(ProgressDone progr) {
                        Sample result = getSample(sampleName);
                        stageInfo = result.isStagedBySomebody();
                        return result;
                    }

                    protected void finishUp(boolean cancelled) {
                        final Sample sample = bdGet();
                        JPopupMenu popup = new JPopupMenu();
                        Action openAction = new AbstractAction("Review...") {
                            public void actionPerformed(ActionEvent e) {
                                showSampleDetails(sample, CallDetails.CallType.SNP, null, true);
                            }
                        };

                        Action deleteAction = new AbstractAction("Delete...") {
                            public void actionPerformed(ActionEvent e) {
                                doDelete(Collections.singletonList(sample));
                            }
                        };

                        Action processAction = new AbstractAction("Process...") {
                            public void actionPerformed(ActionEvent e) {
                                // Pending and locked samples are refused by throwing
                                // CompletionException with the reason before processing is
                                // requested.
                                if (sample.dnaData().isPending())
                                    throw new CompletionException("Sample has already been submitted for processing");
                                if (sample.isLocked())
                                    throw new CompletionException("Locked sample cannot be processed.");
                                requestProcessSamples(Collections.singletonList(sample));
                            }
                        };

                        Action duplicateAction = new AbstractAction("Duplicate...") {
                            public void actionPerformed(ActionEvent e) {
                                doDuplicateSamples(Collections.singletonList(sample));
                            }
                        };

                        Action resetAction = new AbstractAction("Reset...") {
                            public void actionPerformed(ActionEvent e) {
                                int result = warnBeforeReset();
                                if (result != JOptionPane.OK_OPTION)
                                    return;
                                doResetSamples(Collections.singletonList(sample));
                            }
                        };
                        SampleTypeModel st = SampleTypeModel.getLoadedSampleType(sample.sampleType());

                        JMenuItem open = new JMenuItem(openAction);
                        JMenuItem delete = new JMenuItem(deleteAction);
                        // Each item is enabled only with the matching permission. Process,
                        // duplicate and reset are also disabled for external (imported) sample
                        // types.
                        deleteAction.setEnabled(NexusMainFrame.canDeleteSamples());
                        processAction.setEnabled(NexusMainFrame.canProcessSamples() && !st.isExternal());
                        duplicateAction.setEnabled(NexusMainFrame.canProcessSamples() && !st.isExternal());
                        resetAction.setEnabled(NexusMainFrame.canProcessSamples() && !st.isExternal());
                        JMenuItem process = new JMenuItem(processAction);
                        popup.add(open);
                        popup.add(process);
                        // BAM upload is offered only to users who may process, and only for NGS,
                        // OGM or OGM-only sample classes. It is added only if the action reports
                        // itself enabled. A successful upload closes the sample's tab and
                        // refreshes the list.
                        if (NexusMainFrame.canProcessSamples() && (st.isNGSSampleClass() || st.isOgmSampleClass() || st.isOgmOnlySampleClass())) {
                            Action bamUploadAction = new BAMUploadAction(sample, currentProject, NexusUser.user().name(), NexusUser.hostAddress(), NewHomePanel.this) {
                                protected void finished(boolean success) {
                                    if (success) {
                                        closeSampleTab(sample);
                                        refreshSampleView();
                                    }
                                }
                            };
                            if (bamUploadAction.isEnabled())
                                popup.add(bamUploadAction);
                        }

                        popup.add(new JSeparator());
                        popup.add(delete);
                        popup.add(duplicateAction);
                        popup.add(resetAction);

                        popup.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
                    }
                }.start(false);
            }
        });

        singleExport = new SingleDetailEventsExporter(NewHomePanel.this, NewHomePanel.this, currentProject);

        // Handles clicks on result links by URI scheme; only ACTIVATED events act. The link
        // description is parsed as a URI, and the scheme-specific part carries the decoded sample
        // name or the sampleType-NUL-name path. Unknown schemes do nothing.
        linkActivateListener = new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent hyperlinkEvent) {
                if (hyperlinkEvent.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
                    return;
                }
                URI uri;
                try {
                    uri = new URI(hyperlinkEvent.getDescription());
                } catch (URISyntaxException urise) {
                    throw new RuntimeException(urise);
                }
                String uriScheme = uri.getScheme();
                if (uriScheme.equals("sample")) {
                    // Ctrl-click opens the sample tab in the background without selecting it
                    // (selectTab is the negation).
                    final boolean isCtrlDown = SystemUtil.isControlDown(hyperlinkEvent.getInputEvent());
                    final String sampleName = uri.getSchemeSpecificPart();
                    new BdSwingxWorker<Sample, Object>(false) {
                        protected Sample compute(ProgressDone progr) {
                            return getSample(sampleName);
                        }

                        protected void finishUp(boolean cancelled) {
                            showSampleDetails(bdGet(), CallDetails.CallType.SNP, null, !isCtrlDown);
                        }
                    }.start(false);
                } else if (uriScheme.equals("export")) {
                    singleExport.exportDetailedEvent(uri.getSchemeSpecificPart());
                } else if (uriScheme.equals("sampleType")) {
                    gotoSampleType(uri.getSchemeSpecificPart());
                } else if (uriScheme.equals("decisionTree")) {
                    gotoDecisionTree(uri.getSchemeSpecificPart());
                } else if (uriScheme.equals("processingType")) {
                    gotoProcessingType(uri.getSchemeSpecificPart());
                }  else if (uriScheme.equals("seqVarProcessingType")) {
                    gotoSeqVarProcessingType(uri.getSchemeSpecificPart());
                } else if (uriScheme.equals("HP")) {
                    HomePanelWebLinks.gotoPhenotype(uri.getSchemeSpecificPart());
                } else if (uriScheme.equals("PMID")) {
                    HomePanelWebLinks.goToPmId(uri.getSchemeSpecificPart());
                } else if (uriScheme.equals("info")) {
                    // Prefers the sample from an open tab, then the current page. If a drill-down
                    // window is already open, its info view is shown instead of building a new
                    // dialog.
                    final Sample sample = getCurrentSample(uri.getSchemeSpecificPart());
                    SampleDrillDownWindow w = getSampleReviewWindow(sample);
                    if (w != null) {
                        w.showInfo();
                        return;
                    } else { // not been opened, so create the static info panel
                        final SampleTypeModel st = SampleTypeModel.getLoadedSampleType(sample.sampleType());
                        final Project project = currentProject;
                        new BdSwingxWorker<SampleInfoParams, Void>(SwingUtilities.getWindowAncestor(NewHomePanel.this), false) {
                            protected SampleInfoParams compute(final ProgressDone progress) {
                                // Everything the info dialog needs is gathered in the background:
                                // privileges, processing-type info, a fresh copy of the sample,
                                // its organism and HRD regions.
                                List<Privilege> privileges = NexusUser.user().retrievePrivileges();
                                SampleReviewPrivilegesState lockEditPrivs = SampleReviewPrivilegesState.loadPrivs(NewHomePanel.this, privileges, currentProject, sample, st, NexusUser.user().name(), NexusUser.hostName());
                                ProcTypeInfo proc = ProcTypeInfo.create(sample);
                                Sample s = Sample.loadSample(currentProject.data(), sample.name());
                                // Marked finished here because the static info dialog loads no
                                // probes, unlike the drill-down view.
                                lockEditPrivs.setProbesFinished();
                                OrganismInfo organism = getOrganism(sample.dnaData().getOrganism(), sample.dnaData().getBuild(), st.getIncludeChrM());
                                HrdRegionsAndBreakpoints regionsAndBreakpoints = HrdRegionsAndBreakpoints.createHrdRegionsAndBreakpoints(s.dnaData().hrdData(),
                                        organism.chromosomeNames());
                                return new SampleInfoParams(lockEditPrivs, s, organism, proc, regionsAndBreakpoints);
                            }

                            protected void finishUp(boolean cancelled) {
                                final SampleInfoParams infoParams = bdGet();
                                final SampleReviewPrivilegesState lockEditPrivs = infoParams.getPrivilegesState();

                                final SampleInfo info = getSampleInfo(project, infoParams.getSample(), infoParams.getProrocTypeInfo(), infoParams.getHrdRegionsAndBreakpoints());
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        final Sample s = info.getSample();
                                        boolean shouldRefresh = false;
                                        shouldRefresh = SampleInfoPanel.showAsDialog(
                                                NewHomePanel.this,
                                                domainQueryClient,
                                                currentProject,
                                                hpoAccessor,
                                                linkLabelsAccessor.getMeanings(),
                                                infoParams.getOrgansim(),
                                                info,
                                                st,
                                                lockEditPrivs,
                                                isSampleTabOpen(s.name()), new Fun<Void, Void>() {
                                                    // Callback from the info dialog. If the listed
                                                    // sample is processed, the fresh copy is unstaged
                                                    // when staged and then passed to reProcessSample.
                                                    public Void eval(Void val) {
                                                        if (sample.dnaData().isProcessed()) {
                                                            if (s.isStaged()) {
                                                                project.unStageSample(s);
                                                            }
                                                            reProcessSample(s);
                                                        }
                                                        return null;
                                                    }
                                                });
                                        // The result list is re-run only when the dialog reports
                                        // that something changed.
                                        if (shouldRefresh)
                                            refreshSampleView();
                                    }
                                });
                            }
                        }.start(false);
                    }
                } else if (uriScheme.equals("oncProfile")) {
                    showOncProfile(uri);
                } else if (uriScheme.equals("https") || uriScheme.equals("http")) {
                    // Web links open in the external browser.
                    BrowserControl.displayURL(uri.toString());
                }
            }
        };

        // Both listeners are attached once here: the mouse listener handles secondary clicks on
        // links, and the hyperlink listener handles activation.
        resultsPanel.addMouseListener(sampleLinkContextMenuListener);
        resultsPanel.addHyperlinkListener(linkActivateListener);
    }

    /**
     * Carries the results of the info worker's background step to its finishUp on the event
     * thread. equals and hashCode compare all five fields by value and accept nulls. hashCode
     * starts at 1, multiplies by 59 for each field and adds 43 for a null field.
     */
    private static final class SampleInfoParams {

        private final SampleReviewPrivilegesState privilegesState;
        private final Sample sample;
        private final OrganismInfo organsim;
        private final ProcTypeInfo prorocTypeInfo;
        private final HrdRegionsAndBreakpoints hrdRegionsAndBreakpoints;

        public SampleInfoParams(SampleReviewPrivilegesState privilegesState, Sample sample, OrganismInfo organsim, ProcTypeInfo prorocTypeInfo, HrdRegionsAndBreakpoints hrdRegionsAndBreakpoints) {
            this.privilegesState = privilegesState;
            this.sample = sample;
            this.organsim = organsim;
            this.prorocTypeInfo = prorocTypeInfo;
            this.hrdRegionsAndBreakpoints = hrdRegionsAndBreakpoints;
        }

        public SampleReviewPrivilegesState getPrivilegesState() {
            return privilegesState;
        }

        public Sample getSample() {
            return sample;
        }

        public OrganismInfo getOrgansim() {
            return organsim;
        }

        public ProcTypeInfo getProrocTypeInfo() {
            return prorocTypeInfo;
        }

        public HrdRegionsAndBreakpoints getHrdRegionsAndBreakpoints() {
            return hrdRegionsAndBreakpoints;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof SampleInfoParams)) return false;
            final SampleInfoParams other = (SampleInfoParams) o;
            final Object this$privilegesState = this.getPrivilegesState();
            final Object other$privilegesState = other.getPrivilegesState();
            if (this$privilegesState == null ? other$privilegesState != null : !this$privilegesState.equals(other$privilegesState)) return false;
            final Object this$sample = this.getSample();
            final Object other$sample = other.getSample();
            if (this$sample == null ? other$sample != null : !this$sample.equals(other$sample)) return false;
            final Object this$organsim = this.getOrgansim();
            final Object other$organsim = other.getOrgansim();
            if (this$organsim == null ? other$organsim != null : !this$organsim.equals(other$organsim)) return false;
            final Object this$prorocTypeInfo = this.getProrocTypeInfo();
            final Object other$prorocTypeInfo = other.getProrocTypeInfo();
            if (this$prorocTypeInfo == null ? other$prorocTypeInfo != null : !this$prorocTypeInfo.equals(other$prorocTypeInfo))
                return false;
            final Object this$hrdRegionsAndBreakpoints = this.getHrdRegionsAndBreakpoints();
            final Object other$hrdRegionsAndBreakpoints = other.getHrdRegionsAndBreakpoints();
            if (this$hrdRegionsAndBreakpoints == null ? other$hrdRegionsAndBreakpoints != null : !this$hrdRegionsAndBreakpoints.equals(other$hrdRegionsAndBreakpoints))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $privilegesState = this.getPrivilegesState();
            result = result * PRIME + ($privilegesState == null ? 43 : $privilegesState.hashCode());
            final Object $sample = this.getSample();
            result = result * PRIME + ($sample == null ? 43 : $sample.hashCode());
            final Object $organsim = this.getOrgansim();
            result = result * PRIME + ($organsim == null ? 43 : $organsim.hashCode());
            final Object $prorocTypeInfo = this.getProrocTypeInfo();
            result = result * PRIME + ($prorocTypeInfo == null ? 43 : $prorocTypeInfo.hashCode());
            final Object $hrdRegionsAndBreakpoints = this.getHrdRegionsAndBreakpoints();
            result = result * PRIME + ($hrdRegionsAndBreakpoints == null ? 43 : $hrdRegionsAndBreakpoints.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "NewHomePanel.SampleInfoParams(privilegesState=" + this.getPrivilegesState() + ", sample=" + this.getSample() + ", organsim=" + this.getOrgansim() + ", prorocTypeInfo=" + this.getProrocTypeInfo() + ", hrdRegionsAndBreakpoints=" + this.getHrdRegionsAndBreakpoints() + ")";
        }
    }

    /**
     * Delegates to SampleInfoImpl; the project argument is not passed on.
     */
    private SampleInfo getSampleInfo(Project project, Sample sample, ProcTypeInfo typePair, HrdRegionsAndBreakpoints hrdRegionsAndBreakpoints) {
        return SampleInfoImpl.getSampleInfo(sample, typePair, hrdRegionsAndBreakpoints);
    }

    private Sample getCurrentSample(String sampleName) {
        // some samples open in tabs, then replaced by ones from load
        // prefer the open ones
        Sample o = getOpenSample(sampleName);
        if (o != null) {
            return o;
        }
        // Falls back to a linear scan of the current page by name and returns null if the sample
        // is on neither.
        for (Sample s : currentSamples) {
            if (sampleName.equals(s.name())) {
                return s;
            }
        }
        return null;
    }

    protected abstract Sample getOpenSample(String sampleName);

    /**
     * Loads a fresh copy from the project store and fetches its attributes, so status checks on it
     * see stored values.
     */
    private Sample getSample(String sampleName) {
        Sample result = Sample.loadSample(currentProject.data(), sampleName);
        result.dnaData().retrieveAttributes();
        return result;
    }

    // path is the sample type name and the setting name separated by "\0"
    void gotoProcessingType(String path) {
        // The path is split at the last NUL, e.g. "TypeA\0Default" gives type "TypeA" and setting
        // "Default". procTypeUri builds these paths with the separator always present.
        int hash = path.lastIndexOf("\0");
        String setting = path.substring(hash + 1);
        String st = path.substring(0, hash);
        gotoProcessingType(SampleTypeModel.getSampleType(st), setting);
    }

    /**
     * Same split as gotoProcessingType; the part after the last NUL is the decision-tree name
     * built by decisionTreeUri.
     */
    void gotoDecisionTree(String path) {
        int hash = path.lastIndexOf("\0");
        String ruleName = path.substring(hash + 1);
        String st = path.substring(0, hash);
        gotoDecisionTree(SampleTypeModel.getSampleType(st), ruleName);
    }
    
    /**
     * Same split again, for the path built by seqVarProcTypeUri.
     */
    private void gotoSeqVarProcessingType(String path) {
        int hash = path.lastIndexOf("\0");
        String setting = path.substring(hash + 1);
        String st = path.substring(0, hash);
        gotoSeqVarProcessingType(SampleTypeModel.getSampleType(st), setting);
    }

    abstract void gotoProcessingType(SampleTypeModel stm, String setting);

    abstract void gotoSampleType(SampleTypeModel stm);

    abstract void gotoDecisionTree(SampleTypeModel stm, String ruleName);
    
    abstract void gotoSeqVarProcessingType(SampleTypeModel stm, String setting);

    /**
     * Supplies the processing settings of a sample type; updateProcessingType takes the union of
     * these for its menu.
     */
    abstract String[] getAvailableSettings(SampleTypeModel stm);

    void gotoSampleType(String st) {
        gotoSampleType(SampleTypeModel.getSampleType(st));
    }

    /**
     * The three-argument URI constructor quotes characters that are not legal in a URI.
     * toASCIIString gives the escaped form used in the href, and getSchemeSpecificPart decodes it
     * on click. Example: sample type "My Type" becomes "sampleType:My%20Type".
     */
    private URI sampleTypeUri(Sample s) {
        String sampleTypeName = s.sampleType();
        try {
            return new URI("sampleType", sampleTypeName, null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    private URI decisionTreeUri(Sample s, String decisionTreeName) {
        String sampleTypeName = s.sampleType();
        // NUL joins type and tree name. It is percent-encoded in the href and restored when
        // gotoDecisionTree decodes the scheme-specific part.
        String sampleDtConcat = sampleTypeName + "\0" + decisionTreeName;
        try {
            return new URI("decisionTree", sampleDtConcat, null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Built for the info icon; the "info" branch of linkActivateListener resolves the name back to
     * a sample.
     */
    private URI infoUri(Sample s) {
        String sampleName = s.name();
        try {
            return new URI("info", sampleName, null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Built for the download icon of locked samples; the "export" branch passes the name to
     * singleExport.
     */
    private URI exportFileUri(Sample s) {
        String sampleName = s.name();
        try {
            return new URI("export", sampleName, null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The main link on each sample name. Left click opens its review tab and right click opens the
     * context menu.
     */
    private URI sampleUri(Sample s) {
        String sampleName = s.name();
        try {
            return new URI("sample", sampleName, null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sample type and processing setting are joined with NUL for gotoProcessingType to split
     * again.
     */
    private URI procTypeUri(Sample s) {
        String sampleTypeName = s.sampleType();
        String procType = s.dnaData().getAttributeValue(DNASampleData.PROCESSING_SETTING());
        String sampleTypeProcTypeConcat = sampleTypeName + "\0" + procType;
        try {
            return new URI("processingType", sampleTypeProcTypeConcat, null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Used only when the sample has SeqVar events and a non-empty setting name; see its caller in
     * renderSampleResults.
     */
    private URI seqVarProcTypeUri(Sample s) {
        String seqVarSettingName = s.dnaData().seqvarData().settingName().get();
        String concat = s.sampleType() + "\0" + seqVarSettingName;
        try {
            return new URI("seqVarProcessingType", concat, null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    private URI oncProfileUri(Sample s) {
        String sampleName = s.name();
        try {
            return new URI("oncProfile", sampleName, null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds the profile icon cell only for processed samples whose sample type has the ONCOLOGY
     * test type. A null sample type gives an empty string.
     */
    private String getOncProfileStrOrEmpty(Sample s, SampleTypeModel stm) {
        final boolean processed = s.dnaData().isProcessed();
        final SampleTestType type = stm == null ? null : stm.getTestType();
        if (processed && SampleTestType.ONCOLOGY == type) {
            String resName = oncProfIconURL.toString();
            return "<td>" + "<a style='color:#365f91;font-weight:bold;' href=\"" + oncProfileUri(s).toASCIIString() + "\">" +

                    "<img border='0' height=20 width=24 id='Oncology Profile' src='" + resName + "'/>" +

                    "</a>" + "</td>";
        }
        return "";
    }

    void renderSampleResults(List<Sample> samples, boolean reset) {
        // Captured before the document is replaced, so a non-reset render can scroll back to the
        // same place.
        final Point pos = resultsScrollPane.getViewport().getViewPosition();
        if (searchField != null) {
            searchField.setVisible(samples.size() > 0);
        }
        // The old match offsets and highlight refer to the document about to be replaced.
        resetSearchField();
        updatePages(reset);
        String result = "<html><head></head><body>";
        result += "<div><ol>";
        // Icon URLs come from the classpath and are used as img src values in the generated HTML.
        String infoUrl = infoIconURL.toString();
        String lockUrl = lockIconURL.toString();
        String circosUrl = circosIconURL.toString();
        String sampleNotesUrl = sampleNotesIconURL.toString();
        String editUrl = editIconURL.toString();
        for (Sample s : samples) {
            SampleTypeModel t = SampleTypeModel.getSampleType(s.sampleType());
            // An unknown sample type is logged and the sample is still listed; every later use of
            // t below is guarded.
            if (t == null) {
                System.err.println("invalid sample type in sample: " + s.name() + ": " + s.sampleType());
            }
            SampleDisplayInfo displayInfo = new SampleDisplayInfo(s, t, hpoAccessor);
            boolean isProcessed = s.dnaData().isProcessed();
            String editedBy = displayInfo.getEditedBy();
            CNEventClassificationModel[] classifications = t == null ? new CNEventClassificationModel[0] : t.getEventClassifications();
            String procType = s.dnaData().getAttributeValue(DNASampleData.PROCESSING_SETTING());
            String quality = s.dnaData().getAttributeValue(DNASampleData.QUALITY());
            Map<String, String> bamProcessingStats = JavaConversions.mapAsJavaMap(s.dnaData().bamData().processingStats());
            String capture = s.dnaData().getAttributeValue(DNASampleData.CAPTURE_BIAS());
            float percentDiscarded = s.dnaData().percentDiscarded();
            // The lock icon's id is the lock owner text. The resultsPanel tooltip code shows it,
            // and escaping keeps quotes in a name from breaking the attribute.
            String lockTd = displayInfo.isLocked()
                    ? "<td><img id='locked by " + escapeHtml(displayInfo.getLockedBy()) + "' border='0' src='" + lockUrl + "'/></td>"
                    : "";
            // The download link appears only for locked samples that have a locked export table.
            String downloadTd = displayInfo.isLocked() && displayInfo.hasLockedExport()
                    ? "<td><a href='" + exportFileUri(s).toASCIIString() + "'><img border='0' id='Detailed Events Table' src='" + sampleNotesUrl + "'></a></td>"
                    : "";
            String editTd = editedBy.isEmpty()
                    ? ""
                    : "<td><img border='0' id='currently edited by " + escapeHtml(editedBy) + "' src='" + editUrl + "'/></td>";
            String infoTd = "<td><a href=\"" + infoUri(s).toASCIIString() + "\"><img border='0' id='Sample Info' src='" + infoUrl + "'/></a></td>";
            Optional<String> jobpk = getOgmJobpk(s);
            String circosTd;
            // The Circos link appears only when Access support is on, the sample has an OGM job id
            // and the sample is processed.
            if (accessPrefs.isAccessSupport() && jobpk.isPresent() && s.dnaData().isProcessed()) {
                circosTd = "<td><a href=\"" + AccessBrowse.getCircosPlotURI(accessPrefs, jobpk.get()).toASCIIString()
                        + "\"><img border='0' id='Launch Access Circos plot' src='" + circosUrl + "'/></a></td>";
            } else {
                circosTd = "";
            }
            String stage = displayInfo.getStage();
            String stageTd = stage.isEmpty() ? "" : "<td color='#00b050'>" + escapeHtml(stage) + "</td>";
            result += "<li style='list-style-type:none'>";
            result += "<div style='font-family:Calibri; " + getFontSize() + "'>";
            String statusTd = "";
            String arrayStatusTd = "";
            String qualityTd = "";
            String pctNonusableTd = "";
            String pctInvalidTd = "";
            String pctMapqLt30Td = "";
            String pctBaseqLt30Td = "";
            String snpQualityTd = "";
            String discardedTd = "";
            String pctCNVTd = "";
            String captureTd = "";
            String pctAOHTd = "";
            String pctGLOHTd = "";
            String hrdLohTd = "";
            String hrdTaiTd = "";
            String hrdLstTd = "";
            // Status and QC cells are built only when the sample type is known, because the
            // thresholds come from it.
            if (t != null) {
                String statusMsg = displayInfo.getStatusMessage();
                statusTd = "<td valign='top'>" + i18nTranslate("Status") + ":</td><td><i>" + statusMsg + "</i></td>";
                String arrayStatus = displayInfo.getArrayStatus(statusMsg);
                arrayStatusTd = !arrayStatus.isEmpty()
                        ? "<td valign='top'>" + i18nTranslate("CNV Status") + ":</td><td><i>" + arrayStatus + "</i></td>"
                        : "";
                // The QC block is shown when there is an array status, or when the sample is
                // processed and has a quality value.
                if (!arrayStatusTd.isEmpty() || isProcessed && !"".equals(quality)) {
                    int decimalPlaces = 2;
                    if (bamProcessingStats != null) {
                        String totalReads = bamProcessingStats.get(BAMData.TOTAL_READS());
                        if (totalReads != null) {
                            // Read counts are stored as strings. Example: total 1,000,000 and
                            // usable 950,000 give 5.00 %Nonusable Reads, which is then checked
                            // against the sample type's warn and fail thresholds.
                            double total = Long.parseLong(totalReads);
                            String usableReads = bamProcessingStats.get(BAMData.USABLE_READS());
                            String invalidReads = bamProcessingStats.get(BAMData.INVALID_READS());
                            if (usableReads != null) {
                                double usable = Long.parseLong(usableReads);
                                double percentNonusable = 100.0 * (total - usable) / total;
                                String label = i18nTranslate("%Nonusable Reads") + ":";
                                double warn = t.getQcThreshold(SampleType.BAM_NONUSABLE_QC_WARN_THRESHOLD());
                                double fail = t.getQcThreshold(SampleType.BAM_NONUSABLE_QC_FAIL_THRESHOLD());
                                pctNonusableTd = makeValueWithThresholds(label, percentNonusable, 2, warn, fail);
                            }
                            if (invalidReads != null) {
                                double invalid = Long.parseLong(invalidReads);
                                String label = i18nTranslate("%Invalid Reads") + ":";
                                double warn = t.getQcThreshold(SampleType.BAM_INVALID_QC_WARN_THRESHOLD());
                                double fail = t.getQcThreshold(SampleType.BAM_INVALID_QC_FAIL_THRESHOLD());
                                pctInvalidTd = makeValueWithThresholds(label, 100.0 * invalid / total, 2, warn, fail);
                            }
                        }
                        String qcMapqLt30 = bamProcessingStats.get(BAMData.QC_MAPQ_LT_30());
                        String qcMapqTotal = bamProcessingStats.get(BAMData.QC_MAPQ_TOTAL());
                        if (qcMapqLt30 != null && qcMapqTotal != null) {
                            double lt30 = Long.parseLong(qcMapqLt30);
                            double total = Long.parseLong(qcMapqTotal);
                            // Percentages are computed only when the denominator is positive.
                            if (total > 0.0) {
                                String label = i18nTranslate("%Low Quality Reads") + ":";
                                double warn = t.getQcThreshold(SampleType.BAM_MAPQ_QC_WARN_THRESHOLD());
                                double fail = t.getQcThreshold(SampleType.BAM_MAPQ_QC_FAIL_THRESHOLD());
                                pctMapqLt30Td = makeValueWithThresholds(label, 100.0 * lt30 / total, 2, warn, fail);
                            }
                        }
                        String qcBaseqLt30 = bamProcessingStats.get(BAMData.QC_BASEQ_LT_30());
                        String qcBaseqTotal = bamProcessingStats.get(BAMData.QC_BASEQ_TOTAL());
                        if (qcBaseqLt30 != null && qcBaseqTotal != null) {
                            double lt30 = Long.parseLong(qcBaseqLt30);
                            double total = Long.parseLong(qcBaseqTotal);
                            if (total > 0.0) {
                                String label = i18nTranslate("%Low Quality Bases") + ":";
                                double warn = t.getQcThreshold(SampleType.BAM_BASEQ_QC_WARN_THRESHOLD());
                                double fail = t.getQcThreshold(SampleType.BAM_BASEQ_QC_FAIL_THRESHOLD());
                                pctBaseqLt30Td = makeValueWithThresholds(label, 100.0 * lt30 / total, 2, warn, fail);
                            }
                        }
                    }
                    if (!capture.isEmpty()) {
                        // The value is rounded to 2 places before the test but displayed from the
                        // raw value with %.2f. Example: 0.996 rounds to 1.00, gets the yellow
                        // background and shows as "1.00"; -0.994 rounds to -0.99 and is not
                        // highlighted.
                        double c = Math.round(Double.parseDouble(capture) * Math.pow(10.0, decimalPlaces)) / Math.pow(10.0, decimalPlaces);
                        boolean captureFail = Math.abs(c) >= 1.0;
                        String captureColor = captureFail ? " bgcolor='#ffff60'" : "";
                        captureTd = makeTd(i18nTranslate("Capture Bias") + ":",
                                String.format("%." + decimalPlaces + "f", Double.parseDouble(capture)), captureColor);
                    }
                    HRDData hrdData = s.dnaData().hrdData();
                    // The "#" pattern prints whole numbers using DecimalFormat's half-even
                    // rounding, so 42.5 prints "42" and 43.5 prints "44".
                    DecimalFormat hrdScoreFormat = new DecimalFormat("#");
                    double percentGLOH = hrdData.percentGLOH();
                    // NaN marks a missing HRD value, and that cell is left out.
                    if (!Double.isNaN(percentGLOH)) {
                        pctGLOHTd = makeTd("%gLOH:", String.format("%.3f", percentGLOH), "");
                    }
                    double hrdLohScore = hrdData.lohData().score();
                    if (!Double.isNaN(hrdLohScore)) {
                        hrdLohTd = makeTd("HRD-LOH:", hrdScoreFormat.format(hrdLohScore), "");
                    }
                    double taiScore = hrdData.taiData().score();
                    if (!Double.isNaN(taiScore)) {
                        hrdTaiTd = makeTd("TAI:", hrdScoreFormat.format(taiScore), "");
                    }
                    double lstScore = hrdData.lstData().score();
                    if (!Double.isNaN(lstScore)) {
                        hrdLstTd = makeTd("LST:", hrdScoreFormat.format(lstScore), "");
                    }
                    // CN quality, BAF quality and %Discarded are skipped for OGM VCF copy-number
                    // sample types.
                    if (!t.isOgmVcfCn()) {
                        double qcWarn = t.getQcThreshold(SampleType.QC_WARN_THRESHOLD());
                        double qcFail = t.getQcThreshold(SampleType.QC_FAIL_THRESHOLD());
                        if (!"".equals(quality)) {
                            qualityTd = makeValueWithThresholds("CN Quality:", Double.parseDouble(quality), 5, qcWarn, qcFail);
                        }
                        // A missing SNP quality defaults to "-1" and fails the >= 0 test, so no
                        // cell appears.
                        double snpQuality = Double.parseDouble(s.dnaData().getAttributeVal(DNASampleData.SNP_QUALITY(), "-1"));
                        if (snpQuality >= 0.0) {
                            double warn = t.getQcThreshold(SampleType.SNP_QC_WARN_THRESHOLD());
                            double fail = t.getQcThreshold(SampleType.SNP_QC_FAIL_THRESHOLD());
                            snpQualityTd = makeValueWithThresholds("BAF Quality:", snpQuality, 5, warn, fail);
                        }
                        // %Discarded is not shown for external (imported) sample types.
                        if (!t.isExternal()) {
                            discardedTd = makeTd(i18nTranslate("%Discarded") + ":", String.format("%.5f", percentDiscarded), "");
                        }
                    }
                }
                // %CNV and %AOH use -1 as the missing default and are hidden when negative. %AOH
                // at or above Sample.PRCT_AOH_TRHESHOLD gets a yellow background.
                if (!arrayStatusTd.isEmpty() || isProcessed) {
                    float percentCNV = Float.parseFloat(s.dnaData().getAttributeVal(DNASampleData.PERCENT_CNV(), "-1"));
                    if (percentCNV >= 0.0F) {
                        pctCNVTd = makeTd(i18nTranslate("%CNV") + ":", String.format("%.5f", percentCNV), "");
                    }
                    float percentAOH = Float.parseFloat(s.dnaData().getAttributeVal(DNASampleData.PERCENT_AOH(), "-1"));
                    if (percentAOH >= 0.0F) {
                        String aohColor = percentAOH >= Sample.PRCT_AOH_TRHESHOLD() ? " bgcolor='#ffff60'" : "";
                        pctAOHTd = makeTd(i18nTranslate("%AOH") + ":", String.format("%.3f", percentAOH), aohColor);
                    }
                }
            }
            // Header cell order: lock, download, edit, linked display name, info, Circos, oncology
            // profile, then stage. Each optional cell is an empty string when it does not apply.
            result += "<h3><table style=" + getFontSize() + "><tr>" + lockTd + downloadTd + editTd
                    + "<td><a style='color:#365f91;font-weight:bold;' href=\"" + sampleUri(s).toASCIIString() + "\">"
                    + escapeHtml(displayInfo.getDisplayName()) + "</a></td>" + infoTd + circosTd + getOncProfileStrOrEmpty(s, t)
                    + stageTd;
            result += "</tr></table></h3>";
            // With an array status, the plain status gets its own row and the array-status row
            // carries the CNV, AOH and HRD cells. Otherwise the status row carries them.
            if (arrayStatusTd.isEmpty()) {
                result += renderStatusQualityTd(statusTd, pctCNVTd, pctAOHTd, pctGLOHTd, hrdLohTd, hrdTaiTd, hrdLstTd);
            } else {
                result += renderStatusQualityTd(statusTd);
                result += renderStatusQualityTd(arrayStatusTd, pctCNVTd, pctAOHTd, pctGLOHTd, hrdLohTd, hrdTaiTd, hrdLstTd);
            }
            // renderStatusQualityTd leaves out rows whose cells are all empty, so no empty tables
            // appear.
            result += renderStatusQualityTd(qualityTd, snpQualityTd, discardedTd);
            result += renderStatusQualityTd(pctNonusableTd, pctInvalidTd, pctMapqLt30Td, pctBaseqLt30Td, captureTd);
            result += "<table style=" + getFontSize() + "><tr>";
            result += "<td>" + i18nTranslate("Sample Type") + ":</td><td color='lightGray'><a style='color:#365f91;font-weight:bold;' href=\""
                    + sampleTypeUri(s).toASCIIString() + "\">   " + escapeHtml(s.sampleType()) + "</a></td>";
            String dataType = s.dnaData().getAttributeValue(DNASampleData.DATATYPE());
            if (!dataType.isEmpty()) {
                result += "<td>Data Type:</td>";
                result += escapeHtml(dataType);
                String dataTypeVersion = s.dnaData().getAttributeValue(DNASampleData.DATA_TYPE_VERSION());
                if (!dataTypeVersion.isEmpty()) {
                    result += " Version " + escapeHtml(dataTypeVersion);
                }
            }
            if (!"".equals(procType)) {
                result += "<td>" + i18nTranslate("Processing Type") + ":</td>";
                result += "<td color='lightGray'><a style='color:#365f91;font-weight:bold;' href=\""
                        + procTypeUri(s).toASCIIString() + "\">" + escapeHtml(procType) + "</a></td>";
            } else {
                result += "<td></td>";
            }
            String arrayDT = s.dnaData().getArrayDecisionTreeName();
            String seqVarDT = s.dnaData().seqvarData().getSeqVarDecisionTreeName();
            // When array and SeqVar data share the same non-empty decision tree, it is shown once
            // under the neutral label "Auto pre-classification" and the SeqVar tree cell is
            // suppressed below.
            boolean sameDT = s.hasArrayData() && s.hasSeqVarData() && arrayDT.equals(seqVarDT) && !arrayDT.equals("");
            String preClassificationName = sameDT ? "Auto pre-classification" : "CNV Auto pre-classification";
            if (!"".equals(arrayDT) && s.hasArrayData()) {
                result += "<td>" + i18nTranslate(preClassificationName) + ":</td><td><a style='color:#365f91;font-weight:bold;' href=\""
                        + decisionTreeUri(s, arrayDT).toASCIIString() + "\">" + escapeHtml(arrayDT) + "</a><td>";
            }
            String diploidRegions = s.dnaData().getAttributeValue(DNASampleData.DIPLOID_REGIONS());
            if (!"".equals(diploidRegions)) {
                result += "<td>" + i18nTranslate("Diploid Regions") + ":</td><td>" + escapeHtml(diploidRegions) + "</td>";
            }
            result += "</tr></table>";
            if (s.dnaData().seqvarData().exists()) {
                result += "<table style=" + getFontSize() + "><tr>";
                result += "<td>" + i18nTranslate("SeqVar Status") + ":</td><td><i>" + displayInfo.getSeqVarStatus() + "</i></td>";
                if (displayInfo.getHasSeqvarEvents()) {
                    String seqVarSettingName = s.dnaData().seqvarData().settingName().get();
                    if (!"".equals(seqVarSettingName)) {
                        result += "<td>" + i18nTranslate("SeqVar Processing Type") + ":</td>";
                        SampleTypeModel stModel = SampleTypeModel.getLoadedSampleType(s.sampleType());
                        // External sample types show the SeqVar setting as plain text, without a
                        // link to its settings page.
                        if (stModel != null && stModel.isExternal()) {
                            result += "<td>" + escapeHtml(seqVarSettingName) + "</td>";
                        } else {
                            result += "<td color='lightGray'><a style='color:#365f91;font-weight:bold;' href=\""
                                    + seqVarProcTypeUri(s).toASCIIString() + "\">" + escapeHtml(seqVarSettingName) + "</a></td>";
                        }
                    }
                    if (seqVarDT != null && !seqVarDT.isEmpty() && !sameDT) {
                        result += "<td>" + i18nTranslate("SeqVar Auto pre-classification") + ":</td>";
                        result += "<td><a style='color:#365f91;font-weight:bold;' href=\""
                                + decisionTreeUri(s, seqVarDT).toASCIIString() + "\">" + escapeHtml(seqVarDT) + "</a><td>";
                    }
                }
                result += "</tr></table>";
            }
            if (s.dnaData().svData().exists()) {
                result += "<table style=" + getFontSize() + "><tr>";
                result += "<td>" + i18nTranslate("SV Status") + ":</td><td><i>" + displayInfo.getSvStatus() + "</i></td>";
                result += "</tr></table>";
            }
            // renderFactors returns an empty string when the sample has no visible factors.
            result += renderFactors(s, t, displayInfo);
            if (t != null) {
                // One line per processing event, with the user name escaped and the date as
                // supplied by SampleDisplayInfo.
                List<SampleDisplayInfo.ProcessingInfo> infos = displayInfo.getProcessingInfos();
                for (SampleDisplayInfo.ProcessingInfo info : infos) {
                    result += "<table><tr style=" + getFontSize() + "><td>" + info.prefix + "<i>" + escapeHtml(info.user)
                            + "</i> " + info.date + "</td></tr></table>";
                }
            }
            if (isProcessed) {
                // classification summary: one column per classification plus unclassified
                result += "<div style='float:right'><table cellspacing='1'  style=" + getFontSize() + "'><tr>";
                new HashMap<>();
                Map<String, Integer> summary = displayInfo.getClassificationSummary();
                boolean ENABLE_FILTER = false;
                for (CNEventClassificationModel ent : classifications) {
                    result += "<td  align='center'>" + escapeHtml(ent.name()) + "</td>";
                }
                result += "<td  align='center'>Unclassified</td>";
                result += "</tr><tr>";
                for (CNEventClassificationModel ent : classifications) {
                    Integer value = summary.get(ent.name());
                    Color color = ent.color();
                    Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
                    // A classification with no count shows "0" in black on white. Otherwise the
                    // cell takes the classification colour, and ColorUtil picks the text colour;
                    // only white maps to "white", anything else to "black".
                    Color col = value == null ? Color.BLACK : ColorUtil.foregroundColor(color);
                    result += td(value == null ? "0" : value.toString(), "center",
                            col == Color.WHITE ? "white" : "black", value == null ? "white" : formatColor(ent.color()));
                }
                String col = "black";
                Integer value = summary.get("");
                result += td(value == null ? "0" : value.toString(), "center", "black", "white");
                result += "</tr></table></div>";
            }
            result += "</div>";
            result += "</li>";
        }
        result += "</ol></div></body></html>";
        // setText replaces the whole document, which is why the find state was reset above.
        resultsPanel.setText(result);
        // A new search puts the caret at the top. A refresh restores the old viewport position
        // after layout, via invokeLater.
        if (reset) {
            resultsPanel.select(0, 0);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    resultsScrollPane.getViewport().setViewPosition(pos);
                }
            });
        }
    }

    /**
     * Rounds first, then compares the rounded value. A threshold of 0 or less disables that check,
     * and fail (red) wins over warn (yellow). Example: 12.346 with 2 places becomes 12.35, which
     * is yellow against warn 10 and fail 20; 25.0 would be red.
     */
    private String makeValueWithThresholds (String name, double value, int decimalPlaces, double warnThreshold, double failThreshold) {
        double roundedVal = Math.round(value * Math.pow(10, decimalPlaces))/Math.pow(10, decimalPlaces);
        boolean isFail = (failThreshold > 0) && (roundedVal >= failThreshold);
        boolean isWarn = (warnThreshold > 0) && (roundedVal >= warnThreshold);
        String color = isFail? " bgcolor='#ff2020'" :
                        (isWarn? " bgcolor='#ffff60'" : "");
        return makeTd(name, String.format("%." + decimalPlaces + "f", roundedVal), color);
    }

    /**
     * Joins the cells into a single-row table and returns "" when every cell is empty.
     */
    private String renderStatusQualityTd (String... tds) {
        String combined = String.join("", tds);
        if (!combined.isEmpty()) {
            return
                "<table style=" + getFontSize() + ">" +
                "<tr>" +
                combined +
                "</tr>" +
            "</table>";
        }

        return "";
    }

    /**
     * Escapes the five HTML-special characters and passes null through as null. Example: "a<b &
     * 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A label cell followed by a value cell. color is either empty or a bgcolor attribute that
     * begins with a space.
     */
    private String makeTd (String label, String valueLabel, String color){
        return "<td>" + label + "</td>" +
                "<td" + color + ">" + valueLabel + "</td>" + "</td>";
    }

    /**
     * Returns the size in single quotes for use as a style attribute value. It is read from the
     * preference on every call, so a changed font size applies on the next render.
     */
    private String getFontSize () {
        return "'font-size: " + UserPreferences.getHomepageFontPref() + "pt; '";
    }

    /**
     * Lists the factors that are visible on the home page and have non-blank values, skipping the
     * display-name factor. Values of at most 160 characters that are not web-linked go five
     * label/value pairs per row. Longer or web-linked values each get their own full row
     * afterwards.
     */
    private String renderFactors (Sample s, SampleTypeModel t, SampleDisplayInfo displayInfo) {
        int rowsAdded = 0;
        String result =
                "<table style=" + getFontSize() + "font-weight:bold;'>" +
                       "<tr>";
        if (t != null) {
            List<String> factorsWithLongValues = new ArrayList<>(4);
            int row = -5;
            for (String facName : t.getFactorNames()) {
                //note: display name is displayed in the title, and is not relevant as an attribute
                if (!facName.equals(SampleTypeModel.DISPLAY_NAME_FACTOR)) {
                    String facValue = s.factorValue(facName);
                    if (facValue != null && facValue.trim().length() > 0) {
                        if(t.getFactorHomeVisibility(facName)) {
                            rowsAdded ++;
                            if (facValue.length() <= 160 && !HomePanelWebLinks.isWebLinkedFactor(facName)) {
                                // row starts at -5, so the first five factors (row -5 to -1) stay
                                // on the first row. The sixth sees row 0 and starts a new row, and
                                // the eleventh sees row 5 and starts another.
                                boolean newRow = (row >= 0) && (row % 5 == 0);
                                row++;
                                if (newRow)
                                    result += "</tr><tr>";
                                result += "<td valign='top'>" + escapeHtml(I18nSampleAttributeLabels.translate(facName)) + ":" + "</td><td valign='top'>" + "<i>" + escapeHtml(I18nSampleAttributeLabels.translate(facValue)) + "</i>" + "</td>";
                            } else {
                                factorsWithLongValues.add(facName);
                            }
                        }
                    }
                }
            }

            for (String factorName : factorsWithLongValues) {
                String longValue = s.factorValue(factorName);
                // Phenotypes and references are rendered as links by HomePanelWebLinks; every
                // other long value is escaped text.
                if (factorName.equals(Sample.PHENOTYPES())) {
                    longValue = HomePanelWebLinks.renderPhenotypes(displayInfo.getPhenotypeInfos(longValue));
                } else if (factorName.equals(Sample.REFERENCES())) {
                    longValue = HomePanelWebLinks.renderReferenceLinks(longValue);
                } else {
                    longValue = escapeHtml(longValue);
                }

                result += "</tr><tr>" + "<td valign='top'>" + escapeHtml(I18nSampleAttributeLabels.translate(factorName)) + ":" + "</td><td valign='top', colspan='9'>" + "<i>" + longValue + "</i>" + "</td>";
            }
        }
        result += "</tr>" +
                "</table>";

        // rowsAdded counts every visible non-blank factor, short or long. Zero means the empty
        // table is dropped.
        return rowsAdded > 0 ? result : "";
    }

    /**
     * Shows an error and returns true when no sample type exists yet; each upload action stops on
     * true.
     */
    boolean noSampleTypes() {
        if (!sampleTypeSelection.hasSampleTypes()) {
            JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), "The administrator must create at least one sample type before you can upload samples.", "Upload", JOptionPane.ERROR_MESSAGE);
            return true;
        }
        return false;
    }

    /**
     * Callback for a bulk action. It receives every matching sample, not just the current page, on
     * the event thread.
     */
    interface AllSamplesAction {
        void perform(List<Sample> allSamples);
    }

    /**
     * Snapshots totalResults and the current page on the event thread. The background step reuses
     * Sample objects already on the page and loads the rest in parallel with existingSample. Names
     * that no longer exist are skipped. Futures are read in submission order, so the list keeps
     * the search order.
     */
    private void perform(final AllSamplesAction action) {
        final List<String> totalResultsSnapshot = new ArrayList<>(totalResults);
        final HashMap<String, Sample> currentSamplesMap = new HashMap<>(2 * currentSamples.size());
        for (Sample s : currentSamples) {
            currentSamplesMap.put(s.name(), s);
        }
        new BdProgresslessWorker<List<Sample>>() {
            protected List<Sample> build() {
                List<Sample> allSamples = new ArrayList<>(totalResultsSnapshot.size());
                List<Future<Sample>> futs = new ArrayList<>(totalResults.size());
                for (final String sampleName : totalResultsSnapshot) {
                    futs.add(pool.submit(new Callable<Sample>() {
                        public Sample call() {
                            Sample fromCurrent = currentSamplesMap.get(sampleName);
                            if (fromCurrent != null)
                                return fromCurrent;
                            Option<Sample> loadedSample = currentProject.existingSample(sampleName);
                            if (loadedSample.isDefined())
                                return loadedSample.get();
                            return null;
                        }
                    }));
                }
                for (Future<Sample> fut : futs) {
                    Sample sample = BdExecutorUtils.get(fut);
                    if (sample != null) {
                        allSamples.add(sample);
                    }
                }
                // CN reference files are refreshed before every bulk action runs.
                SampleReferenceFiles.getInstance().updateCnReferences(NexusUser.user().systemDataStore());

                return allSamples;
            }

            protected void use(List<Sample> samples) {
                action.perform(samples);
            }
        }.start();
    }

    void addSampleWidget(JComponent container) {

        final Icon arrow = UIResources.loadIcon("PopupMenuDownArrow.png");
        final JLabel arrowDisplay = new JLabel(arrow);

        final JPopupMenu toolMenu = new JPopupMenu();
        final boolean[] popupTriggerEnabled = {true};

        // the flag keeps the press that closes the menu from reopening it
        MouseListener click = new MouseAdapter() {
            public void mousePressed(MouseEvent mouseEvent) {
                if (popupTriggerEnabled[0]) {
                    popupTriggerEnabled[0] = false;
                    toolMenu.show(loadButton, -20, 20);
                }
            }
        };

        toolMenu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        popupTriggerEnabled[0] = true;
                    }
                });
            }

            public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        popupTriggerEnabled[0] = true;
                    }
                });
            }
        });

        arrowDisplay.addMouseListener(click);
        JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        p.setBackground(Color.WHITE);
        p.add(loadButton);
        p.add(arrowDisplay);
        container.add(p, "align right");
        loadButton.addMouseListener(click);

        // Data upload first counts array-only usage (current and maximum) in the background, then
        // opens the upload dialog on the event thread. The list is refreshed when the dialog
        // window closes.
        uploadMenu = new JMenu("Upload");
        toolMenu.add(uploadMenu);
        uploadMenu.add(uploadAction = new AbstractAction("Data") {
            public void actionPerformed(ActionEvent actionEvent) {
                if (noSampleTypes()) {
                    return;
                }
                new BdProgresslessWorker<Pair<Integer, Integer>>() {
                    protected Pair<Integer, Integer> build() {
                        SampleReferenceFiles.getInstance().updateCnReferences(NexusUser.user().systemDataStore());
                        UsageAPI usageAPI = NexusUser.user().usage();
                        int maxCount = usageAPI.getMaxOfKind(UsageAPI$.MODULE$.ARRAY_ONLY());
                        int currentCount = usageAPI.currentlyProcessedSampleCount(UsageAPI$.MODULE$.ARRAY_ONLY());
                        return Pair.create(currentCount, maxCount);
                    }

                    protected void use(Pair<Integer, Integer> result) {
                        Window parent = SwingUtilities.getWindowAncestor(NewHomePanel.this);
                        LoadSamplesDialog dialog = LoadSamplesDialog.createDialog(parent, uploadManager, currentProject, hpoAccessor, NexusMainFrame.canProcessSamples(), false);
                        dialog.setSampleType(loadingSampleType);
                        dialog.pack();
                        UIUtil.addEscapeListener(dialog);
                        dialog.addWindowListener(new WindowAdapter() {
                            public void windowClosed(WindowEvent e) {
                                refreshSampleView();
                            }
                        });
                        dialog.getRootPane().setDefaultButton(dialog.getApplyButton());
                        dialog.setSize(DialogUtil.getHeightRelativeScreenSize(0.7f, 0.5));
                        dialog.setLocation(DialogUtil.getCenteredLocation(parent, dialog));
                        // Modal, so setVisible blocks and the sample type read afterwards is the
                        // one chosen in the dialog.
                        dialog.setModal(true);
                        dialog.setResizable(true);
                        dialog.setVisible(true);
                        loadingSampleType = dialog.getSampleType();
                    }
                }.start();
            }
        });

        // Batch import uses an S3-capable data provider when the server supplies S3 credentials,
        // and the static provider otherwise. Nothing opens if createDialog returns null.
        uploadMenu.add(uploadDescriptorsAction = new AbstractAction("Batch Import") {
            public void actionPerformed(ActionEvent actionEvent) {
                if (noSampleTypes()) {
                    return;
                }
                new BdProgresslessWorker<BatchSampleUploadDialogParams>() {
                    protected BatchSampleUploadDialogParams build() {
                        SampleReferenceFiles.getInstance().updateCnReferences(NexusUser.user().systemDataStore());
                        final UsageAPI usageAPI = NexusUser.user().usage();
                        int maxCount = usageAPI.getMaxOfKind(UsageAPI$.MODULE$.ARRAY_ONLY());
                        int currentCount = usageAPI.currentlyProcessedSampleCount(UsageAPI$.MODULE$.ARRAY_ONLY());
                        Option<S3Credentials> s3CredentialsOption = NexusUser.user().queryClient().queryS3Credentials();
                        NgsDataProvider ngsDataProvider;
                        if (s3CredentialsOption.isDefined()) {
                            S3Credentials s3Credentials = s3CredentialsOption.get();
                            ngsDataProvider = new S3CapableNgsDataProvider(new AWSStaticCredentialsProvider(
                                    new BasicAWSCredentials(s3Credentials.id(), s3Credentials.key())));
                        } else
                            ngsDataProvider = StaticNgsDataProvider$.MODULE$;
                        return new BatchSampleUploadDialogParams(currentCount, maxCount, ngsDataProvider);
                    }

                    protected void use(BatchSampleUploadDialogParams dialogParams) {
                        Window parent = SwingUtilities.getWindowAncestor(NewHomePanel.this);
                        BatchSampleUploadDialog dialog = BatchSampleUploadDialog.createDialog(parent,
                                hpoAccessor, NexusMainFrame.canProcessSamples, dialogParams.currentUsageCount,
                                dialogParams.maxUsageCount, dialogParams.ngsDataProvider);
                        if (dialog != null) {
                            refreshWhenDone(dialog);
                            dialog.setParentMenu(uploadMenu, uploadDescriptorsAction);
                            dialog.setVisible(true);
                        }
                    }
                }.start();
            }
        });
        uploadDescriptorsAction.setEnabled(NexusMainFrame.canUploadSamples());

        // Attribute upload opens at once on the event thread, with no usage check, in
        // attributes-only mode (last argument true).
        uploadMenu.add(uploadAttributesAction = new AbstractAction("Attributes") {
            public void actionPerformed(ActionEvent actionEvent) {
                if (noSampleTypes()) {
                    return;
                }
                Window parent = SwingUtilities.getWindowAncestor(NewHomePanel.this);
                LoadSamplesDialog dialog = LoadSamplesDialog.createDialog(parent, uploadManager, currentProject, hpoAccessor, NexusMainFrame.canProcessSamples(), true);
                dialog.setSampleType(loadingSampleType);
                dialog.pack();
                UIUtil.addEscapeListener(dialog);
                dialog.getRootPane().setDefaultButton(dialog.getApplyButton());
                dialog.setSize(DialogUtil.getHeightRelativeScreenSize(0.7f, 0.5));
                dialog.setLocation(DialogUtil.getCenteredLocation(parent, dialog));
                dialog.setModal(true);
                dialog.setResizable(true);
                refreshWhenDone(dialog);
                dialog.setVisible(true);
                loadingSampleType = dialog.getSampleType();
            }
        });

        exportMenu = new JMenu("Export");
        toolMenu.add(exportMenu);
        // All three export actions load every matching sample through perform before writing.
        exportMenu.add(exportSearchResultsAction = new AbstractAction(i18nTranslate("Home Page Contents")) {
            public void actionPerformed(ActionEvent e) {
                perform(new AllSamplesAction() {
                    public void perform(List<Sample> allSamples) {
                        doExportSearchResults(allSamples);
                    }
                });
            }
        });

        final MultipleDetailEventsExporter multipleExport = new MultipleDetailEventsExporter(this);
        exportMenu.add(exportDetailedEventsAction = new AbstractAction(i18nTranslate("Detailed Events Table")) {
            public void actionPerformed(ActionEvent e) {
                perform(new AllSamplesAction() {
                    public void perform(List<Sample> allSamples) {
                        // Only locked samples have detailed events tables; when none of the
                        // matches is locked, a message is shown instead.
                        List<Sample> lockedSamples = new ArrayList<>();
                        for (Sample s : allSamples) {
                            if (s.isLocked()) {
                                lockedSamples.add(s);
                            }
                        }
                        if (lockedSamples.size() == 0) {
                            JOptionPane.showMessageDialog(NewHomePanel.this, "No Detailed Events Tables available to export.");
                        } else {
                            multipleExport.exportDetailedEvents(lockedSamples);
                        }
                    }
                });
            }
        });

        toolMenu.add(exportMenu);
        exportMenu.add(exportJsonAction = new AbstractAction(i18nTranslate("All Events")) {
            public void actionPerformed(ActionEvent e) {
                perform(new AllSamplesAction() {
                    public void perform(List<Sample> allSamples) {
                        JsonExporter.exportSamples(allSamples, NewHomePanel.this);
                    }
                });
            }
        });

        // Process, duplicate, reset and delete all act on every match via perform; reset asks for
        // confirmation before loading any samples.
        toolMenu.add(processAction = new AbstractAction("Process...") {
            public void actionPerformed(ActionEvent actionEvent) {
                NewHomePanel.this.perform(new AllSamplesAction() {
                    public void perform(List<Sample> allSamples) {
                        requestProcessSamples(allSamples);
                    }
                });
            }
        });

        toolMenu.add(duplicateAction = new AbstractAction("Duplicate...") {
            public void actionPerformed(ActionEvent actionEvent) {
                NewHomePanel.this.perform(new AllSamplesAction() {
                    public void perform(List<Sample> allSamples) {
                        doDuplicateSamples(allSamples);
                    }
                });
            }
        });

        toolMenu.add(resetAction = new AbstractAction(i18nTranslate("Reset...")) {
            public void actionPerformed(ActionEvent actionEvent) {
                int result = warnBeforeReset();
                if (result != JOptionPane.OK_OPTION)
                    return;

                NewHomePanel.this.perform(new AllSamplesAction() {
                    public void perform(List<Sample> allSamples) {
                        doResetSamples(allSamples);
                    }
                });
            }
        });

        toolMenu.add(new JSeparator());
        toolMenu.add(deleteAction = new AbstractAction(i18nTranslate("Delete...")) {
            public void actionPerformed(ActionEvent actionEvent) {
                NewHomePanel.this.perform(new AllSamplesAction() {
                    public void perform(List<Sample> allSamples) {
                        doDelete(allSamples);
                    }
                });
            }
        });

        // Starts disabled. updateSampleTypes later calls checkActions, which sets the real state.
        processAction.setEnabled(false);
        deleteAction.setEnabled(false);
        uploadAction.setEnabled(false);
        uploadAttributesAction.setEnabled(false);
    }

    /**
     * Returns the index of the chosen button: Continue is 0, equal to OK_OPTION; Cancel is 1;
     * closing the dialog gives -1. Callers proceed only on OK_OPTION.
     */
    private int warnBeforeReset() {
        String[] options = {"Continue", "Cancel"};
        return JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(this), "Resetting the sample(s) will delete all events as well as notes for the events. Continue?", "Reset Samples", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
    }

    /**
     * Carries the usage counts and the chosen NGS data provider from the background step to the
     * dialog.
     */
    private static class BatchSampleUploadDialogParams {
        final int currentUsageCount;
        final int maxUsageCount;
        final NgsDataProvider ngsDataProvider;

        BatchSampleUploadDialogParams(int currentUsageCount, int maxUsageCount, NgsDataProvider ngsDataProvider) {
            this.currentUsageCount = currentUsageCount;
            this.maxUsageCount = maxUsageCount;
            this.ngsDataProvider = ngsDataProvider;
        }
    }

    /**
     * Sorts the samples into imported, being reviewed, already processed and to process, then asks
     * about each group in turn. Example: 2 under review, 3 processed and 5 new give "2 of 10 ...
     * will not be reprocessed", then "3 of 8 ... reprocess?". Reprocess (YES) sends 8, Skip (NO)
     * sends 5, and Cancel sends nothing.
     */
    private void requestProcessSamples(List<Sample> currentSamples) {
        AllSamplesActionMutabilityCheck muts = new AllSamplesActionMutabilityCheck(true, true).verifySampleMutability(currentSamples);

        if (muts.imported.size() > 0) {
            String[] options = {"Continue", "Cancel"};
            int retval = JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(NewHomePanel.this), muts.imported.size() + " samples were imported into " + "VIA" + " and cannot be reprocessed. Continue?", "Process Samples", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            if (retval != JOptionPane.OK_OPTION)
                return;
        }

        if (muts.beingReviewed.size() > 0) {
            if (muts.reprocess.size() + muts.toProcess.size() == 0) {
                JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(NewHomePanel.this), "All " + muts.beingReviewed.size() + " samples are being reviewed and cannot be reprocessed.", "Process Samples", JOptionPane.WARNING_MESSAGE);
                return;
            } else {
                String[] options = {"Continue", "Cancel"};
                int retval = JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(NewHomePanel.this), muts.beingReviewed.size() + " of " + (muts.beingReviewed.size() + muts.reprocess.size() + muts.toProcess.size()) + " samples are being reviewed and will not be reprocessed. Continue?", "Process Samples", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                if (retval != JOptionPane.OK_OPTION)
                    return;
            }
        }

        if (muts.reprocess.size() > 0) {
            String[] options = {"Reprocess", "Skip", "Cancel"};
            int retval = JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(NewHomePanel.this), muts.reprocess.size() + " of " + (muts.reprocess.size() + muts.toProcess.size()) + " samples have already been processed. Would you like to reprocess them?", "Process Samples", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            if (retval == JOptionPane.YES_OPTION) {
                for (Sample x : muts.reprocess)
                    muts.toProcess.add(x);
            } else if (retval == JOptionPane.NO_OPTION) {
                if (muts.toProcess.size() == 0)
                    return;
            } else
                return;
        }

        List<Sample> toProcess = muts.toProcess;
        // Open tabs of the samples about to be processed are closed first, then the processing
        // dialog is prepared.
        if (toProcess.size() > 0) {
            for (Sample s : toProcess)
                closeSampleTab(s);
            doProcessSamples(toProcess);
        }
    }

    /**
     * Throws CompletionException if any sample is part of an upload still in progress. Samples
     * under review are split off. A single such sample may still be deleted if confirmed; in a
     * batch they are always left out.
     */
    private void doDelete(List<Sample> currentSamples) {
        // see if any of the samples are in the process of being loaded
        for (Sample sample : currentSamples) {
            for (UploadManager.UploadInfo info : uploadManager.uploadsInProgress) {
                if (info.getSampleNames().contains(sample.name())) {
                    throw new CompletionException("Sample " + sample.getDisplayName() + " is currently loading.");
                }
            }
        }
        final boolean singleSample = currentSamples.size() == 1;
        List<Sample> toDelete = new ArrayList<>();
        List<Sample> beingReviewed = new ArrayList<>();
        for (Sample s : currentSamples) {
            if (!s.isUnderReview()) {
                toDelete.add(s);
            } else {
                beingReviewed.add(s);
            }
        }
        int retval;
        if (beingReviewed.size() > 0) {
            if (singleSample) {
                String[] options = {"Delete", "Do Not Delete", "Cancel"};
                retval = JOptionPane.showOptionDialog(NewHomePanel.this, "Sample has already entered review stage. Delete anyway?", "Delete Sample", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

                if (retval == JOptionPane.YES_OPTION) {
                    toDelete.addAll(beingReviewed);
                } else if (retval != JOptionPane.NO_OPTION)
                    return;
            } else {
                if (toDelete.size() == 0) {
                    JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(NewHomePanel.this), "All " + beingReviewed.size() + " samples have already entered review stage and cannot be deleted.", "Delete Samples", JOptionPane.WARNING_MESSAGE);
                    return;
                } else {
                    String[] options = {"Continue", "Cancel"};
                    retval = JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(NewHomePanel.this), beingReviewed.size() + " of " + (beingReviewed.size() + toDelete.size()) + " samples have already entered review stage and will not be deleted. Continue?", "Delete Samples", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                    if (retval != JOptionPane.OK_OPTION)
                        return;
                }
            }
        } else {
            String[] options = {"Delete", "Cancel"};
            retval = JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(NewHomePanel.this), "Delete " + toDelete.size() + " Samples?", "Delete", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        }

        // Only button 0 (OK_OPTION, the same value as YES_OPTION) proceeds. "Do Not Delete" and
        // "Cancel" both end the method here.
        if (retval == JOptionPane.OK_OPTION) {
            List<String> loadingSamples = new ArrayList<>();
            final List<Sample> kill = new ArrayList<>();
            for (Sample sample : toDelete) {
                // A sample that is still loading can be deleted only by the user who created it,
                // with names compared ignoring case; others are listed in an error dialog.
                if (!sample.dnaData().isLoading() || sample.dnaData().createdBy().equalsIgnoreCase(NexusUser.user().name())) {
                    kill.add(sample);
                } else {
                    loadingSamples.add(sample.name());
                }
            }
            if (!loadingSamples.isEmpty()) {
                DialogUtil.displayMessageDialog((Frame) getTopLevelAncestor(), "Following samples will not be deleted because they are being loaded by other users.", StringUtil.separate(loadingSamples, "\n"), "Error");
            }

            // Pops up at once and counts deleted samples against kill.size().
            final ProgressMonitor prog = new ProgressMonitor(this, "Deleting Samples", "", 0, kill.size());
            prog.setMillisToDecideToPopup(0);
            prog.setMillisToPopup(0);
            final String currentUser = NexusUser.user().name();
            BdProgresslessWorker<List<String>> worker = new BdProgresslessWorker<List<String>>() {
                int count = 0;
                boolean cont = true;

                protected List<String> build() {
                    List<String> errors = new ArrayList<>();
                    for (final Sample sample : kill) {
                        try {
                            // For a single sample staged by the current user, the extra
                            // confirmation runs on the event thread with safeInvokeAndWait.
                            // Answering No, or cancelling the progress, sets cont false and stops
                            // the loop.
                            if (singleSample) {
                                Option<Tuple2<String, String>> o = sample.isStagedBySomebody();
                                if (o.isDefined()) {
                                    final String bywhom = o.get()._1();
                                    if (bywhom.equals(currentUser)) {
                                        // do confirm dialog
                                        BdExecutorUtils.safeInvokeAndWait(new Runnable() {
                                            public void run() {
                                                if (prog.isCanceled()) {
                                                    cont = false;
                                                } else {
                                                    int retval = JOptionPane.showConfirmDialog(NewHomePanel.this, "You are currently editing the sample. Delete anyway?", "Delete Sample", JOptionPane.YES_NO_OPTION);
                                                    if (retval != JOptionPane.YES_OPTION)
                                                        cont = false;
                                                }
                                            }
                                        });
                                        if (cont) {
                                            currentProject.setStagedSampleIfExistsForSample(sample, bywhom);
                                            sample.unStage(true);
                                        }
                                    }
                                }
                            }
                            if (cont) {
                                SampleTypeModel sampleTypeModel = SampleTypeModel.getLoadedSampleType(sample.sampleType());
                                final UsageAPI usage = NexusUser.user().usage();
                                // The sample class is read before delete, while the sample type
                                // can still be looked up for it.
                                String sampleClassName = usage.correctedSampleClass(sampleTypeModel.getSampleClass());
                                sample.delete();
                                boolean sampleExists = sample.exists();
                                // Deletion is recorded in usage only if the sample no longer
                                // exists afterwards.
                                if (!sampleExists) {
                                    usage.recordSampleDelete(sample.name(), sampleClassName, UsageAPI$.MODULE$.DELETED(), currentUser);
                                }
                                final boolean finalSampleExists = sampleExists;
                                // Tab closing and progress updates happen on the event thread. A
                                // cancelled monitor stops the loop after the current sample.
                                BdExecutorUtils.safeInvokeAndWait(new Runnable() {
                                    public void run() {
                                        closeSampleTab(sample.name(), true, finalSampleExists);
                                        if (prog.isCanceled()) {
                                            cont = false;
                                        } else {
                                            count++;
                                            SwingUtilities.invokeLater(new Runnable() {
                                                public void run() {
                                                    prog.setProgress(count);
                                                    prog.setNote(count + " of " + kill.size());
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        } catch (CompletionException e) {
                            // Only CompletionException is collected per sample; the loop then
                            // moves on to the next sample.
                            errors.add(e.getMessage());
                        }
                        if (!cont)
                            break;
                    }
                    return errors;
                }

                protected void use(List<String> errors) {
                    // The monitor is closed explicitly when not every sample was counted, e.g.
                    // after a cancel or an error.
                    if (count != kill.size()) {
                        prog.close();
                    }
                    if (!errors.isEmpty()) {
                        DialogUtil.displayMessageDialog((Window) NewHomePanel.this.getTopLevelAncestor(), "Failed to delete sample(s)", StringUtil.separate(errors, "\n"), "Warning");
                    }
                    refreshSampleView();
                }
            };
            worker.start();
        }
    }

    /**
     * Marks the aggregate tab panel as closed, drops the reference to it and returns to the home
     * tab.
     */
    private class AggregateViewCloseAction extends AbstractAction {
        private AggViewTabPanel avTabPanel;

        AggregateViewCloseAction(AggViewTabPanel avTabPanel) {
            this.avTabPanel = avTabPanel;
        }

        public void actionPerformed(ActionEvent e) {
            avTabPanel.isAlreadyClosed = true;
            avTabPanel = null;
            selectHomeTab();
        }
    }

    /**
     * Keeps only the samples on the current page that have data for the aggregate view. Zero
     * samples, or more than 1000, give a message; otherwise a new tab is added and the loader is
     * started.
     */
    void showAggregateView() {
        BdProgresslessWorker<List<Sample>> createAfterFiltering = new BdProgresslessWorker<List<Sample>>() {
            protected List<Sample> build() {
                List<Sample> samplesToDisplay = new ArrayList<>();
                for (Sample s : currentSamples) {
                    if (AggViewSampleLoader.sampleHasDataForAggView(s)) {
                        samplesToDisplay.add(s);
                    }
                }
                return samplesToDisplay;
            }

            protected void use(List<Sample> samplesToDisplay) {
                if (samplesToDisplay.isEmpty()) {
                    JOptionPane.showMessageDialog(NewHomePanel.this, "Multi-Sample View requires at least one sample with copy number or snp data.");
                } else if (samplesToDisplay.size() > 1000) {
                    String msg = "Multi-Sample View is limited to 1000 samples.";
                    JOptionPane.showMessageDialog(NewHomePanel.this, msg);
                } else {
                    AggViewTabPanel avTabPanel = new AggViewTabPanel(NewHomePanel.this, samplesToDisplay.size());
                    AggViewSampleLoader sampleLoader = new AggViewSampleLoader(avTabPanel, samplesToDisplay);
                    AggregateViewCloseAction closeAction = new AggregateViewCloseAction(avTabPanel);
                    addAggregateViewTab(avTabPanel, closeAction, true);
                    sampleLoader.execute();
                }
            }
        };

        createAfterFiltering.start();
    }

    /**
     * Reference genotypes and CN references are refreshed in the background before the non-modal
     * processing dialog opens. The list refreshes when that dialog is hidden.
     */
    private void doProcessSamples(final List<Sample> toProcess) {
        new BdProgresslessWorker<Boolean>() {
            protected Boolean build() {
                SampleReferenceFiles.getInstance().updateAgilentGenotypes(NexusResources.getInstance().getAgilentRefGenotypes());
                SampleReferenceFiles.getInstance().updateCnReferences(NexusUser.user().systemDataStore());
                return true;
            }

            protected void use(Boolean val) {
                Window parent = SwingUtilities.getWindowAncestor(NewHomePanel.this);
                ProcessSamplesDialog dialog = new ProcessSamplesDialog(parent, currentProject, toProcess);
                dialog.pack();
                UIUtil.addEscapeListener(dialog);
                dialog.getRootPane().setDefaultButton(dialog.getApplyButton());
                dialog.setLocation(DialogUtil.getCenteredLocation(parent, dialog));
                dialog.setModal(false);
                dialog.setResizable(false);
                refreshWhenDone(dialog);
                dialog.setVisible(true);
            }
        }.start();
    }

    /**
     * The helper checks the samples and warns before anything runs. Resetting runs in the
     * background as the current user and host. Afterwards tabs are closed for every sample whose
     * display name is not among the failures.
     */
    private void doResetSamples(final List<Sample> samples) {
        final AllSamplesResetHelper resetter = new AllSamplesResetHelper(samples);
        resetter.checkSamplesAndWarn(this);

        if (!resetter.isEmpty()) {
            BdProgresslessWorker resetWorker = new BdProgresslessWorker<List<Pair<String, Exception>>>() {
                protected List<Pair<String, Exception>> build() {
                    return resetter.performReset(NexusUser.user().name(), NexusUser.host());
                }

                protected void use(List<Pair<String, Exception>> errors) {
                    ArrayList<String> failedSamples = new ArrayList<>();
                    for (Pair<String, Exception> error : errors) {
                        failedSamples.add(error.first);
                    }
                    for (Sample sample : samples) {
                        if (!failedSamples.contains(sample.getDisplayName())) {
                            closeSampleTab(sample);
                        }
                    }
                    resetter.reportErrors(NewHomePanel.this, errors);
                    refreshSampleView();
                }
            };

            resetWorker.start();
        }
    }

    /**
     * Only samples with a loaded, non-external sample type whose ONCE_PROCESSED attribute is YES
     * can be duplicated. Example: A processed, B never processed and C imported give duplicate [A]
     * and rejected lines for B and C.
     */
    private void doDuplicateSamples (List<Sample> samples) {
        List<String> rejected = new ArrayList<>(samples.size());
        List<Sample> toDuplicate = new ArrayList<>(samples.size());

        for (Sample x : samples) {
            SampleTypeModel st = SampleTypeModel.getLoadedSampleType(x.sampleType());

            if (st != null && !st.isExternal()) {
                if (!DNASampleData.YES().equals(x.dnaData().getAttributeVal(DNASampleData.ONCE_PROCESSED(), ""))) {
                    rejected.add(x.name() + " - never processed sample");
                }
                else {
                    toDuplicate.add(x);
                }
            }
            else {
                if(st != null && st.isExternal()) {
                    rejected.add(x.name() + " - imported sample");
                }
                else {
                    rejected.add(x.name() +" - without sample type");
                }
            }
        }

        boolean proceed = true;
        // The warning dialog appears when nothing can be duplicated or anything was rejected. Its
        // return value decides whether the remaining samples go ahead.
        if (toDuplicate.isEmpty() || !rejected.isEmpty()) {
            scala.collection.mutable.StringBuilder sb = new scala.collection.mutable.StringBuilder();
            sb.append("Rejected Samples:\n");
            for (String rejectedLine : rejected) {
                sb.append(rejectedLine);
                sb.append("\n");
            }

            proceed = DialogUtil.displayWarningDialog(SwingUtilities.getWindowAncestor(NewHomePanel.this),
                    "Unable to duplicate some samples", sb.toString(), "Warning");
        }

        if (!toDuplicate.isEmpty() && proceed) {
            Window parent = SwingUtilities.getWindowAncestor(NewHomePanel.this);
            DuplicateSamplesDialog dialog = new DuplicateSamplesDialog(parent, currentProject, toDuplicate);
            dialog.pack();
            UIUtil.addEscapeListener(dialog);
            dialog.getRootPane().setDefaultButton(dialog.getApplyButton());
            dialog.setLocation(DialogUtil.getCenteredLocation(parent, dialog));
            dialog.setModal(false);
            dialog.setResizable(false);
            refreshWhenDone(dialog);
            dialog.setVisible(true);
        }
    }

    /**
     * Asks for a .txt, .csv or .tsv file; cancelling the chooser gives null and nothing runs. The
     * CSV writing runs in a background worker.
     */
    private void doExportSearchResults (final List<Sample> samples) {
        BdAdvancedFileChooser exportChooser = BdAdvancedFileChooser.buildDefaultBDSaveDialog("Export Sample Names", "", false);
        exportChooser.setMultiSelectionEnabled(false);
        exportChooser.setAcceptAllFileFilterUsed(false);

        FileNameExtensionFilter defaultFilter = new FileNameExtensionFilter("*.txt, *.csv, *.tsv", "txt", "csv", "tsv");
        exportChooser.addChoosableFileFilter(defaultFilter);
        exportChooser.setFileFilter(defaultFilter);
        
        final File chosenFile = exportChooser.selectOutputFile(NewHomePanel.this);

        if (chosenFile != null) {
            final String chosenPath = chosenFile.getAbsolutePath();
            new BdSwingxWorker<Boolean, Void>(this, false) {
                protected Boolean compute(ProgressDone progress) {
                    SampleInfoExporter exporter = new SampleInfoExporter(samples);
                    exporter.export(new CsvWriter(chosenPath), hpoAccessor);

                    return true;
                }

                protected void finishUp(boolean cancelled) {
                }
            }.start(false);
        }
    }

    /**
     * Refreshes the sample view once the given dialog is hidden.
     */
    void refreshWhenDone(Window dialog) {
        dialog.addComponentListener(new ComponentAdapter() {
            public void componentHidden(ComponentEvent e) {
                refreshSampleView();
            }
        });
    }

    /**
     * Opens a new tab, since no existing tab content is passed.
     */
    public void showSampleDetails(Sample sample, CallDetails.CallType callType, ChromosomeRegion event, boolean selectTab) {
        showSampleDetails(sample, callType, event, null, selectTab);
    }

    /**
     * Builds organism info from the user's resource store, including chrM when the sample type
     * asks for it.
     */
    private OrganismInfo getOrganism(String organism, String build, boolean includeChrM) {
        return SimpleOrganismInfo.getOrganismInfo(organism, build, NexusUser.user().resourceStore(), includeChrM, false);
    }

    protected abstract String getSelectedOrganism();

    abstract void closeSampleTab(String sampleName, boolean deleted, boolean sampleExists);

    abstract void closeSampleTab(Sample sample);

    private String getBuildFromSample(Sample sample) {
        return sample.dnaData().getBuild();
    }

    /**
     * For an unprocessed sample, closes its tab, offers to process it now and returns false.
     */
    boolean checkSampleProcessed(Sample sample) {
        if (!sample.dnaData().isProcessed()) {
            closeSampleTab(sample);
            int result = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(NewHomePanel.this), "Sample " + sample.getDisplayName() + " must be processed before you can review it. Would you like to do that now?", "Review Sample", JOptionPane.YES_NO_OPTION);
            if (result == JOptionPane.YES_OPTION) {
                doProcessSamples(Collections.singletonList(sample));
            }
            return false;
        }
        return true;
    }

    /**
     * Adds the tab right away with a loading animation, or reuses an existing tab on reload. The
     * background step loads attributes, builds the views and loads CNV regions. The event-thread
     * step assembles the drill-down window into the tab. Any failure closes the tab.
     */
    protected void showSampleDetails(final Sample sample, final CallDetails.CallType callType, final ChromosomeRegion event, SampleTabContent existingTabContent, boolean selectTab) {
        RuntimeException err = null;

        final SampleTabContent tabContent = (existingTabContent == null ? new SampleTabContent(sample) : existingTabContent);
        final JLabel loadingAnimationLbl = new JLabel(loadingIcon);

        if (existingTabContent == null) {
            addSampleTab(tabContent, selectTab);
        }

        // Reload re-reads the sample from the store, remembers the event on screen, empties the
        // tab and rebuilds it at that event.
        Action reloadSampleAction = new AbstractAction("Reload") {
            public void actionPerformed(ActionEvent actionEvent) {
                final SampleDrillDownWindow win = tabContent.getSampleWin();
                final Sample sample = tabContent.getSample();
                new BdProgresslessWorker<Void>() {
                    protected Void build() {
                        Sample.updateFromStore(sample, currentProject.data());
                        return null;
                    }

                    protected void use(Void value) {
                        CallDetails det = win.getCurrentEvent();
                        tabContent.onClose();
                        tabContent.removeAll();
                        tabContent.revalidate();
                        if (det != null) {
                            showSampleDetails(sample, det.callType, det.region, tabContent, true);
                        } else {
                            showSampleDetails(sample, null, null, tabContent, true);
                        }
                    }
                }.start();
            }
        };

        // Reprocess unstages and refreshes the sample in the background, then closes its tab.
        // reProcessSample is started from the later step.
        Action reprocessSampleAction = new AbstractAction("Reprocess") {
            public void actionPerformed(ActionEvent actionEvent) {
                new BdProgresslessWorker<Void>() {
                    protected Void build() {
                        if (sample.isStaged())
                            currentProject.unStageSample(sample);
                        sample.refresh();
                        return null;
                    }

                    protected void use(Void value) {
                        closeSampleTab(sample);
                    }

                    protected void later() {
                        reProcessSample(sample);
                    }
                }.start();
            }
        };

        Action showAggregateProfileAction = new AbstractAction("Aggregate/Profile view") {
            public void actionPerformed(ActionEvent e) {
                addOncProfileViewTab(sample);
            }
        };

        SampleTypeModel sampleSTM = SampleTypeModel.getLoadedSampleType(sample.sampleType());
        // Throws on the calling thread before any background work if the sample type or the region
        // tracks for the sample's build are not loaded.
        if (sampleSTM == null)
            throw new CompletionException("Sample Type " + sample.sampleType() + " associated with sample " + sample.getDisplayName() + " is not loaded.");

        RegionSymbolTracksByBuild.RegionSymbolTracks regionTracks = regionSymbolTracksByBuild.getRegionDefaultsForBuild(getBuildFromSample(sample));
            if (regionTracks == null)
                throw new CompletionException("Region Symbol Tracks for " + getBuildFromSample(sample) + " is not loaded.");

        // The two method references route sample-link and profile-link clicks inside the
        // drill-down view back to this panel.
        final SampleDrillDownViewCreator creator = new SampleDrillDownViewCreator(NewHomePanel.this, currentProject, hpoAccessor, domainQueryClient, sample, getSelectedOrganism(),
                getBuildFromSample(sample), sampleSTM, reloadSampleAction, this::onSampleLinkClicked, this::onProfileLinkClicked,
                linkLabelsAccessor.getMeanings(), regionTracks) {

            protected void onFinishProbes() {
                tabContent.onFinishProbes();
            }

        };
        // Closing the tab stops any loading the creator still has in progress.
        tabContent.closeAction = new AbstractAction("Close") {
            public void actionPerformed(ActionEvent event) {
                creator.stopLoading();
            }
        };

        new BdProgresslessWorker<Boolean>() {

            public Boolean build() {
                try {
                    sample.dnaData().retrieveAttributes();
                    // Returns before building any views when the sample is not processed; use then
                    // re-checks and offers processing.
                    if(!sample.dnaData().isProcessed()) {
                        return false;
                    }

                    creator.create();
                    SampleTypeModel st = SampleTypeModel.getLoadedSampleType(sample.sampleType());
                    OrganismInfo org = getOrganism(sample.dnaData().getOrganism(), sample.dnaData().getBuild(), st.getIncludeChrM());
                    RegionManager.getInstance().getCNVs(org);
                    return true;
                } catch (InterruptedException exc) {
                    throw new RuntimeException(exc);
                } catch (ExecutionException ee) {
                    throw BdExecutorUtils.unwrapExecutionException(ee);
                }
            }

            protected void use(Boolean isProcessed) {
                if(!checkSampleProcessed(creator.getSample()))
                    return;
                // finish returns false when the view cannot be completed, and the tab is closed.
                if (!creator.finish()) {
                    closeSampleTab(sample);
                    return;
                }

                SampleDrillDownWindow ddFrame = new SampleDrillDownWindow(
                        domainQueryClient,
                        creator.getProject(),
                        linkLabelsAccessor.getMeanings(),
                        creator.getOrganism(),
                        creator.getSample(),
                        creator.getGenomeViewPanel(),
                        creator.getTableViewPanel(),
                        creator.getOverviewPanel(),
                        creator.getChromosomeViewPanel(),
                        creator.getFilterSidePanel(),
                        creator.getPanelSidePanel(),
                        creator.getGuidelineVariantsSidePanel(),
                        creator.getTraxViewPanel(),
                        creator.getVariantDetailsPanel(),
                        creator.getSvCirclePlotTopPanel(),
                        creator.getHrdKaryotypeTopPanel(),
                        creator.getRegionSearchService(),
                        creator.getIdeogramZoomTool(),
                        new AbstractAction("select tab") {
                            public void actionPerformed(ActionEvent e) {
                                selectSampleTab(sample);
                            }
                        },
                        creator.getDeleteRowsAction(),
                        creator.getAddSeqVarEventAction(),
                        creator.getExportTableAction(),
                        creator.getExportAggSelectionAction(),
                        creator.getSampleReviewController(),
                        creator.getLockEditPrivs(),
                        reloadSampleAction,
                        reprocessSampleAction,
                        showAggregateProfileAction,
                        creator.getGlobalSimilarityAction(),
                        creator.getGlobalSimilaritySetting(),
                        creator.getCallDataController(),
                        creator.getTracksController(),
                        creator.getSampleInfo(),
                        creator.getSampleTypeModel(),
                        creator.getSimilarCasesOptions(),
                        creator.getPrefs(),
                        creator.getPrefWindow(),
                        creator.saveSampleWorkflowStage(),
                        creator.getCanonicalSelectionModel(),
                        creator.getHpoAccessor(),
                        creator.getSampleLinkHandler(),
                        creator.getGeneBaseInfo()
                );

                // With an event the view jumps to it. Without one, traxView shows the whole
                // chromosome and starts with an empty history.
                if (event != null) {
                    ddFrame.gotoEvent(event, callType);
                } else {
                    // sets view and clears history
                    creator.getTraxViewPanel().selectWholeChromosome();
                    creator.getTraxViewPanel().clearHistory();
                }
                tabContent.addContent(ddFrame, creator.getOnCloseAction(), creator.getOnLogoutAction());
                ddFrame.revalidate();
                ddFrame.repaint();
            }

            protected void failed(RuntimeException rte) {
                closeSampleTab(sample);
            }
        }.start();

        // The loading label is added synchronously, before the background step finishes.
        tabContent.add(loadingAnimationLbl);
    }

    /**
     * Loads the linked sample off the event thread and opens it at the linked region and call
     * type.
     */
    public void onSampleLinkClicked(final SampleDrillDownWindow.SampleLink link) {
        final String sampleName = link.getSampleName();
        new BdProgresslessWorker<Sample>() {
            protected Sample build() {
                return getSample(sampleName);
            }

            protected void use(Sample sample) {
                if (sample != null) {
                    showSampleDetails(sample, link.callType(), link.getRegion(), true);
                }
            }
        }.start();
    }

    public void onProfileLinkClicked(ProfileLink profileLink) {
        selectProfilesTab(profileLink);
    }

    protected abstract void selectHomeTab();
    protected abstract void selectProfilesTab(ProfileLink profileLink);
    protected abstract void selectSampleTab(Sample sample);
    protected abstract boolean isSampleTabOpen(String sampleName);

    public abstract void addSampleTab(SampleTabContent tabContent, boolean selectTab);
    protected abstract void addAggregateViewTab(AggViewTabPanel avTabPanel, Action closeAction, boolean select);
    protected abstract void addOncProfileViewTab(Sample sample);

    protected abstract void addPending(BdProgresslessWorker<?> worker, String sampleName);
    protected abstract void removePending(BdProgresslessWorker<?> worker);

    /**
     * An empty or null OGM job id gives an empty Optional, which hides the Circos link.
     */
    private Optional<String> getOgmJobpk(Sample s) {
        String jobpk = s.factorValue(OgmAttributes.JOB_ID());
        if (StringUtil.emptyOrNull(jobpk))
            return Optional.empty();
        else
            return Optional.of(jobpk);
    }

    final URL infoIconURL = getClass().getClassLoader().getResource("info6.png");
    final URL circosIconURL = getClass().getClassLoader().getResource("Circos-Plot.png");
    final URL lockIconURL = getClass().getClassLoader().getResource("lock.png");
    final URL sampleNotesIconURL = getClass().getClassLoader().getResource("SampleNotes.png");
    final URL editIconURL = getClass().getClassLoader().getResource("edit.png");
    final URL oncProfIconURL = getClass().getClassLoader().getResource("aggregate_profile.png");

    /**
     * Each RGB component becomes two uppercase hex digits, e.g. Color(255, 128, 0) gives
     * "#FF8000".
     */
    static String formatColor(Color color) {
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();

        return "#" + String.format("%02X", r) + String.format("%02X", g) + String.format("%02X", b);
    }

    /**
     * Wraps the content in a one-cell inner table. The inner cell has the given text and
     * background colours, and the inner table's black background shows as a thin border around it.
     */
    static String td(String content, String align, String color, String bg) {
        return "<td padding='0'>" +
                "<table width='100%' height='100%' style='border: 0.5px; cellspacing: 0; cellpadding: 0; background-color:black;'>" +
                    "<tr>" +
                        "<td align='" + align + "' style='color: " + color + "; background-color:" + bg + ";'>" + content + "</td>" +
                    "</tr>" +
                "</table>";
    }

    /**
     * Called before every render so the next find starts from the top of the new document.
     */
    void resetSearchField() {
        lastSearch = null;
        lastPos = -1;
        highlight = null;
    }

    /**
     * Refilled in place by setSampleTypes and read by updateProcessingTypes and updateSampleData.
     */
    final List<SampleTypeModel> currentSampleTypes = new ArrayList<>();
    /**
     * Replaced wholesale by setSamples. It starts as an empty immutable list, so checkActions and
     * refreshSampleView see size 0.
     */
    private List<Sample> currentSamples = Collections.emptyList();

    /**
     * Incremented for each search; see startSampleSearch.
     */
    int serialNum = 0;
    /**
     * Debounces sample-type changes. Each sampleTypesChanged restarts the 2-second timer, and its
     * handler stops the repeating timer before reloading, so it fires once. Example: changes at 0
     * s, 0.5 s and 1 s cause one reload at about 3 s.
     */
    final Timer timer = new Timer(2000, new ActionListener() {
        public void actionPerformed(ActionEvent event) {
            timer.stop();
            updateSampleTypes();
        }
    });

    public void sampleTypesChanged() {
        timer.stop();
        timer.start();
    }

    protected abstract SampleDrillDownWindow getSampleReviewWindow(Sample sample);

    /**
     * The sample is taken from an open tab first, then from the current page.
     */
    private void showOncProfile (URI uri) {
        Sample sample = getCurrentSample(uri.getSchemeSpecificPart());
        addOncProfileViewTab(sample);
    }

    /**
     * Looks up the homepage label in the current language.
     */
    private String i18nTranslate(String text)
    {
        return I18nHomepageLabels.translate(text);
    }
}
