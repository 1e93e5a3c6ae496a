/*
 * Coordinates gene panel selection, panel-overlap evaluation and BAM coverage between one shared
 * PanelsModel and the registered views. Preference changes, temporary panel loads and resets,
 * phenotype updates and custom panel saves or deletes change the model's selected panel and then
 * run prepPanelChange. prepPanelChange refreshes the panel caches of both evaluators, re-evaluates
 * the all-events evaluator and may request coverage before the views are told. Call-data and
 * filter events instead rebuild the evaluators' event caches and re-evaluate them. Coverage comes
 * back through BAMCoverageCache callbacks, which only reach the views while the requested panel is
 * still the current one.
 */
package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

import bd.common.util.Fun;
import bd.nexus.admin.panels.GenePanel;
import bd.nexus.admin.panels.LoadedGenePanelRow;
import bd.nexus.admin.panels.LoadedTemporaryGenePanel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.callmodel.CallDataChangeEvent;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.coordination.CoordinatedPreferencesListener;
import bd.nexus.view.cn.drilldown.coordination.ModelChangeBeforeFilterListener;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterChangeListener;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterCoordinator;
import bd.nexus.view.cn.drilldown.elements.BAMCoverageCache;
import bd.nexus.view.cn.drilldown.elements.CacheListener;
import bd.nexus.view.preferences.GenePanelPrefValue;
import bd.uiutil.BdProgresslessWorker;

import htsjdk.samtools.SAMException;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.RowFilter;
import javax.swing.SwingUtilities;

import legacy.bd.ui.DialogUtil;
import legacy.bd.util.CompletionException;
import lombok.Data;

