package bd.dbentities.io.iae.gson;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

/**
 * Writes positions as annotation JSON, {"positions":[...]}, one position at a time: open the
 * file with {@link #beginPositions}, write each position, then {@link #endPositions()} and
 * {@link #close()}. A file whose name ends in ".gz" is gzip-compressed. {@link #ensureClosed()}
 * releases the file after a failure.
 */
public class IAEWriter {

    private JsonWriter json;
    private Gson gson;

    /** Creates (or replaces) the file and opens the list of positions. */
    public void beginPositions(Path file, IAEExclusionStrategy exclusionStrategy) throws IOException {
        // Creates the file or truncates an existing one.
        OutputStream out = Files.newOutputStream(file);
        // Wrapping in GZIPOutputStream or building the writer can fail after the file is open. The
        // raw stream is then closed here, because json is not set yet and close() could not reach
        // it.
        try {
            if (file.getFileName().toString().toLowerCase().endsWith(".gz")) {
                out = new GZIPOutputStream(out);
            }
            json = new JsonWriter(new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8)));
        } catch (IOException ioe) {
            out.close();
            throw ioe;
        }
        gson = exclusionStrategy.createGson();
        json.beginObject();
        json.name("positions");
        json.beginArray();
    }

    public void writePosition(IAEPosition position) throws IOException {
        // Also fails after close(), since close() clears json.
        if (json == null) {
            throw new IOException("beginPositions was not called");
        }
        // Each position goes straight into the open array, so the whole list is never held in
        // memory.
        gson.toJson(position, IAEPosition.class, json);
    }

    /** Closes the list of positions and the document. */
    public void endPositions() throws IOException {
        json.endArray();
        json.endObject();
    }

    /** Flushes and closes the file; fails when the document was not completed. */
    public void close() throws IOException {
        if (json != null) {
            // json is cleared before closing, so a second close(), or ensureClosed() after a
            // failed close, does nothing.
            JsonWriter w = json;
            json = null;
            w.close();
        }
    }

    /** Closes the file if it is still open, ignoring errors (for use in finally blocks). */
    public void ensureClosed() {
        try {
            close();
        } catch (IOException ioe) {
            System.err.println("IAEWriter: " + ioe.getMessage());
        }
    }
}
