package legacy.bd.ui.continuous;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A settable view mapping its global range linearly onto its display rectangle. flipX shows x
 * growing leftwards; flipY shows y growing upwards, as plots do (the lower end of the y range at the
 * bottom, whichever end is given first), where screen coordinates grow downwards.
 */
public class StandardSettableView implements SettableView
{
    private final boolean flipX;
    private final boolean flipY;
    private double x1 = 0, x2 = 1, y1 = 0, y2 = 1;
    private final Rectangle display = new Rectangle(0, 0, 1, 1);
    private final EventListenerList listeners = new EventListenerList();

    public StandardSettableView(boolean flipX, boolean flipY)
    {
        this.flipX = flipX;
        this.flipY = flipY;
    }

    @Override
    public Rectangle2D globalRect()
    {
        // The height is negative for a y range given high to low.
        return new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1);
    }

    @Override
    public Rectangle displayRect()
    {
        return new Rectangle(display);
    }

    @Override
    public AffineTransform global2display()
    {
        // No abs for x: a range given high to low gives a negative scale, mirroring x.
        double sx = display.width / (x2 - x1);
        // With flipY the abs makes the lower end land at the bottom whichever end was given first.
        double sy = flipY ? display.height / Math.abs(y2 - y1) : display.height / (y2 - y1);
        // With flipX, x1 maps to the right edge: -sx * x1 + tx is display.x + display.width.
        double tx = flipX ? display.x + display.width + x1 * sx : display.x - x1 * sx;
        // Example: display y 0, height 100, y range 0..10: sy 10, ty 100, so y 0 is pixel 100 and
        // y 10 is pixel 0.
        double ty = flipY ? display.y + display.height + Math.min(y1, y2) * sy : display.y - y1 * sy;
        return new AffineTransform(flipX ? -sx : sx, 0, 0, flipY ? -sy : sy, tx, ty);
    }

    @Override
    public double getScaleX()
    {
        return global2display().getScaleX();
    }

    @Override
    public double displayToGlobalX(double x)
    {
        AffineTransform t = global2display();
        return (x - t.getTranslateX()) / t.getScaleX();
    }

    @Override
    public double displayToGlobalY(double y)
    {
        AffineTransform t = global2display();
        // A flipped view has a negative scale here, which the division undoes.
        return (y - t.getTranslateY()) / t.getScaleY();
    }

    /** A one-base range (x1 == x2, e.g. an SNV) is shown as that base, half a base either side. */
    @Override
    public void setGlobalXRange(double x1, double x2)
    {
        // Example: x1 = x2 = 100 shows 99.5 to 100.5.
        if (x1 == x2)
        {
            x1 -= 0.5;
            x2 += 0.5;
        }
        checkRange(x1, x2, "x");
        // An unchanged range fires no event, so coordinated views setting each other stop at once.
        if (x1 == this.x1 && x2 == this.x2)
            return;
        this.x1 = x1;
        this.x2 = x2;
        fireChanged();
    }

    /** An empty range (y1 == y2) cannot be shown. */
    @Override
    public void setGlobalYRange(double y1, double y2)
    {
        checkRange(y1, y2, "y");
        if (y1 == this.y1 && y2 == this.y2)
            return;
        this.y1 = y1;
        this.y2 = y2;
        fireChanged();
    }

    /** A one-base x range (zero width) is shown as that base, as setGlobalXRange shows it. */
    @Override
    public void setGlobalRect(Rectangle2D rect)
    {
        double rx1 = rect.getX(), rx2 = rect.getX() + rect.getWidth();
        if (rx1 == rx2)
        {
            rx1 -= 0.5;
            rx2 += 0.5;
        }
        checkRange(rx1, rx2, "x");
        checkRange(rect.getY(), rect.getY() + rect.getHeight(), "y");
        if (rx1 == x1 && rx2 == x2 && rect.getY() == y1 && rect.getY() + rect.getHeight() == y2)
            return;
        x1 = rx1;
        x2 = rx2;
        y1 = rect.getY();
        y2 = rect.getY() + rect.getHeight();
        fireChanged();
    }

    /** A range must be finite and not empty. */
    private static void checkRange(double a, double b, String axis)
    {
        // Written as !(> 0) so that a NaN difference is rejected as well.
        if (!(Math.abs(b - a) > 0) || Double.isInfinite(a) || Double.isInfinite(b))
            throw new IllegalArgumentException("Invalid " + axis + " range " + a + ".." + b);
    }

    /** A display rectangle narrower or lower than a pixel is taken as one pixel. */
    @Override
    public void setDisplayRect(Rectangle rect)
    {
        // Keeps the scale finite while the panel is not laid out or is smaller than its insets.
        Rectangle r = new Rectangle(rect.x, rect.y, Math.max(1, rect.width), Math.max(1, rect.height));
        if (r.equals(display))
            return;
        display.setBounds(r);
        fireChanged();
    }

    @Override
    public void addChangeListener(ChangeListener l)
    {
        listeners.add(ChangeListener.class, l);
    }

    @Override
    public void removeChangeListener(ChangeListener l)
    {
        listeners.remove(ChangeListener.class, l);
    }

    protected void fireChanged()
    {
        ChangeEvent e = new ChangeEvent(this);
        // getListeners returns a copy, so a listener may remove itself while being told.
        for (ChangeListener l : listeners.getListeners(ChangeListener.class))
            l.stateChanged(e);
    }
}
