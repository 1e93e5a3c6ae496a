/*
 * A hand-cursor sector over one transcript inside an open gene. A click reports the gene and the
 * transcript name to the track, and hovering underlines that transcript.
 */
package bd.nexus.view.cn.drilldown.tracks.genetranscript;

import bd.nexus.view.cn.drilldown.elements.GeneTranscriptElement;
import bd.nexus.view.cn.drilldown.tracks.GeneTranscriptTrack;

/**
 * A mouse sector that represents the transcript link
 * 
 */
class TranscriptLinkMouseSector extends MouseSector {

    private final GeneTranscriptElement.GeneView geneView;

    private final GeneTranscriptElement.Transcript transcript;

    TranscriptLinkMouseSector(final GeneTranscriptElement.GeneView geneView, final GeneTranscriptElement.Transcript transcript) {
        super(HAND_CURSOR, null);
        this.geneView = geneView;
        this.transcript = transcript;
    }

    @Override
    public void handleClick(GeneTranscriptTrack genesTrack, GeneTranscriptElement genesElement, boolean isPopupTrigger) {
        // The gene comes from the element's genes list at this view's geneIndex and is paired with
        // the transcript's name. The popup flag passes through unchanged.
        genesTrack.handleGeneTranscriptClicked(genesElement.genes.get(geneView.geneIndex), transcript.name, isPopupTrigger);
    }

    @Override
    public void updateGenesElement(GeneTranscriptElement genesElement) {
        // Unlike the gene link, the transcript itself becomes the underlined link.
        genesElement.setUnderlinedLink(transcript);
    }

}
