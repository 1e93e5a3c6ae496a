/*
 * Registers the built-in CN data types in an insertion-ordered map. Each entry holds a factory for
 * default settings, one manufacturer, a platform filter and a gamma. The map is combined with the
 * custom type names from CustomFileType to list types, filter them by sample class and correct
 * their names. Settings are built in layers: getFileProcessingTypeOrThrow makes a fresh object
 * from a factory or the custom-type maker, getDefaultFileProcessingType applies resource XML to
 * it, and getFileProcessingType applies a sample's stored XML. The same resource store also
 * supplies per-organism and per-build file lists and masking labels. One instance exists, created
 * when the class is initialised.
 */
package bd.nexus.datatype;

import bd.common.io.Outputable;
import bd.dbentities.core.ResourceStore;
import bd.domainentities.CustomFileType;
import bd.domainentities.SampleClass;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.nexus.resource.NexusResources;
import bd.nexus.settings.io.ProcessingTypeXml;
import bd.nexus.settings.io.SampleSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import scala.Option;
import scala.collection.JavaConverters;
import scala.collection.Seq;

/**
 * The data types CN files are loaded as: the built-in ones and the site's custom file types.
 * Default settings of a data type come from the resources ({@code FileTypes/<data type>/default.xml})
 * when there, else from the type's built-in defaults.
 */
public final class FileProcessingTypes$ {
    /**
     * The instance is created during class initialisation, so the built-in map and the sublists
     * are filled before any caller can reach them.
     */
    public static final FileProcessingTypes$ MODULE$ = new FileProcessingTypes$();

    private static final String AFFYMETRIX = "Affymetrix";
    private static final String ILLUMINA = "Illumina";
    private static final String AGILENT = "Agilent";
    private static final String NGS = "NGS";
    private static final String BIONANO = "Bionano";

    /** Built-in data type, how to make its default settings, its manufacturers, its platforms and its log-ratio gamma. */
    private static final class Builtin {
        /**
         * The factory is called afresh on each lookup, so every caller gets its own settings
         * object to change.
         */
        final Supplier<FileProcessingType> create;
        /**
         * The constructor always puts exactly one name here.
         */
        final String[] manufacturers;
        /**
         * Each candidate platform name is tested with this filter in
         * getRestrictedListOfArrayTypes.
         */
        final Predicate<String> platformFilter;
        /**
         * gammaForPlatform returns this value; data types without a built-in entry get 1.0 there.
         */
        final double gamma;

        Builtin(Supplier<FileProcessingType> create, String manufacturer, Predicate<String> platformFilter, double gamma) {
            this.create = create;
            this.manufacturers = new String[]{manufacturer};
            this.platformFilter = platformFilter;
            this.gamma = gamma;
        }
    }

    /**
     * The order of the puts in the constructor becomes the order of allBuiltinTypesList and of the
     * built-in part of allFileProcessingTypes.
     */
    private final Map<String, Builtin> builtins = new LinkedHashMap<>();
    /**
     * These sublists of built-in names restrict data types by sample class. They come from
     * Arrays.asList, so they are fixed-size, and the getters hand out the lists themselves rather
     * than copies.
     */
    private final List<String> ngsTypes;
    private final List<String> ogmTypes;
    private final List<String> methTypes;

