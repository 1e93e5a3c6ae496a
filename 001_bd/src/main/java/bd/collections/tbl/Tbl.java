package bd.collections.tbl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import scala.collection.JavaConverters;

/**
 * A table held in memory: a header and its rows.
 */
public class Tbl {

    private final Header header;
    private final List<Tuple> rows;

    public Tbl(Header header, List<Tuple> rows) {
        this.header = header;
        // Copied, then wrapped: the caller's list can change without affecting the table, and the
        // rows cannot be changed through it.
        this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
    }

    public Header header() {
        return header;
    }

    /** Number of rows. */
    public int length() {
        return rows.size();
    }

    /** Number of rows (same as {@link #length()}). */
    public int rowCount() {
        return rows.size();
    }

    public Tuple row(int row) {
        return rows.get(row);
    }

    /** The value at the row and column. */
    public Object value(int row, int column) {
        return rows.get(row).apply(column);
    }

    /** A fresh iterator over the rows, from the first. */
    public TblIterator iterator() {
        // A new iterator each call, so the rows can be read again, unlike a TblIterator.
        return new TblIterator(header, JavaConverters.asScalaIteratorConverter(rows.iterator()).asScala());
    }
}
