/*
 * Placeholder painter for a track whose simple-read or detailed-read painter cannot be provided:
 * it reports itself unavailable for any view and paints only a message naming the painter it
 * replaces.
 */
package bd.nexus.view.cn.drilldown.elements;

import java.awt.Graphics2D;

//CHECKSTYLE.OFF: JavadocType - elements don't appear in public API
//CHECKSTYLE.OFF: JavadocVariable
//CHECKSTYLE.OFF: JavadocMethod
class BAMUnavailablePainter extends BAMPainter {
    /**
     * Each constant carries the text that paint puts into its message, such as "The simple-read
     * painter for this track is unavailable.".
     */
    enum Replaces {
        SIMPLE_READ("simple-read"),
        DETAILED_READ("detailed-read");
        
        private final String description;

        private Replaces(String description) {
            this.description = description;
        }
    }

    private final Replaces replaces;

    // ======================================================================

    BAMUnavailablePainter(Replaces replaces) {
        this.replaces = replaces;
    }

    // ======================================================================

    boolean isAvailable(View bpv) {
        // Always false, whatever the view, so callers checking availability never treat this
        // placeholder as a working painter.
        return false;
    }

    // ======================================================================

    @Override
    PaintInfo paint(Graphics2D g2, View bpv, boolean isOpen, boolean isPrinting) {
        String message = "The " + replaces.description + " painter for this track is unavailable.";
        drawMessage(g2, bpv, isOpen, message);
        return EMPTY_PAINT_INFO;
    }
}
//CHECKSTYLE.ON: JavadocMethod
//CHECKSTYLE.ON: JavadocVariable
//CHECKSTYLE.ON: JavadocType
