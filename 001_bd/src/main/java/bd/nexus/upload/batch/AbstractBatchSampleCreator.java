/*
 * Base class for batch sample creation that holds the project, file resolver and processing
 * monitor, and offers helpers for subclasses. overwriteExisting decides for each existing sample
 * whether to replace it and marks the matching BatchUploadModel as warned, skipped or overwritten.
 * factorsAreValid checks descriptor factors against the sample type. populateFactorsAndSettings
 * stages a sample, resets it if processed, writes factors and DNA and sequence-variant settings,
 * then unstages it. performSpecialSetup turns a "Panel" value into a stored gene-panel filter
 * preference, and submitReadDepthTask queues a read-depth calculation.
 */
package bd.nexus.upload.batch;

import bd.dbentities.core.ResourceStore;
import bd.dbentities.core.Task;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPO;
import bd.nexus.settings.io.DNAProcessingTypes;
import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.BypassPreference;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.GenePanelPrefValue;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.util.CompletionException;

import scala.Function1;
import scala.collection.JavaConversions;
import scala.runtime.AbstractFunction1;

abstract class AbstractBatchSampleCreator {
    static final String NOT_EXISTING_FILE = "CN file doesn't exist";
    static final String CALC_R_D = "Calculate read depth for processed sample ";
    static final String SKIPPED_BAM_UPLOAD = "BAM upload skipped for sample";

    protected ProcessingMonitor processing;
    protected volatile boolean canceled;

    final Project project;
    final UploadFileResolver fileResolver;

    private boolean skipExisting;
    /**
     * Returns true only when the existing sample may be replaced. A locked, staged or reviewed
     * sample is always kept with a warning, whatever skipExisting says. Otherwise skipExisting
     * decides between skipped and overwritten.
     */
    Function1<Sample, Object> overwriteExisting = new AbstractFunction1<Sample, Object>() {
        @Override
        public Boolean apply(Sample existing) {
            boolean isStaged = existing.isStagedBySomebody().isDefined();
            String sampleName = existing.name();
            boolean locked = existing.isLocked();
            boolean lockedOrStaged = locked || isStaged;
            boolean lockedOrStagedOrReviewed = lockedOrStaged || existing.isUnderReview();
            if (lockedOrStagedOrReviewed) {
                // Lock is tested first, so a sample that is both locked and staged reports "is
                // locked".
                String state = locked ? "is locked" : isStaged ? "is being edited" : "is being reviewed";
                getModelByName(sampleName).setWarning(state);
                return false;
            } else if (skipExisting) {
                getModelByName(sampleName).setSkipped();
                return false;
            } else {
                getModelByName(sampleName).setOverwritten();
                return true;
            }
        }
    };

    AbstractBatchSampleCreator(Project project, UploadFileResolver fileResolver, ProcessingMonitor procMon, boolean skipExisting) {
        this.project = project;
        this.fileResolver = fileResolver;
        this.processing = procMon;
        this.skipExisting = skipExisting;
    }

    /**
     * A gender in the map is returned as is. If none is given, UNSPECIFIED is returned when the
     * sample type defines a Gender factor, and null is returned otherwise.
     */
    static String getGender(SampleTypeModel stm, Map<String, String> factorValues) {
        String fromMap = factorValues.get(Sample.GENDER());
        if (fromMap == null) {
            for (String fn : stm.getFactorNames()) {
                if (Sample.GENDER().equals(fn)) {
                    return Sample.UNSPECIFIED();
                }
            }
            //No "Gender" factor, don't default to Unknown.
            return fromMap;
        } else {
            return fromMap;
        }
    }

    /**
     * value must be non-null because equals is called on it; null array elements simply do not
     * match.
     */
    static boolean arrayContains(String[] arr, String value) {
        for (String element : arr) {
            if (value.equals(element)) {
                return true;
            }
        }
        return false;
    }

    Sample loadExistingSample(String sampleName) {
        return Sample.loadSample(project.data(), sampleName);
    }

