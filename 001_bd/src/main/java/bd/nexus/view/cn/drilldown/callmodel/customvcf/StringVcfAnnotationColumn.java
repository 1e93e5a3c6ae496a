/*
 * Shows custom VCF annotation values as text by converting each raw value with toString.
 */
package bd.nexus.view.cn.drilldown.callmodel.customvcf;

import bd.nexus.admin.customdata.CustomVcfTypeField;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import org.jdesktop.swingx.table.TableColumnExt;

class StringVcfAnnotationColumn extends AbstractCustomVcfAnnotationColumn<String> {

    StringVcfAnnotationColumn(SampleCallModel callModel, TableColumnExt column, CustomVcfTypeField fieldInfo) {
        super(callModel, column, fieldInfo);
    }

    @Override
    protected String getSingleValueOrNull(Object value) {
        // Never yields null for a non-null input, so no list element is dropped from the cell.
        return value.toString();
    }


}
