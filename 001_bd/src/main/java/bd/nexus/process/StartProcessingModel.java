/*
 * Decides which array, sequence-variant and SV processing settings would change a sample, stores
 * them in a project transaction, and submits the sample when anything changed. startProcess
 * rejects locked or pending samples, resolves the named settings, and compares them with the
 * sample's current ones through the private equality and change checks. Probes, events or variant
 * data are reset only when every kind of data present was already processed. The transaction
 * result leads to submission, a "nothing changed" warning, or an error text built by getStatus.
 * The result is returned as an accepted flag plus a status message.
 */
package bd.nexus.process;

import bd.common.io.UserMessageException;
import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.BamReference;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.MethCnReference;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.NexusUser$;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.core.StaleVersionException;
import bd.domainentities.core.WriteDeniedException;
import bd.nexus.DNAProcessingType;
import bd.nexus.SNVProcessingType;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.datatype.FileProcessingTypes;
import bd.nexus.resource.NexusResources;
import bd.nexus.settings.SNVProcessingTypes;
import bd.nexus.settings.SNVProcessingTypes$;
import bd.nexus.settings.io.DNAProcessingTypes;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import legacy.bd.cgh.model.Gender;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

import scala.Option;
import scala.collection.JavaConversions;
import scala.util.Failure;
import scala.util.Try;

public class StartProcessingModel {

    /**
     * Equal only when the stored setting name matches and the sample's current processing type
     * equals the new one. A sample with no current type counts as changed.
     */
    private boolean areProcessingSettingsEqual(Sample sample, String newArraySettingName, DNAProcessingType newProcessingSetting) {
        String currentSettingName = sample.dnaData().getProcessingSettingName();
        if (!currentSettingName.equals(newArraySettingName)) return false;

        Option<DNAProcessingType> currentProcessingSetting = DNAProcessingTypes.getDNAProcessingType(sample);
        if (currentProcessingSetting.isDefined()) {
            return currentProcessingSetting.get().equals(newProcessingSetting);
        }
        return false;
    }

    /**
     * Unlike the array check, an undefined stored name does not count as a change; only a defined,
     * different name does. A missing current processing type still returns false.
     */
    private boolean areSeqVarSettingsEquals(Sample sample, String seqVarSettingName, SNVProcessingType newSeqVarSetting) {
        Option<String> currentSettingName = sample.dnaData().seqvarData().settingName();
        if (currentSettingName.isDefined() && !currentSettingName.get().equals(seqVarSettingName))
            return false;

        Option<SNVProcessingType> currentSeqVarSetting = SNVProcessingTypes$.MODULE$
                .getProcessingType(sample, NexusUser.user().systemStore().systemData());
        if (currentSeqVarSetting.isDefined()) {
            return currentSeqVarSetting.get().equals(newSeqVarSetting);
        }
        return false;
    }

    private boolean areFileProcessingEqual(Sample sample, FileProcessingType newFileProcessingSetting) {
        Option<FileProcessingType> currentFileProcessing = FileProcessingTypes.getFileProcessingType(sample.dnaData());
        if (currentFileProcessing.isDefined()) {
            return currentFileProcessing.get().equals(newFileProcessingSetting);
        }
        return false;
    }

    /**
     * Compares the current and new types through equalStepAdapter for the "Systematic Correction"
     * step. A sample with no current type counts as changed.
     */
    private boolean areCorrectionSettingsEqual(Sample sample, DNAProcessingType newProcessingSetting) {
        Option<DNAProcessingType> currentProcessingSetting = DNAProcessingTypes.getDNAProcessingType(sample);
        if (currentProcessingSetting.isDefined()) {
            return currentProcessingSetting.get().equalStepAdapter("Systematic Correction", newProcessingSetting);
        }
        return false;
    }

    /**
     * Uses reference comparison on the parsed Gender. When the sample has no gender yet, any
     * non-null parsed value counts as a change.
     */
    private boolean hasGenderChanged(Sample sample, String gender) {
        Option<Gender> currentGender = sample.gender();
        Gender proposedGender = Gender.gender(gender);
        if (currentGender.isDefined()) {
            return currentGender.get() != proposedGender;
        } else {
            return proposedGender != null;
        }
    }

    private boolean hasControlGenderChanged(Sample sample, String controlGender) {
        Option<Gender> currentControlGender = sample.controlGender();
        Gender proposedGender = Gender.gender(controlGender);
        if (currentControlGender.isDefined()) {
            return currentControlGender.get() != proposedGender;
        } else {
            return proposedGender != null;
        }
    }

