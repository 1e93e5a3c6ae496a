/*
 * Drives six small buttons for the per-sample custom gene panel: loading a temporary panel from a
 * file, exporting the regions table as text, renaming the temporary panel, calling
 * resetCustomPanel, saving the panel with the sample and calling deleteCustomPanelSave. Model
 * callbacks route through handleModelChange, which sorts the selected panel into a
 * CustomGenePanelState that decides which buttons are visible. updateButtonEnable separately
 * decides which buttons are enabled from the lock preference, whether this user holds the sample
 * for editing, and that state. Clicks do nothing until acceptControlHandler supplies the handler
 * that performs the panel operations, and edit privilege events keep the staged flag current.
 */
package bd.nexus.view.cn.drilldown.sidepanel;

import bd.nexus.admin.panels.BaseGenePanelValidator;
import bd.nexus.admin.panels.CustomGenePanel;
import bd.nexus.admin.panels.GenePanelFileImporter;
import bd.nexus.admin.panels.GenePanelValidationErrorMessage;
import bd.nexus.admin.panels.GenePanelValidationResult;
import bd.nexus.admin.panels.LoadedGenePanelRow;
import bd.nexus.admin.panels.LoadedTemporaryGenePanel;
import bd.nexus.admin.panels.SingleValidationResult;
import bd.nexus.view.cn.RegionSearchService;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeChangeListener;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeEvent;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelControlHandler;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelControlInterface;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelsView;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelBamCoverageResult;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelDisplayElement;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelOverlapProvider;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.SinglePanelModel;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.ViewablePanelsModel;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.uiutil.I18nPanelsTabLabel;
import bd.uiutil.SimpleExceptionHandler;
import bd.uiutil.UIResources;
import bd.uiutil.WYSIWYGTableExporter;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.ExtFileFilter;
import legacy.bd.util.CompletionException;

/**
 * This class controls the buttons that act on the custom panel for this sample.
 */
class CustomPanelContextualControl implements GenePanelsView, GenePanelControlInterface {

    /**
     * Each button is created in the constructor, placed by addControlIntoPanel, given its click
     * action by acceptControlHandler, and shown or hidden by handleContextChange.
     */
    private JButton loadCustomButton;
    private JButton storeAsFileButton;
    private JButton renameTempButton;
    private JButton deleteCustomButton;
    private JButton resetCustomButton;
    private JButton saveCustomButton;

    /**
     * Copied from the model on every model change; it chooses SAVED_PANEL over NONE_SAVED and
     * makes Save ask before overwriting.
     */
    private boolean hasSaved;
    /**
     * True only while the latest EDIT privilege event said the sample is locked for editing by
     * this user; it starts false, so Save and Delete stay disabled until such an event arrives.
     */
    private boolean sampleStaged;
    /**
     * When enabled, rename, load, save and delete are disabled; it is read each time
     * updateButtonEnable runs rather than watched for changes.
     */
    private EventFilterPreferenceValue lockPref;

    /**
     * Starts as NOT_ENABLED so the constructor's first updateButtonEnable has a state to compare
     * against before any model arrives.
     */
    private CustomGenePanelState currentState = CustomGenePanelState.NOT_ENABLED;

    /**
     * Checks each row read by the load action; built from the organism and region searcher passed
     * to the constructor.
     */
    private BaseGenePanelValidator validator;
    private JTable regionsTable;

    /**
     * Held in a field so this control keeps a strong reference to the listener, which the
     * privileges state receives only through addWeakListener.
     */
    private SampleReviewPrivilegeChangeListener sampleReviewPrivilegeChangeListener;

    /**
     * Fixed pixel width used in every button's layout constraint.
     */
    private static int BUTW = 20;

