package bd.nexus.view.cn.drilldown.tracks.genetranscript;

import bd.nexus.view.cn.drilldown.elements.GeneTranscriptElement;

/**
 * A mouse sector that represents the location of a gene
 * 
 */
class GeneLocationMouseSector extends MouseSector {

    GeneLocationMouseSector(final GeneTranscriptElement.GeneView geneView) {
        // The tool tip text is captured once, when the sector is created on each mouse move.
        super(DEFAULT_CURSOR, geneView.getToolTipText());
    }

}
