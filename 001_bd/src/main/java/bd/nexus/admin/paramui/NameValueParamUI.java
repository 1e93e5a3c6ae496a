/*
 * Builds a two-column grid with one row per parameter of a ParamValuesTableModel: a right-aligned
 * name and a left-aligned editor. Edits flow back through set(), which calls the table's
 * setValueAt on column 1 only when the value really changed. The constructor adds the rows and
 * records the table's row count. Subclasses can append more rows to contentPanel with
 * addTableRowsForParamValues, and can bound integer editing by overriding intModel.
 */
package bd.nexus.admin.paramui;

import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.DoubleTextField;
import legacy.bd.ui.IntModel;
import legacy.bd.ui.IntTextField;
import legacy.bd.ui.LongModel;
import legacy.bd.ui.LongTextField;
import legacy.bd.ui.table.ParamValue;
import legacy.bd.ui.table.ParamValuesTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * A section showing parameters as rows of a name and an editor fitting the value: a check box
 * for a yes/no value, a choice box when the values are restricted, a number field for a number,
 * else a text field. Parameters that can be switched off get a check box before their name.
 * Edits go to the parameter table (setValueAt), so its listeners hear of them; editors are
 * disabled when the table is not editable.
 */
public class NameValueParamUI implements ParamUI {
    protected final JLabel titleLabel;
    protected final JPanel contentPanel;
    protected final Font font;
    /**
     * Given by the caller or taken from the table's isEditable, and editors and switch boxes are
     * enabled only when it is true.
     */
    protected final boolean editable;
    /** Rows of the editor's grid the content takes. */
    protected int rowsUsed;

    public NameValueParamUI(String title, ParamValuesTableModel tm, Font font) {
        this(title, tm, font, tm.isEditable());
    }

    protected NameValueParamUI(String title, ParamValuesTableModel tm, Font font, boolean editable) {
        this.titleLabel = new JLabel(title);
        this.font = font;
        this.editable = editable;
        // The column spec "[right][left]" gives name and editor columns, and the "wrap" on each
        // editor ends its row.
        this.contentPanel = new JPanel(new MigLayout("insets 0, gap 6 2", "[right][left]"));
        addTableRowsForParamValues(tm, contentPanel);
        // This counts the rows of tm only.
        rowsUsed = tm.getRowCount();
    }

    /**
     * Adds a name and an editor row for each parameter of tm.
     */
    protected void addTableRowsForParamValues(ParamValuesTableModel tm, JPanel panel) {
        for (int row = 0; row < tm.getRowCount(); row++) {
            ParamValue pv = tm.getAt(row);
            JComponent editor = createEditor(tm, row, pv);
            editor.setFont(font);
            editor.setEnabled(editable);
            // The display name is used when set, else the name, followed by a colon, as in "Bin
            // Size:".
            JLabel label = new JLabel((pv.getDisplayName() == null ? pv.getName() : pv.getDisplayName()) + ":");
            label.setFont(font);
            // A null isSelected marks a parameter that cannot be switched off, so it gets no check
            // box.
            if (pv.isSelected() != null) {
                JCheckBox on = new JCheckBox();
                on.setSelected(pv.isSelected());
                on.setEnabled(editable);
                // The editor is usable only when the section is editable and the parameter is
                // switched on.
                editor.setEnabled(editable && pv.isSelected());
                final int r = row;
                on.addActionListener(e -> {
                    pv.setSelected(on.isSelected());
                    editor.setEnabled(editable && on.isSelected());
                    // The switch is stored on pv directly rather than through setValueAt, so the
                    // row update is fired by hand to tell the table's listeners.
                    tm.fireTableRowsUpdated(r, r);
                });
                JPanel named = new JPanel(new MigLayout("insets 0, gap 2"));
                named.setOpaque(false);
                named.add(on);
                named.add(label);
                panel.add(named, "align right");
            } else {
                panel.add(label, "align right");
            }
            panel.add(editor, "align left, wrap");
        }
    }

    /**
     * Restricted values come first whatever their type, then Boolean, Integer, Long and Double or
     * Float, and any other value falls through to a text field.
     */
    private JComponent createEditor(ParamValuesTableModel tm, int row, ParamValue pv) {
        Object value = pv.getValue();
        if (pv.getValues() != null) {
            JComboBox<Object> box = new JComboBox<>(pv.getValues());
            box.setSelectedItem(value);
            box.addActionListener(e -> set(tm, row, box.getSelectedItem()));
            return box;
        }
        if (value instanceof Boolean) {
            JCheckBox box = new JCheckBox();
            box.setSelected((Boolean) value);
            box.addActionListener(e -> set(tm, row, box.isSelected()));
            return box;
        }
        if (value instanceof Integer) {
            IntModel m = intModel(pv);
            m.addChangeListener(e -> set(tm, row, m.getValue()));
            return new IntTextField(m);
        }
        if (value instanceof Long) {
            LongModel m = new LongModel((Long) value, Long.MIN_VALUE, Long.MAX_VALUE);
            m.addChangeListener(e -> set(tm, row, m.getValue()));
            return new LongTextField(m);
        }
        if (value instanceof Double || value instanceof Float) {
            DoubleModel m = new DoubleModel(((Number) value).doubleValue());
            boolean isFloat = value instanceof Float;
            // A Float parameter is stored back as Float, so editing it to 0.5 writes 0.5f and
            // keeps its original type.
            m.addChangeListener(e -> set(tm, row, isFloat ? (Object) (float) m.getValue() : (Object) m.getValue()));
            return new DoubleTextField(m);
        }
        // A null value starts the field empty, and the text is always stored as a String.
        JTextField field = new JTextField(value == null ? "" : value.toString(), 12);
        field.addActionListener(e -> set(tm, row, field.getText()));
        // Losing focus also commits, so an edit is kept without pressing Enter.
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                set(tm, row, field.getText());
            }
        });
        return field;
    }

    /**
     * The model an integer parameter is edited with (unbounded).
     */
    protected IntModel intModel(ParamValue pv) {
        // This model is unbounded; subclasses override it, for instance to return a clamping
        // model.
        return new IntModel((Integer) pv.getValue());
    }

    private static void set(ParamValuesTableModel tm, int row, Object value) {
        Object old = tm.getAt(row).getValue();
        // The comparison is null-safe. Pressing Enter and then leaving the field sends the same
        // text twice, and the second call finds it equal to the stored value and writes nothing.
        if (value == null ? old != null : !value.equals(old)) {
            tm.setValueAt(value, row, 1);
        }
    }

    @Override
    public JComponent getTitleComponent() {
        return titleLabel;
    }

    @Override
    public JComponent getContentComponent() {
        return contentPanel;
    }

    @Override
    public int getContentRowCount() {
        // Never less than 1, so a section with no parameters still takes one grid row.
        return Math.max(1, rowsUsed);
    }
}
