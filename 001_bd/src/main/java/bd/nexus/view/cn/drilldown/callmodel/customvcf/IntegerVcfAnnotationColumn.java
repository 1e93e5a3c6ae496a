/*
 * Whole-number custom VCF annotation column that turns each raw annotation value into an Integer
 * for the base class.
 */
package bd.nexus.view.cn.drilldown.callmodel.customvcf;

import bd.nexus.admin.customdata.CustomVcfTypeField;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import org.jdesktop.swingx.table.TableColumnExt;

public class IntegerVcfAnnotationColumn extends AbstractCustomVcfAnnotationColumn<Integer> {

    IntegerVcfAnnotationColumn(SampleCallModel callModel, TableColumnExt column, CustomVcfTypeField fieldInfo) {
        super(callModel, column, fieldInfo);
    }

    @Override
    protected Integer getSingleValueOrNull(Object value) {
        // Whole numbers pass through; a string that is not an integer is dropped.
        if (value instanceof Number) {
            // intValue truncates toward zero, so a Double 2.9 becomes 2.
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            try {
                // "2.5" or digits beyond int range throw NumberFormatException here and yield
                // null.
                return Integer.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }
    }

}
