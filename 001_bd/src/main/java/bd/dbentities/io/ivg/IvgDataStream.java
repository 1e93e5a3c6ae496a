package bd.dbentities.io.ivg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import bd.collections.primitive.StringFormat;
import bd.collections.primitive.TypeFormat;
import bd.collections.tbl.ArrayTuple;
import bd.collections.tbl.Header;
import bd.collections.tbl.TblIterator;
import bd.collections.tbl.Tuple;
import scala.Function1;
import scala.collection.AbstractIterator;

/**
 * An open stream of an ivg file (see {@link IvgWriter} for the layout): rows of a chromosome
 * number (column 0) and further columns, read lazily from the file or the store, from the start
 * of the stream or from an index point before a genome position. Closing it releases the
 * source; a reader blocked on the stream then ends with an error.
 */
public class IvgDataStream implements AutoCloseable {
    private final Header header;
    private final BufferedReader lines;

    IvgDataStream(Header header, InputStream data) {
        this.header = header;
        // Decodes UTF-8, matching how IvgWriter encodes the lines.
        this.lines = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
    }

    /** Column names and formats; column 0 is the chromosome number. */
    public Header header() {
        return header;
    }

    /**
     * Every call reads from the same reader, so iterators from two calls would split the rows
     * between them. Only one of rows() or getTableIterator() should be consumed per stream.
     */
    private scala.collection.Iterator<Tuple> rowIterator() {
        return new AbstractIterator<Tuple>() {
            // The first line is read when the iterator is created, so hasNext() is a null check.
            // Read errors surface as UncheckedIOException.
            private String next = readLine();

            private String readLine() {
                try {
                    return lines.readLine();
                } catch (IOException exc) {
                    throw new UncheckedIOException(exc);
                }
            }

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public Tuple next() {
                String line = next;
                next = readLine();
                // The limit -1 keeps trailing empty cells, so "1\t100\t" gives 3 cells, not 2.
                return header.read(line.split("\t", -1));
            }
        };
    }

    /** The rows as read: column 0 the chromosome number (Integer). */
    public TblIterator rows() {
        return new TblIterator(header, rowIterator());
    }

    /**
     * The rows with the chromosome number in column chromColumn replaced by its name through
     * chromMapper (Integer to name).
     */
    public TblIterator getTableIterator(final Function1<Object, String> chromMapper, final int chromColumn) {
        String[] names = new String[header.length()];
        TypeFormat[] formats = new TypeFormat[header.length()];
        for (int c = 0; c < names.length; c++) {
            names[c] = header.name(c);
            // The chromosome column becomes a string column because chromMapper replaces the
            // number with a name.
            formats[c] = c == chromColumn ? new StringFormat() : header.format(c);
        }
        final Header named = new Header(names, formats);
        final scala.collection.Iterator<Tuple> rows = rowIterator();
        return new TblIterator(named, new AbstractIterator<Tuple>() {
            @Override
            public boolean hasNext() {
                return rows.hasNext();
            }

            @Override
            public Tuple next() {
                Tuple t = rows.next();
                Object[] values = new Object[t.length()];
                for (int c = 0; c < values.length; c++) {
                    // chromMapper receives the boxed Integer that the header's format parsed.
                    values[c] = c == chromColumn ? chromMapper.apply(t.apply(c)) : t.apply(c);
                }
                return new ArrayTuple(values);
            }
        });
    }

    @Override
    public void close() {
        try {
            // Closing the reader also closes the file or store input beneath it.
            lines.close();
        } catch (IOException exc) {
            throw new UncheckedIOException(exc);
        }
    }
}
