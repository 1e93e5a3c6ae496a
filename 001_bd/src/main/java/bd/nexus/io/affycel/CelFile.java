/*
 * Loads the cell intensities of a CEL file. The file is memory-mapped and its format chosen from
 * its first bytes: first the generic marker in the first byte, then the XDA marker in the first
 * little-endian int, and otherwise a line-by-line text read. Each reader builds a CelFile from a
 * column count, a row count and a flat float array. The binary readers share the mapped buffer's
 * position, which skipString and readWString move forward, so their reads must follow the file
 * layout in order.
 */
package bd.nexus.io.affycel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The cell intensities of an Affymetrix CEL file, indexed y * cols + x. Reads the text (v3),
 * binary (XDA, v4) and Command Console (generic) formats.
 */
final class CelFile {
    /**
     * Compared with the first four bytes read as a little-endian int.
     */
    private static final int XDA_MAGIC = 64;
    /**
     * Compared with the first byte alone, read unsigned. An XDA file's first byte is the low byte
     * of its little-endian magic (64), so it never matches this value.
     */
    private static final int GENERIC_MAGIC = 59;

    final int cols;
    final int rows;
    /**
     * Its length comes from numCells (XDA), from the Intensity set's row count (generic) or from
     * cols * rows (text).
     */
    final float[] intensities;

    private CelFile(int cols, int rows, float[] intensities) {
        this.cols = cols;
        this.rows = rows;
        this.intensities = intensities;
    }

