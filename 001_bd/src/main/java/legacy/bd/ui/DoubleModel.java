package legacy.bd.ui;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A double value within bounds, with change listeners. Setting a value outside the bounds is
 * refused with an IllegalArgumentException (a value given at construction is brought within
 * them). getValue() gives the value to SIGNIFICANT_DIGITS significant digits, which drops the
 * noise of floating point arithmetic (0.30000000000000004 reads 0.3).
 */
public class DoubleModel extends NumberModelSupport
{
    private static final int SIGNIFICANT_DIGITS = 6;
    private static final MathContext SIGNIFICANCE = new MathContext(SIGNIFICANT_DIGITS);

    protected double value;
    protected final double lowerBound;
    protected final double upperBound;

    public DoubleModel()
    {
        this(0);
    }

    /** An unbounded model. */
    public DoubleModel(double value)
    {
        this(value, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    public DoubleModel(double value, double lowerBound, double upperBound)
    {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        // Clamped rather than refused; a NaN value passes through Math.max and Math.min unchanged.
        this.value = Math.max(lowerBound, Math.min(upperBound, value));
    }

    /** A model that refuses values below lowerBound and has no upper bound. */
    public static DoubleModel vetoableLowerOnly(double value, double lowerBound)
    {
        return new DoubleModel(value, lowerBound, Double.POSITIVE_INFINITY);
    }

    /** A model that refuses values above upperBound and has no lower bound. */
    public static DoubleModel vetoableUpperOnly(double value, double upperBound)
    {
        return new DoubleModel(value, Double.NEGATIVE_INFINITY, upperBound);
    }

    public double getValue()
    {
        // BigDecimal cannot hold NaN or infinities, so these are returned as they are, together
        // with zero.
        if (Double.isNaN(value) || Double.isInfinite(value) || value == 0)
            return value;
        // new BigDecimal(double) holds the exact binary value; rounding to 6 digits turns 0.1+0.2
        // into 0.3, and 1234567.0 into 1234570.0.
        return new BigDecimal(value).round(SIGNIFICANCE).doubleValue();
    }

    public void setValue(double newValue)
    {
        // NaN is tested explicitly because every comparison with NaN is false and it would pass
        // the bounds test.
        if (Double.isNaN(newValue) || newValue < lowerBound || newValue > upperBound)
            throw new IllegalArgumentException(newValue + " is outside " + lowerBound + ".." + upperBound);
        // Listeners hear only real changes.
        if (newValue == value)
            return;
        value = newValue;
        fireStateChanged();
    }

    public double getLowerBound()
    {
        return lowerBound;
    }

    public double getUpperBound()
    {
        return upperBound;
    }

    @Override
    String text()
    {
        // Locale.ROOT gives a '.' decimal point, which parse reads back; no grouping, up to ten
        // fraction digits and no trailing zeros, so 2.50 shows as "2.5".
        DecimalFormat format = new DecimalFormat("0.##########", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return format.format(getValue());
    }

    @Override
    void parse(String text)
    {
        setValue(Double.parseDouble(text.trim()));
    }
}
