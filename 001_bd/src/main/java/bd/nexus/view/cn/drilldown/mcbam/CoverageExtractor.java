package bd.nexus.view.cn.drilldown.mcbam;

/**
 * A reusable calculator of minimum coverage for given query regions.
 * <p>
 * Thread-safe.
 */
class CoverageExtractor {

    /**
     * With null arrays every query finds no profile and so gets a zero-coverage result.
     */
    static final CoverageExtractor EMPTY_EXTRACTOR = new CoverageExtractor(null, null);

    /**
     * Maps skipped chromosomes to -1.
     */
    private final int[] chromIndexToRefIndex;
    /**
     * If an input query is not overlapped by any profiles, then it could not have been overlapped by the BAM file, so
     * the minimum coverage is necessarily zero.
     */
    private final IntervalProfile[] intervalProfiles;


    /**
     * Creates a calculator from intervals that are:
     * <ul>
     *   <li>already matched to the BAM file</li>
     *   <li>sorted numerically by BAM file reference-index and sequence-start</li>
     *   <li>mutually exclusive</li>
     * </ul>
     */
    CoverageExtractor(int[] chromIndexToRefIndex, IntervalProfile[] intervalProfiles) {
        this.chromIndexToRefIndex = chromIndexToRefIndex;
        this.intervalProfiles = intervalProfiles;
    }

    MinCovResult calculateCoverage(MinCovQuery inputQuery) {
        IntervalProfile intervalProfile = findIntervalProfileForInputQuery(inputQuery);
        return ( (intervalProfile == null) ?
                 IntervalProfile.createZeroCoverageResult(inputQuery) :
                 intervalProfile.calculateCoverageResult(inputQuery) );
    }


    private IntervalProfile findIntervalProfileForInputQuery(MinCovQuery inputQuery) {

        // Find a matching profile.  Use binary search, since profiles should be non-overlapping and sorted by start
        //   position.
        IntervalProfile intervalProfile = null;
        if (chromIndexToRefIndex != null && intervalProfiles != null) {
            // The query's chromosome index must be within the mapping array; -1 means the
            // chromosome is absent from the BAM file.
            int queryRefIndex = chromIndexToRefIndex[inputQuery.getChromosomeIndex()];
            if (queryRefIndex != -1) {
                int queryRegionStart = inputQuery.getRegionStart();
                int queryRegionEnd   = inputQuery.getRegionEnd();
                int searchStart = 0;
                int searchEnd = intervalProfiles.length;
                // Binary search is valid only because the profiles are sorted and disjoint, so at
                // most one can overlap the query.
                while (intervalProfile == null && searchStart < searchEnd) {
                    int searchMiddle = (searchStart + searchEnd) / 2;
                    IntervalProfile candidateProfile = intervalProfiles[searchMiddle];
                    IntervalProfile.Situation situation =
                            candidateProfile.situationRelativeTo(queryRefIndex, queryRegionStart, queryRegionEnd);
                    // If the region overlaps the profile, we have a match; otherwise narrow the search to the side
                    //   the profile lies on.
                    switch (situation) {
                        case OVERLAPS:
                            intervalProfile = candidateProfile;
                            break;
                        // A profile after the query bounds the upper end; one before it moves the
                        // lower end past the middle.
                        case DOWNSTREAM:
                            searchEnd = searchMiddle;
                            break;
                        case UPSTREAM:
                            searchStart = searchMiddle + 1;
                            break;
                        default:
                            throw new IllegalArgumentException(
                                    "Unrecognized interval-profile situation (" + situation + ")");
                    }
                }
            }
        }
        return intervalProfile;
    }
}