    private FileProcessingTypes$() {
        Predicate<String> any = p -> true;
        // Platform matching is a case-insensitive substring test: a platform named 'ABC_XON_2'
        // lowercases to 'abc_xon_2' and matches xon.
        Predicate<String> oncoScan = p -> p.toLowerCase(Locale.ROOT).contains("oncoscan");
        Predicate<String> xon = p -> p.toLowerCase(Locale.ROOT).contains("xon");
        // A platform counts as methylation if its lowercased name contains any of these three
        // fragments.
        Predicate<String> meth = p -> {
            String l = p.toLowerCase(Locale.ROOT);
            return l.contains("methyl") || l.contains("epic") || l.contains("450k");
        };
        // The general Affymetrix types reject any platform matched by the OncoScan or XON
        // predicate; those platforms go only to their dedicated types below.
        builtins.put(AffyCelFileType.NAME(), new Builtin(AffyCelFileType::new, AFFYMETRIX, oncoScan.or(xon).negate(), 0.7));
        builtins.put(AffyCYCHPFileType.NAME(), new Builtin(AffyCYCHPFileType::new, AFFYMETRIX, oncoScan.or(xon).negate(), 0.7));
        builtins.put(AffyCytoScanXONFileType.NAME(), new Builtin(AffyCytoScanXONFileType::new, AFFYMETRIX, xon, 0.7));
        builtins.put(AffyOncoScanFileType.NAME(), new Builtin(AffyOncoScanFileType::new, AFFYMETRIX, oncoScan, 0.7));
        // The non-methylation Illumina types reject exactly the platforms that meth accepts, and
        // the two methylation types accept only those. As a result, each Illumina platform is
        // offered to one group or the other.
        builtins.put(IlluminaFileType.NAME(), new Builtin(IlluminaFileType::new, ILLUMINA, meth.negate(), 0.55));
        builtins.put(GTCFileType.NAME(), new Builtin(GTCFileType::new, ILLUMINA, meth.negate(), 0.55));
        builtins.put(GxACytoFileType.NAME(), new Builtin(GxACytoFileType::new, ILLUMINA, meth.negate(), 0.55));
        builtins.put(IlluminaMethFinalReportFileType.NAME(), new Builtin(IlluminaMethFinalReportFileType::new, ILLUMINA, meth, 1.0));
        builtins.put(IlluminaMethIdatFileType.NAME(), new Builtin(IlluminaMethIdatFileType::new, ILLUMINA, meth, 1.0));
        // The Agilent, NGS and Bionano types accept every platform of their manufacturer.
        builtins.put(AgilentFEFileType.NAME(), new Builtin(AgilentFEFileType::new, AGILENT, any, 0.8));
        builtins.put(ImaGeneFileType.NAME(), new Builtin(ImaGeneFileType::new, AGILENT, any, 0.8));
        builtins.put(BAMMultiscaleFileType.NAME(), new Builtin(BAMMultiscaleFileType::new, NGS, any, 1.0));
        builtins.put(BAMSelfRefFileType.NAME(), new Builtin(BAMSelfRefFileType::new, NGS, any, 1.0));
        builtins.put(OgmVcfFileType.NAME(), new Builtin(OgmVcfFileType::new, BIONANO, any, 1.0));
        builtins.put(OgmBamMsrFileType.NAME(), new Builtin(OgmBamMsrFileType::new, BIONANO, any, 1.0));
        builtins.put(OgmBamSelfRefFileType.NAME(), new Builtin(OgmBamSelfRefFileType::new, BIONANO, any, 1.0));
        // GxA Cyto is in none of these sublists; arrayFileProcessingTypes and allowedDataTypes
        // handle it separately.
        ngsTypes = Arrays.asList(BAMMultiscaleFileType.NAME(), BAMSelfRefFileType.NAME());
        ogmTypes = Arrays.asList(OgmVcfFileType.NAME(), OgmBamMsrFileType.NAME(), OgmBamSelfRefFileType.NAME());
        methTypes = Arrays.asList(IlluminaMethFinalReportFileType.NAME(), IlluminaMethIdatFileType.NAME());
    }

    /**
     * This returns a new copy, so allFileProcessingTypes can append custom names without touching
     * the map.
     */
    public List<String> allBuiltinTypesList() {
        return new ArrayList<>(builtins.keySet());
    }

    public List<String> ngsBuiltinTypesList() {
        return ngsTypes;
    }

    public List<String> ogmBuiltinTypesList() {
        return ogmTypes;
    }

    /**
     * A name counts as custom only if no built-in type owns it. A custom type that shares a
     * built-in's name is therefore handled as the built-in.
     */
    private boolean isCustom(String dataType) {
        return !builtins.containsKey(dataType) && Arrays.asList(CustomFileType.typeNames()).contains(dataType);
    }

    /**
     * Built-in data types followed by the custom file types.
     */
    public String[] allFileProcessingTypes() {
        // Built-ins come first, in map order. A custom name equal to a built-in name appears twice
        // in the result.
        List<String> all = allBuiltinTypesList();
        all.addAll(Arrays.asList(CustomFileType.typeNames()));
        return all.toArray(new String[0]);
    }

