/*
 * Every public method funnels into read, which walks the stream's rows in order and maps each kept
 * row to a region with the function it is given. Rows on chromosomes below startChr are skipped;
 * the first row at or past endPos of endChr ends the read. The default bounds 0, Integer.MAX_VALUE
 * and 0 take every row. The stop test relies on rows ordered by chromosome and then start, because
 * rows after the first one past the bound are never read. The stream is closed on return, on the
 * early stop and on failure.
 */
package bd.nexus.io.indexed;

import bd.collections.tbl.Tuple;
import bd.dbentities.io.ivg.IvgDataStream;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Function;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.IntRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;

import scala.collection.Iterator;

/**
 * Reads genome-wide regions from indexed (ivg) streams, whose rows are the chromosome index,
 * start, end and value (probe streams may add the channel as a fifth column). Each read closes
 * the stream, also when it stops before the stream's end, so a stored stream gives its server
 * connection back.
 */
public final class GenomeIvgParser {
    private GenomeIvgParser() {
    }

    public static ValuedGenome<Integer> readIntValuedGenome(OrganismInfo organism, IvgDataStream data) throws IOException {
        return new ValuedGenome<>(organism, readIntValRegions(organism, data));
    }

    public static ValuedRegionList<Integer> readIntValRegions(OrganismInfo organism, IvgDataStream data) throws IOException {
        return readIntValRegions(organism, data, 0, Integer.MAX_VALUE, 0);
    }

    /**
     * The regions from the stream's position up to (not including) position endPos of chromosome
     * endChr.
     */
    public static ValuedRegionList<Integer> readIntValRegions(OrganismInfo organism, IvgDataStream data,
                                                              int startChr, int endChr, int endPos) throws IOException {
        return read(organism, data, startChr, endChr, endPos,
                t -> new IntRegion(organism, t.i(0), t.i(1), t.i(2), t.i(3)));
    }

    public static ValuedGenome<ChannelVal> readChannelValGenome(OrganismInfo organism, IvgDataStream data) throws IOException {
        return readChannelValGenome(organism, data, 0, Integer.MAX_VALUE, 0);
    }

    public static ValuedGenome<ChannelVal> readChannelValGenome(OrganismInfo organism, IvgDataStream data,
                                                                int startChr, int endChr, int endPos) throws IOException {
        ValuedRegionList<ChannelVal> regions = read(organism, data, startChr, endChr, endPos,
                t -> ValuedRegions.create(organism, t.i(0), t.i(1), t.i(2),
                        t.length() > 4 ? new ChannelVal(t.d(3), t.i(4)) : new ChannelVal(t.d(3))));
        return new ValuedGenome<>(organism, regions);
    }

    @SuppressWarnings("unchecked")
    private static <T> ValuedRegionList<T> read(OrganismInfo organism, IvgDataStream data, int startChr, int endChr,
                                                int endPos, Function<Tuple, legacy.bd.cgh.ValuedRegion<T>> toRegion) throws IOException {
        DefaultValuedRegionListBuilder<T> builder = new DefaultValuedRegionListBuilder<>(organism);
        // try-with-resources closes the stream also when the loop breaks early.
        try (data) {
            Iterator<Tuple> rows = data.rows().iter();
            while (rows.hasNext()) {
                Tuple t = rows.next();
                int chr = t.i(0);
                // With endChr 3 and endPos 1000, row (3, 999) is kept, while (3, 1000) and (4, 5)
                // each stop the read.
                if (chr > endChr || (chr == endChr && t.i(1) >= endPos)) {
                    break;
                }
                // Earlier chromosomes are still read and discarded; there is no seek to startChr.
                if (chr >= startChr) {
                    builder.add(toRegion.apply(t));
                }
            }
        } catch (UncheckedIOException e) {
            // Unwraps an UncheckedIOException thrown while iterating, so callers see its cause as
            // a checked IOException.
            throw e.getCause();
        }
        // Unchecked cast of the builder's result to the caller's value type.
        return (ValuedRegionList<T>) builder.extract();
    }
}
