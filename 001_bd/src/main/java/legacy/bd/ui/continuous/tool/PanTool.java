package legacy.bd.ui.continuous.tool;

import java.awt.Cursor;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * Drags the view along x (panX) and y (panY): the point grabbed stays under the pointer. The
 * ranges stay within the bounds models where given.
 */
public class PanTool extends MouseTool
{
    public static final Icon icon = ToolIcons.fourWayArrows();

    private final SettableView view;
    private final boolean panX;
    private final boolean panY;
    private final ContinuousIntervalModel xBounds;
    private final ContinuousIntervalModel yBounds;

    /** The view's range and the pressed global point at the press. */
    private Rectangle2D startRange;
    /**
     * Null when no drag is in progress: before any press, and after a release.
     */
    private ContinuousMouseEvent pressed;

    public PanTool(SettableView view, boolean panX, ContinuousIntervalModel xBounds, boolean panY,
                   ContinuousIntervalModel yBounds)
    {
        this.view = view;
        this.panX = panX;
        this.panY = panY;
        this.xBounds = xBounds;
        this.yBounds = yBounds;
    }

    @Override
    public Cursor getCursor()
    {
        return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    }

    @Override
    public void mousePressed(ContinuousMouseEvent e)
    {
        pressed = e;
        // Every drag step is computed from this starting range, not from the previous step, so the
        // shifts do not add up.
        startRange = view.globalRect();
    }

    @Override
    public void mouseDragged(ContinuousMouseEvent e)
    {
        if (pressed == null)
            return;
        // The shift is measured in pixels and converted with the scale at the press, so the
        // range moving under the pointer does not feed back into the shift.
        if (panX)
        {
            // For example, dragging 10 pixels right with a pixel width of 0.5 gives dx = 5, so
            // 100..200 becomes 95..195 and the content follows the pointer.
            double dx = (e.screenX() - pressed.screenX()) * pressed.pixelWidth();
            double[] r = withinBounds(startRange.getX() - dx, startRange.getX() + startRange.getWidth() - dx, xBounds);
            // A negative width means the x axis is flipped. withinBounds returns low to high, so
            // the ends are swapped back to keep the view's direction.
            if (startRange.getWidth() < 0)
                view.setGlobalXRange(r[1], r[0]);
            else
                view.setGlobalXRange(r[0], r[1]);
        }
        if (panY)
        {
            // pixelHeight is negative when y grows upwards, so dy already has the sign the view
            // needs.
            double dy = (e.screenY() - pressed.screenY()) * pressed.pixelHeight();
            double[] r = withinBounds(startRange.getY() - dy, startRange.getY() + startRange.getHeight() - dy, yBounds);
            if (startRange.getHeight() < 0)
                view.setGlobalYRange(r[1], r[0]);
            else
                view.setGlobalYRange(r[0], r[1]);
        }
    }

    @Override
    public void mouseReleased(ContinuousMouseEvent e)
    {
        pressed = null;
    }
}
