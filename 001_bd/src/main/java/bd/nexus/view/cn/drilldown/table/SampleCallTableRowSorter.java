/*
 * Sorts rows of the call model by asking the column manager for each model column's data column
 * and using that column's comparator, with a shared fallback comparator for columns the model
 * computes itself. useToString returns false, so the comparators receive raw cell values rather
 * than their text.
 */
package bd.nexus.view.cn.drilldown.table;

import bd.nexus.view.cn.drilldown.callmodel.DataColumn;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.table.TableRowSorter;

/**
 * Sorts the event table: delegated and added columns by their data column's comparator, text
 * case-insensitively, other values by their natural order (NaN after numbers), and values that
 * cannot be compared by their text.
 */
public class SampleCallTableRowSorter extends TableRowSorter<SampleCallModel> {

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static final Comparator<Object> VALUE_COMPARATOR = (a, b) -> {
        if (a instanceof Double && b instanceof Double) {
            double da = (Double) a;
            double db = (Double) b;
            if (Double.isNaN(da) || Double.isNaN(db)) {
                // Two NaNs are equal: NaN against 3.0 gives 1 and 3.0 against NaN gives -1.
                return Double.isNaN(da) ? (Double.isNaN(db) ? 0 : 1) : -1;
            }
            return Double.compare(da, db);
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareToIgnoreCase((String) b);
        }
        if (a instanceof Object[] && b instanceof Object[]) {
            return Arrays.toString((Object[]) a).compareToIgnoreCase(Arrays.toString((Object[]) b));
        }
        // Only values of the same class use their own order; an Integer 10 against a Double 9.5
        // falls through to text, where "10" sorts before "9.5".
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    };

    public SampleCallTableRowSorter(SampleCallModel model) {
        super(model);
    }

    @Override
    public Comparator<?> getComparator(int column) {
        DataColumn<?> dataColumn = getModel().getColumnManager().getDataColumn(column);
        if (dataColumn != null) {
            return dataColumn.getComparator();
        }
        return VALUE_COMPARATOR;
    }

    @Override
    protected boolean useToString(int column) {
        return false;
    }
}
