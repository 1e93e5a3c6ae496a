package bd.nexus;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tbl;
import bd.collections.tbl.Tuple;
import bd.dbentities.io.ivg.IvgDataStream;
import bd.domainentities.core.Note;
import bd.nexus.acmg.AcmgInterpretation;

import java.util.Map;
import java.util.function.Function;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;

import scala.Option;
import scala.collection.JavaConverters;

/**
 * Turns a sample's stored data into valued regions of the organism: the event tables (per
 * chromosome name, rows of start, end and value: a call code, a segment mean, a classification,
 * notes ...) and the probe streams (ivg rows of chromosome index, start, end, value and channel).
 * Rows on chromosomes the organism does not have are left out; a missing table gives no regions.
 */
public final class SampleDataConverter {

    private SampleDataConverter() {
    }

    /** Integer values (call codes, mosaic codes, marked flags). */
    public static ValuedRegionList<Integer> calls(OrganismInfo organism, Option<GenomeData> data) {
        // Column 2 read as an int.
        return convert(organism, data, row -> row.i(2));
    }

    /** Text values (classifications, relevant genes, VCF filter tags, pre-classifications). */
    public static ValuedRegionList<String> convert(OrganismInfo organism, Option<GenomeData> data) {
        return convert(organism, data, row -> {
            String s = row.s(2);
            // A null text cell reads as "".
            return s == null ? "" : s;
        });
    }

    /** Number values (aberrant cell fractions, confidence scores, segment means). */
    public static ValuedRegionList<Double> convertToDouble(OrganismInfo organism, Option<GenomeData> data) {
        return convert(organism, data, row -> {
            Object v = row.apply(2);
            // A null or blank cell becomes NaN instead of being read by row.d(2), so empty number
            // cells mark missing values.
            return v == null || v.toString().trim().isEmpty() ? Double.NaN : row.d(2);
        });
    }

    /** As {@link #convertToDouble}, as a genome. */
    public static ValuedGenome<Double> convertToDoubleValuedGenome(OrganismInfo organism, Option<GenomeData> data) {
        return new ValuedGenome<>(organism, convertToDouble(organism, data));
    }

    /** Notes fields (notes, variant interpretations, audit logs). */
    public static ValuedRegionList<Note[]> notes(OrganismInfo organism, Option<GenomeData> data) {
        // The cell holds the notes' stored text field.
        return convert(organism, data, row -> Note.parseNotes(row.s(2)));
    }

    /** ACMG interpretations (their JSON text). */
    public static ValuedRegionList<AcmgInterpretation> acmg(OrganismInfo organism, Option<GenomeData> data) {
        return convert(organism, data, row -> AcmgInterpretation.fromJson(row.s(2)));
    }

    /**
     * Columns 0 and 1 of each row are start and end; the value function reads the rest. Absent
     * data gives an empty list.
     */
    static <T> ValuedRegionList<T> convert(OrganismInfo organism, Option<GenomeData> data, Function<Tuple, T> value) {
        DefaultValuedRegionListBuilder<T> builder = new DefaultValuedRegionListBuilder<>(organism);
        if (data.isDefined()) {
            for (Map.Entry<String, Tbl> e : JavaConverters.mapAsJavaMapConverter(data.get().chroms()).asJava().entrySet()) {
                int chrom = organism.getChromosomeIndex(e.getKey());
                // A negative index means the organism has no chromosome of this name, so its rows
                // are skipped.
                if (chrom < 0) {
                    continue;
                }
                Tbl t = e.getValue();
                for (int r = 0; r < t.rowCount(); r++) {
                    Tuple row = t.row(r);
                    builder.add(ValuedRegions.create(organism, chrom, row.d(0), row.d(1), value.apply(row)));
                }
            }
        }
        return builder.extract();
    }

    /**
     * The probes of an ivg probe stream (value and channel; channel 0 when the stream has none).
     * The stream is read to its end and closed.
     */
    public static ValuedGenome<ChannelVal> chanValProbes(OrganismInfo organism, IvgDataStream stream) {
        DefaultValuedRegionListBuilder<ChannelVal> builder = new DefaultValuedRegionListBuilder<>(organism);
        int chromCount = organism.chromosomes().length;
        try {
            // Chromosome index, start, end and value make four columns; a fifth column is the
            // channel.
            boolean hasChannel = stream.header().length() > 4;
            scala.collection.Iterator<Tuple> rows = stream.rows().iter();
            while (rows.hasNext()) {
                Tuple t = rows.next();
                int chrom = t.i(0);
                // Rows whose chromosome index is outside the organism's chromosomes are skipped.
                if (chrom >= 0 && chrom < chromCount) {
                    builder.add(ValuedRegions.create(organism, chrom, t.d(1), t.d(2),
                            new ChannelVal(t.d(3), hasChannel ? t.i(4) : 0)));
                }
            }
        } finally {
            // The stream is closed even when reading fails.
            stream.close();
        }
        return new ValuedGenome<>(organism, builder.extract());
    }
}
