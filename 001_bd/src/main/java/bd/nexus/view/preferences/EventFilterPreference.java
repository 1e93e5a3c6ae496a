/*
 * A read-only view of a filter preference: id name, display name, enabled flag and value.
 */
package bd.nexus.view.preferences;

public interface EventFilterPreference<T> {
	
	String getName();
	String getDisplayName();
	boolean isEnabled();
	T getValue();
	
}