    /**
     * Stops at the first bad entry, sets the model's failure text and returns false. Blank values
     * are skipped, and unknown factor names fail except "Panel". If a factor has a fixed label
     * list, its value must be one of those labels exactly; Gender = "X" against {Male, Female}
     * fails with "Wrong value X for Gender".
     */
    static boolean factorsAreValid(BatchUploadModel model) {
        Map<String, String> attributes = model.factorValues;
        SampleTypeModel stm = SampleTypeModel.getLoadedSampleType(model.basicData.sampleType());
        String[] factorNames = stm.getFactorNames();
        stm.getSt();

        for(Map.Entry<String, String> entry: attributes.entrySet()) {
            String factorName = entry.getKey();
            String factorValue = entry.getValue();
            //If blank factor value, then don't store & don't evaluate
            if (factorValue == null ||  factorValue.isEmpty())
                continue;

            if(!arrayContains(factorNames, factorName)) {
                if(!factorName.equals("Panel")) {
                    model.setFailed("Unknown factor: " + factorName);
                    return false;
                }
            }
            // "Panel" also reaches this point, so its value is checked against any labels the
            // sample type returns for that name.
            String[] restrictedValues = stm.getFactorLabels(factorName);
            if (restrictedValues != null && restrictedValues.length > 0) {
                //is factor value valid?
                if (!arrayContains(restrictedValues, factorValue)) {
                    model.setFailed("Wrong value " + factorValue + " for " + factorName);
                    return false;
                }
            }
        }
        return true;
    }

    abstract List<String> getErrorMessage();

    abstract boolean canCreate();

    protected abstract BatchUploadModel getModelByName(String name);

    /**
     * Returns "" on success, otherwise the problem text. It builds a temporary preference tree
     * from the sample type's serialized preferences, selects and enables the panel, and turns off
     * panel bypass. It then keeps only the FILTERS category and stores it as review preferences
     * while the sample is staged.
     */
    private String setPreselectedGenePanel(String panelname, SampleTypeModel stm, Sample sample) {
        String problem = "";

        if (stm.isValidGenePanelIgnoreCase(panelname)) {
            //put the gene panel into the preferences manually, but in a non default mode, then actually default to it
            Map<PrefSerializeCategory, String> base = stm.getSerializedPreferences();
            PrefTree tmp = PrefTree.deserializeTemp(base, stm);

            GenePanelPrefValue panelpref = tmp.getPanelSelectionListPref();
            panelpref.setValue(panelname);

            panelpref.setEnabled(true);

            //set bypass too as expected
            List<EventFilterPreference> bypassQuery = tmp.getNamedFilterPreferences(Collections.singletonList("Node Bypass"));
            // Bypass is only changed when a "Node Bypass" filter preference exists, and the first
            // match is cast to BypassPreference.
            if (bypassQuery.size() != 0) {
                BypassPreference bypass = (BypassPreference) bypassQuery.get(0);
                bypass.setBypass(BuiltinFilter.NodeIdentifier.CN_PANEL, false);
                bypass.setBypass(BuiltinFilter.NodeIdentifier.SNP_PANEL, false);
                bypass.setBypass(BuiltinFilter.NodeIdentifier.SEQVAR_PANEL, false);
            }

            Map<PrefSerializeCategory, String> ser = tmp.serializeAll();
            //keep the filters only
            for (PrefSerializeCategory cat : EnumSet.allOf(PrefSerializeCategory.class)) {
                // All categories except FILTERS are dropped, so only filter settings are written
                // to the sample.
                if (cat != PrefSerializeCategory.FILTERS)
                    ser.remove(cat);
            }
            Map<String, String> storableMap = PrefSerializeCategory.serializeKeys(ser);

            try {
                sample.stage(NexusUser.user().name(), NexusUser.host());
                //pre-store the panel in all_users
                sample.dnaData().storeReviewPreferences(JavaConversions.asScalaMap(storableMap));
            } catch (CompletionException ce) {
                problem = "Failed to modify (All users) preferences of sample:\n" + ce.getMessage();
            } finally {
                // Unstages whether or not storing succeeded; exceptions other than
                // CompletionException still propagate after the unstage.
                if (sample.isStaged()) {
                    sample.unStage(false);
                }
            }
        } else {
            problem = panelname + " is not defined for the sample type.";
        }

        return problem;
    }

    /**
     * "Panel" is the only key acted on here; without it the result is "".
     */
    String performSpecialSetup(Sample sample, SampleTypeModel stm, Map<String, String> specialValues) {
        String problem = "";

        if (specialValues.containsKey("Panel")) {
            String panelName = specialValues.get("Panel");
            problem = setPreselectedGenePanel(panelName, stm, sample);
        }

        return problem;
    }