    /**
     * An empty reference never counts as a change. For sample types other than Agilent SNP, OGM
     * BAM and BAM, currentRef stays null, so any non-empty reference counts as changed.
     */
    private boolean hasReferenceChanged(SampleTypeModel st, Sample sample, String reference) {
        if (!reference.isEmpty()) {
            String currentRef = null;
            if (st.isAgilentSNP()) {
                currentRef = sample.dnaData().getAttributeValue(DNASampleData.REF_GENOTYPE());
            } else if (st.isOgmBamMsr()) {
                currentRef = sample.dnaData().getAttributeValue(BamReference.OGM_BAM_ENTITY_TYPE());
            } else if (st.isBamMsr()) {
                currentRef = sample.dnaData().getAttributeValue(BamReference.ENTITY_TYPE());
            }
            return !reference.equals(currentRef);
        }
        return false;
    }

    /**
     * Only samples with array data can need a probe reset. It is needed when the reference, the
     * file processing type or the correction setting differs.
     */
    private boolean shouldResetProbes(SampleTypeModel st, Sample sample, FileProcessingType newFileProcessingType, String reference, DNAProcessingType newArraySetting) {
        return sample.hasArrayData() && (hasReferenceChanged(st, sample, reference)
                || !areFileProcessingEqual(sample, newFileProcessingType)
                || !areCorrectionSettingsEqual(sample, newArraySetting));
    }

    /**
     * Events are reset for array samples whose gender, control gender or processing setting
     * changed, or whose decision tree must be reapplied.
     */
    private boolean shouldResetAnalysis(SampleTypeModel st, Sample sample, String arraySettingName, DNAProcessingType newArraySetting, String gender, String controlGender) {
        return sample.hasArrayData() && (hasGenderChanged(sample, gender)
                        || hasControlGenderChanged(sample, controlGender)
                        || !areProcessingSettingsEqual(sample, arraySettingName, newArraySetting)
                        || shouldReapplyArrayDT(st, sample));
    }

    public boolean shouldApplySeqVarSetting(SampleTypeModel st, Sample sample, String seqVarSettingName, SNVProcessingType newSeqVarSetting) {
        return sample.hasSeqVarData() && (!areSeqVarSettingsEquals(sample, seqVarSettingName, newSeqVarSetting) || shouldReapplySeqVarDT(st, sample));
    }

    /**
     * Objects.equals treats two nulls as equal. With no selected rule the name is "", which still
     * differs from a null processed tree name, so "" versus null counts as changed.
     */
    private boolean arrayDtSelectionChanged(SampleTypeModel stm, Sample sample) {
        String selected = getSelectedRuleName(stm);
        String processed = sample.dnaData().getArrayDecisionTreeName();
        return !Objects.equals(selected, processed);
    }

    private boolean seqVarDtSelectionChanged(SampleTypeModel stm, Sample sample) {
        String selected = getSelectedRuleName(stm);
        String processed = sample.dnaData().seqvarData().getSeqVarDecisionTreeName();
        return !Objects.equals(selected, processed);
    }

    /**
     * A changed tree selection triggers reapplication only while the sample's workflow is not
     * reviewed.
     */
    private boolean shouldReapplyArrayDT(SampleTypeModel stm, Sample sample) {
        return arrayDtSelectionChanged(stm, sample) && sample.dnaData().wfNotReviewed();
    }

    private boolean shouldReapplySeqVarDT(SampleTypeModel stm, Sample sample) {
        return seqVarDtSelectionChanged(stm, sample) && sample.dnaData().wfNotReviewed();
    }

    private String getSelectedRuleName(SampleTypeModel stm) {
        SampleTypeModel.Rule sRule = stm.getSelectedRule();
        return sRule == null ? "" : sRule.getRuleName();
    }

