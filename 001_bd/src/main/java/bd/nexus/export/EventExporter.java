/*
 * Turns per-chromosome call tables into export events and then fills in notes and classifications
 * from companion tables. createEventsForExport builds one Event per call row. Only when calls
 * exist does it merge notes and classifications, each pass walking its own table in the same order
 * and writing into the event at a running index. Subclasses supply getEventType to name the
 * integer call value.
 */
package bd.nexus.export;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tbl;
import bd.collections.tbl.Tuple;
import bd.common.util.StringUtil;
import bd.domainentities.core.Note;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import scala.collection.Iterator;
import scala.collection.JavaConversions;

abstract class EventExporter {
    private final GenomeData callsGenomeData;
    private final GenomeData notesGenomeData;
    private final GenomeData classGenomeData;

    EventExporter(GenomeData callsGenomeData, GenomeData notesGenomeData, GenomeData classGenomeData) {
        this.callsGenomeData = callsGenomeData;
        this.notesGenomeData = notesGenomeData;
        this.classGenomeData = classGenomeData;
    }

    List<JsonExporter.Event> createEventsForExport() {
        ArrayList<JsonExporter.Event> eventCalls = new ArrayList<>();
        // This is a reference comparison with the GenomeData.empty() object. When calls are absent
        // the result is an empty list, and notes and classifications are never read.
        if (callsGenomeData != GenomeData.empty()) {
            Map<String, Tbl> callsPerChromMap = JavaConversions.asJavaMap(callsGenomeData.chroms());
            // Chromosomes come in the converted map's iteration order, and the notes and
            // classification passes depend on their maps producing the same order and row counts.
            for (Map.Entry<String, Tbl> chrEntries : callsPerChromMap.entrySet()) {
                String chr = chrEntries.getKey();
                Iterator<Tuple> tupleIter = chrEntries.getValue().iterator().iter();
                while (tupleIter.hasNext()) {
                    Tuple tuple = tupleIter.next();
                    JsonExporter.Event e = new JsonExporter.Event();
                    // Column 0 holds the start, column 1 the end, and column 2 an integer code
                    // that getEventType turns into the type label.
                    e.start = tuple.i(0);
                    e.end = tuple.i(1);
                    e.eventType = getEventType(tuple.i(2));
                    e.chromosome = chr;
                    eventCalls.add(e);
                }
            }

            if (notesGenomeData != GenomeData.empty()) {
                addNotesToEvents(notesGenomeData, eventCalls);
            }

            if (classGenomeData != GenomeData.empty()) {
                addClassificationToEvents(classGenomeData, eventCalls);
            }
        }
        return eventCalls;
    }

    private void addNotesToEvents(GenomeData notes, ArrayList<JsonExporter.Event> events) {
        Map<String, Tbl> notesPerChromMap = JavaConversions.asJavaMap(notes.chroms());
        int eventIndex = 0;
        for (Map.Entry<String, Tbl> chrEntries : notesPerChromMap.entrySet()) {
            Iterator<Tuple> tupleIter = chrEntries.getValue().iterator().iter();
            while (tupleIter.hasNext()) {
                Tuple tuple = tupleIter.next();
                // Column 2 holds a serialized string that Note.parseNotes splits into separate
                // notes.
                String note = tuple.s(2);
                StringBuilder sb = new StringBuilder();
                Note[] noteArray = Note.parseNotes(note);
                for (int i = 0; i < noteArray.length; i++) {
                    Note n = noteArray[i];
                    String message = StringUtil.stripHtmlTags(n.text());
                    message = StringUtil.stripIllegalReportWhitespace(message);
                    // Each note becomes "[author, time] message" after HTML tags and illegal
                    // whitespace are stripped. Notes are joined with "; " with no trailing
                    // separator, so two notes give "[a, t1] m1; [b, t2] m2", and no notes give "".
                    String line = "[" + n.author()+", " + n.time() + "] " + message;
                    sb.append(line);
                    if (i < noteArray.length - 1) {
                        sb.append("; ");
                    }
                }
                // Pairing is positional: the n-th note row across chromosomes goes to the n-th
                // event. More rows than events throws IndexOutOfBoundsException.
                events.get(eventIndex).notes = sb.toString();
                eventIndex++;
            }
        }
    }

    private void addClassificationToEvents(GenomeData classifications, ArrayList<JsonExporter.Event> events) {
        Map<String, Tbl> classPerChromMap = JavaConversions.asJavaMap(classifications.chroms());
        int eventIndex = 0;
        for (Map.Entry<String, Tbl> chrEntries : classPerChromMap.entrySet()) {
            Iterator<Tuple> tupleIter = chrEntries.getValue().iterator().iter();
            while (tupleIter.hasNext()) {
                Tuple tuple = tupleIter.next();
                // The column 2 string is stored unchanged, using the same positional pairing as
                // the notes pass.
                events.get(eventIndex).classification = tuple.s(2);
                eventIndex++;
            }
        }
    }

    /**
     * Maps the integer from column 2 of a call row to the event type label written to JSON.
     */
    abstract String getEventType(int value);
}
