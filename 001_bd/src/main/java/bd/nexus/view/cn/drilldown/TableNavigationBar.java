/*
 * Builds the toolbar strip of a sample drill-down window and produces that window's PDF reports.
 * The constructor adds controls left to right in a FlowLayout. Each control either runs an action
 * taken from the window or the review controller, or changes the shared PrefTree view scope. A
 * privilege listener registered last shows, hides and enables those controls as lock and edit
 * state change. For a report, savePDF asks createPages for a list of PageEmitter objects, then a
 * Swing Timer emits them one at a time into a ComponentWriter. Finishing closes the document on a
 * background thread and opens it in a browser. Refresh, printing and report pages all use the Trax
 * track view, so setTrax must be called before any of them runs.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.SampleTestType;
import bd.dbentities.SeqVarConstants$;
import bd.dnacomputation.score.DGVSimilarity;
import bd.domainentities.core.Sample;
import bd.nexus.NamedProperty;
import bd.nexus.TimeFormat;
import bd.nexus.admin.PdfReportDetails;
import bd.nexus.admin.ReportSelectionModel;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.TemplateReportModel;
import bd.nexus.admin.WorkflowStagePanel;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.datatype.FileProcessingTypes;
import bd.nexus.tools.pdf.ComponentWriter;
import bd.nexus.tools.pdf.ComponentWriterFactory;
import bd.nexus.tools.pdf.HeaderFooter;
import bd.nexus.view.MultiselectionBox;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.DataColumn;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.genomeview.GenomeViewPanel;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewController;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeChangeListener;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeEvent;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.cn.preftree.PrefTreeSaveRestoreUIModel;
import bd.nexus.view.cn.preftree.SavePrefsDialog;
import bd.nexus.view.preferences.PrefChangeCategory;
import bd.nexus.view.preferences.PrefStorageIdentifier;
import bd.nexus.view.preferences.PrefStorageScope;
import bd.nexus.view.profileview.AbstractGlobalSimilaritySettingMenu;
import bd.nexus.view.track.Trax;
import bd.uiutil.DefaultFont;
import bd.uiutil.I18nNavigationBarLabels;
import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.TextUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.LabelView;
import javax.swing.text.Utilities;
import javax.swing.text.View;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.SNPSegConstants;
import legacy.bd.nexus.data.CallConstants;
import legacy.bd.nexus.ui.ProgressMonitor;
import legacy.bd.ui.BrowserControl;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;
import legacy.bd.util.HtmlUtil;

/**
 * Holds references to the window, the event table and the review controller, and stores the button
 * and action instances so the privilege listener and probeLoadingFinished can change them after
 * construction.
 */
public class TableNavigationBar extends JPanel {

    /**
     * Height shared by the bar's preferred size and by each separator, which is drawn two pixels
     * shorter (21).
     */
    private static final int PREFERRED_HEIGHT = 23;

    /**
     * Stateless converters from an event's integer call value to a display name; one shared
     * instance per call type is picked for each event page.
     */
    private static final CNEventFun CNEventFunInstance = new CNEventFun();
    private static final SNPEventFun SNPEventFunInstance = new SNPEventFun();
    private static final SeqVarEventFun SeqVarEventFunInstance = new SeqVarEventFun();

    private final SampleDrillDownWindow sampleDrillDownWindow;
    private final Sample sample;
    private final SampleInfo sampleInfo;
    private final SelectableTablePanel tableView;
    private final Action unlockSampleAction;
    private final Action lockSampleAction;
    private final Fun<String, Boolean> saveWorkflowStage;
    private final SampleReviewController sampleReviewController;

    private UpdAnalysisAction updAnalysisAction;
    private NavigationButton savePrefsButton;
    private DeletePrefsButton deletePrefsButton;
    private JComboBox workflowCombo;
    private JComboBox<PrefStorageIdentifier> sampleViewCombo;
    private MultiselectionBox queryMenu;
    private NavigationButton lockButton;
    private NavigationButton unlockButton;
    private NavigationButton startEditingButton;
    private NavigationButton endEditingButton;
    private NavigationButton pdfButton;
    private NavigationButton templateReportButton;
    private NavigationButton queryButton;
    private NavigationButton updAnalysisButton;
    private Action pdfAction;
    private Action templateReportAction;
    /**
     * Track view supplied later through setTrax; the refresh action, chromosome pages, event track
     * pages and print mode all call it.
     */
    private Trax trax;
    /**
     * Report chosen from the PDF popup; the first option is preselected, and it stays null when
     * the sample type offers no report options, which keeps pdfAction disabled.
     */
    private ReportSelectionModel selectedReport;
    private TemplateReportModel templateReportModel;
    private SampleReviewPrivilegeChangeListener sampleReviewPrivilegeChangeListener;
    /**
     * Listener on every preference category; stored here so the same object stays reachable from
     * the bar after it is registered on the PrefTree.
     */
    private PrefTree.PreferencesListener scopeChangeListener;

    /**
     * probesLoaded gates the PDF action until probeLoadingFinished runs; saveSampleWorkflowStage
     * is called with the chosen stage whenever the workflow combo's selection changes.
     */
    public TableNavigationBar(SampleDrillDownWindow sampleDrillDownWindow,
            Sample sample,
            SampleTypeModel sampleType,
            SelectableTablePanel tableView,
            SampleReviewController sampleReviewController,
            SimilarCasesOptions sampleTypes,
            boolean probesLoaded,
            Fun<String, Boolean> saveSampleWorkflowStage,
            SampleInfo sampleInfo) {

        this.sampleDrillDownWindow = sampleDrillDownWindow;
        this.sample = sample;
        this.tableView = tableView;
        this.sampleReviewController = sampleReviewController;
        this.lockSampleAction = sampleReviewController.getLockSampleAction();
        this.unlockSampleAction = sampleReviewController.getUnlockSampleAction();
        this.saveWorkflowStage = saveSampleWorkflowStage;
        this.sampleInfo  = sampleInfo;

        setBackground(SampleDrillDownWindow.WINDOW_BACKGROUND);
        setLayout(new FlowLayout(FlowLayout.LEFT, 4, 2));

        add(Box.createHorizontalStrut(4));
        addRefreshButton();
        addInfoButton();

        // End-editing is added before start-editing so both sit in the same spot in the flow; the
        // visibility rules and the privilege listener normally show only one of them.
        addEndEditingButton(sampleReviewController.getStopEditingAction());
        addStartEditingButton(sampleReviewController.getStartEditingAction());
        addWorkflowCombo(sampleType);



        addTemplateReportButton(sampleType);
        addPdfButton(sampleType, probesLoaded);
        addQueryButton(sampleTypes, sampleType);
        addRegionDrillDownButton();

        addUnlockButton();
        addLockButton();

        addUpdAnalysisButton();

        // The view combo must exist before the delete button is built, because
        // addDeletePrefsButton reads sampleViewCombo to set its initial enabled state.
        addSampleViewCombo(sampleDrillDownWindow.getPrefs());
        addSavePrefsButton(sampleDrillDownWindow.getPrefs());
        addCustomViewButton(sampleDrillDownWindow.getPrefs());
        addDeletePrefsButton(sampleDrillDownWindow.getPrefs());

        // Only oncology sample types get the aggregate profile and global similarity controls.
        if (sampleType.getTestType() == SampleTestType.ONCOLOGY) {
            addSeparator();
            add(new NavigationButton(sampleDrillDownWindow.aggregateProfileAction, "aggregate_profile_mono"));
            // The global similarity button is 20 pixels wide, so its settings menu arrow fits
            // beside it inside one container.
            Dimension dm = new Dimension(20, NavigationButton.defaultSize.height);
            NavigationButton globalSimilarityButton = new NavigationButton(sampleDrillDownWindow.globalSimilarityAction, dm, "global_similarity");
            addGlobalSimilarityButton(globalSimilarityButton, sampleDrillDownWindow.globalSimilarityMenu);
        }

        // Registered last because the listener touches the lock, unlock, start and end editing
        // buttons, the workflow combo and updAnalysisAction, all of which are null until the calls
        // above have run.
        addActionStateListeners();

        // Sets only a small preferred width; the height is PREFERRED_HEIGHT.
        setPreferredSize(new Dimension(124, PREFERRED_HEIGHT));
    }

    /**
     * Separator is a 1-pixel-wide light gray panel, two pixels shorter than the bar.
     */
    private void addSeparator() {
        JPanel separator = new JPanel();
        separator.setPreferredSize(new Dimension(1, PREFERRED_HEIGHT - 2));
        separator.setBackground(Color.LIGHT_GRAY);
        add(separator);
    }

