/*
 * Parses an array layout into its grid size and a map from probe set name to flat cell indexes,
 * kept in file order. read peeks at the first four bytes as a little-endian int; if they equal
 * XDA_MAGIC the binary parser maps the whole file, otherwise the file is reopened and parsed as
 * ISO-8859-1 text. Both parsers compute each cell index as y * cols + x, so cols must be known
 * before any cell is read. In the text format this means the [Chip] Cols= line must come before
 * the unit blocks; otherwise indexes are computed with cols 0.
 */
package bd.nexus.io.affycel;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An Affymetrix array layout (CDF): the probe sets and the cells (x, y) of each. Reads the text
 * format and the binary (XDA) format.
 */
final class CdfFile {
    /**
     * Compared with the file's first int, read little-endian; any other value sends the file to
     * the text parser.
     */
    private static final int XDA_MAGIC = 67;

    /**
     * Grid width, and the stride of the flat cell index: cell x=3, y=2 on a 100-column array is 2
     * * 100 + 3 = 203.
     */
    final int cols;
    final int rows;
    /** Probe set name to the cell indexes (y * cols + x) of its probes. */
    final Map<String, int[]> probeSets;

    private CdfFile(int cols, int rows, Map<String, int[]> probeSets) {
        this.cols = cols;
        this.rows = rows;
        this.probeSets = probeSets;
    }

    static CdfFile read(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file.toPath()))) {
            // DataInputStream reads big-endian, so the bytes are reversed to get the little-endian
            // header value. A file shorter than four bytes ends here with an EOFException instead
            // of reaching the text parser.
            int first = Integer.reverseBytes(in.readInt());
            if (first == XDA_MAGIC) {
                // The probe stream is closed by the try-with-resources before readXda opens the
                // file again.
                return readXda(file);
            }
        }
        return readText(file);
    }

    private static CdfFile readXda(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"); FileChannel ch = raf.getChannel()) {
            // Mapping the whole file lets the loop below jump to each probe set's absolute offset;
            // every multi-byte field is little-endian.
            ByteBuffer buf = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size()).order(ByteOrder.LITTLE_ENDIAN);
            buf.getInt(); // magic
            buf.getInt(); // version
            // Grid sizes are unsigned 16-bit, so values above 32767 do not come out negative.
            int cols = Short.toUnsignedInt(buf.getShort());
            int rows = Short.toUnsignedInt(buf.getShort());
            int numProbeSets = buf.getInt();
            int numQc = buf.getInt();
            int refSeqLen = buf.getInt();
            buf.position(buf.position() + refSeqLen);
            String[] names = new String[numProbeSets];
            // Probe set names are fixed 64-byte fields, padded with NUL bytes.
            byte[] name = new byte[64];
            for (int i = 0; i < numProbeSets; i++) {
                buf.get(name);
                names[i] = cString(name);
            }
            // Offsets of the QC units, 4 bytes each, are skipped; only the probe set offsets that
            // follow are used.
            buf.position(buf.position() + 4 * numQc);
            int[] positions = new int[numProbeSets];
            for (int i = 0; i < numProbeSets; i++) {
                positions[i] = buf.getInt();
            }
            Map<String, int[]> sets = new LinkedHashMap<>();
            for (int i = 0; i < numProbeSets; i++) {
                // Each unit is read at its absolute offset, so the order of unit records in the
                // file does not matter.
                buf.position(positions[i]);
                buf.getShort(); // unit type
                buf.get(); // direction
                buf.getInt(); // atoms
                int numBlocks = buf.getInt();
                int numCells = buf.getInt();
                buf.getInt(); // unit number
                buf.get(); // cells per atom
                // Sized by the unit header's cell count; the guard below drops cells beyond it,
                // and a shorter list is trimmed when stored.
                int[] cells = new int[numCells];
                int n = 0;
                for (int b = 0; b < numBlocks; b++) {
                    buf.getInt(); // atoms
                    int blockCells = buf.getInt();
                    buf.get(); // cells per atom
                    buf.get(); // direction
                    buf.getInt(); // first atom
                    buf.getInt(); // unused
                    buf.position(buf.position() + 64); // block name
                    for (int c = 0; c < blockCells; c++) {
                        buf.getInt(); // atom
                        int x = Short.toUnsignedInt(buf.getShort());
                        int y = Short.toUnsignedInt(buf.getShort());
                        buf.getInt(); // index position
                        buf.get(); // probe base
                        buf.get(); // target base
                        if (n < cells.length) {
                            cells[n++] = y * cols + x;
                        }
                    }
                }
                // For example, a header count of 8 with 6 cells listed stores a copy of length 6.
                // A repeated name replaces the earlier entry.
                sets.put(names[i], n == cells.length ? cells : java.util.Arrays.copyOf(cells, n));
            }
            return new CdfFile(cols, rows, sets);
        }
    }

    /**
     * Decodes up to the first NUL byte, or the whole field when it has none.
     */
    private static String cString(byte[] bytes) {
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, StandardCharsets.US_ASCII);
    }

    /**
     * The text format: [Chip] Rows=/Cols=, then per unit block [UnitN_BlockM] with Name= and
     * CellN=x&lt;TAB&gt;y&lt;TAB&gt;... lines.
     */
    private static CdfFile readText(File file) throws IOException {
        // These stay 0 unless a [Chip] section sets them, which is how a non-CDF file is detected
        // after the loop.
        int cols = 0;
        int rows = 0;
        Map<String, List<Integer>> sets = new LinkedHashMap<>();
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.ISO_8859_1)) {
            String section = "";
            String blockName = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Any new section clears blockName, so Cell lines in a section without a Name=
                // line are ignored.
                if (line.startsWith("[")) {
                    section = line;
                    blockName = null;
                } else if (section.equals("[Chip]") && line.startsWith("Rows=")) {
                    rows = Integer.parseInt(line.substring(5).trim());
                } else if (section.equals("[Chip]") && line.startsWith("Cols=")) {
                    cols = Integer.parseInt(line.substring(5).trim());
                } else if (section.contains("_Block") && line.startsWith("Name=")) {
                    blockName = line.substring(5).trim();
                    // Blocks with the same name append to one list, so a probe set spread over
                    // several blocks ends up with all their cells.
                    sets.computeIfAbsent(blockName, k -> new ArrayList<>());
                } else if (section.contains("_Block") && blockName != null && line.startsWith("Cell") && !line.startsWith("CellHeader")) {
                    String[] cells = line.substring(line.indexOf('=') + 1).split("\t");
                    int x = Integer.parseInt(cells[0].trim());
                    int y = Integer.parseInt(cells[1].trim());
                    sets.get(blockName).add(y * cols + x);
                }
            }
        }
        if (cols == 0 || rows == 0) {
            throw new IOException(file.getName() + " is not a CDF file");
        }
        Map<String, int[]> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<Integer>> e : sets.entrySet()) {
            result.put(e.getKey(), e.getValue().stream().mapToInt(Integer::intValue).toArray());
        }
        return new CdfFile(cols, rows, result);
    }
}
