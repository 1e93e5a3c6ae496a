package legacy.bd.nexcommon.settings;

import legacy.bd.ui.table.ParamValue;
import legacy.bd.ui.table.ParamValues;

/**
 * One way of carrying out a processing step (for example one segmentation algorithm), with its
 * own parameters.
 *
 * @param <T> the kind of operation the step configures
 */
public class OperationType<T> {

    private final String name;
    private final String displayName;
    private final String desc;
    private final ParamValues params;

    public OperationType(String name, String displayName, String desc, ParamValues params) {
        this.name = name;
        this.displayName = displayName;
        // A null description is stored as "", so getDesc never returns null.
        this.desc = desc == null ? "" : desc;
        this.params = params;
    }

    /** A copy with its own copy of the parameters. */
    public OperationType<T> copy() {
        // The parameters are copied, so edits to the copy's table do not reach this type.
        return new OperationType<>(name, displayName, desc, params.copy());
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The description shown under the type's name; empty when there is none. */
    public String getDesc() {
        return desc;
    }

    public ParamValues getParamTableModel() {
        return params;
    }

    /** The value of the named parameter, or null when this type has no such parameter. */
    public Object valueOf(String paramName) {
        // Returns null both for an unknown parameter and for a parameter whose value is null.
        ParamValue pv = params.getByName(paramName);
        return pv == null ? null : pv.getValue();
    }

    @Override
    public String toString() {
        return displayName;
    }
}
