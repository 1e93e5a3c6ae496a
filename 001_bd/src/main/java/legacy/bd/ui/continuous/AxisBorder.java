package legacy.bd.ui.continuous;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.border.Border;

/**
 * Base of the axis borders: the insets leave room for the axis around the plot, which is drawn
 * from the view of the panel (given, or the ViewerPanel the border belongs to).
 */
abstract class AxisBorder implements Border
{
    static final Font AXIS_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
    static final int TICK_LENGTH = 4;

    private final View view;
    protected final Insets insets;
    protected Color color = Color.BLACK;
    protected boolean paintLines = true;

    AxisBorder(View view, Insets insets)
    {
        this.view = view;
        this.insets = (Insets) insets.clone();
    }

    public void setColor(Color color)
    {
        this.color = color;
    }

    /** Whether the axis line and tick marks are drawn (the labels always are). */
    public void paintLines(boolean paint)
    {
        this.paintLines = paint;
    }

    @Override
    public Insets getBorderInsets(Component c)
    {
        return (Insets) insets.clone();
    }

    @Override
    public boolean isBorderOpaque()
    {
        return false;
    }

    protected View viewOf(Component c)
    {
        // Without a view given at construction, the border only works on a ViewerPanel. Any other
        // component fails the cast.
        return view != null ? view : ((ViewerPanel) c).getView();
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        // All settings below go to a copy of g, so the translation, hints, colour, font and clips
        // set by subclasses never reach the caller. The copy is disposed even if paintAxis throws.
        Graphics2D g2 = (Graphics2D) g.create();
        try
        {
            g2.translate(x, y);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setColor(color);
            g2.setFont(AXIS_FONT);
            paintAxis(g2, viewOf(c));
        }
        finally
        {
            g2.dispose();
        }
    }

    protected abstract void paintAxis(Graphics2D g, View view);

    /**
     * Tick values in lo..hi: multiples of the smallest step of 1, 2 or 5 times a power of ten that
     * puts ticks at least minSpacing pixels apart at pixelsPerUnit.
     */
    static List<Double> ticks(double lo, double hi, double pixelsPerUnit, double minSpacing)
    {
        List<Double> result = new ArrayList<>();
        // Smallest step in data units: 50 pixels at 0.5 pixels per unit needs at least 100 units
        // between ticks.
        double minStep = minSpacing / Math.abs(pixelsPerUnit);
        // Written as !(minStep > 0) so that a NaN step also gives no ticks. A zero scale gives an
        // infinite step, and an empty or reversed range returns the empty list too.
        if (!(minStep > 0) || Double.isInfinite(minStep) || hi <= lo)
            return result;
        double step = step(minStep);
        // Starts at the first multiple of step at or above lo. The 1e-9 * step slack keeps a tick
        // at exactly hi despite the error that builds up from adding step repeatedly.
        for (double t = Math.ceil(lo / step) * step; t <= hi + step * 1e-9; t += step)
            result.add(Math.abs(t) < step * 1e-9 ? 0.0 : t);
        return result;
    }

    static double step(double minStep)
    {
        // For example, minStep 37 gives a power of 10, and 50 is the first multiple that is at
        // least 37. minStep 0.03 gives 0.05.
        double pow = Math.pow(10, Math.floor(Math.log10(minStep)));
        for (double m : new double[] {1, 2, 5, 10})
            if (m * pow >= minStep)
                return m * pow;
        return 10 * pow;
    }

    /** value with as many decimals as the step needs. */
    static String format(double value, double step)
    {
        // Decimals follow the step's power of ten: step 0.05 gives 2, step 50 gives 0. The 1e-9
        // keeps an exact power such as 0.1 from computing just below -1 and gaining a digit.
        int decimals = Math.max(0, -(int) Math.floor(Math.log10(step) + 1e-9));
        // BigDecimal holds the double's exact binary value. Rounding it to the scale and printing
        // it plainly avoids exponent notation and long binary tails.
        return new BigDecimal(value).setScale(decimals, java.math.RoundingMode.HALF_UP).toPlainString();
    }
}
