package bd.collections.genome;

import java.util.LinkedHashMap;

import bd.collections.primitive.TypeFormat;
import bd.collections.tbl.Header;
import bd.collections.tbl.TblIterator;
import bd.collections.tbl.Tuple;
import scala.Function1;
import scala.collection.Iterator;

/**
 * Companion of {@link GenomeData}.
 */
public final class GenomeData$ {
    /**
     * The single instance through which the static methods of GenomeData reach this companion.
     */
    public static final GenomeData$ MODULE$ = new GenomeData$();

    /**
     * Built once, so every empty() call returns this same object and callers can compare with it
     * by identity.
     */
    private final GenomeData empty = new GenomeData(new LinkedHashMap<>());

    private GenomeData$() {
    }

    public GenomeData empty() {
        return empty;
    }

    /**
     * Groups rows whose first column is the chromosome name by chromosome; each row is stored as
     * value(row). The tables' header is the rows' header without its first column, so value must
     * give tuples of the remaining columns' types.
     */
    public GenomeData create(TblIterator rows, Function1<Tuple, Tuple> value) {
        Header in = rows.header();
        // The rows' header needs at least the chromosome column; with no columns the array size is
        // -1 and this throws.
        String[] names = new String[in.length() - 1];
        TypeFormat[] formats = new TypeFormat[in.length() - 1];
        for (int c = 1; c < in.length(); c++) {
            names[c - 1] = in.name(c);
            formats[c - 1] = in.format(c);
        }
        GenomeDataBuilder builder = new GenomeDataBuilder(new Header(names, formats));
        Iterator<Tuple> it = rows.iter();
        while (it.hasNext()) {
            Tuple row = it.next();
            // Column 0 is the chromosome, read as text; value still receives the whole row. Row
            // ("chr1", 100, 2.5) goes to table "chr1" as value(row).
            builder.add(row.s(0), value.apply(row));
        }
        return builder.extract();
    }
}
