package legacy.bd.ui.continuous;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * A view whose global range and display rectangle can be set.
 */
public interface SettableView extends View
{
    /** Shows global x from x1 (left) to x2 (right). */
    void setGlobalXRange(double x1, double x2);

    /** Shows global y from y1 to y2: y1 at the top, or on a y-up view the lower end at the bottom. */
    void setGlobalYRange(double y1, double y2);

    void setGlobalRect(Rectangle2D rect);

    void setDisplayRect(Rectangle rect);
}