public class GenePanelController implements ModelFilterChangeListener,
        CoordinatedPreferencesListener, ModelChangeBeforeFilterListener,
        GenePanelControlHandler {

    /**
     * The same model instance is handed to every view, so views read selection and content
     * straight from it after each event.
     */
    private final PanelsModel panelsModel;
    private PanelAllEventsEvaluator allEventsEvaluator;
    private PanelFilteredEvaluator filteredEventsEvaluator;
    /**
     * Its enabled flag and value decide the selected panel in updatePanelSelectionFromPref;
     * renameCurrentPanel writes the new map key back into it.
     */
    private GenePanelPrefValue panelPref;
    /**
     * Views are notified in the order they were registered.
     */
    private List<GenePanelsView> views;
    private ModelFilterCoordinator filterCoordinator;
    private BAMCoverageCache bamCoverageCache;
    /**
     * Latest coverage map for the current panel; it is null until results arrive and is reset to
     * null on every selection or content change.
     */
    private Map<PanelDisplayElement, ? extends PanelBamCoverageResult> bamCoverageResults;
    private final List<PhenotypePanelUpdateListener> phenotypePanelUpdateListeners;
    private final PhenotypeUpdateDelegate phenotypeUpdateDelegate;
    private final Component parentComponent;

    public GenePanelController(PanelsModel panelsModel,
            PanelAllEventsEvaluator allEventsEval,
            PanelFilteredEvaluator filteredEventsEval,
            GenePanelPrefValue panelPref,
            ModelFilterCoordinator coordinator,
            BAMCoverageCache bamCoverageCache,
            HPOAccessor hpoAcc,
            Component parentComponent) {
        this.panelPref = panelPref;
        this.panelsModel = panelsModel;
        this.allEventsEvaluator = allEventsEval;
        this.filteredEventsEvaluator = filteredEventsEval;
        views = new ArrayList<>();
        this.filterCoordinator = coordinator;
        this.bamCoverageCache = bamCoverageCache;
        this.phenotypePanelUpdateListeners = new ArrayList<>();
        // The delegate calls back into this controller and starts from the model's phenotype
        // threshold as read at construction time.
        this.phenotypeUpdateDelegate = new PhenotypeUpdateDelegate(this,
                hpoAcc,
                panelsModel.getPhenotypeBasedPanelThreshold());
        this.parentComponent = parentComponent;
    }

    /**
     * The view gets the model right away, so it starts in step with the controller before any
     * later event reaches it.
     */
    public void registerView(GenePanelsView view) {
        this.views.add(view);
        view.acceptInitialModel(this.panelsModel);
    }

    /**
     * Hands this controller to a UI component, which then drives panel edits through the
     * GenePanelControlHandler methods.
     */
    public void giveControlHandler(GenePanelControlInterface acceptsHandler) {
        acceptsHandler.acceptControlHandler(this);
    }

    // returns true if panel selection changed
    private boolean updatePanelSelectionFromPref() {
        // A disabled preference selects by the empty name, the same name resetCustomPanel passes
        // to setPanel.
        String selectedName = "";
        if (panelPref.isEnabled()) {
            selectedName = panelPref.getValue();
        }

        return panelsModel.setPanel(selectedName);
    }

    @Override
    public void preferencesChanged() {
        // setPanel reports whether the selection really changed; if it did not, no re-evaluation
        // or view refresh happens.
        boolean panelChanged = updatePanelSelectionFromPref();
        if (panelChanged) {
            // Caches are refreshed before views are told, so selectedPanelChanged sees evaluators
            // built for the new panel.
            prepPanelChange();
            firePanelSelectionChanged();
        }
    }

    @Override
    public void updatePhenotypeSignificanceThreshold(double threshold) {
        phenotypeUpdateDelegate.updateSignificanceThreshold(threshold);
    }

    @Override
    public void updateSamplePhenotype(Map<String, Integer> expressivityMap) {
        phenotypeUpdateDelegate.updateSamplePhenotype(expressivityMap);
    }

    @Override
    public void setPhenotypePanelState(PhenotypePanelState state) {
        // Phenotype listeners are always notified, but panel work only happens when the
        // phenotype-based panel is the selected one. In that case views get a content change, not
        // a selection change.
        panelsModel.setPhenotypePanelState(state);
        // it is likely the change to the phenotype panel also resulted in
        // the active panel also changes. If so, that must be propagated
        // to listeners.
        if (panelsModel.isPhenotypeBasedPanelSelected()) {
            prepPanelChange();
            // The filter is re-evaluated after prepPanelChange, once the panel caches already
            // describe the new panel.
            this.filterCoordinator.reevaluateFilter();
            fireSelectedPanelContentChanged();
        }
        firePhenotypePanelUpdated();
    }

    @Override
    public void loadTempPanel(String panelName, List<LoadedGenePanelRow> loadedRows) {
        // The check uses the map key the new panel would get. It throws before anything is added,
        // so a duplicate name leaves the model unchanged.
        if (panelsModel.getCompiledPanelsMetaData().containsKey(LoadedTemporaryGenePanel.peekMapKey(panelName))) {
            throw new CompletionException(panelName + " is already loaded as a temporary panel in this session.");
        }

        // The new panel is compiled, added and selected before views hear of the selection change.
        LoadedTemporaryGenePanel addedPanel = panelsModel.loadNewTempPanel(panelName, loadedRows);
        loadedPanelAdded(addedPanel);
        firePanelSelectionChanged();
    }

    /**
     * The worker's build step runs the server change. Its use step then recompiles and selects the
     * custom panel and notifies the views.
     */
    private void changeCustomInServer(Fun<Void, Void> lambda) {
        new BdProgresslessWorker<Void>() {
            @Override
            protected Void build() {
                lambda.eval(null);
                return null;
            }

            @Override
            protected void use(Void value) {
                savedPanelUpdated();
                firePanelSelectionChanged();
            }
        }.start();
    }

    @Override
    public void resetCustomPanel() {
        SinglePanelModel current = panelsModel.getCurrentPanelModel();

        // Only acts when the current panel carries the temporary special base name; any other
        // panel makes this a no-op.
        if (LoadedTemporaryGenePanel.SPECIAL_NAME.equals(current.getMetaData().getBaseName())) {
            panelsModel.removeTempPanel(current.getMetaData().getMapKey());
            panelsModel.setPanel("");
            prepPanelChange();
            this.filterCoordinator.reevaluateFilter();
            firePanelSelectionChanged();
        }
    }

    @Override
    public void renameCurrentPanel(String newname) {
        SinglePanelModel current = panelsModel.getCurrentPanelModel();
        // A missing current model yields a null source, which fails the instanceof test below and
        // so throws.
        GenePanel currentSrc = (current != null) ? current.getSourcePanel() : null;
        if (!(currentSrc instanceof LoadedTemporaryGenePanel)) {
            throw new UnsupportedOperationException("Only Temporary panels are available for renaming.");
        }

        // The duplicate check runs before the panel is removed, so a rejected name leaves the
        // current panel in place.
        if (panelsModel.getCompiledPanelsMetaData().containsKey(LoadedTemporaryGenePanel.peekMapKey(newname))) {
            throw new CompletionException(newname + " is already loaded as a temporary panel in this session.");
        }

        // Simply renaming would mean you might overwrite another key or not be the base.
        SinglePanelModel swap = panelsModel.removeTempPanel(currentSrc.getMapKey());
        // Cannot throw exception here after removing. Otherwise, we end up pessimistically removing.
        LoadedTemporaryGenePanel swapGP = (LoadedTemporaryGenePanel) swap.getSourcePanel();
        // Renaming changes the map key, which is why the panel was taken out under its old key and
        // is re-added by swapCompiledPanel.
        swapGP.rename(newname);

        // Re-add and select the panel.
        panelsModel.swapCompiledPanel(swap);
        // The preference is pointed at the new key so the selection follows the renamed panel.
        panelPref.setValue(swapGP.getMapKey()); // CAUTION : This must reactively propagate to all views in UI.
        //this does not affect what panel is selected, only its content

        fireSelectedPanelContentChanged();
    }

    @Override
    public void deleteCustomPanelSave() {
        // Deletion runs through the same worker path as saving, so the recompiled custom panel
        // ends up selected afterwards.
        changeCustomInServer(new Fun<Void, Void>() {
            @Override
            public Void eval(Void val) {
                panelsModel.getCustomGenePanel().deletePanelFromServer();
                return null;
            }
        });
    }

    @Override
    public void saveCustomPanel() {
        changeCustomInServer(new Fun<Void, Void>() {
            @Override
            public Void eval(Void val) {
                // The panel to save is chosen when the worker runs, not when the save was
                // requested.
                GenePanel toSave = getCurrentSavablePanel();
                performSaveCustomPanel(toSave);
                return null;
            }
        });
    }

    public void performSaveCustomPanel(GenePanel toSave) {
        panelsModel.getCustomGenePanel().savePanelToServer(toSave);
    }

    /**
     * Returns the source panel unchanged when its regions are synced; otherwise it builds a fresh
     * GenePanel from the current compiled model.
     */
    public GenePanel getCurrentSavablePanel() {
        GenePanel toSave = panelsModel.getCurrentPanelModel().getSourcePanel();
        if (!toSave.isRegionsSynced()) {
            toSave = panelsModel.getCurrentPanelModel().toGenePanel();
        }
        return toSave;
    }

    /**
     * Selects the recompiled custom panel by its map key and re-evaluates. It does not notify
     * views itself; changeCustomInServer fires the selection change afterwards.
     */
    public void savedPanelUpdated() {
        panelsModel.recompileCustomPanel();
        panelsModel.setPanel(panelsModel.getCustomGenePanel().getMapKey());
        prepPanelChange();
        this.filterCoordinator.reevaluateFilter();
    }

    /**
     * Views are not notified here; loadTempPanel fires the selection change once this returns.
     */
    private void loadedPanelAdded(LoadedTemporaryGenePanel loadedPanel) {
        panelsModel.compilePanelAndAdd(loadedPanel);
        panelsModel.setPanel(loadedPanel.getMapKey());

        prepPanelChange();
        this.filterCoordinator.reevaluateFilter();
    }

    @Override
    public void dataChangeBeforeFilter(CallDataChangeEvent e) {
        // Only the all-events evaluator is refreshed here, and only its event cache; the panel
        // cache stays as is.
        allEventsEvaluator.updateEventsCache();
        allEventsEvaluator.evaluate();
        firePreFilterPanelEvaluationChanged();
    }

    @Override
    public void filterChanged(RowFilter<SampleCallModel, Integer> rowFilter) {
        // The filter is stored on the evaluator before its event cache is rebuilt and evaluated.
        // Views then receive the post-filter result.
        filteredEventsEvaluator.setRowFilter(rowFilter);
        filteredEventsEvaluator.updateEventsCache();
        filteredEventsEvaluator.evaluate();
        firePostFilterPanelEvaluationChanged();
    }

    /**
     * Informs this object that calls originating from an ajaxish call-data
     * query have been changed and must update its cache.
     */
    @Override
    public void callDataChanged(CallDataChangeEvent e) {
        // The change event goes to the filtered evaluator first, then its cache is rebuilt and
        // evaluated, as in filterChanged.
        filteredEventsEvaluator.callDataChanged(e);
        filteredEventsEvaluator.updateEventsCache();
        filteredEventsEvaluator.evaluate();
        firePostFilterPanelEvaluationChanged();
    }

    /**
     * Registered with the cache while a local BAM selection may still be under way. When the query
     * finishes it checks file availability and schedules coverage for the panel it captured, which
     * may no longer be the selected one.
     */
    class BAMSelectionListener implements CacheListener {
        SinglePanelModel panel;

        private BAMSelectionListener(SinglePanelModel panel) {
            this.panel = panel;
        }

        @Override
        public void onQueryFinished(boolean wasSuccessful) {
            if (bamCoverageCache.isLocalBamFileAvailable()) {
                scheduleCoverageCalculationOrShowCramWarning(panel);
            }
        }
    }

    /**
     * Keeps the panel model that was current when coverage was requested, so late results can be
     * matched against the selection.
     */
    class BAMCoverageResultsReceiver implements BAMCoverageCache.ResultsReceiver {
        SinglePanelModel requestedPanel;

        private BAMCoverageResultsReceiver(SinglePanelModel requestedPanel) {
            this.requestedPanel = requestedPanel;
        }

        @Override
        public void finalResultsPublished(Map<PanelDisplayElement, ? extends PanelBamCoverageResult> result) {
            // Results are always stored on the requested panel model, even if the user has since
            // moved to another panel.
            requestedPanel.setCoverageResults(result);
            // only fire results if the request was for the current panel displayed
            if (requestedPanel == panelsModel.getCurrentPanelModel()) {
                fireBamCoverageResultsReady(result);
            }
        }

        @Override
        public void onStartOfCalculations(String filePath) {
            // only fire results if the request was for the current panel displayed
            if (requestedPanel == panelsModel.getCurrentPanelModel()) {
                notifyStartOfCoverageCalculations(filePath);
            }
        }
    }

    private void requestBamCoverage(SinglePanelModel panel) {
        // Without a cache, coverage is skipped silently.
        if (bamCoverageCache == null) {
            return;
        }

        // subscribe for notification of when a valid local bam selection is made
        // (or already made). If it pushes back, that means there is a bam selection
        // in progress & we wait for it to complete, otherwise there is already a
        // bam file selected that we can calculate coverage on.
        boolean stillSelecting = bamCoverageCache.isLocalBamFileSelecting(new BAMSelectionListener(panel));

        // if the local bam calc is ready, go ahead and schedule calc if the file is
        // valid.
        if(!stillSelecting) {
            // Reached when no selection was pending; a pending one is handled later by
            // BAMSelectionListener.
            if (bamCoverageCache.isLocalBamFileAvailable()) {
                scheduleCoverageCalculationOrShowCramWarning(panel);
            }
        }
    }

    /**
     * The dialog is queued with invokeLater and parented to the window that holds parentComponent.
     */
    private void showCramError(CramErrorMessage e) {
        SwingUtilities.invokeLater(()
                -> DialogUtil.displayMessageDialog(
                        SwingUtilities.getWindowAncestor(parentComponent),
                        "", e.message, e.errorType));
    }

    /**
     * This method should only be called once a valid file is chosen.
     *
     * @return Empty optional if supported. Otherwise, returns the
     * message to display in a dialog.
     */
    private Optional<CramErrorMessage> checkValidFileFormat() {
        // An htsjdk SAMException or a CompletionException while reading the format becomes a "File
        // read error" message carrying the exception text. A readable but unsupported format gives
        // "Unsupported".
        try {
            if (bamCoverageCache.isSupportedFormat()) {
                return Optional.empty();
            } else {
                return Optional.of(new CramErrorMessage("Unsupported", "Panel coverage will not be calculated. "
                        + "Coverage is not supported for CRAM files."));
            }

        } catch (SAMException | CompletionException e) {
            return Optional.of(new CramErrorMessage("File read error", "Panel coverage will not be calculated: "
                    + e.getMessage()));
        }
    }

    /**
     * Coverage is scheduled only when the format check passes; otherwise the user sees a dialog
     * and no calculation starts.
     */
    private void scheduleCoverageCalculationOrShowCramWarning(SinglePanelModel panel) {
        Optional<CramErrorMessage> cramError = checkValidFileFormat();
        if (cramError.isPresent()) {
            showCramError(cramError.get());
        } else {
            bamCoverageCache.scheduleBamCoverageCalculation(
                    new BAMCoverageResultsReceiver(panel),
                    panel);
        }
    }

    /**
     * Works on the model passed in, not the field. It is false for phenotype panels, for no
     * current model, and for a panel without coverage models.
     */
    public boolean panelComputesBamCoverage(ViewablePanelsModel panelsModel) {
        // Currently, if a panel is selected and it has any coverage models at all,
        // then it is implied that those coverage models should be displayed.
        // Phenotype panels never compute coverage.
        return !panelsModel.isPhenotypeBasedPanelSelected()
                && panelsModel.getCurrentPanelModel() != null
                && panelsModel.getCurrentPanelModel().hasAnyCoverage();
    }

    /**
     * The order matters: the all-events evaluator gets the new panel and is evaluated, pre-filter
     * views are told, then the filtered evaluator's panel cache is refreshed.
     */
    private void prepPanelChange() {
        allEventsEvaluator.updatePanelCache();
        allEventsEvaluator.evaluate();
        firePreFilterPanelEvaluationChanged();
        // The filtered evaluator is not evaluated here. Its evaluation and the post-filter
        // notification come later, through filterChanged or callDataChanged.
        filteredEventsEvaluator.updatePanelCache();

        // as this is a new panel, we need to recalculate coverage
        if (panelComputesBamCoverage(panelsModel)) {
            SinglePanelModel panel = panelsModel.getCurrentPanelModel();
            requestBamCoverage(panel);
        }
    }

    private void firePreFilterPanelEvaluationChanged() {
        for (GenePanelsView view : views) {
            view.preFilterEvaluatorFinished(this.allEventsEvaluator);
        }
    }

    private void firePostFilterPanelEvaluationChanged() {
        for (GenePanelsView view : views) {
            view.postFilterEvaluationFinished(this.filteredEventsEvaluator);
        }
    }

    public void firePanelSelectionChanged() {
        // Stored coverage is cleared before views are told, so getBamCoverageResults returns null
        // until results for the new panel arrive.
        this.bamCoverageResults = null;
        for (GenePanelsView view : views) {
            view.selectedPanelChanged(this.panelsModel);
        }
    }

    private void fireSelectedPanelContentChanged() {
        this.bamCoverageResults = null;
        for (GenePanelsView view : views) {
            view.selectedPanelContentChanged(this.panelsModel);
        }
    }

    private void fireBamCoverageResultsReady(Map<PanelDisplayElement, ? extends PanelBamCoverageResult> results) {
        // Results are kept so views created or refreshed later can read them through
        // getBamCoverageResults.
        this.bamCoverageResults = results;
        for (GenePanelsView view : views) {
            view.bamCoverageResultsReady(this.bamCoverageResults);
        }
    }

    private void notifyStartOfCoverageCalculations(String filePath) {
        for (GenePanelsView view : views) {
            view.onStartOfCoverageCalulations(filePath);
        }
    }

    /**
     * Returns null after any selection or content change until fresh coverage is published.
     */
    public Map<PanelDisplayElement, ? extends PanelBamCoverageResult> getBamCoverageResults() {
        return this.bamCoverageResults;
    }

    public void addPhenotypePanelUpdateListener(PhenotypePanelUpdateListener l) {
        this.phenotypePanelUpdateListeners.add(l);
    }

    /**
     * Called at the end of every setPhenotypePanelState, whether or not the phenotype panel is
     * selected.
     */
    private void firePhenotypePanelUpdated() {
        for (PhenotypePanelUpdateListener l : phenotypePanelUpdateListeners) {
            l.panelUpdated();
        }
    }

    /**
     * Receives a signal after every phenotype panel state update made through this controller.
     */
    public interface PhenotypePanelUpdateListener {

        void panelUpdated();
    }

    @Data
    private static final class CramErrorMessage {

        private final String errorType;
        private final String message;
    }

}
