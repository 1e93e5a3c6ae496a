package legacy.bd.ui.table;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a processing type, step or operation, found by name.
 */
public class ParamValues extends ParamValuesTableModel
{
    public ParamValues(List<ParamValue> params)
    {
        super(params);
    }

    /** The named parameter, null when there is none. */
    public ParamValue getByName(String name)
    {
        for (ParamValue pv : params)
            if (pv.getName().equals(name))
                return pv;
        return null;
    }

    public String[] getParamNames()
    {
        String[] names = new String[params.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = params.get(i).getName();
        return names;
    }

    /** The named parameter's value as a boolean (its text when it is not a Boolean). */
    public boolean getBooleanValue(String name)
    {
        ParamValue pv = getByName(name);
        if (pv == null)
            throw new IllegalArgumentException("No parameter " + name);
        Object v = pv.getValue();
        return v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(String.valueOf(v));
    }

    /** A copy with copies of the parameters, so values set on it leave this one as it is. */
    public ParamValues copy()
    {
        List<ParamValue> copies = new ArrayList<>(params.size());
        for (ParamValue pv : params)
            copies.add(pv.copy());
        ParamValues c = new ParamValues(copies);
        c.setEditable(isEditable());
        return c;
    }
}
