package bd.dbentities.io.iae.gson;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Reads annotation JSON as written by {@link IAEWriter} or by the annotator: an object whose
 * "positions" member is the list of positions (other members, such as the header, are skipped),
 * or the list itself; gzip-compressed or plain. Each variant gets its position as parent.
 */
public final class IAEReader {

    private IAEReader() {
    }

    /** Reads the positions from the stream, which is closed afterwards. */
    public static List<IAEPosition> readPositions(InputStream stream, IAEExclusionStrategy exclusionStrategy) throws IOException {
        Gson gson = exclusionStrategy.createGson();
        List<IAEPosition> positions = new ArrayList<>();
        // Closing the JsonReader closes the reader chain and the stream beneath it, including on
        // failure.
        try (JsonReader json = new JsonReader(new InputStreamReader(decompressed(stream), StandardCharsets.UTF_8))) {
            // The top level may be the bare array of positions or an object that holds it.
            if (json.peek() == JsonToken.BEGIN_ARRAY) {
                readArray(json, gson, positions);
            } else {
                json.beginObject();
                while (json.hasNext()) {
                    // Several "positions" members would all be appended to the same list.
                    if ("positions".equals(json.nextName())) {
                        readArray(json, gson, positions);
                    } else {
                        json.skipValue();
                    }
                }
                json.endObject();
            }
        }
        return positions;
    }

    private static void readArray(JsonReader json, Gson gson, List<IAEPosition> positions) throws IOException {
        json.beginArray();
        while (json.hasNext()) {
            IAEPosition p = gson.fromJson(json, IAEPosition.class);
            // Parents are set before the position is handed out, so allele depths resolve at once.
            p.linkVariants();
            positions.add(p);
        }
        json.endArray();
    }

    private static InputStream decompressed(InputStream stream) throws IOException {
        BufferedInputStream in = new BufferedInputStream(stream);
        // The mark lets the two magic bytes be peeked and then put back for the actual reading.
        in.mark(2);
        int b1 = in.read();
        int b2 = in.read();
        in.reset();
        // The magic constant's low byte comes first in the stream. An empty or one-byte stream
        // reads -1 and is treated as plain.
        boolean gzip = b1 == (GZIPInputStream.GZIP_MAGIC & 0xff) && b2 == ((GZIPInputStream.GZIP_MAGIC >> 8) & 0xff);
        return gzip ? new GZIPInputStream(in) : in;
    }
}
