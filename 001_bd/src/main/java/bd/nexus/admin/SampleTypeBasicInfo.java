/*
 * Classifies a sample type from a few raw attributes that subclasses supply: data type, sample
 * class, manufacturer, platform, test type and SV data type. Each concrete predicate compares one
 * of those getters with a registered file-type name, a sample-class constant or a fixed string.
 * Some predicates combine simpler ones, for example isOgmType uses isOgmCn and isOgmSv. The
 * getters are called again on every check and nothing is cached except the three type names below,
 * so each result follows whatever the subclass returns at that moment.
 */
package bd.nexus.admin;

import bd.dbentities.SampleTestType;
import bd.domainentities.CustomFileType;
import bd.domainentities.SampleClass$;
import bd.nexus.datatype.AffyOncoScanFileType;
import bd.nexus.datatype.BAMMultiscaleFileType;
import bd.nexus.datatype.BAMSelfRefFileType;
import bd.nexus.datatype.FileProcessingTypes;
import bd.nexus.datatype.GxACytoFileType;
import bd.nexus.datatype.IlluminaFileType;
import bd.nexus.datatype.IlluminaMethFinalReportFileType;
import bd.nexus.datatype.IlluminaMethIdatFileType;
import bd.nexus.datatype.ImaGeneFileType;
import bd.nexus.datatype.OgmBamMsrFileType;
import bd.nexus.datatype.OgmBamSelfRefFileType;
import bd.nexus.datatype.OgmVcfFileType;
import bd.nexus.settings.sv.bionano.BionanoSvProcessingType;

import java.util.Arrays;

public abstract class SampleTypeBasicInfo {

    /**
     * These names are read once, when the class initializes. Every comparison in this class puts
     * the constant first, so a null data type or sample class gives false instead of throwing.
     */
    private static final String IlluminaDataType = IlluminaFileType.NAME();
    private static final String ImaGeneDataType = ImaGeneFileType.NAME();
    private static final String OSCHPDataType = AffyOncoScanFileType.NAME();

    public abstract String getOrganism();

    public abstract String getBuild();

    public abstract String getManufacturer();

    public abstract String getPlatform();

    public abstract String getSampleClass();

    public abstract String getSNVDataType();

    public abstract String getDataType();

    public abstract String getSvDataType();

    public abstract boolean getHasSNV();

    public abstract boolean getHasCNV();

    public abstract boolean getHasSv();

    public abstract SampleTestType getTestType();


    /**
     * Private helper; only isMultiSampleFileType uses it.
     */
    private boolean isIllumina() {
        return IlluminaDataType.equals(getDataType());
    }

    public boolean isMethCnSampleClass() {
        return SampleClass$.MODULE$.METH_CN().equals(getSampleClass());
    }

    public boolean isMethCnFinalReport() {
        return IlluminaMethFinalReportFileType.NAME().equals(getDataType());
    }
    public boolean isMethCnIdat() {
        return IlluminaMethIdatFileType.NAME().equals(getDataType());
    }
    /**
     * True for either methylation copy-number format, the final report or the IDAT file type.
     */
    public boolean isMethCn() {
        return isMethCnFinalReport() || isMethCnIdat();
    }


    public boolean isNGSSampleClass() {
        return SampleClass$.MODULE$.NGS_ARRAY().equals(getSampleClass());
    }

    public boolean isOgmSampleClass() {
        return SampleClass$.MODULE$.OGM().equals(getSampleClass());
    }

    public boolean isOgmOnlySampleClass() {
        return SampleClass$.MODULE$.OGM_ONLY().equals(getSampleClass());
    }

    public boolean isLowResWgsSampleClass() {
        return SampleClass$.MODULE$.LOW_RES_WGS().equals(getSampleClass());
    }

    public boolean isGxASampleClass() {
        return SampleClass$.MODULE$.GXA_CYTO().equals(getSampleClass());
    }

    /**
     * Package-private, unlike the other type checks.
     */
    boolean isGxaCytoArray() {
        return GxACytoFileType.NAME().equals(getDataType());
    }

    public boolean isOSCHP() {
        return OSCHPDataType.equals(getDataType());
    }

    public boolean isCancerTest() {
        return SampleTestType.ONCOLOGY.equals(getTestType());
    }

    public boolean isImaGene() {
        return ImaGeneDataType.equals(getDataType());
    }

    public boolean isAgilent() {
        // Exact, case-sensitive match, so a manufacturer of "AGILENT" is not treated as Agilent.
        return "Agilent".equals(getManufacturer());
    }

    /**
     * Upper-casing makes the prefix test case-insensitive: platform "snp-cgh" counts as SNP.
     * getPlatform must be non-null whenever the manufacturer is Agilent.
     */
    public boolean isAgilentSNP() {
        return isAgilent() && getPlatform().toUpperCase().startsWith("SNP");
    }

    /**
     * The complement of isAgilentSNP among Agilent samples: platform "SurePrint" gives true here.
     * Both methods are false for any other manufacturer.
     */
    public boolean isAgilentCNOnly() {
        return isAgilent() && ! getPlatform().toUpperCase().startsWith("SNP");
    }


    /**
     * Tests the argument, not getDataType(), and rebuilds the list of custom type names on each
     * call.
     */
    public boolean isCustom(String dataType) {
        return Arrays.asList(CustomFileType.typeNames()).contains(dataType);
    }


    public boolean isBamMsr() {
        return BAMMultiscaleFileType.NAME().equals(getDataType());
    }

    public boolean isBamSelfRef() {
        return BAMSelfRefFileType.NAME().equals(getDataType());
    }

    /**
     * Makes the same comparison as isBamMsr, so both always agree; the same holds for
     * isNgsBamSelfRef and isBamSelfRef.
     */
    public boolean isNgsBamMsr() {
        return BAMMultiscaleFileType.NAME().equals(getDataType());
    }

    public boolean isNgsBamSelfRef() {
        return BAMSelfRefFileType.NAME().equals(getDataType());
    }

    /**
     * Reference-based here means BAM multiscale, either methylation format, or OGM BAM MSR as
     * decided by FileProcessingTypes.
     */
    public boolean isRefBasedFileType() {
        return isBamMsr() || isMethCnFinalReport()|| isMethCnIdat() || isOgmBamMsr();
    } 
    /**
     * Illumina data or a methylation final report. Methylation IDAT files are not included.
     */
    public boolean isMultiSampleFileType() {
        return isIllumina() || isMethCnFinalReport();
    }    

    public boolean isOgmCn() {
        // Reads the data type once and compares it with the three OGM copy-number type names: VCF,
        // BAM MSR and BAM self-reference.
        String dataType = getDataType();
        return (OgmVcfFileType.NAME().equals(dataType)) || OgmBamMsrFileType.NAME().equals(dataType) ||
            OgmBamSelfRefFileType.NAME().equals(dataType);
    }

    public boolean isOgmBam() {
        return FileProcessingTypes.isOgmBam(getDataType());
    }

    public boolean isOgmSv() {
        // Both conditions are needed: the sample must report SV data, and the SV data type, not
        // the CN data type, must be the Bionano processing type.
        return getHasSv() && BionanoSvProcessingType.NAME().equals(getSvDataType());
    }

    public boolean isOgmBamMsr() {
        return FileProcessingTypes.isOgmBamMsr(getDataType());
    }
    public boolean isOgmVcfCn() {
        return FileProcessingTypes.isOgmVcfCn(getDataType());
    }
    
    /**
     * True when either the copy-number data or the SV data comes from OGM.
     */
    public boolean isOgmType() {
        return isOgmCn() || isOgmSv();
    }

}
