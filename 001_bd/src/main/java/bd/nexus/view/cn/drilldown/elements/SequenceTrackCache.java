package bd.nexus.view.cn.drilldown.elements;

import bd.common.io.Outputable;
import bd.common.io.Streamable;
import bd.common.util.BdExecutorUtils;
import bd.dbentities.core.ResourceStore;
import bd.uiutil.BdProgresslessWorker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

import scala.Option;

/**
 * This class attempts to obtain a requested reference sequence from the server and
 * then stores the result in the query instance variable. Subsequent queries for
 * the sequence or subsequences of the sequence are returned from query. When a
 * new sequence is requested (via a getter), the old query and its contents are
 * garbage collected and a new query is created. If the query requested is the same
 * as the current query or a subsequence of it, nothing is done. Otherwise, a new 
 * query is created.
 * 
 * Each query is threaded and is replaced by a new query if a new query is generated.
 * A successful query is said to be completed when it obtains a
 * sequence that matches the requested sequence or it is the super sequence of the
 * requested sequence. An unsuccessful query is one that results in a sequence that
 * matches neither the requested sequence nor a super sequence of it.
 * 
 * The server is queried each time a new query is generated.
 */
public class SequenceTrackCache
{   
    private final OrganismInfo organism;
    private final ResourceStore resourceStore;
    /**
     * The sentinel starts with a one-byte sequence and chromIndex -1, so no real request equals or
     * is contained in it and the first call always starts a fetch.
     */
    private Query query = new Query();
    
    public SequenceTrackCache(OrganismInfo organism, ResourceStore resourceStoreClient)
    {
        this.organism = organism;
        this.resourceStore = resourceStoreClient;
    }
    
    /**
     * Returns the cached sequence or a subsequence at once, or an empty array while a new fetch
     * runs. A new fetch starts only when a listener is given, so a null listener never replaces
     * the current query.
     */
    byte[] getNonBlocking(int chromIndex, int start, int end, CacheListener cacheListener)
    {
        byte[] sequence = new byte[0];
        
        if (!query.blockingFailed && query.equals(chromIndex, start, end))
        {
            sequence = query.sequence;
        }
        else if (!query.blockingFailed && query.contains(chromIndex, start, end))
        {
            sequence = query.subSequence(start, end);
        }
        else if (cacheListener != null)
        {
            // The old query is marked superseded before it is replaced, so when it finishes it
            // notifies none of its listeners.
            query.superseded = true;
            query = new Query(chromIndex, start, end);
            query.start();
        }
        
        // The listener is registered on whichever query is now current, including one that already
        // holds the data. It is dropped once that query has notified its listeners.
        query.addCacheListenerIfQueryNotCompleted(cacheListener);
        return sequence;
    }
    
    public byte[] getBlocking(int chromIndex, int start, int end)
    {
        // The null listener means this call can only serve an already cached range; it never
        // starts an asynchronous fetch.
        byte[] sequence = getNonBlocking(chromIndex, start, end, null);
        if (sequence.length == 0)
        {
            // The fetch runs on the shared pool but waits at most 30 seconds. A timeout or failure
            // leaves an empty sequence and a server message.
            query.superseded = true;
            query = new Query(chromIndex, start, end);
            final Query blockingQuery = query;
            Future<byte[]> queryFuture = BdExecutorUtils.threadPool.submit(new Callable<byte[]>()
            {
                // Uses the query captured when the task was submitted.
                @Override public byte[] call() { return blockingQuery.build(); }
            });
            
            try
            {
                blockingQuery.sequence = queryFuture.get(30, TimeUnit.SECONDS);
            }
            catch (ExecutionException | InterruptedException | TimeoutException e)
            {
                blockingQuery.sequence = new byte[0];
                blockingQuery.message = "Sequence could not be obtained from the Server.";
            }
            
            if (blockingQuery.sequence.length > 0)
                blockingQuery.message = null;
            blockingQuery.blockingFailed = blockingQuery.sequence.length == 0;
            
            sequence = blockingQuery.sequence;
        }
        
        return sequence;
    }
    
    /** If the last query was successful, returns null; else, returns an appropriate message for the error. */
    public String getMessage()
    {
        return query.message;
    }
    
    // A Query is associated with exactly one SequenceTrackCache but each SequenceTrackCache may have multiple
    // Query instances (some are superseded by a new query, some are completed successfully, others fail). Each
    // query is threaded.
    
    private class Query extends BdProgresslessWorker<byte[]>
    {
        private final int chromIndex;
        private final int start;
        private final int end;
        private String chromName;
        private int chromLen;
        
        private ArrayList<CacheListener> cacheListeners = new ArrayList<>();
        
        String message = "Loading...";
        private byte[] sequence = new byte[0];
        private boolean superseded = false;
        private boolean blockingFailed = false;

        private Query() // only used for creating instance sentinel
        {
            this.chromIndex = -1;
            this.start = 0;
            this.end = 0;
            this.chromName = "NONE";
            this.message = null;
            this.sequence = new byte[1];
        }
        
