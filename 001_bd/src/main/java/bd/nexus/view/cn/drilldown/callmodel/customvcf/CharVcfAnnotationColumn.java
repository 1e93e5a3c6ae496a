/*
 * Converts character-type custom VCF annotation values for the base column's per-row lookup,
 * accepting either a Character or a one-character String.
 */
package bd.nexus.view.cn.drilldown.callmodel.customvcf;

import bd.nexus.admin.customdata.CustomVcfTypeField;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import org.jdesktop.swingx.table.TableColumnExt;

public class CharVcfAnnotationColumn extends AbstractCustomVcfAnnotationColumn<Character> {

    CharVcfAnnotationColumn(SampleCallModel callModel, TableColumnExt column, CustomVcfTypeField fieldInfo) {
        super(callModel, column, fieldInfo);
    }

    @Override
    protected Character getSingleValueOrNull(Object value) {
        if (value instanceof Character) {
            return (Character) value;
        } else if (value instanceof String) {
            String chstr = (String) value;
            // Only a String of exactly length one converts: "A" gives 'A', while "" or "AB" give
            // null, which the base class skips inside a list or turns into an empty cell.
            if (chstr.length() == 1) {
                return chstr.charAt(0);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
    
}
