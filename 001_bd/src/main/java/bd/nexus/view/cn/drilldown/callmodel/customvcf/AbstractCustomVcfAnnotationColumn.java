package bd.nexus.view.cn.drilldown.callmodel.customvcf;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.admin.customdata.CustomVcfTypeField;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.DataColumn;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.ArrayList;
import java.util.List;

import org.jdesktop.swingx.table.TableColumnExt;

abstract class AbstractCustomVcfAnnotationColumn<T extends Comparable<T>> extends DataColumn<CustomAnnotationCellValue>{
    private CustomVcfTypeField fieldInfo;
    protected SampleCallModel sampleCallModel; // the tablemodel this column is part of.

    /**
     * Constructor::
     * Creates and initializes the data state of this column.
     *
     * @param callModel the {@link SampleCallModel} this column belongs to.
     * @param c the column
     * @param fieldInfo the custom vcf field shown in this column
     */
    AbstractCustomVcfAnnotationColumn(final SampleCallModel callModel, TableColumnExt c, CustomVcfTypeField fieldInfo) {
        super(c, CustomAnnotationCellValue.class);

        this.fieldInfo     = fieldInfo;
        this.sampleCallModel = callModel;
        c.setToolTipText(fieldInfo.getDesc());
        c.setIdentifier(PrefTree.getCustomVcfPrefId(fieldInfo.getFieldID()));
        c.setHeaderValue(fieldInfo.getFieldName());
    }

    @Override
     public CustomAnnotationCellValue<T> getValueAt(int row) {
        // The row's detail carries the variant; rows without a sequence variant fall through to an
        // empty cell value.
        CallDetails det = sampleCallModel.getDetail(row);
        IAEVariant variant = det.sequenceVariant;
        if (variant != null) {
            @SuppressWarnings("unchecked")
            Object valObj = variant.getCustomAnnotation(fieldInfo.getFieldID());
            if (valObj != null) {
                // A list-typed field yields one cell holding every convertible element, in source
                // order; elements that convert to null are dropped, so the list may end up shorter
                // or empty.
                if (valObj instanceof List) {
                    List objList = (List) valObj;
                    List<T> castedList = new ArrayList<>(objList.size());
                    for(Object o : objList) {
                        T v = getSingleValueOrNull(o);
                        if (v != null) {
                            castedList.add(v);
                        }
                    }
                    return new CustomAnnotationCellValue<T>(castedList);
                } else {
                    // A scalar that does not convert produces the empty cell value below rather
                    // than a cell holding null.
                    T v = getSingleValueOrNull(valObj);
                    if (v != null) {
                        return new CustomAnnotationCellValue<T>(v);
                    }
                }
            }
        }
        // Never returns null for a table row, so comparison and rendering always get a value.
        return new CustomAnnotationCellValue<T>();
    }

    /**
     * Converts a single annotation value to T; may return null if the value is not convertible.
     */
    protected abstract T getSingleValueOrNull(Object value);

    /**
     * Custom vcf annotations are not provided for SV events.
     */
    @Override
    public CustomAnnotationCellValue<T> getValueAt(SvEventDetails svDetails) {
        // Returning null here means SV rows show no custom annotation.
        return null;
    }

}
