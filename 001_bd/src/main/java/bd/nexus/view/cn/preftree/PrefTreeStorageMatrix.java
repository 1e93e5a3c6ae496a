/*
 * Holds the serialized preference strings for each storage identifier and category, along with the
 * name of the scope used last time and the warn-on-close flag. Reads give the effective value: the
 * stored string for a category if there is one, otherwise the sample type model's serialized
 * default for that category. add replaces the whole map for an identifier, mergeNewSettings
 * overwrites individual categories, and resetSpecialSettings removes categories so that the
 * default applies again. getBestInitialSetting and getInitialPrevPrefScopeKey choose which storage
 * to start from.
 */
package bd.nexus.view.cn.preftree;

import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.PrefStorageIdentifier;
import bd.nexus.view.preferences.PrefStorageScope;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static bd.nexus.view.preferences.PrefStorageScope.USER_DEFINED;
import static bd.nexus.view.preferences.PrefStorageScope.getBuiltinIdentifierForScope;
import static bd.nexus.view.preferences.PrefStorageScope.getScopeForName;

/**
 * This is where the preferences are stored and accessed
 */
public class PrefTreeStorageMatrix {

    /**
     * Name of the previously used preference scope, as loaded
     */
    private String loadedPreviousPrefScope;
    /**
     * The warn-on-close flag. PrefTreeSaveRestoreUIModel shows it through
     * prefTree.shouldWarnOnClose.
     */
    private boolean warnSetting;
    /**
     * Supplies the default serialized value for any category that has no stored value.
     */
    private SampleTypeModel fallback;

    /**
     * Serialized preference values per storage identifier and category
     */
    private HashMap<PrefStorageIdentifier, Map<PrefSerializeCategory, String>> underlying = new HashMap<>();

    public PrefTreeStorageMatrix(SampleTypeModel fallback) {
        this.fallback = fallback;
    }

    /**
     * deserializeKeys converts the raw string keys into categories. Any existing entry for the
     * identifier is replaced as a whole, not merged.
     */
    public void add(PrefStorageIdentifier identifier, Map<String, String> rawPrefs) {
        Map<PrefSerializeCategory, String> prefsByCategory = PrefSerializeCategory
                .deserializeKeys(rawPrefs);
        underlying.put(identifier, prefsByCategory);
    }

    public void remove(PrefStorageIdentifier identifier) {
        underlying.remove(identifier);
    }

    /**
     * Only the name is stored here; getInitialPrevPrefScopeKey resolves it later.
     */
    public void setLoadedPrevScope(String viewKey) {
        this.loadedPreviousPrefScope = viewKey;
    }

    public void setWarnSetting(boolean value) {
        warnSetting = value;
    }

    boolean getWarnSetting() {
        return warnSetting;
    }

    //Resolves the loaded scope name; without one the per-sample-type identifier is used
    PrefStorageIdentifier getInitialPrevPrefScopeKey() {
        // The default applies when no name was loaded or the name matches nothing.
        PrefStorageIdentifier initialIdentifier = getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE_TYPE);

