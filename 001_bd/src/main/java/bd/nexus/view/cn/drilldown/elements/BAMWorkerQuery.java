/*
 * Loads the reads for one reference index and range from a BAM/CRAM input as a worker job. build
 * checks that both inputs exist and updates the CRAM reference state from the header. It then
 * opens a reader with the configured validation stringency, requires an index, and hands the
 * reader to readsFromSamReader. Most problems are turned into the message text instead of
 * exceptions. use or failed then stores the outcome and tells the registered listeners once,
 * unless the query has been superseded.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.operations.bam.BamIterativeSupplier;
import bd.nexus.operations.cram.CramRefState;
import bd.nexus.view.cn.drilldown.cram.UiCramRefManager;
import bd.uiutil.BdProgresslessWorker;

import htsjdk.samtools.SAMException;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

//CHECKSTYLE.OFF: JavadocType - elements don't appear in public API
//CHECKSTYLE.OFF: JavadocVariable
//CHECKSTYLE.OFF: JavadocMethod
abstract class BAMWorkerQuery<T> extends BdProgresslessWorker<T> implements BAMQuery<T> {
    /**
     * These three values identify the query; equals(int, int, int) compares them to decide whether
     * a request matches this query.
     */
    final int refIndex;
    final int start;
    final int end;

    private final UiCramRefManager cramRefManager;
    private final SamInputResource bamHeaderInput;
    private final SamInputResource bamFullInput;
    /**
     * The list is set to null once listeners have been told, and null means "completed": listeners
     * offered after that are dropped. A superseded query never notifies anyone, so its list stays
     * non-null.
     */
    private ArrayList<CacheListener> cacheListeners = new ArrayList<>();
    /**
     * volatile so that a supersede call made from another thread is seen when notification runs.
     */
    private volatile boolean isSuperseded = false;
    /**
     * Starts as "Loading..." and is replaced by an error text or cleared to null once a non-null
     * result arrives.
     */
    String message = "Loading...";
    T reads = null;

    // ======================================================================
    
    BAMWorkerQuery(
        int refIndex, int start, int end,
        UiCramRefManager cramRefManager,
        SamInputResource bamHeaderInput,
        SamInputResource bamFullInput
    ) {
        this.refIndex = refIndex;
        this.start = start;
        this.end = end;
        this.cramRefManager = cramRefManager;
        this.bamHeaderInput = bamHeaderInput;
        this.bamFullInput = bamFullInput;
    }

    // ======================================================================

    @Override
    public boolean equals(int refIndex, int start, int end) {
        // An overload, not Object.equals: true only on an exact match of all three values.
        return this.refIndex == refIndex && this.start == start && this.end == end;
    }

    @Override
    public void supersede() {
        isSuperseded = true;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public T getReads() {
        return reads;
    }

    @Override
    public void addCacheListenerIfQueryNotCompleted(CacheListener cacheListener) {
        // Null listeners are ignored, as are any listeners offered after notification has cleared
        // the list.
        if (cacheListeners != null && cacheListener != null) {
            cacheListeners.add(cacheListener);
        }
    }

    // ======================================================================

    @Override
    protected T build() {
        return readSamFileIfAvailable();
    }

    // ======================================================================

    @Override
    protected void use(T value) {
        if (value != null) {
            // A null result keeps whatever message build set, such as a missing index or CRAM
            // reference, so callers can still show why nothing was read.
            message = null;
        }

        reads = value;
        // Listeners are told the query succeeded even when the value is null; they must check
        // getReads themselves.
        notifyCacheListener(true);
    }

    // ======================================================================

    @Override
    protected void failed(RuntimeException ret) {
        // Any runtime exception from build ends up here, and its text is embedded in the message.
        message = "Unable to get reads from BAM/CRAM file (" + ret.getMessage() + ")";
        notifyCacheListener(false);
    }

    // ======================================================================

    private void notifyCacheListener(boolean wasSuccessful) {
        // Listeners are told at most once, because the list is nulled straight after the loop.
        if (cacheListeners != null && !isSuperseded) {
            for (CacheListener cacheListener : cacheListeners) {
                cacheListener.onQueryFinished(wasSuccessful);
            }
            cacheListeners = null;
        }
    }

    // ======================================================================

    private T readSamFileIfAvailable() {
        T reads = null;

        // Both the header input and the full input are needed; if either is missing the query
        // produces no reads.
        if (bamHeaderInput == null || bamFullInput == null) {
            message = "BAM/CRAM input is not available";
        } else {
            CramRefState cramRefState = cramRefManager.updateRefState(bamHeaderInput);
            // A CRAM file that needs a reference which cannot be found yields that state's own
            // explanation instead of a read attempt.
            if (cramRefState.isCramRefNeeded() && cramRefState.isCramRefAbsent()) {
                message = cramRefState.getCramRefAbsentMessage();
            } else {
                reads = readSamFileWithExceptionsAsMessage(cramRefState);
            }
        }

        return reads;
    }

    // ======================================================================

    private T readSamFileWithExceptionsAsMessage(CramRefState cramRefState) {
        T value = null;
        try {
            value = readSamFile(cramRefState);
        } catch (SAMException e) {
            // A FileNotFoundException cause is reported as "file not found"; any other
            // SAMException is reported by its class name.
            String details = (e.getCause() instanceof FileNotFoundException)
                ? "file not found"
                : e.getClass().getSimpleName();
            message = "Unable to read BAM/CRAM file (" + details  + ").";
        }
        return value;
    }

    // ======================================================================

    abstract T readsFromSamReader(SamReader sam);

    // ======================================================================

    private T readSamFile(CramRefState cramRefState) {
        // Stringency comes from a system property and falls back to SILENT.
        ValidationStringency validationStringency
            = BamIterativeSupplier.getValidationStringencyFromSystemProperty(ValidationStringency.SILENT);

        SamReaderFactory readerFactory = SamReaderFactory.makeDefault()
            .validationStringency(validationStringency);
        // A reference source is added only for inputs that need one, such as CRAM.
        if (cramRefState.isCramRefNeeded()) {
            readerFactory.referenceSource(cramRefState.getCramRefSource());
        }
    
        T reads = null;
    
        // try-with-resources closes the reader. An IOException from opening, reading or closing
        // becomes the message and leaves reads null.
        try (SamReader sam = readerFactory.open(bamFullInput)) {
            // Without an index the subclass is not called at all, and only the missing-index
            // message is set.
            if (sam.hasIndex()) {
                reads = readsFromSamReader(sam);
            } else {
                message = "BAM/CRAM file is missing index (.bai)";
            }
        } catch (IOException e) {
            message = "Unable to read read-mappings from BAM/CRAM file: " + e.getMessage();
        }

        return reads;
    }
}
//CHECKSTYLE.ON: JavadocMethod
//CHECKSTYLE.ON: JavadocVariable
//CHECKSTYLE.ON: JavadocType
