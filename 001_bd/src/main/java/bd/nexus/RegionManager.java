package bd.nexus;

import bd.collections.regions.CNVsDecoder;
import bd.common.io.Outputable;
import bd.common.util.BdExecutorUtils;
import bd.domainentities.core.NexusUser;
import bd.domainentities.newregions.RegionFile;
import bd.domainentities.newregions.RegionList;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.data.AnnotatedRegions;
import legacy.bd.nexus.data.AnnotatedRegions.RegionData;
import legacy.bd.util.Fun;

import scala.Option;

/**
 * The region lists of the session: which lists an organism build has (all region sources, all
 * folders) and their regions as genomes of {@link RegionValue}s, loaded once per list and organism
 * and kept until {@link #invalidate(String)} or {@link #reset()}. Also the DGV copy-number variants
 * of a build ({@link #getCNVs(OrganismInfo)}).
 */
public class RegionManager {
    private static final Logger LOG = Logger.getLogger(RegionManager.class.getName());

    /**
     * The DGV variants file of a build, in the resource store at
     * {@code Organisms/<species>/<build>/dgv_variants.txt}: the tab-separated variants table as DGV
     * publishes it (header line variantaccession, chr, start, end, varianttype, ..., reference,
     * pubmedid, method, platform, ..., samplesize, observedgains, observedlosses, ...).
     */
    public static final String DGV_FILE = "dgv_variants.txt";

    /** The DGV columns kept with each variant (those {@link CNVsDecoder} reads, and the type). */
    private static final List<String> DGV_COLUMNS = Arrays.asList(CNVsDecoder.VARIANT_ACCESSION, CNVsDecoder.REFERENCE,
            CNVsDecoder.PUBMED_ID, CNVsDecoder.METHOD, CNVsDecoder.PLATFORM, CNVsDecoder.SAMPLE_SIZE,
            CNVsDecoder.OBSERVED_GAINS, CNVsDecoder.OBSERVED_LOSSES, "varianttype", "variantsubtype");

    /** The region sources, in the order their lists are offered. */
    private static final String[] SOURCES = {RegionList.REGION(), RegionList.BDI_REGION(), RegionList.CUSTOM_REGION()};

    /**
     * Cleared by reset(). Anyone still holding the old instance keeps its caches.
     */
    private static RegionManager instance;

    /**
     * Holds futures, so concurrent requests for one list share a single load.
     */
    private final Map<RegionKey, CompletableFuture<ValuedGenome<RegionValue>>> regions = new ConcurrentHashMap<>();
    /**
     * A plain map, always used under synchronized (cnvs).
     */
    private final Map<OrganismInfo, AnnotatedRegions> cnvs = new HashMap<>();

    public static synchronized RegionManager getInstance() {
        if (instance == null) {
            instance = new RegionManager();
        }
        return instance;
    }

    /**
     * Forgets everything loaded (at logout, so nothing carries over to the next session).
     */
    public static synchronized void reset() {
        instance = null;
    }

    /**
     * The display colour of a region: "r,g,b" with components 0-255, optionally in brackets
     * ("[255, 0, 0]"), or "#rrggbb". Anything else is an IllegalArgumentException.
     */
    public static Color parseColor(String text) {
        // Null is read as empty, which then fails the three-part check.
        String s = text == null ? "" : text.trim();
        if (s.startsWith("#")) {
            try {
                return Color.decode(s);
            } catch (NumberFormatException exc) {
                throw new IllegalArgumentException("Not a color: " + text);
            }
        }
        if (s.startsWith("[") && s.endsWith("]")) {
            s = s.substring(1, s.length() - 1);
        }
        // split drops trailing empty parts, so "255,0," has two parts and is rejected.
        String[] parts = s.split(",");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Not a color: " + text);
        }
        int[] rgb = new int[3];
        for (int i = 0; i < 3; i++) {
            try {
                rgb[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException exc) {
                throw new IllegalArgumentException("Not a color: " + text);
            }
            if (rgb[i] < 0 || rgb[i] > 255) {
                throw new IllegalArgumentException("Color component out of range: " + text);
            }
        }
        return new Color(rgb[0], rgb[1], rgb[2]);
    }

    /**
     * All region lists of the organism build, over all sources and folders.
     */
    public RegionList[] getRegionLists(String organism, String build) {
        return getRegionFiles(organism, build);
    }

