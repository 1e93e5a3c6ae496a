/*
 * Combo box that shows display names from a map and greys out items that are not in an enabled
 * list. setSelectedItem ignores any item outside that list, so disabled items can be seen but not
 * chosen. The renderer and the selection guard both read the same enabled list. setEnabledItems
 * replaces that list but leaves the current selection as it is.
 */
package bd.uiutil;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Has a Map for display names of the items.
 * Always requires a non-empty List of T
 */
public class ComboWithDisabledItems <T> extends JComboBox <T>
{
	private class CustomCellRenderer extends DefaultListCellRenderer
	{	
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
      {
      	JLabel listCell = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      	if (value != null)
      		listCell.setText(nameMap.getOrDefault(value, value.toString()));
      	listCell.setOpaque(ComboWithDisabledItems.this.isEnabled());
      	listCell.setEnabled(enabled.contains(value));
      	return listCell;
      }
	}
	
	private List<T> enabled;
	private final Map<T, String> nameMap;
	
	/**
	 * All items are enabled.
	 */
	public ComboWithDisabledItems(T[] items)
	{
		this(items, Arrays.asList(items), Collections.emptyMap());
	}
	
	public ComboWithDisabledItems(T[] items, List<T> enabled, Map<T,String> nameMap)
	{
		super(items);
		this.enabled = enabled;
		this.nameMap = nameMap;
		this.setRenderer(new CustomCellRenderer());
		// When items is non-empty, the enabled list must hold at least one entry, because get(0)
		// is read here to pick the first enabled item.
		if (items.length != 0)
			setSelectedItem(enabled.get(0));
	}
	
	@Override
	public void setSelectedItem(Object theItem)
	{
		if (enabled.contains(theItem))
			super.setSelectedItem(theItem);
	}
	
	public void setEnabledItems(List<T> enabledItems)
	{
		this.enabled = enabledItems;
	}
}
