package bd.nexus.view.cn.drilldown.elements;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

//CHECKSTYLE.OFF: JavadocType - elements don't appear in public API
interface EventPainter {
    /**
     * Implementations fill the given rectangle for one event in the given color.
     */
    void paintEvent(Graphics2D g2, Rectangle2D.Double rect, Color color);
}
//CHECKSTYLE.ON: JavadocType
