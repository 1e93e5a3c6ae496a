/*
 * Shows a read-only table with one row per IAEDataSource, listing its name, version and release
 * date, inside a panel that scrolls vertically. The constructor builds the model, then the table
 * from the model, then the scroll pane around the table, and that order is required. Values are
 * copied out of the data sources once, so later changes to them do not show up.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.io.iae.gson.IAEDataSource;

import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class NirvanaHeaderInfoPanel extends JPanel {
	private NirvanaHeaderTableModel tableModel;
	private JTable table;
	
	public NirvanaHeaderInfoPanel(Iterable<IAEDataSource> dataSources, Font f) {
		initModel(dataSources);
		initTable(f);
		initPanel();
	}
	
	private void initModel(Iterable<IAEDataSource> dataSources) {
		tableModel = new NirvanaHeaderTableModel(dataSources);
	}
	
	private void initTable(Font f) {
		table = new JTable(tableModel);
		table.setFillsViewportHeight(true);
		table.getTableHeader().setReorderingAllowed(false);
		table.setRowHeight(20);
		table.setFont(f);
		table.getTableHeader().setFont(f);
		// A 100-pixel viewport with 20-pixel rows shows about five rows before scrolling.
		table.setPreferredScrollableViewportSize(new Dimension(300, 100));
	}
	
	private void initPanel() {
		JScrollPane s = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		add(s, "grow, align left, wrap");
		// With a null background, the panel takes its parent's background color.
		setBackground(null);
	}
	
	/**
	 * Cells are not editable, because isCellEditable is not overridden from AbstractTableModel.
	 */
	private static class NirvanaHeaderTableModel extends AbstractTableModel {
		private static final int NAME_COL = 0;
		private static final int VERSION_COL = 1;
		private static final int DATE_COL = 2;
		/**
		 * The order of these headers must match NAME_COL, VERSION_COL and DATE_COL.
		 */
		private static String[] COL_NAMES = {"Data Source", "Version", "Release Date"};
		private List<NirvanaDataSourceItem> data;
		
		NirvanaHeaderTableModel(Iterable<IAEDataSource> dataSources) {
			data = new ArrayList<NirvanaDataSourceItem>();
			initModel(dataSources);
		}
		
		private void initModel(Iterable<IAEDataSource> dataSources) {
			for (IAEDataSource dataSource : dataSources) {
				data.add(new NirvanaDataSourceItem(dataSource.getName(), dataSource.getVersion(), dataSource.getReleaseDate()));
			}
		}
		
		@Override
		public int getRowCount() {
			return data.size();
		}

		@Override
		public String getColumnName(int column) {
			// A column index outside 0..2 throws ArrayIndexOutOfBoundsException.
			return COL_NAMES[column];
		}
		
		@Override
		public int getColumnCount() {
			return COL_NAMES.length;
		}

		@Override
		public Object getValueAt(int row, int column) {
			NirvanaDataSourceItem item = data.get(row);
			switch (column) {
			case NAME_COL:
				return item.getName();
			case VERSION_COL:
				return item.getVersion();
			case DATE_COL:
				return item.getReleaseDate();
			// Never reached for the three shown columns, but returns null for any other index.
			default:
				return null;
			}
		}
	}
	
	private static class NirvanaDataSourceItem {
		private String name;
		private String version;
		private String releaseDate;
		
		NirvanaDataSourceItem(String name, String version, String releaseDate) {
			this.name = name;
			this.version = version;
			this.releaseDate = releaseDate;
		}
		
		public String getName() {
			return name;
		}
		
		public String getVersion() {
			return version;
		}
		
		public String getReleaseDate() {
			return releaseDate;
		}
	}
}
