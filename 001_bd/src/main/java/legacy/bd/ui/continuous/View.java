package legacy.bd.ui.continuous;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.event.ChangeListener;

/**
 * A window onto the global (data) plane: the global rectangle that is shown and the display
 * (pixel) rectangle it is shown in. Listeners hear of every change of either.
 */
public interface View
{
    /**
     * The shown global range, as set: x from getX() to getMaxX(), y from getY() over getHeight(),
     * which is negative for a range given high to low.
     */
    Rectangle2D globalRect();

    /** The pixel rectangle the global range is shown in. */
    Rectangle displayRect();

    /** Maps global to display (pixel) coordinates. */
    AffineTransform global2display();

    /** Pixels per global x unit. */
    double getScaleX();

    /**
     * Maps a pixel x back to global x, inverting global2display's x part.
     */
    double displayToGlobalX(double x);

    /**
     * Maps a pixel y back to global y, inverting global2display's y part.
     */
    double displayToGlobalY(double y);

    void addChangeListener(ChangeListener l);

    void removeChangeListener(ChangeListener l);
}
