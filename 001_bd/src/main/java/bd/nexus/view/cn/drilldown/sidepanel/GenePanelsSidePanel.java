/*
 * A Swing side panel that lets the user pick a gene panel from a dropdown, lists that panel's
 * regions in a sortable, filterable table, and turns a clicked row into a call selection plus a
 * zoom in the track view. A controller drives it through the view callbacks. acceptInitialModel
 * builds the dropdown once, and each panel or content change rebuilds the table model, row sorter
 * and filter dialog from the new snapshot. The pre-filter and post-filter callbacks store the
 * overlap providers that shade rows, feed the aggregate counts and back the row filter. Threshold
 * edits go back through the control handler, and dropdown picks go out through the preference
 * tree. constructContent must run before any callback that lays out or measures content, because
 * content is only created there.
 */
package bd.nexus.view.cn.drilldown.sidepanel;

import bd.nexus.admin.panels.GenePanel;
import bd.nexus.view.cn.RegionSearchService;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallListSelectionModel;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelControlHandler;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelControlInterface;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelsView;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelBamCoverageResult;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelDisplayElement;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelMetaData;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelOverlapProvider;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelsModel;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.SinglePanelModel;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.ViewablePanelsModel;
import bd.nexus.view.cn.drilldown.tracks.CallIndexCache;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.GenePanelPrefValue;
import bd.nexus.view.track.Trax;
import bd.uiutil.ColorUtil;
import bd.uiutil.DoubleModelFullSignificance;
import bd.uiutil.I18nPanelsTabLabel;
import bd.uiutil.I18nTableAndPlotLabels;
import bd.uiutil.TableUtils;
import bd.uiutil.UIResources;
import bd.uiutil.UIShapes;
import bd.uiutil.components.AbstractSidePanelItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.DoubleTextField;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

/**
 * Acts as both the view the controller pushes snapshots into and a control target, and forwards
 * both roles to its custom-panel sub-control.
 */
public class GenePanelsSidePanel extends AbstractSidePanelItem implements GenePanelsView, GenePanelControlInterface {
    private static String NO_PANEL_NAME = "No panel selected";

    /**
     * Row background for regions overlapping events both before and after filtering;
     * updateTableHighlight also uses it for the side panel button.
     */
    private static Color HAS_EVENTS_COLOR = Color.orange;
    /**
     * Row background for regions that overlap events before filtering but none after it.
     */
    private static Color NOT_IN_TABLE_COLOR = new Color(255, 255, 119);
    private static Icon HIDE_ICON = UIResources.loadIcon("PopupMenuDownArrow.png");

    /**
     * The table component lives for the panel's lifetime, while its model below is replaced on
     * every updateTable call.
     */
    private JXTable regionsTable;
    private GenePanelReviewTableModel regionsTableModel;
    private JScrollPane listpane;
    private JLabel title;
    /**
     * Holds panel map keys rather than display text; the renderer turns each key into a label, and
     * the empty entry is drawn as the no-panel option.
     */
    private DefaultComboBoxModel<String> panelChooserModel;
    private PanelChoiceRenderer panelChooserRenderer;
    private JComboBox<String> panelChooser;
    private JLabel thresholdLabel;
    private CustomPanelContextualControl customPanelControlManager;
    private DoubleModel thresholdModel;
    private JTextField thresholdField;
    private JButton filterPanelButton;

    /**
     * Two alternative views of the aggregate counts; the expand and hide buttons keep exactly one
     * of them visible.
     */
    private Component shrunkAggStats;
    private Component expandedAggStats;
    private JLabel totalCountLabel;
    private JLabel overlapCountLabel;
    private JLabel postFilterCountLabel;
    private JPanel content;

    private TableRowSorter<GenePanelReviewTableModel> sorter;
    /**
     * Rebuilt in updateTable, so filter choices do not carry over from one panel to the next.
     */
    private GenePanelFilterUI filterUI;
    /**
     * Run in insertion order by fireUISizeChanged whenever the panel's height or layout may have
     * changed.
     */
    private List<Runnable> uiSizeChangeListeners = new ArrayList<>();


    private Trax trackView;
    /**
     * Set by preFilterEvaluatorFinished and null until then; it drives row shading, the overlap
     * count and the button highlight.
     */
    private PanelOverlapProvider primaryShader;
    /**
     * Set by postFilterEvaluationFinished and null until then; it decides which calls a clicked
     * row selects and which rows the filter keeps.
     */
    private PanelOverlapProvider secondaryShader;
    private SampleReviewPrivilegesState sampleReviewPrivs;
    private SampleCallListSelectionModel selectionModel;
    private CallIndexCache callIndexCache;
    private OrganismInfo organism;
    private RegionSearchService searchService;
    private GenePanelPrefValue prefValue;
    /**
     * When this preference is enabled, the dropdown is disabled so the panel choice cannot be
     * changed here.
     */
    private EventFilterPreferenceValue panelLockPref;
    private PrefTree prefTree;
    /**
     * Gate for all coverage columns; coverage columns never appear when it is false, whatever the
     * panel holds.
     */
    private boolean hasBamCoverage;

