package bd.collections.tbl;

import bd.collections.primitive.TypeFormat;

import scala.collection.Seq;

/**
 * The columns of a table: their names and the format each column's values are written in.
 */
public class Header {

    private final String[] names;
    private final TypeFormat[] formats;

    public Header(Seq<String> names, Seq<TypeFormat> formats) {
        if (names.length() != formats.length()) {
            throw new IllegalArgumentException(names.length() + " column names but " + formats.length() + " formats");
        }
        // The values are copied, so the header does not follow later changes of the sequences.
        this.names = new String[names.length()];
        this.formats = new TypeFormat[formats.length()];
        for (int k = 0; k < this.names.length; k++) {
            this.names[k] = names.apply(k);
            this.formats[k] = formats.apply(k);
        }
    }

    public Header(String[] names, TypeFormat[] formats) {
        if (names.length != formats.length) {
            throw new IllegalArgumentException(names.length + " column names but " + formats.length + " formats");
        }
        // Cloned so that later changes to the caller's arrays cannot alter the columns.
        this.names = names.clone();
        this.formats = formats.clone();
    }

    /** Number of columns. */
    public int length() {
        return names.length;
    }

    public String name(int column) {
        return names[column];
    }

    public TypeFormat format(int column) {
        return formats[column];
    }

    /** The tuple read from the cells of one line, column by column. */
    public Tuple read(String[] cells) {
        // Extra cells after the last column are ignored; too few throws, and TabbedTblIO reports
        // it with the line number.
        if (cells.length < names.length) {
            throw new IllegalArgumentException("Expected " + names.length + " columns but found " + cells.length);
        }
        Object[] values = new Object[names.length];
        for (int k = 0; k < values.length; k++) {
            // A format that fails throws here; NumberFormatException is an
            // IllegalArgumentException, like the column-count error above.
            values[k] = formats[k].read(cells[k]);
        }
        return new ArrayTuple(values);
    }

    /** The cells of the tuple's line, column by column. */
    public String[] write(Tuple tuple) {
        String[] cells = new String[names.length];
        for (int k = 0; k < cells.length; k++) {
            // The tuple needs at least one value per column; values beyond the header are not
            // written.
            cells[k] = formats[k].write(tuple.apply(k));
        }
        return cells;
    }
}
