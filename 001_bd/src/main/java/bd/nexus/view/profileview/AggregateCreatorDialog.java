/*
 * Modal dialog that lets the user search processed oncology samples of one build and save the
 * search settings as a named aggregate. Sample types are filtered to the build, offered as
 * checkboxes, and changes to that selection refresh the attribute and cancer-type menus. A search
 * takes a snapshot of the widgets, runs in a worker and, on success, swaps in a new table model;
 * the save button stays disabled until a search has succeeded, a name is entered and no save is
 * running. Saving persists a query built from the current widgets, then closes the dialog, and
 * showCreator returns it.
 */
package bd.nexus.view.profileview;

import bd.common.util.BdExecutorUtils;
import bd.dbentities.SampleTestType;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.SampleAggregateQuery;
import bd.nexus.AttributeQueryMenu;
import bd.nexus.CancerTypeQueryMenu;
import bd.nexus.NamedProperty;
import bd.nexus.Property;
import bd.nexus.SampleSearch;
import bd.nexus.SampleSearchBuilder;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.MultiselectionBox;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.UIResources;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.CaretListener;

import legacy.bd.framework.ProgressDone;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.DialogUtil;
import legacy.bd.util.Pair;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

import scala.collection.JavaConversions;

/**
 * Dialog for creating a saved sample aggregate
 */
class AggregateCreatorDialog extends JDialog {

    /**
     * Loaded once per class and shared by every dialog instance.
     */
    private static final ImageIcon searchIcon = UIResources.loadIcon("search16.png");
    private final Map<String, SampleTypeModel> allOncSampleTypes;
    private NamedProperty<Boolean>[] sampleTypeProps;
    private MultiselectionBox sampleTypeCbx;
    private AttributeQueryMenu attributeQueryMenu;
    private CancerTypeQueryMenu tumorQueryMenu;
    private JTextField queryText;
    private JLabel sampleDataTypeCountLabel;
    private JXTable qResultTable;
    private JButton searchButton;
    private JTextField saveNameField;
    private JTextPane saveDescField;
    private JButton saveButton;

    /**
     * True while a save is in flight; it keeps the save button disabled so a second click cannot
     * start a duplicate save.
     */
    private boolean saveWait;
    /**
     * Only tested for null, to require at least one completed search before saving.
     */
    private SampleSearch lastSuccessfulSearch = null;
    private final String currentBuild;

    private SampleAggregateQuery savedQuery = null;
    /**
     * Field initializers run before the constructor body, so this and sampleTypeListener already
     * exist when initSampleTypes runs.
     */
    private final Pair<Set<String>, Set<String>> processedStatusQueryParam = getProcessedStatusQueryParam();

    /**
     * Order matters: initSampleTypes needs the menus created by initComponents and fires
     * sampleTypeListener, which uses them.
     */
    protected AggregateCreatorDialog(Window ancestor, String build, List<String> allSampleTypes) {
        super(ancestor);
        allOncSampleTypes = new LinkedHashMap<>(); // insertion-ordered map
        currentBuild = build;
        initComponents();
        assignBehavior();
        initSampleTypes(allSampleTypes);
    }

