package bd.nexus.view.preferences;

/**
 * Categories for tracking what categories have changed for auto serialization.
 */
public enum PrefChangeCategory {
	/**
	 * A change category is only a flag; where it is saved is set by PrefSerializeCategory.
	 */
	COLUMNS,
	TRACKS,
	FILTERS,
	PREVIOUS_CASES_QUERY,
	WINDOW_STATE,
	PROFILES
}
