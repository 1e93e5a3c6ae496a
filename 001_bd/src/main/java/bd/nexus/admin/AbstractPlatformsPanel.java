/*
 * Holds the shared state and save/cancel flow for an admin panel that edits processing types per
 * platform; subclasses supply the sample queries and the reset-and-save step. The Cancel and Save
 * buttons double as the dirty flag: markDirty enables them, finishChanges disables them, and
 * isDirty reads the Save button's enabled state. Saving and cancelling are handed to the
 * NewProcessingTypesPanel built in the constructor, and both end in checkButtons, which refreshes
 * the sample counts through a worker. Combo boxes made by createTestingCombo refuse new selections
 * while edits are pending, and resetSamples resets a batch of samples in parallel on a shared
 * thread pool.
 */
package bd.nexus.admin;

import bd.common.util.BdExecutorUtils;
import bd.common.util.Fun;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.core.WorkflowStage;
import bd.uiutil.components.Tabview;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import legacy.bd.framework.ProgressDone;
import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

import scala.Option;

/**
 *
 *  Generic mechanism for managing all active platforms that need to be administrated
 *
 *  Can be created in "editable" or "read-only" modes
 *
 *  In "editable" mode, can be saved or cancelled and responds to checkButtons and other notifications on loading data sets
 *  In "read-only" mode, changes cannot be performed.
 *
 *
 */
public abstract class AbstractPlatformsPanel extends JPanel implements Tabview.NeedsToSaveChecker {

    /**
     * Key of the single entry that saveProcType returns when the processing type still has staged,
     * reviewed or locked samples; the entry's value is the HTML message built from the three
     * counts.
     */
    public static final String ANY_STAGED_REVIEWED_LOCKED = "anySRL";

    /**
     * Organism menu
     */
    protected JComboBox<String> orgCbx;
    /**
     * These combo boxes are not assigned in this class, so they must be set before getBuild or
     * getDataType run; both getters turn no selection into an empty string.
     */
    protected JComboBox<String> buildCbx;
    protected JComboBox<String> dataTypeCbx;


    /**
     * Data type identifier (path) in the server corresponding to the local cached platform data.
     */
    protected Map<String, PlatformModel> pathToModel = new HashMap<>();

    /**
     * A convenience to cache the active platform models.
     */
    protected List<PlatformModel> platformModels = new ArrayList<>();

    /**
     * Discards the pending changes
     */
    protected final JButton cancelButton = new JButton("Cancel");

    /**
     * Saves the pending changes
     */
    protected final JButton confirmButton = new JButton("Save Changes");

    /**
     * sampleTypePanel is a convenience reference to an internal panel
     */
    public SampleTypePanel sampleTypePanel;

    /**
     * A map for fast retrieval of the processing types corresponding to an specific file data type.
     * The keys are the fileData types and the values are the processing type labels that template current file data.
     */
    protected final Map<String, List<String>> fileSettingNamesByDataType = new HashMap<>();

    /**
     * A map for storing the cached version of file processing type corresponding to a file data type.
     */
    protected final Map<String, ProcessingType> fileSettingByDataType = new HashMap<>();

    /**
     * isAdmin decides in checkButtons whether Save and Cancel are shown; canEditSettings is only
     * handed on to the processing-types panel.
     */
    protected final boolean isAdmin;
    protected final boolean canEditSettings;

    protected NewProcessingTypesPanel procTypes;

    protected final Window frame;


