/*
 * Reads a file in a DataStore as a seekable stream by fetching ranges of at most 64 KiB and
 * serving later reads from the cached block. The length comes once from the store's stat, through
 * RangedSeekableStream. A read outside the cached block loads a new block that starts at the
 * current position. close only drops the cache, so a later read simply loads a block again.
 */
package bd.nexus.platform;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Random access to a file kept in a data store (e.g. a stored OGM BAM), reading byte ranges from
 * the server in blocks so that htsjdk's small reads do not each make a request.
 */
public class DataStoreSeekableStream extends RangedSeekableStream {
    private static final int BLOCK_SIZE = 1 << 16;

    private final DataStore dataStore;
    private final Path path;
    /**
     * A blockStart of -1 with an empty block means nothing is cached, so the first read always
     * loads a block.
     */
    private long blockStart = -1;
    private byte[] block = new byte[0];

    public DataStoreSeekableStream(DataStore dataStore, Path path) {
        this.dataStore = dataStore;
        this.path = path;
    }

    @Override
    protected long contentLength() {
        scala.Option<DataStore.Entry> entry = dataStore.stat(path);
        if (entry.isEmpty()) {
            throw new UncheckedIOException(new IOException("No stored file at " + path));
        }
        return entry.get().size();
    }

    @Override
    public int read(byte[] buffer, int offset, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (position >= length()) {
            return -1;
        }
        if (position < blockStart || position >= blockStart + block.length) {
            loadBlock(position);
            // An empty block means the store returned no bytes at this position, which is reported
            // as end of stream.
            if (block.length == 0) {
                return -1;
            }
        }
        int inBlock = (int) (position - blockStart);
        // A read never crosses a block boundary; it may return fewer than len bytes, and the
        // caller reads again for the rest.
        int n = Math.min(len, block.length - inBlock);
        System.arraycopy(block, inBlock, buffer, offset, n);
        position += n;
        return n;
    }

    private void loadBlock(long start) throws IOException {
        // Near the end the block shrinks to the remaining bytes; for example, length 100000 at
        // start 65536 gives a size of 34464.
        int size = (int) Math.min(BLOCK_SIZE, length() - start);
        byte[] data = new byte[size];
        int total = 0;
        try (InputStream in = dataStore.openRange(path, start, size)) {
            int n;
            while (total < size && (n = in.read(data, total, size - total)) > 0) {
                total += n;
            }
        } catch (UncheckedIOException e) {
            // An UncheckedIOException raised while opening or reading the range is rethrown as its
            // IOException cause.
            throw e.getCause();
        }
        if (total < size) {
            byte[] shorter = new byte[total];
            System.arraycopy(data, 0, shorter, 0, total);
            data = shorter;
        }
        block = data;
        blockStart = start;
    }

    @Override
    public void close() {
        block = new byte[0];
        blockStart = -1;
    }

    @Override
    public String getSource() {
        return dataStore.namespace() + ":" + dataStore.root().child(path);
    }
}
