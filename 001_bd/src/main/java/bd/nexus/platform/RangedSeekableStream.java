package bd.nexus.platform;

import htsjdk.samtools.seekablestream.SeekableStream;

import java.io.IOException;

/**
 * A SeekableStream over remote content read by byte ranges: it keeps the position, and asks for
 * the length once.
 */
abstract class RangedSeekableStream extends SeekableStream {
    /**
     * -1 means the length has not been asked for yet.
     */
    private long length = -1;
    protected long position = 0;

    /** The length of the content, in bytes. */
    protected abstract long contentLength();

    /**
     * Synchronized so concurrent first calls ask for the length only once.
     */
    @Override
    public synchronized long length() {
        if (length < 0) {
            length = contentLength();
        }
        return length;
    }

    @Override
    public long position() {
        return position;
    }

    @Override
    public void seek(long pos) {
        // There is no bounds check. Past the end, reads return -1 and eof() is true.
        position = pos;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        // Masked to 0..255 so a 0xFF byte is not mistaken for end of stream (-1).
        return n < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public boolean eof() {
        return position >= length();
    }
}
