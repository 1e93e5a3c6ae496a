package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.preferences.EventFilterPreference;

import java.util.List;

/**
 * Interface mixin for nodes in the FilterNodeGraph which can exclude depending on
 * user preferences.
 */
public interface PreferenceControlledNode {
    /**
     * Returns the preference keys used by this node.
     * 
     * @return list of names
     */
    List<String> getPreferenceNames();
    
    /**
     * Sets the preference value for the given name.
     * 
     * @param <T> type of preference
     * @param name name of the preference; must be from
     *             {@link #getPreferenceNames()}
     */
    <T> void setPreference( String name, EventFilterPreference<T> pref );
}
