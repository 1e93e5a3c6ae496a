package legacy.bd.nexus.io.indexed;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import bd.collections.primitive.DoubleFormat;
import bd.collections.primitive.IntFormat;
import bd.collections.primitive.TypeFormat;
import bd.collections.tbl.ArrayTuple;
import bd.collections.tbl.Header;
import bd.collections.tbl.Tuple;
import bd.dbentities.io.ivg.IvgDataStream;
import bd.dbentities.io.ivg.IvgDataStream$;
import bd.dbentities.io.ivg.IvgWriter;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Genomes of values as streams of ivg files: one row per region, in chromosome (index) and start
 * order, with the columns chromosome (index), start, end and the value: an int, or for probe
 * values a double and its channel.
 */
public final class GenomeIO {

    private static final String[] INT_COLUMNS = {"chromosome", "start", "end", "value"};
    private static final String[] CHANNEL_COLUMNS = {"chromosome", "start", "end", "value", "channel"};

    private GenomeIO() {
    }

    /** Writes vg as the only stream, named streamName, of file. */
    public static void writeInts(File file, String streamName, ValuedGenome<Integer> vg) throws IOException {
        IntFormat i = new IntFormat();
        // Each Integer value fills the one value column.
        write(file, streamName, new Header(INT_COLUMNS, new TypeFormat[]{i, i, i, i}), vg, v -> new Object[]{v});
    }

    /** Writes probe values (value and channel) as the only stream, named streamName, of file. */
    public static void writeChannelVal(File file, String streamName, ValuedGenome<ChannelVal> vg) throws IOException {
        IntFormat i = new IntFormat();
        write(file, streamName, new Header(CHANNEL_COLUMNS, new TypeFormat[]{i, i, i, new DoubleFormat(), i}), vg,
                v -> new Object[]{v.val, v.channel});
    }

    /**
     * Reads the probe values of the stream streamName of file; a stream without a channel column
     * reads as channel 0.
     */
    public static ValuedGenome<ChannelVal> readChannelVal(File file, String streamName, OrganismInfo organism)
            throws IOException {
        DefaultValuedRegionListBuilder<ChannelVal> builder = new DefaultValuedRegionListBuilder<>(organism);
        try (IvgDataStream stream = IvgDataStream$.MODULE$.readAll(file.getPath(), streamName)) {
            // More than the four columns (chromosome, start, end, value) means there is a channel
            // column at index 4.
            boolean hasChannel = stream.header().length() > 4;
            scala.collection.Iterator<Tuple> rows = stream.rows().iter();
            while (rows.hasNext()) {
                Tuple t = rows.next();
                ChannelVal v = new ChannelVal(t.d(3), hasChannel ? t.i(4) : 0);
                // The chromosome is read as its index, and start and end as doubles.
                builder.add(ValuedRegions.create(organism, t.i(0), t.d(1), t.d(2), v));
            }
        } catch (UncheckedIOException e) {
            // Unwraps to the checked IOException this method declares.
            throw e.getCause();
        }
        return new ValuedGenome<>(organism, builder.extract());
    }

    private static <T> void write(File file, String streamName, Header header, ValuedGenome<T> vg,
                                  Function<T, Object[]> values) throws IOException {
        // All rows are built in memory before the writer opens, so a failing values function stops
        // before the file is touched.
        List<Tuple> rows = new ArrayList<>();
        // Chromosome indexes are sorted so rows come out in chromosome order. Within a chromosome,
        // regions keep the genome's order.
        List<Integer> chroms = new ArrayList<>(vg.availableChromosomes());
        Collections.sort(chroms);
        for (int chr : chroms) {
            for (ValuedRegion<T> r : vg.get(chr)) {
                Object[] v = values.apply(r.getValue());
                Object[] row = new Object[3 + v.length];
                row[0] = chr;
                // Start and end are stored as ints, rounded to the nearest whole position.
                row[1] = (int) Math.round(r.start());
                row[2] = (int) Math.round(r.end());
                System.arraycopy(v, 0, row, 3, v.length);
                rows.add(new ArrayTuple(row));
            }
        }
        try (IvgWriter writer = new IvgWriter(file)) {
            writer.writeStream(streamName, header, rows.iterator());
        } catch (UncheckedIOException e) {
            // Unwraps to the checked IOException this method declares.
            throw e.getCause();
        }
    }
}
