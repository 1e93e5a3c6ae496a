/*
 * Holds a single most recent query and answers read requests from it. getNonBlocking returns reads
 * only when the reference and interval match that query. Otherwise, if a listener is given, it
 * supersedes the old query and starts a background WorkerQuery. getBlocking builds the reads on
 * the calling thread when none are ready. Subclasses supply the chromosome-to-reference mapping,
 * the WorkerQuery, the conversion of each SAMRecord, and an empty typed array. WorkerQuery keeps
 * only records that are on the requested reference, not flagged as duplicates, and have a valid
 * alignment, and returns them sorted.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.cram.UiCramRefManager;

import htsjdk.samtools.QueryInterval;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;

import java.util.ArrayList;
import java.util.Arrays;

abstract class BAMSimpleReadCache<R> {

    final UiCramRefManager cramRefManager;

    /**
     * Starts as BAMNowhereQuery, so the first request never matches it.
     */
    private BAMQuery<R[]> query = new BAMNowhereQuery<>();

    /**
     * Constructs an instance of this class.
     */
    BAMSimpleReadCache(UiCramRefManager cramRefManager) {
        this.cramRefManager = cramRefManager;
    }

    abstract int getBamFileChromIndex(int chromIndex);

    R[] getNonBlocking(int refIndex, int start, int end, CacheListener cacheListener) {
        R[] reads = null;
        // This can still be null if the matching query has not completed.
        if(query.equals(refIndex, start, end)) {
            reads = query.getReads();
        } else if(cacheListener != null) {  // without a listener no background query is started
            query.supersede();
            WorkerQuery workerQuery = createWorkerQuery(refIndex, start, end);
            workerQuery.start();
            query = workerQuery;
        }
        // Registers the listener on whichever query is current, so a caller that got null can be
        // notified when results arrive.
        query.addCacheListenerIfQueryNotCompleted(cacheListener);
        return reads;
    }

    // used by printing, but not by track painting
    R[] getBlocking(int refIndex, int start, int end) {
        // Passing null never starts a background query; it only returns reads that already match.
        R[] reads = getNonBlocking(refIndex, start, end, null);
        if(reads == null) {
            query.supersede();
            WorkerQuery workerQuery = createWorkerQuery(refIndex, start, end);
            // A successful build clears the message, so getMessage reports none for this query.
            workerQuery.reads = workerQuery.build();  // build the reads on the calling thread
            if(workerQuery.reads != null) {
                workerQuery.message = null;
            }
            query = workerQuery;
            reads = query.getReads();
        }
        return reads;
    }

    String getMessage() {
        return query.getMessage();
    }

    abstract WorkerQuery createWorkerQuery(int refIndex, int start, int end);

    abstract R createSimpleRead(SAMRecord samRecord);
    
    abstract R[] emptyReads();
    
    class WorkerQuery extends BAMWorkerQuery<R[]> {

        WorkerQuery(
                int refIndex,
                int start,
                int end,
                UiCramRefManager cramRefManager,
                SamInputResource samHeaderInput,
                SamInputResource samFullInput) {
            super(
                    refIndex,
                    start, 
                    end, 
                    cramRefManager, 
                    samHeaderInput, 
                    samFullInput);
        }

        @Override
        R[] readsFromSamReader(SamReader reader) {
            ArrayList<R> simpleReads = new ArrayList<>();
            QueryInterval[] queries = {new QueryInterval(refIndex, start, end)};
            try (SAMRecordIterator recordIterator = reader.query(queries, false)) {
                while (recordIterator.hasNext()) {
                    SAMRecord samRecord = recordIterator.next();
                    // Records on other references are skipped, as are duplicate-flagged reads.
                    if(samRecord.getReferenceIndex() == refIndex && !samRecord.getDuplicateReadFlag()) { 
                        // without this check, there can appear reads with a different chrom index that
                        // have starts in a valid range
                        int alnStart = samRecord.getAlignmentStart();
                        // A zero start or end, or a start after the end, leaves the record out.
                        if(alnStart != 0) {
                            int alnEnd = samRecord.getAlignmentEnd();
                            if(alnEnd != 0 && alnStart <= alnEnd) {
                                simpleReads.add(createSimpleRead(samRecord));
                            }
                        }
                    }
                }
            }
            // Arrays.sort uses natural ordering, so R must implement Comparable or a
            // ClassCastException is thrown.
            R[] sortedReads = simpleReads.toArray(emptyReads());
            Arrays.sort(sortedReads);
            return sortedReads;
        }

    }

}
