package bd.nexus.view.cn.drilldown.mcbam;

/**
 * Contains an array of read (alignment) depths for a query interval.
 */
class IntervalProfile {

    enum Situation { UPSTREAM, OVERLAPS, DOWNSTREAM }

    private final int intervalRefIndex;
    private final int intervalStart;
    private final int intervalEnd;

    private final int[] readDepthByNucleotidePosition;

    /**
     * Links profiles in sorted order so a pass over the reads can walk forward without searching.
     */
    IntervalProfile nextIntervalProfile = null;


    IntervalProfile(int intervalRefIndex, int intervalStart, int intervalEnd) {
        this.intervalRefIndex = intervalRefIndex;
        this.intervalStart    = intervalStart;
        this.intervalEnd      = intervalEnd;
        // Bounds are inclusive: an interval 100..109 holds 10 depth slots.
        this.readDepthByNucleotidePosition = new int[intervalEnd - intervalStart + 1];
    }

    /**
     * Situation of the interval relative to an origin.
     *
     * @return
     *   UPSTREAM, if the interval is on an earlier chromosome, or is on the same chromosome and ends before the
     *             origin's start
     *   OVERLAPS
     *   DOWNSTREAM, if the interval is on a later chromosome, or is on the same chromosome and starts after the
     *               origin's end
     */
    Situation situationRelativeTo(int originRefIndex, int originStart, int originEnd) {
        Situation situation;
        if (intervalRefIndex < originRefIndex) {
            situation = Situation.UPSTREAM;
        } else if (intervalRefIndex > originRefIndex) {
            situation = Situation.DOWNSTREAM;
        } else if (intervalEnd < originStart) {
            situation = Situation.UPSTREAM;
        } else if (intervalStart > originEnd) {
            situation = Situation.DOWNSTREAM;
        } else {
            situation = Situation.OVERLAPS;
        }
        return situation;
    }

    /**
     * Depth is counted only for overlapping reads; the situation is returned so the caller can
     * move along the chain.
     */
    Situation count(int readRefIndex, int readStart, int readEnd) {
        Situation situation = situationRelativeTo(readRefIndex, readStart, readEnd);
        if (situation == Situation.OVERLAPS) {
            incrementCounts(readStart, readEnd);
        }
        return situation;
    }

    private void incrementCounts(int readStart, int readEnd) {
        // Clips the read to the interval: read 95..104 on interval 100..109 increments slots 0..4.
        int nucPosStart = Math.max(readStart - intervalStart, 0);
        int nucPosEnd   = Math.min(readEnd - intervalStart, readDepthByNucleotidePosition.length - 1);
        for (int nucPos = nucPosStart; nucPos <= nucPosEnd; nucPos++) {
            readDepthByNucleotidePosition[nucPos]++;
        }
    }


    /**
     * If the input query is not overlapped by any interval profiles, then it could not have been overlapped by
     * the BAM file, so the minimum coverage is necessarily zero.
     */
    static MinCovResult createZeroCoverageResult(MinCovQuery inputQuery) {
        int inputQueryLength = inputQuery.getRegionEnd() - inputQuery.getRegionStart() + 1;
        int[] depthThresholds = inputQuery.getDepthThresholds();
        int[] depthThresholdCounts = new int[depthThresholds.length];
        for (int dt = 0; dt < depthThresholds.length; dt++) {
            // With zero depth everywhere, every position is below any positive threshold, so a
            // query 10..19 counts 10 for each threshold above 0.
            depthThresholdCounts[dt] = (depthThresholds[dt] > 0 ? inputQueryLength : 0);
        }
        return new MinCovResult(0, depthThresholdCounts);
    }

    MinCovResult calculateCoverageResult(MinCovQuery inputQuery) {
        int queryStart = inputQuery.getRegionStart();
        int queryEnd   = inputQuery.getRegionEnd();
        // A query must lie wholly inside one profile; one that only partly overlaps throws instead
        // of being computed.
        if (queryStart < intervalStart || queryEnd > intervalEnd) {
            String msg = "Query (" + queryStart + "-" + queryEnd + ") is not fully contained by interval profile ("
                       + intervalStart + '-' + intervalEnd + ')';
            throw new IllegalStateException(msg);
        }

        int nucPosStart = queryStart - intervalStart;
        int nucPosEnd   = queryEnd   - intervalStart;

        int minimumReadDepth = readDepthByNucleotidePosition[nucPosStart];

        int[] depthThresholds = inputQuery.getDepthThresholds();
        int[] depthThresholdCounts = new int[depthThresholds.length];

        for (int nucPos = nucPosStart; nucPos <= nucPosEnd; nucPos++) {
            int readDepth = readDepthByNucleotidePosition[nucPos];
            if (minimumReadDepth > readDepth) {
                minimumReadDepth = readDepth;
            }
            for (int dt = 0; dt < depthThresholds.length; dt++) {
                // Counts positions strictly below each threshold: depths 3,5,7 against threshold 5
                // count 1.
                if (readDepth < depthThresholds[dt]) {
                    depthThresholdCounts[dt]++;
                }
            }
        }
        return new MinCovResult(minimumReadDepth, depthThresholdCounts);
    }
}
