/*
 * Contract for one column's preference, with naming, width and sort settings that can be read back
 * and changed.
 */
package bd.nexus.view.cn.preftree;

import bd.nexus.view.preferences.Preference;

import javax.swing.SortOrder;

public interface ColumnPreference extends Preference {
	String getColumnName();

	boolean isFixedWidth();
	int getWidth();

	String getFullName();
	int getSortPriority();
	SortOrder getSortOrder();

	void setFixedWidth(boolean fixedWidth);
	void setWidth(int width);

	void setSortPriority(int sortPriority);
	void setSortOrder(SortOrder sortOrder);
}
