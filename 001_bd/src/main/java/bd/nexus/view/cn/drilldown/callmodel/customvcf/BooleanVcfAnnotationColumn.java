/*
 * Supplies the Boolean conversion for flag-type custom VCF annotation columns, which the base
 * column applies to each raw value it reads for a row.
 */
package bd.nexus.view.cn.drilldown.callmodel.customvcf;

import bd.nexus.admin.customdata.CustomVcfTypeField;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import org.jdesktop.swingx.table.TableColumnExt;

public class BooleanVcfAnnotationColumn extends AbstractCustomVcfAnnotationColumn<Boolean> {

    BooleanVcfAnnotationColumn(SampleCallModel callModel, TableColumnExt column, CustomVcfTypeField fieldInfo) {
        super(callModel, column, fieldInfo);
    }

    @Override
    protected Boolean getSingleValueOrNull(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else {
            // Any non-Boolean input becomes FALSE rather than null, so the base class never drops
            // a value from this column.
            return Boolean.FALSE;
        }
    }
    
}
