/*
 * Helpers for Swing table columns. One sizes every column to fit its header and returns the total
 * width, so the table can be sized to match. The others test whether a SwingX table has a given
 * column that is currently visible.
 */
package bd.uiutil;

import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;

import java.awt.Component;
import java.util.Enumeration;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;

public class TableUtils
{
    /**
     * Each column's preferred width is set as a side effect. For example, headers of 50 and 70
     * pixels with a padding of 10 become 60 and 80, and 140 is returned.
     */
    public static int getTotalColWidth(JTable table, int colpadding)
    {
        TableColumnModel colModel = table.getColumnModel();
        int colWidths = 0;
        int w;
        for(Enumeration<TableColumn> columnEnumeration = colModel.getColumns(); columnEnumeration.hasMoreElements();)
        {
            TableColumn col = columnEnumeration.nextElement();
            TableCellRenderer renderer = col.getHeaderRenderer();
            if(renderer == null)
                renderer = table.getTableHeader().getDefaultRenderer();
            // Only header values are measured, using row 0 and column 0 with no selection or
            // focus; cell contents do not affect the width.
            Component comp = renderer.getTableCellRendererComponent(table, col.getHeaderValue(), false, false, 0, 0);
            w = comp.getPreferredSize().width + colpadding;
            col.setPreferredWidth(w);
            colWidths += w;
        }

        return colWidths;
    }

    public static boolean tableHasColumn(JXTable table, ColumnIdentifier id)
    {
        return tableHasColumn(table, id.getName());
    }

    public static boolean tableHasColumn(JXTable table, Object idObj)
    {
        // A column that exists but is hidden counts as absent, the same as an unknown identifier.
        TableColumnExt colCheck = table.getColumnExt(idObj);

        return(colCheck != null && colCheck.isVisible());
    }
}