    private void addRefreshButton() {
        Action refreshAction = new AbstractAction(I18nNavigationBarLabels.translate("Refresh")) {
            public void actionPerformed(ActionEvent actionEvent) {
                // Requires setTrax to have been called; until then trax is null.
                trax.refresh();
            }
        };
        add(new NavigationButton(refreshAction, "refresh"));
    }

    private void addInfoButton() {
        Action infoAction = new AbstractAction(I18nNavigationBarLabels.translate("Sample Info")) {
            public void actionPerformed(ActionEvent actionEvent) {
                sampleDrillDownWindow.showInfo();
            }
        };
        add(new NavigationButton(infoAction, "info"));
    }

    private void addCustomViewButton(PrefTree prefTree) {
        Action addViewAction = new AbstractAction("Add Custom View") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog is modal, so this call blocks until it closes. It is placed over the
                // window that holds savePrefsButton, which exists because the save button is added
                // before this one.
                JDialog dialog = new AddCustomViewDialog(prefTree, TableNavigationBar.this);
                dialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(savePrefsButton));
                dialog.setModal(true);
                dialog.setVisible(true);
            }
        };

        add(new NavigationButton(addViewAction, new Dimension(24, 20), "view_settings_plus"));
    }

    private void addSavePrefsButton(PrefTree prefTree) {
        // One dialog instance is built here and reused each time the save button is pressed.
        final SavePrefsDialog prefWindow = new SavePrefsDialog(sampleDrillDownWindow.getPrefs(), sampleReviewController, this);
        PrefTreeSaveRestoreUIModel.PrefsSavedListener prefsSavedListener = new PrefTreeSaveRestoreUIModel.PrefsSavedListener() {
            @Override
            public void prefsSaved() {
                // After a save, every preference category is announced as changed so all listeners
                // re-read their settings.
                prefTree.notifyPreferencesChanged(EnumSet.allOf(PrefChangeCategory.class));
            }
        };
        prefWindow.addPrefsSavedListener(prefsSavedListener);

        Action saveViewAction = new AbstractAction("Save view preferences") {
            public void actionPerformed(ActionEvent actionEvent) {
                prefWindow.showDialog();
            }
        };

        // Any preference change refreshes the save button tooltip and asks the review controller
        // to recompute its actions' enabled state.
        this.scopeChangeListener = this::scopeChanged;
        prefTree.addAllCategoryPreferenceListener(this.scopeChangeListener);
        savePrefsButton = new NavigationButton(saveViewAction, new Dimension(24, 20), "view_settings");
        add(savePrefsButton);

        // Sets the tooltip once at construction; it is set again on scope and privilege changes.
        updateSaveSettingActionEnable();
    }

    private void scopeChanged() {
        updateSaveSettingActionEnable();
        sampleReviewController.updateActions();
    }

    /**
     * Sets the save button's tooltip to a fixed text; it is called at construction, from
     * scopeChanged and on EDIT or PERSIST privilege events.
     */
    private void updateSaveSettingActionEnable() {
        String toolTipText = "Save view preferences";
        sampleDrillDownWindow.getPrefs().getCurrentStorageIdentifier();
        savePrefsButton.setToolTipText(toolTipText);
    }

    private void addDeletePrefsButton(PrefTree prefTree) {
        Action deleteAction = new AbstractAction("Delete Custom View") {

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // The combo is null only if this runs before addSampleViewCombo, which the
                // constructor's order rules out.
                if (sampleViewCombo != null) {
                    PrefStorageIdentifier toRemove = (PrefStorageIdentifier) sampleViewCombo.getSelectedItem();
                    // Deletion goes ahead only when three things hold: an item is selected, it is
                    // the scope the PrefTree is currently using, and it is one of the custom
                    // views. The three built-in views can never be deleted this way.
                    if (toRemove != null && toRemove.equals(prefTree.getCurrentStorageIdentifier()) &&
                            prefTree.getCustomIdentifiers().contains(toRemove)) {
                        // The confirm dialog is shown later on the event thread, after the current
                        // action event has finished.
                        SwingUtilities.invokeLater(() -> {

                            String msg = "The currently selected view will be deleted.";
                            int result = JOptionPane.showConfirmDialog(TableNavigationBar.this, msg,
                                    "Confirm Delete", JOptionPane.OK_CANCEL_OPTION);
                            if (result == JOptionPane.OK_OPTION) {

                                // Steps run in order. First the view is removed from the PrefTree
                                // and from the combo. Then the scope moves to item 0, which
                                // updateViewComboContent always fills with the per-sample-type
                                // built-in. Last, the combo is rebuilt so its selection matches
                                // the new scope.
                                prefTree.doDelete(toRemove);
                                sampleViewCombo.removeItem(toRemove);
                                prefTree.setScope(sampleViewCombo.getItemAt(0));

                                updateViewComboContent(prefTree);
                            }
                        });
                    }
                }
            }
        };

        deletePrefsButton = new DeletePrefsButton(deleteAction, "view_settings_minus", new Dimension(24, 20));
        add(deletePrefsButton);

        // Sets the delete action's enabled state for the combo's initial selection; later it is
        // resynced from the combo's action listener.
        deletePrefsButton.syncWithSampleViewCombo(sampleViewCombo, prefTree);
    }

    private void addUnlockButton() {
        unlockButton = new NavigationButton(unlockSampleAction, "unlock");
        // Unlock is shown when the unlock action is enabled and lock is shown otherwise, so
        // exactly one of the two starts visible. LOCK events later swap them using isLocked.
        unlockButton.setVisible(unlockSampleAction.isEnabled());
        add(unlockButton);
    }

    private void addLockButton() {
        lockButton = new NavigationButton(lockSampleAction, "lock");
        lockButton.setVisible(!unlockSampleAction.isEnabled());
        add(lockButton);
    }

    private void addUpdAnalysisButton() {
        updAnalysisAction = sampleReviewController.getUpdAnalysisAction();
        updAnalysisButton = new NavigationButton(updAnalysisAction, "upd");
        // Hidden and disabled here. probeLoadingFinished makes the button visible when UPD
        // analysis exists, and EDIT or PERSIST events enable the action while editing, until the
        // analysis is done.
        updAnalysisButton.setVisible(false);
        updAnalysisAction.setEnabled(false);
        add(updAnalysisButton);
    }

    private void addEndEditingButton(Action endEditingAction) {
        endEditingButton = new NavigationButton(endEditingAction, "end_edit");
        // Shown only when the user has edit privilege and the stop-editing action is currently
        // enabled.
        endEditingButton.setVisible(sampleReviewController.getLockEditPrivs().canEdit() && endEditingAction.isEnabled());
        add(endEditingButton);
    }

    private void addStartEditingButton(Action startEditingAction) {
        startEditingButton = new NavigationButton(startEditingAction, "start_edit");
        add(startEditingButton);
        // Hidden only when all three hold: the lock action is enabled, the user can edit, and
        // start-editing is disabled. For example, a user without edit privilege always sees the
        // button.
        startEditingButton.setVisible(!lockSampleAction.isEnabled() ||
                    !sampleReviewController.getLockEditPrivs().canEdit() ||
                    startEditingAction.isEnabled());
    }

    private void addSampleViewCombo(PrefTree prefTree) {
        sampleViewCombo = new JComboBox<>();
        sampleViewCombo.setToolTipText(I18nNavigationBarLabels.translate("View"));
        sampleViewCombo.setFont(new DefaultFont(Font.PLAIN, 11));
        sampleViewCombo.setPreferredSize(new Dimension(150, 20));
        sampleViewCombo.setRenderer(new PreferenceStorageIdentifierCellRenderer());

        // The combo is filled before its action listener is attached, so the initial model does
        // not trigger setScope or a preferences notification.
        updateViewComboContent(prefTree);

        sampleViewCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // Every action event from the combo switches the PrefTree scope and announces all
                // categories as changed; that notification also reaches scopeChanged through the
                // all-category listener.
                prefTree.setScope((PrefStorageIdentifier) sampleViewCombo.getSelectedItem());
                prefTree.notifyPreferencesChanged(EnumSet.allOf(PrefChangeCategory.class));

                // deletePrefsButton is still null while the constructor runs, because it is
                // created after this combo.
                if (deletePrefsButton != null) {
                    deletePrefsButton.syncWithSampleViewCombo(sampleViewCombo, prefTree);
                }
            }
        });

        // The separator and the "View:" label are added first so they appear to the left of the
        // combo.
        addSeparator();

        JLabel viewLabel = new JLabel("View:");
        viewLabel.setSize(viewLabel.getPreferredSize());
        add(viewLabel);
        add(sampleViewCombo);
    }

    /**
     * Rebuilds the combo from scratch: the three built-in scopes in fixed order (per sample type,
     * per sample type per user, per sample), then every custom view from the PrefTree. The
     * PrefTree's current identifier is selected on the model before the model is installed.
     */
    void updateViewComboContent(PrefTree prefTree) {
        ArrayList<PrefStorageIdentifier> viewLevels = new ArrayList<>();
        viewLevels.add(PrefStorageScope.getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE_TYPE));
        viewLevels.add(PrefStorageScope.getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE_TYPE_PER_USER));
        viewLevels.add(PrefStorageScope.getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE));
        viewLevels.addAll(prefTree.getCustomIdentifiers());

        DefaultComboBoxModel<PrefStorageIdentifier> model = new DefaultComboBoxModel<>(
                viewLevels.toArray(new PrefStorageIdentifier[0]));
        model.setSelectedItem(prefTree.getCurrentStorageIdentifier());
        sampleViewCombo.setModel(model);
    }

    /**
     * The first stage is always the unreviewed stage, followed by the sample type's own stages;
     * for example, stages {A, B} give {UNREVIEWED_STAGE, A, B}.
     */
    private void addWorkflowCombo(SampleTypeModel sampleType) {
        final String[] stages = sampleType.getWorkflowStages();
        final String[] workflowStages = new String[stages.length + 1];
        workflowStages[0] = WorkflowStagePanel.UNREVIEWED_STAGE;
        System.arraycopy(stages, 0, workflowStages, 1, stages.length);
        workflowCombo = new JComboBox(workflowStages);
        // Stays disabled until an EDIT or PERSIST event reports that the sample is locked for
        // editing by this user.
        workflowCombo.setEnabled(false);
        // The stored stage is selected before the listener is attached, so showing the current
        // value does not save it again.
        workflowCombo.setSelectedItem(sample.dnaData().getWorkflowStage());
        workflowCombo.setToolTipText(I18nNavigationBarLabels.translate("Workflow stage"));
        workflowCombo.setFont(new DefaultFont(Font.PLAIN, 11));
        workflowCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // Each selection change is passed straight to the save function; the Boolean it
                // returns is not checked here.
                setWorkflowStage((String) workflowCombo.getSelectedItem());
            }
        });
        add(workflowCombo);
    }

    private void addActionStateListeners() {
        sampleReviewPrivilegeChangeListener = new SampleReviewPrivilegeChangeListener() {
            @Override
            public void samplePrivilegeChanged(SampleReviewPrivilegeEvent event) {
                // LOCK events swap the lock and unlock buttons based on whether the sample is now
                // locked.
                if (event.getType() == SampleReviewPrivilegeEvent.ChangeType.LOCK) {
                    boolean val = sampleReviewController.getLockEditPrivs().isLocked();
                    unlockButton.setVisible(val);
                    lockButton.setVisible(!val);
                }
                if (event.getType() == SampleReviewPrivilegeEvent.ChangeType.EDIT ||
                        event.getType() == SampleReviewPrivilegeEvent.ChangeType.PERSIST) {
                    SampleReviewPrivilegesState lockEditPrivs = sampleReviewController.getLockEditPrivs();
                    boolean val = lockEditPrivs.isLockedForEditByMe();
                    boolean persisting = lockEditPrivs.isPersisting();

                    // While a persist is in progress the start and end editing buttons are left as
                    // they are, but the other controls below are still updated.
                    if(!persisting) {
                        startEditingButton.setVisible(!val);
                        endEditingButton.setVisible(val);
                    }
                    // The workflow combo and the sample info editor are editable only while the
                    // sample is locked for editing by this user; editing factors also needs the
                    // canEditFactors privilege.
                    workflowCombo.setEnabled(val);
                    sampleDrillDownWindow.getSampleInfoPanel().setEditable(sampleReviewController.getLockEditPrivs().canEditFactors() && val);
                    sampleDrillDownWindow.checkDeleteButton();
                    sampleDrillDownWindow.checkRestoreButton();
                    sampleDrillDownWindow.checkAddSeqVarEventButton();
                    updateSaveSettingActionEnable();
                    // UPD analysis can run only while editing and only if it has not already been
                    // done.
                    updAnalysisAction.setEnabled(val && ! updAnalysisAction.isUpdDone());
                }
            }
        };
        // Registered through addWeakListener; the field above also holds the listener, so this bar
        // keeps it reachable.
        sampleReviewController.getLockEditPrivs().addWeakListener(sampleReviewPrivilegeChangeListener);
    }

    /**
     * Builds the PDF report button plus a drop-down arrow that opens a radio menu of the sample
     * type's report options. The button and arrow share one zero-gap container so they look like
     * one control.
     */
    private void addPdfButton(SampleTypeModel sampleType, boolean probesLoaded) {
        JPanel containerPanel = new JPanel();
        containerPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        pdfAction = new AbstractAction(I18nNavigationBarLabels.translate("Report")) {
            public void actionPerformed(ActionEvent actionEvent) {
                savePDF();
            }
        };

        pdfButton = new NavigationButton(pdfAction, "pdf");
        containerPanel.add(pdfButton);


        // A one-element array so the mouse listener and the popup listener can both flip the same
        // flag. While the flag is false, a press on the arrow does not open the menu.
        final boolean[] popupTriggerEnabled = {true};

        final JPopupMenu reportMenu = new JPopupMenu();
        ButtonGroup bg = new ButtonGroup();
        // One radio item per report option. Picking an item records that report, shows its name as
        // the button tooltip and starts a report at once by calling the PDF action.
        for (final PdfReportDetails p : sampleType.getReportOptions()) {
            JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(p.getModel().getName());
            bg.add(menuItem);
            menuItem.addActionListener(actionEvent -> {
                selectedReport = p.getModel();
                pdfButton.setToolTipText(selectedReport.getName());
                pdfAction.actionPerformed(actionEvent);
            });
            reportMenu.add(menuItem);
        }
        // Preselects the first option so the button has a report to run without opening the menu.
        if (reportMenu.getComponentCount() > 0) {
            JRadioButtonMenuItem item0 = (JRadioButtonMenuItem) reportMenu.getComponent(0);
            item0.setSelected(true);
            selectedReport = sampleType.getReportOptions().get(0).getModel();
        }
        // The action is enabled only when a report exists and probes are loaded;
        // probeLoadingFinished re-enables it later based only on the report.
        boolean enabled = selectedReport != null && probesLoaded;
        Icon arrow = UIResources.loadIcon("PopupMenuDownArrow.png");

        // Display the Arrow
        JLabel arrowDisplay = new JLabel(arrow);

        // Listen for open request
        MouseListener click = new MouseAdapter() {
            public void mousePressed(MouseEvent mouseEvent) {
                // The menu opens only when the PDF action is enabled and the flag allows it; the
                // flag is cleared before showing so a repeated press does not reopen it.
                if (pdfAction.isEnabled() && popupTriggerEnabled[0]) {
                    popupTriggerEnabled[0] = false;
                    // Shown relative to the PDF button, 20 pixels left of it and 20 pixels down,
                    // so it drops below the button and arrow.
                    reportMenu.show(pdfButton, -20, 20);
                }
            }
        };

        pdfAction.setEnabled(enabled);
        reportMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
                // The flag is reset through invokeLater, after the current event finishes. A press
                // on the arrow that closes the menu therefore still sees the flag as false and
                // does not reopen the menu at once.
                SwingUtilities.invokeLater(() -> popupTriggerEnabled[0] = true);
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
                SwingUtilities.invokeLater(() -> popupTriggerEnabled[0] = true);
            }
        });


        arrowDisplay.addMouseListener(click);
        arrowDisplay.setSize(new Dimension(16, 16));
        // A negative left inset pulls the arrow 3 pixels toward the PDF button.
        arrowDisplay.setBorder(new EmptyBorder(0, -3, 0, 0));
        containerPanel.add(arrowDisplay);

        add(containerPanel);
    }

    private void addTemplateReportButton(SampleTypeModel sampleType) {
        TemplateReportSelector reportSelector = new TemplateReportSelector(sampleInfo, sample, sampleType, sampleDrillDownWindow);
        // The template report button, its selector and its behavior come from
        // TemplateReportSelector; this bar only places the button.
        add(reportSelector.createTemplateReportButton(tableView));
    }

    /**
     * Places the similarity button and its settings menu side by side in a zero-gap container,
     * with the same popup offset and negative inset as the query and PDF arrows.
     */
    private void addGlobalSimilarityButton(NavigationButton mainButton, AbstractGlobalSimilaritySettingMenu settingButton) {
        JPanel containerPanel = new JPanel();
        containerPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        containerPanel.add(mainButton);

        settingButton.setPopupOffset(-20, 0);
        settingButton.setSize(settingButton.getPreferredSize());
        settingButton.setBorder(new EmptyBorder(0, -3, 0, 0));
        containerPanel.add(settingButton);

        add(containerPanel);
    }

    private void addQueryButton(SimilarCasesOptions sampleTypes, SampleTypeModel sampleType) {
        JPanel containerPanel = new JPanel();
        containerPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        // Pressing the query button clicks the menu box, so both controls open the same menu.
        final Action queryAction = new AbstractAction("Sample query") {
            public void actionPerformed(ActionEvent actionEvent) {
                queryMenu.doClick();
            }
        };

        queryButton = new NavigationButton(queryAction, "query");
        containerPanel.add(queryButton);

        if(sampleType.isOgmSv()) {
        }

        // queryMenu is assigned after queryAction is built; the action reads the field only when
        // clicked, so it sees the assigned menu.
        queryMenu = new TableNavQueryMenu(sampleTypes, sampleType);
        queryMenu.setPopupOffset(-20, 0);
        queryMenu.setSize(queryMenu.getPreferredSize());
        queryMenu.setBorder(new EmptyBorder(0, -3, 0, 0));
        containerPanel.add(queryMenu);



        add(containerPanel);
    }
    
    private void addRegionDrillDownButton() {
        AbstractAction act = new AbstractAction(I18nNavigationBarLabels.translate("Region Drill Down")) {
            public void actionPerformed(ActionEvent e) {
                sampleDrillDownWindow.showGeneRegions();
            }
        };

        add(new NavigationButton(act, "drill_down"));
    }

    private void setWorkflowStage(String stage) {
        saveWorkflowStage.eval(stage);
    }

    /**
     * The track view's preferred size uses the bar's width at the time of the call, which is 0 if
     * the bar has not been laid out yet, and a fixed height of 512.
     */
    public void setTrax(Trax trax) {
        this.trax = trax;
        trax.setPreferredSize(new Dimension(getWidth(), 512));
    }

    /**
     * Builds the query tooltip from how many sample types are selected. With 3 of 10 it ends in
     * "3/10"; with 0 or all 10 it ends in "All". The orange background appears whenever at least
     * one type is selected, including when all are.
     */
    protected void updateSampleQueryButton(List<SampleTypeModel> currentSampleTypesToQuery, int totalCount) {
        int filtered = currentSampleTypesToQuery.size();
        String tooltip = I18nNavigationBarLabels.translate("Similar previous cases query") + ":";
        if (filtered == 0 || filtered == totalCount) {
            tooltip += ' ' + I18nNavigationBarLabels.translate("All");
        } else {
            tooltip += ' ' + Integer.toString(filtered) + '/' + Integer.toString(totalCount);
        }
        queryButton.setToolTipText(tooltip);
        if (filtered > 0) {
            queryButton.setOpaque(true);
            queryButton.setBackground(Color.ORANGE);
            queryButton.repaint();
        } else {
            queryButton.setOpaque(false);
            queryButton.repaint();
        }
    }

    /**
     * Prints the tracks into an in-memory PDF with no title and zero margins and places it on the
     * system clipboard as application/pdf. The same bytes are also written to a temporary file,
     * which is then opened in a browser.
     */
    private void copyPDFToClipBoard() throws IOException {
        trax.enterPrintMode();
        ByteArrayOutputStream fout = new ByteArrayOutputStream();
        ComponentWriter w = ComponentWriterFactory.createWriter(null, fout, 0, 0);

        trax.printTracks(w, null, true);

        w.finish();
        w.closeDocument();
        byte[] bytes = fout.toByteArray();

        Transferable transferable = new PDFTransferable(bytes);

        java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);

        File file = File.createTempFile("nxclinical", ".pdf");
        FileOutputStream f = new FileOutputStream(file);
        f.write(bytes);
        f.close();

        BrowserControl.displayURL(file.getCanonicalFile().toURI().toString());
        trax.exitPrintMode();
    }

    private void savePDF() {
        // Samples with any structural variant calls are refused with a message and produce no
        // report.
        boolean svEventsFound = tableView.sampleCallModel.getAllSv().size() > 0;

        if (svEventsFound) {
            JOptionPane.showMessageDialog(sampleDrillDownWindow,
                    "The PDF report is not supported for samples with structural variants.");
            return;
        }

        // The report is written to the working directory under the sample name plus ".pdf". Any
        // existing file is deleted first; a failed delete is only logged.
        String filename = sample.name() + ".pdf";
        File file = new java.io.File(filename);
        if (!file.delete()) {
            System.err.println("can't delete report pdf: " + file.getAbsolutePath());
        }
        int dpi = Toolkit.getDefaultToolkit().getScreenResolution();

        trax.enterPrintMode();
        try {
            final FileOutputStream fout = new FileOutputStream(file);
            int cm = 2;
            // Margin is 2 cm converted to inches (0.393701 per cm) times the screen dpi. At 96 dpi
            // this gives 0.787402 × 96 = 75.59, truncated to 75.
            int marginSize = (int) (0.393701 * cm * dpi);
            final ComponentWriter w = ComponentWriterFactory.createWriter("Sample: " + sample.name(), fout, marginSize, marginSize);
            // Page emitters are built before the progress dialog, because the dialog's maximum
            // depends on how many pages there are.
            final List<PageEmitter> pages =
                    createPages(w.getHeaderFooter(), filename, fout);
            final Iterator<PageEmitter> iter = pages.iterator();
            // The maximum is pages.size() - 1 while count reaches pages.size() on the last page,
            // so the bar is full by the last tick.
            final ProgressMonitor progressMonitor = new ProgressMonitor(this,
                    "Generating: " + selectedReport.getName(),
                    "", 0, pages.size() - 1);
            progressMonitor.setModal(false);
            progressMonitor.setTitle("Report: " + selectedReport.getName());
            progressMonitor.setMillisToDecideToPopup(0);
            // The timer is created without a listener because the listener must refer to the
            // timer; it is attached further down.
            final Timer timer = new Timer(1000, null); // set up the timer later


            // Each tick checks for cancel, advances the progress, takes the next page and then
            // stops the timer. The page itself is emitted in a later event-thread task, which
            // either restarts the timer for the next page or finishes. The first tick always finds
            // a page, because createPages always adds the sample info page.
            ActionListener action = new ActionListener() {
                int count;

                public void actionPerformed(ActionEvent actionEvent) {
                    if (progressMonitor.isCanceled()) {
                        finish();
                        return;
                    }
                    progressMonitor.setProgress(++count);
                    final PageEmitter emitter = iter.next();
                    progressMonitor.setNote(emitter.getTask());
                    // Stopping the repeating timer prevents another tick from starting while the
                    // current page is still being emitted.
                    timer.stop();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            emitter.emit(w);
                            if (iter.hasNext()) {
                                // The first page waits the timer's full 1000 ms; every later page
                                // is scheduled 64 ms after the previous one is done.
                                timer.setInitialDelay(64);
                                timer.restart();
                            } else {
                                finish();
                            }
                        }
                    });
                }

                // Shared by cancel and normal completion. It stops the timer, gives each page not
                // yet emitted its onCancel call, and leaves print mode. The document is then
                // closed off the event thread.
                void finish() {
                    timer.stop();
                    // On completion the iterator is already empty. On cancel this is what lets the
                    // finishing page restore the table selection.
                    while (iter.hasNext()) {
                        iter.next().onCancel();
                    }
                    trax.exitPrintMode();
                    new Thread() {
                        public void run() {
                            w.finish();
                            w.closeDocument();
                            try {
                                fout.close();
                                if (!progressMonitor.isCanceled()) {
                                    // The browser is opened only when the user did not cancel; a
                                    // canceled report is still closed and written.
                                    BrowserControl.displayURL(new File(new File(filename).getCanonicalPath()).toURI().toString());
                                }
                            } catch (IOException exc) {
                                // This IOException is rethrown on the background thread, not on
                                // the caller of savePDF.
                                throw new CompletionException(exc);
                            }
                        }
                    }.start();

                }
            };

            timer.addActionListener(action);
            timer.start();
        } catch (FileNotFoundException exc) {
            // A report file that cannot be opened for writing stops the report before the timer
            // starts.
            throw new CompletionException(exc);
        }
    }

    /**
     * Builds the pages in output order: overview ideogram, whole-genome plot, sample info, one
     * page per chromosome, one page per event, then a finishing page. When ISCN nomenclature is
     * requested it is inserted at the front. Only the sample info page is added unconditionally;
     * every other page depends on the selected report's flags.
     */
    private List<PageEmitter> createPages(final HeaderFooter pageHandler, final String filename, final FileOutputStream fout) {
        List<PageEmitter> results = new ArrayList<PageEmitter>();
        // TreeMap keyed by chromosome index, filled only when chromosome plots are requested.
        Map<Integer, List<CallDetails>> eventByChrom = new TreeMap<Integer, List<CallDetails>>();
        final ReportSelectionModel model = getSelectedReport();
        // One HTML editor pane shared by all event pages; sharing works because pages are emitted
        // one at a time on the event thread.
        final JEditorPane p = new JEditorPane();
        p.setContentType("text/html");
        if (model.includeOverviewIdeogram.get()) {
            PageEmitter page = new PageEmitter() {
                public String getTask() {
                    return "Overview Ideogram";
                }

                final OverviewPanel comp = sampleDrillDownWindow.getOverviewPanel();

                public void prepare() {
                    // do nothing
                }

                public void emit(ComponentWriter w) {
                    // Starts a new page when fewer than 450 units remain below the writer's
                    // current position.
                    if (w.getHeight() - w.getY() < 450) {
                        w.newPage();
                    }
                    w.print("<html><h2>Overview</h2></html>");
                    int origWidth = comp.getWidth();
                    int origHeight = comp.getHeight();
                    // The overview is drawn at a fixed 1024 × 400. The original size is restored
                    // in the finally block, even if adding the image fails.
                    int imageWidth = 1024;
                    int imageHeight = 400;
                    comp.setSize(imageWidth, imageHeight);
                    Graphics2D g2 = w.createGraphics(imageWidth, imageHeight);
                    comp.printOverview(g2);
                    g2.dispose();

                    // Scale factor from the component's width to the printable width. For example,
                    // with a writer width of 800, a component width of 1024 and a writer scale of
                    // 1, sx is 0.78125 and the 400-pixel height becomes 312.
                    double sx = ((double) w.getWidth()) / (((double) comp.getWidth()) * w.getScale());
                    imageHeight
                            = (int) (sx * comp.getHeight());
                    int gap = 10;
                    try {
                        w.addImage(imageHeight, gap);
                    } finally {
                        comp.setSize(origWidth, origHeight);
                    }
                }

                public void finish() {
                    // do nothing
                }
            };
            results.add(page);
        }
        if (model.includeWholeGenomePlot.get() && sampleDrillDownWindow.getWholeGenomeView().shouldBeShown()) {
            PageEmitter page = new PageEmitter() {
                public String getTask() {
                    return "Whole Genome Plot";
                }

                GenomeViewPanel wholeGenomeView = sampleDrillDownWindow.getWholeGenomeView();
                final ViewerPanel comp = wholeGenomeView.getScatterPanel();
                final ViewerPanel comp2 = wholeGenomeView.getSnpScatterPanel();
                // Plot sizes are captured when the page is built, during createPages, and are put
                // back after the plots are painted at print heights.
                final Dimension d1 = comp.getSize();
                final Dimension d2 = comp2 == null ? null : comp2.getSize();

                public void prepare() {
                    // do nothing
                }

                public void emit(ComponentWriter w) {
                    pageHandler.setHeaderText("Sample: " + sample.name());

                    int y0 = w.getY();
                    // Plot heights of 150 and 120 are divided by the writer scale so they print at
                    // a fixed size whatever the scale.
                    int comp1Height = (int) (150F / w.getScale());
                    int comp2Height = (int) (120F / w.getScale());

                    int remained = (int) Math.floor(w.getHeight() / w.getScale()) - y0;
                    // Each plot is reserved three 14-unit lines for its heading plus its height.
                    // At scale 1 with a BAF plot this is 42 + 150 + 42 + 120 = 354 units, and a
                    // new page starts if less remains.
                    int minHeight = (14 * 3) + comp1Height + (comp2 == null ? 0 : (14 * 3) + comp2Height);
                    if (remained < minHeight) {
                        w.newPage();
                    }
                    w.print("<html><h2>Log Ratio Plot</h2></html>");
                    comp.setSize(comp.getWidth(), comp1Height);
                    comp.hardRepaint();
                    w.paint(comp);
                    if (comp2 != null) {
                        w.print("<html><h2>BAF Plot</h2></html>");
                        // The BAF plot takes the log ratio plot's width so both print equally
                        // wide.
                        comp2.setSize(comp.getWidth(), comp2Height);
                        comp2.hardRepaint();
                        w.paint(comp2);
                    }
                    comp.setSize(d1);
                    if (comp2 != null) {
                        comp2.setSize(d2);
                    }
                }
            };
            results.add(page);
        }
        {
            PageEmitter page = new PageEmitter() {
                public String getTask() {
                    return "Sample info";
                }

                public void emit(ComponentWriter w) {
                    pageHandler.setHeaderText("Sample: " + sample.name());
                    // Names of the attributes to print. The set stays empty unless the report
                    // includes sample attributes, and then it holds only the attributes switched
                    // on.
                    Set<String> toBePrinted = new HashSet<>();
                    if (model.includeSampleAttributes.get()) {
                        for (NamedProperty<Boolean> p : model.sampleAttributes) {
                            if (p.get()) {
                                toBePrinted.add(p.getName());
                            }
                        }
                    }
                    JEditorPane comp = sampleDrillDownWindow.getSampleInfoPanel().printSampleInfo(toBePrinted);
                    // The size is set twice; the second call uses the preferred height computed
                    // after the page width has been applied to the pane.
                    comp.setSize(new Dimension(w.getWidth(), comp.getPreferredSize().height));
                    comp.setSize(new Dimension(w.getWidth(), comp.getPreferredSize().height));
                    // Page breaks fall in gaps between text runs, so no line of text is split
                    // across pages.
                    w.print(comp, findPageBreaksBetweenChunksOfText(comp));
                }
            };
            results.add(page);
        }
        // Visible table rows are grouped by chromosome in the table's current order;
        // convertRowIndexToModel maps each view row to its model row.
        if (model.includeIndividualChromosomePlots.get()) {
            final SampleCallModel m = tableView.sampleCallModel;
            for (int i = 0; i < tableView.getTable().getRowCount(); i++) {
                int j = tableView.getTable().convertRowIndexToModel(i);
                if (j >= 0) {
                    CallDetails det = m.getDetail(j);
                    List<CallDetails> list = eventByChrom.get(det.region.chromosome());
                    if (list == null) {
                        list = new ArrayList<CallDetails>();
                        eventByChrom.put(det.region.chromosome(), list);
                    }
                    list.add(det);
                }
            }
            // Every chromosome index of the organism is offered, including ones with no events;
            // createChromPage then decides whether each one gets a page.
            for (int i = 0; i < ChromosomeRegion.chromCount(sampleDrillDownWindow.getOrganism()); i++) {
                createChromPage(pageHandler, eventByChrom.get(i), model, i, results);
            }
        }
        if (model.includeEventTable.get() || model.includeISCNNomenclature.get()) {
            final SampleCallModel m = tableView.sampleCallModel;
            // The current selection is saved so the finishing page can restore it after event
            // pages have changed it.
            final int origRow = tableView.getTable().getSelectedRow();


            // events maps model row to call, tableMap maps model row to view row, and reverseMap
            // maps view row to model row. Iterating reverseMap keeps the events in on-screen
            // order.
            final Map<Integer, CallDetails> events = new TreeMap<Integer, CallDetails>();
            final Map<Integer, Integer> tableMap = new TreeMap<Integer, Integer>();
            final Map<Integer, Integer> reverseMap = new TreeMap<Integer, Integer>();

            for (int i = 0; i < tableView.getTable().getRowCount(); i++) {
                int i0 = i;
                int j = tableView.getTable().convertRowIndexToModel(i0);
                if (j >= 0) {
                    final CallDetails det = m.getDetail(j);
                    // If "all classified events" is set, an event is kept only when it has a
                    // classification that is switched on in the classifiers. Otherwise, if "all
                    // unclassified events" is set, only events without a classification are kept.
                    // With neither flag set, every visible event is kept.
                    if (model.allClassifiedEvents.get() ? det.getClassification() != null && !det.getClassification().equals("") &&
                            includeEvent(model.classifiers, det.getClassification()) :
                            !model.allUnclassifiedEvents.get() || det.getClassification() == null ||
                                    det.getClassification().equals("")
                        ) {
                        tableMap.put(j, i0);
                        events.put(j, det);
                        reverseMap.put(i0, j);
                    }
                }
            }
            // The selection is cleared so each event page can select just its own row before
            // printing tracks.
            tableView.getTable().clearSelection();

            if (model.includeEventTable.get()) {
                // Used in the progress note; for example, the third of twelve kept events reads
                // "Event 3 of 12".
                int totalEvents = reverseMap.size();
                int counter = 0;
                for (Map.Entry<Integer, Integer> rent : reverseMap.entrySet()) {
                    int j = rent.getValue();
                    final CallDetails det = events.get(j);
                    // Each page captures its own position number, because counter keeps changing
                    // after the page is built.
                    final int count = ++counter;
                    PageEmitter page = new PageEmitter() {
                        public String getTask() {
                            return "Event " + count + " of " + totalEvents;
                        }

                        final SampleCallModel m = tableView.sampleCallModel;

                        public void emit(ComponentWriter w) {
                            // CN and SNP calls use their own name converters; every other call
                            // type uses the sequence variant converter.
                            bd.common.util.Fun<Integer, String> eventNameFun =
                                    det.callType == CallDetails.CallType.CN ? CNEventFunInstance :
                                            det.callType == CallDetails.CallType.SNP ? SNPEventFunInstance :
                                                    SeqVarEventFunInstance;

                            // A missing probe count is shown as 0. The model row j is passed so
                            // delegated and sequence variant columns read values for this event.
                            String details = renderEventDetails(w.getWidth(), model.includedColumns, m.getCall(det), det.getClassification(),
                                    m.getNote(det), eventNameFun, det.probeCount == null ? 0 : det.probeCount, det, m, j, "0cm");
                            pageHandler.setHeaderText(det.getClassification() + " " + eventNameFun.eval(det.value) + " Event at " + det.region);

                            p.setText(details);
                            p.setSize(p.getPreferredSize());
                            w.print(p, getLineBreaks(p));
                            // Tracks start on a new page. Selecting the event's view row sets
                            // which region trax prints.
                            if (model.includeSelectedTracks.get()) {
                                w.newPage();
                                int i = tableMap.get(j);
                                tableView.getTable().setRowSelectionInterval(i, i);
                                trax.printTracks(w, model.includedTracks, true);
                            }
                        }
                    };
                    results.add(page);
                }

                // Restores the original selection both when emitted normally and through onCancel
                // when the report is canceled; nothing is restored if no row was selected.
                PageEmitter page = new PageEmitter() {
                    public String getTask() {
                        return "Finishing";
                    }

                    void traxReset() {
                        if (origRow >= 0) {
                            tableView.getTable().setRowSelectionInterval(origRow, origRow);
                        }
                    }

                    public void emit(ComponentWriter w) {
                        traxReset();
                    }

                    public void onCancel() {
                        traxReset();
                    }
                };
                results.add(page);
            }


            // Nomenclature uses all kept events in model-row order.
            if (model.includeISCNNomenclature.get() && !events.isEmpty()) {
                List<CallDetails> sorted = new ArrayList<CallDetails>(events.values());
                FileProcessingType fpt = sampleDrillDownWindow.getSampleInfo().getFileProcType();
                // Whether calls come from NGS or OGM is read from the processing type's name;
                // without a processing type both are false.
                boolean areCnvFromNgs = fpt != null && FileProcessingTypes.ngsBuiltinTypesList().contains(fpt.getName());
                boolean areCnvFromOgm = fpt != null && FileProcessingTypes.ogmBuiltinTypesList().contains(fpt.getName());
                final SampleCallModel sampleCallModel = tableView.sampleCallModel;
                CallDetailsNomenclature callDetailsNomenclature = new CallDetailsNomenclature(sampleCallModel.hasProbesOnYPar());
                String iscnArr = "";
                // The array form is skipped for NGS data and the sequence form is always
                // generated. A newline joins the two only when both are non-empty.
                if (!areCnvFromNgs) {
                    iscnArr = callDetailsNomenclature.generateArrIscnNomenclature(sorted, Collections.emptyList(), sampleDrillDownWindow.organism, areCnvFromOgm);
                }
                String iscnSeq = callDetailsNomenclature.generateSeqIscnNomenclature(sorted, Collections.emptyList(), sampleDrillDownWindow.organism, areCnvFromNgs);
                String iscnSep = !iscnArr.isEmpty() && !iscnSeq.isEmpty() ? "\n" : "";
                final String iscnNomenclature = iscnArr + iscnSep + iscnSeq;
                PageEmitter page = new PageEmitter() {
                    public String getTask() {
                        return ColumnIdentifier.ISCN_NOMENCLATURE.getName();
                    }

                    public void emit(ComponentWriter w) {
                        pageHandler.setHeaderText("Sample: " + sample.name());
                        w.print(HtmlUtil.wrap("<h2>ISCN Nomenclature</h2>"));

                        JTextArea textArea = new JTextArea();
                        textArea.setEditable(false);
                        textArea.setLineWrap(true);
                        textArea.setWrapStyleWord(true);
                        textArea.setText(iscnNomenclature);

                        int y0 = w.getY();
                        // y0 was read from w.getY() just before, so the subtracted term is zero
                        // and h is the page height left below the current position, in unscaled
                        // units.
                        int h = (int) (w.getHeight() / w.getScale() - y0 - (w.getY() - y0) * 2);
                        textArea.setSize(w.getWidth(), w.scale(h));
                        // After the width is fixed, the preferred size gives the height the
                        // wrapped text needs.
                        textArea.setSize(textArea.getPreferredSize());
                        w.print(textArea, getLineBreaks(textArea));
                    }
                };
                // Inserted at index 0 so the nomenclature is the first page emitted.
                results.add(0, page);
            }
        }
        return results;
    }

    /**
     * Marker meaning the scan is not inside a gap between text runs.
     */
    private static final int UNDEFINED_BREAK_START = -1;

    /**
     * Turns a per-pixel-row mask into break positions, one at the midpoint of each run of rows
     * without text. For example, the mask T,T,F,F,F,T,F,F gives the run 2–4, breaking at (2+5)/2 =
     * 3, and the trailing run 6–7, breaking at (6+8)/2 = 7. The result is [3, 7]. An empty mask
     * gives no breaks.
     */
    private static int[] textChunkRegionMaskToPageBreaks(final boolean[] isWithinTextChunk) {
        final int textComponentHeight = isWithinTextChunk.length;

        final ArrayList<Integer> pageBreakList = new ArrayList<Integer>();

        // Row 0 is handled here because the loop starts at 1; a gap at the very top starts at row
        // 0.
        int breakStart = textComponentHeight == 0 || isWithinTextChunk[0] ? UNDEFINED_BREAK_START : 0;
        int breakEnd;
        for (breakEnd = 1; breakEnd < textComponentHeight; ++breakEnd) {
            if (isWithinTextChunk[breakEnd]) {
                if (breakStart != UNDEFINED_BREAK_START) {
                    pageBreakList.add((breakStart + breakEnd) / 2);
                    breakStart = UNDEFINED_BREAK_START;
                }
            } else {
                if (breakStart == UNDEFINED_BREAK_START) {
                    breakStart = breakEnd;
                }
            }
        }
        // A gap that runs to the bottom of the component is closed against the component's height.
        if (breakStart != UNDEFINED_BREAK_START) {
            pageBreakList.add((breakStart + textComponentHeight) / 2);
        }

        final int[] pageBreakArray = new int[pageBreakList.size()];
        for (int pb = 0; pb < pageBreakArray.length; ++pb) {
            pageBreakArray[pb] = pageBreakList.get(pb);
        }
        return pageBreakArray;
    }

    /**
     * Walks the view tree depth-first. Each leaf LabelView marks the pixel rows its allocation
     * covers as text, and container views only pass their child allocations down.
     */
    private static void maskTextChunks(final View view, final Shape allocation, final boolean[] isWithinTextChunk) {
        final int nChildViews = view.getViewCount();
        if (nChildViews == 0 && view instanceof LabelView) {
            final Rectangle bounds = allocation.getBounds();
            Arrays.fill(isWithinTextChunk, bounds.y, bounds.y + bounds.height, true);
        }
        for (int childView = 0; childView < nChildViews; ++childView) {
            maskTextChunks(view.getView(childView), view.getChildAllocation(childView, allocation), isWithinTextChunk);
        }
    }

    private static int[] findPageBreaksBetweenChunksOfText(final JTextComponent textComponent) {
        // The mask has one entry per pixel row, so the component must already be sized, as the
        // sample info page does before calling this.
        final boolean[] isWithinTextChunk = new boolean[textComponent.getHeight()];

        final TextUI textUI = textComponent.getUI();
        final View rootView = textUI.getRootView(textComponent);
        // The root view is given a 32767 × 32767 allocation at the origin, so child rectangles
        // come out in the component's own pixel coordinates.
        final Rectangle rootAllocation = new Rectangle(0, 0, 0x7FFF, 0x7FFF);
        maskTextChunks(rootView, rootAllocation, isWithinTextChunk);

        return textChunkRegionMaskToPageBreaks(isWithinTextChunk);
    }

    /**
     * Collects the y coordinate of each new visual row, row by row, and ends with the component's
     * height. For example, rows at y 0, 16 and 32 in a 48-pixel component give [16, 32, 48]; the
     * first row adds nothing because 0 is not above the starting value.
     */
    private int[] getLineBreaks(JTextComponent comp) {
        int off = 0;
        List<Integer> pts = new ArrayList<Integer>();
        int prevPixel = 0;

        try {
            // walks the rows until the offset runs past the end of the document
            while (true) {
                int end = Utilities.getRowEnd(comp, off);
                int pixel = (int) comp.modelToView(end).getY();
                if (pixel > prevPixel) {
                    pts.add(pixel);
                }
                prevPixel = pixel;
                // Moves to the first offset of the next row; once this passes the end of the
                // document, getRowEnd or modelToView throws BadLocationException, which ends the
                // loop.
                off = end + 1;
            }
        } catch (BadLocationException exc) {
        }
        pts.add(comp.getHeight());
        int[] breakPos = new int[pts.size()];
        for (int i = 0; i < breakPos.length; i++) {
            breakPos[i] = pts.get(i);
        }
        return breakPos;
    }

    /**
     * When the report is limited to chromosomes with selected events, a chromosome gets a page
     * only if at least one of its events passes the chromosome classification filter. That filter
     * works like the event table filter, using the chromosome flags and classifiers; a chromosome
     * with no events is skipped.
     */
    private void createChromPage(final HeaderFooter pageHandler, List<CallDetails> events, final ReportSelectionModel model, final int chrom, List<PageEmitter> results) {
        if (model.onlyChromosomesWithSelectedEvents.get()) {
            boolean include = false;
            if (events != null) {
                for (CallDetails det : events) {
                    if (model.allChromClassifiedEvents.get() ? det.getClassification() == null ||
                            det.getClassification().equals("") || !includeEvent(model.chromClassifiers, det.getClassification()) :
                            model.allChromUnclassifiedEvents.get() && det.getClassification() != null &&
                                    !det.getClassification().equals("")
                            ) {
                        continue;
                    }
                    include = true;
                    break;
                }
            }
            if (!include) {
                return;
            }
        }

        results.add(new PageEmitter() {
            public String getTask() {
                return "Overview of " + ChromosomeRegion.chromName(sampleDrillDownWindow.getOrganism(), chrom);
            }

            public void emit(ComponentWriter w) {
                pageHandler.setHeaderText("Overview of " + ChromosomeRegion.chromName(sampleDrillDownWindow.getOrganism(), chrom));
                // The chromosome is set on trax before the new page and the print, so the tracks
                // print that chromosome.
                trax.setChromosome(chrom, true);
                w.newPage();
                trax.printTracks(w, model.includedChromTracks, false, false);
            }
        });
    }

    /**
     * Returns the value of the first property whose name matches ignoring case; a null array or no
     * match gives false. It serves both column names and classification names.
     */
    private static boolean includeEvent(NamedProperty<Boolean>[] includedColumns, String name) {
        if (includedColumns != null) {
            for (NamedProperty<Boolean> p : includedColumns) {
                if (p.getName().equalsIgnoreCase(name)) {
                    return p.get();
                }
            }
        }
        return false;
    }

    /**
     * Builds an HTML table with one row for each detail whose column name is switched on in
     * includedColumns. Names must match the property names exactly, ignoring case. row is the
     * model row, which delegated and sequence variant columns read.
     */
    private String renderEventDetails(int pageWidth, NamedProperty<Boolean>[] includedColumns,
                                      final ValuedRegion<Integer> eventReg, String classification, Notes notes,
                                      bd.common.util.Fun<Integer, String> getEventName, int probeCount, CallDetails det, SampleCallModel model, int row, String margin) {
        // A missing or empty classification is shown as "unclassified".
        if (classification == null || classification.isEmpty()) {
            classification = "unclassified";
        }
        String text = "<html><body style='margin:" + margin + ";'><div><table width='" + pageWidth + "' cellspacing='0'>";

        if (includeEvent(includedColumns, "Event")) {
            text += "<tr><td >Event:</td><td >" + getEventName.eval(eventReg.getValue()) + "</td></tr>";
        }
        if (includeEvent(includedColumns, "Classification")) {
            text += "<tr><td >Classification:</td><td >" + classification + "</td></tr>";
        }
        if (includeEvent(includedColumns, "Chromosome Region")) {
            text += "<tr><td >Region:</td><td >" + eventReg.getRegion().toString() + "</td></tr>";
        }
        if (includeEvent(includedColumns, "Cytoband")) {
            // Cytoband uses the bands at the region's start and end; one band prints as shortName
            // plus band, and different bands print as a range.
            ChromosomeInfo chrInfo = sampleDrillDownWindow.getOrganism().chromosomes()[det.region.chromosome()];
            String startCBL = chrInfo.getBandName(det.region.start());
            String endCBL = chrInfo.getBandName(det.region.end());
            String ret;
            if (startCBL.equals(endCBL)) {
                ret = chrInfo.shortName() + startCBL;
            } else {
                ret = chrInfo.shortName() + startCBL + " - " + endCBL;
            }
            text += "<tr><td >Cytoband:</td><td >" + ret + "</td></tr>";
        }

        if (includeEvent(includedColumns, "Length")) {
            // Length is inclusive and uses digit grouping; for example, start 1000 and end 2999
            // print "2,000".
            text += "<tr><td >Length:</td><td >" + String.format("%,d", (int) (eventReg.end() - eventReg.start() + 1)) + "</td></tr>";
        }
        if (includeEvent(includedColumns, "Min Region")) {
            text += "<tr><td >Min Region:</td><td >" + det.minRegion + "</td></tr>";
        }
        if (includeEvent(includedColumns, "Min Length")) {
            text += "<tr><td >Min Length:</td><td >" + String.format("%,d", det.minSize) + "</td></tr>";
        }
        if (includeEvent(includedColumns, "Max Region")) {
            text += "<tr><td >Max Region:</td><td >" + det.maxRegion.toString() + "</td></tr>";
        }
        if (includeEvent(includedColumns, "Max Length")) {
            text += "<tr><td >Max Length:</td><td >" + String.format("%,d", det.maxSize) + "</td></tr>";
        }

        if (includeEvent(includedColumns, "No of Probes")) {
            text += "<tr><td >No of Probes:</td><td >" + String.format("%,d", probeCount) + "</td></tr>";
        }

        if (includeEvent(includedColumns, "Probe Median")) {
            text += "<tr><td >Probe Median:</td><td >" + det.medianProbeValue + "</td></tr>";
        }

        if (includeEvent(includedColumns, "BAF Segment Value")) {
            text += "<tr><td >Baf Segment Value:</td><td >" + det.bafSegmentValue + "</td></tr>";
        }

        if (includeEvent(includedColumns, "% Heterozygous")) {
            text += "<tr><td >% Heterozygous:</td><td >" + det.heterFreq + "</td></tr>";
        }

        if (includeEvent(includedColumns, "B/P Genes")) {
            text += "<tr><td >B/P Genes:</td><td >" + det.bpGenes + "</td></tr>";
        }

        if (includeEvent(includedColumns, "Call PValue")) {
            text += "<tr><td >Call PValue:</td><td >" + det.pvalue + "</td></tr>";
        }

        if (includeEvent(includedColumns, "% of DGV Overlap")) {
            text += "<tr><td >% of DGV Overlap:</td><td >" + det.overlappingCNVPrcnt + "</td></tr>";
        }

        if (includeEvent(includedColumns, "DGV Score")) {
            text += "<tr><td>DGV Score:</td><td>" + det.cnvSimilarity.maxAdjustedOverlap() + "</td></tr>";
        }

        if (includeEvent(includedColumns, "DGV Score Comment")) {
            String val = DGVSimilarity.similarityExplanation(det.cnvSimilarity);
            if (val == null) {
                val = "";
            }
            text += "<tr><td>DGV Score Comment:</td><td >" + val + "</td></tr>";
        }

        if (includeEvent(includedColumns, ColumnIdentifier.ISCN_NOMENCLATURE.getName())) {
            String val = det.getISCN(model.hasProbesOnYPar());
            if (val == null) {
                val = "";
            }
            text += "<tr><td>" + ColumnIdentifier.ISCN_NOMENCLATURE.getName() + ":</td><td >" + val + "</td></tr>";
        }

        // Delegated columns are matched by their table header text, and their value is read for
        // this model row.
        for (DataColumn c : model.getColumnManager().getAllDelegatedColumns()) {
            if (includeEvent(includedColumns, c.getTableColumn().getHeaderValue().toString())) {
                String val = String.valueOf(c.getValueAt(row));
                if (val == null) {
                    val = "";
                }
                text += "<tr><td>" + c.getTableColumn().getHeaderValue() + ":</td><td >" + val + "</td></tr>";
            }
        }

        // Sequence variant calls get extra rows from the sequence variant columns.
        if (det.callType == CallDetails.CallType.SEQVAR) {
            text += renderSeqVarEventDetails(includedColumns, model, row);
        }

        // Each non-empty note becomes three rows: its timestamp in gray italics, the author in
        // bold and the note text.
        if (includeEvent(includedColumns, "Notes") && notes != null) {
            for (NoteElement el : notes) {
                if (el.note.isEmpty()) {
                    continue;
                }
                text += "<tr><td color='lightGray' align='center' colspan='2'><i>";
                text += TimeFormat.absoluteFormat(new Date(el.timestamp));
                text += "</i></td></tr>";
                text += "<tr><td align='center' colspan='2'>";
                text += "<b>" + el.userId + "</b>";
                text += "</td></tr>";
                text += "<tr><td colspan='2'><div style='width:300px; overflow:hidden;'>";
                text += el.note;
                text += "</div></td></tr>";
            }
        }

        text += "</table>";
        text += "</body></html>";
        return text;
    }

    /**
     * Reads each sequence variant column by its ordinal for the given model row. A null or NaN
     * value drops the row entirely instead of printing an empty cell.
     */
    private static String renderSeqVarEventDetails(NamedProperty<Boolean>[] includedColumns, SampleCallModel sampleCallModel, final int modelRow) {
        StringBuilder sb = new StringBuilder();
        for (ColumnIdentifier colId : ColumnIdentifier.seqVarColumnIdentifiers) {
            String columnName = colId.getName();
            if (includeEvent(includedColumns, columnName)) {
                Object val = sampleCallModel.getValueAt(modelRow, colId.ordinal());
                String valueString = val != null && (!(val instanceof Double) || !Double.isNaN((Double) val)) ? String.valueOf(val) : "";
                if (!valueString.isEmpty()) {
                    sb.append("<tr><td>");
                    sb.append(columnName);
                    sb.append(":</td><td>");
                    sb.append(valueString);
                    sb.append("</td></tr>");
                }
            }
        }
        return sb.toString();
    }

    private static class CNEventFun implements bd.common.util.Fun<Integer, String> {
        @Override
        public String eval(Integer val) {
            return CallConstants.getCallValueName(val);
        }
    }

    private static class SNPEventFun implements bd.common.util.Fun<Integer, String> {
        @Override
        public String eval(Integer val) {
            return SNPSegConstants.getAlleleCallValueName(val);
        }
    }

    private static class SeqVarEventFun implements bd.common.util.Fun<Integer, String> {
        @Override
        public String eval(Integer val) {
            // Looks the value up through the Scala object's MODULE$ singleton and shows the
            // constant's name.
            return SeqVarConstants$.MODULE$.getSeqVarEventOrThrow(val).name();
        }
    }

    /**
     * Base for report pages, with no-op defaults. The driver in savePDF calls getTask for the
     * progress note and emit to write the page, and calls onCancel on pages still left when the
     * report ends early.
     */
    private class PageEmitter {

        public void emit(ComponentWriter w) {
            //do nothing
        }

        public void onCancel() {
            // do nothing
        }

        public String getTask() {
            return "";
        }

    }

    public MultiselectionBox getQueryMenu() {
        return queryMenu;
    }

    public ReportSelectionModel getSelectedReport() {
        return selectedReport;
    }

    /**
     * Called once probes are loaded. It enables the PDF action whenever a report is selected, and
     * shows the UPD button only if the review controller has a UPD analysis.
     */
    protected void probeLoadingFinished() {
        if (pdfButton != null) {
            pdfAction.setEnabled(selectedReport != null);
        }
        updAnalysisButton.setVisible(sampleReviewController.getUpdAnalysisAction().hasUpdAnalysis());
    }

    public Trax getTrax() {
        return trax;
    }

    /**
     * Shows each view by its getName value instead of its toString; values must be
     * PrefStorageIdentifier instances.
     */
    public static class PreferenceStorageIdentifierCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component renderer = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            this.setText(((PrefStorageIdentifier) value).getName());
            return renderer;
        }
    }

    /**
     * Keeps its own reference to the action so the enabled state can be set from the combo
     * selection.
     */
    protected static class DeletePrefsButton extends NavigationButton {

        final Action action;

        DeletePrefsButton(Action action, String icon, Dimension customsize) {
            super(action, customsize, icon);
            this.action = action;
        }

        /**
         * Deletion is enabled only when the selected view is one of the PrefTree's custom views;
         * the built-in scopes keep it disabled.
         */
        void syncWithSampleViewCombo(JComboBox<PrefStorageIdentifier> sampleViewCombo, PrefTree prefTree) {
            if (sampleViewCombo != null) {
                PrefStorageIdentifier selectedView = (PrefStorageIdentifier) sampleViewCombo.getSelectedItem();
                boolean isDeletable = selectedView != null && prefTree.getCustomIdentifiers().contains(selectedView);
                action.setEnabled(isDeletable);
            }
        }

    }

    /**
     * Clipboard wrapper offering a single image flavor; asking for any other flavor, or for an
     * image when none is held, throws UnsupportedFlavorException.
     */
    public static class TransferableImage implements Transferable {

        Image i;

        public TransferableImage(Image i) {
            this.i = i;
        }

        public Object getTransferData(DataFlavor f)
                throws UnsupportedFlavorException, IOException {
            if (f.equals(DataFlavor.imageFlavor) && i != null) {
                return i;
            } else {
                throw new UnsupportedFlavorException(f);
            }
        }

        public DataFlavor[] getTransferDataFlavors() {
            DataFlavor[] flavors = new DataFlavor[1];
            flavors[0] = DataFlavor.imageFlavor;
            return flavors;
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            DataFlavor[] flavors = getTransferDataFlavors();
            for (int i = 0; i < flavors.length; i++) {
                if (flavor.equals(flavors[i])) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Clipboard wrapper offering the PDF bytes as a stream under the application/pdf flavor only.
     */
    private static class PDFTransferable implements Transferable {

        /**
         * MIME type application/pdf with no human-readable name.
         */
        public static final DataFlavor PDF_FLAVOR = new DataFlavor("application/pdf", null);

        private static final DataFlavor[] flavors = {PDF_FLAVOR};

        /**
         * The stream is created once, so every request for the PDF flavor returns the same stream
         * object.
         */
        private ByteArrayInputStream pdfPicture;

        public PDFTransferable(byte[] bytes) {
            pdfPicture = new ByteArrayInputStream(bytes);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if (PDF_FLAVOR.equals(flavor)) {
                return pdfPicture;
            } else {
                throw new UnsupportedFlavorException(flavor);
            }
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return flavors;
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            DataFlavor[] flavors = getTransferDataFlavors();
            for (int i = 0; i < flavors.length; i++) {
                if (flavors[i].equals(flavor)) {
                    return true;
                }
            }
            return false;
        }
    }
}