    static CelFile read(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"); FileChannel ch = raf.getChannel()) {
            ByteBuffer buf = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size());
            int firstByte = Byte.toUnsignedInt(buf.get(0));
            if (firstByte == GENERIC_MAGIC) {
                // order() switches the byte order of this same buffer and returns it. From here
                // on, every int, char and float in the generic reader is read big-endian.
                return readGeneric(buf.order(ByteOrder.BIG_ENDIAN));
            }
            // This call also leaves the buffer little-endian, and readXda depends on that for all
            // of its reads.
            if (buf.order(ByteOrder.LITTLE_ENDIAN).getInt(0) == XDA_MAGIC) {
                return readXda(buf);
            }
        }
        // The text reader reopens the file by path, after try-with-resources has closed the
        // channel.
        return readText(file);
    }

    private static CelFile readXda(ByteBuffer buf) {
        // Skips the 4-byte magic and the 4-byte version.
        buf.position(8); // magic, version
        int cols = buf.getInt();
        int rows = buf.getInt();
        // The cell count, not cols * rows, sizes the array.
        int numCells = buf.getInt();
        skipString(buf); // header
        skipString(buf); // algorithm
        skipString(buf); // algorithm parameters
        buf.getInt(); // cell margin
        buf.getInt(); // outliers
        buf.getInt(); // masked
        buf.getInt(); // sub-grids
        float[] intensities = new float[numCells];
        // Each cell record is 10 bytes: a float mean, a float deviation and a short pixel count.
        // Only the mean is kept, in file order.
        for (int i = 0; i < numCells; i++) {
            intensities[i] = buf.getFloat();
            buf.getFloat(); // standard deviation
            buf.getShort(); // pixels
        }
        return new CelFile(cols, rows, intensities);
    }

    /**
     * Skips an int byte-length prefix and then that many bytes. The length is read in the buffer's
     * current byte order.
     */
    private static void skipString(ByteBuffer buf) {
        int len = buf.getInt();
        buf.position(buf.position() + len);
    }

    /**
     * Command Console files: a generic header with the parameters affymetrix-cel-rows/-cols, then
     * data groups of data sets; intensities are the float column of the "Intensity" set.
     */
    private static CelFile readGeneric(ByteBuffer buf) throws IOException {
        // Skips a one-byte magic and a one-byte version.
        buf.position(2); // magic, version
        int numGroups = buf.getInt();
        // The absolute offset of the first data group. Groups and sets are chained by such
        // offsets, not laid out one after another.
        int groupPos = buf.getInt();
        // size[0] holds rows and size[1] holds cols. Each stays 0 if no header parameter names it.
        int[] size = new int[2];
        readHeader(buf, size);
        for (int g = 0; g < numGroups; g++) {
            buf.position(groupPos);
            int nextGroup = buf.getInt();
            int setPos = buf.getInt();
            int numSets = buf.getInt();
            readWString(buf); // group name
            for (int s = 0; s < numSets; s++) {
                buf.position(setPos);
                // firstElement is the absolute offset of the set's data, and nextSet is the offset
                // of the following set in this group.
                int firstElement = buf.getInt();
                int nextSet = buf.getInt();
                String name = readWString(buf);
                int numParams = buf.getInt();
                // Each parameter is a wide-string name, a byte-length value and a wide-string
                // type, all skipped here.
                for (int p = 0; p < numParams; p++) {
                    readWString(buf);
                    skipString(buf);
                    readWString(buf);
                }
                int numColumns = buf.getInt();
                // Each column is a wide-string name, a one-byte type and an int size.
                for (int c = 0; c < numColumns; c++) {
                    readWString(buf);
                    buf.get();
                    buf.getInt();
                }
                int numRows = buf.getInt();
                // Only a set named exactly "Intensity" is read: numRows big-endian floats taken
                // one after another from firstElement.
                if ("Intensity".equals(name)) {
                    buf.position(firstElement);
                    float[] intensities = new float[numRows];
                    for (int i = 0; i < numRows; i++) {
                        intensities[i] = buf.getFloat();
                    }
                    return new CelFile(size[1], size[0], intensities);
                }
                setPos = nextSet;
            }
            groupPos = nextGroup;
        }
        // Reached when no set in any group is named "Intensity".
        throw new IOException("The CEL file has no intensities");
    }

    /**
     * Reads a generic data header (and those of its parents), taking rows and cols from its
     * parameters.
     */
    private static void readHeader(ByteBuffer buf, int[] size) {
        skipString(buf); // data type id
        skipString(buf); // file id
        readWString(buf); // creation time
        readWString(buf); // locale
        int numParams = buf.getInt();
        for (int p = 0; p < numParams; p++) {
            String name = readWString(buf);
            int len = buf.getInt();
            byte[] value = new byte[len];
            buf.get(value);
            readWString(buf); // type
            if (name.equals("affymetrix-cel-rows")) {
                // ByteBuffer.wrap is big-endian by default, so the first four value bytes are
                // decoded as a big-endian int.
                size[0] = ByteBuffer.wrap(value).getInt();
            } else if (name.equals("affymetrix-cel-cols")) {
                size[1] = ByteBuffer.wrap(value).getInt();
            }
        }
        // Parent headers use the same layout and are read recursively. A later header that also
        // names rows or cols overwrites the earlier value.
        int numParents = buf.getInt();
        for (int i = 0; i < numParents; i++) {
            readHeader(buf, size);
        }
    }

    /**
     * An int count of UTF-16 chars, each two bytes in the buffer's order.
     */
    private static String readWString(ByteBuffer buf) {
        int len = buf.getInt();
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = buf.getChar();
        }
        return new String(chars);
    }

    /**
     * The text format: [HEADER] Cols=/Rows=, [INTENSITY] lines "x y mean stdv npixels".
     */
    private static CelFile readText(File file) throws IOException {
        int cols = 0;
        int rows = 0;
        float[] intensities = null;
        // ISO-8859-1 maps every byte to a char, so no line fails to decode.
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.ISO_8859_1)) {
            String section = "";
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Any bracketed line starts a new section, so Cols=/Rows= count only under
                // [HEADER].
                if (line.startsWith("[")) {
                    section = line;
                } else if (section.equals("[HEADER]") && line.startsWith("Cols=")) {
                    cols = Integer.parseInt(line.substring(5).trim());
                } else if (section.equals("[HEADER]") && line.startsWith("Rows=")) {
                    rows = Integer.parseInt(line.substring(5).trim());
                } else if (section.equals("[INTENSITY]") && !line.isEmpty() && Character.isDigit(line.charAt(0))) {
                    if (intensities == null) {
                        // The array is sized at the first data line, so Cols and Rows must come
                        // before [INTENSITY]. If they don't, it has length 0 and the store fails.
                        intensities = new float[cols * rows];
                    }
                    String[] f = line.split("\\s+");
                    // Fields are x, y and mean. For example, in 3 columns, "2 1 400.0 …" stores
                    // 400.0 at index 1 * 3 + 2 = 5.
                    intensities[Integer.parseInt(f[1]) * cols + Integer.parseInt(f[0])] = Float.parseFloat(f[2]);
                }
            }
        }
        // A file with no data line under [INTENSITY] is rejected, and the message names the file.
        if (intensities == null) {
            throw new IOException(file.getName() + " is not a CEL file");
        }
        return new CelFile(cols, rows, intensities);
    }
}
