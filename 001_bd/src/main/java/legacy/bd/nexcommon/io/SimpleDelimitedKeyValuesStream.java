package legacy.bd.nexcommon.io;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import legacy.bd.util.CompletionException;

/**
 * Reads a delimited text file whose first non-blank line names the columns, as one map of column
 * name to value per following non-blank line. Lines are split on tabs, or on commas when the header
 * holds no tab. Cells are trimmed; cells missing at the end of a row read as empty. The maps are
 * mutable. The stream can be iterated once.
 */
public class SimpleDelimitedKeyValuesStream implements Iterable<Map<String, String>>, Closeable {

    private final File file;
    private final BufferedReader reader;
    private final String[] header;
    private final String delimiter;
    private String nextLine;

    /**
     * Reads the header and the first data row in the constructor, so hasNext only has to check for
     * null.
     */
    public SimpleDelimitedKeyValuesStream(File file) {
        this.file = file;
        try {
            reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
            String line = nextNonBlank();
            if (line == null) {
                // Closed here because the caller never gets an object it could close.
                reader.close();
                throw new CompletionException("The file " + file.getPath() + " has no column names");
            }
            // A UTF-8 reader keeps a leading byte-order mark as U+FEFF. Without this, the first
            // column name would carry it.
            if (line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            // Chosen once from the header and used for every row.
            delimiter = line.contains("\t") ? "\t" : ",";
            header = split(line);
            nextLine = nextNonBlank();
        } catch (IOException e) {
            throw new CompletionException(e, "Error reading " + file.getPath() + ": " + e.getMessage());
        }
    }

    private String nextNonBlank() throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                return line;
            }
        }
        return null;
    }

    private String[] split(String line) {
        // The limit -1 keeps empty trailing cells, so a row ending in a delimiter still fills the
        // last column with "".
        String[] cells = line.split(delimiter, -1);
        for (int i = 0; i < cells.length; i++) {
            cells[i] = cells[i].trim();
        }
        return cells;
    }

    @Override
    public Iterator<Map<String, String>> iterator() {
        // Every iterator shares the one reader and nextLine, so the rows can be read only once in
        // total.
        return new Iterator<Map<String, String>>() {
            public boolean hasNext() {
                return nextLine != null;
            }

            public Map<String, String> next() {
                if (nextLine == null) {
                    throw new NoSuchElementException();
                }
                String[] cells = split(nextLine);
                Map<String, String> row = new HashMap<>();
                // Cells beyond the header are ignored, and missing ones read as "". With header
                // a,b the row "1" gives {a=1, b=""}. With duplicate column names, the later cell
                // wins.
                for (int i = 0; i < header.length; i++) {
                    row.put(header[i], i < cells.length ? cells[i] : "");
                }
                try {
                    // The next row is read ahead after this one is built, so a read error is
                    // raised by the call that returns the row before it.
                    nextLine = nextNonBlank();
                } catch (IOException e) {
                    throw new CompletionException(e, "Error reading " + file.getPath() + ": " + e.getMessage());
                }
                return row;
            }
        };
    }

    @Override
    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
            throw new CompletionException(e, "Error closing " + file.getPath() + ": " + e.getMessage());
        }
    }
}
