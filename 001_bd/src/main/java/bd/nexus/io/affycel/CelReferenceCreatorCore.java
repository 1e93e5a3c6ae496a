/*
 * Builds a copy-number reference from CEL files and an array layout. Annotation CSVs give probe
 * set positions; only layout probe sets that have a position are kept, in layout order. Each CEL
 * file, taken folder by folder in sorted name order, fills one column of a probe set by sample
 * matrix. That column holds each probe set's median log2 intensity minus the log2 of the sample's
 * median raw intensity. The output has one row per kept probe set with the median and the standard
 * deviation over samples. Progress gets a text for each step and a fraction that rises with each
 * sample read.
 */
package bd.nexus.io.affycel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import legacy.bd.framework.Progress;

/**
 * Builds a copy-number reference from CEL files of normal samples: for each annotated probe set
 * of the array layout (CDF), the median over the samples of the probe set's median log2
 * intensity, each sample first scaled to a common median. The reference is a tab-separated file
 * with the columns ProbeSet, Chromosome, Position, Log2Intensity and StdDev (over the samples).
 */
public final class CelReferenceCreatorCore {
    private CelReferenceCreatorCore() {
    }

    /** Genomic position of an annotated probe set. */
    private static final class Location {
        final String chromosome;
        final long position;

        Location(String chromosome, long position) {
            this.chromosome = chromosome;
            this.position = position;
        }
    }

    /**
     * Reads the layout, the annotations and every ".cel" file in the source folders, and writes
     * the reference to outputDir/outputName.
     */
    public static File create(File cdfFile, List<File> annotationFiles, List<File> sourceDirs, String outputDir,
                              String outputName, Progress progress) throws IOException {
        if (outputDir == null || outputDir.isEmpty()) {
            throw new IOException("No output folder is chosen.");
        }
        progress.setText("Reading " + cdfFile.getName());
        CdfFile cdf = CdfFile.read(cdfFile);

        // Shared by all annotation files; a later file's position replaces an earlier one for the
        // same probe set id.
        Map<String, Location> locations = new LinkedHashMap<>();
        for (File annotations : annotationFiles) {
            progress.setText("Reading " + annotations.getName());
            readAnnotations(annotations, locations);
        }
        // Follows the layout's order, which fixes the row order of the output.
        List<String> probeSets = new ArrayList<>();
        for (String ps : cdf.probeSets.keySet()) {
            if (locations.containsKey(ps)) {
                probeSets.add(ps);
            }
        }
        if (probeSets.isEmpty()) {
            throw new IOException("No probe set of " + cdfFile.getName() + " is annotated with a genome position.");
        }

        List<File> celFiles = new ArrayList<>();
        for (File dir : sourceDirs) {
            // The extension test ignores case. listFiles gives null for a path that is not a
            // readable folder, and such a folder is skipped.
            File[] files = dir.listFiles((d, name) -> name.toLowerCase(Locale.ROOT).endsWith(".cel"));
            if (files != null) {
                // Sorting makes the sample columns deterministic; folders are appended in the
                // order given.
                Arrays.sort(files);
                celFiles.addAll(Arrays.asList(files));
            }
        }
        if (celFiles.isEmpty()) {
            throw new IOException("The source folders hold no CEL files.");
        }

        // Row p is the p-th kept probe set, column s the s-th CEL file.
        float[][] values = new float[probeSets.size()][celFiles.size()];
        for (int s = 0; s < celFiles.size(); s++) {
            File celFile = celFiles.get(s);
            progress.setText("Reading " + celFile.getName() + " (" + (s + 1) + " of " + celFiles.size() + ")");
            progress.setProgress(s / (double) celFiles.size());
            CelFile cel = CelFile.read(celFile);
            // Cell indexes come from the layout as y * cols + x, so a CEL file of any other grid
            // size would index the wrong cells.
            if (cel.cols != cdf.cols || cel.rows != cdf.rows) {
                throw new IOException(celFile.getName() + " is not of the array type of " + cdfFile.getName());
            }
            // median sorts in place, so a clone keeps intensities indexed by cell. scale is log2
            // of the sample's median raw intensity: a median of 1024 gives 10, and a probe set
            // whose probe median is 12 is then stored as 2.
            double scale = Math.log(median(cel.intensities.clone())) / Math.log(2);
            for (int p = 0; p < probeSets.size(); p++) {
                int[] cells = cdf.probeSets.get(probeSets.get(p));
                float[] logs = new float[cells.length];
                for (int c = 0; c < cells.length; c++) {
                    // Intensities below 1 are raised to 1, so a zero gives log2 0 instead of
                    // -Infinity and a negative value does not give NaN.
                    logs[c] = (float) (Math.log(Math.max(cel.intensities[cells[c]], 1f)) / Math.log(2));
                }
                // A probe set with no cells gives NaN here, because median of an empty array is
                // NaN.
                values[p][s] = (float) (median(logs) - scale);
            }
        }

        File output = new File(outputDir, outputName);
        progress.setText("Writing " + output.getName());
        try (BufferedWriter out = Files.newBufferedWriter(output.toPath(), StandardCharsets.UTF_8)) {
            out.write("#Affymetrix CN reference from " + celFiles.size() + " samples, layout " + cdfFile.getName());
            out.newLine();
            out.write("ProbeSet\tChromosome\tPosition\tLog2Intensity\tStdDev");
            out.newLine();
            for (int p = 0; p < probeSets.size(); p++) {
                Location loc = locations.get(probeSets.get(p));
                float[] v = values[p];
                double mean = 0;
                for (float x : v) {
                    mean += x;
                }
                mean /= v.length;
                double var = 0;
                for (float x : v) {
                    var += (x - mean) * (x - mean);
                }
                // Sample standard deviation with n - 1; with a single CEL file it is written as 0.
                double sd = v.length > 1 ? Math.sqrt(var / (v.length - 1)) : 0;
                out.write(probeSets.get(p) + "\t" + loc.chromosome + "\t" + loc.position + "\t"
                        + String.format(Locale.ROOT, "%.5f\t%.5f", median(v.clone()), sd));
                out.newLine();
            }
        }
        progress.setProgress(1.0);
        return output;
    }

