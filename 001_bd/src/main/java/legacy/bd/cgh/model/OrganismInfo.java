package legacy.bd.cgh.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import bd.common.io.Outputable;
import bd.dbentities.core.ResourceStore;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.nexcommon.annotations.ExplicitAnnotationMap;
import legacy.bd.nexus.data.organsim.GeneTranscriptRecord;
import scala.Option;

/**
 * The genome of one organism build (species "Human", build "hg38"): its chromosomes with their
 * sizes and cytobands, its pseudo-autosomal regions, and its genes and transcripts.
 * <p>
 * Chromosomes are kept in natural order (chr1 ... chr22, chrX, chrY, then chrM when it is
 * included) and referred to by their index in that order. Positions are 1-based and inclusive.
 * Chromosomes are also laid end to end in one genome coordinate: chromosome i covers
 * boundaries()[i] + 1 .. boundaries()[i + 1].
 * <p>
 * The data comes from the files of the build's resource folder
 * ({@code Organisms/<species>/<build>/}, see the *_FILE names); the chromosome list and cytobands
 * are read when the organism is loaded, everything else on first use.
 */
public class OrganismInfo {

    /** UCSC chrom.sizes: "name TAB size" per line. The assembled chromosomes of the build. */
    public static final String CHROMOSOME_FILE = "chrom.sizes";
    /** UCSC cytoBand.txt: chrom, chromStart (0-based), chromEnd, band name, gieStain. Optional. */
    public static final String CYTOBAND_FILE = "cytoBand.txt";
    /**
     * UCSC refGene.txt: bin, name, chrom, strand, txStart (0-based), txEnd, cdsStart, cdsEnd,
     * exonCount, exonStarts, exonEnds (comma lists), score, name2 (gene symbol), ... Optional.
     */
    public static final String REFSEQ_GENE_FILE = "refGene.txt";
    /** BED: chrom, start (0-based), end, name (PAR1, PAR2: equal names pair chrX with chrY). Optional. */
    public static final String PAR_FILE = "par.bed";
    /** "gene TAB transcript" per line (transcripts without version), several lines per gene allowed. Optional. */
    public static final String CANONICAL_TRANSCRIPT_FILE = "canonicalTranscripts.txt";
    /** "Ensembl transcript TAB RefSeq transcript" per line (versions are ignored). Optional. */
    public static final String ENSEMBL_REFSEQ_FILE = "ensemblToRefSeq.txt";
    /**
     * Tab-separated gene annotations with a header line: first column the gene symbol, then one
     * column per annotation ("Name", "Description", "Other Aliases", ...). Optional.
     */
    public static final String GENE_ANNOTATION_FILE = "geneAnnotations.txt";
    /** "Name=URL" lines: gene web pages, the gene symbol is appended to the URL; "default=URL" the default. Optional. */
    public static final String GENE_BASES_FILE = "geneBases.txt";
    /** As GENE_BASES_FILE, for oncology. Optional. */
    public static final String ONCO_GENE_BASES_FILE = "oncoGeneBases.txt";
    /** "Name=URL" lines: region browsers; a '*' in the URL marks where the region goes. Optional. */
    public static final String REGION_BASES_FILE = "regionBases.txt";

    /** The organism created last, see {@link #current()}. */
    private static volatile OrganismInfo current;

    private final String species;
    private final String build;
    private final ChromosomeInfo[] chromosomes;
    private final String[] chromosomeNames;
    private final Map<String, Integer> chromosomeIndex = new HashMap<>();
    private final double[] boundaries;
    private final int autosomeCount;
    /** Opens a file of the build's resource folder, null when there is no such file. */
    private final Function<String, InputStream> resources;

    private PARRegionData parRegionData;
    private Genes genes;
    private ExplicitAnnotationMap<String> annotations;
    private Map<String, String> geneBases;
    private Map<String, String> oncoGeneBases;
    private Map<String, String> regionBases;

