package legacy.bd.ui;

/**
 * A long value within bounds, with change listeners; a value outside the bounds is refused with
 * an IllegalArgumentException (one given at construction is brought within them).
 */
public class LongModel extends NumberModelSupport
{
    protected long value;
    protected final long lowerBound;
    protected final long upperBound;

    /** An unbounded model holding 0. */
    public LongModel()
    {
        // With bounds at the long limits, every long is taken.
        this(0, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    public LongModel(long value, long lowerBound, long upperBound)
    {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        // A starting value outside the bounds is moved to the nearer bound.
        this.value = Math.max(lowerBound, Math.min(upperBound, value));
    }

    public long getValue()
    {
        return value;
    }

    public void setValue(long newValue)
    {
        if (newValue < lowerBound || newValue > upperBound)
            throw new IllegalArgumentException(newValue + " is outside " + lowerBound + ".." + upperBound);
        // Listeners hear only real changes; the bounds are inclusive.
        if (newValue == value)
            return;
        value = newValue;
        fireStateChanged();
    }

    public long getLowerBound()
    {
        return lowerBound;
    }

    public long getUpperBound()
    {
        return upperBound;
    }

    @Override
    String text()
    {
        return Long.toString(getValue());
    }

    @Override
    void parse(String text)
    {
        // Trimmed because Long.parseLong refuses surrounding spaces; text beyond the long range
        // throws NumberFormatException.
        setValue(Long.parseLong(text.trim()));
    }
}