    /**
     * Sorts its argument in place. For an even count it averages the two middle values: {3, 1, 4,
     * 2} sorts to 1, 2, 3, 4 and gives 2.5. An empty array gives NaN.
     */
    private static float median(float[] values) {
        Arrays.sort(values);
        int n = values.length;
        return n == 0 ? Float.NaN : n % 2 == 1 ? values[n / 2] : (values[n / 2 - 1] + values[n / 2]) / 2;
    }

    /**
     * Affymetrix annotation CSV files: '#' comment lines, a header row naming "Probe Set ID",
     * "Chromosome" and "Physical Position" (or "Chromosome Start"), quoted values. Probe sets
     * without a position ("---") are left out.
     */
    private static void readAnnotations(File file, Map<String, Location> locations) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.ISO_8859_1)) {
            String line;
            int idCol = -1;
            int chrCol = -1;
            int posCol = -1;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#") || line.trim().isEmpty()) {
                    continue;
                }
                List<String> cells = splitCsv(line);
                // The first line that is neither a comment nor blank is taken as the header row;
                // every later line is data.
                if (idCol < 0) {
                    idCol = cells.indexOf("Probe Set ID");
                    chrCol = cells.indexOf("Chromosome");
                    posCol = cells.indexOf("Physical Position");
                    if (posCol < 0) {
                        // Used when the file names no "Physical Position" column.
                        posCol = cells.indexOf("Chromosome Start");
                    }
                    if (idCol < 0 || chrCol < 0 || posCol < 0) {
                        throw new IOException(file.getName() + " is not an Affymetrix annotation file");
                    }
                    continue;
                }
                // Rows too short to reach all three columns are skipped.
                if (cells.size() <= Math.max(idCol, Math.max(chrCol, posCol))) {
                    continue;
                }
                String chr = cells.get(chrCol);
                String pos = cells.get(posCol);
                // The position must be all digits, so "---", an empty value and signed or decimal
                // text are skipped.
                if (chr.isEmpty() || chr.equals("---") || !pos.matches("\\d+")) {
                    continue;
                }
                // A bare chromosome name gets a "chr" prefix: "7" becomes "chr7", while "chrX" is
                // kept as it is.
                locations.put(cells.get(idCol), new Location(chr.startsWith("chr") ? chr : "chr" + chr, Long.parseLong(pos)));
            }
        }
    }

    /**
     * Splits on commas outside quotes and drops the quote marks. A doubled quote inside a quoted
     * cell becomes one literal quote, and cells are trimmed: "a,b","c""d", e gives a,b then c"d
     * then e.
     */
    private static List<String> splitCsv(String line) {
        List<String> cells = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == ',' && !quoted) {
                cells.add(cell.toString().trim());
                cell.setLength(0);
            } else {
                cell.append(c);
            }
        }
        // The text after the last comma is always added, so a line with n commas gives n + 1
        // cells.
        cells.add(cell.toString().trim());
        return cells;
    }
}
