/*
 * Turns rows of upload data into stored samples: group bundles rows per sample, nameOf picks each
 * name from the row or its first file through sampleNameMapping, and createSamples loads,
 * optionally replaces, and builds each sample through createSample. Before that, getSampleNames
 * finds which samples each file holds, by scanning Illumina reports or from the file name.
 * Subclasses hook in through group, storeCnFiles, readSampleNames and extraAttributes. Failures
 * are kept per sample name in sampleToProblem, which builds up across every createSamples call on
 * the same instance.
 */
package bd.nexus.datatype;

import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SampleType;
import bd.nexus.AuditSampleOverwrite;
import bd.nexus.platform.ClientURI;
import bd.nexus.platform.PlatformURIMapper;
import bd.nexus.settings.io.DNAProcessingTypes;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import legacy.bd.framework.ProgressDone;
import legacy.bd.nexcommon.settings.ProcessingType;

import org.apache.commons.io.FilenameUtils;

import scala.Function1;
import scala.Function2;
import scala.Option;
import scala.collection.JavaConverters;
import scala.collection.Seq;

/**
 * Creates samples from local files: each sample gets its DNA data (data type, manufacturer,
 * platform, organism, build), its CN file(s) uploaded, its BAM and SeqVar files referenced, its SV
 * file uploaded, its gender, and the processing settings it is to be processed with. Processing
 * itself is requested separately.
 */
public abstract class DNASampleCreator {
    /** File name endings removed whole when a sample is named after its file. */
    private static final String[] COMPOUND_EXTENSIONS = {".ogm.bam", ".vcf.gz", ".json.gz", ".txt.gz", ".cychp", ".oschp", ".xon.chp"};

    /**
     * Upload context fixed at construction and shared by every sample this creator makes;
     * subclasses read it directly or through dataType().
     */
    protected final FileProcessingType fileProcessingType;
    protected final String manufacturer;
    protected final String platform;
    protected final String organism;
    protected final String build;
    protected final String user;
    protected final String host;
    protected final Project project;

    /**
     * Keys are default names as sampleName derives them from files; only nameOf reads it, and only
     * when a row has no explicit name. A later mapping for the same key replaces the earlier one.
     */
    private final Map<String, String> sampleNameMapping = new HashMap<>();
    /**
     * Sample name to the message of its failure; a repeated failure for the same name overwrites
     * the message but keeps the position of the first one.
     */
    private final Map<String, String> sampleToProblem = new LinkedHashMap<>();

    protected DNASampleCreator(FileProcessingType fileProcessingType, String manufacturer, String platform,
                               String organism, String build, String user, String host, Project project) {
        this.fileProcessingType = fileProcessingType;
        this.manufacturer = manufacturer;
        this.platform = platform;
        this.organism = organism;
        this.build = build;
        this.user = user;
        this.host = host;
        this.project = project;
    }

    /**
     * With no processing type the result is "", which matches no NAME, so readSampleNames then
     * gives one sample per file named after it.
     */
    protected String dataType() {
        return fileProcessingType == null ? "" : fileProcessingType.getName();
    }

    /**
     * The name a sample loaded from the file gets unless the user names it.
     */
    public String sampleName(File file) {
        String name = file.getName();
        String lower = name.toLowerCase(Locale.ROOT);
        // Endings are tried in array order against the lower-cased name, so matching ignores case
        // while the cut keeps the original spelling: "Tumor.VCF.GZ" becomes "Tumor", where
        // removeExtension alone would leave "Tumor.VCF".
        for (String ext : COMPOUND_EXTENSIONS) {
            if (lower.endsWith(ext)) {
                return name.substring(0, name.length() - ext.length());
            }
        }
        // Any other name loses only its last extension, e.g. "s1.final.txt" becomes "s1.final"; a
        // name without a dot is kept whole.
        return FilenameUtils.removeExtension(name);
    }

    /**
     * A sample that would be named defaultName is created as sampleName instead.
     */
    public void addSampleNameMapping(String defaultName, String sampleName) {
        sampleNameMapping.put(defaultName, sampleName);
    }

