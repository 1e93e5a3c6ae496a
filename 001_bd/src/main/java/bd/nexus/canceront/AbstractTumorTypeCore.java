package bd.nexus.canceront;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of a cancer type tree. The JSON form is the OncoTree tree layout:
 * {@code {"code": ..., "name": ..., "children": {"<code>": {...}, ...}}}, children keyed by code.
 */
public abstract class AbstractTumorTypeCore<T extends AbstractTumorTypeCore<T>> {
    protected String code;
    protected String name;
    /**
     * Keyed by code, so adding a child whose code is already present replaces it and keeps its
     * place in the order.
     */
    protected Map<String, T> children = new LinkedHashMap<>();

    protected AbstractTumorTypeCore() {
    }

    protected AbstractTumorTypeCore(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Collection<T> getChildren() {
        // The field is not final and may be null, so both methods treat null as no children.
        return children == null ? Collections.emptyList() : Collections.unmodifiableCollection(children.values());
    }

    public void addChild(T child) {
        if (children == null) {
            children = new LinkedHashMap<>();
        }
        children.put(child.getCode(), child);
    }

    @Override
    public String toString() {
        // The name is what lists and trees of cancer types show.
        return name;
    }
}
