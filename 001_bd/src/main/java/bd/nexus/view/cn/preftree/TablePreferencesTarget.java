/*
 * Describes a table whose column layout and column preference values can be read and replaced,
 * with listeners for preference and structure changes and a call that notifies the preference
 * listeners.
 */
package bd.nexus.view.cn.preftree;

import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;

import java.util.List;
import java.util.Map;

public interface TablePreferencesTarget {

	/**
	 * The layout is a list of ColumnPreference; setColumnLayout takes the same element type back.
	 */
	List<ColumnPreference> getColumnLayout();
	void setColumnLayout(List<ColumnPreference> columnPreferences);
	
	void addTablePreferencesListener(PrefTree.PreferencesListener listener);
	void addStructureListener(PrefTree.StructureListener prefTreeStructureListener);
    
    List<ColumnPreference> getColumnPreferences();
    /**
     * Same preference values as the lists, indexed by column identifier for direct lookup.
     */
    Map<ColumnIdentifier, ColumnPreferenceValue> getColumnPreferencesById();
    
    // preferences about columns that each have a region for each row in the subject table
    List<RegionColumnPreference> getRegionColumnPreferences();
    
    List<ColumnPreferenceValue> getRuleColumnPreferences();
    List<ColumnPreferenceValue> getCustomVcfColumnPreferences();
    List<ColumnPreferenceValue> getDataTypeSpecificColumnPreferences();
    List<ColumnPreferenceValue> getTestTypeSpecificColumnPreferences();
    
    /**
     * Implementations call this after changing preferences so listeners added through
     * addTablePreferencesListener can react.
     */
    void fireTablePreferencesChanged();
    
    boolean isEditable();
    String getDataType();
}
