/*
 * Holds one column's display settings (visibility, width, sort priority and order, and a
 * description) and reports changes to the owning PrefTree under the COLUMNS category. Each
 * reporting setter compares first and marks a change only when the value differs, so repeating a
 * value is silent.
 */
package bd.nexus.view.cn.preftree;

import bd.nexus.view.preferences.PrefChangeCategory;

import javax.swing.SortOrder;

public class ColumnPreferenceValue implements ColumnPreference {

	private String columnName;
	private boolean isShowing;
	private int sortPriority = -1;
	private SortOrder sortOrder = SortOrder.UNSORTED;
	private String description = "";
	private boolean isFixedWidth = true;
	private int width = 200;
	protected PrefTree prefTree;

    public ColumnPreferenceValue(String columnName, PrefTree prefTree) {
		this.columnName = columnName;
		this.prefTree = prefTree;
	}

	public String getFullName() {
		return columnName;
	}

    @Override
    public String getColumnName() { return columnName; }

    @Override
    public int getWidth() { return width; }
    @Override
    public boolean isFixedWidth() { return isFixedWidth; }

	@Override
	public void setFixedWidth(boolean value) {
		if(isFixedWidth != value) {
			isFixedWidth = value;
			markChanged();
		}
	}

	@Override
	public void setWidth(int value) {
		// A width change on a non-fixed column is stored but not reported to the PrefTree.
		if(width != value) {
			width = value;
			if(isFixedWidth())
				markChanged();
		}
	}

	@Override
	public void setIsShowing(boolean value) {
		if(isShowing != value){
			isShowing = value;
			markChanged();
		}
	}

	@Override
	public void setSortPriority(int prio) {
		if(sortPriority != prio) {
			sortPriority = prio;
			markChanged();
		}
	}


	@Override
	public void setSortOrder(SortOrder sort) {
		if(sortOrder != sort) {
			sortOrder = sort;
			markChanged();
		}
	}

	@Override
	public boolean isShowing() {
		return isShowing;
	}

	public String toString() {
		return columnName;
	}

	public String getDescription() {
		return description;
	}

    @Override
    public int getSortPriority() {
        return sortPriority;
    }
    @Override
    public SortOrder getSortOrder() {
        return sortOrder;
    }

	/**
	 * Unlike the other setters, this one never calls markChanged.
	 */
	public void setDescription(String value) {
		description = value;
	}

	private void markChanged() {
		prefTree.markPrefChanged(PrefChangeCategory.COLUMNS);
	}


	/**
	 * Maps a stored ordinal back to a SortOrder. Any negative value gives UNSORTED; otherwise the
	 * ordinal indexes SortOrder.values(), so 0 gives ASCENDING, 1 DESCENDING and 2 UNSORTED, and 3
	 * or more throws ArrayIndexOutOfBoundsException.
	 */
	public static SortOrder saveOrdinalToSortOrder(int ord) {
		if(ord < 0)
			return SortOrder.UNSORTED;
		return SortOrder.values()[ord];

	}
}
