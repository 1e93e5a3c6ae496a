package bd.nexus;

import bd.collections.tbl.Header;
import bd.collections.tbl.Tuple;

import legacy.bd.cgh.ValuedRegion;

/**
 * Turns valued regions into rows of a sample's event tables (start, end, value) and names the
 * columns of those rows.
 */
public interface RowConverter<T> {

    /**
     * The columns of every row that convert returns, in the same order.
     */
    Header header();

    /**
     * Gives one row per region, laid out as header() names.
     */
    Tuple convert(ValuedRegion<T> region);
}
