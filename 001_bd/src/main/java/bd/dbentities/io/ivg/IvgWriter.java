package bd.dbentities.io.ivg;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import bd.collections.tbl.Header;
import bd.collections.tbl.Tuple;

/**
 * Writes an ivg file (indexed genome values): one or more named streams of rows sorted by
 * chromosome and start, each row a chromosome number (column 0) and further columns (usually
 * start, end and values). Layout, read by {@link IvgDataStream}:
 * <pre>
 * stream data ...   UTF-8 lines, cells tab-separated, written with the header's formats
 * trailer           UTF-8 JSON: {"streams":[{"name","columns":[..],"formats":[..],"offset","length",
 *                   "index":[[chromosome, start, offset in the stream's data], ...]}]}
 * 8 bytes           trailer offset (big-endian long)
 * 4 bytes           "IVG1"
 * </pre>
 * The index has an entry for the first row of each chromosome and every
 * {@link #INDEX_INTERVAL} rows, so a reader can start near a genome position.
 */
public class IvgWriter implements Closeable {
    public static final String MAGIC = "IVG1";
    public static final int INDEX_INTERVAL = 1000;

    private final DataOutputStream out;
    private final JsonArray streams = new JsonArray();
    /**
     * Bytes written so far. Writing starts at offset 0, so this is also the file offset, and after
     * the last stream it is the trailer offset.
     */
    private long position;

    public IvgWriter(File file) {
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        } catch (IOException exc) {
            throw new UncheckedIOException(exc);
        }
    }

    /** Adds a stream; rows must be sorted by chromosome number (column 0), then start (column 1). */
    public void writeStream(String name, Header header, Iterator<Tuple> rows) {
        try {
            long start = position;
            JsonArray index = new JsonArray();
            // Together with n == 0, this means the first row of a stream always gets an index
            // entry.
            int lastChrom = Integer.MIN_VALUE;
            int n = 0;
            while (rows.hasNext()) {
                Tuple row = rows.next();
                int chrom = ((Number) row.apply(0)).intValue();
                // Entries go at rows 0, 1000, 2000… of the stream and at each change of
                // chromosome. For example, 1500 rows of chromosome 1 followed by chromosome 2 give
                // entries at rows 0, 1000 and 1500. seek() needs the rows sorted to use these
                // entries.
                if (chrom != lastChrom || n % INDEX_INTERVAL == 0) {
                    JsonArray entry = new JsonArray();
                    entry.add(chrom);
                    // A one-column stream has no start column, so its entries use 0.
                    entry.add(header.length() > 1 ? ((Number) row.apply(1)).intValue() : 0);
                    // Relative to the stream's data, as StreamInfo.seek expects.
                    entry.add(position - start);
                    index.add(entry);
                    lastChrom = chrom;
                }
                // Counted in encoded bytes, not characters, so offsets stay byte offsets. Cells
                // must contain no tab or newline, since the reader splits on them.
                byte[] line = (String.join("\t", header.write(row)) + "\n").getBytes(StandardCharsets.UTF_8);
                out.write(line);
                position += line.length;
                n++;
            }
            JsonObject s = new JsonObject();
            s.addProperty("name", name);
            JsonArray columns = new JsonArray();
            JsonArray formats = new JsonArray();
            for (int c = 0; c < header.length(); c++) {
                columns.add(header.name(c));
                formats.add(IvgDataStream$.formatName(header.format(c)));
            }
            s.add("columns", columns);
            s.add("formats", formats);
            s.addProperty("offset", start);
            s.addProperty("length", position - start);
            s.add("index", index);
            streams.add(s);
        } catch (IOException exc) {
            throw new UncheckedIOException(exc);
        }
    }

    /** Writes the trailer and closes the file. */
    @Override
    public void close() {
        try {
            JsonObject trailer = new JsonObject();
            trailer.add("streams", streams);
            out.write(trailer.toString().getBytes(StandardCharsets.UTF_8));
            // Written after the trailer, this puts the 8-byte offset and the magic last, in the
            // order the reader's TAIL layout expects.
            out.writeLong(position);
            out.write(MAGIC.getBytes(StandardCharsets.US_ASCII));
            out.close();
        } catch (IOException exc) {
            throw new UncheckedIOException(exc);
        }
    }
}