    /**
     * Buttons and lockPref must be assigned before updateButtonEnable runs, since it reads both;
     * lockPref must not be null.
     */
    CustomPanelContextualControl(OrganismInfo organism, RegionSearchService searcher, SampleReviewPrivilegesState privilegesState, EventFilterPreferenceValue lockPref /* Used to ensure proper behavior of contextual control */,
                                 JTable rt /* Currently to write state to file */) {
        hasSaved = false;

        this.validator = new BaseGenePanelValidator(organism, searcher);
        this.lockPref = lockPref;
        this.regionsTable = rt;

        loadCustomButton = new JButton(UIResources.loadIcon("import.png"));
        loadCustomButton.setToolTipText(I18nPanelsTabLabel.translate("Load a temporary panel"));

        storeAsFileButton = new JButton(UIResources.loadIcon("export.png"));
        storeAsFileButton.setToolTipText("Save this panel to file");

        renameTempButton = new JButton(UIResources.loadIcon("edit.png"));
        renameTempButton.setToolTipText("Rename this temporary panel");

        deleteCustomButton = new JButton(UIResources.minusIcon);
        deleteCustomButton.setToolTipText("Reset the panel saved with this sample");

        resetCustomButton = new JButton(UIResources.loadIcon("close.png"));
        resetCustomButton.setToolTipText("Discard this temporary panel");

        saveCustomButton = new JButton(UIResources.loadIcon("floppy.png"));
        saveCustomButton.setToolTipText(I18nPanelsTabLabel.translate("Save this panel for this sample") + ".");

        // With sampleStaged still false here, Save and Delete start disabled whatever the lock
        // state.
        updateButtonEnable();

        this.sampleReviewPrivilegeChangeListener = new SampleReviewPrivilegeChangeListener() {
            @Override
            public void samplePrivilegeChanged(SampleReviewPrivilegeEvent event) {
                // Only EDIT changes matter; other event types leave the staged flag and the
                // buttons untouched.
                if (event.getType() == SampleReviewPrivilegeEvent.ChangeType.EDIT) {
                    sampleStaged = event.getAfterState().isLockedForEditByMe();
                    updateButtonEnable();
                }
            }
        };
        privilegesState.addWeakListener(this.sampleReviewPrivilegeChangeListener);
    }

    /**
     * Adds load, store, rename, reset and save on one row; the wrap after save ends that row, so
     * delete sits alone on the next. "width 20!" fixes each button at exactly that width.
     */
    void addControlIntoPanel(JPanel target) {
        target.add(loadCustomButton, "width " + BUTW + "!, grow, right, pad 0, gapx 0");
        target.add(storeAsFileButton,  "width " + BUTW + "!, grow, right, pad 0, gapx 0");
        target.add(renameTempButton, "width " + BUTW + "!, grow, right, pad 0, gapx 0");
        target.add(resetCustomButton, "width " + BUTW + "!, grow, right, pad 0, gapx 0");
        target.add(saveCustomButton, "width " + BUTW + "!, grow, right, wrap, pad 0, gapx 0");
        target.add(deleteCustomButton, "width " + BUTW + "!, grow, right, wrap, pad 0, gapx 0");
    }

    private void handleModelChange(ViewablePanelsModel modelView) {
        // hasSaved is set first because getContextState reads it to choose between SAVED_PANEL and
        // NONE_SAVED. The state is then set before updateButtonEnable, which checks it for Save.
        hasSaved = modelView.hasSavedCustomPanel();
        currentState = getContextState(modelView);
        updateButtonEnable();
        // Special name is unused at this point
        handleContextChange(makeNameText(modelView.getCustomPanelName()), currentState);
    }

    /**
     * Classifies the current panel by the base name in its metadata. The temporary panel's special
     * name gives TEMP_PANEL, and the custom panel's special name gives SAVED_PANEL or NONE_SAVED
     * depending on hasSaved. Any other name gives NOT_ENABLED. With no current panel at all, the
     * result is NONE_SAVED, so load and save are shown.
     */
    private CustomGenePanelState getContextState(ViewablePanelsModel modelView) {
        SinglePanelModel currentPanel = modelView.getCurrentPanelModel();
        if (currentPanel != null) {
            if (LoadedTemporaryGenePanel.SPECIAL_NAME.equals(currentPanel.getMetaData().getBaseName())) {
                return CustomGenePanelState.TEMP_PANEL;
            }
            else if (CustomGenePanel.SPECIAL_PANEL_NAME.equals(currentPanel.getMetaData().getBaseName())) {
                if (hasSaved) {
                    return CustomGenePanelState.SAVED_PANEL;
                }
                else {
                    return CustomGenePanelState.NONE_SAVED;
                }
            }
            else {
                return CustomGenePanelState.NOT_ENABLED;
            }
        }
        return CustomGenePanelState.NONE_SAVED;
    }

    /**
     * Returns the translated "No Panel Loaded" text plus a period for an empty name, and any other
     * name unchanged; the name must not be null.
     */
    private String makeNameText(String panelName) {
        if(panelName.isEmpty()) {
            return I18nPanelsTabLabel.translate("No Panel Loaded") + ".";
        }
        return panelName;
    }

