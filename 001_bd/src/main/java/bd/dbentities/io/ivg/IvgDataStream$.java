/*
 * Finds a named stream inside an ivg file and returns an IvgDataStream limited to that stream's
 * bytes. It first reads the fixed tail (trailer offset plus magic), then the JSON trailer that
 * offset points to, then the stream's entry there. Local files read the tail and trailer with a
 * RandomAccessFile and the data through a FileInputStream skipped to the stream's offset and
 * capped at its length. Stored files are fetched as byte ranges from the DataStore, so only the
 * tail, the trailer and the requested data are downloaded.
 */
package bd.dbentities.io.ivg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import bd.collections.primitive.BooleanFormat;
import bd.collections.primitive.DoubleFormat;
import bd.collections.primitive.IntFormat;
import bd.collections.primitive.StringFormat;
import bd.collections.primitive.TypeFormat;
import bd.collections.tbl.Header;
import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;

/**
 * Companion of {@link IvgDataStream}: opening streams of ivg files on disk or in a store, and
 * writing one-stream files.
 */
public final class IvgDataStream$ {
    public static final IvgDataStream$ MODULE$ = new IvgDataStream$();

    /**
     * Eight bytes of big-endian trailer offset plus four bytes of magic, matching what
     * IvgWriter.close appends after the trailer.
     */
    private static final int TAIL = 12;

    private IvgDataStream$() {
    }

    /**
     * Any format other than int, double or boolean is recorded as "string", and format maps
     * unknown names back to StringFormat, so such a column is read back as strings.
     */
    static String formatName(TypeFormat f) {
        if (f instanceof IntFormat) {
            return "int";
        } else if (f instanceof DoubleFormat) {
            return "double";
        } else if (f instanceof BooleanFormat) {
            return "boolean";
        }
        return "string";
    }

    private static TypeFormat format(String name) {
        switch (name) {
            case "int":
                return new IntFormat();
            case "double":
                return new DoubleFormat();
            case "boolean":
                return new BooleanFormat();
            default:
                return new StringFormat();
        }
    }

    /** Where a stream's data is and how to start at a position. */
    private static final class StreamInfo {
        final Header header;
        final long offset;
        final long length;
        final JsonArray index;

        StreamInfo(JsonObject s) {
            // The columns and formats arrays are read by the same index, so the trailer must list
            // one format per column.
            JsonArray cols = s.getAsJsonArray("columns");
            JsonArray fmts = s.getAsJsonArray("formats");
            String[] names = new String[cols.size()];
            TypeFormat[] formats = new TypeFormat[cols.size()];
            for (int c = 0; c < names.length; c++) {
                names[c] = cols.get(c).getAsString();
                formats[c] = format(fmts.get(c).getAsString());
            }
            header = new Header(names, formats);
            offset = s.get("offset").getAsLong();
            length = s.get("length").getAsLong();
            index = s.getAsJsonArray("index");
        }

        /** Offset in the stream's data of the last index point at or before (chromosome, position). */
        long seek(int chromosome, int position) {
            // Starting at 0 means a target before the first index point reads from the stream's
            // beginning.
            long at = 0;
            for (JsonElement e : index) {
                JsonArray entry = e.getAsJsonArray();
                int chr = entry.get(0).getAsInt();
                int start = entry.get(1).getAsInt();
                // Entries are in row order, so the loop keeps the last entry not past the target
                // and stops at the first one beyond it. With index
                // [[1,100,0],[1,5000,42000],[2,10,90000]], seek(1,6000) returns 42000. seek(2,5)
                // also returns 42000 because chromosome 2's first entry starts at 10, so the
                // reader begins in chromosome 1's rows and must skip them.
                if (chr < chromosome || (chr == chromosome && start <= position)) {
                    at = entry.get(2).getAsLong();
                } else {
                    break;
                }
            }
            return at;
        }
    }