    /**
     * @param chromosomes the chromosomes in their order
     * @param resources   opens a file of the build's resource folder by name, null when absent
     */
    public OrganismInfo(String species, String build, ChromosomeInfo[] chromosomes, Function<String, InputStream> resources) {
        this.species = species;
        this.build = build;
        this.chromosomes = chromosomes;
        this.resources = resources;
        this.chromosomeNames = new String[chromosomes.length];
        this.boundaries = new double[chromosomes.length + 1];
        int autosomes = 0;
        for (int i = 0; i < chromosomes.length; i++) {
            chromosomeNames[i] = chromosomes[i].name;
            chromosomeIndex.put(chromosomes[i].name, i);
            // Running sum of chromosome lengths. For example, lengths 100 and 50 give {0, 100,
            // 150}, and chromosome 1 covers genome positions 101..150.
            boundaries[i + 1] = boundaries[i] + chromosomes[i].maxEnd;
            if (chromosomes[i].isAutosome()) {
                autosomes++;
            }
        }
        this.autosomeCount = autosomes;
        // Every construction replaces the current organism, including one built only for a lookup.
        // The field is volatile, so other threads see the newest one.
        current = this;
    }

    /**
     * The organism build created last. The older single-organism views parse region text without
     * naming an organism ({@link ChromosomeRegion#create(String)}); it is taken to be this one.
     */
    public static OrganismInfo current() {
        return current;
    }

    /** Loads the build from the resource store's folder Organisms/species/build. */
    public static OrganismInfo load(String species, String build, ResourceStore store, boolean includeChrM) {
        String folder = "Organisms/" + species + "/" + build + "/";
        return load(species, build, includeChrM, name -> {
            Option<Outputable> o = store.stream(folder + name);
            return o.isDefined() ? o.get().toStreamable().inputStream() : null;
        });
    }

    /**
     * Reads the chromosomes (CHROMOSOME_FILE, without chrM unless includeChrM) and their cytobands
     * (CYTOBAND_FILE) of the build; resources opens a file of the build's folder by name, null
     * when there is none.
     */
    public static OrganismInfo load(String species, String build, boolean includeChrM, Function<String, InputStream> resources) {
        Map<String, Integer> sizes = new LinkedHashMap<>();
        List<String[]> sizeRows = readRows(resources, CHROMOSOME_FILE);
        // readRows gives null for an absent file. Of all the build files, only the chromosome list
        // is required.
        if (sizeRows == null) {
            throw new IllegalStateException("No chromosome list (" + CHROMOSOME_FILE + ") for " + species + " " + build);
        }
        for (String[] row : sizeRows) {
            String name = row[0];
            // Alternate, unplaced and random contigs (chr1_KI270706v1_random ...) are no chromosomes.
            if (name.contains("_")) {
                continue;
            }
            boolean mito = name.equalsIgnoreCase("chrM") || name.equalsIgnoreCase("chrMT");
            // chrM or chrMT is kept only on request. Every other name without '_' is kept.
            if (!mito || includeChrM) {
                sizes.put(name, Integer.parseInt(row[1].trim()));
            }
        }
        Map<String, List<ChromosomeInfo.Band>> bands = new HashMap<>();
        List<String[]> bandRows = readRows(resources, CYTOBAND_FILE);
        if (bandRows != null) {
            for (String[] row : bandRows) {
                // Bands are kept only for chromosomes that were kept. Rows with fewer than five
                // fields or an empty band name are dropped; the length check precedes the reads of
                // row[3] and row[4].
                if (sizes.containsKey(row[0]) && row.length >= 5 && !row[3].isEmpty()) {
                    // The +1 turns UCSC's 0-based start into a 1-based inclusive start. The
                    // half-open end is already the inclusive end. For example, chromStart 0,
                    // chromEnd 2300000 gives 1..2300000.
                    bands.computeIfAbsent(row[0], k -> new ArrayList<>()).add(new ChromosomeInfo.Band(
                            row[3], Integer.parseInt(row[1]) + 1, Integer.parseInt(row[2]), ChromosomeInfo.Band.typeOf(row[4])));
                }
            }
        }
        List<ChromosomeInfo> chroms = new ArrayList<>();
        for (Map.Entry<String, Integer> e : sizes.entrySet()) {
            List<ChromosomeInfo.Band> b = new ArrayList<>(bands.getOrDefault(e.getKey(), Collections.emptyList()));
            // The file order of bands is not relied on; each chromosome's bands are sorted by
            // start here.
            b.sort((x, y) -> Integer.compare(x.start, y.start));
            chroms.add(new ChromosomeInfo(e.getKey(), e.getValue(), b.toArray(new ChromosomeInfo.Band[0])));
        }
        // From here the indices follow the natural order. chromosomeIndex, boundaries and
        // autosomeCount in the constructor are all built from this order.
        chroms.sort(ChromosomeInfo.chromComparator);
        return new OrganismInfo(species, build, chroms.toArray(new ChromosomeInfo[0]), resources);
    }

