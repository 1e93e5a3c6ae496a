package bd.nexus.admin.vardetail;

import bd.nexus.admin.region.RegionsTree;
import bd.nexus.admin.region.RootRegionNode;
import bd.nexus.view.cn.preftree.NullableValueCellRenderer;
import bd.nexus.view.cn.preftree.SelectedBackgroundCellEditor;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.ButtonUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.JXTreeTable;

/**
 * Region tree whose table gets one extra Boolean column per key of the selection map, each drawn
 * as a radio button and moved directly after the first column.
 */
public class VariantDetailsRegionsTree extends RegionsTree {

    private static final int CHECKBOX_COL_WIDTH = 96;

    private Map<String, String> selectionColMapping;
    private VariantDetailsRegionsTreeModel subclassTreeModel;

    /**
     * The map is stored, not copied; its key order fixes the column order built in initModel, so
     * it must not change after construction.
     */
    VariantDetailsRegionsTree(Map<String,String> selectionCols) {
        selectionColMapping = selectionCols;
    }

    @Override
    protected JXTreeTable initTreeTable(RegionsTree.RegionsTreeTableModel model) {
        // The selection columns are already present here because initModel appends them after the
        // static ones in the super call.
        JXTreeTable result = super.initTreeTable(model);

        TableColumnModel colMod = result.getColumnModel();
        int selectionColSize = selectionColMapping.size();
        for (int i = 0; i < selectionColSize; i++) {
            // The selection columns are the last selectionColSize columns. Moving one shifts the
            // rest right by one, so the same index always finds the next unmoved column. Example:
            // 3 static and 2 selection columns give index 3 moved to 1, then index 4 moved to 2.
            int modelcol = colMod.getColumnCount() - selectionColSize + i;
            TableColumn col = colMod.getColumn(modelcol);
            col.setMaxWidth(CHECKBOX_COL_WIDTH);
            colMod.moveColumn(modelcol, 1 + i);
        }

        assignRadioRenderers(result);

        return result;
    }

    @Override
    protected RootRegionNode initRoot(String organism, String build) {
        // subclassTreeModel is read here, so this relies on initModel having run before initRoot.
        return new VariantDetailsRegionsNode.VariantDetailsRootRegionNode(organism, build, subclassTreeModel);
    }

    @Override
    protected RegionsTreeTableModel initModel() {
        // These three static columns come first; the selection columns named by the map keys are
        // appended after them by the model.
        List<String> colNames = Arrays.asList("Name", "Description", "Version");
        List<Class> colClasses = Arrays.asList(String.class, String.class, String.class);
        // Kept in a field so selection data and listeners can be reached without casting the base
        // model.
        subclassTreeModel = new VariantDetailsRegionsTreeModel(colNames, colClasses, selectionColMapping);
        return subclassTreeModel;
    }

    private void assignRadioRenderers(JXTreeTable table) {
        // we need a typeless default renderer because the table is a mix of String and Boolean.
        TableCellRenderer nonNullRenderer = new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component def = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                JRadioButton result = new JRadioButton();
                copyComponentStyle(def, result);
                // Only non-null values reach here, since NullableValueCellRenderer wraps this
                // renderer; a null would fail on unboxing.
                result.setSelected((Boolean) value);
                result.setHorizontalAlignment(SwingConstants.CENTER);
                // Cells that cannot be edited show a disabled button, so a forced-on parent reads
                // as fixed.
                result.setEnabled(table.isCellEditable(row, column));
                return result;
            }
        };
        // Registered by column class, so it covers every Boolean selection column and leaves the
        // String columns alone.
        table.setDefaultRenderer(Boolean.class, new NullableValueCellRenderer(nonNullRenderer));

        VariantDetailsRadioEditor radioBooleanEditor = new VariantDetailsRadioEditor();
        // Editing keeps the JCheckBox from BooleanEditor but paints it as a radio button, matching
        // the renderer.
        table.setDefaultEditor(Boolean.class, new SelectedBackgroundCellEditor(radioBooleanEditor));
    }

    /**
     * We need to choose a specific renderer class because the table uses a mix of both Booleans and Strings.
     * By copying the style from whatever the default renderer assigns, we ensure that it displays correctly
     * with various LAFs
     *
     * @param src copy style from
     * @param dest replicate style to
     */
    private static void copyComponentStyle(Component src, JComponent dest) {
        // Copying the background keeps selected rows highlighted behind the button.
        dest.setBackground(src.getBackground());

        // we don't need to set the foreground color here, because radio buttons
        // use their own icons, so they should always be rendered in the default color
        dest.setEnabled(src.isEnabled());
        // Without copying opacity, a transparent button would let the row background show through
        // differently from the other cells.
        dest.setOpaque(src.isOpaque());
    }

    /**
     * Boolean editor whose checkbox is painted with the radio button UI.
     */
    private static class VariantDetailsRadioEditor extends JXTable.BooleanEditor {

        /**
         * Used only to look up the radio button UI for the current look and feel.
         */
        private JRadioButton uiDelegate = new JRadioButton();

        VariantDetailsRadioEditor() {
            // BooleanEditor's component is a JCheckBox, so this cast holds; only its painting
            // changes, not its check behaviour.
            JCheckBox checkBox = (JCheckBox) getComponent();
            checkBox.setUI((ButtonUI) UIManager.getUI(uiDelegate));
        }
    }

    VariantDetailsRegionSelectionData getSelectionData() {
        return subclassTreeModel.getSelectionData();
    }

    /**
     * Set the selection data and re-render the table. Note that this requires a whole-tree render because
     * some parents nodes might need to be selected even though no children are selected, in order to bring their
     * corresponding children into the table; this (potentially forced-on parent nodes) makes it so that
     * single-node render isn't trustworthy in all cases.
     */
    void setSelections(VariantDetailsRegionSelectionData selData) {
        subclassTreeModel.setSelectionData(selData);
        // Firing from the root re-renders the whole tree, as the method comment explains.
        subclassTreeModel.firePathChanged(new TreePath(root));
    }

    /**
     * The listener will be notified whenever the selection data is changed.
     */
    void addListener(VariantDetailsRegionsTreeModel.SelectionChangeListener listener) {
        subclassTreeModel.addListener(listener);
    }
}
