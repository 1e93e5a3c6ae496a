package legacy.bd.nexcommon.annotations;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Named text annotations of keys (genes): for each key, a map of annotation name to value, such as
 * "Description", "Other Aliases" or "LocusLink ID". Multi-valued annotations (aliases) hold their
 * values separated by commas, semicolons or bars.
 *
 * @param <K> the annotated key
 */
public class ExplicitAnnotationMap<K> {

    private static final String ALIASES = "Other Aliases";

    private final String[] annotationNames;
    private final Map<K, Map<String, String>> annotations = new LinkedHashMap<>();
    /** Upper-case alias to the keys having it; built on the first alias search. */
    private Map<String, Set<K>> aliasIndex;

    public ExplicitAnnotationMap(String[] annotationNames) {
        // Cloned here and in the getter, so neither the caller's array nor the returned one can
        // change the names held here.
        this.annotationNames = annotationNames.clone();
    }

    /** Sets the annotations of key (annotation name to value). */
    public synchronized void put(K key, Map<String, String> values) {
        annotations.put(key, values);
        // Drops the alias index so the next alias search rebuilds it, including this key's
        // aliases.
        aliasIndex = null;
    }

    public String[] getAnnotationNames() {
        return annotationNames.clone();
    }

    /** The annotations of key, or null when the key has none. */
    public Map<String, String> get(K key) {
        return annotations.get(key);
    }

    /** The named annotation of key, or null. */
    public String getValue(K key, String annotationName) {
        Map<String, String> forKey = annotations.get(key);
        return forKey == null ? null : forKey.get(annotationName);
    }

    /** The values of the named annotation for every key that has it, split into single values. */
    public Map<K, Set<String>> getAnnotations(String annotationName) {
        // Keys without the annotation are left out. The result is a HashMap, so it does not keep
        // the insertion order.
        Map<K, Set<String>> result = new HashMap<>();
        for (Map.Entry<K, Map<String, String>> e : annotations.entrySet()) {
            String v = e.getValue().get(annotationName);
            if (v != null) {
                result.put(e.getKey(), split(v));
            }
        }
        return result;
    }

    /** The values of the named annotation for each of keys (an empty set for a key without it). */
    public Map<K, Set<String>> getAnnotations(String annotationName, Collection<K> keys) {
        Map<K, Set<String>> result = new HashMap<>();
        // Every key in keys gets an entry, including keys that have no annotations at all.
        for (K k : keys) {
            String v = getValue(k, annotationName);
            result.put(k, v == null ? new LinkedHashSet<>() : split(v));
        }
        return result;
    }

    /** The keys having alias (given in upper case) among their "Other Aliases", or null when none. */
    public synchronized Set<K> searchAlias(String alias) {
        // The index is built on first use and reused until the next put.
        if (aliasIndex == null) {
            aliasIndex = new HashMap<>();
            for (Map.Entry<K, Set<String>> e : getAnnotations(ALIASES).entrySet()) {
                for (String a : e.getValue()) {
                    // Index keys are upper-cased, but the argument is looked up as given, so
                    // callers pass it in upper case.
                    aliasIndex.computeIfAbsent(a.toUpperCase(), x -> new LinkedHashSet<>()).add(e.getKey());
                }
            }
        }
        return aliasIndex.get(alias);
    }

    private static Set<String> split(String value) {
        Set<String> result = new LinkedHashSet<>();
        // Commas, semicolons and bars all separate values; the bar is literal inside the character
        // class. "A, B;C|| A" gives {A, B, C}: blanks are dropped, repeats are kept once, and the
        // first order is kept.
        for (String s : value.split("[,;|]")) {
            String t = s.trim();
            if (!t.isEmpty()) {
                result.add(t);
            }
        }
        return result;
    }
}
