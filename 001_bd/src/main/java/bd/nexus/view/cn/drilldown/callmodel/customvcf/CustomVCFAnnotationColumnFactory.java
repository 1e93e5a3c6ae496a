/*
 * Chooses which typed custom VCF annotation column to build from a field's interpreted type, so
 * callers get a DataColumn without knowing the concrete subclasses, each of which only decides how
 * one raw value is converted.
 */
package bd.nexus.view.cn.drilldown.callmodel.customvcf;

import bd.nexus.admin.customdata.CustomVcfTypeField;
import bd.nexus.view.cn.drilldown.callmodel.DataColumn;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import org.jdesktop.swingx.table.TableColumnExt;

/**
 * Factory for creating custom VCF annotation columns.  Just pass in the column data and create a DataColumn
 * out of it from this class.
 */
public class CustomVCFAnnotationColumnFactory {

    public static DataColumn<CustomAnnotationCellValue> createColumn(SampleCallModel callModel, TableColumnExt column, CustomVcfTypeField fieldInfo) {

        // INTEGER maps to an integer column, FLOAT to a Double column, STRING to a String column,
        // CHAR to a Character column and FLAG to a Boolean column.
        switch (fieldInfo.getInterpretType()) {
            case INTEGER:
                return new IntegerVcfAnnotationColumn(callModel, column, fieldInfo);
            case FLOAT:
                return new DoubleVcfAnnotationColumn(callModel, column, fieldInfo);
            case STRING:
                return new StringVcfAnnotationColumn(callModel, column, fieldInfo);
            case CHAR:
                return new CharVcfAnnotationColumn(callModel, column, fieldInfo);
            case FLAG:
                return new BooleanVcfAnnotationColumn(callModel, column, fieldInfo);
            // Any other interpret type falls back to the String column, which converts any value
            // through toString.
            default:
                return new StringVcfAnnotationColumn(callModel, column, fieldInfo);

        }
    }
}