    private void initComponents() {
        setTitle("Create Aggregate");

        JPanel mainContent = new JPanel (new MigLayout("fill"));

        JPanel savePanel = new JPanel (new MigLayout("fill, ins 0"));
        savePanel.add(new JLabel("Aggregate Name:"), "align left, wrap");
        saveNameField = new JTextField();
        savePanel.add(saveNameField, "growx, wrap");
        savePanel.add(new JLabel("Description:"), "align left, wrap");
        saveDescField = new JTextPane();
        JScrollPane fieldScroll = new JScrollPane(saveDescField);
        savePanel.add(fieldScroll, "grow, height 64:64:, wrap");

        mainContent.add(savePanel, "grow, wrap");

        mainContent.add(new JLabel("Search:"), "align left, wrap");

        JPanel searchPane = new JPanel (new MigLayout("fill"));
        Border searchBorder = BorderFactory.createEtchedBorder (EtchedBorder.LOWERED);
        searchPane.setBorder(searchBorder);
        
        Font sharedFont = new JMenu().getFont(); // borrow the menu font

        sampleTypeCbx = new MultiselectionBox("Sample Type", sharedFont);
        searchPane.add(sampleTypeCbx, "split 3, align left");

        attributeQueryMenu = new AttributeQueryMenu(sharedFont);
        searchPane.add(attributeQueryMenu, "align left");

        tumorQueryMenu = new CancerTypeQueryMenu(sharedFont);
        searchPane.add(tumorQueryMenu, "align left, wrap");

        queryText = new JTextField();
        searchPane.add(queryText, "pushx, growx");

        searchButton = new JButton(searchIcon);
        searchButton.setBorderPainted(false);
        searchButton.setContentAreaFilled(false);
        searchButton.setOpaque(false);
        searchPane.add(searchButton, "alignx right, width 24!, gapx 0!, wrap");

        AggregateCreatorQueryResultTableModel tableModel = new AggregateCreatorQueryResultTableModel();
        sampleDataTypeCountLabel = new JLabel(tableModel.getSampleCountLabel());
        searchPane.add(sampleDataTypeCountLabel, "spanx, align left, wrap");
        qResultTable = new JXTable(tableModel);
        qResultTable.setHorizontalScrollEnabled(true);
        JScrollPane qResultScroll = new JScrollPane(qResultTable);
        qResultScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        searchPane.add(qResultScroll, "spanx, grow, pushy, wrap");

        mainContent.add(searchPane, "pushy, grow, wrap");

        JPanel bottomSaveDialog = new JPanel(new MigLayout("fill"));
        bottomSaveDialog.add(new JLabel(), "pushx, growx");
        saveButton = new JButton("Save");
        bottomSaveDialog.add(saveButton, "alignx right");

        mainContent.add(bottomSaveDialog, "growx, spanx");

        add(mainContent);

        // With no name and no search yet this leaves the save button disabled.
        updateSaveButton();
    }

