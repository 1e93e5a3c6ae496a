/*
 * Table model over its own copy of the reference list, with one column per constant of the nested
 * enum, in declaration order. Only the Inactive column is editable; an edit is sent to the entity
 * through a worker, and the cell is refreshed afterwards. Adding or removing a reference fires a
 * full data change. The model is iterable so the panel can refresh usage counts over the live
 * list.
 */
package bd.nexus.admin.references;

import bd.uiutil.BdProgresslessWorker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.NotNull;

public class CnRefTableModel<T extends AbstractCnRefModel<?>> extends AbstractTableModel implements Iterable<T> {
	private final List<T> referenceList;
	/**
	 * Pattern of weekday name, month name, day and four-digit year joined by dashes; any upload
	 * date not in this shape shows as an empty Date cell.
	 */
	private final SimpleDateFormat dateParser = new SimpleDateFormat("E-MMM-dd-yyyy");

	CnRefTableModel(List<T> underlyingRefs) {
		// Copies the list, so later adds and removes don't touch the caller's list.
		referenceList = new ArrayList<T>(underlyingRefs);
	}

	/**
	 * Returns the first exact, case-sensitive name match; name must be non-null because equals is
	 * called on it.
	 */
	Optional<T> getByName(String name) {
		for (T ref : referenceList) {
			if (name.equals(ref.getName())) {
				return Optional.of(ref);
			}
		}
		return Optional.empty();
	}

	@Override
	public String getColumnName(int column) {
		CnRefTableColumn[] columns = CnRefTableColumn.values();
		if (column >= 0 && column < columns.length) {
			return columns[column].getName();
		}
		return "";
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		CnRefTableColumn[] columns = CnRefTableColumn.values();
		// The Date, Integer and Boolean classes let the table pick matching renderers and sorting;
		// Boolean shows as a checkbox.
		if (columns[columnIndex] == CnRefTableColumn.DATE_UPLOADED) {
			return Date.class;
		} else if (columns[columnIndex] == CnRefTableColumn.NUM_USED) {
			return Integer.class;
		} else if (columns[columnIndex] == CnRefTableColumn.INACTIVE) {
			return Boolean.class;
		}
		return String.class;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return CnRefTableColumn.values()[column] == CnRefTableColumn.INACTIVE;
	}

	@Override
	public int getColumnCount() {
		return CnRefTableColumn.values().length;
	}

	@Override
	public int getRowCount() {
		return referenceList.size();
	}

	T getRefAt(int rowIndex) {
		return referenceList.get(rowIndex);
	}

	/**
	 * Removal uses equals; an absent reference leaves the list unchanged, but a change is still
	 * fired.
	 */
	void removeRef(T ref) {
		referenceList.remove(ref);
		fireTableDataChanged();
	}

	void addRef(T ref) {
		referenceList.add(ref);
		fireTableDataChanged();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Out-of-range rows or columns yield null.
		if (rowIndex >= 0 && rowIndex < referenceList.size()) {
			T ref = referenceList.get(rowIndex);
			CnRefTableColumn[] columns = CnRefTableColumn.values();
			if (columnIndex >= 0 && columnIndex < columns.length) {
				CnRefTableColumn column = columns[columnIndex];
				switch (column) {
				case REF_NAME:
					return ref.getName();
				case USER_CREATED:
					return ref.getUploader();
				case DATE_UPLOADED:
					return parseDateOrNull(ref.getUploadedTimeStr());
				case ORGBUILD:
					return ref.getSpecies() + " " + ref.getBuild();
				case NUM_USED:
					return ref.getNumberInUse();
				case INACTIVE:
					return ref.getInactive();
				}
			}
		}
		return null;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		if (rowIndex >= 0 && rowIndex < referenceList.size()) {
			T ref = referenceList.get(rowIndex);
			CnRefTableColumn[] columns = CnRefTableColumn.values();
			if (columnIndex >= 0 && columnIndex < columns.length) {
				if (columns[columnIndex] == CnRefTableColumn.INACTIVE) {
					updateInactive(ref, (Boolean) value, rowIndex, columnIndex);
				}
			}
		}
	}

	/**
	 * The cell reads the entity's own inactive flag, so it is repainted only after the worker's
	 * update has run.
	 */
	private void updateInactive(T ref, boolean value, int rowIndex, int columnIndex) {
		new BdProgresslessWorker<Object>() {
			@Override
			protected Void build() {
				ref.updateInactive(value);
				return null;
			}

			@Override
			protected void use(Object value) {
				fireTableCellUpdated(rowIndex, columnIndex);
			}
		}.start();
	}

	private Date parseDateOrNull(String datestr) {
		try {
			return dateParser.parse(datestr);
		} catch (ParseException e) {
			return null;
		}
	}

	@Override
	@NotNull
	public Iterator<T> iterator() {
		return referenceList.iterator();
	}

	/**
	 * Declaration order fixes column positions; reordering the constants moves the columns.
	 */
	enum CnRefTableColumn {
		REF_NAME("Reference Name"),
		USER_CREATED("Created By"),
		DATE_UPLOADED("Date Uploaded"),
		ORGBUILD("Organism Build"),
		NUM_USED("Samples in use"),
		INACTIVE("Inactive");

		private final String name;

		CnRefTableColumn(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
