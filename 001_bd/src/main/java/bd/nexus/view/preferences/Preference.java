package bd.nexus.view.preferences;

/**
 * Interface for a preference.
 */
public interface Preference {
	/**
	 * Returns whether this preference should be used. For instance, for a
	 * filter, if true the filter is used, if false the preference can act
	 * as a sub-setting display setter for showing or hiding filter options.
	 * @return Returns whether the filter should be used.
	 */
	public boolean isShowing();
	
	/**
	 * Sets whether this should be enabled for instance
	 * For a filter, whether it should be used.
	 * @param isShowing Whether or not this should become visible if possible.
	 */
	public void setIsShowing(boolean isShowing);
	
	/**
	 * Returns the description of the preference.
	 * @return The description of the preference.
	 */
	public String getDescription();
}
