package bd.nexus.canceront;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A named, dated release of a cancer type tree, indexed by code.
 */
public class TumorTypeTree<T extends AbstractTumorTypeCore<T>> {
    private final String treeName;
    private final String versionReleaseDate;
    private final T root;
    private final Map<String, T> byCode = new LinkedHashMap<>();
    /**
     * Maps any spelling of a code to the tree's own; among codes differing only in case, the first
     * met wins.
     */
    private final Map<String, String> caseInsensitiveKeys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public TumorTypeTree(String treeName, String versionReleaseDate, T root) {
        this.treeName = treeName;
        this.versionReleaseDate = versionReleaseDate;
        this.root = root;
        // Breadth first, so a code found twice keeps its first and shallowest node.
        Deque<T> todo = new ArrayDeque<>();
        todo.add(root);
        while (!todo.isEmpty()) {
            T t = todo.poll();
            byCode.putIfAbsent(t.getCode(), t);
            caseInsensitiveKeys.putIfAbsent(t.getCode(), t.getCode());
            // No visited check: the nodes must form a tree without cycles.
            todo.addAll(t.getChildren());
        }
    }

    public String getTreeName() {
        return treeName;
    }

    public String getVersionReleaseDate() {
        return versionReleaseDate;
    }

    public T getRootTumorType() {
        return root;
    }

    /** The node with exactly this code, null when there is none (or the code is null). */
    public T getFromCode(String code) {
        return code == null ? null : byCode.get(code);
    }

    /** The code and the codes of every node below it; empty for an unknown code. */
    public Set<String> getSubTreeCodes(String code) {
        T top = getFromCode(code);
        if (top == null) {
            return Collections.emptySet();
        }
        Set<String> result = new LinkedHashSet<>();
        Deque<T> todo = new ArrayDeque<>();
        todo.add(top);
        while (!todo.isEmpty()) {
            T t = todo.poll();
            // A code already collected is not expanded again, so a repeated code does not repeat
            // its subtree.
            if (result.add(t.getCode())) {
                todo.addAll(t.getChildren());
            }
        }
        return result;
    }

    /**
     * Every code, looked up without regard to case, mapped to the code as the tree spells it.
     */
    public Map<String, String> getCaseInsensitiveKeys() {
        // Read-only view of the index built in the constructor.
        return Collections.unmodifiableMap(caseInsensitiveKeys);
    }
}
