/*
 * Turns the rows of a SampleLoadingBatchModel into sample creators and drives them through
 * validation, warnings and creation. validate must run first, because it builds the creator list.
 * While building it, validate downloads S3-hosted files, checks sample type and reference, merges
 * rows that share a multi-sample file into one IlluminaBatchCreator, and drops creators that fail
 * validation. collectInitialWarnings, createSamples and shutdown then iterate that list. Row and
 * creator errors are collected as name-prefixed messages in one list that getErrorMessages
 * exposes.
 */
package bd.nexus.upload.batch;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.datatype.BatchSampleLoadingData;
import bd.nexus.platform.NgsDataProvider;
import bd.nexus.upload.SampleReferenceFiles;

import com.amazonaws.services.s3.model.AmazonS3Exception;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * 
 * Upload service class for batch upload and processing samples, used by
 * {@link BatchCmdLineSampleUploadController}
 * 
 */
class BatchSampleUploadController {
    /**
     * Three lists read in parallel by row index, so entry i of each belongs to the same descriptor
     * row; they must have equal length.
     */
    private final ArrayList<BatchSampleLoadingData> basicValues;
    private final ArrayList<Map<String, String>> factorValues;
    private final ArrayList<Map<String, String>> specialValues;
    /**
     * Collects errors from both buildCreators and createSamples; getErrorMessages returns this
     * live list itself.
     */
    private final ArrayList<String> errorMessages;
    private final boolean skipWhenExists;

    /**
     * Read once at construction from the current user; in the command-line flow, login happens
     * before this.
     */
    private final Project project = NexusUser.user().systemProject();
    private final NgsDataProvider ngsDataProvider;
    /**
     * One monitor shared by every creator and closed by shutdown.
     */
    private final ProcessingMonitor processing = new ProcessingMonitor(project);
    private final AbstractTableModel tableModel;
    /**
     * Shared by all creators during validation; its accumulated problems are what validate
     * returns.
     */
    private final UsagePerClassControl sampleClassUsage = new UsagePerClassControl();
    /**
     * Null until validate runs; isValid treats null as no creators.
     */
    private List<AbstractBatchSampleCreator> validCreators;
    

    BatchSampleUploadController(AbstractTableModel tm, SampleLoadingBatchModel descriptors, boolean skipWhenExists,
            NgsDataProvider ngsDataProvider) {
        this.tableModel = tm;
        this.basicValues = descriptors.basicValues;
        this.factorValues = descriptors.factorValues;
        this.specialValues = descriptors.specialValues;
        this.errorMessages = new ArrayList<>();
        this.skipWhenExists = skipWhenExists;
        this.ngsDataProvider = ngsDataProvider;
    }

    List<String> collectInitialWarnings(boolean process) {
        List<String> toConfirm = new ArrayList<>();

        // Warnings from all creators are concatenated in creator order.
        for (AbstractBatchSampleCreator creator : validCreators) {
            toConfirm.addAll(creator.readDepthWarnings(process));
        }

        return toConfirm;
    }

    boolean createSamples(boolean process, boolean confirmed) {
        boolean sampleUploaded = false;
        for (AbstractBatchSampleCreator creator : validCreators) {
            // Each creator's errors are gathered whether or not it was allowed to create, and any
            // creator that ends without errors counts as an upload. For example, if two of three
            // creators report errors, both sets of messages are added and the result is still
            // true.
            if (creator.canCreate()) {
                creator.create(NexusUser.user().resourceStore(), process, confirmed);
            }
            List<String> errorMessageList = creator.getErrorMessage();
            if (!errorMessageList.isEmpty())
                errorMessages.addAll(errorMessageList);

            else
                sampleUploaded = true;

        }
        return sampleUploaded;
    }

    /**
     * Rebuilds the creator list on every call; the returned problem text is empty when nothing was
     * found.
     */
    String validate(File parentDirectory) {
        validCreators = buildCreators(parentDirectory);

        return sampleClassUsage.accumulativeProblemsAsHtml();
    }

    void shutdown() {
        // Cancels the creators before closing the shared monitor they use.
        for (AbstractBatchSampleCreator creator : validCreators) {
            creator.cancel();
        }
        processing.close();
    }

    boolean isValid() {
        return validCreators != null && !validCreators.isEmpty();
    }

