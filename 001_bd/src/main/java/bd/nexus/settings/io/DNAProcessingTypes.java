/*
 * Gives static access to the single DNAProcessingTypes$ instance: every method passes its
 * arguments unchanged to MODULE$ and returns its result, so all callers share that instance and
 * the stores it looks up through NexusUser.user(). Through these forwarders callers list and read
 * a platform's CN settings, choose the file processing type to load data with, save named settings
 * and their file settings, and keep or read the settings stored with a sample.
 */
package bd.nexus.settings.io;

import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.nexus.DNAProcessingType;
import bd.nexus.datatype.FileProcessingType;

import java.util.Map;

import legacy.bd.nexcommon.settings.ProcessingType;

import scala.Option;

/**
 * Static forwarders of {@link DNAProcessingTypes$}.
 */
public final class DNAProcessingTypes {
    /**
     * Never instantiated; only the static forwarders are used.
     */
    private DNAProcessingTypes() {
    }

    public static String[] listDNAProcessingTypes(String platformPath) {
        return DNAProcessingTypes$.MODULE$.listDNAProcessingTypes(platformPath);
    }

    /**
     * Null when the platform has no such setting; otherwise any file settings name saved for it is
     * already set on the returned type.
     */
    public static DNAProcessingType getSavedProcessingType(String platformPath, String setting) {
        return DNAProcessingTypes$.MODULE$.getSavedProcessingType(platformPath, setting);
    }

    /**
     * Empty when nothing was saved with the setting; otherwise the root "name" attribute of the
     * saved XML picks the data type, and a data type with no file processing type throws.
     */
    public static Option<FileProcessingType> getSavedFileProcessingTypeOption(String platformPath, String setting) {
        return DNAProcessingTypes$.MODULE$.getSavedFileProcessingTypeOption(platformPath, setting);
    }

    public static FileProcessingType getSavedFileProcessingTypeOrNull(String platformPath, String setting) {
        return DNAProcessingTypes$.MODULE$.getSavedFileProcessingTypeOrNull(platformPath, setting);
    }

    /**
     * Fallback order: the type saved with the setting; else the resource
     * "FileTypes/<dataType>/<fileSettingsName>" plus the XML suffix, restored with its id set to
     * that name; else the data type's default. A null dnaProcessingType skips the middle step.
     */
    public static FileProcessingType getSavedFileProcessingTypeOrDefaultOrThrow(String dataType, String platformPath, String setting,
                                                                        DNAProcessingType dnaProcessingType, ResourceStore rs) {
        return DNAProcessingTypes$.MODULE$.getSavedFileProcessingTypeOrDefaultOrThrow(dataType, platformPath, setting, dnaProcessingType, rs);
    }

    /**
     * Stored under FILE_PROC_TYPE with the FileProcessingType tag, which is what the saved-type
     * readers above parse back.
     */
    public static void saveNamedFileProcTypeForPlat(String platformPath, String setting, ProcessingType fileProcessingType) {
        DNAProcessingTypes$.MODULE$.saveNamedFileProcTypeForPlat(platformPath, setting, fileProcessingType);
    }

    /**
     * Empty when the sample keeps no "dna" settings; the restored type's name comes from the
     * sample's processing setting name.
     */
    public static Option<DNAProcessingType> getDNAProcessingType(Sample sample) {
        return DNAProcessingTypes$.MODULE$.getDNAProcessingType(sample);
    }

    /**
     * Writes the XML and sets PROCESSING_SETTING to the type's id, so a later read rebuilds the
     * type under the same name.
     */
    public static void storeDNASettings(DNASampleData dnaData, ProcessingType type) {
        DNAProcessingTypes$.MODULE$.storeDNASettings(dnaData, type);
    }

    /**
     * dnaData is not consulted; a null type gives an empty map.
     */
    public static Map<String, String> getZygosityThresholds(DNASampleData dnaData, DNAProcessingType type) {
        return DNAProcessingTypes$.MODULE$.getZygosityThresholds(dnaData, type);
    }

    /**
     * These forwarders reach store methods that DNAProcessingTypes$ inherits rather than declares.
     */
    public static String[] listResourceSettingsOnPath(String path) {
        return DNAProcessingTypes$.MODULE$.listResourceSettingsOnPath(path);
    }

    public static void saveNamedProcessingType(String path, String setting, ProcessingType type) {
        DNAProcessingTypes$.MODULE$.saveNamedProcessingType(path, setting, type);
    }

    public static String getNamedTypeDescription(String path, String setting) {
        return DNAProcessingTypes$.MODULE$.getNamedTypeDescription(path, setting);
    }

    public static void setNamedTypeDescription(String path, String setting, String description) {
        DNAProcessingTypes$.MODULE$.setNamedTypeDescription(path, setting, description);
    }

    /**
     * The name set here is what getSavedProcessingType later puts on the type it returns.
     */
    public static void setFileSettingsName(String path, String setting, String fileSettingsName) {
        DNAProcessingTypes$.MODULE$.setFileSettingsName(path, setting, fileSettingsName);
    }
}
