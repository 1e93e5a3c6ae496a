package legacy.bd.ui.continuous;

import java.awt.Color;

/**
 * A colour looked up at paint time, so elements follow later colour (and visibility) changes of
 * whoever owns it. Subclasses supply the colour; a ColorRef is visible unless a subclass says not.
 */
public abstract class ColorRef
{
    public abstract Color getColor();

    /**
     * Elements such as BoundedLineElement draw nothing while this returns false.
     */
    public boolean isVisible()
    {
        return true;
    }
}