    /**
     * All region lists of the organism build as region files (source by source, each folder's
     * lists before those of its sub-folders).
     */
    public RegionFile[] getRegionFiles(String species, String build) {
        List<RegionFile> result = new ArrayList<>();
        for (String source : SOURCES) {
            // Each source is searched from the species/build folder down.
            collect(source, new String[]{species, build}, result);
        }
        return result.toArray(new RegionFile[0]);
    }

    private static void collect(String source, String[] folder, List<RegionFile> result) {
        for (RegionList list : RegionList.localRegionLists(source, folder)) {
            result.add(new RegionFile(list));
        }
        for (String sub : RegionList.subFolders(source, folder)) {
            // Copied, so the sibling folders still see the parent's path.
            String[] subFolder = Arrays.copyOf(folder, folder.length + 1);
            subFolder[folder.length] = sub;
            collect(source, subFolder, result);
        }
    }

    /**
     * Hands the regions of the list to k: at once when they are loaded, else on the event thread
     * once they are (a failed load is logged and k is not called).
     */
    public void getRegion(OrganismInfo organism, RegionFile reg, Fun<ValuedGenome<RegionValue>, Void> k) {
        CompletableFuture<ValuedGenome<RegionValue>> f = load(organism, reg);
        // Already loaded: k runs at once on the caller's thread, not the event thread.
        if (f.isDone() && !f.isCompletedExceptionally()) {
            k.eval(f.join());
        } else {
            f.whenComplete((genome, exc) -> {
                if (exc != null) {
                    LOG.log(Level.WARNING, "Failed to load the regions of " + reg.fullName(), exc);
                } else {
                    // The load finishes on a pool thread, so k is passed to the event thread.
                    SwingUtilities.invokeLater(() -> k.eval(genome));
                }
            });
        }
    }

    /**
     * The regions of the list, loading them in this thread when needed.
     */
    public ValuedGenome<RegionValue> getRegionSynchronous(OrganismInfo organism, RegionFile reg) {
        try {
            // Blocks, and may also wait for a load another caller started.
            return load(organism, reg).join();
        } catch (CompletionException exc) {
            Throwable cause = exc.getCause();
            // The cause is unwrapped so callers see the original runtime exception. Checked causes
            // stay wrapped.
            throw cause instanceof RuntimeException ? (RuntimeException) cause : exc;
        }
    }

    /**
     * Drops the loaded regions of the list with that full name (after the list was edited).
     */
    public void invalidate(String fullName) {
        // Drops the list for every organism. A load still running is not cached again.
        regions.keySet().removeIf(key -> key.fullName.equals(fullName));
    }

    private CompletableFuture<ValuedGenome<RegionValue>> load(OrganismInfo organism, RegionFile reg) {
        RegionKey key = new RegionKey(reg.fullName(), organism);
        // computeIfAbsent creates at most one load per list and organism.
        CompletableFuture<ValuedGenome<RegionValue>> f = regions.computeIfAbsent(key,
                x -> CompletableFuture.supplyAsync(() -> toGenome(organism, reg), BdExecutorUtils.threadPool));
        // A failed load is not kept, so a later request tries again.
        f.whenComplete((genome, exc) -> {
            if (exc != null) {
                // Removes the entry only if it still maps to this future, so a newer load begun
                // after invalidate is kept.
                regions.remove(key, f);
            }
        });
        return f;
    }

    /**
     * The list's regions on the organism's chromosomes (regions on chromosomes the organism does
     * not have are left out).
     */
    private static ValuedGenome<RegionValue> toGenome(OrganismInfo organism, RegionFile reg) {
        // start, end, annotation, color, link, event
        return new ValuedGenome<>(organism, SampleDataConverter.convert(organism, Option.apply(reg.getGenomeData()),
                row -> new RegionValue(row.s(2), toColor(row.s(3)), row.s(4))));
    }

    private static Color toColor(String text) {
        // A missing or unreadable colour shows as black, so one bad value does not fail the whole
        // list.
        if (text == null || text.trim().isEmpty()) {
            return Color.BLACK;
        }
        try {
            return parseColor(text);
        } catch (IllegalArgumentException exc) {
            return Color.BLACK;
        }
    }

