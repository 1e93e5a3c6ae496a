package bd.nexus.view.cn.drilldown.tracks.genetranscript;

import bd.nexus.view.cn.drilldown.elements.GeneTranscriptElement;
import bd.nexus.view.cn.drilldown.tracks.GeneTranscriptTrack;

import java.awt.Cursor;

/**
 * A mouse sector that defines the cursor, tool tip text, and mouse action for
 * the represented area
 * 
 */
abstract class MouseSector {

    /**
     * The default cursor
     */
    static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();

    /**
     * The hand cursor
     */
    static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

    /**
     * The cursor to be used for this mouse sector
     */
    private final Cursor cursor;

    /**
     * The tool tip text to be used for this mouse sector. Leave null for no
     * tool tip
     */
    private final String toolTipText;

    /**
     * A mouse sector
     * 
     * @param cursor
     * @param toolTipText
     */
    MouseSector(Cursor cursor, String toolTipText) {
        this.cursor = cursor;
        this.toolTipText = toolTipText;
    }

    /**
     * Applied to the track on each mouse move by the controller.
     */
    Cursor getCursor() {
        return cursor;
    }

    /**
     * May be null, which leaves the track with no tool tip.
     */
    String getToolTipText() {
        return toolTipText;
    }

    /**
     * Handles a click in this mouse sector
     * 
     * @param genesTrack
     *            The gene transcript track
     * @param genesElement
     *            The gene transcript element
     * @param isPopupTrigger
     *            True if the mouse button was the popup trigger
     */
    void handleClick(GeneTranscriptTrack genesTrack, GeneTranscriptElement genesElement, boolean isPopupTrigger) {
    }

    /**
     * Performs the required update of the gene transcript element
     * 
     * @param genesElement
     */
    void updateGenesElement(GeneTranscriptElement genesElement) {
        // Default hover clears any underline, so leaving a link area removes its highlight.
        genesElement.setUnderlinedLink(null);
    }
}
