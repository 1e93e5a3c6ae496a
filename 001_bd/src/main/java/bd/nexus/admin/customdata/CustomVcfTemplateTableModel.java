/*
 * Holds the list of custom VCF templates behind the template table, one row per template showing
 * its name, sample-type count and processed-sample count. The panel fills it with setAll, adds and
 * removes rows through insert and remove, and reads it back with getAllTemplates and validate
 * before saving. Each change fires the matching table event.
 */
package bd.nexus.admin.customdata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * A table of CustomVcfTypeTemplate definitions.
 */
public class CustomVcfTemplateTableModel extends AbstractTableModel {

	/**
	 * The order of the constants is the table's column order, and HEADER indexes them by column
	 * number.
	 */
	private static enum Column {
		DATA_TYPE("Data Type", String.class), SAMPLE_TYPES("Sample Types",
				Integer.class), PROC_COUNT("Processed Sample Count",
				Integer.class);

		private String name;
		private Class<?> type;

		Column(String name, Class<?> type) {
			this.name = name;
			this.type = type;
		}
	}

	private static Column[] HEADER = Column.values();

	private List<CustomVcfTypeTemplate> customVcfList = new ArrayList<CustomVcfTypeTemplate>();

	CustomVcfTemplateTableModel() {

	}

	@Override
	public int getRowCount() {
		return customVcfList.size();
	}

	@Override
	public int getColumnCount() {
		return HEADER.length;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return HEADER[columnIndex].name;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return HEADER[columnIndex].type;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		CustomVcfTypeTemplate usage = customVcfList.get(rowIndex);
		Column col = HEADER[columnIndex];
		// Only the name can be edited, and only while no processed samples are counted for the
		// template.
		return usage.getProcessedCount() == 0 && col == Column.DATA_TYPE;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		CustomVcfTypeTemplate usage = customVcfList.get(rowIndex);
		Column col = HEADER[columnIndex];
		switch (col) {
		case DATA_TYPE:
			return usage.getName();

		case SAMPLE_TYPES:
			return usage.getSampleTypes();
		case PROC_COUNT:
			return usage.getProcessedCount();
		default:
			return null;
		}
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		CustomVcfTypeTemplate template = customVcfList.get(rowIndex);
		Column col = HEADER[columnIndex];

		if (col == Column.DATA_TYPE) {
			String newName = (String) aValue;

			template.setName(newName);
			fireTableCellUpdated(rowIndex, columnIndex);
		} else {
			// The other columns are derived counts, so writing to them is rejected.
			throw new UnsupportedOperationException(
					"Only the Data Type name field can be edited.");
		}
	}

	/**
	 * Replaces all custom VCF templates with the passed-in collection.
	 */
	void setAll(Collection<CustomVcfTypeTemplate> newTemps) {
		customVcfList.clear();
		customVcfList.addAll(newTemps);
		fireTableDataChanged();
	}

	/**
	 * Inserts a new template at the row specified.
	 */
	void insert(int row) {
		CustomVcfTypeTemplate newItem = new CustomVcfTypeTemplate();
		customVcfList.add(row, newItem);
		fireTableRowsInserted(row, row);
	}

	/**
	 * Inserts and appends a new CustomVcfTypeTemplate at the end of the table.
	 */
	void insert() {
		insert(customVcfList.size());
	}

	void remove(int row) {
		customVcfList.remove(row);
		fireTableRowsDeleted(row, row);
	}

	Collection<CustomVcfTypeTemplate> getAllTemplates() {
		// Returns a copy, so a caller iterating it is unaffected by later row changes.
		return new ArrayList<CustomVcfTypeTemplate>(customVcfList);
	}

	/**
	 * Gets the template at a given row.
	 */
	public CustomVcfTypeTemplate getRow(int row) {
		return customVcfList.get(row);
	}

	Collection<String> validate() {
		// Errors are collected in a set, so identical messages, such as the one each member of a
		// duplicate pair produces, appear only once.
		Set<String> errors = new HashSet<String>();
		for (CustomVcfTypeTemplate temp : customVcfList) {
			// The checks are exclusive for each template: a reserved name hides the duplicate
			// check, and field validation runs only for a name that passed both.
			if (temp.getName().equals("New VCF Template")) {
				errors.add("\"New VCF Template\" is a reserved name.");
			} else if (hasDuplicate(temp)) {
				errors.add("\"" + temp.getName() + "\" has duplicate definitions");
			} else {
				errors.addAll(temp.validateFields());
			}	
		}
		return errors;
	}

	private boolean hasDuplicate(CustomVcfTypeTemplate temp) {
		for (CustomVcfTypeTemplate t : customVcfList) {
			// Compares by identity to skip the template itself, so two rows both named "A" each
			// report a duplicate.
			if (temp != t && temp.getName().equals(t.getName())) {
				return true;
			}
		}
		return false;
	}
}
