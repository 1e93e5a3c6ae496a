/*
 * Checks one batch-upload row against the capabilities of its sample type and against the file
 * resolver. Each validate method covers one column group and returns the first error message it
 * finds, or an empty string when that group passes. The sample type is resolved by name through
 * SampleTypeModel.getLoadedSampleType inside each method. The row, project and resolver are fixed
 * at construction, so the methods share no changing state and can be called in any order. When a
 * file is present, the instance methods call getters on the resolved model, so they rely on the
 * type resolving; validateSampleType is the check that reports when it does not.
 */
package bd.nexus.upload.batch;

import bd.common.util.FileUtil;
import bd.domainentities.SampleClass;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.datatype.BAMMultiscaleFileType;
import bd.nexus.datatype.BAMSelfRefFileType;
import bd.nexus.datatype.BatchSampleLoadingData;
import bd.nexus.datatype.OgmAttributes;
import bd.nexus.datatype.OgmBamMsrFileType;
import bd.nexus.datatype.OgmBamSelfRefFileType;
import bd.nexus.operations.bam.BamIterativeSupplier;

import scala.Option;

/**Validates assignments of samples
 *
 */
class LineValidator {

    static final String EMPTY_SAMPLE_TYPE_NAME = "Empty sample type name";
    
    private static final String UNKNOWN_SAMPLE_TYPE = "Unknown sample type ";
    private static final String NOT_EXISTING_FILE = "CN file doesn't exist";
    private static final String SV_NOT_EXISTING_FILE = "SV file doesn't exist";
    private static final String CANT_ACCESS_SEQVAR_FILE = "Can't access Seq Var file";
    private static final String CANT_ACCESS_BAM_FILE = "Can't access BAM/CRAM file";
    private static final String EMPTY_SEQVAR_SETTING = "Empty Seq Var setting";
    private static final String SEQ_VAR_SETTING_ONLY = "Seq Var setting without file";
    private static final String CN_SETTING_ONLY = "CN setting without file";
    private static final String EMPTY_ARRAY_SETTING = "Empty array setting";
    /**
     * The setting name is appended right after the two trailing spaces, giving for example "Not
     * existing setting  X1".
     */
    private static final String NOT_EXISTING_SETTING = "Not existing setting  ";

    /**
     * Two checks are used: fileExists for non-BAM CN files and SV files, and isNgsFileAccessible
     * for BAM/CRAM, Seq Var and BAM-derived CN files.
     */
    private UploadFileResolver fileResolver;
    /**
     * Read only by validateBamFile, to look up an existing sample with the same name.
     */
    private final Project project;
    private final BatchSampleLoadingData basicData;

    /**Constructor
     * @param fileResolver files information
     * @param project project
     * @param basicData basic sample data
     */
    LineValidator(UploadFileResolver fileResolver, Project project, BatchSampleLoadingData basicData) {
        this.project = project;
        this.basicData = basicData;
        this.fileResolver = fileResolver;
    }

