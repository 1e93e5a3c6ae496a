/*
 * Prepares a command-line batch upload: it preloads sample types, reads the sample descriptor file
 * into a SampleLoadingBatchModel, and builds the NGS data provider. loadDescriptors validates each
 * row and maps cancer ontology values to their canonical keys before adding the row. Failures are
 * recorded as "name: problem" lines in descriptorRowProblems rather than stopping the read.
 * getParentDirectory returns the descriptor's folder, which is null when the path has no parent.
 */
package bd.nexus.upload.batch;

import bd.dbentities.S3Credentials;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SampleType;
import bd.domainentities.newregions.RegionList;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.customdata.CustomVcfTypeField;
import bd.nexus.admin.customdata.CustomVcfTypeTemplate;
import bd.nexus.canceront.CancerOntologies;
import bd.nexus.hpo.HpoUiHelper;
import bd.nexus.platform.NgsDataProvider;
import bd.nexus.platform.S3CapableNgsDataProvider;
import bd.nexus.platform.StaticNgsDataProvider$;
import bd.nexus.upload.SampleReferenceFiles;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import legacy.bd.nexcommon.io.SimpleDelimitedKeyValuesStream;
import legacy.bd.util.CompletionException;

import scala.Option;

class BatchCmdLineDescriptorLoader {
    private final File descriptorFile;
    private final File parentDirectory;
    private final ArrayList<String> descriptorRowProblems;

    BatchCmdLineDescriptorLoader(String filePath) {
        this.descriptorFile = new File(filePath);
        this.parentDirectory = descriptorFile.getParentFile();
        this.descriptorRowProblems = new ArrayList<>();
    }

    void loadSampleTypes() {
        // Builds preload parameters for every sample type name in the system data store, each with
        // an empty region list and its custom VCF fields.
        Map<SampleType, SampleTypeModel.PreloadParameters> allStPreload = new HashMap<>();
        String[] sts = SampleType.listNames(NexusUser.user().systemDataStore());
        for (String t: sts) {
            SampleType st = new SampleType(NexusUser.user().systemDataStore(), t);
            List<String> allAvailableSettings = SampleTypeModel.getAllAvailableSettings(st);
            RegionList[] stRegions = new RegionList[0];
            List<CustomVcfTypeField> customVcfFields = CustomVcfTypeTemplate.loadFieldParams(st.getSNVDataType(),
                    NexusUser.user().systemDataStore());
            allStPreload.put(st, new SampleTypeModel.PreloadParameters(st, allAvailableSettings, stRegions, customVcfFields));
        }
        // Initialization is queued on the event thread, so sample type models may not be ready
        // when this method returns.
        SwingUtilities.invokeLater(() -> SampleTypeModel.synchronizedInit(allStPreload));
    }

    SampleLoadingBatchModel loadDescriptors() {
        SampleLoadingBatchModel descriptors = new SampleLoadingBatchModel();

        Map<String, String> oncoTreeKeys = CancerOntologies.getOncoTree().getCaseInsensitiveKeys();
        Map<String, String> whoTreeKeys = CancerOntologies.getWHOTree().getCaseInsensitiveKeys();
        BatchSampleUploadValidator validator;
        // A failure to load HPO resources aborts with a CompletionException before the descriptor
        // file is opened.
        try {
            validator = new BatchSampleUploadValidator(oncoTreeKeys, whoTreeKeys, HpoUiHelper.loadBlockingFromServer(NexusUser.user().resourceStore()));
        } catch (IOException e) {
            throw new CompletionException("Error loading HPO Resources");
        }

        // try-with-resources closes the stream even when a row throws.
        try (SimpleDelimitedKeyValuesStream stream = new SimpleDelimitedKeyValuesStream(descriptorFile)) {
            for (Map<String, String> rowValues : stream) {
                String sampleName = rowValues.get("Sample Name");
                String problem = validator.validateRowValues(rowValues);
                if (problem.isEmpty()) {
                    // If a value has no entry in the case-insensitive map, the lookup returns null
                    // and computeIfPresent removes that column from the row.
                    rowValues.computeIfPresent(Sample.CANCER_WHO(), (key, value) -> whoTreeKeys.get(value));
                    rowValues.computeIfPresent(Sample.CANCER_ONCOTREE(), (key, value) -> oncoTreeKeys.get(value));
                    problem = descriptors.addRow(rowValues);
                }
                // A row can be rejected by the validator or by addRow; either way it is reported
                // with its sample name.
                if (!problem.isEmpty()) {
                    descriptorRowProblems.add(sampleName + ": " + problem);
                }
            }
        }
        return descriptors;
    }

    /**
     * Returns the live list, so rows added by a later loadDescriptors call also appear in it.
     */
    List<String> getDescriptorRowProblems() {
        return descriptorRowProblems;
    }

    File getParentDirectory() {
        return parentDirectory;
    }

    /**
     * Refreshes the CN reference files first. If the server returns S3 credentials, an S3-capable
     * provider with those static keys is used; otherwise the shared static provider is used.
     */
    NgsDataProvider getNgsDataProvider() {
        SampleReferenceFiles.getInstance().updateCnReferences(NexusUser.user().systemDataStore());
        Option<S3Credentials> s3CredentialsOption = NexusUser.user().queryClient().queryS3Credentials();
        NgsDataProvider ngsDataProvider;
        if (s3CredentialsOption.isDefined()) {
            S3Credentials s3Credentials = s3CredentialsOption.get();
            ngsDataProvider = new S3CapableNgsDataProvider(
                    new AWSStaticCredentialsProvider(
                            new BasicAWSCredentials(s3Credentials.id(), s3Credentials.key())
                    )
            );
        } else {
            ngsDataProvider = StaticNgsDataProvider$.MODULE$;
        }
        return ngsDataProvider;
    }
}
