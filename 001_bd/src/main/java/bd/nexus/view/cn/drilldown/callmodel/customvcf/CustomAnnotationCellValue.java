package bd.nexus.view.cn.drilldown.callmodel.customvcf;

import bd.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents the cell value for a column that represents a single custom annotated VCF value
 * (maybe more than one if is is list type).
 */
public class CustomAnnotationCellValue<T extends Comparable<T>> implements  Comparable<CustomAnnotationCellValue<T>>{
    private List<T> underlying;

    /**
     * Creates an empty value.
     */
    CustomAnnotationCellValue() {
        // The empty value has size 0, so it sorts before every cell that holds values.
        this.underlying = Collections.emptyList();
    }

    /**
     * Sets a single value type.
     */
    CustomAnnotationCellValue(T v) {
        this.underlying = Collections.singletonList(v);
    }

    /**
     * Sets the values based upon the values in the input list. The backing list is copied, so the original list
     * will not be modified by whatever happens to this object.
     */
    CustomAnnotationCellValue(List<T> vl) {
        this.underlying = new ArrayList<>(vl);
    }

    @Override
    public String toString() {
        // Values are joined with ", ", for example [1, 2] shows as "1, 2".
        return StringUtil.separate(underlying, ", ");
    }

    private int size() {
        return underlying.size();
    }

    @Override
    public int compareTo(CustomAnnotationCellValue<T> o) {
        // Cells are ordered by element count first, and only cells of equal length are compared
        // element by element. For example [5] sorts before [1, 2] because 1 < 2 elements.
        if (size() == o.size()) {
            for(int i = 0; i < size(); i++) {
                T me = underlying.get(i);
                T them = o.underlying.get(i);
                int cmp = me.compareTo(them);
                if (cmp != 0) {
                    return cmp;
                }
            }
            return 0;
        } else {
            // The subtraction cannot overflow because both sizes are non-negative ints.
            return size()-o.size();
        }
    }
}
