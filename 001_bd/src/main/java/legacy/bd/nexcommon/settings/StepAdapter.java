package legacy.bd.nexcommon.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.event.TableModelListener;

import legacy.bd.ui.table.ParamValue;
import legacy.bd.ui.table.ParamValues;

/**
 * One step of a processing type: parameters common to the step and the operation types it can be
 * carried out with, one of them selected.
 *
 * @param <T> the kind of operation the step configures
 */
public class StepAdapter<T> {

    private final String name;
    private final String displayName;
    private final ParamValues commonParams;
    private final List<OperationType<T>> operationTypes;
    private OperationType<T> selected;

    /** selectedOperationName null selects the first operation type (none when there are none). */
    public StepAdapter(String name, String displayName, ParamValues commonParams,
                       List<OperationType<T>> operationTypes, String selectedOperationName) {
        this.name = name;
        this.displayName = displayName;
        this.commonParams = commonParams;
        // The list is copied, so later changes to the caller's list do not change the choices.
        this.operationTypes = new ArrayList<>(operationTypes);
        this.selected = operationTypes.isEmpty() ? null : operationTypes.get(0);
        if (selectedOperationName != null) {
            // An unknown name throws IllegalArgumentException, so the constructor fails rather
            // than silently keeping the first type.
            setOperationType(selectedOperationName);
        }
    }

    /** A deep copy: copies of the parameters and operation types, the same operation selected. */
    public StepAdapter<T> copy() {
        List<OperationType<T>> ops = new ArrayList<>();
        for (OperationType<T> op : operationTypes) {
            ops.add(op.copy());
        }
        // The selection is carried over by name and matched against the copied operation types.
        return new StepAdapter<>(name, displayName, commonParams.copy(), ops,
                selected == null ? null : selected.getName());
    }

    public String getName() {
        return name;
    }

    public String displayName() {
        return displayName;
    }

    public ParamValues getCommonParamValues() {
        return commonParams;
    }

    @SuppressWarnings("unchecked")
    public OperationType<T>[] getAllOperationTypes() {
        return operationTypes.toArray(new OperationType[0]);
    }

    /** The selected operation type, or null for a step without operation types. */
    public OperationType<T> getSelectedOperationType() {
        return selected;
    }

    public void setOperationType(String operationName) {
        for (OperationType<T> op : operationTypes) {
            // The first operation type with that name wins.
            if (op.getName().equals(operationName)) {
                selected = op;
                return;
            }
        }
        throw new IllegalArgumentException("Step " + name + " has no operation type " + operationName);
    }

    /** Listens to the common parameters and to the parameters of every operation type. */
    public void addAccumulatedTableModelListener(TableModelListener listener) {
        // Removing the listener first keeps repeated calls from registering it twice on the same
        // table.
        commonParams.removeTableModelListener(listener);
        commonParams.addTableModelListener(listener);
        for (OperationType<T> op : operationTypes) {
            op.getParamTableModel().removeTableModelListener(listener);
            op.getParamTableModel().addTableModelListener(listener);
        }
    }

    /** View mode makes every parameter table of the step read-only. */
    public void setViewMode(boolean viewOnly) {
        commonParams.setEditable(!viewOnly);
        for (OperationType<T> op : operationTypes) {
            op.getParamTableModel().setEditable(!viewOnly);
        }
    }

    /** Same selected operation type and same values for the common and the selected type's parameters. */
    public boolean equalParams(StepAdapter<?> other) {
        // Parameters of operation types that are not selected are never compared.
        if (!sameValues(commonParams, other.commonParams)) {
            return false;
        }
        if (selected == null || other.selected == null) {
            return selected == null && other.selected == null;
        }
        // The selection is compared by name, then only the selected types' parameter values.
        return selected.getName().equals(other.selected.getName())
                && sameValues(selected.getParamTableModel(), other.selected.getParamTableModel());
    }

    private static boolean sameValues(ParamValues a, ParamValues b) {
        String[] names = a.getParamNames();
        // Same count and every name of a found in b with an equal value, so neither table can hold
        // extra names. Values compare with equals, so an Integer 1 and a Long 1 differ.
        if (names.length != b.getParamNames().length) {
            return false;
        }
        for (String n : names) {
            ParamValue pb = b.getByName(n);
            if (pb == null || !Objects.equals(a.getByName(n).getValue(), pb.getValue())) {
                return false;
            }
        }
        return true;
    }
}
