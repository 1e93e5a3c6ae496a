/*
 * Keeps the set of VCF filter tags whose events should be removed, and reports whether that set
 * can filter anything. The nested manager owns the set. setTagsToExclude rebuilds it from named
 * boolean properties, and shouldExcludeEvent tests an event's tags against it. The node dispatches
 * itself to a visitor through its own visit method.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.NamedProperty;
import bd.nexus.Property;
import bd.nexus.VcfFilterTag;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class VcfFilterTagFilterNode<D> extends AbstractDetailsFilterNode<D> implements PreferenceControlledNode {
    public static final String ITEMS_TITLE = "Remove all events with the following VCF filter values";

    final VcfFilterTagManager tagManager = new VcfFilterTagManager();

    public Set<VcfFilterTag> getExcludedTags() {
        // This is an unmodifiable view of the manager's current set. setTagsToExclude replaces
        // that set, so a view taken earlier keeps showing the old tags.
        return Collections.unmodifiableSet(tagManager.getExcludeTags());
    }

    @Override
    public boolean mightFilterEvents() {
        return tagManager.mightFilterEvents();
    }

    static class VcfFilterTagManager {
        private EnumSet<VcfFilterTag> excludeTags = EnumSet.noneOf(VcfFilterTag.class);

        boolean shouldExcludeEvent(Set<VcfFilterTag> eventTags) {
            // If there's any intersection, the event should be excluded
            Set<VcfFilterTag> intersection = EnumSet.copyOf(excludeTags);
            // An event is excluded if it shares any tag with the exclude set. For example, exclude
            // {x, y} with event tags {y, z} leaves {y}, so the result is true; an empty exclude
            // set always gives false.
            intersection.retainAll(eventTags);
            return !intersection.isEmpty();
        }

        boolean mightFilterEvents() {
            // Filters events if any exclude tags set
            return !excludeTags.isEmpty();
        }

        void setTagsToExclude(List<NamedProperty<Boolean>> value) {
            // Only properties whose value is true are kept, and their names are converted to tags.
            // The old set is replaced, not added to.
            excludeTags = value.stream().filter(Property::get).map(NamedProperty::getName)
                    .map(VcfFilterTag::deserialize)
                    .collect(Collectors.toCollection(() -> EnumSet.noneOf(VcfFilterTag.class)));
        }

        public EnumSet<VcfFilterTag> getExcludeTags() {
            return excludeTags;
        }
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        // Calls the visitor's method for this node type and returns its result.
        return visitor.visitVcfFilterTagFilterNode(this);
    }
}
