/*
 * A data column whose values come from a RuleProcessor: it shows a progress icon in its header
 * while rules compile, and it asks the processor for fresh data when rows are inserted or deleted.
 * The constructor gives the SampleCallModel to the processor and installs a header renderer that
 * adds the icon to the default header label. setTable must be called before compilation starts,
 * because the icon's repaint reads the table header.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A base class for data columns with rules and loading icon.
 */
abstract class AbstractRuleDataColumn extends DataColumn<String> {
	
	private SampleCallModel sampleCallModel;
	
	/**
	 * Progress icon shown in the column header while the rules are compiled.
	 */
	private final CompilationIcon icon = new CompilationIcon () {
		@Override
		protected void repaint()
		{
			table.getTableHeader().repaint();
		}
	};
	
	public Icon getIcon() {
		return icon;
	}
		
	final RuleProcessor proc;

	JTable table;
		
	public AbstractRuleDataColumn(SampleCallModel sampleCallModel, TableColumn column, RuleProcessor proc)
	{
		super(column, String.class);
		this.sampleCallModel=sampleCallModel;
		this.proc = proc;
		proc.setSampleCallModel(sampleCallModel);
		
		column.setHeaderRenderer (new TableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent (	JTable table, Object value,
																														boolean isSelected, boolean hasFocus, int row, int column)
			{
				TableCellRenderer r = table.getTableHeader().getDefaultRenderer();
				JLabel label = (JLabel) r.getTableCellRendererComponent
							(table, value, isSelected, hasFocus, row, column);

				// The icon is added only while progress is running; otherwise the default
				// renderer's label is returned as is.
				if (icon.isRunning()) label.setIcon(icon);
				return label;
			}
		});
	}
		
	public void setTable(JTable table) {
		this.table = table;
	}
		
	public void onCompilationStarted() {
		icon.startProgress();
	}
	
	public void onCompilationDone() {
		icon.stop();	
	}
	
	@Override
	public void tableChanged(TableModelEvent e)
	{
		// if the table does not know about this column, we should not react either
		boolean found = false;
		if (table != null) {
			for(int i = 0; i < table.getColumnCount(); i++) {
				// Matches by identity against this column's TableColumn.
				if (table.getColumnModel().getColumn(i) == column) {
					found = true;
					break;
				}
			}
		}
		if (found) {
			// A null event counts as a full change and always triggers a request; of the typed
			// events only DELETE and INSERT do, so UPDATE events are ignored.
			boolean requestNeeded = (e == null);
			if (!requestNeeded) switch (e.getType()) {
			case TableModelEvent.DELETE:
			case TableModelEvent.INSERT:
				requestNeeded = true;
			}
			if (requestNeeded) proc.requestData(true); 
		}
	}
}