        private Query(int chromIndex, int start, int end)
        {
            this.chromIndex = chromIndex;
            this.start = start;
            this.end = end;
            ChromosomeInfo chromosome = organism.getChromosome(chromIndex);
            this.chromName  = chromosome.name;
            this.chromLen   = chromosome.size;
        }
        
        /**
         * An exact match lets the whole cached array be returned without copying.
         */
        private boolean equals(int chromIndex, int start, int end)
        { return this.chromIndex == chromIndex && this.start == start && this.end == end; }
        
        private boolean contains(int chromIndex, int start, int end)
        { return this.chromIndex == chromIndex && this.start <= start && this.end >= end; }
        
        private byte[] subSequence(int start, int end)
        {
            if (sequence.length == 0) return sequence;
            // Both ends are inclusive, hence the +1. Example: cached 100..200, request 150..160
            // copies indices 50..60, eleven bytes.
            return Arrays.copyOfRange(sequence, start-this.start, end-this.start+1);
        }
        
        private void addCacheListenerIfQueryNotCompleted(CacheListener cacheListener)
        {
            // If cacheListeners is not null query is not completed, i.e., it still is running.
            // If cacheListeners is null, query is completed and none of its cacheListeners are
            // notified.
            if (cacheListeners != null && cacheListener != null)
                cacheListeners.add(cacheListener);
        }
        
        @Override protected byte[] build() { return readInFromRemoteServer(); }
        
        @Override protected void use(byte[] value)
        {
            this.sequence = value;
            if (sequence.length > 0) message = null;
            notifyCacheListeners(true);
        }
        
        @Override protected void failed(RuntimeException ret)
        {
            String msg = ret.getMessage();
            // The server's message is appended only when it is not empty; otherwise the sentence
            // ends with a period.
            message = "Unable to get reference sequence" + ((msg != null && !msg.isEmpty()) ? ": " + msg : ".");
            this.sequence = new byte[0];
            notifyCacheListeners(false);
        }
        
        private void notifyCacheListeners(boolean wasSuccessful)
        {
            // If cacheListeners is not null query is not completed, i.e., it still is running.
            // If cacheListeners is null, query is completed and none of its cacheListeners are
            // notified. Superseded queries notify nobody. cacheListeners is left null after
            // notifying the listeners.
            
            if (cacheListeners != null && ! superseded)
            {
                for (CacheListener cacheListener : cacheListeners)
                    cacheListener.onQueryFinished(wasSuccessful);
                // Setting the list to null marks the query completed, and later listeners are not
                // added.
                cacheListeners = null;
            }
        }
        
        // Operates on the correct number of nucleotides but sets characters to '\0' in the border
        // outside the valid area of the ribbon-sequence/chromosome intersection. The nucleotide
        // characters associated with the border will be completely transparent when painted.
        private synchronized byte[] readInFromRemoteServer()
        {
            // The failure message is set first and cleared only by a non-empty result, so each
            // early empty return keeps it.
            message = "Unable to get reference sequence from remote server.";
            if (end < start) return new byte[0];
            
            // The range is inclusive: start 1 to end 10 gives ten bytes. Positions outside the
            // chromosome stay '\0' and are skipped when painted.
            byte[] sequence = new byte[end-start+1];
            
            int sequenceOffset = 0;      // the first nucleotide read is put at index 0 of sequence
            // Sequence coordinates are 1-based and file offsets 0-based. Example: start -4 gives
            // filePosition -5, so file data begins at index 5 of the array.
            int filePosition = start-1;  // and is read from position start-1 within the file
            
            if (filePosition < 0)       // If the start lies before the beginning of the chromosome
            {
                sequenceOffset = -filePosition;  // index in sequence for the first nucleotide of the file
                filePosition = 0;                // ... which is read from the beginning of the file
            }
            
            int fileEnd = (end > chromLen) ? chromLen : end; // file positions end either at end of sequence or at end of chromosome.
            // Example: chromLen 1000, start 990, end 1010 gives filePosition 989 and readLength
            // 11. The last ten bytes stay '\0'.
            int readLength = fileEnd - filePosition;         // # of nucleotides to read in
            
            if (readLength <= 0) return new byte[0]; // start > chromLen
            
            Option<Outputable> stream = resourceStore.streamReferenceSequence(organism.species(), organism.build(), chromName, filePosition, readLength);
            if (!stream.isDefined()) return new byte[0];
            Outputable outputable = stream.get();
            Streamable inputStream = outputable.toStreamable();
            
            try (InputStream in = inputStream.inputStream())
            {
                while (readLength > 0)
                {
                    // read can return fewer bytes than asked for, so the loop continues until
                    // readLength is used up or the stream ends early.
                    int bytesRead = in.read(sequence, sequenceOffset, readLength);
                    if (bytesRead == -1)
                        throw new CompletionException("Remote server didn't return enough reference sequence bytes.");
                    sequenceOffset += bytesRead;
                    readLength -= bytesRead;
                }
                
                return sequence;
            }
            catch (IOException e)
            {
                message = "Unable to get reference sequence (" + e.getMessage() + ")";
                return new byte[0];
            }
            finally
            {
                // Both handles are released even on failure, so the remote stream is always freed.
                inputStream.release();
                outputable.release();
            }
        }
    }
}
