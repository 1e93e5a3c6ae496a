/*
 * Reuses the shared EventExporter unchanged except for how an integer call value is named as an
 * event type.
 */
package bd.nexus.export;

import bd.collections.genome.GenomeData;

import legacy.bd.cgh.model.SNPSegConstants;

class SnpEventExporter extends EventExporter {

    SnpEventExporter(GenomeData callsGenomeData, GenomeData notesGenomeData, GenomeData classGenomeData) {
        super(callsGenomeData, notesGenomeData, classGenomeData);
    }

    @Override
    String getEventType(int value) {
        // Names the value through SNPSegConstants' allele-call names.
        return SNPSegConstants.getAlleleCallValueName(value);
    }
}
