package bd.nexus.hpo;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * How phenotypes are written in the sample's phenotype factor, and walks over the term graph.
 * <p>
 * The stored factor holds the bare term ids separated by commas ("HP:0001250,HP:0000252").
 * Uploaded descriptors may give each id an expressivity (weight 0 to 3) in parentheses:
 * "HP:0001250(2),HP:0000252" or "HP:0001250 (Weight=2)"; an id without one has weight 1.
 */
public final class HPO {
    public static final String SEPARATOR = ",";
    public static final int DEFAULT_EXPRESSIVITY = 1;

    /**
     * Group 1 is the id, up to whitespace or "(". Group 2 is an optional signed number, bare or
     * after the expressivity name and "=", matched case-insensitively. The 0 to 3 range is not
     * checked here. For example, "HP:0001250(2)" gives HP:0001250 with 2.
     */
    private static final Pattern EXPRESSIVITY = Pattern.compile(
        "^\\s*([^(\\s]+)\\s*(?:\\(\\s*(?:" + Pattern.quote(HpoUiHelper.EXPRESSIVITY_NAME) + "\\s*=\\s*)?(-?\\d+)\\s*\\))?\\s*$",
        Pattern.CASE_INSENSITIVE);

    private HPO() {
    }

    /** The ids of the factor value, in their order; null or blank gives an empty set. */
    public static Set<String> deserializePhenotypeIds(String factorValue) {
        Set<String> result = new LinkedHashSet<>();
        if (factorValue != null) {
            // Empty and blank entries are skipped, and repeated ids collapse to their first
            // position.
            for (String id : factorValue.split(SEPARATOR)) {
                String trimmed = id.trim();
                if (!trimmed.isEmpty()) {
                    result.add(trimmed);
                }
            }
        }
        return result;
    }

    public static String serializePhenotypeIds(Collection<String> ids) {
        return String.join(SEPARATOR, ids);
    }

    /**
     * Parses a factor value that may carry expressivities into id to expressivity, in the order
     * given. An entry that cannot be read keeps its whole text as the id with the default weight,
     * so it is later reported as an unknown phenotype.
     */
    public static Map<String, Integer> parsePhenotypeExpressivityFactor(String factorValue) {
        Map<String, Integer> result = new LinkedHashMap<>();
        if (factorValue == null) {
            return result;
        }
        for (String entry : factorValue.split(SEPARATOR)) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            Matcher m = EXPRESSIVITY.matcher(entry);
            if (m.matches()) {
                // A number too long for an int makes parseInt throw NumberFormatException.
                int expressivity = m.group(2) != null ? Integer.parseInt(m.group(2)) : DEFAULT_EXPRESSIVITY;
                // A repeated id keeps its first position but takes the later weight.
                result.put(m.group(1), expressivity);
            } else {
                // An unreadable entry such as "HP:1 (x)" is kept whole as its id, with weight 1.
                result.put(entry.trim(), DEFAULT_EXPRESSIVITY);
            }
        }
        return result;
    }

    /** All terms below the given one (not including it), each once. */
    public static Set<Phenotype> descendants(Phenotype p) {
        return walk(p, true);
    }

    /** All terms above the given one (not including it), each once. */
    public static Set<Phenotype> ancestors(Phenotype p) {
        return walk(p, false);
    }

    private static Set<Phenotype> walk(Phenotype start, boolean down) {
        Set<Phenotype> result = new LinkedHashSet<>();
        Deque<Phenotype> todo = new ArrayDeque<>();
        // The result set doubles as the visited set, so shared subterms and cycles are expanded
        // once. The start is included only if a cycle leads back to it.
        todo.push(start);
        while (!todo.isEmpty()) {
            Phenotype p = todo.pop();
            for (Phenotype next : down ? p.getSubtypes() : p.getSupertypes()) {
                if (result.add(next)) {
                    todo.push(next);
                }
            }
        }
        return result;
    }
}
