package bd.common.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Content that can be read as a stream. Closing the stream from {@link #inputStream()} (or the
 * reader) releases the content; {@link #release()} frees it when it is not read.
 * Implementations supply {@link #inputStream()} and {@link #release()}.
 */
public interface Streamable extends Outputable {

    /** A stream over the content. */
    InputStream inputStream();

    /** The content as UTF-8 text. */
    default BufferedReader reader() {
        // Closing the reader closes the stream from inputStream(), which releases the content.
        return new BufferedReader(new InputStreamReader(inputStream(), StandardCharsets.UTF_8));
    }

    /** Copies the content to the stream, which stays open, and closes the input. */
    @Override
    default void writeTo(OutputStream out) {
        // The input is closed even when copying fails, so the content is released either way; out
        // stays open.
        try (InputStream in = inputStream()) {
            in.transferTo(out);
        } catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }

    @Override
    default Streamable toStreamable() {
        // Already readable, so it is returned as it is.
        return this;
    }
}