    /**
     * Stores collaborators and builds widgets, but creates no content panel; that waits for
     * constructContent.
     */
    public GenePanelsSidePanel(
            PrefTree prefTree,
            Trax trackView,
            OrganismInfo org,
            RegionSearchService searcher,
            SampleReviewPrivilegesState sampleReviewPrivs,
            SampleCallListSelectionModel selectionModel,
            CallIndexCache callIndexCache,
            boolean hasBamCoverage) {
        super(I18nTableAndPlotLabels.translate("Panels"));
        this.prefTree = prefTree;
        // Both preferences are read before createUIComponents because the custom-panel control is
        // constructed with the lock preference.
        prefValue = prefTree.getPanelSelectionListPref();
        panelLockPref = getPanelLockPref(prefTree);
        this.trackView = trackView;
        this.organism = org;
        this.searchService = searcher;
        this.sampleReviewPrivs = sampleReviewPrivs;
        this.selectionModel = selectionModel;
        this.callIndexCache = callIndexCache;
        this.hasBamCoverage = hasBamCoverage;
        createUIComponents();
    }

    /**
     * Internationalization
     */
    private static String i18nTranslate(String toConvert) {
        return I18nPanelsTabLabel.translate(toConvert);
    }

    /**
     * Creates every widget once; layout is done separately in layoutContent so it can be repeated.
     */
    private void createUIComponents() {
        title = new JLabel(i18nTranslate("Gene Panel"));
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        panelChooser = new JComboBox<>();
        thresholdLabel = new JLabel(i18nTranslate("Max sig. threshold")+":");
        thresholdModel = new DoubleModelFullSignificance(1, 0, 1);
        thresholdField = new DoubleTextField(thresholdModel);
        // Starts with an empty model; the regionsTableModel field is only assigned later, in
        // updateTable.
        regionsTable = new JXTable(new GenePanelReviewTableModel());
        regionsTable.setAlignmentX(Component.LEFT_ALIGNMENT);
        regionsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        regionsTable.setDefaultRenderer(String.class, new GenePanelTableCellRender());
        regionsTable.setDefaultRenderer(ChromosomeRegion.class, new GenePanelTableCellRender());
        regionsTable.setDefaultRenderer(Double.class, new GenePanelFormattedNumberTableCellRenderer());
        regionsTable.setDefaultRenderer(PanelReviewMinReadCell.class, new PanelReviewMinReadCell.Renderer());
        regionsTable.setDefaultRenderer(PanelReviewCoveragePercentCell.class, new PanelReviewCoveragePercentCell.Renderer());
        // Clicking an already-selected row fires no selection event, so this handler re-runs the
        // selection logic to repeat the zoom.
        regionsTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int index = regionsTable.rowAtPoint(e.getPoint());
                if (index >= 0) {
                    if (index == regionsTable.getSelectedRow()) {
                        //mimic listener's action if we click on an already-selected row.
                        handleSelectionChange(index);
                    }
                }
            }
        });


        customPanelControlManager = new CustomPanelContextualControl(organism, searchService, sampleReviewPrivs, panelLockPref, regionsTable);

        regionsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Ignores intermediate events while a selection is still changing, so only the
                // final row is handled; a cleared selection yields -1, which handleSelectionChange
                // skips.
                if (e.getValueIsAdjusting()) {
                    return;
                } else {
                    int row = regionsTable.getSelectedRow();
                    handleSelectionChange(row);
                }
            }
        });

        JTableHeader header = regionsTable.getTableHeader();
        // Wraps the look-and-feel header renderer so column identifiers are shown translated
        // without losing the default header styling.
        header.setDefaultRenderer(new CustomTableHeaderRenderer(header.getDefaultRenderer()));

        listpane = new JScrollPane(regionsTable);
        listpane.setAlignmentX(Component.LEFT_ALIGNMENT);
        filterPanelButton = new JButton(UIShapes.buildIconFromSVGFile("filter"));
        filterPanelButton.setEnabled(false); //disabled by default.
        filterPanelButton.setBorder(BorderFactory.createEmptyBorder(3, 2, 8, 5));
        filterPanelButton.setToolTipText(I18nPanelsTabLabel.translate("Filter regions"));
        // Reads the selections after showDialog returns and rebuilds the row filter from them
        // together with the current overlap providers.
        filterPanelButton.addActionListener(e -> {
            filterUI.showDialog();
            PanelFilterSelections filterSelections = filterUI.getSelections();
            setTableFilter(filterSelections);
        });


        // The count labels are created inside getExpandedAggStats, so this must run before
        // updateRowCount or either evaluation callback sets their text.
        shrunkAggStats = getShrunkAggStats();
        expandedAggStats = getExpandedAggStats();
        expandedAggStats.setVisible(false);
    }

    /**
     * Safe to call repeatedly, since it clears content first and re-applies MigLayout; hidemode 3
     * lets the hidden threshold controls and stats view take no space.
     */
    private void layoutContent() {
        content.setLayout(new MigLayout("fill, ins 1, gapy 0, hidemode 3"));
        content.removeAll(); //to re-layout after logical changes.
        content.add(title, "left, wrap");
        // The split lets the following components share this cell, so the chooser and the
        // custom-panel controls sit side by side.
        content.add(panelChooser, "left, growx, split 4, gapx 0");
        customPanelControlManager.addControlIntoPanel(content);

        content.add(thresholdLabel, "left, split");
        content.add(thresholdField, "left, growx, wrap");
        content.add(listpane, "growx, growy, push, wrap");
        // The filter button and the collapsed stats view share one row beneath the table.
        content.add(filterPanelButton, "top, split, gapleft 6, gaptop 6");
        content.add(shrunkAggStats, "growx, growy, wrap");
        content.add(expandedAggStats, "growx, growy, wrap");
    }

    @Override
    public JPanel constructContent() {
        // Content is created here, not in the constructor, so callbacks that touch content depend
        // on this having run first.
        content = new JPanel();
        layoutContent();
        return content;
    }

    /**
     * setupPanelChoices must run before updateTitle, because updateTitle selects an item in the
     * combo model built there. The item listener is already attached by then, so a non-empty
     * initial selection also writes the preference.
     */
    @Override
    public void acceptInitialModel(ViewablePanelsModel snapshot) {
        thresholdModel.setValue(snapshot.getPhenotypeBasedPanelThreshold());
        setupPanelChoices(snapshot);
        reportPanelErrors(snapshot.getCurrentPanelModel());
        updateTitle(snapshot.getCurrentPanelModel());
        updateTable(snapshot);
        updateTableHighlight();
        updateSpecialPanelContent(snapshot);
        updateRowCount(snapshot);
    }

    /**
     * Each call adds another listener, so threshold edits reach every handler passed in; a value
     * set before the first call reaches none.
     */
    @Override
    public void acceptControlHandler(GenePanelControlHandler handler) {
        //pass threshold changes on to the handler.
        thresholdModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                DoubleModel sourceModel = (DoubleModel) e.getSource();
                double newThreshold = sourceModel.getValue();
                handler.updatePhenotypeSignificanceThreshold(newThreshold);
            }
        });
    }

    /**
     * Unlike a content change, a new panel also shows its gene-change warnings and tells size
     * listeners, since the table columns and threshold row may differ.
     */
    @Override
    public void selectedPanelChanged(ViewablePanelsModel modelView) {
        updatePanelChoicesAndTitle(modelView);
        reportPanelErrors(modelView.getCurrentPanelModel());
        updateTable(modelView);
        updateSpecialPanelContent(modelView);
        updateRowCount(modelView);
        updateTableHighlight();
        //notify listeners that the layout may have changed.
        fireUISizeChanged();
    }

    /**
     * Same refresh as a panel switch, but without repeating the warnings dialog or notifying size
     * listeners.
     */
    @Override
    public void selectedPanelContentChanged(ViewablePanelsModel modelView) {
        updatePanelChoicesAndTitle(modelView);
        updateTable(modelView);
        updateSpecialPanelContent(modelView);
        updateRowCount(modelView);
        updateTableHighlight();
    }

    @Override
    public void preFilterEvaluatorFinished(PanelOverlapProvider provider) {
        this.primaryShader = provider;
        updateTableHighlight();
        // The label text comes from the provider stored just above, so the order of these two
        // steps matters.
        overlapCountLabel.setText(i18nTranslate("Panel regions with events") + ": " + getOverlappingCount());
    }

    @Override
    public void postFilterEvaluationFinished(PanelOverlapProvider provider) {
        this.secondaryShader = provider;
        updateTableHighlight();
        postFilterCountLabel.setText(i18nTranslate("Panel regions with post-filter events") +": " + getShowingCount());
        // The row filter holds the provider references it was built with, so it is rebuilt here to
        // see the new post-filter provider.
        setTableFilter(filterUI.getSelections());
    }

    /**
     * Sub views that need to be registered along with this one.
     */
    public Collection<GenePanelsView> getSubViews() {
        Set<GenePanelsView> result = new HashSet<>();
        result.add(customPanelControlManager);

        return result;
    }

    public boolean hasSaved() {
        return customPanelControlManager.hasSaved();
    }

    public Collection<GenePanelControlInterface> getSubControls() {
        Set<GenePanelControlInterface> result = new HashSet<GenePanelControlInterface>();
        result.add(customPanelControlManager);
        return result;
    }



    public void addUISizeListener(Runnable l) {
        uiSizeChangeListeners.add(l);
    }

    /**
     * Listeners run synchronously on the calling thread, in the order they were added.
     */
    public void fireUISizeChanged() {
        for (Runnable l : uiSizeChangeListeners) {
            l.run();
        }
    }

    private int getTotalRowCount(ViewablePanelsModel snapshot) {
        // Zero when there is no snapshot or no current panel; otherwise the element count of the
        // current panel model.
        return ((snapshot != null) && (snapshot.getCurrentPanelModel() != null)) ? snapshot.getCurrentPanelModel().getElementSize() : 0;
    }

    private int getOverlappingCount() {
        // Zero until the pre-filter evaluation has reported.
        return primaryShader != null ? primaryShader.getOverlapElementsSize() : 0;
    }

    private int getShowingCount() {
        // Zero until the post-filter evaluation has reported.
        return secondaryShader != null ? secondaryShader.getOverlapElementsSize() : 0;
    }

    /**
     * Builds the expanded stats view: a header with a hide button, then total, pre-filter overlap
     * and post-filter overlap labels filled in by later callbacks.
     */
    private Component getExpandedAggStats() {
        JPanel result = new JPanel(new MigLayout("fill"));
        JButton hide = new JButton(HIDE_ICON);
        hide.setPreferredSize(new Dimension(20, 20));
        result.add(new JLabel(i18nTranslate("Panel aggregate info")), "align left, growx");
        result.add(hide, "align right, width 20!, height 20!, wrap");
        totalCountLabel = new JLabel("");
        totalCountLabel.setToolTipText(i18nTranslate("Total regions in the panel"));
        result.add(totalCountLabel, "spanx 2, wrap");
        overlapCountLabel = new JLabel("");
        overlapCountLabel.setToolTipText(i18nTranslate("Panel regions overlapping events before filter"));
        result.add(overlapCountLabel, "spanx 2, wrap");
        postFilterCountLabel = new JLabel("");
        postFilterCountLabel.setToolTipText(i18nTranslate("Panel regions overlapping events after filter"));
        result.add(postFilterCountLabel, "spanx 2");
        // Swaps back to the collapsed view; revalidate is needed because, under hidemode 3,
        // visibility changes alter the layout.
        hide.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                shrunkAggStats.setVisible(true);
                expandedAggStats.setVisible(false);
                content.revalidate();
                content.repaint();
            }
        });
        return result;
    }


    /**
     * Shows the panel's gene-change warnings in a dialog, deferred to the event queue so the
     * current update finishes first. Nothing is shown when there is no panel or the warning list
     * is empty.
     */
    private void reportPanelErrors(final SinglePanelModel current) {
        if (current != null) {
            final List<String> warns = current.getWarnings();
            if (!warns.isEmpty()) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        StringBuilder mainMsgBuilder = new StringBuilder("<html>");
                        mainMsgBuilder.append("The following genes in ");
                        mainMsgBuilder.append(current.getSourcePanel().getDisplayString());
                        mainMsgBuilder.append(" were changed since it was defined.");
                        mainMsgBuilder.append("<br>");
                        mainMsgBuilder.append("Please let your administrator know and update the gene panel.");
                        mainMsgBuilder.append("</html>");
                        // Warnings are separated by blank lines in the dialog's detail text.
                        String errorList = String.join("\n\n", warns);
                        DialogUtil.displayMessageDialog(
                                (Window) content.getTopLevelAncestor(),
                                mainMsgBuilder.toString(),
                                errorList,
                                "Genes changed");
                    }
                });
            }
        }
    }

    private void updatePanelChooserNames(ViewablePanelsModel modelView) {
        panelChooserRenderer.updateMetaData(modelView);
        panelChooser.repaint();
    }

    /**
     * Brings the dropdown in line with the compiled panel keys by difference rather than
     * rebuilding it, so existing order and selection survive. Example: entries {"", A, B} and
     * compiled {A, C} give toAdd {C} and toRemove {"", B}. The empty entry is kept, C is appended
     * and B is dropped, and if B was selected the selection first moves to the empty entry.
     */
    private void updatePanelChoicesAndTitle(ViewablePanelsModel snapshot) {

        // The renderer needs the new metadata so existing keys show their current display strings.
        panelChooserRenderer.updateMetaData(snapshot);

        //update the contents of the dropdown. In many cases it won't change
        Set<String> currentCompiled = snapshot.getCompiledPanelsMetaData().keySet();
        Set<String> toAdd = new HashSet<>(currentCompiled);
        Set<String> currentSet = new HashSet<>();
        for (int i = 0; i < panelChooserModel.getSize(); i++) {
            currentSet.add(panelChooserModel.getElementAt(i));
        }
        toAdd.removeAll(currentSet);
        Set<String> toRemove = new HashSet<>(currentSet);
        toRemove.removeAll(currentCompiled);
        toRemove.removeAll(toAdd);
        for (String up : toAdd) {
            panelChooserModel.addElement(up);
        }
        // Runs after additions and before removals, so a newly compiled current panel already has
        // its key in the model when it is selected.
        updateTitle(snapshot.getCurrentPanelModel());
        for (String rm : toRemove) {
            if (!rm.isEmpty()) { //don't nix the "no panel" option.
                if (rm.equals(panelChooserModel.getSelectedItem())) {
                    panelChooserModel.setSelectedItem("");
                }
                panelChooserModel.removeElement(rm);
            }
        }
    }

    /**
     * Orders the dropdown as the empty no-panel entry, then saved panels in preference order
     * translated to map keys, then any remaining compiled keys. The LinkedHashSet keeps first
     * insertion order and drops repeats. Example: saved [X, Y] where only Y maps to key kY, and
     * compiled keys {kY, S}, give ["", kY, S].
     */
    private void setupPanelChoices(ViewablePanelsModel snapshot) {
        List<String> namesOfAvailablePanels = new ArrayList<>(prefValue.getGenePanelNames());
        LinkedHashSet<String> mapKeys = new LinkedHashSet<>(namesOfAvailablePanels.size());
        mapKeys.add(""); //to start with the no-panel option
        //translate each saved panel name into its key in the list.

        Map<String, PanelMetaData> metas = snapshot.getCompiledPanelsMetaData();
        for (String av : namesOfAvailablePanels) {
            String mapKey = PanelsModel.getMapKeyFromSaveKey(metas.values(), av);
            if (mapKey != null) {
                mapKeys.add(mapKey);
            }
        }

        //now any special panels, those aren't in the list
        mapKeys.addAll(metas.keySet());
        panelChooserModel = new DefaultComboBoxModel<>(mapKeys.toArray(new String[]{}));
        panelChooserRenderer = new PanelChoiceRenderer(snapshot);
        panelChooser.setRenderer(panelChooserRenderer);
        panelChooser.setModel(panelChooserModel);
        // A fixed prototype string sizes the combo box, so long panel names do not widen it.
        panelChooser.setPrototypeDisplayValue("Prototype Panel Text (Temporary Panel)");
        panelChooser.setEnabled(!panelLockPref.isEnabled());
        // Each change fires DESELECTED for the old item and SELECTED for the new one, so only
        // SELECTED is handled; the chosen key is stored and the preference tree is notified.
        panelChooser.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    String selected = (String) panelChooser.getSelectedItem();
                    prefValue.setValue(selected);
                    prefTree.fireFilterPreferencesChanged();
                }
            }
        });
    }

    /**
     * Sets only the total count; the two overlap counts are set by the evaluation callbacks.
     */
    private void updateRowCount(ViewablePanelsModel snapshot) {
        totalCountLabel.setText(i18nTranslate("Total panel regions") + ": " + getTotalRowCount(snapshot));
    }

    private void updateSpecialPanelContent(ViewablePanelsModel snapshot) {
        handlePhenotypeContents(snapshot.isPhenotypeBasedPanelSelected());
    }

    /**
     * The threshold row shows only for a phenotype-based panel; with hidemode 3 it takes no space
     * when hidden.
     */
    private void handlePhenotypeContents(boolean phenotypeSelected) {
        if (phenotypeSelected) {
            thresholdLabel.setVisible(true);
            thresholdField.setVisible(true);
        } else {
            thresholdLabel.setVisible(false);
            thresholdField.setVisible(false);
        }
    }

    /**
     * Builds the collapsed stats view: one right-aligned button that swaps in the expanded view.
     */
    private Component getShrunkAggStats() {
        JPanel result = new JPanel(new MigLayout("fill"));
        JButton expandButton = new JButton(i18nTranslate("Aggregate Info") + "...");
        expandButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                shrunkAggStats.setVisible(false);
                expandedAggStats.setVisible(true);
                content.revalidate();
                content.repaint();
            }
        });
        result.add(expandButton, "alignx right");
        return result;
    }

    /**
     * the current logic assumes that a single row is selected.
     */
    private void handleSelectionChange(int index) {
        if ((index >= 0) && (index < regionsTableModel.getRowCount())) {
            int modelindex = regionsTable.convertRowIndexToModel(index);
            PanelDisplayElement selected = regionsTableModel.getRow(modelindex);
            handleRegionSelection(selected);
        }
    }

    /**
     * Replaces the call selection first, then zooms when the element has a region; an element
     * without a region only changes the call selection.
     */
    private void handleRegionSelection(PanelDisplayElement elem) {
        selectOverlappingCalls(elem);
        ChromosomeRegion regions = elem.getRegion();
        if (regions != null) {
            actuallyZoomToRegion(regions);
        }
    }

    /**
     * Replaces the call selection with the calls that overlap this element after filtering. If the
     * secondary shader is not yet set, the selection is only cleared.
     */
    private void selectOverlappingCalls(PanelDisplayElement panelElement) {
        selectionModel.clearSelection();
        if (secondaryShader == null) {
            return;
        }
        //select the calls that overlap the element after filtering.
        Set<Integer> relevantCalls = secondaryShader.getOverlapCallsForElement(panelElement);
        // Each call index is added as its own one-element interval, so scattered indices are all
        // selected.
        for (int modelIndex : relevantCalls) {
            selectionModel.addModelSelectionInterval(modelIndex, modelIndex);
        }
    }

    /**
     * Closes the overview before setting the track selection to this single region.
     */
    private void actuallyZoomToRegion(ChromosomeRegion region) {
        ArrayList<ChromosomeRegion> toZoom = new ArrayList<>();
        toZoom.add(region);
        trackView.closeOverview();
        trackView.doSetSelection(toZoom, false);
    }

    /**
     * A fresh DefaultTableCellRenderer is made for each cell, so a background set for one shaded
     * cell is not carried over to the next cell painted.
     */
    private class GenePanelTableCellRender implements TableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            TableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
            JLabel result = (JLabel) defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // Renderers receive view rows, so the row is mapped to the model before the element is
            // looked up.
            int mrow = regionsTable.convertRowIndexToModel(row);
            PanelDisplayElement element = regionsTableModel.getRow(mrow);
            result.setOpaque(true);
            // Shading: overlaps both before and after filtering give orange, overlaps only before
            // filtering give pale yellow, and no pre-filter overlap keeps the default; a selected
            // row keeps the selection color.
            if (!isSelected) {
                if (primaryShader.overlaps(element)) {
                    if (secondaryShader.overlaps(element)) {
                        result.setBackground(HAS_EVENTS_COLOR);
                    } else {
                        result.setBackground(NOT_IN_TABLE_COLOR);
                    }
                }
            } //else, let the selected color show.

            TableColumn c = table.getColumnModel().getColumn(column);
            // Chooses text by column identifier. Gene Region shows the display region, and
            // Coverage Regions shows region names joined by commas with exon coordinates listed
            // one per line in the tooltip.
            if ("Gene Region".equals(c.getIdentifier())) {
                result.setText(element.getDisplayRegion());
                result.setToolTipText(element.getDisplayRegion());
            } else if ("Coverage Regions".equals(c.getIdentifier())) {
                List<String> regs = element.getCoverageRegions();
                List<ChromosomeRegion> actualRegs = element.getExons();
                List<String> regStrings = actualRegs.stream().map(ChromosomeRegion::toString).collect(Collectors.toList());
                result.setText(String.join(", ", regs));
                result.setToolTipText("<html>" + String.join("<br>", regStrings) + "</html>");
            } else {
                // Other columns keep the default text; the tooltip falls back to the display
                // region when the element has no tooltip of its own.
                String specialTip = element.getTooltip();
                result.setToolTipText(specialTip != null ? specialTip : element.getDisplayRegion());
            }
            return result;
        }
    }

    /**
     * Formats numbers in scientific notation before delegating, so shading still applies. Example:
     * 0.0001234 shows as 1.234E-4, with tooltip 1.23400E-4; non-numbers pass through unchanged.
     */
    private class GenePanelFormattedNumberTableCellRenderer extends GenePanelTableCellRender {
        DecimalFormat labelFormat = new DecimalFormat("0.000E0");
        DecimalFormat tooltipFormat = new DecimalFormat("0.00000E0");

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (value instanceof Number) {
                String afterFormatVal = labelFormat.format((Number) value);
                JLabel rv = (JLabel) super.getTableCellRendererComponent(table, afterFormatVal, isSelected, hasFocus, row, column);
                rv.setToolTipText(tooltipFormat.format((Number) value));
                return rv;
            } else {
                return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
        }
    }


    /**
     * Each snapshot gets a new model, or an empty one when no panel is current, followed by a new
     * sorter and a new filter dialog. Coverage results stored on the previous model therefore do
     * not carry over.
     */
    private void updateTable(ViewablePanelsModel snapshot) {
        SinglePanelModel panel = snapshot.getCurrentPanelModel();
        regionsTableModel = panel != null ? new GenePanelReviewTableModel(panel) : new GenePanelReviewTableModel();
        regionsTable.setModel(regionsTableModel);

        // Rows start sorted by P-Value ascending, and header clicks then cycle ascending,
        // descending and unsorted.
        regionsTable.setSortOrder("P-Value", SortOrder.ASCENDING);
        regionsTable.setSortOrderCycle(SortOrder.ASCENDING, SortOrder.DESCENDING, SortOrder.UNSORTED);
        updateTableColumns(snapshot);

        int colWidths = TableUtils.getTotalColWidth(regionsTable, 2);
        regionsTable.setMinimumSize(new Dimension(colWidths + 100, 100));

        // Replaces the table's sorter with one bound to the new model, which setTableFilter then
        // uses.
        sorter = new TableRowSorter<>(regionsTableModel);
        regionsTable.setRowSorter(sorter);
        // Fresh selections built from fixed values, so any filter chosen for the previous panel is
        // dropped.
        PanelFilterSelections selections = new PanelFilterSelections(false, false, false, false, 0d, 100d);
        filterUI = new GenePanelFilterUI(listpane, shouldShowCoverage(snapshot), selections);
        setTableFilter(selections);

        filterPanelButton.setEnabled(panel != null);
    }

    /**
     * Keeps or drops one model row. The remove-with-filtered-variants option keeps a row only if
     * it had no pre-filter overlap or still has a post-filter one, which drops rows whose events
     * were all filtered out. The remove-without-any-variant option also requires a pre-filter
     * overlap. Coverage bounds apply only to rows with a coverage result.
     */
    private static class GenePanelRowFilter extends RowFilter<GenePanelReviewTableModel, Integer> {
        private final PanelFilterSelections selections;

        private final PanelOverlapProvider preFilteredEvents;
        private final PanelOverlapProvider postFilteredEvents;
        @Override
        public boolean include(Entry<? extends GenePanelReviewTableModel, ? extends Integer> entry) {
            GenePanelReviewTableModel regionsTableModel = entry.getModel();

            // The entry identifier is the model row index, so it indexes the model directly.
            PanelDisplayElement element = regionsTableModel.getRow(entry.getIdentifier());
            boolean include = true;
            boolean hasPreFilterOverlaps = preFilteredEvents.overlaps(element);
            // A missing post-filter provider counts as no post-filter overlap.
            boolean hasPostFilterOverlaps = postFilteredEvents != null && postFilteredEvents.overlaps(element);
            if (selections.isRemoveWithFilteredVariants()) {
                include = !hasPreFilterOverlaps || hasPostFilterOverlaps;
            }

            if (selections.isRemoveWithoutAnyVariant()) {
                include &= hasPreFilterOverlaps;
            }

            PanelBamCoverageResult coverageResult = regionsTableModel.getCoverage(element);

            if( coverageResult != null) {
                // Percentage of nucleotides above the read threshold. Example: 45 of 60 gives
                // 75.0, which passes a minimum of 50 and a maximum of 100; 0 of 0 gives NaN, and
                // such a row is kept.
                double coveragePct = 100.0 * coverageResult.getNucAboveThresh() / coverageResult.getNucCountTotal();
                if (selections.isApplyMinCoverage()) {
                    //don't filter it out if it can't be evaluated.
                    include &= Double.isNaN(coveragePct) || coveragePct >= selections.getMinCoverage();
                }

                if (selections.isApplyMaxCoverage()) {
                    //don't filter it out if it can't be evaluated.
                    include &= Double.isNaN(coveragePct) || coveragePct <= selections.getMaxCoverage();
                }
            }

            return include;
        }

        public GenePanelRowFilter(PanelFilterSelections selections, PanelOverlapProvider preFilteredEvents, PanelOverlapProvider postFilteredEvents) {
            this.selections = selections;
            this.preFilteredEvents = preFilteredEvents;
            this.postFilteredEvents = postFilteredEvents;
        }
    }

    /**
     * Captures the providers as they are now, so it must be called again whenever either provider
     * changes, and only after updateTable has created the sorter.
     */
    private void setTableFilter(PanelFilterSelections filterSelections) {
        GenePanelRowFilter filter = new GenePanelRowFilter(filterSelections, primaryShader, secondaryShader);
        sorter.setRowFilter(filter);

    }

    /**
     * Despite its name, it syncs the dropdown selection to the current panel's map key, or to the
     * empty entry when there is none, and re-applies the lock.
     */
    private void updateTitle(SinglePanelModel panel) {
        String selectedStr = panel != null ? panel.getMetaData().getMapKey() : "";
        panelChooser.setSelectedItem(selectedStr);
        panelChooser.setEnabled(!panelLockPref.isEnabled());

    }

    /**
     * Repaints the table and highlights the side panel button when any region has events.
     */
    private void updateTableHighlight() {
        // Deferred to the event queue. The side panel button is colored when the pre-filter
        // provider reports any overlapping element, and reset otherwise.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                regionsTable.repaint();
                if (getOverlappingCount() > 0) {
                    setCustomButtonBg(HAS_EVENTS_COLOR);
                } else {
                    setCustomButtonBg(null);
                }
            }
        });
    }

    /**
     * Removes rejected columns from the view's column model only; the table model still holds
     * their data. Columns are collected first and removed afterward, so the enumeration is not
     * walked while the model changes.
     */
    private void updateTableColumns(ViewablePanelsModel snapshot) {
        TableColumnModel columnModel = regionsTable.getColumnModel();
        List<TableColumn> defaultColumns = new ArrayList<>();
        List<TableColumn> showColumns = new ArrayList<>();
        for (Enumeration<TableColumn> columnEnumeration = columnModel.getColumns(); columnEnumeration.hasMoreElements(); ) {
            TableColumn col = columnEnumeration.nextElement();
            Object colId = col.getIdentifier();
            defaultColumns.add(col);
            if (includeColumn(colId, snapshot)) {
                showColumns.add(col);
            }
        }
        defaultColumns.removeAll(showColumns);
        for (TableColumn col : defaultColumns) {
            columnModel.removeColumn(col);
        }
    }

    /**
     * Name is always shown, Gene Region only when coverage columns are not, P-Value only when the
     * panel has p-values, and the three coverage columns only when coverage applies; any other
     * identifier is hidden.
     */
    private boolean includeColumn(Object colId, ViewablePanelsModel snapshot) {
        SinglePanelModel currentPanel = snapshot.getCurrentPanelModel();
        boolean hasPVals = currentPanel!= null && (currentPanel.hasPValues());

        if (colId.equals("Name")) {
            return true;
        }

        if (colId.equals("Gene Region")) {
            return !shouldShowCoverage(snapshot);
        }

        if (colId.equals("P-Value")) {
            if (hasPVals) {
                return true;
            }
        }

        if (shouldShowCoverage(colId, snapshot)) {
            return true;
        }

        return false;
    }

    /**
     * True only for the three coverage column identifiers, and only when coverage applies to the
     * snapshot.
     */
    private boolean shouldShowCoverage(Object colId, ViewablePanelsModel snapshot) {
        boolean isColIdRelevant = colId.equals("Min Read") ||
                colId.equals("Coverage %") ||
                colId.equals("Coverage Regions");
        return isColIdRelevant && shouldShowCoverage(snapshot);
    }

    /**
     * Coverage applies only when the data has BAM coverage, a non-phenotype panel is current, and
     * that panel has some coverage.
     */
    private boolean shouldShowCoverage(ViewablePanelsModel snapshot) {
        SinglePanelModel currentPanel = snapshot.getCurrentPanelModel();
        boolean isPanelRelevant = !snapshot.isPhenotypeBasedPanelSelected()  &&
                (currentPanel != null) && (currentPanel.hasAnyCoverage());

        return hasBamCoverage && isPanelRelevant;
    }

    /**
     * Stores the results on the current table model, then restores the normal layout. That layout
     * is needed because onStartOfCoverageCalulations swapped content for a loading pane with
     * BorderLayout, and layoutContent sets MigLayout again.
     */
    @Override
    public void bamCoverageResultsReady(Map<PanelDisplayElement, ? extends PanelBamCoverageResult> results) {
        regionsTableModel.setCoverage(results);
        updateTableHighlight();
        //remove and re-add the controls that depend on the coverage.
        content.removeAll();
        layoutContent();
        content.revalidate();
        content.repaint();
        fireUISizeChanged();
    }

    /**
     * Replaces the whole panel with a non-editable HTML pane showing the source path and an
     * animated image; it stays until bamCoverageResultsReady lays the content out again.
     */
    @Override
    public void onStartOfCoverageCalulations(String path) {
        content.removeAll();
        content.setLayout(new BorderLayout());
        String url = UIResources.getResourceUrl("loading.gif").toString();
        String txt = "<html><center><h3>Loading from</h2><br>"+path +"<br><img src=\"" + url+
                "\" height=\"100\" width=\"100\"></img></center> </html>";

        JEditorPane ep = new JEditorPane("text/html", txt);
        ep.setEditable(false);
        content.add(ep);
        content.revalidate();
    }

    /**
     * Looks up the lock preference by name in the tree's event filter preferences and casts it to
     * the value type the lock checks use.
     */
    private EventFilterPreferenceValue getPanelLockPref(PrefTree tree) {
        EventFilterPreference fromSearch = tree.getEventFilterPreferencesByName().get("PANEL_FILTER_LOCK");
        return (EventFilterPreferenceValue) fromSearch;
    }

    /**
     * Draws dropdown keys as display strings: the empty key as the translated no-panel label,
     * special panels in a distinct color, and keys without metadata as the raw key. Its
     * constructor is private, so only the enclosing class can build one.
     */
    public static class PanelChoiceRenderer implements ListCellRenderer<String> {
        private DefaultListCellRenderer def = new DefaultListCellRenderer();
        private Map<String, PanelMetaData> metadata;

        private PanelChoiceRenderer(ViewablePanelsModel view) {
            updateMetaData(view);
        }

        /**
         * Swaps in the metadata map from the latest snapshot; the combo box shows new names on its
         * next repaint.
         */
        void updateMetaData(ViewablePanelsModel view) {
            metadata = view.getCompiledPanelsMetaData();
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus) {
            Component result = def.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value.isEmpty()) {
                ((JLabel) result).setText("(" + i18nTranslate("No Panel") + ")");
            } else {
                PanelMetaData md = metadata.get(value);
                if (md != null) {
                    ((JLabel) result).setText(md.getDisplayString());
                    if (GenePanel.getSpecialPanelNames().contains(md.getBaseName())) {
                        if (isSelected) {
                            result.setForeground(Color.lightGray);
                        } else {
                            result.setForeground(ColorUtil.SPECIAL_LIST_ITEM_COLOR);
                        }
                    }
                }
            }
            return result;
        }
    }
    /**
     * Delegates to the original header renderer for styling, then replaces its text and tooltip
     * with the translated column name; header values are cast to String.
     */
    private static class CustomTableHeaderRenderer implements TableCellRenderer {
        private TableCellRenderer defaultRenderer;

        public CustomTableHeaderRenderer(TableCellRenderer defaultRenderer) {
            this.defaultRenderer = defaultRenderer;
        }


        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component comp = defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (comp instanceof JLabel) {
                JLabel label = (JLabel) comp;
                String translatedText = I18nPanelsTabLabel.translate((String) value);
                label.setText(translatedText);
                label.setToolTipText(translatedText);
            }
            return comp;
        }
    }
}
