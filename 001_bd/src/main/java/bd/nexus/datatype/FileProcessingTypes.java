/*
 * Exposes each public method of the FileProcessingTypes$ singleton as a static method with the
 * same name and signature. Each forwarder is a single call on MODULE$, so Java callers never
 * handle the singleton themselves.
 */
package bd.nexus.datatype;

import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;

import java.util.List;

import scala.Option;
import scala.collection.Seq;

/**
 * Static forwarders of {@link FileProcessingTypes$}.
 */
public final class FileProcessingTypes {
    /**
     * The constructor is private, so the class is only a holder for static methods.
     */
    private FileProcessingTypes() {
    }

    /**
     * This returns a new list on each call.
     */
    public static List<String> allBuiltinTypesList() {
        return FileProcessingTypes$.MODULE$.allBuiltinTypesList();
    }

    /**
     * This returns the singleton's shared fixed-size list, not a copy.
     */
    public static List<String> ngsBuiltinTypesList() {
        return FileProcessingTypes$.MODULE$.ngsBuiltinTypesList();
    }

    /**
     * Like the NGS list, this is the shared fixed-size list; it holds all three OGM types, the VCF
     * type included.
     */
    public static List<String> ogmBuiltinTypesList() {
        return FileProcessingTypes$.MODULE$.ogmBuiltinTypesList();
    }

    public static String[] allFileProcessingTypes() {
        return FileProcessingTypes$.MODULE$.allFileProcessingTypes();
    }

    public static String[] arrayFileProcessingTypes() {
        return FileProcessingTypes$.MODULE$.arrayFileProcessingTypes();
    }

    public static String[] allowedDataTypes(String sampleClass) {
        return FileProcessingTypes$.MODULE$.allowedDataTypes(sampleClass);
    }

    public static Seq<String> listManufacturers(String dataType) {
        return FileProcessingTypes$.MODULE$.listManufacturers(dataType);
    }

    public static Seq<String> getRestrictedListOfArrayTypes(String dataType, scala.collection.Iterable<String> platforms) {
        return FileProcessingTypes$.MODULE$.getRestrictedListOfArrayTypes(dataType, platforms);
    }

    /**
     * Null in gives null out, and unknown names come back unchanged.
     */
    public static String correctedDataType(String dataType) {
        return FileProcessingTypes$.MODULE$.correctedDataType(dataType);
    }

    /**
     * Custom and unknown data types give 1.0.
     */
    public static double gammaForPlatform(String dataType) {
        return FileProcessingTypes$.MODULE$.gammaForPlatform(dataType);
    }

    public static boolean isOgmBam(String dataType) {
        return FileProcessingTypes$.MODULE$.isOgmBam(dataType);
    }

    public static boolean isOgmBamMsr(String dataType) {
        return FileProcessingTypes$.MODULE$.isOgmBamMsr(dataType);
    }

    public static boolean isOgmVcfCn(String dataType) {
        return FileProcessingTypes$.MODULE$.isOgmVcfCn(dataType);
    }

    /**
     * Each call returns a new object with built-in defaults, which the caller may change freely.
     * An unknown type throws IllegalArgumentException.
     */
    public static FileProcessingType getFileProcessingTypeOrThrow(String dataType) {
        return FileProcessingTypes$.MODULE$.getFileProcessingTypeOrThrow(dataType);
    }

    /**
     * Empty for an unknown type. Otherwise the built-in defaults are returned, with any resource
     * XML applied to them.
     */
    public static Option<FileProcessingType> getDefaultFileProcessingType(String dataType, ResourceStore rs) {
        return FileProcessingTypes$.MODULE$.getDefaultFileProcessingType(dataType, rs);
    }

    /**
     * Throws IllegalArgumentException where the Option form would be empty.
     */
    public static FileProcessingType getDefaultFileProcessingTypeOrThrow(String dataType, ResourceStore rs) {
        return FileProcessingTypes$.MODULE$.getDefaultFileProcessingTypeOrThrow(dataType, rs);
    }

    /**
     * Empty when the sample has no stored file setting.
     */
    public static Option<FileProcessingType> getFileProcessingType(DNASampleData dnaData) {
        return FileProcessingTypes$.MODULE$.getFileProcessingType(dnaData);
    }

    /**
     * The sample's DNA data holds what this writes, and getFileProcessingType reads it back.
     */
    public static void storeFileProcessingType(Sample sample, FileProcessingType type) {
        FileProcessingTypes$.MODULE$.storeFileProcessingType(sample, type);
    }

    public static scala.collection.immutable.List<String> availableSnpFiles(String organism, String build, ResourceStore rs) {
        return FileProcessingTypes$.MODULE$.availableSnpFiles(organism, build, rs);
    }

    public static scala.collection.immutable.List<String> availableOgmBafClusterFiles(String organism, String build, ResourceStore rs) {
        return FileProcessingTypes$.MODULE$.availableOgmBafClusterFiles(organism, build, rs);
    }

    /**
     * A missing configuration file gives an empty list.
     */
    public static scala.collection.immutable.List<String> availableGenomeMaskingLabels(ResourceStore rs, String organism, String build, String configFile) {
        return FileProcessingTypes$.MODULE$.availableGenomeMaskingLabels(rs, organism, build, configFile);
    }

}
