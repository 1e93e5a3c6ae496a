package legacy.bd.cgh;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.DataCheckException;

/**
 * A span of one chromosome of an organism: the chromosome's index in
 * {@link OrganismInfo#chromosomes()} and 1-based inclusive start and end positions (fractional
 * positions are allowed, as views produce them).
 * <p>
 * Regions order by chromosome index, then start, then end; they are equal when organism,
 * chromosome and both positions are.
 */
public class ChromosomeRegion<O extends OrganismInfo> implements Comparable<ChromosomeRegion> {

    /** Grouped integer format for positions, e.g. "1,234,567"; one instance per thread. */
    public static final ThreadLocal<NumberFormat> nf = ThreadLocal.withInitial(() -> {
        // NumberFormat is not safe for concurrent use, hence the ThreadLocal. Locale.US fixes the
        // comma grouping whatever the default locale is.
        NumberFormat f = NumberFormat.getIntegerInstance(Locale.US);
        f.setGroupingUsed(true);
        return f;
    });

    /** "chr1:1,000-2,000", "1:1000-2000" (commas optional). */
    private static final Pattern COORDS = Pattern.compile("\\s*([^:\\s]+)\\s*:\\s*([0-9][0-9,]*)\\s*-\\s*([0-9][0-9,]*)\\s*");
    /** "chr5q27", "chr1p36.33-p36.31", "chr1p", "chr5q21q23", "chr7" (a whole chromosome). */
    private static final Pattern BANDS = Pattern.compile("\\s*chr([0-9]+|[XYM]|MT)([pq][0-9.]*)?(?:\\s*-?\\s*([pq][0-9.]*))?\\s*", Pattern.CASE_INSENSITIVE);

    private final O organism;
    private final int chromosome;
    private final double start;
    private final double end;

    public ChromosomeRegion(O organism, int chromosome, double start, double end) {
        this.organism = organism;
        this.chromosome = chromosome;
        this.start = start;
        this.end = end;
    }

    public O getOrganism() {
        return organism;
    }

    public int chromosome() {
        return chromosome;
    }

    public double start() {
        return start;
    }

    public double end() {
        return end;
    }

    /** end - start. */
    public double length() {
        // Both ends are inclusive, yet this is end - start: region 1000-2000 has length 1000
        // although it covers 1001 positions.
        return end - start;
    }

    /** end - start, as {@link #length()}. */
    public double width() {
        return end - start;
    }

    /** The centre, (start + end) / 2. */
    public double midpoint() {
        return (start + end) / 2;
    }

    /** True when the position of the chromosome with that index lies in this region. */
    public boolean containsPoint(int chromosome, double position) {
        // Both ends are inclusive. Only the chromosome index is compared, not the organism.
        return this.chromosome == chromosome && position >= start && position <= end;
    }

    public String chromName() {
        // Needs a non-null organism and an index inside its chromosome array.
        return organism.chromosomes()[chromosome].name;
    }

    /** The name of this region's chromosome index in the given organism. */
    public String chromName(OrganismInfo org) {
        return chromName(org, chromosome);
    }

    public ChromosomeInfo getChromInfo() {
        return organism.chromosomes()[chromosome];
    }

    public boolean overlaps(ChromosomeRegion other) {
        // Inclusive ends, so 100-200 and 200-300 overlap. Regions of other organisms with the same
        // index are treated alike.
        return chromosome == other.chromosome && other.start <= end && other.end >= start;
    }

    public boolean contains(ChromosomeRegion other) {
        return chromosome == other.chromosome && other.start >= start && other.end <= end;
    }

    /**
     * True for a region on chrX or chrY that is not inside one of the organism's pseudo-autosomal
     * regions.
     */
    public boolean isWithinNonParChrXY() {
        String name = chromName();
        // The name must match exactly, so a chromosome named without "chr" never counts here.
        return (name.equals("chrX") || name.equals("chrY"))
                && !organism.getPARRegionData().isPARRegion(name, start, end);
    }

