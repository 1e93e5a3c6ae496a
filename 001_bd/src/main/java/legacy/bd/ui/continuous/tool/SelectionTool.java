package legacy.bd.ui.continuous.tool;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;

import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.ShapeElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * Selects an x range of a panel by dragging; the selection spans the view's height and is drawn
 * as a dashed rectangle. A click without a drag clears it. Listeners hear of selections the user
 * makes (null when cleared); setSelection shows one without telling them.
 */
public class SelectionTool extends MouseTool
{
    /** Told of the selection the user made, null when it was cleared. */
    public interface SelectionListener
    {
        void onSelectionChange(Rectangle2D rect);
    }

    public static final Icon icon = ToolIcons.dashedRectangle();

    /** A drag shorter than this many pixels is a click. */
    private static final int MIN_DRAG = 3;

    private final ViewerPanel panel;
    /**
     * A copy-on-write list lets a listener add listeners while a notification runs without a
     * ConcurrentModificationException.
     */
    private final List<SelectionListener> listeners = new CopyOnWriteArrayList<>();
    private final ShapeElement<Rectangle2D> painter = new ShapeElement<>();
    private ContinuousIntervalModel xBounds;
    private ContinuousIntervalModel yBounds;
    private ContinuousMouseEvent pressed;

    public SelectionTool(ViewerPanel panel)
    {
        this.panel = panel;
        painter.setColor(Color.BLACK);
        painter.setStroke(ZoomTool.dashedStroke);
        painter.setAntialiased(false);
    }

    public void addSelectionListener(SelectionListener l)
    {
        listeners.add(l);
    }

    /** Limits selections to the bounds (null: no limit along that axis). */
    public void setBounds(ContinuousIntervalModel xBounds, ContinuousIntervalModel yBounds)
    {
        this.xBounds = xBounds;
        this.yBounds = yBounds;
    }

    /** Shows rect as the selection (null: none) without telling the listeners. */
    public void setSelection(Rectangle2D rect)
    {
        // The rectangle is cloned, so a caller changing its own rect later does not move the shown
        // selection.
        painter.setShape(rect == null ? null : (Rectangle2D) rect.clone());
    }

    @Override
    public ViewElement painter()
    {
        return painter;
    }

    @Override
    public Cursor getCursor()
    {
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    @Override
    public void mousePressed(ContinuousMouseEvent e)
    {
        // A popup press leaves the selection for the popup's actions.
        pressed = e.isPopupTrigger() || e.isRightClick() ? null : e;
    }

    @Override
    public void mouseDragged(ContinuousMouseEvent e)
    {
        if (pressed != null)
            painter.setShape(selection(e));
    }

    @Override
    public void mouseReleased(ContinuousMouseEvent e)
    {
        if (pressed == null)
            return;
        // Only x movement counts, since the selection spans the view's height anyway. A release 2
        // pixels from the press clears the selection and tells the listeners null.
        Rectangle2D rect = Math.abs(e.screenX() - pressed.screenX()) >= MIN_DRAG ? selection(e) : null;
        // The press is forgotten before the listeners run, so the next release without a new press
        // does nothing.
        pressed = null;
        painter.setShape(rect);
        for (SelectionListener l : listeners)
            l.onSelectionChange(rect == null ? null : (Rectangle2D) rect.clone());
    }

    /** From the press to e in x, over the view's y range, within the bounds. */
    private Rectangle2D selection(ContinuousMouseEvent e)
    {
        double x1 = Math.min(pressed.getX(), e.getX()), x2 = Math.max(pressed.getX(), e.getX());
        if (xBounds != null)
        {
            // Each end is clamped on its own. A drag lying wholly above the x bounds' max
            // therefore gives a zero-width selection at max.
            x1 = Math.max(xBounds.getMin(), Math.min(xBounds.getMax(), x1));
            x2 = Math.max(xBounds.getMin(), Math.min(xBounds.getMax(), x2));
        }
        Rectangle2D g = panel.getView().globalRect();
        // min and max are used because the view's height is negative when global y grows upwards.
        double y1 = Math.min(g.getY(), g.getY() + g.getHeight()), y2 = Math.max(g.getY(), g.getY() + g.getHeight());
        if (yBounds != null)
        {
            y1 = Math.max(yBounds.getMin(), y1);
            y2 = Math.min(yBounds.getMax(), y2);
        }
        return new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1);
    }
}
