package legacy.bd.cgh.model;

import java.util.Comparator;

/**
 * One chromosome of an organism build: its name ("chr1", "chrX"), its extent in 1-based inclusive
 * positions (minStart is 1, maxEnd the chromosome length) and its cytobands in position order.
 */
public class ChromosomeInfo {

    /**
     * Orders chromosome names naturally: numbered chromosomes by number (chr2 before chr10), then
     * the lettered ones X, Y, M, then anything else by name.
     */
    public static final Comparator<ChromosomeInfo> chromComparator = (a, b) -> compareNames(a.name, b.name);

    public final String name;
    public final int size;
    public final int minStart;
    public final int maxEnd;
    public final Band[] bands;

    /**
     * A cytoband: name without the chromosome ("p36.33"), 1-based inclusive extent and stain type,
     * one of the TYPE_ constants.
     */
    public static class Band {
        public static final int TYPE_GNEG = 0;
        public static final int TYPE_GPOS25 = 1;
        public static final int TYPE_GPOS50 = 2;
        public static final int TYPE_GPOS75 = 3;
        public static final int TYPE_GPOS100 = 4;
        public static final int TYPE_ACEN = 5;
        public static final int TYPE_GVAR = 6;
        public static final int TYPE_STALK = 7;

        public final String name;
        public final int start;
        public final int end;
        public final int type;

        public Band(String name, int start, int end, int type) {
            this.name = name;
            this.start = start;
            this.end = end;
            this.type = type;
        }

        /** The type for a UCSC gieStain value ("gneg", "gpos50", "acen", ...). */
        public static int typeOf(String gieStain) {
            // A null stain throws NullPointerException in the switch.
            switch (gieStain) {
                case "gpos25":
                    return TYPE_GPOS25;
                case "gpos50":
                    return TYPE_GPOS50;
                case "gpos75":
                    return TYPE_GPOS75;
                case "gpos100":
                // A bare "gpos" counts as gpos100.
                case "gpos":
                    return TYPE_GPOS100;
                case "acen":
                    return TYPE_ACEN;
                case "gvar":
                    return TYPE_GVAR;
                case "stalk":
                    return TYPE_STALK;
                default:
                    // "gneg" and any unknown stain end up here.
                    return TYPE_GNEG;
            }
        }

        public boolean isPArm() {
            // The arm is read from the name alone: only names starting with "p" count as p arm.
            return name.startsWith("p");
        }
    }

    public ChromosomeInfo(String name, int size, Band[] bands) {
        this.name = name;
        this.size = size;
        // minStart is always 1 and maxEnd always the size.
        this.minStart = 1;
        this.maxEnd = size;
        this.bands = bands;
    }

    /** The name without its "chr" prefix: "1", "X". */
    public String shortName() {
        return name.regionMatches(true, 0, "chr", 0, 3) ? name.substring(3) : name;
    }

    public boolean isXorY() {
        String s = shortName();
        return s.equalsIgnoreCase("X") || s.equalsIgnoreCase("Y");
    }

    public boolean isMito() {
        String s = shortName();
        return s.equalsIgnoreCase("M") || s.equalsIgnoreCase("MT");
    }

    public boolean isAutosome() {
        return !isXorY() && !isMito();
    }

    /** Acrocentric chromosomes carry stalk bands on their short arm (13, 14, 15, 21, 22 in human). */
    public boolean isAcrocentric() {
        // Detected only from stalk bands, so a chromosome without bands is never acrocentric.
        for (Band b : bands) {
            if (b.type == Band.TYPE_STALK) {
                return true;
            }
        }
        return false;
    }

    /**
     * The position between the p and q arms (the end of the last p band), or NaN when the
     * chromosome has no bands of both arms.
     */
    public double centromereLocation() {
        int lastP = -1;
        for (int i = 0; i < bands.length; i++) {
            if (bands[i].isPArm()) {
                lastP = i;
            }
        }
        // NaN when there are no p bands or when p bands come last. This relies on bands being in
        // position order.
        if (lastP < 0 || lastP == bands.length - 1) {
            return Double.NaN;
        }
        // Halfway to the first q position: a last p band ending at 125000000 gives 125000000.5.
        return bands[lastP].end + 0.5;
    }

    /** Index of the band holding position; positions outside the bands get the nearest band. */
    private int bandIndex(double position) {
        int lo = 0;
        int hi = bands.length - 1;
        // Finds the first band whose end is at or past position. A position in a gap between bands
        // gets the band after it, and a position past the last band gets the last band.
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (bands[mid].end < position) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /** The name of the band holding position ("q21.3"), "" when there are no bands. */
    public String getBandName(double position) {
        if (bands.length == 0) {
            return "";
        }
        return bands[bandIndex(position)].name;
    }

    /**
     * The cytoband text of a span: "1p36.33" for one band, "1p36.33p36.32" for a span over several.
     */
    public String getCytoband(double start, double end) {
        String first = getBandName(start);
        String last = getBandName(end);
        // Uses the short name, so there is no "chr". Without bands the result is the short name
        // alone, e.g. "1".
        return shortName() + (first.equals(last) ? first : first + last);
    }

    @Override
    public String toString() {
        return name;
    }

    /** Natural order of chromosome names, see {@link #chromComparator}. */
    public static int compareNames(String a, String b) {
        String sa = a.regionMatches(true, 0, "chr", 0, 3) ? a.substring(3) : a;
        String sb = b.regionMatches(true, 0, "chr", 0, 3) ? b.substring(3) : b;
        int ra = rank(sa);
        int rb = rank(sb);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        // Names of equal rank, such as "1" and "01" or names of unranked chromosomes, fall back to
        // case-insensitive text order.
        return sa.compareToIgnoreCase(sb);
    }

    private static int rank(String shortName) {
        // Under 9 digits the number stays below 1_000_000_000, so every numbered chromosome sorts
        // before X, Y and M. Longer digit strings rank with the unknown names.
        if (!shortName.isEmpty() && shortName.chars().allMatch(Character::isDigit) && shortName.length() < 9) {
            return Integer.parseInt(shortName);
        }
        switch (shortName.toUpperCase()) {
            case "X":
                return 1_000_000_000;
            case "Y":
                return 1_000_000_001;
            case "M":
            case "MT":
                return 1_000_000_002;
            default:
                return Integer.MAX_VALUE;
        }
    }
}
