package bd.collections.genome;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bd.collections.tbl.Header;
import bd.collections.tbl.Tbl;
import bd.collections.tbl.Tuple;

/**
 * Collects the rows of a {@link GenomeData} chromosome by chromosome.
 */
public class GenomeDataBuilder {
    private final Header header;
    /**
     * Not final because extract() replaces it with a fresh map.
     */
    private Map<String, List<Tuple>> rows = new LinkedHashMap<>();

    /** @param header the columns of the rows (without a chromosome column) */
    public GenomeDataBuilder(Header header) {
        this.header = header;
    }

    /** Adds row to the table of the named chromosome ("chr1"); chromosomes keep the order of their first row. */
    public void add(String chromosome, Tuple row) {
        // A chromosome met again after others appends to its first list, so its rows need not
        // arrive together.
        rows.computeIfAbsent(chromosome, k -> new ArrayList<>()).add(row);
    }

    /** The data added so far; the builder starts empty again. */
    public GenomeData extract() {
        Map<String, Tbl> chroms = new LinkedHashMap<>();
        for (Map.Entry<String, List<Tuple>> e : rows.entrySet()) {
            chroms.put(e.getKey(), new Tbl(header, e.getValue()));
        }
        // The next add starts a new map, so data already extracted never gains rows from later
        // adds.
        rows = new LinkedHashMap<>();
        return new GenomeData(chroms);
    }
}
