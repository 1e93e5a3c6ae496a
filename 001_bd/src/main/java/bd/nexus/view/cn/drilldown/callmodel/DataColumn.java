/*
 * Pairs a Swing table column with the Java type of its values; subclasses supply each value either
 * by table row or for a structural-variant event, may replace the default comparator, and may
 * react to table changes, which are ignored by default.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;

public abstract class DataColumn<T> {

	final TableColumn column;
	final Class<T> clazz;
	
	public DataColumn(TableColumn column, Class<T> clazz) {
		this.column = column;
		this.clazz = clazz;
	}

	public TableColumn getTableColumn() {
		return column;
	}
	public Class<T> getColumnClass() {
		return clazz;
	}
	public abstract T getValueAt(int rowIndex);
	public abstract T getValueAt(SvEventDetails eventDetails);
	public Comparator<SampleCallModel.DataValue> getComparator() {
		return SampleCallModel.DefaultDataValueComparator;
	}
	public void tableChanged(TableModelEvent e) { }
	
}
