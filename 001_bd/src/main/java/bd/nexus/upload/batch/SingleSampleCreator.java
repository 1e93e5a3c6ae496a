/*
 * Loads one sample described by a single batch-upload row and records every outcome on that row's
 * BatchUploadModel as a failed, warning, skipped or progress state. The caller runs validate
 * first. It may then call readDepthWarnings, whose result sets needsConfirm, and then calls create
 * with the user's confirmation. create builds a DNASampleCreator for the sample type, checks any
 * required reference, creates the sample and, on success, stores a SuccessState. afterLoading
 * reads that SuccessState to apply metadata and to start processing or read-depth work, so
 * loadedSampleState is what links the loading step to the post-loading step.
 */
package bd.nexus.upload.batch;

import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.nexus.AuditSampleOverwrite;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.datatype.AgilentFESampleCreator;
import bd.nexus.datatype.BatchSampleLoadingData;
import bd.nexus.datatype.CnRefSampleCreator;
import bd.nexus.datatype.DNASampleCreator;
import bd.nexus.datatype.DefaultDNASampleCreator;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.datatype.FileProcessingTypes;
import bd.nexus.datatype.SampleCreationData;
import bd.nexus.platform.ClientURI;
import bd.nexus.process.StartProcessingModel;
import bd.nexus.resource.NexusResources;
import bd.nexus.settings.io.DNAProcessingTypes;
import bd.nexus.upload.SampleReferenceFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.util.Pair;

import scala.Option;

/**
 * Creates a single sample.
 */
class SingleSampleCreator extends AbstractBatchSampleCreator {

    private final BatchUploadModel uploadModel;
    private final SampleTypeModel stModel;

    /**
     * Set only when create finishes without problems. It stays null after a failure or an early
     * return, and create(ResourceStore, boolean, boolean) then skips afterLoading.
     */
    private SuccessState loadedSampleState = null;
    /**
     * Set by readDepthWarnings and never reset in this class, so once true it stays true for the
     * rest of this object's life.
     */
    private boolean needsConfirm;

    SingleSampleCreator(Project project, SampleTypeModel stm, BatchUploadModel uploadModel, UploadFileResolver fileResolver,
                        ProcessingMonitor procMon, boolean skipExisting) {
        super(project, fileResolver, procMon, skipExisting);
        this.stModel = stm;
        this.uploadModel = uploadModel;

    }

    @Override
    public boolean canCreate() {
        return !uploadModel.isFailed();
    }

    @Override
    protected BatchUploadModel getModelByName(String sn) {
        // Ignores the name: this creator handles exactly one row, so every lookup resolves to that
        // row's model.
        return uploadModel;
    }

    /**
     * An empty path gives a one-element array holding null rather than an empty array.
     */
    private File[] getFileArray(String path) {
        if (path.isEmpty()) {
            return new File[1];
        }
        return new File[]{fileResolver.getFile(path)};
    }

    /**
     * Copies factors and settings onto the sample, then runs the special setup, stopping at the
     * first non-empty problem string, which marks the row failed. Only when both steps succeed
     * does it start processing or mark progress Finished.
     */
    private void afterSuccess(Project project, Sample sample, ProcessingType arrayPt, boolean process) {

        // get to changes in metadata
        String problem = populateFactorsAndSettings(sample,
                uploadModel.factorValues, arrayPt, stModel.getSNVDataType(),
                uploadModel.basicData.seqVarProcSetting(), stModel.getSvDataType());

        if ((problem != null) && (!problem.isEmpty())) {
            uploadModel.setFailed(problem);
        } else {
            problem = performSpecialSetup(sample, stModel, uploadModel.specialValues);

            if ((problem != null) && (!problem.isEmpty())) {
                uploadModel.setFailed(problem);
                return;
            }

            if (process)  {
                // A non-empty status in the pair's second element is shown as the progress text
                // instead of monitoring. A null or empty status hands progress to the processing
                // monitor.
                Pair<Boolean, String> result = new StartProcessingModel().startProcess(project, sample,
                        stModel, getGender(stModel, uploadModel.factorValues), "",
                        uploadModel.basicData.procSetting(), "", uploadModel.basicData.seqVarProcSetting());
                String status = result.second;
                if ((status != null) && (!status.isEmpty())) {
                    uploadModel.progress.setText(status);
                } else {
                    processing.monitor(sample, uploadModel.progress);
                }
            } else {
                String finishedText = uploadModel.isOverwritten() ? "Finished(overwritten)" : "Finished";
                uploadModel.progress.setText(finishedText);
            }
        }
    }

