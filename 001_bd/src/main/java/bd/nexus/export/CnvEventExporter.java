/*
 * Builds CNV events through the base exporter and names their types with CallConstants. When
 * confidence data is present, it also writes the third column of each confidence row into the
 * matching event's significance.
 */
package bd.nexus.export;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tbl;
import bd.collections.tbl.Tuple;

import java.util.List;
import java.util.Map;

import legacy.bd.nexus.data.CallConstants;

import scala.collection.Iterator;
import scala.collection.JavaConversions;

class CnvEventExporter extends EventExporter {
    private final GenomeData confidenceGenomeData;

    CnvEventExporter(GenomeData callsGenomeData, GenomeData notesGenomeData, GenomeData classGenomeData, GenomeData confidenceGenomeData) {
        super(callsGenomeData, notesGenomeData, classGenomeData);
        this.confidenceGenomeData = confidenceGenomeData;
    }

    @Override
    List<JsonExporter.Event> createEventsForExport() {
        List<JsonExporter.Event> eventCalls = super.createEventsForExport();
        // != compares references, so this step is skipped only when the field holds the same
        // object that GenomeData.empty() returns.
        if (confidenceGenomeData != GenomeData.empty()) {
            addConfidenceToEvents(eventCalls);
        }
        return eventCalls;
    }

    private void addConfidenceToEvents(List<JsonExporter.Event> events) {
        Map<String, Tbl> confPerChromMap = JavaConversions.asJavaMap(confidenceGenomeData.chroms());
        int eventIndex = 0;
        // Rows are paired with events by position: the n-th confidence row across all chromosomes,
        // in map iteration order, goes to the n-th event. Both sources must therefore list
        // chromosomes and rows in the same order and counts, and a surplus row makes events.get
        // throw IndexOutOfBoundsException.
        for (Map.Entry<String, Tbl> chrEntries : confPerChromMap.entrySet()) {
            Iterator<Tuple> tupleIter = chrEntries.getValue().iterator().iter();
            while (tupleIter.hasNext()) {
                Tuple tuple = tupleIter.next();
                events.get(eventIndex).eventSignificance = tuple.d(2);
                eventIndex++;
            }
        }
    }

    @Override
    String getEventType(int value) {
        return CallConstants.getCallValueName(value);
    }
}
