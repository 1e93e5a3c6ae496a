/*
 * Draws a fixed text message in place of depth or reads, and returns empty paint info, so no
 * y-axis labels or tool tip remain.
 */
package bd.nexus.view.cn.drilldown.elements;

import java.awt.Graphics2D;

class BAMMessagePainter extends BAMPainter {
    private final String message;

    BAMMessagePainter(String message) {
        this.message = message;
    }

    @Override
    PaintInfo paint(Graphics2D g2, View bpv, boolean isOpen, boolean isPrinting) {
        drawMessage(g2, bpv, isOpen, message);
        return EMPTY_PAINT_INFO;
    }
}
