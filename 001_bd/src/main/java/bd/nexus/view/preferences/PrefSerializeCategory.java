package bd.nexus.view.preferences;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Categories for saving serialized preference data. The save keys for this
 * enumeration must never change to make sure all old preferences are applied
 * after new changes to the sub-preferences are saved.
 */
public enum PrefSerializeCategory {
	/**
	 * Save keys are what is stored; a renamed key would make saved data under the old key be
	 * dropped on load.
	 */
	COLUMNS("columns", "Table Layout"),
	TRACKS("tracks", "Tracks Layout"),
	FILTERS("filter", "Filter Pipeline"),
	SIMILAR_PREVIOUS_CASES_QUERY("sampleTypeQuery", "Similar Previous Cases Query"),
	WINDOW_STATE("windowState", "Display Layout"),
	PROFILES("profiles", "Global Similarity");
	
	private final String saveKey;
	private final String displayString;

	private PrefSerializeCategory(String saveKey, String displayString) {
		this.saveKey = saveKey;
		this.displayString = displayString;
	}

	public String getSaveKey() {
		return saveKey;
	}

	public String getDisplayString() {
		return displayString;
	}
	
	/**
	 * Get the {@link PrefSerializeCategory} associated with the given save key.
	 * Note that save keys must never change to make sure all old preferences
	 * are applied after new changes to the sub-preferences are saved.
	 * @param saveKey The save key to search for
	 * @return The associated enumerated category with that save key
	 */
	public static PrefSerializeCategory valueOfSaveKey(String saveKey) {
		PrefSerializeCategory found = null;
		
		for (PrefSerializeCategory category : values()) {
			if (category.getSaveKey().equals(saveKey)) {
				found = category;
				break;
			}
		}
		
		return found;
	}
	
	/**
	 * Converts enum keys to save keys for storage; distinct categories never collide because each
	 * key is unique.
	 */
	public static Map<String, String> serializeKeys(Map<PrefSerializeCategory, String> serializedPrefs) {
		Map<String, String> prefMap = new HashMap<>();
		
		for (Map.Entry<PrefSerializeCategory, String> entry : serializedPrefs.entrySet()) {
			PrefSerializeCategory categoryKey = entry.getKey();
			String serializedValue = entry.getValue();
			String serializedKey = categoryKey.getSaveKey();
			
			prefMap.put(serializedKey, serializedValue);
		}
		
		return prefMap;
	}
	
	/**
	 * Reverse of serializeKeys; entries with unrecognised keys are dropped rather than failing the
	 * load.
	 */
	public static EnumMap<PrefSerializeCategory, String> deserializeKeys(Map<String, String> rawSerialized) {
		EnumMap<PrefSerializeCategory, String> prefMap = new EnumMap<>(PrefSerializeCategory.class);
		
		for (Map.Entry<String, String> entry : rawSerialized.entrySet()) {
			String saveKey = entry.getKey();
			String serializedValue = entry.getValue();
			PrefSerializeCategory categoryKey = valueOfSaveKey(saveKey);
			
			// unknown save keys are skipped; EnumMap does not accept null keys
			if (categoryKey != null) {
				prefMap.put(categoryKey, serializedValue);
			}
		}
		
		return prefMap;
	}
}