        if (loadedPreviousPrefScope != null) {
            // A built-in scope name is tried first. Only if that fails are the stored identifiers
            // searched by name. If several stored identifiers share the name, the last one met in
            // HashMap order wins, and that order is unspecified.
            PrefStorageScope scope = getScopeForName(loadedPreviousPrefScope);
            if (scope != null) {
                initialIdentifier = getBuiltinIdentifierForScope(scope);
            } else {
                for (PrefStorageIdentifier identifier : underlying.keySet()) {
                    if (identifier.getName().equals(loadedPreviousPrefScope)) {
                        initialIdentifier = identifier;
                    }
                }
            }
        }
        return initialIdentifier;
    }

    boolean hasPrefsForScope(PrefStorageScope scope) {
        // An identifier whose map exists but is empty, for example after every category was reset,
        // counts as having no preferences.
        return underlying.get(getBuiltinIdentifierForScope(scope)) != null &&
                underlying.get(getBuiltinIdentifierForScope(scope)).size() > 0;
    }

    List<PrefStorageIdentifier> getCustomIdentifiers() {
        // The result follows HashMap iteration order, so the custom entries are not sorted.
        List<PrefStorageIdentifier> customKeys = new ArrayList<>();
        for (PrefStorageIdentifier key : underlying.keySet()) {
            if (key.getScope() == USER_DEFINED) {
                customKeys.add(key);
            }
        }
        return customKeys;
    }

    Map<PrefSerializeCategory, String> mergeNewSettings(Map<PrefSerializeCategory, String> serialized, PrefStorageIdentifier identifier) {
        // A map is created and registered if the identifier has none. Each incoming category
        // overwrites its old value, and other categories are kept. The returned map is the live
        // stored one.
        Map<PrefSerializeCategory, String> current = underlying.get(identifier);
        if (current == null) {
            current = new HashMap<>();
            underlying.put(identifier, current);
        }
        for (Map.Entry<PrefSerializeCategory, String> entry : serialized.entrySet()) {
            current.put(entry.getKey(), entry.getValue());
        }
        return current;
    }


    //Effective values for the given categories, falling back to the sample type defaults
    Map<PrefSerializeCategory, String> getEffectiveMap(PrefStorageIdentifier identifier, Set<PrefSerializeCategory> categories) {
        // Example: if the identifier stores only category A and {A, B} is requested, A comes from
        // storage and B from the fallback map. B maps to null if the fallback has no value for it
        // either.
        Map<PrefSerializeCategory, String> result = new HashMap<>();
        Map<PrefSerializeCategory, String> fallbackMap = fallback.getSerializedPreferences();
        for (PrefSerializeCategory category : categories) {
            //First find this setting's stored value
            String effective = getSerializeStringFor(identifier, category);
            //If there was a setting use it as-is
            if (effective != null) {
                result.put(category, effective);
                //Otherwise use the fallback default.
            } else {
                result.put(category, fallbackMap.get(category));
            }

        }
        return result;
    }

    //Effective values for all categories
    Map<PrefSerializeCategory, String> getEffectiveMap(PrefStorageIdentifier identifier) {
        // The same lookup as above, over every category of the enum.
        return getEffectiveMap(identifier, EnumSet.allOf(PrefSerializeCategory.class));
    }

    private String getSerializeStringFor(PrefStorageIdentifier identifier, PrefSerializeCategory category) {
        Map<PrefSerializeCategory, String> val = underlying.get(identifier);
        // A key stored with a null value also returns null, so getEffectiveMap falls back to the
        // default in that case too.
        if (val != null && val.containsKey(category)) {
            return val.get(category);
        }
        return null;
    }

    //This will return null if there are none!
    Map<PrefSerializeCategory, String> getSerializeMapFor(PrefStorageIdentifier identifier) {
        // Returns the live stored map, so changes made through it change this matrix.
        return underlying.get(identifier);
    }

    void resetSpecialSettings(PrefStorageIdentifier identifier, Set<PrefSerializeCategory> categories) {
        // Does nothing for an unknown identifier. Once a category is removed, getEffectiveMap
        // serves the fallback value for it.
        Map<PrefSerializeCategory, String> val = underlying.get(identifier);
        if (val != null) {
            for (PrefSerializeCategory category : categories) {
                val.remove(category);
            }

        }
    }

    /**
     * Priority is PER_SAMPLE, then PER_SAMPLE_TYPE_PER_USER, then PER_SAMPLE_TYPE. A scope wins
     * only if it has a non-empty map, and custom identifiers are never chosen here.
     */
    public PrefStorageScope getBestInitialSetting() {
        if (hasPrefsForScope(PrefStorageScope.PER_SAMPLE)) {
            return PrefStorageScope.PER_SAMPLE;
        } else if (hasPrefsForScope(PrefStorageScope.PER_SAMPLE_TYPE_PER_USER)) {
            return PrefStorageScope.PER_SAMPLE_TYPE_PER_USER;
        } else {
            return PrefStorageScope.PER_SAMPLE_TYPE;
        }
    }


}
