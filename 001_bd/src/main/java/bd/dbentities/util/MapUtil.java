package bd.dbentities.util;

import java.util.Map;

/**
 * Conversions between Java and Scala maps for calls into the data layer.
 */
public final class MapUtil {
    private MapUtil() {
    }

    /** An immutable Scala map with the same entries. */
    public static <K, V> scala.collection.immutable.Map<K, V> convertToScala(Map<K, V> map) {
        // Each addition returns a new map, so out must be reassigned. An empty Java map gives the
        // empty Scala map.
        scala.collection.immutable.Map<K, V> out = scala.collection.immutable.Map$.MODULE$.empty();
        for (Map.Entry<K, V> e : map.entrySet()) {
            out = out.$plus(new scala.Tuple2<>(e.getKey(), e.getValue()));
        }
        return out;
    }
}
