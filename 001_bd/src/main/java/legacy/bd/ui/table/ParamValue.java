package legacy.bd.ui.table;

/**
 * A named parameter of a processing setting: its value and, for a choice, the values allowed
 * (null for free entry). selected is null for parameters that cannot be switched off.
 */
public class ParamValue
{
    private final String name;
    private final String displayName;
    private Object value;
    private Object[] values;
    private Boolean selected;

    public ParamValue(String name, String displayName, Object value)
    {
        this(name, displayName, value, null);
    }

    public ParamValue(String name, String displayName, Object value, Object[] values)
    {
        this.name = name;
        this.displayName = displayName;
        this.value = value;
        this.values = values;
    }

    public String getName()
    {
        return name;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    /** The values to choose from, null when any value may be entered. */
    public Object[] getValues()
    {
        return values;
    }

    public void setValues(Object[] values)
    {
        this.values = values;
    }

    /** Whether the parameter is switched on; null when it cannot be switched off. */
    public Boolean isSelected()
    {
        return selected;
    }

    public void setSelected(Boolean selected)
    {
        this.selected = selected;
    }

    ParamValue copy()
    {
        ParamValue c = new ParamValue(name, displayName, value, values == null ? null : values.clone());
        c.selected = selected;
        return c;
    }

    @Override
    public String toString()
    {
        return (displayName == null ? name : displayName) + " = " + value;
    }
}