    //NOTE: This will unstage the sample when it's done!
    String populateFactorsAndSettings(Sample sample, Map<String, String> factorValues, ProcessingType arrayPt, String snvDataType, String seqVarProcSetting, String svDataType) {
        // Returns "" when the work succeeds or there is nothing to do. Nothing happens when there
        // are no factors, no sequence-variant setting and no array processing type; snvDataType
        // alone does not trigger work.
        String problem = "";
        //done if there is nothing to do.
        if (factorValues.isEmpty() && seqVarProcSetting.isEmpty() && arrayPt == null) {
            return problem;
        }

        // The flag ensures the finally block unstages only after staging actually succeeded.
        boolean staged = false;
        try {
            sample.stage(NexusUser.user().name(), NexusUser.host());
            staged = true;

            //reset a processed sample before modifying it
            if (sample.dnaData().isProcessed())
                sample.resetAll();

            if (!factorValues.isEmpty()) {
                // The sample is already staged here, so updateSampleAttributes neither stages nor
                // unstages it.
                problem = updateSampleAttributes(sample, factorValues);
            }
            // Settings are written only if the attributes were stored without a problem.
            if (problem.isEmpty()) {
                if (arrayPt != null) {
                    DNAProcessingTypes.storeDNASettings(sample.dnaData(), arrayPt);
                }
                if (!seqVarProcSetting.isEmpty()) {
                    sample.dnaData().seqvarData().updateDataTypeName(snvDataType);
                    sample.dnaData().seqvarData().updateSettingName(seqVarProcSetting);
                }
            }
        } catch (Exception ex) {
            // Any exception, including one from staging, is turned into the returned problem
            // message.
            problem = ex.getMessage();
        } finally {
            if (staged) {
                sample.unStage(false);
            }
        }

        return problem;
    }

    abstract List<String> readDepthWarnings(boolean detailed);

    abstract void create(ResourceStore store, boolean authenticated, boolean directoryName);

    abstract void cancel();

    abstract boolean validate(UsagePerClassControl control);

    /**
     * Returns "" on success or a message. Null keys or values are rejected before any staging. A
     * phenotype value is split into HPO ids, stored as the factor, and per-id expressivity, stored
     * separately, so the caller's map is modified.
     */
    private String updateSampleAttributes(Sample sample, Map<String, String> factors) {

        sample.loadAttributes();
        boolean hasPhenotype = false;
        //null as a value is NOT allowed!
        for (Map.Entry<String, String> ent : factors.entrySet()) {

            if (ent.getKey() == null || ent.getValue() == null) {
                return "BAD FACTOR : " + ent.getKey() + " = " + ent.getValue();
            } else {
                if (ent.getKey().equals(Sample.PHENOTYPES())) {
                    hasPhenotype = true;
                }
            }
        }

        //stage
        boolean wasStaged = sample.isStaged();
        // Stages only if the caller had not, so a nested call leaves the outer caller's staging
        // untouched.
        try {
            if (!wasStaged) {
                sample.stage(NexusUser.user().name(), NexusUser.host());
            }
            //set phenotypes
            if (hasPhenotype) {
                String phenotypeValString = factors.get(Sample.PHENOTYPES());
                //maps hpo to expressivity
                Map<String, Integer> expressMap = HPO.parsePhenotypeExpressivityFactor(phenotypeValString);
                //hpo only!
                String newPhenoStr = HPO.serializePhenotypeIds(expressMap.keySet());
                // Overwrites the caller's map entry with the id-only form before all factors are
                // written.
                factors.put(Sample.PHENOTYPES(), newPhenoStr);
                sample.storePhenotypeExpressivity(JavaConversions.asScalaMap(expressMap));
            }
            sample.updateFactors(JavaConversions.asScalaMap(factors));
        } catch (CompletionException ce) {
            return ce.getMessage();
        } finally {
            if (!wasStaged) {
                sample.unStage(false);
            }
        }
        return "";
    }

    /**
     * Processes the single sample as the project owner and returns the first problem, or "" if
     * none.
     */
    String submitReadDepthTask(String sampleName, Project project) {
        Sample sample = loadExistingSample(sampleName);
        // Option.get on the owner throws if the project has no owner.
        List<String> problems = DNASampleData.process(project, project.owner().get(), Collections.singletonList(sample), Task.CALCULATE_READ_DEPTH());
        return problems.isEmpty() ? "" : problems.get(0);
    }

    /**
     * Checked exception whose message is the validation problem text.
     */
    static class ValidationException extends Exception {
        ValidationException(String problem) {
            super(problem);
        }
    }
}
