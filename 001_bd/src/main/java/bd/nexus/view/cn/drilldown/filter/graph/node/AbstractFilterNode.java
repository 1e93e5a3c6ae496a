/*
 * Shared base for filter graph nodes: it keeps a settable name and a listener list, and
 * fireNodeChanged passes the node itself to each listener.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the filter graph's nodes: a name and the listeners told when the node changes.
 */
public abstract class AbstractFilterNode implements FilterNode {

    private String name;
    /**
     * A listener may add or remove listeners while fireNodeChanged loops, because the loop walks a
     * snapshot and no ConcurrentModificationException occurs.
     */
    private final List<FilterNodeListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String newName) {
        this.name = newName;
    }

    @Override
    public void addFilterUnitListener(FilterNodeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeFilterUnitListener(FilterNodeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void fireNodeChanged() {
        for (FilterNodeListener listener : listeners) {
            listener.filterNodeChanged(this);
        }
    }

    /**
     * Subclasses that do not override accept reach the visitor's generic abstract-node method.
     */
    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitAbstractFilterNode(this);
    }
}