    private List<AbstractBatchSampleCreator> buildCreators(File parentDirectory) {
        // Single-sample creators are added as rows are read; multi-sample groups are added only
        // after the loop.
        ArrayList<AbstractBatchSampleCreator> result = new ArrayList<>(basicValues.size());
        // Keyed by file name, so all rows naming the same multi-sample file share one creator.
        HashMap<String, IlluminaBatchCreator> illuminaGroups = new HashMap<>();
        UploadFileResolver fileResolver = new UploadFileResolver(parentDirectory, ngsDataProvider);

        for (int i = 0; i < basicValues.size(); i++) {
            BatchSampleLoadingData batch = basicValues.get(i);
            BatchUploadModel uploadModel = new BatchUploadModel(tableModel, batch, factorValues.get(i), specialValues.get(i));

            String sampleTypeName = uploadModel.basicData.sampleType();
            SampleTypeModel stm = SampleTypeModel.getLoadedSampleType(sampleTypeName);

            // A row fails when it has no sample type or names one that is not loaded; failed rows
            // never get a creator.
            if (sampleTypeName == null || "".equals(sampleTypeName.trim())) {
                uploadModel.setFailed("Empty sample type name");
            }
            else if (stm == null) {
                uploadModel.setFailed("Invalid sample type: " + sampleTypeName);
            }
            else {
                // S3 files are fetched to a local file and the row's path is rewritten, except for
                // sample types reporting isNgsBamMsr or isBamSelfRef, which keep the S3 path.
                if (!stm.isNgsBamMsr() && !stm.isBamSelfRef() && fileResolver.isS3Scheme(batch.file())) {
                    try {
                        File file = fileResolver.downloadFile(batch.file());
                        batch.setFile(file.getPath());
                    }
                    catch (IOException | AmazonS3Exception e) {
                        uploadModel.setFailed("Failed to load file from S3: " + e.getMessage());
                    }
                }
                if (!uploadModel.isFailed()) {

                    if (stm.isRefBasedFileType()) {
                        String cnRef = uploadModel.basicData.reference();

                        // An empty reference is accepted; a given one must be among the active
                        // references for the type's data type and build.
                        if (!cnRef.isEmpty()) {
                            List<String> validRefs = Arrays.asList(SampleReferenceFiles.getInstance()
                                    .getActiveReferences(stm.getDataType(), stm.getBuild()));
                            if (!validRefs.contains(cnRef)) {
                                uploadModel.setFailed("Invalid " + stm.getDataType() + " reference: " + cnRef);
                            }
                        }
                    }

                    String fileName = uploadModel.basicData.file();

                    // Multi-sample rows with a file name are grouped; rows with an empty file name
                    // fall through to a single-sample creator.
                    if (stm.isMultiSampleFileType() && !fileName.isEmpty()) {

                        IlluminaBatchCreator group = illuminaGroups.get(fileName);

                        // The first row for a file creates the group using that row's sample type,
                        // and later rows only join it. For example, rows A and B naming run1 and
                        // row C naming run2 give two groups, A+B and C.
                        if (group == null) {
                            group = new IlluminaBatchCreator(project, fileResolver, fileName, processing, skipWhenExists,
                                    stm);
                            illuminaGroups.put(fileName, group);
                        }

                        group.addUploadModel(uploadModel);

                    }
                    else {
                        result.add(new SingleSampleCreator(project, stm, uploadModel, fileResolver, processing,
                                skipWhenExists));
                    }
                }
            }
            // Row-level errors are recorded as the sample name, a colon, then the message.
            if (!uploadModel.getErrorMessage().isEmpty()) {
                errorMessages.add(uploadModel.basicData.sampleName()+ ": "+uploadModel.getErrorMessage());
            }
        }

        // Groups come after all single-sample creators, in the HashMap's unspecified order.
        result.addAll(illuminaGroups.values());

        // drop creators that fail validation, recording their errors
        for (Iterator<AbstractBatchSampleCreator> iter = result.iterator(); iter.hasNext();) {
            AbstractBatchSampleCreator creator = iter.next();

            // Validation runs against the shared usage control, which accumulates problems across
            // creators.
            boolean validation = creator.validate(sampleClassUsage);
            
            BatchUploadModel model = creator.getModelByName("");
            
            if (!validation) {
                String error = model.getErrorMessage();
                if (!error.isEmpty()) {
                    errorMessages.add(model.basicData.sampleName() + ": " + error);
                }
                // Removed so later calls see only creators that passed; a non-empty error message
                // is recorded just before removal.
                iter.remove();
            }
        }

        return result;
    }
    
    List<String> getErrorMessages() {
        return errorMessages;
    }
}
