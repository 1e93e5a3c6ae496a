/*
 * Turns a sample's sequence-variant data into export events, then writes notes and classifications
 * onto those same events when that data exists. Each variant of each retrieved position becomes
 * one event with chromosome, start, end and a type name. The note rows are then matched to events
 * purely by order, using one running index across every chromosome table. So the note tables must
 * yield rows in the same order and count as the variants were listed.
 */
package bd.nexus.export;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tbl;
import bd.collections.tbl.Tuple;
import bd.common.util.StringUtil;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.io.iae.gson.IAEExclusionStrategy;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.domainentities.core.Note;
import bd.domainentities.core.SeqVarData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import scala.Option;
import scala.collection.Iterator;
import scala.collection.JavaConversions;

class SeqVarExporter {
    private final SeqVarData data;

    SeqVarExporter(SeqVarData data) {
        this.data = data;
    }

    /**
     * Returns an empty list when the data has no events. Notes and classification are added only
     * when notesClassif is defined.
     */
    List<JsonExporter.Event> createEventsForExport() {
        ArrayList<JsonExporter.Event> seqVarEvents = new ArrayList<>();
        if (data.hasEvents()) {
            scala.collection.immutable.List<IAEPosition> list = data
                    .retrieveEvents(IAEExclusionStrategy.newDefaultExclusionStrategy()).toList();
            seqVarEvents = extractSeqVarTypes(list);
            Option<GenomeData> seqVarNotesClassif = data.notesClassif();
            if (seqVarNotesClassif.isDefined()) {
                addNotesAndClassificationToEvents(seqVarEvents, seqVarNotesClassif.get());
            }
        }
        return seqVarEvents;
    }

    private ArrayList<JsonExporter.Event> extractSeqVarTypes(scala.collection.immutable.List<IAEPosition> iaePositionBuffer) {
        ArrayList<JsonExporter.Event> seqVarEvents = new ArrayList<>();
        Iterator<IAEPosition> tupleIter = iaePositionBuffer.iterator();
        while (tupleIter.hasNext()) {
            IAEPosition iaePos = tupleIter.next();
            final String chr = iaePos.getChromosome();
            for (IAEVariant variant : iaePos.getVariants()) {
                final int end = variant.getEnd();
                // Start is clamped so it never exceeds end: begin 120 with end 100 gives start 100
                // and end 100.
                final int start = Math.min(variant.getBegin(), end);
                // The variant type is resolved through SeqVarConstants here, and the resulting
                // name is resolved again in getEventType before being stored.
                final String variantType = SeqVarConstants.getSeqVarEventOrThrow(variant.getVariantType()).name();
                JsonExporter.Event e = new JsonExporter.Event();
                e.start = start;
                e.end = end;
                e.eventType = getEventType(variantType);
                e.chromosome = chr;
                seqVarEvents.add(e);
            }
        }
        return seqVarEvents;
    }

    private void addNotesAndClassificationToEvents(ArrayList<JsonExporter.Event> seqVarEvents, GenomeData seqVarNotesClassif) {
        Map<String, Tbl> seqVarDataPerChromMap = JavaConversions.asJavaMap(seqVarNotesClassif.chroms());
        // The index runs across all chromosome tables, so the nth row overall fills the nth event.
        // More rows than events makes ArrayList.get throw IndexOutOfBoundsException.
        int eventIndex = 0;
        for (Map.Entry<String, Tbl> chrEntries : seqVarDataPerChromMap.entrySet()) {
            Iterator<Tuple> tupleIter = chrEntries.getValue().iterator().iter();
            while (tupleIter.hasNext()) {
                Tuple tuple = tupleIter.next();
                // Column 2 holds the packed note text and column 3 the classification.
                final String note = tuple.s(2); //Get note for this seq var event
                StringBuilder sb = new StringBuilder();
                Note[] noteArray = Note.parseNotes(note);
                for (int i = 0; i < noteArray.length; i++) {
                    Note n = noteArray[i];
                    String message = StringUtil.stripHtmlTags(n.text());
                    message = StringUtil.stripIllegalReportWhitespace(message);
                    // Each note becomes "[author, time] message" after HTML tags and illegal
                    // report whitespace are stripped. Notes are joined with "; ", so two notes
                    // give "[a, t1] x; [b, t2] y", and no notes give an empty string.
                    String entry = "[" + n.author() + ", " + n.time() + "] " + message;
                    sb.append(entry);
                    if (i < noteArray.length - 1) {
                        sb.append("; ");
                    }
                }
                seqVarEvents.get(eventIndex).notes = sb.toString();
                seqVarEvents.get(eventIndex).classification = tuple.s(3);
                eventIndex++;
            }
        }
    }

    /**
     * Looks the name up again in SeqVarConstants and returns that constant's name.
     */
    private String getEventType(String value) {
        return SeqVarConstants.getSeqVarEventOrThrow(value).name();
    }
}