    public AbstractPlatformsPanel(
            Window frame, boolean isAdmin, boolean canEditSettings) {
        this.isAdmin = isAdmin;
        this.canEditSettings = canEditSettings;
        this.frame = frame;

        // The anonymous subclass forwards the processing-types panel's list of reset samples to
        // this panel's overridable listOfResetSamples hook.
        procTypes = new NewProcessingTypesPanel(this, canEditSettings) {
            @Override
            public void listOfResetSamples(List<String> samples) {
                AbstractPlatformsPanel.this.listOfResetSamples(samples);
            }
        };

        confirmButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                saveChanges();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                cancelChanges();
            }
        });

        // Both buttons start disabled, which isDirty reads as no pending changes.
        cancelButton.setEnabled(false);
        confirmButton.setEnabled(false);
    }


    void markDirty() {
        cancelButton.setEnabled(true);
        confirmButton.setEnabled(true);
    }


    /**
     * sampleTypePanel must be assigned before this runs; alreadySaved true refreshes the sample
     * panel without marking anything dirty.
     */
    public void processingTypesChanged(boolean alreadySaved) {
        sampleTypePanel.processingTypesChanged();
        if (!alreadySaved) {
            markDirty();
        }
    }

    /**
     * Updates the sample counts of a given processing type.
     * @param pt ProcTypeModel
     */
    public void checkProcSettings(ProcTypeModel pt) {
        checkProcSettings(pt, null);
    }

    public List<String> fileSettingsForDataType(String dataType) {
        return fileSettingNamesByDataType.get(dataType);
    }

    ProcessingType fileProcessingTypeForDataType(String dataType) {


        return fileSettingByDataType.get(dataType);
    }

    String getDataType() {
        String str = (String) dataTypeCbx.getSelectedItem();
        return str == null? "" : str;
    }

    protected void listOfResetSamples(List<String> samples) { /* override this method!!! */ }

    protected String getOrganism() {
        String str = (String) orgCbx.getSelectedItem();
        return str == null? "" : str;
    }

    String getBuild(){
        String str = (String) buildCbx.getSelectedItem();
        return str == null? "" : str;
    }

    /**
     * The enabled state of the Save button is the only record of pending edits, so anything that
     * enables or disables it changes this result.
     */
    public boolean isDirty() {

        return confirmButton.isEnabled();

    }

    /**
     * Runs the staged, reviewed and locked queries on the calling thread and saves only when all
     * three are empty; for example staged 0, reviewed 2, locked 0 returns the warning map and
     * resetAndSave is never called.
     */
    public Map<String, String> saveProcType (final ProcTypeModel ptModel) {
        String setting = ptModel.getLabel();
        int staged = queryEdittingSamples(ptModel, setting).size();
        int reviewed = queryReviewedSamples(ptModel, setting).size();
        int locked = queryLockedSamples(ptModel, setting).size();

        if (staged > 0 || reviewed > 0 || locked > 0) {
            return Collections.singletonMap(ANY_STAGED_REVIEWED_LOCKED,
                    ProcTypeModel.stagedReviewedLockedHtmlMessage(staged, reviewed, locked));
        } else {
            return resetAndSave(ptModel);
        }
    }

    protected abstract Map<String, String> resetAndSave(ProcTypeModel ptModel);

    protected abstract List<String> queryLockedSamples(ProcTypeModel ptModel, String setting);
    protected abstract List<String> queryReviewedSamples(ProcTypeModel ptModel, String setting);
    protected abstract List<String> queryProcessedSamples(ProcTypeModel ptModel, String setting);
    protected abstract List<String> queryPendingSamples(ProcTypeModel ptModel, String setting);
    protected abstract List<String> queryEdittingSamples(ProcTypeModel ptModel, String setting);



    /**
     * Returns true immediately when dirty; the CompletionException is thrown from a runnable
     * posted to the event dispatch thread, not here, so callers such as the combo box still get
     * the boolean.
     */
    @Override
    public boolean needsSave () {

        if (isDirty()) {
            // Reported later on the event dispatch thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    throw new CompletionException("Current processing type has modifications.\nSave or cancel changes to continue.");
                }
            });

            return true;
        } else {
            return false;
        }
    }



    /**
     * Every selection change, whether by the user or by code, goes through setSelectedItem, so
     * while edits are pending the combo keeps its old value; a null model is replaced with an
     * empty one.
     */
    protected JComboBox<String> createTestingCombo(DefaultComboBoxModel<String> model) {

        JComboBox<String> result = new JComboBox<String>(model != null? model :  new DefaultComboBoxModel<>()) {
            @Override
            public void setSelectedItem(Object o) {
                if (!AbstractPlatformsPanel.this.needsSave()) {

                    super.setSelectedItem(o);

                }
            }
        };


        return result;
    }

    /**
     * @param platform String platform id
     * @return PlatformModel whose id equals {@code platform}. null otherwise.
     */
    public  PlatformModel getPlatformModel(String platform) {
        // Linear scan that returns the first model whose id matches, or null if none does.
        for (PlatformModel p : platformModels) {
            if (p.id.equals(platform)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Lookup keyed by the server path; returns null for a path that has not been cached.
     */
    public PlatformModel getPlatformModelFromPath(String pathToPlatform) {
        return pathToModel.get(pathToPlatform);
    }



    /**
     * Recounts the samples of one processing type: compute runs the four queries, and finishUp
     * copies the counts into pt, refreshes the processing-types panel and then passes the
     * processed count to kont, which may be null.
     */
    public void checkProcSettings(final ProcTypeModel pt, final Fun<Integer, Void> kont) {
        final String setting = pt.getLabel();
        // marks the count as pending until the worker finishes
        pt.setProcessedSampleCount(-1);

        new BdSwingxWorker<Integer, Object>(false) {


            // These fields carry three counts from compute to finishUp; the processed count
            // travels as the worker's result and is read back with bdGet.
            int lockedSampleCount;
            int reviewedSampleCount;
            int stagedSampleCount;

            @Override
            protected Integer compute(ProgressDone progress) {
                lockedSampleCount = queryLockedSamples(pt, setting).size();
                reviewedSampleCount = queryReviewedSamples(pt, setting).size();
                stagedSampleCount = queryEdittingSamples(pt, setting).size();
                int processedSampleCount = queryProcessedSamples(pt, setting).size();
                return processedSampleCount;
            }

            protected void failed() {
                System.err.println("Check processing settings failed");
            }

            protected void finishUp(boolean cancelled) {
                int size = bdGet();
                pt.setProcessedSampleCount(size);
                pt.setReviewedSampleCount(reviewedSampleCount);
                pt.setLockedSampleCount(lockedSampleCount);
                pt.setStagedSampleCount(stagedSampleCount);
                processingSettingsUpdated();
                if (kont != null) {
                    kont.eval(size);
                }
            }
        }.start(false);
    }


    private void processingSettingsUpdated() {
        procTypes.updateSampleCount();
    }



    protected void saveChanges() {
        saveChanges((Fun<Void, Void>)null);
    }

    /**
     * Wraps k so that, once the processing-types panel calls the wrapper, the buttons are disabled
     * and counts refreshed before k runs; the wrapper runs only if procTypes.saveChanges calls it.
     */
    protected void saveChanges(final Fun<Void, Void> k) {

        Fun<Void, Void> k1 = new Fun<Void, Void>() {
            @Override
            public Void eval(Void val) {
                finishChanges();
                if (k != null) {
                    k.eval(null);
                }
                return null;
            }
        };
        procTypes.saveChanges(k1);
    }


    /**
     * The build is taken as the third element of the split path, e.g. "/a/b/c" splits into "",
     * "a", "b", "c" and gives "b", so the lookup key is fileProcTypeName + ":b"; a path with fewer
     * segments throws ArrayIndexOutOfBoundsException.
     */
    public ProcessingType getCachedDataTypeFromPlatPath(String platPath, String fileProcTypeName) {

        String build = platPath.split("/")[2];

        ProcessingType from = fileSettingByDataType.get(fileProcTypeName + ":" + build );

        return from;
    }


    /**
     * Clears the dirty flag and then recounts samples, so the panel reflects the saved or restored
     * state.
     */
    private void finishChanges () {
        confirmButton.setEnabled(false);
        cancelButton.setEnabled(false);
        checkButtons();
    }

    /**
     * The processing-types panel reverts its edits first, so the recount in finishChanges sees the
     * restored type.
     */
    void cancelChanges() {

        procTypes.cancelChanges();

        finishChanges();
    }

    /**
     * The recount is skipped when there is no panel or no selected processing type; the buttons
     * are shown only to admins.
     */
    protected void checkButtons() {
        if (procTypes != null && procTypes.getProcessingType() != null) {
            checkProcSettings(procTypes.getProcessingType());
        }
        confirmButton.setVisible(isAdmin);
        cancelButton.setVisible(isAdmin);
    }



    /**
     * Submits one task per sample name to the shared pool and waits for all of them; returns the
     * names actually reset plus a map from sample name to the reason it was skipped.
     */
    protected Pair<List<String>, Map<String, String>> resetSamples(
            Collection<String> samplesToBeReset, final boolean resetProbes, final boolean resetArrayEvents, final boolean resetSeqVar) {

        final Project project = NexusUser.user().systemProject();
        List<Future<Sample>> futs = new ArrayList<Future<Sample>>();
        // A concurrent map because the tasks record problems from pool threads at the same time.
        final Map<String, String> problems = new ConcurrentHashMap<String, String>();

        for (final String sampleName : samplesToBeReset) {
            futs.add(
                    BdExecutorUtils.threadPool.submit(new Callable<Sample>() {

                        @Override
                        public Sample call() {

                            // A name with no existing sample returns null, so it appears in
                            // neither the reset list nor the problems map.
                            final Option<Sample> loadedSample = project.existingSample(sampleName);

                            if (loadedSample.isDefined()) {
                                try {
                                    return project.transactSampleWithThrowRuntime(loadedSample.get(),
                                                    new Callable<Sample>() {
                                                        @Override
                                                        public Sample call() {
                                                            String stage = loadedSample.get().dnaData().getWorkflowStage();
                                                            // Only samples in the not-reviewed stage are reset;
                                                            // any other stage throws, which aborts that sample's
                                                            // transaction.
                                                            if (WorkflowStage.NOT_REVIEWED().equals(stage)) {
                                                                loadedSample.get().resetSample(resetProbes, resetArrayEvents, resetSeqVar);
                                                                return loadedSample.get();
                                                            } else {
                                                                throw new CompletionException(
                                                                        loadedSample.get().name() + " is in \"" + stage + "\"" + " stage.");
                                                            }
                                                        }
                                                    }
                                            );
                                } catch (CompletionException ex) {
                                    // The failure is recorded under the sample's name and the task
                                    // returns null, so the name is left out of the result list.
                                    problems.put(loadedSample.get().name(), ex.getMessage());
                                }
                            }

                            return null;
                        }
                    }));
        }

        List<String> sampleNames = new ArrayList<String>();

        // Waits on the futures in submission order, so the returned names follow the iteration
        // order of samplesToBeReset.
        for (Future<Sample> fut : futs) {
            Sample s = BdExecutorUtils.get(fut);
            if (s != null) {
                sampleNames.add(s.name());
            }
        }
        return Pair.create(sampleNames, problems);
    }


}
