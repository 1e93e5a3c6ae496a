package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.cram.UiCramRefManager;

import htsjdk.samtools.QueryInterval;
import htsjdk.samtools.SAMException;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds a single current query, so any request for a different window replaces it.
 */
abstract class BAMDetailedReadCache<R> {
  final UiCramRefManager cramRefManager;
  private BAMQuery<R[]> query = new BAMNowhereQuery<>();

  BAMDetailedReadCache(UiCramRefManager cramRefManager) {
    this.cramRefManager = cramRefManager;
  }

  abstract int getBamFileChromIndex(int refIndex);

  /**
   * Returns null when the window differs from the current query or that query has not finished;
   * with a listener it also starts a background query for the window.
   */
  R[] getNonBlocking(int refIndex, int start, byte[] refSubSeq, CacheListener cacheListener) {
    R[] reads = null;
    // Check whether current query can be recycled
    if (query.equals(refIndex, start, start + refSubSeq.length - 1)) {
      reads = query.getReads();
    } else if (cacheListener != null) {
      // Replace the existing query with the new one:
      query.supersede();

      // Construct and start a new query
      BAMDetailedReadCache<R>.WorkerQuery workerQuery =
          createWorkerQuery(refIndex, start, refSubSeq);
      workerQuery.start();

      query = workerQuery;
    }
    // Attached to whichever query is current, either the recycled one or the one just started, so
    // the caller hears when it completes.
    query.addCacheListenerIfQueryNotCompleted(cacheListener); // Add listener if required
    return reads;
  }

  /**
   * Builds on the calling thread when no completed matching query exists, replacing whatever query
   * was current.
   */
  R[] getBlocking(int refIndex, int start, byte[] refSubSeq) {
    R[] reads = getNonBlocking(refIndex, start, refSubSeq, null);
    if (reads == null) {
      // Supersede the previous query:
      query.supersede();

      // Construct new blocking query
      BAMDetailedReadCache<R>.WorkerQuery workerQuery =
          createWorkerQuery(refIndex, start, refSubSeq);

      // Start building new blocking query
      workerQuery.reads = workerQuery.build();

      // Clear potential error message once the reads were built
      if (workerQuery.reads != null) {
        workerQuery.message = null;
      }
      // Stored even when building failed, so its message stays available through getMessage.
      query = workerQuery; // Keep this query in order to avoid future rebuilds
      reads = workerQuery.reads;
    }
    return reads;
  }

  String getMessage() {
    return query.getMessage();
  }

  abstract BAMDetailedReadCache<R>.WorkerQuery createWorkerQuery(
      int refIndex, int start, byte[] refSubSeq);

  abstract R[] emptyReads();

  abstract R createDetailedRead(SAMRecord samRecord, int start, byte[] refSubSeq);

  class WorkerQuery extends BAMWorkerQuery<R[]> {
    private final byte[] refSubSeq;

    WorkerQuery(
        int refIndex,
        int start,
        byte[] refSubSeq,
        UiCramRefManager cramRefManager,
        SamInputResource samHeaderInput,
        SamInputResource samFullInput) {
      super(
          refIndex,
          start,
          start + refSubSeq.length - 1,
          cramRefManager,
          samHeaderInput,
          samFullInput);
      this.refSubSeq = refSubSeq;
    }

    @Override
    R[] readsFromSamReader(SamReader reader) {
      ArrayList<R> detailedReads = new ArrayList<>();
      // Single interval query; with 'contained' set to false,
      // all reads overlapping the interval are loaded
      QueryInterval[] queries = {
        new QueryInterval(refIndex, start, start + refSubSeq.length - 1)
      };

      // An overlap query can return reads that start before the window or end after it.
      try (SAMRecordIterator recordIterator = reader.query(queries, false)) {
        while (recordIterator.hasNext()) {
          SAMRecord samRecord = recordIterator.next();
          // Skipping irrelevant reads
          if (!skipRead(samRecord, refIndex)) {
            detailedReads.add(createDetailedRead(samRecord, start, refSubSeq));
          }
        }
      } catch (IllegalArgumentException iae) {
        // A corrupted index surfaces as IllegalArgumentException
        throw new SAMException(".bai file is corrupted", iae);
      }

      // The element type of R must be Comparable, or sorting throws ClassCastException.
      R[] sortedReads = detailedReads.toArray(emptyReads());
      Arrays.sort(sortedReads);
      return sortedReads;
    }

    private boolean skipRead(SAMRecord samRecord, int refIndex) {
      boolean skip = false;
      // Get read genomic coordinates:
      int alnStart = samRecord.getAlignmentStart();
      int alnEnd = samRecord.getAlignmentEnd();

      // Take care of reads that are:
      //  - on different reference OR
      //  - unmapped OR
      //  - have start or end position corrupted (i.e. have zero) OR
      //  - have corrupted end position (i.e. end less than start) OR
      //  - are duplicates
      if ((samRecord.getReferenceIndex() != refIndex)
          || samRecord.getReadUnmappedFlag()
          || (alnStart == 0)
          || (alnEnd == 0)
          || (alnEnd < alnStart)
          || (samRecord.getDuplicateReadFlag())) {
        skip = true;
      }
      return skip;
    }
  }
}
