package bd.collections.tbl;

import scala.Function1;
import scala.collection.Iterator;

/**
 * A one-pass stream of table rows with their header, as read from a file or a stored table.
 */
public class TblIterator {

    private final Header header;
    /**
     * Every iter() call returns this same iterator, so reading rows from it advances it for all
     * holders.
     */
    private final Iterator<Tuple> iter;

    public TblIterator(Header header, Iterator<Tuple> iter) {
        this.header = header;
        this.iter = iter;
    }

    public Header header() {
        return header;
    }

    /** The rows. */
    public Iterator<Tuple> iter() {
        return iter;
    }

    /** The rows for which the predicate gives true (a Boolean), same header. */
    public TblIterator filter(Function1<Tuple, Object> predicate) {
        // Lazy and built over the same iterator; after filtering, read rows only from the returned
        // TblIterator.
        return new TblIterator(header, iter.filter(predicate));
    }
}