    /**
     * Sets visibility only, so a visible button can still be disabled by updateButtonEnable;
     * NOT_ENABLED and NONE_SAVED give the same layout.
     */
    private void handleContextChange(String selectedPanelName, CustomGenePanelState context) {
        switch(context) {
            case NOT_ENABLED:
                //No panel selected
                loadCustomButton.setVisible(true);
                storeAsFileButton.setVisible(true);
                deleteCustomButton.setVisible(false);
                resetCustomButton.setVisible(false);
                renameTempButton.setVisible(false);
                saveCustomButton.setVisible(true);
                break;
            case NONE_SAVED:
                //No saved panel selected
                loadCustomButton.setVisible(true);
                storeAsFileButton.setVisible(true);
                deleteCustomButton.setVisible(false);
                resetCustomButton.setVisible(false);
                renameTempButton.setVisible(false);
                saveCustomButton.setVisible(true);
                break;
            // Shows reset, rename and save and hides load and delete; store-as-file keeps whatever
            // visibility it had before.
            case TEMP_PANEL:
                //Temp panel selected
                loadCustomButton.setVisible(false);
                loadCustomButton.setVisible(false);
                deleteCustomButton.setVisible(false);
                resetCustomButton.setVisible(true);
                renameTempButton.setVisible(true);
                saveCustomButton.setVisible(true);
                break;
            // Ends with load and delete shown and save, reset and rename hidden, because the later
            // setVisible(false) on save overrides the earlier true; store-as-file is not changed
            // here.
            case SAVED_PANEL:
                //Recognized saved panel selected
                loadCustomButton.setVisible(true);
                saveCustomButton.setVisible(true);
                resetCustomButton.setVisible(false);
                deleteCustomButton.setVisible(true);
                renameTempButton.setVisible(false);
                saveCustomButton.setVisible(false);
                break;
        }
    }

    /**
     * Store-as-file is always enabled, even when locked, because it only exports the visible
     * table. For example, unlocked and staged with TEMP_PANEL enables Save and Delete; the same
     * with NONE_SAVED disables Save but keeps Delete; when locked, only store-as-file stays
     * enabled.
     */
    private void updateButtonEnable() {
        boolean isLocked = lockPref.isEnabled();
        renameTempButton.setEnabled(!isLocked);
        loadCustomButton.setEnabled(!isLocked);
        storeAsFileButton.setEnabled(true);
        // Save and Delete need to know the sample is not locked
        // and that this user has staged the sample
        saveCustomButton.setEnabled(!isLocked && sampleStaged && currentState != CustomGenePanelState.NONE_SAVED);
        deleteCustomButton.setEnabled(!isLocked && sampleStaged);
    }

    /**
     * Drives button visibility; derived in getContextState from the selected panel's base name and
     * hasSaved.
     */
    private enum CustomGenePanelState {
        NOT_ENABLED, NONE_SAVED, TEMP_PANEL, SAVED_PANEL;
    }

