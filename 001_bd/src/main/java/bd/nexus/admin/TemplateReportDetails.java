/*
 * Shows a report template's tags in a read-only, sortable two-column table inside a gray-bordered
 * panel. The constructor stores the model and builds the table once from its tag set, so later
 * changes to that set do not show up in the table. Each tag's two-character prefix picks its
 * level, and the rest of the tag becomes its displayed name.
 */
package bd.nexus.admin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

class TemplateReportDetails extends JPanel {
    private final TemplateReportModel reportModel;

    TemplateReportDetails(TemplateReportModel reportModel) {
        this.reportModel = reportModel;
        initComponents();
    }

    private void initComponents() {
        JPanel content = new JPanel();

        content.setLayout(new MigLayout("fill"));

        JScrollPane scrollPane = new JScrollPane(createTable());

        content.add(scrollPane, "grow, span, push");

        setLayout(new BorderLayout());
        content.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        add(content, BorderLayout.CENTER);
    }

    /**
     * Each tag needs at least two characters. For example "E:Gene" becomes row Gene/Event and
     * "S:Id" becomes Id/Sample, while any other prefix, such as "T:Guideline Variants", becomes
     * Guideline Variants/Table. Rows follow the set's iteration order until the sorter reorders
     * them.
     */
    private JTable createTable() {
        Set<String> tags = reportModel.getTags();
        String[] columns = new String[]{"Tag", "Level"};
        String[][] data = new String[tags.size()][columns.length];

        int i = 0;
        for (String e : tags) {
            data[i][0] = e.substring(2);
            String prefix = e.substring(0, 2);
            if (prefix.equals("S:")) {
                data[i][1] = "Sample";
            } else if (prefix.equals("E:")) {
                data[i][1] = "Event";
            } else {
                data[i][1] = "Table";
            }

            i++;
        }
        TableModel tableModel = new DefaultTableModel(data, columns) {
            @Override
            public boolean isCellEditable(int rowIndex, int mColIndex) {
                return false;
            }
        };
        JTable table = new JTable(tableModel);
        table.setRowSorter(createTableSorter(tableModel));

        return table;
    }

    private TableRowSorter<TableModel> createTableSorter(TableModel tableModel) {
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(tableModel);

        ArrayList<RowSorter.SortKey> sortKeys = new ArrayList<>();
        // Sorting Level in descending order puts Table rows first, then Sample, then Event, and
        // within a level the tags sort alphabetically.
        sortKeys.add(new RowSorter.SortKey(1, SortOrder.DESCENDING));
        sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
        sorter.setSortKeys(sortKeys);

        return sorter;
    }
}
