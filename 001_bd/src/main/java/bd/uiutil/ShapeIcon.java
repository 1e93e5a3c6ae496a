/*
 * Paints one or more shapes as a Swing icon. Each shape is outlined with the stroke when one is
 * set, then filled with the fill color when it is not null. Shapes are drawn in their own
 * coordinates, shifted by the padding. The icon size is the largest shape bounds plus padding on
 * both sides. The setters only change fields, so they take effect on the next paint or size query.
 */
package bd.uiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;

import javax.swing.Icon;

public class ShapeIcon implements Icon {

    /**
     * The array passed to the constructor is kept as it is; an empty array paints nothing and
     * gives a size of just twice the padding.
     */
    private Shape[] shapes;
    private Color fillColor = Color.BLACK;
    private Dimension padding = new Dimension();
    private Stroke stroke = null;
    private Color strokeColor = Color.BLACK;

    public ShapeIcon(Shape... shape) {
        this.shapes = shape;
    }

    public void setPadding(int padx, int pady) {
        padding = new Dimension(padx, pady);
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }

    public void setFillColor(Color color) {
        fillColor = color;
    }

    public void setStrokeColor(Color color) {
        strokeColor = color;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Painting uses a copy of the graphics context, so the antialiasing, translation, stroke
        // and color changes never reach the caller's context; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2.translate(x + padding.width, y + padding.height);

        // draw outline
        if (stroke != null) {
            g2.setStroke(stroke);
            g2.setColor(strokeColor);
            for (Shape shape : shapes) {
                g2.draw(shape);
            }
        }

        // fill
        if (fillColor != null) {
            // The fill is painted after the outline, so it covers the inner half of a wide stroke.
            g2.setColor(fillColor);
            for (Shape shape : shapes) {
                g2.fill(shape);
            }
        }

        g2.dispose();
    }

    public int getIconWidth() {
        int maxw = 0;
        for (Shape s : shapes) {
            // Widths are truncated, not rounded: shapes 10.7 and 8 wide with padding 2 give 10 + 2
            // * 2 = 14.
            maxw = Math.max((int) s.getBounds2D().getWidth(), maxw);
        }
        return maxw + padding.width * 2;
    }

    public int getIconHeight() {
        int maxh = 0;
        for (Shape s : shapes) {
            maxh = Math.max((int) s.getBounds2D().getHeight(), maxh);
        }
        return maxh + padding.height * 2;
    }
}