    /**
     * The DGV copy-number variants of the organism's build (read once per organism; empty when the
     * build has no DGV file). Each variant's data holds the DGV columns by their header names.
     */
    public AnnotatedRegions getCNVs(OrganismInfo organism) {
        // The file is read under the lock, so other organisms wait while one build loads.
        synchronized (cnvs) {
            AnnotatedRegions result = cnvs.get(organism);
            if (result == null) {
                result = new AnnotatedRegions(readDgv(organism));
                cnvs.put(organism, result);
            }
            return result;
        }
    }

    private static ValuedGenome<RegionData> readDgv(OrganismInfo organism) {
        DefaultValuedRegionListBuilder<RegionData> builder = new DefaultValuedRegionListBuilder<>(organism);
        Option<Outputable> file = NexusUser.user().resourceStore()
                .stream("Organisms/" + organism.species() + "/" + organism.build() + "/" + DGV_FILE);
        // Without the file the result is empty but still cached.
        if (file.isDefined()) {
            try (BufferedReader reader = file.get().toStreamable().reader()) {
                String[] header = null;
                int chrCol = -1;
                int startCol = -1;
                int endCol = -1;
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Blank and "#" lines are skipped, and the first other line is the header.
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    // The -1 limit keeps trailing empty fields, so columns stay aligned with the
                    // header.
                    String[] f = line.split("\t", -1);
                    if (header == null) {
                        header = f;
                        for (int i = 0; i < header.length; i++) {
                            // Lowercased, so the header is matched without regard to case.
                            header[i] = header[i].trim().toLowerCase();
                        }
                        List<String> names = Arrays.asList(header);
                        chrCol = names.indexOf("chr");
                        startCol = names.indexOf("start");
                        endCol = names.indexOf("end");
                        if (chrCol < 0 || startCol < 0 || endCol < 0) {
                            // A file without chr, start or end fails the whole read.
                            throw new legacy.bd.util.CompletionException(DGV_FILE + " of " + organism.build()
                                    + " lacks one of the columns chr, start, end");
                        }
                        continue;
                    }
                    String chromName = f[chrCol].trim();
                    // Accepts "1" as well as "chr1". Variants on chromosomes the organism lacks
                    // are skipped.
                    int chrom = organism.getChromosomeIndex(chromName.startsWith("chr") ? chromName : "chr" + chromName);
                    if (chrom < 0) {
                        continue;
                    }
                    Map<String, Object> data = new HashMap<>();
                    // A short row leaves its missing columns out of the data.
                    for (int i = 0; i < header.length && i < f.length; i++) {
                        if (DGV_COLUMNS.contains(header[i])) {
                            data.put(header[i], f[i].trim());
                        }
                    }
                    // Each row must have numeric start and end fields, or the read fails.
                    builder.add(ValuedRegions.create(organism, chrom, Double.parseDouble(f[startCol].trim()),
                            Double.parseDouble(f[endCol].trim()), new RegionData(data)));
                }
            } catch (IOException exc) {
                // IO failures become unchecked so that callers need not declare them.
                throw new UncheckedIOException(exc);
            }
        }
        return new ValuedGenome<>(organism, builder.extract());
    }

    /**
     * One region of a region list: its annotation (name, gene symbol ...), display colour and web
     * link ("" when it has none).
     */
    public static class RegionValue {
        private final String annotation;
        private final Color color;
        private final String url;

        public RegionValue(String annotation, Color color, String url) {
            this.annotation = annotation;
            this.color = color;
            this.url = url;
        }

        public String getAnnotation() {
            return annotation;
        }

        public Color getColor() {
            return color;
        }

        public String getURL() {
            return url;
        }

        @Override
        public String toString() {
            return annotation;
        }
    }

    /** A list's regions are loaded per organism (chromosome indexes, chrM or not). */
    private static final class RegionKey {
        final String fullName;
        final OrganismInfo organism;

        RegionKey(String fullName, OrganismInfo organism) {
            this.fullName = fullName;
            this.organism = organism;
        }

        @Override
        public boolean equals(Object o) {
            // Organisms compare by identity, so an equal but distinct OrganismInfo gets its own
            // cached regions.
            return o instanceof RegionKey && ((RegionKey) o).fullName.equals(fullName) && ((RegionKey) o).organism == organism;
        }

        @Override
        public int hashCode() {
            // Uses identityHashCode, in line with the identity test in equals.
            return fullName.hashCode() * 31 + System.identityHashCode(organism);
        }
    }
}