    private void assignBehavior() {
        searchButton.addActionListener(e -> doSearch());
        queryText.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped (KeyEvent e)
            {
                // Enter in the query field runs the same search as the search button.
                if (e.getKeyChar() == '\n') {
                    doSearch ();
                }
            }
        });

        saveButton.addActionListener(e -> saveAggregate());

        // Caret events fire on every edit, so the button tracks the name as it is typed.
        CaretListener saveFieldChange = e -> updateSaveButton();
        saveNameField.addCaretListener(saveFieldChange);
        saveNameField.addActionListener(e -> updateSaveButton());
    }

    /**
     * Only types that pass isAcceptedSampleType are kept; a later type with the same label
     * replaces the earlier one in allOncSampleTypes.
     */
    private void initSampleTypes(List<String> allSampleTypes) {
        // keep only oncology sample types of the current build
        List<SampleTypeModel> oncoSampleTypes = new ArrayList<>();
        for (String stName : allSampleTypes) {
            SampleTypeModel st = SampleTypeModel.getLoadedSampleType(stName);
            if (isAcceptedSampleType(st)) {
                oncoSampleTypes.add(st);
                allOncSampleTypes.put(st.getLabel(), st);
            }
        }

        NamedProperty<Boolean>[] propList = new NamedProperty[oncoSampleTypes.size()];
        for (int i = 0; i < oncoSampleTypes.size(); ++i) {
            SampleTypeModel stm = oncoSampleTypes.get(i);
            propList[i] = new NamedProperty<>(stm.getLabel(), false);
            // Every checkbox reports to the single sampleTypeListener.
            propList[i].addWeakListener(sampleTypeListener);
        }
        sampleTypeProps = propList;
        
        sampleTypeCbx.setProperties(propList);
        // initialise the query menus from the current selection
        sampleTypeListener.onChange(null, null);
    }

    /**
     * Unknown names yield null from getLoadedSampleType and are rejected here before the other
     * checks dereference st.
     */
    private boolean isAcceptedSampleType(SampleTypeModel st) {
        return st != null
                && st.getTestType() == SampleTestType.ONCOLOGY
                && st.getBuild().equals(currentBuild)
        ;
    }

    private final Property.Listener<Boolean> sampleTypeListener =
            (o, n) -> {
                List<SampleTypeModel> selected = getSelectedSampleTypes();
                tumorQueryMenu.loadCancerTrees();
                attributeQueryMenu.updateFromSampleTypes(selected);
            };

    /**
     * An empty selection means all types, e.g. with three accepted types and none ticked the
     * result holds all three; with one ticked it holds only that one.
     */
    private List<SampleTypeModel> getSelectedSampleTypes() {
        List<SampleTypeModel> result = new ArrayList<>();
        for (NamedProperty<Boolean> p : sampleTypeProps) {
            if (p.get()) {
                result.add(allOncSampleTypes.get(p.getName()));
            }
        }
        if (result.isEmpty()) {
            // nothing selected means all
            result.addAll(allOncSampleTypes.values());
        }
        return result;
    }

    /**
     * Label to build; since every accepted type matches currentBuild, all values equal that build.
     */
    private Map<String, String> getSampleTypeBuildMap() {
        List<SampleTypeModel> selected = getSelectedSampleTypes();
        Map<String, String> result = new HashMap<>();
        for (SampleTypeModel stm : selected) {
            result.put(stm.getLabel(), stm.getBuild());
        }
        return result;
    }

    /**
     * The search object is built on the calling thread so that later edits to the widgets cannot
     * change a search already under way.
     */
    protected void doSearch()
    {
        // snapshot the search parameters before the worker runs
        final SampleSearch searchObj = getSearchObject();
        BdSwingxWorker<AggregateCreatorQueryResultTableModel, Void> worker = new BdSwingxWorker<>(this, false) {

            @Override
            protected AggregateCreatorQueryResultTableModel compute(ProgressDone progress) {
                SampleSearch.Result searchResult = searchObj.retrieveProjectSamples(BdExecutorUtils.threadPool);
                return new AggregateCreatorQueryResultTableModel(
                        new AggregateCreatorQueryResultTableModel.Data(searchResult.samples)
                );
            }

            protected void finishUp(boolean cancelled)
            {
                // A cancelled search leaves the previous table, label and lastSuccessfulSearch
                // untouched.
                if (!cancelled) {
                    AggregateCreatorQueryResultTableModel result = bdGet();
                    lastSuccessfulSearch = searchObj;
                    qResultTable.setModel(result);
                    sampleDataTypeCountLabel.setText(result.getSampleCountLabel());
                    updateSaveButton();
                }
            }
        };
        worker.start(false);
    }

    private SampleSearch getSearchObject() {
        Project project = NexusUser.user().systemProject();
        Map<String, String> sampleTypeBuildMap = getSampleTypeBuildMap();

        String qtext = queryText.getText();
        String attributeQString = attributeQueryMenu.getQuery();
        String cancertypeQString = tumorQueryMenu.getQuery();

        return new SampleSearchBuilder(project, sampleTypeBuildMap)
                .setQuery(qtext)
                .setAttributeQuery(attributeQString)
                .setCancerTypeQuery(cancertypeQString)
                .setStatus(processedStatusQueryParam)
                .create();
    }

    /**
     * Searches include only samples whose status is processed and exclude those loading, pending,
     * in error or unprocessed.
     */
    private Pair<Set<String>, Set<String>> getProcessedStatusQueryParam() {
        Set<String> incl = Collections.singleton(DNASampleData.PROCESSED());
        Set<String> excl = new HashSet<>();
        excl.add(DNASampleData.LOADING());
        excl.add(DNASampleData.PENDING());
        excl.add(DNASampleData.ERROR());
        excl.add(DNASampleData.UNPROCESSED());
        return Pair.create(incl, excl);
    }

    /**
     * An empty name does nothing. The stored query is read from the widgets at save time, not from
     * lastSuccessfulSearch.
     */
    private void saveAggregate() {
        String saveName = saveNameField.getText();
        if (!saveName.isEmpty()) {
            final SampleAggregateQuery storageObj = new SampleAggregateQuery(NexusUser.user().userDataStore(), saveNameField.getText());
            storageObj.setQueryString(queryText.getText());
            storageObj.setAttributeQuery(attributeQueryMenu.getAttributesAsMap());
            storageObj.setOncoTreeCancerTypes(JavaConversions.asScalaBuffer(tumorQueryMenu.getOncoTreeListForQuery()));
            storageObj.setWhoCancerTypes(JavaConversions.asScalaBuffer(tumorQueryMenu.getWhoListForQuery()));
            Map<String, String> stb = getSampleTypeBuildMap();
            storageObj.setSampleTypeMap(JavaConversions.asScalaMap(stb));
            storageObj.setDescription(saveDescField.getText());

            // Disable the button before the worker starts; it is re-enabled only if the save
            // fails.
            saveWait = true;
            updateSaveButton();
            new BdProgresslessWorker<Void>() {
                @Override
                protected Void build() {
                    doSaveInServer(storageObj);
                    return null;
                }

                @Override
                protected void use(Void value) {
                    // On success the saved query is recorded for showCreator to return, and the
                    // dialog closes.
                    savedQuery = storageObj;
                    dispose();
                }

                @Override
                protected void failed(RuntimeException ret) {
                    saveWait = false;
                    updateSaveButton();
                }
            }.start();
        }
    }

    /**
     * Kept as a separate overridable step so subclasses can change how the query is persisted.
     */
    protected void doSaveInServer(SampleAggregateQuery storageObj) {
        storageObj.persist();
    }

    /**
     * All three must hold: a non-blank name, at least one successful search, and no save in
     * progress.
     */
    private void updateSaveButton() {
        boolean shouldEnable = !saveNameField.getText().trim().isEmpty()
                && lastSuccessfulSearch != null
                && !saveWait
                ;
        saveButton.setEnabled(shouldEnable);
    }

    private SampleAggregateQuery getSavedQuery() {
        return savedQuery;
    }

    /**
     * The dialog is built first so its accepted sample types can be checked; if there are none,
     * the user gets a message instead of an empty dialog.
     */
    public static void showCreator(Window ancestor, String build, List<String> allSampleTypes) {
        AggregateCreatorDialog dialog = new AggregateCreatorDialog(ancestor, build, allSampleTypes);
        if (dialog.hasOncSampleTypes()) {
            showCreator(dialog, ancestor);
        } else {
            DialogUtil.displayMessageDialog (
                    ancestor, "No Sample Type", "There are no Sample Types for this Build with Oncology Test Type.",
                    "Cannot Create Aggregates"
            );
        }
    }

    public boolean hasOncSampleTypes() {
        return !allOncSampleTypes.isEmpty();
    }

    /**
     * Because the dialog is modal, setVisible blocks until it closes; the result is empty when it
     * was closed without a successful save.
     */
    protected static Optional<SampleAggregateQuery> showCreator(AggregateCreatorDialog dialog, Window ancestor) {
        dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        dialog.setModal(true);
        // The dialog is sized as a proportion of the screen rather than in fixed pixels.
        dialog.setSize(DialogUtil.getProportionalScreenDimension(0.6f, 0.5f));
        DialogUtil.center(ancestor, dialog);
        dialog.setVisible(true);

        return Optional.ofNullable(dialog.getSavedQuery());
    }

    /**
     * These protected accessors let subclasses read and prefill the widgets, for example to preset
     * a query and name before showing the dialog.
     */
    protected NamedProperty<Boolean>[] getSampleTypeProps() {
        return sampleTypeProps;
    }
    protected void setAttributeQuery(Map<String, List<String>> map) {
        attributeQueryMenu.setFromMap(map);
    }
    protected CancerTypeQueryMenu getTumorQueryMenu() {
        return tumorQueryMenu;
    }
    protected void setQueryText(String t) {
        queryText.setText(t);
    }
    protected void setSaveNameText(String t) {
        saveNameField.setText(t);
    }
    protected void setSaveDescText(String t) {
        saveDescField.setText(t);
    }

    protected String getCurrentBuild() {
        return currentBuild;
    }
}