    /**
     * An empty string for gender, control gender, array setting, reference or seq-var setting
     * means that item is left as it is. The user name and host are read before the transaction and
     * passed to transactSample.
     */
    public Pair<Boolean, String> startProcess(Project project,
                                   Sample sample,
                                   SampleTypeModel st,
                                   String gender,
                                   String controlGender,
                                   String arraySettingName,
                                   String reference,
                                   String seqVarSettingName) {

        String organism = st.getOrganism();
        String build = st.getBuild();
        String dataType = st.getDataType();
        String platform = st.getPlatform();
        String snvDataType = st.getSNVDataType();
        String mfgr = st.getManufacturer();
        String userName = NexusUser.user().name();
        String host = NexusUser$.MODULE$.hostName();

        boolean accepted = false;
        String status = "";
        // Locked samples are reported before pending ones. Neither case opens a transaction.
        if (project.isSampleLocked(sample)) {
            status = "Error: sample is locked.";
        } else if (sample.dnaData().isPending()) {
            status = "Sample has already been submitted for processing";
        } else {
            // The lambda edits the sample and returns whether it should be submitted. Its outcome
            // comes back as a Try.
            Try<Boolean> result = project.transactSample(sample, () -> {
                // Apply settings to sample object
                boolean processSample = false;

                final String platformPath = NexusResources.pathToPlatform(organism, build, mfgr, platform);
                ResourceStore rs = NexusUser.user().resourceStore();
                DNAProcessingType newArraySetting = null;
                FileProcessingType newFileProcessingType = null;
                // Settings are looked up only for non-empty names. Otherwise they stay null, and
                // the matching apply flag below is false, so the nulls are never stored.
                if (!arraySettingName.isEmpty()) {
                    newArraySetting = DNAProcessingTypes.getSavedProcessingType(platformPath, arraySettingName);
                    newFileProcessingType = DNAProcessingTypes.getSavedFileProcessingTypeOrDefaultOrThrow(dataType, platformPath,
                            arraySettingName, newArraySetting, rs);
                }
                SNVProcessingType newSeqVarSetting = null;
                if (!seqVarSettingName.isEmpty()) {
                    SNVProcessingTypes snvTypes = new SNVProcessingTypes(NexusUser.user().systemStore().systemData(), NexusUser.user().resourceStore());
                    newSeqVarSetting = snvTypes.getProcessingType(organism, build, snvDataType, seqVarSettingName);
                }
                boolean applyArraySettings = !arraySettingName.isEmpty();
                boolean applySeqVarSettings = !seqVarSettingName.isEmpty();
                // Unprocessed SV data alone is enough to submit, even when no setting changed.
                boolean applySv = sample.hasSvData() && !sample.isSvProcessed();

                // Determine whether we should reset the sample
                if (shouldAttemptReset(sample)) {
                    // Both reset flags are false when no array setting was chosen, because of the
                    // applyArraySettings guard.
                    boolean shouldResetProbes = applyArraySettings && shouldResetProbes(st, sample,
                            newFileProcessingType, reference, newArraySetting);
                    boolean shouldResetEvents = applyArraySettings && shouldResetAnalysis(st, sample, arraySettingName, newArraySetting, gender, controlGender);
                    // If an array setting is chosen but identical and nothing else differs, both
                    // flags are false. applyArraySettings then becomes false and nothing is
                    // stored.
                    applyArraySettings &= (shouldResetProbes || shouldResetEvents);
                    applySeqVarSettings &= shouldApplySeqVarSetting(st, sample, seqVarSettingName, newSeqVarSetting);
                    // Called even when every flag is false.
                    sample.resetSample(shouldResetProbes, shouldResetEvents, applySeqVarSettings);
                }

                if (applyArraySettings) {
                    // Apply file processing type
                    FileProcessingTypes.storeFileProcessingType(sample, newFileProcessingType);

                    // set updated gender and control gender
                    if (!gender.isEmpty()) {
                        // Gender and control gender are stored as sample factors through a
                        // one-entry Scala map.
                        sample.updateFactors(JavaConversions.asScalaMap(Collections.singletonMap(Sample.GENDER(), gender)));
                    }
                    if (!controlGender.isEmpty()) {
                        sample.updateFactors(JavaConversions.asScalaMap(Collections.singletonMap(Sample.CONTROL_GENDER(), controlGender)));
                    }

                    // apply the settings to the dna data of the sample
                    DNAProcessingTypes.storeDNASettings(sample.dnaData(), newArraySetting);

                    // update reference related attributes
                    if (!reference.isEmpty()) {
                        // MethCn references are stored here, but hasReferenceChanged reads no
                        // MethCn attribute. So for MethCn samples any non-empty reference counts
                        // as changed.
                        if (st.isAgilentSNP()) {
                            sample.dnaData().setAttribute(DNASampleData.REF_GENOTYPE(), reference);
                        } else if (st.isBamMsr()) {
                            sample.dnaData().setAttribute(BamReference.ENTITY_TYPE(), reference);
                        } else if (st.isOgmBamMsr()) {
                            sample.dnaData().setAttribute(BamReference.OGM_BAM_ENTITY_TYPE(), reference);
                        } else if (st.isMethCn()) {
                            sample.dnaData().setAttribute(MethCnReference.ENTITY_TYPE(), reference);
                        } else {
                            // Any other sample type given a non-empty reference ends the lambda
                            // with a UserMessageException.
                            throw new UserMessageException("Assigning reference "+reference+
                                    " to "+"sample "+sample.name());
                        }
                    }
                    processSample = true;
                }
                if (applySeqVarSettings) {
                    // Apply snv setting
                    SNVProcessingTypes.storeSetting(sample, newSeqVarSetting);
                    processSample = true;
                }

                if (applySv) {
                    processSample = true;
                }
                return processSample;
            }, userName, host);

            // If all settings were saved, submit sample for processing
            if (result.isSuccess()) {
                // Unboxes the lambda's Boolean.
                boolean processSample = (boolean) result.get();
                if (processSample) {
                    List<String> rejected =
                            DNASampleData.process(project, project.owner().get(), Collections.singletonList(sample));
                    // Exactly one rejection message marks the single submitted sample as rejected,
                    // and that message becomes the status.
                    if (rejected.size() == 1) {
                        status = "Error: " + rejected.get(0);
                    } else {
                        accepted = true;
                    }
                } else {
                    status = "Warning: Sample will not be processed. None of the settings were changed.";
                }
            } else if (result instanceof Failure) {
                // getStatus turns the failure's exception into a readable message. It may instead
                // rethrow, in which case startProcess throws rather than returning a status.
                status = "Error: " + getStatus(((Failure) result).exception());
            } else {
                status = "Error";
            }
        }
        return Pair.create(accepted, status);
    }

