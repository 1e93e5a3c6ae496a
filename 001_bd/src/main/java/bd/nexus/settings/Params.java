package bd.nexus.settings;

import java.util.Arrays;

import legacy.bd.ui.table.ParamValue;
import legacy.bd.ui.table.ParamValues;

/**
 * Builds the parameter tables of processing types.
 */
public final class Params {
    private Params() {
    }

    public static ParamValue param(String name, Object value) {
        // The same string is passed as both of ParamValue's name arguments.
        return new ParamValue(name, name, value);
    }

    /**
     * A parameter whose value is one of the given values.
     */
    public static ParamValue choice(String name, Object value, Object... values) {
        return new ParamValue(name, name, value, values);
    }

    public static ParamValues of(ParamValue... params) {
        // The parameters keep the order given. Arrays.asList gives a fixed-size list backed by the
        // array.
        return new ParamValues(Arrays.asList(params));
    }
}