    // ------------------------------------------------------------------ identity

    public String species() {
        return species;
    }

    public String build() {
        return build;
    }

    /** "Human hg38". */
    public String name() {
        return species + " " + build;
    }

    @Override
    public String toString() {
        return name();
    }

    /** Organisms are equal when species, build and chromosome names are. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrganismInfo)) {
            return false;
        }
        OrganismInfo other = (OrganismInfo) o;
        return species.equals(other.species) && build.equals(other.build)
                && Arrays.equals(chromosomeNames, other.chromosomeNames);
    }

    @Override
    public int hashCode() {
        // Only the chromosome count is hashed. This stays consistent with equals, because equal
        // name arrays have equal length.
        return (species.hashCode() * 31 + build.hashCode()) * 31 + chromosomes.length;
    }

    // ------------------------------------------------------------------ chromosomes

    /** The chromosomes in order (the array itself: do not change it). */
    public ChromosomeInfo[] chromosomes() {
        return chromosomes;
    }

    public String[] chromosomeNames() {
        // A copy is returned, unlike chromosomes(), which hands out the array itself.
        return chromosomeNames.clone();
    }

    /** Names of the chromosomes other than X, Y and M, in order. */
    public String[] autosomeChromosomeNames() {
        List<String> result = new ArrayList<>();
        for (ChromosomeInfo c : chromosomes) {
            if (c.isAutosome()) {
                result.add(c.name);
            }
        }
        return result.toArray(new String[0]);
    }

    public boolean hasChrM() {
        for (ChromosomeInfo c : chromosomes) {
            if (c.isMito()) {
                return true;
            }
        }
        return false;
    }

    public boolean isValidChromosomeName(String name) {
        return chromosomeIndex.containsKey(name);
    }

    /** Index of the named chromosome ("chr1"), -1 if the organism has none of that name. */
    public int getChromosomeIndex(String name) {
        Integer i = chromosomeIndex.get(name);
        return i != null ? i : -1;
    }

    public ChromosomeInfo getChromosome(int index) {
        return chromosomes[index];
    }

    /** The named chromosome; an unknown name is an IllegalArgumentException. */
    public ChromosomeInfo getChromosome(String name) {
        Integer i = chromosomeIndex.get(name);
        if (i == null) {
            throw new IllegalArgumentException("No chromosome " + name + " in " + name());
        }
        return chromosomes[i];
    }

    /** The name of the chromosome with that (0-based) index. */
    public String getChromosomeByNumber(int index) {
        return chromosomes[index].name;
    }

    // ------------------------------------------------------------------ genome coordinate

    /**
     * Where each chromosome starts in the genome coordinate: boundaries()[i] is the genome
     * position just before chromosome i, the last entry is the genome size (one entry more than
     * chromosomes).
     */
    public double[] boundaries() {
        return boundaries.clone();
    }

    /** Genome position of the chromosome's position. */
    public double genomePosition(int chromosome, double position) {
        // No range check is made. Chromosome 1 at position 20 with boundaries {0, 100, 150} is
        // genome position 120.
        return boundaries[chromosome] + position;
    }

    /** Genome position just before the named chromosome. */
    public double offset(String chromName) {
        // An unknown name gives index -1 and so an ArrayIndexOutOfBoundsException.
        return boundaries[getChromosomeIndex(chromName)];
    }

    /** The total length of the chromosomes. */
    public double genomeSize() {
        return boundaries[chromosomes.length];
    }

    /** The genome position where the autosomes (which come first) end. */
    public double autosomeSize() {
        // This is correct only while autosomes come first in the sorted order. autosomeCount is
        // their number, so boundaries[autosomeCount] is where the last one ends.
        return boundaries[autosomeCount];
    }

    /** The chromosome holding the genome position; positions outside the genome give the first or last. */
    public ChromosomeInfo getChromosomeFromGenomePosition(double genomePosition) {
        return chromosomes[chromosomeIndexAt(genomePosition)];
    }

