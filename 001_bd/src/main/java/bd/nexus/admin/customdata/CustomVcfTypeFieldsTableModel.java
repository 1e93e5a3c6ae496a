/*
 * Adapts a template's field list to a Swing table with five fixed columns, and lets the user edit
 * only the enable flag and the display name. The model holds the template's own field list rather
 * than a copy, so cell edits and imported fields change the template directly. Editing is allowed
 * only while the template has processed no samples, and reserved fields stay read-only even then.
 */
package bd.nexus.admin.customdata;

import bd.nexus.VcfFieldType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class CustomVcfTypeFieldsTableModel extends AbstractTableModel {
    /**
     * Column order here is the enum's declaration order, and every index lookup goes through this
     * array, so reordering Column reorders the table.
     */
    private Column[] HEADER = Column.values();

    private CustomVcfTypeTemplate template;
    private List<CustomVcfTypeField> fields = new ArrayList<CustomVcfTypeField>();

    public CustomVcfTypeFieldsTableModel(CustomVcfTypeTemplate template) {
        setTemplate(template);
    }

    public int getRowCount() {
        return fields.size();
    }

    public int getColumnCount() {
        return HEADER.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return HEADER[columnIndex].colName;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return HEADER[columnIndex].type;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // A template that has already processed samples locks every cell; otherwise reserved rows
        // are locked, and the other rows accept edits in two columns only.
        if (isTemplateEditable()) {
            CustomVcfTypeField row = fields.get(rowIndex);
            if (row.isReserved()) return false;

            Column c = HEADER[columnIndex];
            return c == Column.ENABLE || c == Column.INTERP_NAME;
        } else {
            return false;
        }

    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        CustomVcfTypeField row = fields.get(rowIndex);

        switch (HEADER[columnIndex]) {
            case ENABLE:
                return row.getUse();
            case FIELD_ID:
                return row.getFieldID();
            case INTERP_NAME:
                return row.getFieldName();
            case TYPE:
                return fieldTypeToString(row.getInterpretType());
            case DESCRIPTION:
                return row.getDesc();
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        CustomVcfTypeField row = fields.get(rowIndex);

        // Only the two columns that isCellEditable allows are handled, and any other column
        // throws, so each branch's cast matches the Boolean or String class that Column declares
        // for it.
        switch (HEADER[columnIndex]) {
            case ENABLE:
                Boolean enable = (Boolean) aValue;
                row.setUse(enable);
                break;
            case INTERP_NAME:
                String v = (String) aValue;
                row.setFieldName(v);
                break;
            default:
                throw new UnsupportedOperationException(HEADER[columnIndex].colName + " can not be edited.");
        }

        fireTableCellUpdated(rowIndex, columnIndex);
    }

    /**
     * Maps the field type to the label shown in the Type column; any type not listed here yields
     * an empty string.
     */
    private String fieldTypeToString(VcfFieldType t) {
        switch (t) {
            case STRING:
                return "String";
            case FLOAT:
                return "Float";
            case INTEGER:
                return "Integer";
            case CHAR:
                return "Character";
            case FLAG:
                return "Flag";
            default:
                return "";
        }
    }

    /**
     * Skipped when no template is set, because the list is then the shared immutable empty list;
     * otherwise the template's own list is emptied and refilled, so the template sees the imported
     * fields.
     */
    void importFields(Collection<CustomVcfTypeField> fields) {
        if (template != null) {
            this.fields.clear();
            this.fields.addAll(fields);
            fireTableDataChanged();
        }
    }

    void setTemplate(CustomVcfTypeTemplate template) {
        this.template = template;
        // With a null template the table shows no rows, and isTemplateEditable is false.
        fields = template != null ? template.getFields() : Collections.EMPTY_LIST;

        fireTableDataChanged();
    }

    CustomVcfTypeField getField(int row) {
        return fields.get(row);
    }

    boolean isTemplateEditable() {
        return template != null && template.getProcessedCount() == 0;
    }

    enum Column {
        ENABLE("Enable", Boolean.class, 50),
        FIELD_ID("Field ID", String.class, 100),
        INTERP_NAME("Field Name", String.class, 150),
        TYPE("Type", String.class, 80),
        DESCRIPTION("Description", String.class, -1);

        private String colName;
        private Class<?> type;
        private int maxWidth;

        Column(String n, Class<?> t, int mW) {
            colName = n;
            type = t;
            maxWidth = mW;
        }

        public int getMaxWidth() {
            return maxWidth;
        }
    }
}
