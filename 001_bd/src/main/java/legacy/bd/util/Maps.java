package legacy.bd.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for maps built from table rows.
 */
public final class Maps {

    private Maps() {
    }

    /** Each name mapped to its position; for a repeated name the first position counts. */
    public static Map<String, Integer> indexMap(String[] names) {
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < names.length; i++) {
            index.putIfAbsent(names[i], i);
        }
        return index;
    }

    /**
     * Looks each key's position up in the row: key -> values[position], or the default when the
     * row is too short for that position.
     */
    public static <K> Map<K, String> compose(Map<K, Integer> index, String[] values, String defaultValue) {
        Map<K, String> result = new HashMap<>();
        for (Map.Entry<K, Integer> e : index.entrySet()) {
            int pos = e.getValue();
            result.put(e.getKey(), pos < values.length ? values[pos] : defaultValue);
        }
        return result;
    }
}
