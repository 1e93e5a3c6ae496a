/*
 * Saves the edits made in a sample-info dialog. saveAndExit compares the panel's factor values,
 * phenotype expressivities and processing setting with the stored sample and builds a full map of
 * the new factor values. If the linked-sample relationship or group change involves a father,
 * mother or proband, confirmLinkedRelationshipChange first runs a worker that looks for UPD
 * results in those groups and asks the user to confirm. saveAndExitWorker then writes the changes,
 * inside a project transaction unless the sample is staged. Its use step either closes the dialog
 * and sets the shared saved flag, or keeps the dialog open and re-enables the save button.
 */
package bd.nexus.view.cn.drilldown.sampleinfo;

import bd.common.util.CleanCallable;
import bd.common.util.Fun;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.query.DomainQueryClient;
import bd.nexus.DNAProcessingType;
import bd.nexus.SampleInfoPreload;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.datatype.FileProcessingTypes;
import bd.nexus.hpo.HPO;
import bd.nexus.resource.NexusResources;
import bd.nexus.settings.io.DNAProcessingTypes;
import bd.nexus.view.cn.drilldown.LinkedRelationship;
import bd.nexus.view.cn.drilldown.LoadedLinkedSamples;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.uiutil.BdProgresslessWorker;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import legacy.bd.ui.BlockingPane;

import org.jetbrains.annotations.Nullable;

import scala.collection.JavaConversions;

class SampleInfoSaver {
    private final JDialog dialog;
    private final SampleInfoPanel infoPanel;
    private final SampleInfo info;
    private final SampleReviewPrivilegesState lockPriv;
    /**
     * One-element array shared with the caller: the worker sets its first entry to true whenever
     * it closes the dialog.
     */
    private final boolean[] saved;
    /**
     * Evaluated with a null argument only after an error-free save in which a gender factor
     * changed.
     */
    private final Fun<Void, Void> genderModifiedContinuation;
    /**
     * Re-enabled whenever the dialog stays open after a save attempt, that is, on a linked-sample
     * error or a cancelled UPD confirmation.
     */
    private final JButton save;
    private final Project project;
    private final DomainQueryClient domainQueryClient;
    /**
     * Maps relationship labels to LinkedRelationship values; a label missing from the map resolves
     * to null and is not treated as a UPD contributor.
     */
    private final Map<String, LinkedRelationship> relationshipMeanings;
    private final BlockingPane glassPane;

    SampleInfoSaver(JDialog dialog, SampleInfoPanel infoPanel, SampleReviewPrivilegesState lockPriv, boolean[] saved, Fun<Void, Void> genderModifiedContinuation, JButton save, Project project, DomainQueryClient domainQueryClient, Map<String, LinkedRelationship> relationshipMeanings) {
        this.dialog = dialog;
        // Created once and reused: attached for each UPD check and detached when that check ends.
        this.glassPane = new BlockingPane(dialog, false);
        this.infoPanel = infoPanel;
        this.info = infoPanel.infoModel;
        this.lockPriv = lockPriv;
        this.saved = saved;
        this.genderModifiedContinuation = genderModifiedContinuation;
        this.save = save;
        this.project = project;
        this.domainQueryClient = domainQueryClient;
        this.relationshipMeanings = relationshipMeanings;
    }

