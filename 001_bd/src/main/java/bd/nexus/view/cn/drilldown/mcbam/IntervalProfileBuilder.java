package bd.nexus.view.cn.drilldown.mcbam;

import htsjdk.samtools.QueryInterval;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;

import legacy.bd.util.CompletionException;

/**
 * Reduces a read-depth Bam File to IntervalProfiles.
 * <p>
 * Isn't thread-safe.
 */
class IntervalProfileBuilder {

    private final QueryInterval[] optimizedQueryIntervals;


    /**
     * Creates an interval-profile builder using an array of optimized query intervals created from optimized MinCov
     *   queries.
     * <p>
     * The array of optimized query intervals are already matched to the target BAM file, so that each query has the
     *   proper reference index.
     * <p>
     * The array is already sorted numerically by reference-index and sequence-start, and is mutually exclusive.
     */
    IntervalProfileBuilder(QueryInterval[] optimizedQueryIntervals) {
        this.optimizedQueryIntervals = optimizedQueryIntervals;
    }


    IntervalProfile[] generateIntervalProfiles(SamReader samReader) {

        IntervalProfile[] intervalProfiles = makeIntervalProfilesThatMatchOptimizedQueryIntervals();
        // A pass through the BAM file is made, counting read depth as alignments are read.
        countBamReadsByQueryGroup(samReader, intervalProfiles);
        return intervalProfiles;
    }


    private IntervalProfile[] makeIntervalProfilesThatMatchOptimizedQueryIntervals() {
        IntervalProfile[] intervalProfiles = new IntervalProfile[optimizedQueryIntervals.length];
        for (int q = 0; q < optimizedQueryIntervals.length; q++) {
            QueryInterval queryInterval = optimizedQueryIntervals[q];
            intervalProfiles[q] = new IntervalProfile(queryInterval.referenceIndex, queryInterval.start, queryInterval.end);
        }
        // Assumes at least one query interval; an empty array fails here.
        IntervalProfile intervalProfile = intervalProfiles[0];
        for (int ip = 1; ip < intervalProfiles.length; ip++) {
            IntervalProfile nextIntervalProfile = intervalProfiles[ip];
            intervalProfile.nextIntervalProfile = nextIntervalProfile;
            intervalProfile = nextIntervalProfile;
        }
        return intervalProfiles;
    }

    private void countBamReadsByQueryGroup(SamReader samReader, IntervalProfile[] intervalProfiles) {
        // The reader returns the records overlapping the intervals; order is checked below rather
        // than assumed.
        try (SAMRecordIterator samRecordIterator = samReader.queryOverlapping(optimizedQueryIntervals)) {
            int prevRefIndex = -1;
            int prevAlnStart = 0;
            IntervalProfile intervalProfileQueue = intervalProfiles[0];
            while (samRecordIterator.hasNext()) {
                SAMRecord samRecord = samRecordIterator.next();

                // Skip unaligned records.
                int refIndex = samRecord.getReferenceIndex();
                int alnStart = samRecord.getAlignmentStart();
                int alnEnd   = samRecord.getAlignmentEnd();
                if (refIndex == -1 || alnStart == -1 || alnEnd == -1) { continue; }
                if (refIndex != prevRefIndex) {
                    if (refIndex < prevRefIndex) {
                        throw new CompletionException("BAM file chromosomes not sorted: " + refIndex + " < " + prevRefIndex);
                    }
                    // Start order is checked only within a chromosome, so it resets when the
                    // chromosome changes.
                    prevAlnStart = 0;
                }
                if (alnStart < prevAlnStart) {
                    throw new CompletionException("BAM file align starts not sorted: " + alnStart + " < " + prevAlnStart);
                }

                IntervalProfile intervalProfile = intervalProfileQueue;
                while (intervalProfile != null) {
                    IntervalProfile.Situation intervalProfileSituation = intervalProfile.count(refIndex, alnStart, alnEnd);
                    // A downstream profile ends the walk, since later profiles are further still;
                    // otherwise the read is offered to the next profile.
                    intervalProfile = (intervalProfileSituation == IntervalProfile.Situation.DOWNSTREAM) ? null
                                                                                         : intervalProfile.nextIntervalProfile;
                    // Profiles the read has passed can't be reached by later sorted reads, so the
                    // queue head moves past them.
                    if (intervalProfileSituation == IntervalProfile.Situation.UPSTREAM) {
                        intervalProfileQueue = intervalProfile;
                    }
                }
                prevRefIndex = refIndex;
                prevAlnStart = alnStart;
            }
        }
    }
}