    /**
     * The array (not NGS, OGM or GxA Cyto) data types, custom types included.
     */
    public String[] arrayFileProcessingTypes() {
        List<String> result = new ArrayList<>();
        for (String dt : allFileProcessingTypes()) {
            // This drops the NGS, OGM and methylation sublists and GxA Cyto. Every other built-in,
            // such as Illumina GTC, and every custom type is kept.
            if (!ngsTypes.contains(dt) && !ogmTypes.contains(dt) && !methTypes.contains(dt) && !dt.equals(GxACytoFileType.NAME())) {
                result.add(dt);
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * The data types samples of the sample class can have.
     */
    public String[] allowedDataTypes(String sampleClass) {
        // Each sample-class check maps to one fixed list. Any other class, null included, falls
        // back to the array types.
        if (SampleClass.NGS_ARRAY().equals(sampleClass) || SampleClass.LOW_RES_WGS().equals(sampleClass)) {
            return ngsTypes.toArray(new String[0]);
        } else if (SampleClass.OGM().equals(sampleClass) || SampleClass.OGM_ONLY().equals(sampleClass)) {
            return ogmTypes.toArray(new String[0]);
        } else if (SampleClass.METH_CN().equals(sampleClass)) {
            return methTypes.toArray(new String[0]);
        } else if (SampleClass.GXA_CYTO().equals(sampleClass)) {
            return new String[]{GxACytoFileType.NAME()};
        }
        return arrayFileProcessingTypes();
    }

    public Seq<String> listManufacturers(String dataType) {
        Builtin b = builtins.get(dataType);
        // A built-in type gives its single manufacturer, a custom type gives the shared custom
        // manufacturer, and any other name gives an empty list.
        List<String> result = b != null ? Arrays.asList(b.manufacturers)
                : isCustom(dataType) ? Arrays.asList(CustomFileProcessingTypes.CUSTOM_MANUFACTURER()) : new ArrayList<>();
        return JavaConverters.asScalaBufferConverter(result).asScala().toList();
    }

    /**
     * The platforms (of a manufacturer) that files of the data type can come from; a custom type
     * is its own platform.
     */
    public Seq<String> getRestrictedListOfArrayTypes(String dataType, scala.collection.Iterable<String> platforms) {
        List<String> result = new ArrayList<>();
        Builtin b = builtins.get(dataType);
        if (b != null) {
            // Platforms that pass the type's filter are kept in their input order.
            for (String p : JavaConverters.asJavaIterableConverter(platforms).asJava()) {
                if (b.platformFilter.test(p)) {
                    result.add(p);
                }
            }
        } else if (isCustom(dataType)) {
            // A custom type ignores the given platforms and lists only its own name. An unknown
            // type yields an empty list.
            result.add(dataType);
        }
        return JavaConverters.asScalaBufferConverter(result).asScala().toList();
    }

    /**
     * The name the data type is known by: a known type matching case-insensitively gives its
     * exact name; anything else is returned unchanged.
     */
    public String correctedDataType(String dataType) {
        // Null is returned as is rather than failing on trim.
        if (dataType == null) {
            return null;
        }
        for (String known : allFileProcessingTypes()) {
            // Only the input is trimmed, and the first match in allFileProcessingTypes order wins.
            // For example, ' illumina gtc ' gives 'Illumina GTC'.
            if (known.equalsIgnoreCase(dataType.trim())) {
                return known;
            }
        }
        // A name that matches nothing comes back exactly as passed, untrimmed.
        return dataType;
    }

    /**
     * How much log ratios of the data type are compressed relative to true copy-number ratios.
     */
    public double gammaForPlatform(String dataType) {
        // Custom and unknown data types use 1.0.
        Builtin b = builtins.get(dataType);
        return b == null ? 1.0 : b.gamma;
    }

    /**
     * The OGM VCF type is not a BAM type, so only two of the three OGM types match here.
     */
    public boolean isOgmBam(String dataType) {
        return OgmBamMsrFileType.NAME().equals(dataType) || OgmBamSelfRefFileType.NAME().equals(dataType);
    }

    public boolean isOgmBamMsr(String dataType) {
        return OgmBamMsrFileType.NAME().equals(dataType);
    }

    public boolean isOgmVcfCn(String dataType) {
        return OgmVcfFileType.NAME().equals(dataType);
    }

    /**
     * The data type with its built-in default settings; throws for an unknown data type.
     */
    public FileProcessingType getFileProcessingTypeOrThrow(String dataType) {
        // Built-ins are checked first, so a built-in wins over a custom type of the same name.
        // Each call builds a new object.
        Builtin b = builtins.get(dataType);
        if (b != null) {
            return b.create.get();
        }
        if (isCustom(dataType)) {
            return CustomFileProcessingTypes.create(dataType);
        }
        throw new IllegalArgumentException("Unknown data type \"" + dataType + "\"");
    }

    /**
     * The data type's default settings, read from the resources when they define them; empty
     * for an unknown data type.
     */
    public Option<FileProcessingType> getDefaultFileProcessingType(String dataType, ResourceStore rs) {
        // This check comes first so that an unknown type gives an empty result instead of the
        // exception getFileProcessingTypeOrThrow would throw.
        if (!builtins.containsKey(dataType) && !isCustom(dataType)) {
            return Option.empty();
        }
        FileProcessingType type = getFileProcessingTypeOrThrow(dataType);
        Option<Outputable> xml = rs.stream("FileTypes/" + dataType + "/" + FileProcessingType.DEFAULT_SETTING + ".xml");
        if (xml.isDefined()) {
            // The whole resource text is passed to ProcessingTypeXml.restore on the fresh object.
            // Without the resource, the built-in defaults are returned.
            ProcessingTypeXml.restore(type, read(xml.get()));
        }
        return Option.apply(type);
    }

    public FileProcessingType getDefaultFileProcessingTypeOrThrow(String dataType, ResourceStore rs) {
        // The empty result for an unknown data type is turned into an IllegalArgumentException
        // here.
        Option<FileProcessingType> type = getDefaultFileProcessingType(dataType, rs);
        if (type.isEmpty()) {
            throw new IllegalArgumentException("No file processing type for data type \"" + dataType + "\"");
        }
        return type.get();
    }

    /**
     * The file processing settings stored with the sample's DNA data, if any.
     */
    public Option<FileProcessingType> getFileProcessingType(DNASampleData dnaData) {
        // A sample with no stored file setting gives an empty result, not the defaults.
        Option<String> xml = SampleSettings.read(dnaData, SampleSettings.FILE);
        if (xml.isEmpty()) {
            return Option.empty();
        }
        // The data type comes from the stored XML's name attribute. A stored name that is neither
        // built-in nor custom makes getFileProcessingTypeOrThrow throw.
        String dataType = ProcessingTypeXml.parse(xml.get()).getAttribute("name");
        FileProcessingType type = getFileProcessingTypeOrThrow(dataType);
        return Option.apply(ProcessingTypeXml.restore(type, xml.get()));
    }

    public void storeFileProcessingType(Sample sample, FileProcessingType type) {
        // This writes the same XML that getFileProcessingType reads back and that
        // FileProcessingType.equals compares.
        SampleSettings.write(sample.dnaData(), SampleSettings.FILE, type.toXml());
    }

    /**
     * The SNP files (for B-allele frequencies from NGS reads) the organism build offers.
     */
    public scala.collection.immutable.List<String> availableSnpFiles(String organism, String build, ResourceStore rs) {
        // The path is ORGANISMS/<organism>/<build>/SNP, and listResource returns the names sorted.
        return listResource(rs, buildFolder(organism, build) + "/SNP");
    }

    public scala.collection.immutable.List<String> availableOgmBafClusterFiles(String organism, String build, ResourceStore rs) {
        return listResource(rs, buildFolder(organism, build) + "/OgmBafClusters");
    }

    /**
     * The genome masking choices listed in the build's masking configuration: the first
     * tab-separated column of each line that is not blank or a '#' comment.
     */
    public scala.collection.immutable.List<String> availableGenomeMaskingLabels(ResourceStore rs, String organism, String build, String configFile) {
        List<String> labels = new ArrayList<>();
        // A missing configuration file gives an empty list, not an error.
        Option<Outputable> config = rs.stream(buildFolder(organism, build) + "/" + configFile);
        if (config.isDefined()) {
            try (BufferedReader reader = config.get().toStreamable().reader()) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Only lines whose first character is '#' are skipped as comments; a '#' after
                    // leading spaces still yields a label.
                    if (!line.trim().isEmpty() && !line.startsWith("#")) {
                        // For example, the line 'mask_a\tregions.bed' gives 'mask_a'.
                        labels.add(line.split("\t", -1)[0].trim());
                    }
                }
            } catch (IOException e) {
                // I/O failures are rethrown unchecked, so callers see an UncheckedIOException.
                throw new UncheckedIOException(e);
            }
        }
        return JavaConverters.asScalaBufferConverter(labels).asScala().toList();
    }

    private static String buildFolder(String organism, String build) {
        return NexusResources.ORGANISMS + "/" + organism + "/" + build;
    }

    private static scala.collection.immutable.List<String> listResource(ResourceStore rs, String folder) {
        List<String> names = new ArrayList<>(Arrays.asList(rs.getFileNamesArray(folder)));
        // A null comparator sorts by natural String order, which is case-sensitive, so uppercase
        // names come before lowercase ones.
        names.sort(null);
        return JavaConverters.asScalaBufferConverter(names).asScala().toList();
    }

    private static String read(Outputable out) {
        try (BufferedReader reader = out.toStreamable().reader()) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, the last one included, gets '\n' appended, so the text always uses
                // '\n' line endings and ends with a newline when not empty.
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