    @Override
    List<String> readDepthWarnings(boolean process) {
        // Only rows that name none of the array, sequence-variant or SV files can need
        // confirmation, and only when a sample with the row's name already exists in the project.
        if (uploadModel.basicData.file().isEmpty() && uploadModel.basicData.seqVarFile().isEmpty() && uploadModel.basicData.svVcfFile().isEmpty()) {
            final Option<Sample> sampleOpt = project.existingSample(uploadModel.basicData.sampleName());
            if (sampleOpt.isDefined()) {
                // Confirmation is needed in two cases: uploading without processing onto an
                // already processed sample, or requesting processing for an existing sample whose
                // processing setting name is empty. The returned list then holds that sample's
                // name.
                boolean uploadCheck = !process && sampleOpt.get().dnaData().isProcessed();
                boolean uploadAndProcessCheck = process && sampleOpt.get().dnaData().getProcessingSettingName().isEmpty();
                if (uploadCheck || uploadAndProcessCheck) {
                    needsConfirm = true;
                    return Collections.singletonList(sampleOpt.get().name());
                }
            }
        }
        return Collections.emptyList();
    }

    @Override
    void create(ResourceStore resourceStore, boolean process, boolean readDepthConfirmed) {
        // When a row needs confirmation and did not get it, the row is only warned about and
        // nothing is loaded.
        if (!readDepthConfirmed && needsConfirm) {
            uploadModel.setWarning("BAM upload skipped for sample");
        } else {
            // When confirmed and processing was requested, loading runs with process false.
            // afterLoading then finds an already processed bamOnly sample and submits a read-depth
            // task instead of starting processing.
            if (process && needsConfirm && readDepthConfirmed)
                create(resourceStore, false);
            else
                create(resourceStore, process);
            // Post-load work runs only after a successful load, and only if the model was not
            // marked skipped.
            if (loadedSampleState != null) {
                if (!uploadModel.isSkipped())
                    afterLoading();
            }
        }
    }

    @Override
    List<String> getErrorMessage() {
        // Holds at most one entry, prefixed with the row's sample name, e.g. "S1: Invalid
        // reference".
        ArrayList<String> errors = new ArrayList<String>();
        if (!uploadModel.getErrorMessage().isEmpty()) {
            errors.add(uploadModel.basicData.sampleName() + ": " + uploadModel.getErrorMessage());
        }
        return errors;
    }

