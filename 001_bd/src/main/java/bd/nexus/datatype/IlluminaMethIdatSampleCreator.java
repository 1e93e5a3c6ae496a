package bd.nexus.datatype;

import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import scala.Option;

/**
 * Creates methylation samples from IDAT files: a sample is the pair of files named
 * {@code <sample>_Red.idat} and {@code <sample>_Grn.idat}, given as one or two rows.
 */
public class IlluminaMethIdatSampleCreator extends CnRefSampleCreator {

    public IlluminaMethIdatSampleCreator(FileProcessingType fileProcessingType, String manufacturer, String platform,
                                         String organism, String build, String user, String host, Project project) {
        super(fileProcessingType, manufacturer, platform, organism, build, user, host, project);
    }

    public static String FILE_SUFFIX() {
        return ".idat";
    }

    public static String GREEN_SUFFIX() {
        return "_Grn";
    }

    public static String RED_SUFFIX() {
        return "_Red";
    }

    /**
     * The channel suffix the base name (file name without ".idat") ends with, if any.
     */
    public static Option<String> getAcceptedBaseNameSuffix(String baseName) {
        // The match is case-sensitive: "S1_grn" has no accepted suffix.
        if (baseName.endsWith(GREEN_SUFFIX())) {
            return Option.apply(GREEN_SUFFIX());
        } else if (baseName.endsWith(RED_SUFFIX())) {
            return Option.apply(RED_SUFFIX());
        }
        return Option.empty();
    }

    /**
     * The base name without its channel suffix: "S1_Grn" gives "S1".
     */
    public static String stripRedGreen(String baseName) {
        Option<String> suffix = getAcceptedBaseNameSuffix(baseName);
        // A name without a channel suffix comes back unchanged, e.g. "S1" stays "S1".
        return suffix.isDefined() ? baseName.substring(0, baseName.length() - suffix.get().length()) : baseName;
    }

    @Override
    public String sampleName(File file) {
        // Both channel files of a sample give one name: S1_Red.idat and S1_Grn.idat both give S1.
        return stripRedGreen(super.sampleName(file));
    }

    /**
     * Rows whose files belong to the same sample form one group, named by the first named row.
     */
    @Override
    protected List<SampleGroup> group(SampleCreationData[] rows) {
        // LinkedHashMap keeps the groups in the order their first row appears.
        Map<String, List<SampleCreationData>> byBase = new LinkedHashMap<>();
        Map<String, String> names = new LinkedHashMap<>();
        for (SampleCreationData row : rows) {
            // A row without a CN file is keyed by its row name. It forms a group of its own unless
            // that name equals a file-derived base.
            String base = row.cnFile() != null ? sampleName(row.cnFile()) : nameOf(row);
            byBase.computeIfAbsent(base, b -> new ArrayList<>()).add(row);
            // Any row with a given name replaces the stored name, so the last named row wins. A
            // group with no named row keeps its first row's name.
            if (!names.containsKey(base) || row.sampleName().isDefined()) {
                names.put(base, nameOf(row));
            }
        }
        List<SampleGroup> groups = new ArrayList<>();
        for (Map.Entry<String, List<SampleCreationData>> e : byBase.entrySet()) {
            groups.add(new SampleGroup(names.get(e.getKey()), e.getValue()));
        }
        return groups;
    }

    /**
     * Uploads both channel files; a channel missing from the rows is taken from the folder of the
     * other.
     */
    @Override
    protected void storeCnFiles(DNASampleData dna, SampleGroup g) {
        List<File> files = new ArrayList<>();
        for (SampleCreationData row : g.rows) {
            if (row.cnFile() != null) {
                files.add(row.cnFile());
            }
        }
        // The partner lookup runs only for a lone file. Two or more files are stored as given,
        // with no check of their channels.
        if (files.size() == 1) {
            File given = files.get(0);
            String base = stripRedGreen(super.sampleName(given));
            // A file ending in anything but _Grn gets a green partner. S1_Red.idat in /d needs
            // /d/S1_Grn.idat, and S1.idat needs S1_Grn.idat.
            String otherSuffix = super.sampleName(given).endsWith(GREEN_SUFFIX()) ? RED_SUFFIX() : GREEN_SUFFIX();
            File partner = new File(given.getParentFile(), base + otherSuffix + FILE_SUFFIX());
            if (!partner.isFile()) {
                // This is thrown before any upload, so a sample missing a channel stores nothing.
                throw new IllegalArgumentException("Missing " + partner.getName() + " for sample " + g.name + ".");
            }
            files.add(partner);
        }
        for (File f : files) {
            // Each file is stored under its own file name.
            dna.storeFile(f.getName(), f);
        }
    }
}
