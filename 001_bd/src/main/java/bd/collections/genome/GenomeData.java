package bd.collections.genome;

import java.util.Collections;
import java.util.Map;

import bd.collections.tbl.Tbl;
import bd.collections.tbl.TblIterator;
import bd.collections.tbl.Tuple;
import scala.Function1;
import scala.collection.JavaConversions;

/**
 * Per-chromosome tables of a sample's data (calls, segments, notes ...): for each chromosome name
 * ("chr1"), a {@link Tbl} of rows without the chromosome column, chromosomes in the order they
 * were added.
 */
public class GenomeData {
    private final Map<String, Tbl> chroms;

    /** @param chroms chromosome name to its table, in chromosome order */
    public GenomeData(Map<String, Tbl> chroms) {
        // Wraps the given map without copying: later changes to it by the caller show through
        // here.
        this.chroms = Collections.unmodifiableMap(chroms);
    }

    /** Chromosome name to its table. */
    public scala.collection.Map<String, Tbl> chroms() {
        // Wraps the unmodifiable map without copying and keeps chromosome order; writes through it
        // fail.
        return JavaConversions.mapAsScalaMap(chroms);
    }

    /** Number of rows over all chromosomes. */
    public int size() {
        int n = 0;
        for (Tbl t : chroms.values()) {
            // Summed anew on every call, including each toString.
            n += t.rowCount();
        }
        return n;
    }

    @Override
    public String toString() {
        // For example "GenomeData[chr1, chr2] (120 rows)".
        return "GenomeData" + chroms.keySet() + " (" + size() + " rows)";
    }

    /** The shared empty data (callers compare with it by identity). */
    public static GenomeData empty() {
        return GenomeData$.MODULE$.empty();
    }

    /** See {@link GenomeData$#create(TblIterator, Function1)}. */
    public static GenomeData create(TblIterator rows, Function1<Tuple, Tuple> value) {
        return GenomeData$.MODULE$.create(rows, value);
    }
}
