package bd.nexus.operations.cram;

/**
 * Progress of a CRAM reference transfer; the transfer stops when it is cancelled.
 */
public interface CramRefProgress extends AutoCloseable {
    boolean isCancelled();

    /**
     * Total bytes to transfer; 0 or less when unknown.
     */
    void setDataLength(long dataLength);

    /**
     * Called with the number of bytes just written.
     */
    void incrementDataProgress(int increment);

    /**
     * Narrowed to throw no checked exception, so try-with-resources needs no catch.
     */
    @Override
    void close();
}
