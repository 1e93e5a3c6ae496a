/*
 * Holds the region selections for one organism/build as two maps from classification key to a set
 * of region paths: the saved selections, which edits change, and read-only defaults. Lookups give
 * saved entries priority over defaults path by path. storableData converts only the saved map back
 * to Scala collections for storage.
 */
package bd.nexus.admin.vardetail;

import bd.dbentities.SampleTestType;
import bd.domainentities.core.VariantDetailRegionSelectionConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import scala.collection.JavaConversions;
import scala.collection.Seq;

public class VariantDetailsRegionSelectionData {
	/**
	 * Saved selections: the only map changed by add and removeAny and the only one written by
	 * storableData.
	 */
	private Map<String,Set<String>> underlying = new HashMap<>();
	/**
	 * Used for a path only while no saved set contains that path.
	 */
	private Map<String,Set<String>> defaultSelections = new HashMap<>();
	
	public VariantDetailsRegionSelectionData() {}
	
	public VariantDetailsRegionSelectionData(scala.collection.Map<String,Seq<String>> loadedSelections, scala.collection.Map<String,Seq<String>> defaultSelections) {
		this();
		underlying.putAll(convertSelection(loadedSelections));
		this.defaultSelections.putAll(convertSelection(defaultSelections));
	}
	
	/**
	 * Turns the Scala map of sequences into a Java map of HashSets, so duplicate paths under one
	 * key collapse.
	 */
	private Map<String, Set<String>> convertSelection(scala.collection.Map<String, Seq<String>> loadedSelections) {
		Map<String, Seq<String>> intermediate = JavaConversions.mapAsJavaMap(loadedSelections);
		Map<String,Set<String>> result = new HashMap<>();
		for (Map.Entry<String, Seq<String>> entry : intermediate.entrySet()) {
			result.put(entry.getKey(), new HashSet<>(JavaConversions.asJavaCollection(entry.getValue())));
		}
		return result;
	}
	
	/**
	 * True only when no key exists; a key whose set was emptied by removeAny still counts, so such
	 * data is still saved.
	 */
	boolean isEmpty() {return underlying.isEmpty();}
	
	/**
	 * Each set becomes a Scala Seq in set iteration order, so the stored order is not defined.
	 */
	scala.collection.Map<String, Seq<String>> storableData() {
		Map<String, Seq<String>> result = new HashMap<>();
		for (Map.Entry<String,Set<String>> e : underlying.entrySet()) {
			result.put(e.getKey(), JavaConversions.asScalaSet(e.getValue()).toSeq());
		}
		return JavaConversions.asScalaMap(result);
	}
	
	/**
	 * Replaces the keys of both maps, but the inner sets are the same objects held by newData, not
	 * copies.
	 */
	void set(VariantDetailsRegionSelectionData newData) {
		underlying.clear();
		underlying.putAll(newData.underlying);
		defaultSelections.clear();
		defaultSelections.putAll(newData.defaultSelections);
	}
	
	/**
	 * If any saved set holds the path, the answer comes only from saved data, so a saved entry
	 * under another key hides a default; otherwise the defaults decide.
	 */
	boolean contains(String label, String path) {
		if (anyContainsInternal(underlying, path)) {
			return containsInternal(underlying, label, path);
		} else {
			return containsInternal(defaultSelections, label, path);
		}
	}
	
	private boolean containsInternal(Map<String, Set<String>> data, String label, String path) {
		if (!data.containsKey(label)) return false;
		return data.get(label).contains(path);
	}
	
	private boolean anyContainsInternal(Map<String, Set<String>> data, String path) {
		for (Set<String> subset : data.values()) {
			if (subset.contains(path)) return true;
		}
		return false;
	}
	
	boolean anyContains(String path) {
		return anyContainsInternal(underlying, path) || anyContainsInternal(defaultSelections, path);
	}
	
	/**
	 * Creates the set for a new key; returns true only if the path was not already under that key.
	 */
	boolean add(String label, String path) {
		Set<String> subset = underlying.getOrDefault(label, new HashSet<>());
		boolean changed = subset.add(path);
		underlying.put(label, subset);
		return changed;
	}
	
	/**
	 * Removes the path from every saved set and leaves any emptied sets in place; defaults are
	 * untouched.
	 */
	boolean removeAny(String path) {
		boolean changed = false;
		for (Set<String> subset : underlying.values()) {
			changed |= subset.remove(path);
		}
		return changed;
	}
	
	private Set<String> getAllSelectedPaths() {
		Set<String> result = new HashSet<>();
		for (Set<String> selectSet : underlying.values()) {
			result.addAll(selectSet);
		}
		return result;
	}
	
	/**
	 * Saved paths for the key, plus default paths for the key that are not saved under any key.
	 * Example: saved {P=[x]} and defaults {B=[x,y]}: B gives {y}, and P gives {x}.
	 */
	public Set<String> getSelection(String classificationType) {
		Set<String> result = new HashSet<>(underlying.getOrDefault(classificationType, Collections.emptySet()));
		Set<String> defs = new HashSet<>(defaultSelections.getOrDefault(classificationType, Collections.emptySet()));
		defs.removeAll(getAllSelectedPaths());
		result.addAll(defs);
		return result;
	}
	
	/**
	 * Oncology gets only the benign key; any other type gets pathogenic then benign, an order the
	 * LinkedHashSet keeps.
	 */
	public static Set<String> getRegionTypes(SampleTestType testType) {
		Set<String> result = new LinkedHashSet<>();
		if (testType == SampleTestType.ONCOLOGY) {
			result.add(VariantDetailRegionSelectionConfig.BENIGN());
		} else {
			result.add(VariantDetailRegionSelectionConfig.PATHOGENIC());
			result.add(VariantDetailRegionSelectionConfig.BENIGN());
		}
		return result;
	}
	
	/**
	 * Display name to storage key, in the column order Pathogenic, Benign, None.
	 */
	public static Map<String,String> displayToDbKeyMapping() {
		Map<String,String> mapping = new LinkedHashMap<>();
		mapping.put("Pathogenic", VariantDetailRegionSelectionConfig.PATHOGENIC());
		mapping.put("Benign", VariantDetailRegionSelectionConfig.BENIGN());
		mapping.put("None", VariantDetailRegionSelectionConfig.NONE());
		return mapping;
	}
	
	/**
	 * Inverse of displayToDbKeyMapping, keeping the same order.
	 */
	public static Map<String,String> dbKeyToDisplayMapping() {
		Map<String,String> mapping = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : displayToDbKeyMapping().entrySet()) {
			mapping.put(e.getValue(), e.getKey());
		}
		return mapping;
	}

}