    /**
     * The samples each file holds: the samples of a multi-sample report, else one named after the
     * file.
     */
    public scala.collection.Map<File, String[]> getSampleNames(File[] files, ProgressDone progress) {
        // Progress after file i is (i+1)/n, e.g. 3 files give 1/3, 2/3 and 1.0; the double cast
        // avoids integer division. An empty array returns an empty map.
        Map<File, String[]> result = new LinkedHashMap<>();
        for (int i = 0; i < files.length; i++) {
            progress.setText("Reading sample names of " + files[i].getName());
            result.put(files[i], readSampleNames(files[i]));
            progress.setProgress((i + 1) / (double) files.length);
        }
        // Wrapped as a Scala map over the LinkedHashMap, so iteration follows the order of the
        // input files.
        return JavaConverters.mapAsScalaMapConverter(result).asScala();
    }

    /**
     * A report without data rows or matching columns yields an empty array, so that file
     * contributes no samples.
     */
    protected String[] readSampleNames(File file) {
        if (IlluminaFileType.NAME().equals(dataType())) {
            return finalReportSampleNames(file);
        } else if (IlluminaMethFinalReportFileType.NAME().equals(dataType())) {
            return methylationReportSampleNames(file);
        }
        return new String[]{sampleName(file)};
    }

    /**
     * The distinct "Sample ID" values of the [Data] section of an Illumina Final Report.
     */
    private static String[] finalReportSampleNames(File file) {
        // Keeps each Sample ID once, in order of first appearance, since many rows may carry the
        // same ID.
        Set<String> names = new LinkedHashSet<>();
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            boolean inData = false;
            int column = -1;
            while ((line = reader.readLine()) != null) {
                // Lines up to and including the "[Data]" marker are skipped; the next line is read
                // as the header and each later non-empty line as data.
                if (!inData) {
                    inData = line.trim().equals("[Data]");
                } else if (column < 0) {
                    // The limit -1 keeps trailing empty cells so cell positions line up with the
                    // header.
                    column = java.util.Arrays.asList(line.split("\t", -1)).indexOf("Sample ID");
                    if (column < 0) {
                        // Thrown inside the try so the catch below wraps it the same way as a read
                        // error.
                        throw new IOException(file.getName() + " has no Sample ID column");
                    }
                } else if (!line.isEmpty()) {
                    String[] cells = line.split("\t", -1);
                    // Rows shorter than the header are skipped rather than failing the read.
                    if (cells.length > column) {
                        names.add(cells[column]);
                    }
                }
            }
        } catch (IOException e) {
            // Nothing in getSampleNames catches this, so one bad file stops the reading of all
            // remaining files.
            throw new UncheckedIOException(e);
        }
        return names.toArray(new String[0]);
    }

    /**
     * The samples of a methylation final report: the prefixes of its "&lt;sample&gt;.AVG_Beta" columns.
     */
    private static String[] methylationReportSampleNames(File file) {
        final String suffix = ".AVG_Beta";
        Set<String> names = new LinkedHashSet<>();
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only the first line holding the suffix is treated as the header: cells such as
                // "S1.AVG_Beta" give "S1", then reading stops. A file without such a line yields
                // no names.
                if (line.contains(suffix)) {
                    for (String cell : line.split("\t", -1)) {
                        if (cell.endsWith(suffix)) {
                            names.add(cell.substring(0, cell.length() - suffix.length()));
                        }
                    }
                    break;
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return names.toArray(new String[0]);
    }

    /**
     * Shorthand with no problem reporter and no subset: every group is attempted and failures are
     * only kept in sampleToProblem.
     */
    public String[] createSamples(SampleCreationData[] rows, ProcessingType processingType, ProgressDone progress,
                                  Function1<Sample, Object> overwriteExisting, AuditSampleOverwrite audit) {
        return createSamples(rows, processingType, progress, overwriteExisting, audit, null, Option.empty());
    }

    /**
     * Creates a sample per row (rows outside the subset, when one is given, are skipped). An
     * existing sample of the same name is replaced only when overwriteExisting says so. Problems are
     * collected per sample and reported to problemReporter (may be null). Returns the names of the
     * samples created.
     */
    public String[] createSamples(SampleCreationData[] rows, ProcessingType processingType, ProgressDone progress,
                                  Function1<Sample, Object> overwriteExisting, AuditSampleOverwrite audit,
                                  Function2<String, String, Object> problemReporter, Option<Seq<String>> subset) {
        // A null set means no filtering; the subset is matched against group names, that is after
        // nameOf and the name mapping have been applied.
        Set<String> wanted = subset.isDefined()
                ? new LinkedHashSet<>(JavaConverters.seqAsJavaListConverter(subset.get()).asJava())
                : null;
        // Grouping runs outside the per-sample try, so an exception from nameOf here aborts the
        // whole call before any sample is made.
        List<SampleGroup> groups = group(rows);
        List<String> created = new ArrayList<>();
        // Cancellation is checked before each group; samples already created stay, and the
        // returned names cover only those.
        for (int i = 0; i < groups.size() && !progress.isCancelled(); i++) {
            SampleGroup g = groups.get(i);
            // Skipped groups do not update progress, so the bar can jump when a later group
            // completes.
            if (wanted != null && !wanted.contains(g.name)) {
                continue;
            }
            progress.setText("Loading " + g.name);
            try {
                Sample sample = Sample.loadSample(project.data(), g.name);
                if (sample.exists()) {
                    // Only an exact Boolean.TRUE replaces the sample; null, false or any other
                    // result skips it silently, with no problem recorded and no progress update.
                    if (!Boolean.TRUE.equals(overwriteExisting.apply(sample))) {
                        continue;
                    }
                    // Audited while the sample still exists, then deleted and loaded again so
                    // createSample works on a handle to the now absent sample.
                    audit.audit(sample);
                    sample.delete();
                    sample = Sample.loadSample(project.data(), g.name);
                }
                createSample(sample, g, processingType);
                created.add(g.name);
            } catch (RuntimeException e) {
                // Exceptions without a message fall back to toString, so the stored text is never
                // null.
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                sampleToProblem.put(g.name, message);
                if (problemReporter != null) {
                    problemReporter.apply(g.name, message);
                }
                // Runs after reporting; it deletes the sample only if it exists and its DNA data
                // is still loading.
                removePartialSample(g.name);
            }
            progress.setProgress((i + 1) / (double) groups.size());
        }
        return created.toArray(new String[0]);
    }

    /**
     * The rows of one sample: normally one; subclasses combine the files of one sample given as
     * several rows.
     */
    protected static class SampleGroup {
        public final String name;
        public final List<SampleCreationData> rows;

        public SampleGroup(String name, List<SampleCreationData> rows) {
            this.name = name;
            this.rows = rows;
        }
    }

    /**
     * Default grouping: one group per row, in row order; two rows with the same name make two
     * groups, and the second then finds the first as an existing sample.
     */
    protected List<SampleGroup> group(SampleCreationData[] rows) {
        List<SampleGroup> groups = new ArrayList<>();
        for (SampleCreationData row : rows) {
            groups.add(new SampleGroup(nameOf(row), Collections.singletonList(row)));
        }
        return groups;
    }

    /**
     * The row's given name, else the (mapped) name of its first file.
     */
    protected String nameOf(SampleCreationData row) {
        // An explicit name wins; otherwise files are tried in the order CN, SeqVar, BAM, SV.
        // SeqVar and BAM are URIs, so only their path is used, e.g. a path ending /runs/x.vcf.gz
        // gives "x".
        if (row.sampleName().isDefined()) {
            return row.sampleName().get();
        }
        String fileName;
        if (row.cnFile() != null) {
            fileName = sampleName(row.cnFile());
        } else if (row.seqVarFile() != null) {
            fileName = sampleName(new File(row.seqVarFile().uri().getPath()));
        } else if (row.bamFile() != null) {
            fileName = sampleName(new File(row.bamFile().uri().getPath()));
        } else if (row.svFile() != null) {
            fileName = sampleName(row.svFile());
        } else {
            throw new IllegalArgumentException("A sample needs at least one file");
        }
        // The mapping applies only to names derived from files, never to an explicit sample name.
        String mapped = sampleNameMapping.get(fileName);
        return mapped == null ? fileName : mapped;
    }

    private void createSample(Sample sample, SampleGroup g, ProcessingType processingType) {
        // Sample type, BAM, SeqVar, SV file and gender come from the first row alone; other rows
        // of a group contribute only CN files through storeCnFiles.
        SampleCreationData main = g.rows.get(0);
        sample.create(main.sampleType());
        DNASampleData dna = sample.dnaData();
        // Manufacturer and platform are stored as "" when null; organism, build and user are
        // passed on as given.
        dna.create(dataType(), nullAsEmpty(manufacturer), nullAsEmpty(platform), organism, build, user);
        storeCnFiles(dna, g);
        if (main.bamFile() != null) {
            storeBamData(sample, main.bamFile());
        }
        if (main.seqVarFile() != null) {
            // The SNV data type comes from the sample type's settings in the system data store,
            // not from this creator's file type.
            String snvDataType = new SampleType(NexusUser.user().systemDataStore(), main.sampleType()).getSNVDataType();
            dna.seqvarData().create(PlatformURIMapper.dbUri(main.seqVarFile()), snvDataType, "");
        }
        if (main.svFile() != null) {
            // The SV file is uploaded under its file name, and the SV data is then recorded under
            // that same name.
            dna.storeFile(main.svFile().getName(), main.svFile());
            dna.svData().create(main.svFile().getName(), main.svDataType());
        }
        if (main.gender() != null && !main.gender().isEmpty()) {
            Map<String, String> gender = Collections.singletonMap(Sample.GENDER(), main.gender());
            sample.updateFactors(JavaConverters.mapAsScalaMapConverter(gender).asScala());
        }
        if (fileProcessingType != null) {
            FileProcessingTypes.storeFileProcessingType(sample, fileProcessingType);
        }
        if (processingType != null) {
            DNAProcessingTypes.storeDNASettings(dna, processingType);
        }
        // Subclass hook; an empty map skips the attribute update entirely.
        Map<String, String> attributes = extraAttributes();
        if (!attributes.isEmpty()) {
            dna.updateAttributes(JavaConverters.mapAsScalaMapConverter(attributes).asScala());
        }
        // Comes last: until then the DNA data can still report loading, which is the state
        // removePartialSample looks for after a failure.
        dna.markCreationCompleted();
    }

    /**
     * Uploads the CN file(s) of the sample.
     */
    protected void storeCnFiles(DNASampleData dna, SampleGroup g) {
        // Each row of the group that has a CN file adds one upload under that file's own name, so
        // two files with the same name are stored under one name.
        for (SampleCreationData row : g.rows) {
            if (row.cnFile() != null) {
                dna.storeFile(row.cnFile().getName(), row.cnFile());
            }
        }
    }

    /**
     * DNA attributes the data type needs beyond the files (e.g. the reference to process with).
     */
    protected Map<String, String> extraAttributes() {
        return Collections.emptyMap();
    }

    private void removePartialSample(String name) {
        // Cleanup failures are only logged, so the problem already recorded stays the one reported
        // and the loop goes on.
        try {
            Sample partial = Sample.loadSample(project.data(), name);
            if (partial.exists() && partial.dnaData().isLoading()) {
                partial.delete();
            }
        } catch (RuntimeException e) {
            java.util.logging.Logger.getLogger(DNASampleCreator.class.getName())
                    .warning("Could not remove the incomplete sample " + name + ": " + e.getMessage());
        }
    }

    private static String nullAsEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * The BAM is not copied: the sample refers to it where it is (a local or shared path, or an
     * s3:// object).
     */
    public static void storeBamData(Sample sample, ClientURI bamUri) {
        // Option.apply turns a null mapped URI into None; the URI is set on the BAM data first and
        // then saved.
        sample.dnaData().bamData().fileDbURI_$eq(Option.apply(PlatformURIMapper.dbUri(bamUri)));
        sample.dnaData().bamData().saveBamFileURI();
    }

    /**
     * Messages only, in order of first failure, across all createSamples calls on this creator.
     */
    public String[] problems() {
        return sampleToProblem.values().toArray(new String[0]);
    }

    /**
     * Wrapped, not copied, so failures recorded later also show in a map obtained earlier.
     */
    public scala.collection.Map<String, String> sampleToProblem() {
        return JavaConverters.mapAsScalaMapConverter(sampleToProblem).asScala();
    }
}
