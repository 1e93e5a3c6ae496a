package bd.domainentities.query;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import bd.domainentities.core.Note;
import scala.Option;
import scala.collection.JavaConversions;
import scala.collection.Seq;

/**
 * The answer of a similar-case query: the samples found, in result order, each with its similar
 * events (region, call, classification, notes), attributes, processing date and sample type.
 */
public class SamplesWithSimilarCaseData {

    /** One similar event of a sample. */
    public static final class RegClsNotesData {
        private final int start;
        private final int end;
        private final int call;
        private final String classification;
        private final String notes;

        public RegClsNotesData(int start, int end, int call, String classification, String notes) {
            this.start = start;
            this.end = end;
            this.call = call;
            this.classification = classification;
            this.notes = notes;
        }

        public int start() {
            return start;
        }

        public int end() {
            return end;
        }

        /** The call value (copy number or allelic event code). */
        public Integer call() {
            // Boxed from the int field, so this is never null.
            return call;
        }

        public String classification() {
            return classification;
        }

        /** The event's notes. */
        public Note[] notes() {
            // Empty text gives an empty array without calling the parser; notes must not be null
            // here.
            return notes.isEmpty() ? new Note[0] : Note.parseNotes(notes);
        }
    }

    /** Iterates a sample's similar events. */
    public static final class DataIterator implements Iterator<RegClsNotesData> {
        private final Iterator<RegClsNotesData> events;

        DataIterator(List<RegClsNotesData> events) {
            this.events = events.iterator();
        }

        public boolean hasNext() {
            return events.hasNext();
        }

        public RegClsNotesData next() {
            return events.next();
        }
    }

    /** What was found for one sample. */
    static final class SampleResult {
        final List<RegClsNotesData> events;
        final Map<String, String> factors;
        final Date processedDate;
        final String sampleType;
        final double score;

        SampleResult(List<RegClsNotesData> events, Map<String, String> factors, Date processedDate, String sampleType, double score) {
            this.events = events;
            this.factors = factors;
            this.processedDate = processedDate;
            this.sampleType = sampleType;
            this.score = score;
        }
    }

    /**
     * getSamples reports samples in this map's iteration order, so "result order" holds only if
     * the map keeps its entries in order.
     */
    private final Map<String, SampleResult> results;

    SamplesWithSimilarCaseData(Map<String, SampleResult> results) {
        this.results = results;
    }

    /** The sample names in result order. */
    public Seq<String> getSamples() {
        // The keys are copied into a new list, so the returned Seq does not follow later changes
        // to the map.
        return JavaConversions.asScalaBuffer(new ArrayList<>(results.keySet())).toList();
    }

    public Option<DataIterator> getDataIterator(String sample) {
        SampleResult r = results.get(sample);
        // None only for a sample that is not in the results.
        return r == null ? Option.empty() : Option.apply(new DataIterator(r.events));
    }

    /** The sample's attributes (factors). */
    public scala.collection.Map<String, String> getFactors(String sample) {
        // These getters expect a name from getSamples; an unknown sample throws
        // NullPointerException instead of giving None.
        return JavaConversions.mapAsScalaMap(results.get(sample).factors);
    }

    public Date getProcessedDate(String sample) {
        return results.get(sample).processedDate;
    }

    public String getSampleType(String sample) {
        return results.get(sample).sampleType;
    }
}
