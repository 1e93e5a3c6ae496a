package bd.nexus;

import bd.domainentities.core.Note;
import bd.domainentities.core.SvData;
import bd.nexus.view.cn.drilldown.NoteElement;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import scala.collection.Iterable;
import scala.collection.Iterator;
import scala.collection.JavaConverters;

/**
 * Turns the review's additions to structural variant events (notes, audit log, classification,
 * pre-classification, mark, variant interpretation) into the rows the sample's SV data stores,
 * one per event, keyed by the event's UUID.
 */
public final class SvEventsConverter {

    private SvEventsConverter() {
    }

    /**
     * Gives one row per event, in the events' order. All rows are built into a list before the
     * iterator is returned.
     */
    public static Iterator<SvData.SvTuple> convert(Iterable<SvEventDetails> events) {
        List<SvData.SvTuple> rows = new ArrayList<>();
        Iterator<SvEventDetails> it = events.iterator();
        while (it.hasNext()) {
            SvEventDetails e = it.next();
            // The UUID text is the row key. Null classifications become "". Notes and audit use
            // plain text, the variant interpretation the supported HTML version.
            rows.add(new SvData.SvTuple(e.getUid().toString(),
                    noteText(e.getNotes(), Note.PLAINTEXT_VERSION()),
                    noteText(e.getAudit(), Note.PLAINTEXT_VERSION()),
                    nullAsEmpty(e.getClassification()),
                    nullAsEmpty(e.getPreclassification()),
                    e.isEventMarked(),
                    noteText(e.getVariantInterpretation(), Note.SUPPORTED_HTML_VERSION())));
        }
        return JavaConverters.asScalaIteratorConverter(rows.iterator()).asScala();
    }

    /** The stored text of the notes (their text in the given note version). */
    static String noteText(Notes notes, int version) {
        List<Note> result = new ArrayList<>();
        // Null notes give the formatted text of no notes.
        if (notes != null) {
            for (NoteElement n : notes) {
                // The timestamp is taken as milliseconds, as java.util.Date expects.
                result.add(new Note(n.userId, new Date(n.timestamp), n.note, version));
            }
        }
        return Note.formatNotes(result.toArray(new Note[0]));
    }

    static String nullAsEmpty(String s) {
        return s == null ? "" : s;
    }
}
