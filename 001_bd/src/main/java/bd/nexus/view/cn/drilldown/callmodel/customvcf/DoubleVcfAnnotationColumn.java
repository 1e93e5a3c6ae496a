/*
 * Numeric custom VCF annotation column that turns each raw annotation value into a Double for the
 * base class.
 */
package bd.nexus.view.cn.drilldown.callmodel.customvcf;

import bd.nexus.admin.customdata.CustomVcfTypeField;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import org.jdesktop.swingx.table.TableColumnExt;

public class DoubleVcfAnnotationColumn extends AbstractCustomVcfAnnotationColumn<Double> {

    DoubleVcfAnnotationColumn(SampleCallModel callModel, TableColumnExt column, CustomVcfTypeField fieldInfo) {
        super(callModel, column, fieldInfo);
    }

    @Override
    protected Double getSingleValueOrNull(Object value) {
        // Numbers pass through as doubles; a string that is not a number is dropped.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof String) {
            try {
                // The string is trimmed first, so " 2.5" parses to 2.5 while "abc" throws and
                // yields null.
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            // Any other type, null included, gives null.
            return null;
        }
    }

}
