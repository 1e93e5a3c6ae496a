package bd.nexus;

import bd.collections.genome.GenomeData;
import bd.collections.genome.GenomeDataBuilder;
import bd.collections.primitive.BooleanFormat;
import bd.collections.primitive.IntFormat;
import bd.collections.primitive.StringFormat;
import bd.collections.primitive.TypeFormat;
import bd.collections.tbl.ArrayTuple;
import bd.collections.tbl.Header;
import bd.collections.tbl.Tbl;
import bd.collections.tbl.Tuple;
import bd.domainentities.core.Note;
import bd.nexus.view.cn.drilldown.CallDetails;

import java.util.LinkedHashMap;
import java.util.Map;

import legacy.bd.cgh.model.OrganismInfo;

import scala.collection.Iterable;
import scala.collection.Iterator;
import scala.collection.JavaConverters;

/**
 * The review's additions to sequence variants as the sample's SeqVar data stores them: per
 * chromosome, one row per variant in the variants' order, with the columns start, end, notes,
 * classification, selected transcript, audit log, pre-classification, variant interpretation,
 * marked and relevant genes (see SeqVarData's column indexes).
 */
public final class SeqVarEventsConverter$ {
    /**
     * This is the single instance, since the constructor is private.
     */
    public static final SeqVarEventsConverter$ MODULE$ = new SeqVarEventsConverter$();

    /**
     * The column order must match the ArrayTuple built in convert: ten columns, start and end as
     * ints, and marked as the only boolean.
     */
    private static final Header HEADER = new Header(
            new String[]{"start", "end", "notes", "classification", "transcript", "audit", "preclassification",
                    "variantInterpretation", "marked", "relevantGenes"},
            new TypeFormat[]{new IntFormat(), new IntFormat(), new StringFormat(), new StringFormat(), new StringFormat(),
                    new StringFormat(), new StringFormat(), new StringFormat(), new BooleanFormat(), new StringFormat()});

    private SeqVarEventsConverter$() {
    }

    /**
     * The rows of the variants (given in their stored order).
     */
    public GenomeData convert(Iterable<CallDetails> seqVarEvents, OrganismInfo organism) {
        GenomeDataBuilder builder = new GenomeDataBuilder(HEADER);
        Iterator<CallDetails> it = seqVarEvents.iterator();
        while (it.hasNext()) {
            CallDetails d = it.next();
            // Start and end are rounded to whole positions, so 1234.5 becomes 1235. Without call
            // extras the classification is "", and null texts become "". Notes and audit are
            // stored as plain text, the variant interpretation in the supported HTML version.
            builder.add(organism.getChromosomeByNumber(d.region.chromosome()), new ArrayTuple(
                    (int) Math.round(d.region.start()),
                    (int) Math.round(d.region.end()),
                    SvEventsConverter.noteText(d.notes, Note.PLAINTEXT_VERSION()),
                    d.callExtras == null ? "" : SvEventsConverter.nullAsEmpty(d.callExtras.classification),
                    SvEventsConverter.nullAsEmpty(d.selectedTranscriptDet),
                    SvEventsConverter.noteText(d.audit, Note.PLAINTEXT_VERSION()),
                    SvEventsConverter.nullAsEmpty(d.preclassification),
                    SvEventsConverter.noteText(d.variantInterpretation, Note.SUPPORTED_HTML_VERSION()),
                    d.eventMarked,
                    SvEventsConverter.nullAsEmpty(d.relevantGenes)));
        }
        return builder.extract();
    }

    /**
     * Chromosome name to an iterator over its rows, in order.
     */
    public scala.collection.Map<String, Iterator<Tuple>> mapToIterator(GenomeData data) {
        // LinkedHashMap keeps the chromosomes in the order the data's map gives them.
        Map<String, Iterator<Tuple>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Tbl> e : JavaConverters.mapAsJavaMapConverter(data.chroms()).asJava().entrySet()) {
            // Each iterator makes one pass over that chromosome's rows.
            result.put(e.getKey(), e.getValue().iterator().iter());
        }
        return JavaConverters.mapAsScalaMapConverter(result).asScala();
    }
}