    private int chromosomeIndexAt(double genomePosition) {
        for (int i = 0; i < chromosomes.length; i++) {
            // A position equal to a boundary belongs to the chromosome ending there, matching the
            // range boundaries[i] + 1 .. boundaries[i + 1]. With {0, 100, 150}, position 100 gives
            // 0, 100.5 gives 1, and anything at or below 0 gives 0.
            if (genomePosition <= boundaries[i + 1]) {
                return i;
            }
        }
        // Positions past the genome size fall to the last chromosome.
        return chromosomes.length - 1;
    }

    /**
     * The single position x of the named chromosome as a region; with chromName null, x is a
     * genome position.
     */
    public ChromosomeRegion<OrganismInfo> pointToRegion(String chromName, double x) {
        if (chromName == null) {
            int c = chromosomeIndexAt(x);
            // The position is relative to the chromosome found. For x outside the genome it lies
            // outside that chromosome too: at or below 0, or past its end.
            double pos = x - boundaries[c];
            return new ChromosomeRegion<>(this, c, pos, pos);
        }
        return new ChromosomeRegion<>(this, getChromosomeIndex(chromName), x, x);
    }

    /** x1..x2 of the named chromosome. */
    public ChromosomeRegion<OrganismInfo> rangeToRegion(String chromName, double x1, double x2) {
        return new ChromosomeRegion<>(this, getChromosomeIndex(chromName), x1, x2);
    }

    // ------------------------------------------------------------------ pseudo-autosomal regions

    /** The pseudo-autosomal regions of chrX and chrY (none when the build lists none). */
    public synchronized PARRegionData getPARRegionData() {
        // The regions are read once under the object's lock. An empty result is cached too, so an
        // absent file is not looked up again.
        if (parRegionData == null) {
            List<String> names = new ArrayList<>();
            List<ChromosomeRegion<OrganismInfo>> regions = new ArrayList<>();
            List<String[]> rows = readRows(resources, PAR_FILE);
            if (rows != null) {
                for (String[] row : rows) {
                    int c = getChromosomeIndex(row[0]);
                    // Rows naming a chromosome the organism lacks are skipped, for example chrY in
                    // a build that has none.
                    if (c >= 0) {
                        // The BED name column is optional. Rows without it are all named "PAR", so
                        // they cannot be paired by name.
                        names.add(row.length > 3 ? row[3] : "PAR");
                        // 0-based BED start to 1-based inclusive; the end stays as it is.
                        regions.add(new ChromosomeRegion<>(this, c, Integer.parseInt(row[1]) + 1, Integer.parseInt(row[2])));
                    }
                }
            }
            parRegionData = new PARRegionData(names, regions);
        }
        return parRegionData;
    }

    // ------------------------------------------------------------------ genes

    /** The gene loci: for each gene and chromosome, the extent of its overlapping transcripts, valued by gene symbol. */
    public ValuedGenome<String> genes() {
        return geneData().loci;
    }

    /** Upper-case gene symbol to the gene's loci. */
    public Map<String, Set<ChromosomeRegion>> geneRegionMap() {
        return geneData().lociBySymbol;
    }

    /** The gene symbols (as the gene file spells them). */
    public Set<String> getGeneNames() {
        // This is the key set of the internal map, not a copy. Removing from it removes the gene's
        // transcripts.
        return geneData().transcriptsByGene.keySet();
    }

    /** Symbols of the genes on the mitochondrial chromosome, whether or not the organism includes it. */
    public List<String> mitoGenes() {
        return geneData().mitoGenes;
    }

    /** Names of the gene's transcripts overlapping region, in gene-file order, each once. */
    public String[] getGeneTranscriptNames(String gene, ChromosomeRegion region) {
        // A transcript with several loci overlapping region is listed once.
        Set<String> result = new LinkedHashSet<>();
        for (Transcript t : geneData().transcriptsOf(gene)) {
            if (t.record.getRegion().overlaps(region)) {
                result.add(t.record.transcriptName);
            }
        }
        return result.toArray(new String[0]);
    }

    /** The gene's transcripts overlapping region. */
    public List<GeneTranscriptRecord> getGeneTranscriptRecords(String gene, ChromosomeRegion region) {
        List<GeneTranscriptRecord> result = new ArrayList<>();
        for (Transcript t : geneData().transcriptsOf(gene)) {
            if (t.record.getRegion().overlaps(region)) {
                result.add(t.record);
            }
        }
        return result;
    }

