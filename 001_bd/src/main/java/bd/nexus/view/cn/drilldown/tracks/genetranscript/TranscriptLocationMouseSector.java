/*
 * The default-cursor sector beside a transcript's drawn extent, whose tooltip names the transcript
 * and its gene.
 */
package bd.nexus.view.cn.drilldown.tracks.genetranscript;

import bd.nexus.view.cn.drilldown.elements.GeneTranscriptElement;

/**
 * A mouse sector that represents the location of a transcript
 * 
 */
class TranscriptLocationMouseSector extends MouseSector {

    TranscriptLocationMouseSector(final GeneTranscriptElement.GeneView geneView, final GeneTranscriptElement.Transcript transcript) {
        super(DEFAULT_CURSOR, formatToolTipText(geneView, transcript));
    }

    private static String formatToolTipText(final GeneTranscriptElement.GeneView geneView, final GeneTranscriptElement.Transcript transcript) {
        // For example, a transcript named "T1" in a gene view whose tooltip is "G" gives "T1 (G)".
        return transcript.name + " (" + geneView.getToolTipText() + ")";
    }

}
