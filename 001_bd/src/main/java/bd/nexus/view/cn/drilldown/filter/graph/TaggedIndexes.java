/*
 * Holds a list of sample indexes together with named tag sets over those indexes. The tag getters
 * return fresh HashSet copies, so callers can edit what they get without touching the stored tags,
 * while getIndexesList hands back the stored list itself.
 */
package bd.nexus.view.cn.drilldown.filter.graph;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class TaggedIndexes {
	
	protected final List<Integer> indexes;
	
	protected final Map<String, Set<Integer>> tags;
	
	/**
	 * Built from the immutable empty collections, so it has no indexes and no tags.
	 */
	public static TaggedIndexes empty = new TaggedIndexes(Collections.<Integer>emptyList(),
			Collections.<String, Set<Integer>>emptyMap());
	
	public TaggedIndexes(List<Integer> indexes, Map<String, Set<Integer>> tags) {
		this.indexes = indexes;
		this.tags = tags;
	}
	
	/**
	 * With no tags, getIndexesForTag always yields an empty set, and getTagsForIndex does too.
	 */
	public TaggedIndexes(List<Integer> indexes) {
		this.indexes = indexes;
		this.tags = Collections.<String, Set<Integer>>emptyMap();
	}
	
	public List<Integer> getIndexesList() {
		return indexes;
	}
	
	public int getIndexesSize() {
		return indexes.size();
	}
	
	public Map<String, Set<Integer>> getAllTags() {
		Map<String, Set<Integer>> allTags = new HashMap<String, Set<Integer>>();
		for (Entry<String, Set<Integer>> tagEntry : tags.entrySet()) {
			allTags.put(tagEntry.getKey(), new HashSet<Integer>(tagEntry.getValue()));
		}
		return allTags;
	}
	
	public Set<Integer> getIndexesForTag(String tag) {
		Set<Integer> tagIndexes = tags.get(tag);
		if (tagIndexes != null) {
			return new HashSet<Integer>(tags.get(tag));
		} else {
			return Collections.emptySet();
		}
	}
	
	/**
	 * Scans every tag's set, so the cost grows with the number of tags. An index found in no tag
	 * gives an empty set.
	 */
	public Set<String> getTagsForIndex(Integer index) {
		Set<String> resultTags = new HashSet<String>();
		for (Entry<String, Set<Integer>> tagEntry : tags.entrySet()) {
			String tagName = tagEntry.getKey();
			Set<Integer> tagIndexes = tagEntry.getValue();
			if (tagIndexes.contains(index)) {
				resultTags.add(tagName);
			}
		}
		return resultTags;
	}

}
