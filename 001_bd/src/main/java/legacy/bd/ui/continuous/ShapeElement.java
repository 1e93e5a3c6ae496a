package legacy.bd.ui.continuous;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/**
 * A shape given in global coordinates, filled with the fill colour and outlined with the colour
 * and stroke (each skipped when its colour is null). With no shape nothing is drawn. Used for
 * marks laid over a plot (selections, handles), so it does not widen the scene.
 */
public class ShapeElement<S extends Shape> extends ViewElementAdapter<Void>
{
    private S shape;
    private Color color = Color.BLACK;
    private Color fillColor;
    /**
     * The width is in pixels, since the shape is transformed before it is stroked.
     */
    private Stroke stroke = new BasicStroke(1f);
    private boolean antialiased = true;

    public S getShape()
    {
        return shape;
    }

    public void setShape(S shape)
    {
        this.shape = shape;
        // false: this element has no extent, so its changes only repaint and never refit a view.
        broadcast(false);
    }

    /** The outline colour, null for no outline. */
    public void setColor(Color color)
    {
        this.color = color;
        broadcast(false);
    }

    /** The fill colour, null for no fill. */
    public void setFillColor(Color fillColor)
    {
        this.fillColor = fillColor;
        broadcast(false);
    }

    public void setStroke(Stroke stroke)
    {
        this.stroke = stroke;
        broadcast(false);
    }

    public void setAntialiased(boolean antialiased)
    {
        this.antialiased = antialiased;
        broadcast(false);
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion)
    {
        if (shape == null)
            return;
        // The shape is mapped to pixels first, so the stroke keeps its pixel width at any zoom.
        Shape pixels = global2view.createTransformedShape(shape);
        // The old hint may be null when none was set; it is then left as this element set it.
        Object oldAa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        Stroke oldStroke = g.getStroke();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                antialiased ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        // Filled before outlined, so the outline stays on top of the fill.
        if (fillColor != null)
        {
            g.setColor(fillColor);
            g.fill(pixels);
        }
        if (color != null)
        {
            g.setColor(color);
            g.setStroke(stroke);
            g.draw(pixels);
        }
        g.setStroke(oldStroke);
        if (oldAa != null)
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAa);
    }
}