    /**
     * Does the actual loading. Each failure is recorded with setFailed followed by an early
     * return, which leaves loadedSampleState null.
     */
    void create(ResourceStore resourceStore, boolean process) {

        BatchSampleLoadingData row = uploadModel.basicData;

        // The sample type is looked up again from the row's sample type name. This local variable
        // shadows the stModel field for the rest of the method, while arrayOfRow and
        // creationDataForRow still use the field.
        SampleTypeModel stModel = SampleTypeModel.getLoadedSampleType(row.sampleType());

        // A blank data type gives no FileProcessingType, and the DefaultDNASampleCreator below is
        // used instead.
        FileProcessingType fileProcessingType = (stModel.getDataType() != null && !stModel.getDataType().isEmpty())
                ? FileProcessingTypes.getFileProcessingTypeOrThrow(stModel.getDataType())
                : null;

        String platformPath = NexusResources.pathToPlatform(stModel.getOrganism(), stModel.getBuild(),
                stModel.getManufacturer(), stModel.getPlatform());

        // A processing setting is loaded only when the row names one, from the platform path built
        // from organism, build, manufacturer and platform. Otherwise arrayPt stays null.
        ProcessingType arrayPt = (row.procSetting() != null && !row.procSetting().isEmpty())
                ? DNAProcessingTypes.getSavedProcessingType(platformPath, row.procSetting())
                : null;


        String username = NexusUser.user().name();

        DNASampleCreator creator = fileProcessingType != null
                ? fileProcessingType.getDNASampleCreator(stModel.getManufacturer(),
                stModel.getPlatform(), stModel.getOrganism(), stModel.getBuild(),
                username, NexusUser.host(), project)

                : new DefaultDNASampleCreator(null, stModel.getManufacturer(), stModel.getPlatform(),
                stModel.getOrganism(), stModel.getBuild(), username, NexusUser.host(), project);

        // Agilent SNP types need a reference genotype that is in the known list. The cast relies
        // on the creator for that type being an AgilentFESampleCreator.
        if (stModel.isAgilentSNP()) {
            String refGenotype = row.reference();
            if ((refGenotype == null) || refGenotype.isEmpty()) {
                uploadModel.setFailed("Reference genotype needed");
                return;
            }
            String[] refGenotypes = SampleReferenceFiles.getInstance().getAgilentRefGenotypes();
            if (!arrayContains(refGenotypes, refGenotype)) {
                uploadModel.setFailed("Invalid reference genotype");
                return;
            }
            ((AgilentFESampleCreator) creator).refGenotype_$eq(Option.apply(refGenotype));
        } else if (stModel.isRefBasedFileType() && (!row.file().isEmpty())) {
            // Reference-based types need a CN reference only when an array file is given. The
            // reference list is refreshed from the user's system data store before checking that
            // the name is active for this data type and build.
            String cnRef = row.reference();

            if ((cnRef == null) || cnRef.isEmpty()) {
                uploadModel.setFailed("Reference has not been specified");
                return;
            }

            SampleReferenceFiles.getInstance().updateCnReferences(stModel.getDataType(),
                    NexusUser.user().systemDataStore());

            String[] activeRefNames = SampleReferenceFiles.getInstance().getActiveReferences(
                    stModel.getDataType(), stModel.getBuild());

            if (!arrayContains(activeRefNames, cnRef)) {
                uploadModel.setFailed("Invalid reference");
                return;
            }

            ((CnRefSampleCreator) creator).setReferenceFile(cnRef);
        }

        String[] singleGender = {getGender(stModel, uploadModel.factorValues)};

        // The default sample name comes from the array file, or from the sequence-variant file
        // when no array file is given. It is then mapped to the row's sample name so the created
        // sample is named after the batch row.
        String fn = !row.file().isEmpty() ? row.file() : row.seqVarFile();
        String defaultSn = creator.sampleName(fileResolver.getFile(fn));

        creator.addSampleNameMapping(defaultSn, row.sampleName());

        // One element normally; ImaGene types add the control row as a second element.
        SampleCreationData[] creationRows = arrayOfRow(row, singleGender[0]);

        String[] sampleNames = creator.createSamples(creationRows, arrayPt, uploadModel.progress, overwriteExisting,
                new AuditSampleOverwrite(username, NexusUser.user().usage()));

        // A skip recorded during creation ends the row with no problem check and no success state.
        if (uploadModel.isSkipped()) {
            return;
        }

        String[] problems = creator.problems();

        // Only the first reported problem is shown to the user.
        if (problems.length > 0) {
            uploadModel.setFailed(problems[0]);
        } else {
            uploadModel.progress.setText("Loaded");
            // Only the first creation row and the first returned name are used. BAM-only loads
            // keep no processing type.
            if (creationRows[0].isBamOnly()) {
                loadedSampleState = new SuccessState(project, true, sampleNames[0], null, process);
            } else {
                loadedSampleState = new SuccessState(project, false, sampleNames[0], arrayPt, process);
            }
        }
    }

    /**
     * Requires loadedSampleState to be set. For BAM-only loads it does one of three things: starts
     * processing if requested and the sample is unprocessed, submits a read-depth task for an
     * already processed sample, or otherwise just marks progress done. Other loads go through
     * afterSuccess with a freshly loaded sample.
     */
    void afterLoading() {
        Sample sample = loadExistingSample(loadedSampleState.sampleName);
        if (loadedSampleState.bamOnly) {
            if (loadedSampleState.process && !sample.dnaData().isProcessed()) {
                Pair<Boolean, String> result = new StartProcessingModel().startProcess(project, sample, stModel);

                String status = result.second;
                if ((status != null) && (!status.isEmpty()))
                    uploadModel.progress.setText(status);
                else
                    processing.monitor(sample, uploadModel.progress);
            } else if (sample.dnaData().isProcessed()) {
                // An empty string means the task was submitted, after which the sample's progress
                // is monitored.
                String submittingProblem = submitReadDepthTask(loadedSampleState.sampleName, loadedSampleState.project);
                if (submittingProblem.isEmpty()) {
                    processing.monitor(sample, uploadModel.progress);
                } else {
                    uploadModel.setFailed(submittingProblem);
                }
            } else {
                uploadModel.progress.setDone(true);
            }
        } else {
            afterSuccess(loadedSampleState.project, Sample.loadSample(loadedSampleState.project.data(),
                            loadedSampleState.sampleName), loadedSampleState.arrayProcType, loadedSampleState.process);
        }
    }