    private static StreamInfo find(byte[] trailer, String streamName, String where) {
        JsonObject t = JsonParser.parseString(new String(trailer, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement s : t.getAsJsonArray("streams")) {
            if (s.getAsJsonObject().get("name").getAsString().equals(streamName)) {
                return new StreamInfo(s.getAsJsonObject());
            }
        }
        // This is unchecked, so it passes through the IOException handlers of the callers
        // unchanged.
        throw new UncheckedIOException(new IOException("No stream " + streamName + " in " + where));
    }

    private static long trailerOffset(byte[] tail, String where) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(tail));
        // readLong is big-endian, matching the writer's writeLong.
        long offset = in.readLong();
        byte[] magic = new byte[4];
        in.readFully(magic);
        if (!IvgWriter.MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))) {
            throw new IOException(where + " is not an ivg file");
        }
        return offset;
    }

    // ------------------------------------------------------------------ local files

    private static StreamInfo info(RandomAccessFile f, String streamName, String where) throws IOException {
        long size = f.length();
        byte[] tail = new byte[TAIL];
        // For a file shorter than TAIL this seek position is negative and seek throws an
        // IOException.
        f.seek(size - TAIL);
        f.readFully(tail);
        long trailerAt = trailerOffset(tail, where);
        // The trailer fills the space between its offset and the tail; the int cast limits it to 2
        // GB.
        byte[] trailer = new byte[(int) (size - TAIL - trailerAt)];
        f.seek(trailerAt);
        f.readFully(trailer);
        return find(trailer, streamName, where);
    }

    /** The whole named stream of the ivg file. */
    public IvgDataStream readAll(String filePath, String streamName) {
        File file = new File(filePath);
        try {
            StreamInfo info;
            // The RandomAccessFile is only for the trailer and closes here. The returned stream
            // owns its own FileInputStream, which closing the IvgDataStream releases.
            try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
                info = info(f, streamName, file.getPath());
            }
            InputStream in = new FileInputStream(file);
            // skipNBytes throws an EOFException if the file is shorter than the recorded offset.
            in.skipNBytes(info.offset);
            // The bound stops reads at the stream's length, before the next stream or the trailer.
            return new IvgDataStream(info.header, new BoundedInputStream(in, info.length));
        } catch (IOException exc) {
            throw new UncheckedIOException(exc);
        }
    }

    // ------------------------------------------------------------------ stored files

    private static byte[] range(DataStore ds, Path path, long offset, long length) throws IOException {
        try (InputStream in = ds.openRange(path, offset, length)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static IvgDataStream open(DataStore ds, Path path, String streamName, boolean fromPosition, int chromosome, int position) {
        try {
            long size = ds.stat(path).get().size();
            // Two small range requests: the tail first, then exactly the trailer it points to.
            long trailerAt = trailerOffset(range(ds, path, size - TAIL, TAIL), path.toString());
            StreamInfo info = find(range(ds, path, trailerAt, size - TAIL - trailerAt), streamName, path.toString());
            // skip is relative to the stream's own data, as the index offsets are.
            long skip = fromPosition ? info.seek(chromosome, position) : 0;
            // When nothing remains, no zero-length range is requested; the stream yields no rows.
            if (info.length - skip == 0) {
                return new IvgDataStream(info.header, InputStream.nullInputStream());
            }
            // The range length already ends at the stream's last byte, so no BoundedInputStream is
            // needed here.
            return new IvgDataStream(info.header, ds.openRange(path, info.offset + skip, info.length - skip));
        } catch (IOException exc) {
            throw new UncheckedIOException(exc);
        }
    }

    /** The whole named stream of the ivg file stored at path. */
    public IvgDataStream readAll(DataStore ds, Path path, String streamName) {
        // With fromPosition false, the chromosome and position arguments are ignored and skip is
        // 0.
        return open(ds, path, streamName, false, 0, 0);
    }

    /**
     * The named stream of the stored ivg file from the last index point at or before
     * (chromosome, position); only the data from there on is downloaded.
     */
    public IvgDataStream readFrom(DataStore ds, Path path, String streamName, int chromosome, int position) {
        return open(ds, path, streamName, true, chromosome, position);
    }

    /** An input stream ending after a given number of bytes. */
    private static final class BoundedInputStream extends java.io.FilterInputStream {
        private long left;

        BoundedInputStream(InputStream in, long length) {
            super(in);
            this.left = length;
        }

        @Override
        public int read() throws IOException {
            // Once the budget is spent this returns end-of-stream without reading from the
            // underlying stream.
            if (left <= 0) {
                return -1;
            }
            int b = super.read();
            if (b >= 0) {
                left--;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) {
                return -1;
            }
            // Capping at left keeps a buffered read from going past the stream. The cast is safe
            // because the minimum never exceeds len.
            int n = super.read(b, off, (int) Math.min(len, left));
            if (n > 0) {
                left -= n;
            }
            return n;
        }
    }
}
