package bd.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * List helpers.
 */
public final class Lists {

    private Lists() {
    }

    /** A new modifiable list of the given elements. */
    @SafeVarargs
    public static <T> List<T> create(T... elements) {
        // Copied into an ArrayList, so unlike Arrays.asList the result can grow and shrink.
        return new ArrayList<>(Arrays.asList(elements));
    }

    /** True when the collection holds the string, ignoring case. */
    public static boolean containsIgnoreCase(Collection<String> strings, String s) {
        for (String item : strings) {
            // A null element matches only a null string.
            if (item == null ? s == null : item.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }
}
