package bd.collections.tbl.io;

import bd.collections.tbl.Header;
import bd.collections.tbl.TblIterator;
import bd.collections.tbl.Tuple;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.NoSuchElementException;

import legacy.bd.util.CompletionException;

import scala.collection.AbstractIterator;

/**
 * Tables as tab-delimited text: one row per line, cells in header order, each written with its
 * column's format. No header line is read or written.
 */
public final class TabbedTblIO {

    private TabbedTblIO() {
    }

    /**
     * The rows of the reader's remaining lines, read lazily as the iterator advances. Blank lines
     * (no characters at all) are skipped. A line with too few cells or a cell its format cannot read fails with a
     * CompletionException naming the line; a read error is thrown as UncheckedIOException. The
     * reader is not closed.
     */
    public static TblIterator read(final Header header, final BufferedReader reader) {
        AbstractIterator<Tuple> rows = new AbstractIterator<Tuple>() {
            private int lineNo = 0;
            // The first line is read when the iterator is made, so read() itself already reads and
            // may throw UncheckedIOException.
            private String nextLine = advance();

            private String advance() {
                try {
                    String line;
                    do {
                        line = reader.readLine();
                        // Counts skipped blank lines too, so the numbers in error messages match
                        // the lines of the file.
                        lineNo++;
                    } while (line != null && (line.isEmpty() || line.equals("\r")));
                    return line;
                } catch (IOException ioe) {
                    throw new UncheckedIOException(ioe);
                }
            }

            @Override
            public boolean hasNext() {
                return nextLine != null;
            }

            @Override
            public Tuple next() {
                if (nextLine == null) {
                    throw new NoSuchElementException();
                }
                String line = nextLine;
                // Taken before advance() moves lineNo on to the following line.
                int n = lineNo;
                // Advancing before parsing lets a caller that catches the error go on with the
                // next line.
                nextLine = advance();
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                try {
                    // The limit -1 keeps trailing empty cells: "a\t\t" gives three cells, not one.
                    // The catch also takes a NumberFormatException from a numeric format.
                    return header.read(line.split("\t", -1));
                } catch (IllegalArgumentException iae) {
                    throw new CompletionException("Line " + n + ": " + iae.getMessage());
                }
            }
        };
        return new TblIterator(header, rows);
    }
}