    /**
     * Checks if we should attempt to reset array and/or NGS data. A reset is only attempted when every kind of data
     * the sample has (array and/or sequencing) has already been processed.
     */
    private boolean shouldAttemptReset(Sample sample) {
        boolean hasArray = sample.dnaData().hasArrayData();
        boolean hasSeqVar = sample.dnaData().seqvarData().exists();
        boolean arrayProcessed = sample.dnaData().isArrayProcessed();
        boolean seqVarProcessed = sample.dnaData().seqvarData().isSeqVarProcessed();
        // Simplifies to !hasArray || arrayProcessed. For example, array data that is present but
        // unprocessed gives false, so no reset is attempted.
        boolean shouldAttemptArray = !hasArray || (hasArray && arrayProcessed);
        boolean shouldAttemptSeqVar = !hasSeqVar || (hasSeqVar && seqVarProcessed);
        return shouldAttemptArray && shouldAttemptSeqVar;
    }

    /**
     * Submits with no setting changes, so only unprocessed SV data can lead to processing.
     */
    public Pair<Boolean, String> startProcess(Project project, Sample sample, SampleTypeModel st) {
        // Empty strings everywhere leave both setting flags false, so only applySv can cause
        // submission.
        return startProcess(project, sample, st, "", "", "", "", "");
    }

    /**
     * Rethrows the exception so the catch clauses can dispatch on its type. For a
     * CompletionException, a WriteDeniedException cause held by the user "processing" reads as
     * being processed, and any other holder is reported with their host. A StaleVersionException
     * cause asks for a reload, and other causes fall back to the wrapper's message. Other runtime
     * exceptions propagate unchanged, while checked exceptions and other throwables are wrapped in
     * RuntimeException.
     */
    private String getStatus(Throwable t) {
        try {
            throw t;
        } catch (CompletionException ce) {
            Throwable cause = ce.getCause();
            if (cause != null) {
                if (cause instanceof WriteDeniedException) {
                    WriteDeniedException wde = (WriteDeniedException) cause;
                    if (wde.user().equals("processing")) {
                        return "Sample is currently being processed";
                    } else {
                        return "Sample is being edited by " + wde.user() + " on " + wde.hostName();
                    }
                } else if (cause instanceof StaleVersionException) {
                    return "Sample has been updated and must be reloaded and resubmitted for processing";
                } else {
                    return ce.getMessage();
                }
            } else {
                return ce.getMessage();
            }
        } catch (UserMessageException ume) {
            return ume.getMessage();
        } catch (RuntimeException rte) {
            throw rte;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } catch (Throwable thr) {
            throw new RuntimeException(thr);
        }
    }
}
