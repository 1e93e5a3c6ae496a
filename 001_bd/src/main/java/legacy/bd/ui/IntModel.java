package legacy.bd.ui;

/**
 * An int value within bounds, with change listeners; a value outside the bounds is refused with
 * an IllegalArgumentException (one given at construction is brought within them).
 */
public class IntModel extends NumberModelSupport
{
    protected int value;
    protected final int lowerBound;
    protected final int upperBound;

    /** An unbounded model. */
    public IntModel(int value)
    {
        // With bounds at the int limits, every int is taken.
        this(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public IntModel(int value, int lowerBound, int upperBound)
    {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        // A starting value outside the bounds is moved to the nearer bound instead of being
        // refused.
        this.value = Math.max(lowerBound, Math.min(upperBound, value));
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int newValue)
    {
        // The bounds are inclusive.
        if (newValue < lowerBound || newValue > upperBound)
            throw new IllegalArgumentException(newValue + " is outside " + lowerBound + ".." + upperBound);
        // An unchanged value fires no event.
        if (newValue == value)
            return;
        value = newValue;
        fireStateChanged();
    }

    public int getLowerBound()
    {
        return lowerBound;
    }

    public int getUpperBound()
    {
        return upperBound;
    }

    @Override
    String text()
    {
        return Integer.toString(getValue());
    }

    @Override
    void parse(String text)
    {
        // Trimmed because Integer.parseInt refuses surrounding spaces; text beyond the int range
        // throws NumberFormatException.
        setValue(Integer.parseInt(text.trim()));
    }
}