    private SampleCreationData[] arrayOfRow(BatchSampleLoadingData batchRow, String gender) {
        if (stModel.isImaGene()) {
            // The control file comes from the "Control Sample" factor, and its creation row
            // carries only that file and the sample type.
            String controlSample = uploadModel.factorValues.get("Control Sample");
            SampleCreationData control = SampleCreationData.fromRow(fileResolver.fileOrNull(controlSample),
                    null, null, null, null, batchRow.sampleType(), null, null);
            return new SampleCreationData[]{creationDataForRow(batchRow, gender), control};
        } else {
            return new SampleCreationData[]{creationDataForRow(batchRow, gender)};
        }
    }

    private SampleCreationData creationDataForRow(BatchSampleLoadingData batchRow, String gender) {
        ClientURI arrayUri = fileResolver.uriOrNull(batchRow.file());
        ClientURI bamUri = fileResolver.uriOrNull(batchRow.bamFile());
        File arrayFile = fileResolver.fileOrNull(batchRow.file());
        File svFile = fileResolver.fileOrNull(batchRow.svVcfFile());
        String svDataType = stModel.getSvDataType();
        ClientURI seqVarFile = fileResolver.uriOrNull(batchRow.seqVarFile());

        // For BAM-based types a URI from the File column replaces the BAM column URI, so the File
        // column wins when both are filled.
        boolean isBamDataType = stModel.isBamMsr() || stModel.isBamSelfRef();
        // for "NGS" data type BAM file can be given in the "File" column.
        if (isBamDataType && arrayUri != null) {
            bamUri = arrayUri;

        }

        return SampleCreationData.fromRow(arrayFile, seqVarFile, bamUri, svFile, gender,
                batchRow.sampleType(), svDataType, Option.apply(batchRow.sampleName()));
    }

    @Override
    void cancel() {
        // Sets the inherited canceled flag and also marks the model canceled.
        canceled = true;
        uploadModel.setCanceled();
    }

    private String validateFiles() {

        // Checks run in the order CN, sequence variant, BAM, SV, and the first non-empty message
        // is returned with the later checks skipped. The BAM check is told whether any factor
        // values were given.
        LineValidator lv = new LineValidator(fileResolver, project, uploadModel.basicData);

        String result = lv.validateCn();
        if (result.isEmpty()) {
            result = lv.validateSeqVar();
        }
        if (result.isEmpty()) {
            result = lv.validateBamFile(!uploadModel.factorValues.isEmpty());
        }
        if (result.isEmpty()) {
            result = lv.validateSv();
        }

        return result;
    }

    /**
     * Turns a non-empty message into an exception so that validate can chain its checks and stop
     * at the first failure.
     */
    private void testAndThrow(String state) throws ValidationException {
        if (!state.isEmpty()) {
            throw new ValidationException(state);
        }
    }

    private String validateImaGeneControl() {

        if (stModel.isImaGene()) {
            String controlSample = uploadModel.factorValues.get("Control Sample");
            // A control sample is required only when an array file is given. It may exist either
            // as given or relative to the descriptor's folder.
            if ((controlSample == null || controlSample.isEmpty()) && !uploadModel.basicData.file().isEmpty()) {
                return "Control Sample should be specified";
            } else if ((!uploadModel.basicData.file().isEmpty()) && (!fileResolver.fileExists(controlSample))) {
                return "The file " + controlSample + " doesn't exist";
            }
        }

        return "";
    }

    @Override
    boolean validate(UsagePerClassControl usage) {
        // One usage slot for the sample class is reserved before the file checks, so the
        // reservation stays counted even if a later check fails. A failure message is stored on
        // the model; invalid factors also return false.
        try {
            testAndThrow(LineValidator.validateSampleType(stModel));
            testAndThrow(usage.reserveUsage(stModel.getSampleClass(), 1));
            testAndThrow(validateFiles());
            testAndThrow(validateImaGeneControl());
            if (factorsAreValid(uploadModel)) {
                return true;
            }
        } catch (ValidationException ve) {
            uploadModel.setFailed(ve.getMessage());
        }

        return false;
    }

    /**
     * Snapshot of a successful load, passed from create to afterLoading.
     */
    private class SuccessState {

        final Project project;
        final boolean bamOnly;
        final String sampleName;
        final ProcessingType arrayProcType;
        final boolean process;

        SuccessState(Project project, boolean bamOnly, String sampleName, ProcessingType arrayProcType, boolean process) {
            this.project = project;
            this.bamOnly = bamOnly;
            this.sampleName = sampleName;
            this.arrayProcType = arrayProcType;
            this.process = process;
        }

    }
}
