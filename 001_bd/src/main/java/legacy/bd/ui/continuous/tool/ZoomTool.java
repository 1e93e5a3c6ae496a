package legacy.bd.ui.continuous.tool;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

import legacy.bd.ui.continuous.CompositeViewElement;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.ShapeElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * Zooms a panel's view. Dragging a rectangle zooms to it (in x, and in y too when zoomY); it is
 * drawn dashed while dragged, or by a custom painter. A click zooms in by the scale (out with the
 * right button or Shift), around the clicked point, which comes to the middle of the view along
 * the centering axes (y only for tools that zoom y); with scale 1 a click only centres. The shown ranges stay within the
 * bounds models where given.
 */
public class ZoomTool extends MouseTool
{
    public static final Icon bothIcon = ToolIcons.magnifier();
    public static final Icon horIcon = ToolIcons.horizontalMagnifier();
    public static final Icon centerIcon = ToolIcons.crossHairs();
    public static final Color defaultPainterColor = Color.BLACK;
    public static final Stroke dashedStroke =
            new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {4f, 4f}, 0f);

    /** A drag shorter than this many pixels is a click. */
    private static final int MIN_DRAG = 3;
    private static final double DEFAULT_SCALE = 2.0;

    /** The icon for this tool's kind: x only, x and y, or centring. */
    public Icon icon;

    private final ViewerPanel panel;
    private final boolean zoomX;
    private final boolean zoomY;
    private final boolean dragOnly;
    private ContinuousIntervalModel xBounds;
    private ContinuousIntervalModel yBounds;
    /**
     * With 2, a click halves the range and a zoom-out click doubles it.
     */
    private double scale = DEFAULT_SCALE;
    private boolean centerX = true;
    private boolean centerY = true;

    private final ShapeElement<Rectangle2D> rectPainter = new ShapeElement<>();
    private CompositeViewElement<Rectangle2D> customPainter;

    private ContinuousMouseEvent pressed;

    public ZoomTool(ViewerPanel panel, boolean zoomX, boolean zoomY)
    {
        this(panel, zoomX, null, zoomY, null);
    }

    public ZoomTool(ViewerPanel panel, boolean zoomX, ContinuousIntervalModel xBounds, boolean zoomY,
                    ContinuousIntervalModel yBounds)
    {
        this(panel, zoomX, xBounds, zoomY, yBounds, false);
    }

    /** dragOnly: clicks do not zoom, only dragged rectangles do. */
    public ZoomTool(ViewerPanel panel, boolean zoomX, ContinuousIntervalModel xBounds, boolean zoomY,
                    ContinuousIntervalModel yBounds, boolean dragOnly)
    {
        this.panel = panel;
        this.zoomX = zoomX;
        this.zoomY = zoomY;
        this.xBounds = xBounds;
        this.yBounds = yBounds;
        this.dragOnly = dragOnly;
        this.icon = zoomY ? bothIcon : horIcon;
        rectPainter.setColor(defaultPainterColor);
        rectPainter.setStroke(dashedStroke);
        rectPainter.setAntialiased(false);
    }

    public void setXBounds(ContinuousIntervalModel xBounds)
    {
        this.xBounds = xBounds;
    }

    public void setBounds(ContinuousIntervalModel xBounds, ContinuousIntervalModel yBounds)
    {
        this.xBounds = xBounds;
        this.yBounds = yBounds;
    }

    /** The factor of a click zoom; 1 makes clicks only centre the view. */
    public void setScale(double scale)
    {
        this.scale = scale;
        // Exact equality: only a scale of exactly 1.0 switches to the centring icon.
        if (scale == 1.0)
            icon = centerIcon;
    }

    /** Along which axes a click brings the clicked point to the middle of the view. */
    public void setCentering(boolean centerX, boolean centerY)
    {
        this.centerX = centerX;
        this.centerY = centerY;
    }

    /** Draws the dragged rectangle with painter instead of the dashed outline. */
    public void setCustomPainter(CompositeViewElement<Rectangle2D> painter)
    {
        this.customPainter = painter;
    }

    @Override
    public ViewElement painter()
    {
        return customPainter != null ? customPainter : rectPainter;
    }

    @Override
    public Cursor getCursor()
    {
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    @Override
    public void disable()
    {
        super.disable();
        clearRectangle();
        // Forgetting the press ends a drag in progress without zooming when another tool is
        // selected.
        pressed = null;
    }

    @Override
    public void mousePressed(ContinuousMouseEvent e)
    {
        pressed = e;
    }

    @Override
    public void mouseDragged(ContinuousMouseEvent e)
    {
        if (pressed == null)
            return;
        Rectangle2D rect = dragRectangle(e);
        if (customPainter != null)
            customPainter.updateElement(rect);
        else
            rectPainter.setShape(rect);
    }

    @Override
    public void mouseReleased(ContinuousMouseEvent e)
    {
        if (pressed == null)
            return;
        // The press is cleared and the rectangle removed before the view changes.
        ContinuousMouseEvent start = pressed;
        pressed = null;
        clearRectangle();
        // The threshold applies per axis. With both axes zoomed, a drag of 2 pixels in x and 10 in
        // y changes only the y range.
        boolean draggedX = zoomX && Math.abs(e.screenX() - start.screenX()) >= MIN_DRAG;
        boolean draggedY = zoomY && Math.abs(e.screenY() - start.screenY()) >= MIN_DRAG;
        SettableView view = panel.getView();
        if (draggedX || draggedY)
        {
            if (draggedX)
                setX(view, start.getX(), e.getX());
            if (draggedY)
                setY(view, start.getY(), e.getY());
        }
        else if (!dragOnly)
        {
            boolean out = e.isRightClick() || e.getMouseEvent().isShiftDown();
            // factor scales the shown range. With scale 2, a width of 100 becomes 50 zooming in,
            // or 200 zooming out.
            double factor = out ? scale : 1 / scale;
            Rectangle2D g = view.globalRect();
            if (zoomX)
            {
                double w = g.getWidth() * factor;
                // The clicked point either comes to the middle or stays under the pointer.
                double x1 = centerX ? e.getX() - w / 2 : e.getX() - (e.getX() - g.getX()) * factor;
                setX(view, x1, x1 + w);
            }
            if (zoomY)
            {
                double h = g.getHeight() * factor;
                // The same rules apply for y. setY restores the view's direction whatever the sign
                // of h.
                double y1 = centerY ? e.getY() - h / 2 : e.getY() - (e.getY() - g.getY()) * factor;
                setY(view, y1, y1 + h);
            }
        }
    }

    /** Sets the view's x range, low to high, within the x bounds. */
    private void setX(SettableView view, double a, double b)
    {
        double[] r = withinBounds(a, b, xBounds);
        view.setGlobalXRange(r[0], r[1]);
    }

    /** Sets the view's y range within the y bounds, keeping the direction the view has. */
    private void setY(SettableView view, double a, double b)
    {
        double[] r = withinBounds(a, b, yBounds);
        // The direction is read from the view as it is now and applied again to the sorted range.
        if (view.globalRect().getHeight() < 0)
            view.setGlobalYRange(r[1], r[0]);
        else
            view.setGlobalYRange(r[0], r[1]);
    }

    /** The rectangle from the press to e, over the view's whole height when only x is zoomed. */
    private Rectangle2D dragRectangle(ContinuousMouseEvent e)
    {
        Rectangle2D g = panel.getView().globalRect();
        // When only x is zoomed, the rectangle spans the whole view height. When only y is zoomed,
        // it spans the whole width.
        double x1 = zoomX ? Math.min(pressed.getX(), e.getX()) : Math.min(g.getX(), g.getX() + g.getWidth());
        double x2 = zoomX ? Math.max(pressed.getX(), e.getX()) : Math.max(g.getX(), g.getX() + g.getWidth());
        double y1 = zoomY ? Math.min(pressed.getY(), e.getY()) : Math.min(g.getY(), g.getY() + g.getHeight());
        double y2 = zoomY ? Math.max(pressed.getY(), e.getY()) : Math.max(g.getY(), g.getY() + g.getHeight());
        return new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1);
    }

    private void clearRectangle()
    {
        // A custom painter is disabled rather than given a null rectangle. The dashed painter is
        // cleared only when it shows a shape.
        if (customPainter != null)
            customPainter.disableElement();
        else if (rectPainter.getShape() != null)
            rectPainter.setShape(null);
    }
}