    /** The gene's transcript of that name (its first locus), null when the gene has none. */
    public GeneTranscriptRecord getTranscriptRecordOrNull(String gene, String transcript) {
        // The first match in gene-file order wins, which is the transcript's first locus.
        for (Transcript t : geneData().transcriptsOf(gene)) {
            if (t.record.transcriptName.equals(transcript)) {
                return t.record;
            }
        }
        return null;
    }

    /**
     * The exons of the gene's transcript at the locus overlapping region, each valued by the
     * transcript name; an IllegalArgumentException when the gene has no such transcript there.
     */
    public ValuedRegionList<String> getTranscriptExons(String gene, String transcript, ChromosomeRegion region) {
        for (Transcript t : geneData().transcriptsOf(gene)) {
            // region chooses among loci of the same transcript, for example one on chrX and one on
            // chrY.
            if (t.record.transcriptName.equals(transcript) && t.record.getRegion().overlaps(region)) {
                ValuedRegionListBuilder<String> b = new DefaultValuedRegionListBuilder<>(this, t.exonStarts.length);
                for (int i = 0; i < t.exonStarts.length; i++) {
                    b.add(ValuedRegions.create(this, t.chromosome, t.exonStarts[i], t.exonEnds[i], transcript));
                }
                // extract sorts the exons by region and returns them valued by the transcript
                // name.
                return b.extract();
            }
        }
        throw new IllegalArgumentException("No transcript " + transcript + " of gene " + gene + " at " + region);
    }

    /** The canonical transcripts of the genes. */
    public CanonicalGeneTranscriptData getGeneCanonicalTranscript() {
        return geneData().canonical;
    }

    /** The RefSeq transcripts (without version) matching an Ensembl transcript (without version). */
    public Collection<String> ensemblRefseqTranscriptMapping(String ensemblTranscript) {
        return geneData().ensemblToRefSeq.getOrDefault(ensemblTranscript, Collections.emptySet());
    }

    /** The gene annotations (GENE_ANNOTATION_FILE) by gene symbol. */
    public synchronized ExplicitAnnotationMap<String> getExternalAnnotationMap() {
        if (annotations == null) {
            List<String[]> rows = readRows(resources, GENE_ANNOTATION_FILE);
            // The first line is taken as the header. A missing or empty file gives a map with no
            // annotation columns.
            if (rows == null || rows.isEmpty()) {
                annotations = new ExplicitAnnotationMap<>(new String[0]);
            } else {
                String[] header = rows.get(0);
                annotations = new ExplicitAnnotationMap<>(Arrays.copyOfRange(header, 1, header.length));
                for (String[] row : rows.subList(1, rows.size())) {
                    Map<String, String> values = new LinkedHashMap<>();
                    // Both limits apply: fields beyond the header are ignored, and a short row
                    // simply lacks the later columns. Empty fields are left out.
                    for (int i = 1; i < row.length && i < header.length; i++) {
                        if (!row[i].isEmpty()) {
                            values.put(header[i], row[i]);
                        }
                    }
                    annotations.put(row[0], values);
                }
            }
        }
        return annotations;
    }

    /** Gene web pages by name (GENE_BASES_FILE), in file order; "default" is the default page. */
    public synchronized Map<String, String> getGeneBasesAsMap() {
        if (geneBases == null) {
            geneBases = readBases(GENE_BASES_FILE);
        }
        return geneBases;
    }

    /** Oncology gene web pages by name (ONCO_GENE_BASES_FILE), in file order. */
    public synchronized Map<String, String> getOncoGeneBasesAsMap() {
        if (oncoGeneBases == null) {
            oncoGeneBases = readBases(ONCO_GENE_BASES_FILE);
        }
        return oncoGeneBases;
    }

    /** Region browsers by name (REGION_BASES_FILE), in file order. */
    public synchronized Map<String, String> getRegionBasesAsMap() {
        if (regionBases == null) {
            regionBases = readBases(REGION_BASES_FILE);
        }
        return regionBases;
    }

    /** The default gene web page: the "default" entry, else the first, else "". */
    public String getDefaultGeneBase() {
        return defaultBase(getGeneBasesAsMap());
    }

