package bd.nexus.view.cn.drilldown.seqvar.predconseq;

import bd.dbentities.io.iae.gson.IAECosmic;

import java.util.Comparator;
import java.util.Objects;

public class CosmicLabel implements Comparable<CosmicLabel> {
    final static int UNDEFINED = -1;
    private final int nRecords;
    private final long maxSampleCount;
    private final long maxStudies;
    private final boolean isAlleleSpecific;
    public final String text;

    /**
     * The text shows the first positive count among samples, studies and records. For example, (5,
     * 0, 2, false) gives "5 samples", and (3, -1, 0, false) gives "3 records".
     */
    CosmicLabel(int nRecords, long maxSampleCount, long maxStudies, boolean isAlleleSpecific) {
        this.nRecords = nRecords;
        this.maxSampleCount = maxSampleCount;
        this.maxStudies = maxStudies;
        this.isAlleleSpecific = isAlleleSpecific;
        if (maxSampleCount > 0) {
            text = maxSampleCount + " samples";
        } else if (maxStudies > 0) {
            text = maxStudies + " studies";
        } else {
            text = nRecords + " records";
        }
    }

    public boolean isColored() {
        return nRecords > 0;
    }

    public boolean isBold() {
        return isAlleleSpecific;
    }


    /**
     * Compare two COSMIC records according to descending numbers of samples, then studies, then allele
     * specificity.  Missing sample counts are treated as {@link #UNDEFINED} and sort last.
     */
    public static final Comparator<IAECosmic> RECORD_COMPARATOR = new Comparator<IAECosmic>() {
        @Override
        public int compare(IAECosmic o1, IAECosmic o2) {
            int cmp = 0;
            // Sample counts are compared only when at least one is present. A missing count
            // becomes -1, so it sorts after any present count, including 0.
            if (o1.getSampleCount() != null || o2.getSampleCount() != null) {
                long sc1 = o1.getSampleCount() == null ? UNDEFINED : o1.getSampleCount();
                long sc2 = o2.getSampleCount() == null ? UNDEFINED : o2.getSampleCount();
                cmp = Long.compare(sc1, sc2);
            }
            if (cmp == 0) {
                // getStudies() must not return null, or this line throws.
                cmp = Long.compare(o1.getStudies().size(), o2.getStudies().size());
            }
            if (cmp == 0) {
                // the allele-specific flag may be null, which counts as false
                int as1 = o1.getIsAlleleSpecific() != null && o1.getIsAlleleSpecific() ? 1 : 0;
                int as2 = o2.getIsAlleleSpecific() != null && o2.getIsAlleleSpecific() ? 1 : 0;
                cmp = as1 - as2;
            }
            // The result is negated so that sorting gives the most samples, studies and
            // allele-specific records first.
            return -cmp;
        }
    };


    /**
     * Compare two labels according to maximum numbers of samples, then studies, records and allele
     * specificity.  Missing values are coded as {@link #UNDEFINED} and considered below all other values.
     */
    @Override
    public int compareTo(CosmicLabel other) {
        int cmp = 0;
        // When both sample counts are UNDEFINED, the comparison moves on to studies.
        if (this.maxSampleCount != UNDEFINED || other.maxSampleCount != UNDEFINED) {
            cmp = Long.compare(this.maxSampleCount, other.maxSampleCount);
        }
        if (cmp == 0) {
            cmp = Long.compare(this.maxStudies, other.maxStudies);
        }
        if (cmp == 0) {
            cmp = this.nRecords - other.nRecords;
        }
        if (cmp == 0) {
            cmp = (this.isAlleleSpecific ? 1 : 0) - (other.isAlleleSpecific ? 1 : 0);
        }
        return cmp;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CosmicLabel) {
            CosmicLabel other = (CosmicLabel) obj;
            // Equality matches compareTo, so labels with the same counts are equal even if their
            // text differs.
            return this.compareTo(other) == 0;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(nRecords, maxSampleCount, maxStudies, isAlleleSpecific);
    }

}