    /**
     * A linear scan that calls value.equals, so value must not be null, while null elements of arr
     * simply never match; an empty array returns false.
     */
    static boolean arrayContains(String[] arr, String value) {
        for (String element : arr) {
            if (value.equals(element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The three *NotAllowedMessage helpers follow the validators' convention: an empty string
     * means the sample type allows this data, otherwise the message is built from the type's
     * label, e.g. "L doesn't accept array data".
     */
    private static String cnNotAllowedMessage(SampleTypeModel stm) {
        return stm.getHasCNV() ? "" : stm.getLabel() + " doesn't accept array data";
    }

    private static String seqVarNotAllowedMessage(SampleTypeModel stm) {
        return stm.getHasSNV() ? "" : stm.getLabel() + " doesn't accept seq var data";
    }

    private static String svNotAllowedMessage(SampleTypeModel stm) {
        return stm.getHasSv() ? "" : stm.getLabel() + " doesn't accept sv data";
    }

    /**
     * A null model means the sample type name did not resolve to a loaded type.
     */
    static String validateSampleType(SampleTypeModel stModel) {
        return stModel == null ? UNKNOWN_SAMPLE_TYPE : "";
    }

    /**
     * For these four data types the CN data comes from a BAM/CRAM alignment, so validateCn checks
     * the file's extension and NGS accessibility instead of plain existence.
     */
    private boolean isDataTypeCnFromBam(String dataTypeName) {
        boolean isNgsMsBam = BAMMultiscaleFileType.NAME().equals(dataTypeName);
        boolean isNgsSrBam = BAMSelfRefFileType.NAME().equals(dataTypeName);
        boolean isOgmMsBam = OgmBamMsrFileType.NAME().equals(dataTypeName);
        boolean isOgmSrBam = OgmBamSelfRefFileType.NAME().equals(dataTypeName);
        return isNgsMsBam || isNgsSrBam || isOgmMsBam || isOgmSrBam;
    }

    /**Validate processed CN file reference
     * @return error message or empty string if OK
     */
    String validateCn() {
        // The model is looked up on every call, but it is only used when a CN file is given.
        SampleTypeModel stModel = SampleTypeModel.getLoadedSampleType(basicData.sampleType());
        String procSetting = basicData.procSetting();
        String result = "";
        String file = basicData.file();
        // Checks run in a fixed order and the first failure wins: the type accepts CN, a setting
        // is present, the setting is in getSettingsOptions, then the file itself. For example,
        // file a.cnv with a blank setting yields EMPTY_ARRAY_SETTING before the file is examined.
        if (!file.isEmpty()) {
            result = cnNotAllowedMessage(stModel);
            if (!result.isEmpty()) {
                return result;
            }
            if ((!procSetting.isEmpty()) && basicData.file().isEmpty()) {
                result = "Setting without file";
            } else {
                // The file is known to be non-empty here, so this branch is taken exactly when the
                // setting is blank.
                if (procSetting.isEmpty() && (!file.isEmpty())) {
                    result = EMPTY_ARRAY_SETTING;
                } else {
                    if ((!procSetting.isEmpty()) && (!stModel.getSettingsOptions().contains(procSetting))) {
                        result = NOT_EXISTING_SETTING + procSetting;
                    } else {
                        // file and setting are not empty and setting is in the allowed set
                        if (isDataTypeCnFromBam(stModel.getDataType())) {
                            // The extension test comes first, so a name such as x.txt is rejected
                            // without asking the resolver about access.
                            if(!(FileUtil.filenameEndsWith(file,BamIterativeSupplier.NGS_BAM_FILE_EXTENSIONS))) {
                                result = "CN file should be a BAM/CRAM file";
                            } else if (!fileResolver.isNgsFileAccessible(file)) {                            
                                result = CANT_ACCESS_BAM_FILE;
                            }
                        } else {
                            // Other data types only need the file to exist.
                            if (!fileResolver.fileExists(file)) {
                                result = NOT_EXISTING_FILE;
                            }
                        }
                    }
                }
            }
        } else {
            // A setting without a file is an error; when both are blank the row carries no CN data
            // and passes.
            if (!procSetting.isEmpty()) {
                result = CN_SETTING_ONLY;
            }
        }
        return result;
    }

    /**Validate seq var reference
     * @return error message or empty string if OK
     */
    String validateSeqVar() {
        // Handles the Seq Var file and setting pair the same way validateCn handles the CN pair.
        String seqVarFileName = basicData.seqVarFile();
        String seqVarSetting = basicData.seqVarProcSetting();
        String result = "";
        if (!seqVarFileName.isEmpty()) {
            SampleTypeModel stModel = SampleTypeModel.getLoadedSampleType(basicData.sampleType());
            result = seqVarNotAllowedMessage(stModel);
            if (!result.isEmpty()) {
                return result;
            }
            // Access is checked before the setting, so an unreachable file with a blank setting
            // reports CANT_ACCESS_SEQVAR_FILE rather than EMPTY_SEQVAR_SETTING.
            if (!fileResolver.isNgsFileAccessible(seqVarFileName)) {
                result = CANT_ACCESS_SEQVAR_FILE;
            } else {
                if (seqVarSetting.isEmpty()) {
                    result = EMPTY_SEQVAR_SETTING;
                } else {
                    // Allowed values come from the type's getSnvProcessingTypes array and are
                    // compared by exact string equality.
                    if (!arrayContains(stModel.getSnvProcessingTypes(), seqVarSetting)) {
                        result = NOT_EXISTING_SETTING + seqVarSetting;
                    }
                }
            }
        } else if (!seqVarSetting.isEmpty()) {
            result = SEQ_VAR_SETTING_ONLY;
        }
        return result;
    }
    
    /***
     * Validate file containing a BAM for Seq Var calling
     * @param hasFactors whether the loading table has any factor column 
     * @return error message or empty string if OK
     */
    String validateBamFile(boolean hasFactors) {
        // An empty BAM column passes; otherwise the checks stop at the first failure.
        String bamFilename = basicData.bamFile();
        String err = "";
        if (!bamFilename.isEmpty()) {
            String sampleClass = SampleTypeModel.getLoadedSampleType(basicData.sampleType()).getSampleClass();
            // An array-only sample class rejects a BAM before any file access is tried.
            if (SampleClass.ARRAY_ONLY().equals(sampleClass)) {
                err = "BAM/CRAM files cannot be associated with Array Only samples";
            } else if (!fileResolver.isNgsFileAccessible(bamFilename)) {
                err = CANT_ACCESS_BAM_FILE;
            } else if ((!basicData.file().isEmpty()) || (! basicData.seqVarFile().isEmpty())) {
                // the sample will anyway need to get processed
            } else {
                // Reached only when the row has neither a CN file nor a Seq Var file, so the BAM
                // is its only data.
                if (hasFactors) {
                    err = "Factors cannot be uploaded along with a BAM/CRAM file";
                } else {
                    // this is like an attach, must match sample type
                    Option<Sample> sampleOpt = project.existingSample(basicData.sampleName());
                    if (sampleOpt.isDefined()) {
                        String existingSampleType = sampleOpt.get().sampleType();
                        if (!existingSampleType.equals(basicData.sampleType())) {
                            err = "Upload of BAM/CRAM for sample of different sample type: " + existingSampleType;
                        }
                    }
                }
            }
        }
        return err;
    }

    /**
     * Checks the SV VCF column. An empty column passes; otherwise the type must accept SV, the
     * name must end with the VCF extension, and the file must exist. No processing setting is
     * checked for SV.
     */
    String validateSv() {
        String svFileName = basicData.svVcfFile();
        String result = "";
        if (!svFileName.isEmpty()) {
            SampleTypeModel stModel = SampleTypeModel.getLoadedSampleType(basicData.sampleType());
            result = svNotAllowedMessage(stModel);
            if (!result.isEmpty()) {
                return result;
            }
            // String.endsWith is case-sensitive, so the extension must match exactly as
            // OgmAttributes defines it.
            if (!svFileName.endsWith(OgmAttributes.VCF_FILE_EXTENSION())) {
                result = "SV VCF File should have extension " + OgmAttributes.VCF_FILE_EXTENSION();
            } else if (!fileResolver.fileExists(svFileName)) {
                result = SV_NOT_EXISTING_FILE;
            }
        }
        return result;
    }

}