    /** "chr1:1,000,000-2,000,000": the chromosome name and both positions in full. */
    public String getUnMaskedDisplayString() {
        NumberFormat f = nf.get();
        // Positions are rounded to whole numbers: start 1000.5 prints as "1,001".
        return chromName() + ":" + f.format(Math.round(start)) + "-" + f.format(Math.round(end));
    }

    @Override
    public String toString() {
        return getUnMaskedDisplayString();
    }

    @Override
    public int compareTo(ChromosomeRegion o) {
        // The organism is not compared, so regions of different organisms with the same index and
        // positions compare as 0 though they are not equal.
        int c = Integer.compare(chromosome, o.chromosome);
        if (c == 0) {
            c = Double.compare(start, o.start);
        }
        if (c == 0) {
            c = Double.compare(end, o.end);
        }
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChromosomeRegion)) {
            return false;
        }
        ChromosomeRegion<?> r = (ChromosomeRegion<?>) o;
        return chromosome == r.chromosome && start == r.start && end == r.end
                && (organism == null ? r.organism == null : organism.equals(r.organism));
    }

    @Override
    public int hashCode() {
        long s = Double.doubleToLongBits(start);
        long e = Double.doubleToLongBits(end);
        // The organism is left out of the hash; equal regions still hash alike since equals needs
        // the same positions.
        return ((chromosome * 31 + (int) (s ^ (s >>> 32))) * 31) + (int) (e ^ (e >>> 32));
    }

    // ------------------------------------------------------------------ statics

    /** Orders by chromosome, then start only. */
    public static int compareByStarts(ChromosomeRegion a, ChromosomeRegion b) {
        int c = Integer.compare(a.chromosome, b.chromosome);
        // Regions with the same start compare as 0 whatever their ends.
        return c != 0 ? c : Double.compare(a.start, b.start);
    }

    public static int chromCount(OrganismInfo org) {
        return org.chromosomes().length;
    }

    public static String chromName(OrganismInfo org, int chromosome) {
        return org.chromosomes()[chromosome].name;
    }

    public static ChromosomeInfo getInfo(OrganismInfo org, int chromosome) {
        return org.chromosomes()[chromosome];
    }

    /** A region of the chromosome with start and end clipped to the chromosome's extent. */
    public static ChromosomeRegion<OrganismInfo> createWithinChromosome(OrganismInfo org, int chromosome, double start, double end) {
        ChromosomeInfo info = org.chromosomes()[chromosome];
        // Clips to the chromosome extent, e.g. start 0 becomes 1. It does not check that start
        // stays at or below end.
        return new ChromosomeRegion<>(org, chromosome, Math.max(start, info.minStart), Math.min(end, info.maxEnd));
    }

    /** A region of the named chromosome; an unknown name is a {@link DataCheckException}. */
    public static ChromosomeRegion<OrganismInfo> create(OrganismInfo org, String chromName, double start, double end) {
        if (!org.isValidChromosomeName(chromName)) {
            throw new DataCheckException("Unknown chromosome " + chromName + " for " + org.name());
        }
        // Positions are taken as given, neither clipped nor checked for order.
        return new ChromosomeRegion<>(org, org.getChromosomeIndex(chromName), start, end);
    }

    /**
     * Parses region text of the organism created last ({@link OrganismInfo#current()}), as
     * {@link #create(OrganismInfo, String)} does; the older single-organism views use it.
     */
    public static ChromosomeRegion<OrganismInfo> create(String text) {
        return create(OrganismInfo.current(), text);
    }

    /**
     * Parses a region string of the organism: "chr1:1,000-2,000" (or "1:1000-2000"), or a
     * cytoband region, always with the "chr" prefix: a whole chromosome ("chr7"), an arm ("chr1p"), a band ("chr5q27", which
     * takes in its sub-bands q27.1, q27.2 ...) or a band range ("chr1p36.33-p36.31").
     * Returns null for text that is none of these or lies outside the chromosome.
     */
    public static ChromosomeRegion<OrganismInfo> create(OrganismInfo org, String text) {
        return create(org, text, true);
    }

    /**
     * As {@link #create(OrganismInfo, String)}; cytoband forms are accepted only when allowBands
     * is set, otherwise only "chromosome:start-end".
     */
    public static ChromosomeRegion<OrganismInfo> create(OrganismInfo org, String text, boolean allowBands) {
        if (text == null) {
            return null;
        }
        // Coordinates are tried first. "chr7" has no colon, so it fails here and is parsed as a
        // band form.
        Matcher m = COORDS.matcher(text);
        if (m.matches()) {
            int chr = chromIndex(org, m.group(1));
            if (chr < 0) {
                return null;
            }
            long s;
            long e;
            try {
                // The pattern allows only digits and commas, so parsing fails only on numbers too
                // large for a long.
                s = Long.parseLong(m.group(2).replace(",", ""));
                e = Long.parseLong(m.group(3).replace(",", ""));
            } catch (NumberFormatException exc) {
                return null;
            }
            ChromosomeInfo info = org.chromosomes()[chr];
            // Out-of-range or reversed coordinates give null instead of being clipped:
            // "chr1:0-100" fails because minStart is 1.
            if (s > e || s < info.minStart || e > info.maxEnd) {
                return null;
            }
            return new ChromosomeRegion<>(org, chr, s, e);
        }
        if (!allowBands) {
            return null;
        }
        Matcher b = BANDS.matcher(text);
        if (!b.matches()) {
            return null;
        }
        int chr = chromIndex(org, b.group(1));
        if (chr < 0) {
            return null;
        }
        ChromosomeInfo info = org.chromosomes()[chr];
        // No arm or band given: the whole chromosome.
        if (b.group(2) == null) {
            return new ChromosomeRegion<>(org, chr, info.minStart, info.maxEnd);
        }
        // Band names are stored in lower case ("p36.33"), but the pattern ignores case, so
        // "chr1P36" must be lowered first.
        double[] first = bandSpan(info, b.group(2).toLowerCase());
        double[] last = b.group(3) == null ? first : bandSpan(info, b.group(3).toLowerCase());
        if (first == null || last == null) {
            return null;
        }
        // Taking min and max lets a reversed range such as "q23-q21" give the same span as
        // "q21-q23".
        double s = Math.min(first[0], last[0]);
        double e = Math.max(first[1], last[1]);
        return new ChromosomeRegion<>(org, chr, s, e);
    }

    /**
     * Extent of the bands named by prefix: "q27" takes q27, q27.1, q27.2 ...; "p" the whole arm;
     * null when no band matches.
     */
    private static double[] bandSpan(ChromosomeInfo info, String band) {
        double s = Double.NaN;
        double e = Double.NaN;
        // Bands are in position order, so the first match fixes the start and the last match the
        // end.
        for (ChromosomeInfo.Band b : info.bands) {
            // An arm ("q") or region ("q2") takes all its bands; a band takes its sub-bands
            // ("q27" takes q27.1, "p36.1" takes p36.11).
            boolean match = b.name.equals(band)
                    || (b.name.startsWith(band) && (band.length() <= 2 || band.contains(".")
                    || b.name.charAt(band.length()) == '.'));
            if (match) {
                if (Double.isNaN(s)) {
                    s = b.start;
                }
                e = b.end;
            }
        }
        // A NaN start means no band matched.
        return Double.isNaN(s) ? null : new double[]{s, e};
    }

    /** Index of a chromosome written with or without "chr" ("chr1", "1", "X", "chrx"), -1 if none. */
    private static int chromIndex(OrganismInfo org, String name) {
        // The "chr" prefix is matched ignoring case, so "chrx", "X" and "chrX" all find chrX.
        String shortName = name.regionMatches(true, 0, "chr", 0, 3) ? name.substring(3) : name;
        ChromosomeInfo[] chroms = org.chromosomes();
        for (int i = 0; i < chroms.length; i++) {
            if (chroms[i].shortName().equalsIgnoreCase(shortName)) {
                return i;
            }
        }
        return -1;
    }
}
