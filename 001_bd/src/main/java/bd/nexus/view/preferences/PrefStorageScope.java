package bd.nexus.view.preferences;

import bd.uiutil.I18nNavigationBarLabels;

import java.util.EnumMap;

/**
 * Specifies storage levels for preferences, ordered by precedence for
 * overriding and with a name for user display.
 */
public enum PrefStorageScope {
	/**
	 * Higher priority overrides lower: user-defined 4 down to sample-type admin default 0.
	 */
	USER_DEFINED(4, ""),
	PER_SAMPLE_PER_USER(3, "My Sample"),
	PER_SAMPLE_TYPE_PER_USER(2, "My Sample Type"),
	PER_SAMPLE(1, "This Sample"),
	PER_SAMPLE_TYPE(0, "Admin Default");
	
	private final int priority;
	private final String displayLabel;
	private static EnumMap<PrefStorageScope, BuiltInIdentifier> builtinIdentifiers;
	
	PrefStorageScope(int prio, String displayLabel) {
		priority = prio;
		this.displayLabel = displayLabel;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public String getDisplayLabel() {
		return displayLabel;
	}
	
	/**
	 * Get the scope for a specified label, non-case-sensitive
	 * @param label
	 * @return Returns the scope, or null if not found
	 */
	public static PrefStorageScope getScopeForName(String label) {
		for (PrefStorageScope scope : values()) {
			if (scope.getDisplayLabel().equalsIgnoreCase(label)
					|| I18nNavigationBarLabels.translate(scope.getDisplayLabel()).equalsIgnoreCase(label)) {
				return scope;
			}
		}
		return null;
	}
	
	/**
	 * Find whether there is an assigned scope by a particular non-case-sensitive label
	 * @param label
	 * @return Returns true if assigned
	 */
	public static boolean hasScopeForName(String label) {
		for (PrefStorageScope scope : values()) {
			if (I18nNavigationBarLabels.translate(scope.getDisplayLabel()).equalsIgnoreCase(label)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Translates booleans used to indicate preferences into storage scope
	 * options
	 * @param userDefault Is this set as the user's defaults?
	 * @param sampleTypeDefault Is this set as a sample type defaults?
	 * @return Returns the storage scope equivalent representing the specified
	 * boolean preference options
	 */
	public static PrefStorageScope translate(boolean userDefault, boolean sampleTypeDefault) {
		if (userDefault) {
			if (sampleTypeDefault) {
				return PER_SAMPLE_TYPE_PER_USER;
			} else {
				return USER_DEFINED;
			}
		} else {
			if (sampleTypeDefault) {
				return PER_SAMPLE_TYPE;
			} else {
				return PER_SAMPLE;
			}
		}
	}

	/**
	 * Returns null for USER_DEFINED and PER_SAMPLE_PER_USER, which have no built-in identifier.
	 */
	public static BuiltInIdentifier getBuiltinIdentifierForScope(PrefStorageScope scope) {
		return builtinIdentifiers.get(scope);
	}

	static {
		builtinIdentifiers = new EnumMap<PrefStorageScope, BuiltInIdentifier>(PrefStorageScope.class) {{
			put(PER_SAMPLE_TYPE_PER_USER, new BuiltInIdentifier(PER_SAMPLE_TYPE_PER_USER));
			put(PER_SAMPLE, new BuiltInIdentifier(PER_SAMPLE));
			put(PER_SAMPLE_TYPE, new BuiltInIdentifier(PER_SAMPLE_TYPE));
		}};
	}
}
