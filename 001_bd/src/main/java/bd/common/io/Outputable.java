package bd.common.io;

import java.io.OutputStream;

/**
 * Content the data layer hands out (a stored file, a server download): it can be written to an
 * output stream or turned into a {@link Streamable} to be read. Whoever receives it either
 * consumes it or calls {@link #release()} to free what it holds (connection, temporary file).
 * Like the Scala trait it stands for, no method declares checked exceptions; I/O failures are
 * thrown as {@link java.io.UncheckedIOException}.
 */
public interface Outputable {

    /** Writes the whole content to the stream, which stays open. */
    void writeTo(OutputStream out);

    /** The content as something that can be read. */
    Streamable toStreamable();

    /** Frees the resources held without reading the content. */
    void release();
}