    /**
     * The file chooser is parented on the load button; cancelling it returns null and nothing is
     * loaded.
     */
    private ActionListener createLoadAction(final GenePanelControlHandler panelControl) {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                GenePanelFileImporter importer = new GenePanelFileImporter();
                File chosen = importer.chooseFile(loadCustomButton);

                if (chosen != null) {
                    // Every imported row is validated on its own, and all results are merged into
                    // one result used for both the dialog and the load.
                    List<LoadedGenePanelRow> importedSymbols = importer.doImport();
                    List<SingleValidationResult> allValResults = new ArrayList<>();
                    for (LoadedGenePanelRow importedSymbol : importedSymbols) {
                        allValResults.addAll(validator.validateSingle(importedSymbol));
                    }
                    GenePanelValidationResult combinedResult = new GenePanelValidationResult(importedSymbols, allValResults);

                    // The dialog is only informational: after it is dismissed, the temporary panel
                    // is still loaded, named after the chosen file and holding the entries the
                    // combined result reports as valid.
                    if(!combinedResult.allValid() || !combinedResult.getAliases().isEmpty() || !importer.getAccumulatedErrors().isEmpty()) {
                        Object msg = new GenePanelValidationErrorMessage(combinedResult, importer.getAccumulatedErrors());
                        JOptionPane.showMessageDialog(SimpleExceptionHandler.frame, msg, "Temporary Panel Import", JOptionPane.INFORMATION_MESSAGE);
                    }

                    panelControl.loadTempPanel(chosen.getName(), combinedResult.getValids());
                }
            }
        };
    }

    /**
     * Writes the regions table as currently displayed to a text file chosen by the user;
     * cancelling the chooser writes nothing.
     */
    private ActionListener createStoreAsFileAction() {
        return new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                BdAdvancedFileChooser chooser = new BdAdvancedFileChooser();
                chooser.setFileFilter(new ExtFileFilter("Text Files", "txt"));
                File selected = chooser.selectOutputFile(storeAsFileButton);

                if (selected != null) {
                    String fileName = selected.getName();

                    // The check ignores case, so "regions.TXT" is kept, while "regions" becomes
                    // "regions.txt" and "regions.csv" becomes "regions.csv.txt", in the chosen
                    // folder.
                    if (!fileName.toLowerCase().endsWith(".txt")) {
                        fileName = fileName + ".txt";
                    }
                    File target = new File(selected.getParent(), fileName);

                    WYSIWYGTableExporter exporter = new WYSIWYGTableExporter(regionsTable);
                    try {
                        exporter.writeTableAsYouSee(target);
                    } catch (IOException e) {
                        throw new CompletionException(e, "Failed to write in file " + target.getAbsolutePath());
                    }
                }
            }
        };
    }

    private ActionListener createRenameAction(final GenePanelControlHandler control) {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The input dialog returns null on cancel; null and empty names are ignored, while
                // a name made only of spaces is passed through.
                String newname = JOptionPane.showInputDialog(SimpleExceptionHandler.frame, I18nPanelsTabLabel.translate("New Name") + ":");
                if (newname != null && !newname.isEmpty()) {
                    control.renameCurrentPanel(newname);
                }
            }
        };
    }

    private ActionListener createResetAction(final GenePanelControlHandler control) {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                control.resetCustomPanel();
            }
        };
    }

    private ActionListener createSaveAction(final GenePanelControlHandler control) {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // When a saved panel exists, the user must confirm; choosing No or closing the
                // dialog leaves the saved panel untouched.
                if (hasSaved) {
                    int choice = JOptionPane.showConfirmDialog(SimpleExceptionHandler.frame, "This sample already has a panel saved.\nWould you like to overwrite?", "Confirm Overwrite", JOptionPane.YES_NO_OPTION);
                    if (choice == JOptionPane.YES_OPTION) {
                        control.saveCustomPanel();
                    }
                }
                else {
                    control.saveCustomPanel();
                }
            }
        };
    }

    private ActionListener createDeleteAction(final GenePanelControlHandler control) {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                control.deleteCustomPanelSave();
            }
        };
    }

    /**
     * Reflects the model as of the latest model callback, not a fresh query.
     */
    boolean hasSaved() {
        return hasSaved;
    }

    /**
     * Each call adds another listener to every button, so it should be made once; store-as-file is
     * the only action that does not use the handler.
     */
    @Override
    public void acceptControlHandler(final GenePanelControlHandler handler) {
        loadCustomButton.addActionListener(createLoadAction(handler));
        storeAsFileButton.addActionListener(createStoreAsFileAction());
        renameTempButton.addActionListener(createRenameAction(handler));
        resetCustomButton.addActionListener(createResetAction(handler));
        saveCustomButton.addActionListener(createSaveAction(handler));
        deleteCustomButton.addActionListener(createDeleteAction(handler));
    }

    /**
     * All three model callbacks share handleModelChange, so the initial model and later selection
     * or content changes refresh visibility and enablement the same way.
     */
    @Override
    public void acceptInitialModel(ViewablePanelsModel modelView) {
        handleModelChange(modelView);
    }

    @Override
    public void selectedPanelChanged(ViewablePanelsModel modelView) {
        handleModelChange(modelView);
    }

    @Override
    public void selectedPanelContentChanged(ViewablePanelsModel modelView) {
        handleModelChange(modelView);
    }

    @Override
    public void onStartOfCoverageCalulations(String actualName) {
        // Unused
    }

    @Override
    public void bamCoverageResultsReady(Map<PanelDisplayElement, ? extends PanelBamCoverageResult> coverageResults) {
        // Unused
    }

    @Override
    public void preFilterEvaluatorFinished(PanelOverlapProvider overlapProvider) {
        // Unused
    }

    @Override
    public void postFilterEvaluationFinished(PanelOverlapProvider provider) {
        // Unused
    }
}