    /**
     * Runs on the dialog's save action. It decides whether anything changed and which follow-up
     * steps the save needs, then passes the full new factor map to the UPD confirmation or
     * straight to the save worker.
     */
    void saveAndExit() {
        SampleInfo info = infoPanel.infoModel;
        Map<String,String> factors = infoPanel.getFactors();
        Map<String,Integer> expressivities = infoPanel.getPhenotypeExpressivity();
        // Nothing came back from the panel, so the dialog is only hidden; no worker runs and saved
        // is left unchanged.
        if (factors.size() <=0 && infoPanel.getProcessingSetting() == null) {
            dialog.setVisible(false);
        } else {
            Sample target = info.getSample();
            String procSetting = infoPanel.getProcessingSetting();
            String curSetting = target.dnaData().getAttributeValue(DNASampleData.PROCESSING_SETTING());
            // A null setting means the panel offers none. Picking the setting that is already
            // stored keeps this false, so processing types are only written on a real change.
            boolean procSettingModified = procSetting != null && !curSetting.equals(procSetting);
            SampleTypeModel st = SampleTypeModel.getSampleType(info.getSampleType());
            Map<String,String> current = new HashMap<>();
            boolean genderModified = false;
            boolean modified = false;
            for (String factorName : target.factorNames()) {
                String initialValue = target.factorValue(factorName);
                if (factors.containsKey(factorName)) {
                    String newValue = factors.get(factorName);
                    if (!initialValue.equals(newValue)) {
                        modified = true;
                        // Control gender counts as a gender change only for sample types that
                        // require it.
                        if (factorName.equals(Sample.GENDER()) || (st.requireControlGender() && factorName.equals(Sample.CONTROL_GENDER()))) {
                            genderModified = true;
                        }
                    } else {
                        // Unchanged values are copied here; changed values are left out so that
                        // the second loop adds them.
                        current.put(factorName, factors.get(factorName));
                        // Expressivity is checked only when the phenotype list itself is
                        // unchanged. A stored phenotype whose level differs from the panel's, or
                        // is missing from the panel's map (giving null), marks the sample
                        // modified.
                        if (factorName.equals(Sample.PHENOTYPES())) {
                            final Set<String> phenotypeIds = HPO.deserializePhenotypeIds(initialValue);
                            for (final String phen : phenotypeIds) {
                                Integer currentEx = target.getPhenotypeExpressivity(phen);
                                if (!(currentEx.equals(expressivities.get(phen)))) {
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Factors the panel did not return keep their stored value, so current ends up
                    // holding every factor.
                    current.put(factorName, initialValue);
                }
            }
            // Panel values override here. Any key not yet in current is either changed or new. For
            // example, stored Gender=Male with panel Gender=Female is skipped by the first loop,
            // so it sets modified here and Female is stored.
            for (String factorName : factors.keySet()) {
                if (!current.containsKey(factorName)) {
                    modified = true;
                }
                current.put(factorName, factors.get(factorName));
            }
            // Get initial and updated settings prior to invoking the DB-transaction background worker. Updated factor settings are served from the "current" map rather than from the persistence layer, where they have not been committed yet.
            final UpdInfo updBefore = UpdInfo.extractFromInitSample(target, relationshipMeanings);
            final UpdInfo updAfter = UpdInfo.extractFromUpdatedSample(current, relationshipMeanings);
            final Set<String> updAffectedGroups = UpdInfo.affectedGroups(updBefore, updAfter);
            // For example, if the relationship changes from FATHER to an unmapped label within
            // group G1, the result is {G1} and the user must confirm. If the relationship changes
            // between two unmapped labels, the result is empty and the save goes ahead directly.
            if (!updAffectedGroups.isEmpty()) {
                confirmLinkedRelationshipChange(target, genderModified, modified, procSettingModified, expressivities, current, procSetting, updAffectedGroups);
            } else {
                saveAndExitWorker(target, genderModified, modified, procSettingModified, expressivities, current, procSetting);
            }
        }
    }

    /**
     * Carries the worker's outcome to use: error is null on success, and samplePreload is reloaded
     * after the update in either case.
     */
    private static final class SaveAndExitResult {
        @Nullable private final String error;
        private final SampleInfoPreload samplePreload;

        public SaveAndExitResult(@Nullable String error, SampleInfoPreload samplePreload) {
            this.error = error;
            this.samplePreload = samplePreload;
        }

        @Nullable
        public String getError() {
            return this.error;
        }

        public SampleInfoPreload getSamplePreload() {
            return this.samplePreload;
        }

        /**
         * Compares both fields; two nulls count as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof SaveAndExitResult)) return false;
            final SaveAndExitResult other = (SaveAndExitResult)o;
            final Object this$error = this.getError();
            final Object other$error = other.getError();
            if (this$error == null ? other$error != null : !this$error.equals(other$error)) return false;
            final Object this$samplePreload = this.getSamplePreload();
            final Object other$samplePreload = other.getSamplePreload();
            if (this$samplePreload == null ? other$samplePreload != null : !this$samplePreload.equals(other$samplePreload)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // When both fields are null the hash is (1*59+43)*59+43 = 6061.
            final int PRIME = 59;
            int result = 1;
            final Object $error = this.getError();
            result = result * PRIME + ($error == null ? 43 : $error.hashCode());
            final Object $samplePreload = this.getSamplePreload();
            result = result * PRIME + ($samplePreload == null ? 43 : $samplePreload.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "SampleInfoSaver.SaveAndExitResult(error=" + this.getError() + ", samplePreload=" + this.getSamplePreload() + ")";
        }
    }
    /**
     * Performs the save in a worker. The three flags decide which updates the updater applies, and
     * use decides whether the dialog closes.
     */
    private void saveAndExitWorker(final Sample target, final boolean genderModified, final boolean modified, final boolean procSettingModified, final Map<String, Integer> expressivities, final Map<String, String> factors, final String procSetting) {
        final SampleTypeModel st = SampleTypeModel.getSampleType(info.getSampleType());
        // The sample-type values are read before the worker starts, so the updater uses these
        // captured finals.
        final String org = st.getOrganism(), build = st.getBuild(), mfgr = st.getManufacturer(), plat = st.getPlatform(), dataType = st.getDataType();
        new BdProgresslessWorker<SaveAndExitResult>() {
            @Override protected SaveAndExitResult build() {
                final CleanCallable<String> updater = new CleanCallable<String>() {
                    @Override protected String cleanCall() {
                        // Linked-sample settings are checked against organism and build before any
                        // factor is written. On an error the updater returns at once, so the
                        // processing and gender steps are skipped as well.
                        if (modified) {
                            // Check for conflicting linked sample settings before storing the modified factors
                            LoadedLinkedSamples loadedLinkedSamples = new LoadedLinkedSamples(info);
                            loadedLinkedSamples.load(domainQueryClient, project, relationshipMeanings);
                            String error = loadedLinkedSamples.validateLinkedSampleSettings(org, build);
                            if (error != null) {
                                return error;
                            } else {
                                target.updateFactors(JavaConversions.asScalaMap(factors));
                                target.storePhenotypeExpressivity(JavaConversions.asScalaMap(expressivities));
                            }
                        }
                        // The processing setting is applied only while the DNA data is
                        // unprocessed. If no saved processing type matches the platform path,
                        // nothing is stored.
                        if (procSettingModified && ! target.dnaData().isProcessed()) {
                            String platformPath = NexusResources.pathToPlatform(org, build, mfgr, plat);
                            DNAProcessingType dnaProcType = DNAProcessingTypes.getSavedProcessingType(platformPath, procSetting);
                            if (dnaProcType != null) {
                                FileProcessingType fileProcessing = DNAProcessingTypes.getSavedFileProcessingTypeOrDefaultOrThrow(dataType, platformPath, procSetting, dnaProcType, NexusUser.user().resourceStore());
                                FileProcessingTypes.storeFileProcessingType(target, fileProcessing);
                                DNAProcessingTypes.storeDNASettings(target.dnaData(), dnaProcType);
                            }
                        }
                        // Changing the gender of a processed sample resets its CN and SV results.
                        if (genderModified && target.dnaData().isProcessed()) {
                            target.resetCnAndSv();
                        }

                        return null;
                    }
                };
                // Staged samples run the updater directly. Other samples go through the project
                // transaction, whose returned string is used as the error.
                if (target.isStaged()) {
                    String errorMessage = updater.call();
                    // The preload is reloaded after the update in both branches, so info.update in
                    // use sees the stored state.
                    SampleInfoPreload preload = SampleInfoPreload.load(target);
                    return new SaveAndExitResult(errorMessage, preload);
                } else {
                    String errorMessage = project.transactSampleWithThrowRuntime(target, updater);
                    SampleInfoPreload preload = SampleInfoPreload.load(target);
                    return new SaveAndExitResult(errorMessage, preload);
                }
            }

            @Override protected void use(SaveAndExitResult result) {
                String error = result.error;
                boolean close = true; // assume close unless linked sample error detected
                if (error != null) {
                    // Errors with this prefix keep the dialog open so the user can correct the
                    // linked-sample settings.
                    if (error.startsWith("Linked Sample error: ")) {
                        close = false;
                        JOptionPane.showMessageDialog(dialog, error, "Save Sample Info", JOptionPane.WARNING_MESSAGE);
                    } else {
                        // Any other error is reported as a concurrent modification, and the dialog
                        // still closes.
                        JOptionPane.showMessageDialog(dialog, "Unable to save changes. Sample has been modified by another user.", "Save Sample Info", JOptionPane.ERROR_MESSAGE);
                    }
                } else {
                    if (!target.isStaged()) {
                        // The version is tracked only for non-staged samples, which are the ones
                        // saved through the transaction.
                        lockPriv.updateVersion(target.getVersion());
                    }
                    info.update(result.samplePreload);
                    if (genderModified) {
                        genderModifiedContinuation.eval(null);
                    }
                }
                // Because close is true unless a linked-sample error occurred, saved[0] becomes
                // true here also after the concurrent-modification message.
                if (close) {
                    saved[0] = true;
                    dialog.dispose();
                } else {
                    save.setEnabled(true);
                }
            }
        }.start();
    }

    /**
     * Checks whether any of the affected linked groups has UPD results before saving. If one does,
     * the user must confirm; otherwise the save goes straight on.
     */
    private void confirmLinkedRelationshipChange(final Sample target, final boolean genderModified, final boolean modified, final boolean procSettingModified, final Map<String, Integer> expressivities, final Map<String, String> factors, final String procSetting, final Set<String> groupNames) {
        // Blocks input to the dialog while the check runs; use and failed both remove the pane.
        attachGlassPane();
        new BdProgresslessWorker<LoadedLinkedSamples.UpdDetected>() {
            @Override protected LoadedLinkedSamples.UpdDetected build() {
                final LoadedLinkedSamples loadedLinkedSamples = new LoadedLinkedSamples(info);
                for (String linkedGroupName : groupNames) {
                    // affectedGroups can include a null group id when a sample's linked id is
                    // cleared, so null names are skipped.
                    if (linkedGroupName != null) {
                        Set<String> setOfLinkedSamples = loadedLinkedSamples.getLinkedSamples(linkedGroupName, domainQueryClient);
                        LoadedLinkedSamples.UpdDetected calculation = loadedLinkedSamples.detectUpdChanges(setOfLinkedSamples, project, relationshipMeanings);
                        // The first group with UPD results ends the search; any remaining groups
                        // are not checked.
                        if (calculation.isUpdCalculated()) return calculation;
                    }
                }
                return LoadedLinkedSamples.UpdDetected.empty;
            }

            @Override protected void use(LoadedLinkedSamples.UpdDetected linkedUpd) {
                removeGlassPane();
                if (linkedUpd.isUpdCalculated()) {
                    String[] options = new String[] {"Proceed", "Cancel"};
                    // Returns the index of the chosen option. Proceed sits at index 0, which
                    // equals YES_OPTION; Cancel or closing the dialog leads to the else branch.
                    int proceed = JOptionPane.showOptionDialog(dialog,
                            "This sample is part of a family where the proband (" + linkedUpd.getProbandName() + ") has had UPD detection processed.\nBy making this change, the UPD events in the proband sample will be invalid.",
                            "UPD detection processed",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null, options, options[0]);
                    if (proceed == JOptionPane.YES_OPTION) {
                        saveAndExitWorker(target, genderModified, modified, procSettingModified, expressivities, factors, procSetting);
                    } else {
                        save.setEnabled(true);
                    }
                } else {
                    // No affected groups with UPD among them
                    saveAndExitWorker(target, genderModified, modified, procSettingModified, expressivities, factors, procSetting);
                }
            }

            // On failure only the pane is removed; no save runs and the save button is left as it
            // was.
            @Override protected void failed(RuntimeException exception) {
                removeGlassPane();
            }
        }.start();
    }

    /**
     * Installs the shared pane as the dialog's glass pane and shows it without painting a
     * background.
     */
    private void attachGlassPane() {
        glassPane.listen(null);
        dialog.setGlassPane(glassPane);
        glassPane.setVisible(true);
        glassPane.setOpaque(false);
    }

    /**
     * Undoes attachGlassPane: hides the pane, disconnects it and removes it from the dialog.
     */
    private void removeGlassPane() {
        glassPane.setVisible(false);
        glassPane.disconnect();
        dialog.remove(glassPane);
    }
}
