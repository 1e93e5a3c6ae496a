/*
 * An ordered list of indexes plus a map from tag name to the set of indexes carrying that tag.
 * Removing indexes also removes them from every tag set, while tagging an index never adds it to
 * the list. Tag sets are created when first used and stay in the map after they become empty.
 */
package bd.nexus.view.cn.drilldown.filter.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MutableTaggedIndexes extends TaggedIndexes {
    public MutableTaggedIndexes() {
        super(new ArrayList<>(), new HashMap<>());
    }
    /**
     * Hands the given list and map to the base class, which the mutators below then change.
     */
    public MutableTaggedIndexes(List<Integer> indexes, Map<String, Set<Integer>> tags) {
        super(indexes, tags);
    }
    public MutableTaggedIndexes(List<Integer> indexes) {
        super(indexes, new HashMap<>());
    }

    public void removeAllIndexes(Collection<Integer> removeIndexes) {
        // Removes every occurrence of each given index from the list, and then strips those
        // indexes from every tag.
        indexes.removeAll(removeIndexes);
        for (Integer rm : removeIndexes) removeAllTagsForIndex(rm);
    }

    public void removeAllTagsForIndex(Integer index) {
        // Tag sets that become empty are left in the map.
        for (Map.Entry<String,Set<Integer>> tagEntry : tags.entrySet()) {
            Set<Integer> tagIndexes = tagEntry.getValue();
            tagIndexes.remove(index);
        }
    }

    public void removeTagForIndex(Integer removeIndex, String tag) {
        Set<Integer> indexSet = tags.get(tag);
        // An unknown tag is ignored.
        if (indexSet != null) indexSet.remove(removeIndex);
    }

    public void setTagsForIndex(Integer index, Set<String> setTags) {
        for (String tagName : setTags) {
            Set<Integer> tagIndexes = tags.get(tagName);
            // Creates the tag's index set the first time the tag is used.
            if (tagIndexes == null) {
                tagIndexes = new HashSet<>();
                tags.put(tagName, tagIndexes);
            }
            tagIndexes.add(index);
        }
    }

    public void setTagForIndexes(String tag, Set<Integer> setIndexes) {
        Set<String> singletonTag = Collections.singleton(tag);
        for (Integer i : setIndexes) setTagsForIndex(i, singletonTag);
    }

    public void addIndex(Integer index) {
        // There is no duplicate check, so adding an index already present leaves it in the list
        // twice.
        indexes.add(index);
    }

    public void ensureAllPresent(Collection<Integer> ensureIndexes) {
        // Removing and then re-adding moves the given indexes to the end in the collection's
        // order, once each; for example, [1,2,3] with [2,4] becomes [1,3,2,4]. Tags are left
        // unchanged.
        indexes.removeAll(ensureIndexes);
        indexes.addAll(ensureIndexes);
    }
}