    public String getDefaultOncoGeneBase() {
        return defaultBase(getOncoGeneBasesAsMap());
    }

    private static String defaultBase(Map<String, String> bases) {
        String d = bases.get("default");
        if (d != null) {
            return d;
        }
        // The map keeps file order, so "first" is the first name line of the file.
        return bases.isEmpty() ? "" : bases.values().iterator().next();
    }

    private Map<String, String> readBases(String file) {
        Map<String, String> result = new LinkedHashMap<>();
        List<String> lines = readLines(resources, file);
        if (lines != null) {
            for (String line : lines) {
                int eq = line.indexOf('=');
                // eq > 0 skips lines without '=' or with an empty name. Only the first '=' splits,
                // so a URL may contain more. A repeated name keeps its first position but takes
                // the later URL.
                if (eq > 0) {
                    result.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ gene data

    /** One transcript of the gene file. */
    private static final class Transcript {
        final GeneTranscriptRecord record;
        final int chromosome;
        final int[] exonStarts;
        final int[] exonEnds;

        Transcript(GeneTranscriptRecord record, int chromosome, int[] exonStarts, int[] exonEnds) {
            this.record = record;
            this.chromosome = chromosome;
            this.exonStarts = exonStarts;
            this.exonEnds = exonEnds;
        }
    }

    /** Everything read from the gene files, read on first use. */
    private static final class Genes {
        final Map<String, List<Transcript>> transcriptsByGene = new LinkedHashMap<>();
        final List<String> mitoGenes = new ArrayList<>();
        final Map<String, Set<ChromosomeRegion>> lociBySymbol = new HashMap<>();
        ValuedGenome<String> loci;
        CanonicalGeneTranscriptData canonical;
        final Map<String, Set<String>> ensemblToRefSeq = new HashMap<>();

        List<Transcript> transcriptsOf(String gene) {
            return transcriptsByGene.getOrDefault(gene, Collections.emptyList());
        }
    }

    /**
     * This uses the same lock as the other lazy getters. The gene files are read once, and the
     * result is cached even when the gene file is absent.
     */
    private synchronized Genes geneData() {
        if (genes == null) {
            genes = readGenes();
        }
        return genes;
    }

    private Genes readGenes() {
        Genes g = new Genes();
        List<String[]> rows = readRows(resources, REFSEQ_GENE_FILE);
        if (rows != null) {
            Set<String> mito = new LinkedHashSet<>();
            for (String[] row : rows) {
                String chrom = row[2];
                String gene = row[12];
                // Mitochondrial genes are collected before the chromosome check, so they are
                // listed even when chrM was left out of the organism.
                if (chrom.equalsIgnoreCase("chrM") || chrom.equalsIgnoreCase("chrMT")) {
                    mito.add(gene);
                }
                int c = getChromosomeIndex(chrom);
                if (c < 0) {
                    continue;
                }
                int[] exonStarts = ints(row[9]);
                int[] exonEnds = ints(row[10]);
                for (int i = 0; i < exonStarts.length; i++) {
                    // Exon starts become 1-based inclusive. Exon ends, like txEnd, need no change.
                    exonStarts[i] += 1;
                }
                ChromosomeRegion<OrganismInfo> region = new ChromosomeRegion<>(this, c, Integer.parseInt(row[4]) + 1, Integer.parseInt(row[5]));
                // A strand other than "+" or "-" gives 0.
                byte direction = (byte) ("+".equals(row[3]) ? 1 : "-".equals(row[3]) ? -1 : 0);
                GeneTranscriptRecord record = new GeneTranscriptRecord(gene, row[1], region, direction);
                g.transcriptsByGene.computeIfAbsent(gene, k -> new ArrayList<>()).add(new Transcript(record, c, exonStarts, exonEnds));
            }
            g.mitoGenes.addAll(mito);
        }
        // Loci: the transcripts of a gene on a chromosome, merged where they overlap.
        ValuedRegionListBuilder<String> loci = new DefaultValuedRegionListBuilder<>(this);
        for (Map.Entry<String, List<Transcript>> e : g.transcriptsByGene.entrySet()) {
            List<ChromosomeRegion<OrganismInfo>> extents = new ArrayList<>();
            for (Transcript t : e.getValue()) {
                extents.add(t.record.getRegion());
            }
            // Sorting puts each gene's overlapping extents next to each other, so merging only
            // ever compares with the last kept one. For example, 100..500, 300..800 and 1000..1200
            // give loci 100..800 and 1000..1200.
            extents.sort(ChromosomeRegion::compareTo);
            ChromosomeRegion<OrganismInfo> current = null;
            for (ChromosomeRegion<OrganismInfo> r : extents) {
                if (current != null && current.overlaps(r)) {
                    // The merged locus keeps the earlier start and takes the larger end, because a
                    // later extent can lie wholly inside it.
                    current = new ChromosomeRegion<>(this, r.chromosome(), current.start(), Math.max(current.end(), r.end()));
                } else {
                    if (current != null) {
                        addLocus(g, loci, e.getKey(), current);
                    }
                    current = r;
                }
            }
            if (current != null) {
                addLocus(g, loci, e.getKey(), current);
            }
        }
        // extract sorts the loci of all genes together.
        g.loci = new ValuedGenome<>(this, loci.extract());

        Map<String, List<String>> canonical = new HashMap<>();
        List<String[]> canonRows = readRows(resources, CANONICAL_TRANSCRIPT_FILE);
        if (canonRows != null) {
            for (String[] row : canonRows) {
                // Several lines for one gene add up to several canonical transcripts. Versions are
                // cut, so "ABC.3" is stored as "ABC".
                canonical.computeIfAbsent(row[0], k -> new ArrayList<>()).add(withoutVersion(row[1]));
            }
        }
        g.canonical = new CanonicalGeneTranscriptData(canonical);

        List<String[]> mapRows = readRows(resources, ENSEMBL_REFSEQ_FILE);
        if (mapRows != null) {
            for (String[] row : mapRows) {
                // Both sides lose their version, so lookups must use the unversioned Ensembl name.
                // The set drops pairs that repeat once versions are gone.
                g.ensemblToRefSeq.computeIfAbsent(withoutVersion(row[0]), k -> new LinkedHashSet<>()).add(withoutVersion(row[1]));
            }
        }
        return g;
    }

    private static void addLocus(Genes g, ValuedRegionListBuilder<String> loci, String gene, ChromosomeRegion<OrganismInfo> locus) {
        loci.add(ValuedRegions.create(locus, gene));
        // Keyed by the upper-case symbol. Callers must upper-case a symbol to find it.
        g.lociBySymbol.computeIfAbsent(gene.toUpperCase(), k -> new LinkedHashSet<>()).add(locus);
    }

    private static String withoutVersion(String transcript) {
        int dot = transcript.indexOf('.');
        // The cut is at the first dot; a name without a dot is kept whole.
        return dot < 0 ? transcript : transcript.substring(0, dot);
    }

    /** "10,20,30," -> {10, 20, 30}. */
    private static int[] ints(String commaList) {
        // split drops trailing empty parts, so UCSC's trailing comma adds no value. An empty inner
        // part is skipped, so "10,,20" gives {10, 20}.
        String[] parts = commaList.split(",");
        List<Integer> values = new ArrayList<>();
        for (String p : parts) {
            if (!p.isEmpty()) {
                values.add(Integer.parseInt(p));
            }
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    // ------------------------------------------------------------------ reading

    /** The lines of a build file, without blank and '#' comment lines; null when there is no such file. */
    private static List<String> readLines(Function<String, InputStream> resources, String file) {
        InputStream in = resources.apply(file);
        if (in == null) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        // The stream is closed on every path, including a read error.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // A line is a comment only when '#' is its first character; an indented "#" line
                // is kept. Lines of only whitespace are dropped.
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    lines.add(line);
                }
            }
        } catch (IOException exc) {
            throw new UncheckedIOException("Reading " + file, exc);
        }
        return lines;
    }

    /** The tab-separated fields of each line of a build file; null when there is no such file. */
    private static List<String[]> readRows(Function<String, InputStream> resources, String file) {
        List<String> lines = readLines(resources, file);
        if (lines == null) {
            return null;
        }
        List<String[]> rows = new ArrayList<>(lines.size());
        for (String line : lines) {
            // The limit -1 keeps trailing empty fields, so columns keep their positions. For
            // example, "a\t\t" gives three fields.
            rows.add(line.split("\t", -1));
        }
        return rows;
    }
}
