package bd.nexus.view.cn.drilldown.parentalanalysis;

/**
 * A single BAF probe with its start:end position and homozygosity, ordered by start, then end.
 */
class LinkedBafProbe implements Comparable<LinkedBafProbe> {
    enum Homozygosity {
        NONE, A, B;
    }

    private int start;
    private int end;
    private Homozygosity homozygosity;

    LinkedBafProbe(int start, int end, Homozygosity homozygosity) {
        this.start = start;
        this.end = end;
        this.homozygosity = homozygosity;
    }

    @Override
    public int compareTo(LinkedBafProbe other) {
        // Subtraction could overflow for positions far apart in sign, but it is fine for
        // non-negative genome coordinates.
        int cmp = start - other.start;
        if (cmp == 0) {
            cmp = end - other.end;
        }
        return cmp;
    }

    Homozygosity getHomozygosity() {
        return homozygosity;
    }
}
