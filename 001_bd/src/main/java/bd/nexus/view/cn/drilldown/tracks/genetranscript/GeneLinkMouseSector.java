/*
 * A hand-cursor sector over a gene's link. A click hands that gene to the track, and hovering
 * underlines the link on the element.
 */
package bd.nexus.view.cn.drilldown.tracks.genetranscript;

import bd.nexus.view.cn.drilldown.elements.GeneTranscriptElement;
import bd.nexus.view.cn.drilldown.tracks.GeneTranscriptTrack;

/**
 * A mouse sector that represents the gene link
 * 
 */
class GeneLinkMouseSector extends MouseSector {

    private final GeneTranscriptElement.GeneView geneView;

    GeneLinkMouseSector(final GeneTranscriptElement.GeneView geneView) {
        super(HAND_CURSOR, null);
        this.geneView = geneView;
    }

    @Override
    public void handleClick(GeneTranscriptTrack genesTrack, GeneTranscriptElement genesElement, boolean isPopupTrigger) {
        // geneIndex picks this view's gene out of the element's genes list. The popup flag lets
        // the track tell a menu trigger from a plain click.
        genesTrack.handleGeneClicked(genesElement.genes.get(geneView.geneIndex), isPopupTrigger);
    }

    @Override
    public void updateGenesElement(GeneTranscriptElement genesElement) {
        genesElement.setUnderlinedLink(geneView);
    }

}
