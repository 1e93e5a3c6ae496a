/*
 * The sector over a gene's expand/collapse triangle. A click flips that gene's open state and
 * refreshes the element.
 */
package bd.nexus.view.cn.drilldown.tracks.genetranscript;

import bd.nexus.view.cn.drilldown.elements.GeneTranscriptElement;
import bd.nexus.view.cn.drilldown.tracks.GeneTranscriptTrack;

/**
 * A mouse sector that represents the expand / contract triangle
 * 
 */
class ToggleOpenMouseSector extends MouseSector {

    private final GeneTranscriptElement.GeneView geneView;

    ToggleOpenMouseSector(final GeneTranscriptElement.GeneView geneView) {
        super(DEFAULT_CURSOR, null);
        this.geneView = geneView;
    }

    @Override
    public void handleClick(GeneTranscriptTrack genesTrack, GeneTranscriptElement genesElement, boolean isPopupTrigger) {
        geneView.toggleIsOpen();
        // The underline is always cleared first. viewElementsChanged(true) is called only when
        // setUnderlinedLink returns false.
        if (!genesElement.setUnderlinedLink(null)) {
            genesElement.viewElementsChanged(true);
        }
    }

}
