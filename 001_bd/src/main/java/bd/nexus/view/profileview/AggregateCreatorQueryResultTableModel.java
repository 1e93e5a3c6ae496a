/*
 * Backs a read-only Swing table that lists the samples returned by an aggregate query, one row per
 * sample. The nested Data object is built once from the sample list and fixes the columns. First
 * come three fixed columns, then the template attributes that at least one sample carries (in
 * template order), then every other attribute name sorted case-insensitively. Data also caches
 * each sample's data types (CNV, AOH, SEQVAR) and which extra attributes are wholly numeric. The
 * table methods split a column index into these three segments and read from those caches.
 */
package bd.nexus.view.profileview;

import bd.domainentities.core.Sample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.table.AbstractTableModel;

class AggregateCreatorQueryResultTableModel extends AbstractTableModel {
	/**
	 * Fixed order for the expected attribute columns; these names are also removed from the extra
	 * columns so no attribute is shown twice.
	 */
	private static final List<String> TEMPLATE_COLUMNS = Collections.unmodifiableList(
			Arrays.asList(
					Sample.DISPLAY_NAME(),
					Sample.GENDER(),
					Sample.CONTROL_GENDER(),
					Sample.CANCER_ONCOTREE(),
					Sample.CANCER_WHO(),
					Sample.PHENOTYPES(),
					"Linked Sample Id",
					"Linked Sample Relationship",
					"Affected Status"
			)
	);
	private final Data modelData;

	AggregateCreatorQueryResultTableModel() {
		this(new Data(Collections.emptyList()));
	}
	
	AggregateCreatorQueryResultTableModel(Data data) {
		modelData = data;
	}

	@Override
	public int getRowCount() {
		return modelData.samples.size();
	}

	@Override
	public int getColumnCount() {
		// The total is the fixed columns plus both attribute segments, e.g. 3 fixed + 2 expected +
		// 4 extra = 9 columns.
		return COL_NAMES.length + modelData.expectedAttributes.size() + modelData.extraAttributes.size();
	}
	
	@Override
	public String getColumnName(int columnIndex) {
        // With 2 expected attributes, index 4 maps to expectedAttributes[1] and index 5 maps to
        // extraAttributes[0].
        if (columnIndex < COL_NAMES.length) {
            return COL_NAMES[columnIndex];
        } else if (columnIndex < COL_NAMES.length + modelData.expectedAttributes.size()) {
            int ind = columnIndex - COL_NAMES.length;
            return modelData.expectedAttributes.get(ind);
        } else {
            int ind = columnIndex - COL_NAMES.length - modelData.expectedAttributes.size();
            return modelData.extraAttributes.get(ind);
        }
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Fixed and expected columns are always String; only an extra column can report Double,
		// which lets the table sort it numerically.
		if (columnIndex < COL_NAMES.length + modelData.expectedAttributes.size()) {
			return String.class;
		}

		int ind = columnIndex - COL_NAMES.length - modelData.expectedAttributes.size();
		String atName = modelData.extraAttributes.get(ind);
		if (modelData.numCacheMap.containsKey(atName)) {
			return Double.class;
		}
		return String.class;
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Sample s = modelData.samples.get(rowIndex);
		
		// Index 0 is the display name, 1 the sample type, and 2 the data types string.
		if (columnIndex < COL_NAMES.length) {
			if (columnIndex == 0) {
				return s.getDisplayName();
			} else if (columnIndex == 1){
				return s.sampleType();
			} else {
				return getDataTypeString(s);
			}

		} else if (columnIndex < COL_NAMES.length + modelData.expectedAttributes.size()) {
			int ind = columnIndex - COL_NAMES.length;
			String atName = modelData.expectedAttributes.get(ind);
			return s.factorValue(atName);
			
		} else {
			int ind = columnIndex - COL_NAMES.length - modelData.expectedAttributes.size();
			String atName = modelData.extraAttributes.get(ind);
			if (modelData.numCacheMap.containsKey(atName)) {
				// Returns the parsed Double, or null for a sample whose value was missing or
				// empty, because those are not put in the cache.
				return modelData.numCacheMap.get(atName).getValue(s.name());
			}
			
			return s.factorValue(atName);
		}
        
	}

	private String getDataTypeString(Sample s) {
		// Null when the sample has none of the three data types, since cacheDataTypes stores only
		// non-empty sets; otherwise the display strings are joined with commas in the enum's
		// order.
		EnumSet<ProfileEventType> v = modelData.sampleNameToDataType.get(s.name());
		return v != null ? v.stream().map(ProfileEventType::getDisplayString).collect(Collectors.joining(",")) : null;
	}
	
	private static List<String> getOrderedExpectedCols(List<Sample> samples) {
		// The LinkedHashMap keeps TEMPLATE_COLUMNS order, so the result follows the template and
		// not the order of the samples.
		Map<String, Boolean> existsMap = new LinkedHashMap<>();
		for (String col : TEMPLATE_COLUMNS) {
			existsMap.put(col, false);
		}
		
		for (Sample s : samples) {
			for (String col : s.factorNames()) {
				if (existsMap.containsKey(col)) {
					existsMap.put(col, true);
				}
			}
		}
		
		List<String> result = new ArrayList<>();
		for (String col : existsMap.keySet()) {
			if (existsMap.get(col)) {
				result.add(col);
			}
		}
		return result;
	}
	
	private static List<String> getExtraCols(List<Sample> samples) {
		// The HashSet merges names repeated across samples; the sort below then gives a stable,
		// case-insensitive order.
		Set<String> set = new HashSet<>();
		for (Sample s : samples) {
			Set<String> factorNames = new LinkedHashSet<>(s.factorNames());
			factorNames.removeAll(TEMPLATE_COLUMNS);
			set.addAll(factorNames);
		}
		
		List<String> result = new ArrayList<>(set);
		result.sort(String.CASE_INSENSITIVE_ORDER);
		return result;
	}
	
	private static Map<String, EnumSet<ProfileEventType>> cacheDataTypes(List<Sample> samples) {
		Map<String, EnumSet<ProfileEventType>> result = new HashMap<>();
		for (Sample s : samples) {
			EnumSet<ProfileEventType> v = EnumSet.noneOf(ProfileEventType.class);
			if (sampleHasCNV(s)) {
				v.add(ProfileEventType.CNV);
			}
			
			if (sampleHasAOH(s)) {
				v.add(ProfileEventType.AOH);
			}
			
			if (sampleHasSeqVar(s)) {
				v.add(ProfileEventType.SEQVAR);
			}
			
			// Samples with no data types are left out of the map, so lookups for them return null.
			if (!v.isEmpty()) {
				result.put(s.name(), v);
			}
		}
		return result;
	}
	
	private static Map<String, AttributeNumCache> performAttributeTypeCheck(List<String> attributes, 
			List<Sample> samples) {
		Map<String, AttributeNumCache> result = new HashMap<>();
		for (String att : attributes) {
			// Attributes that get a null cache stay String columns.
			AttributeNumCache cacheOrNull = AttributeNumCache.createOrNull(att, samples);
			if (cacheOrNull != null) {
				result.put(att, cacheOrNull);
			}
		}
		return result;
	}

	static boolean sampleHasCNV(Sample s) {
		return s.dnaData().hasCNCalls() || s.dnaData().hasProbes();
	}

	static boolean sampleHasAOH(Sample s) {
		return s.dnaData().hasSNPCalls() || s.dnaData().hasSNPProbes();
	}
	
	static boolean sampleHasSeqVar(Sample s) {
		return s.hasSeqVarData();
	}

	/**
	 * Counts samples per data type; a sample with several types is counted once for each, so the
	 * counts can add up to more than the Total. Every enum type is listed, including those with a
	 * count of 0.
	 */
	String getSampleCountLabel() {
		EnumMap<ProfileEventType, Integer> counts = new EnumMap<>(ProfileEventType.class);
		for (EnumSet<ProfileEventType> types : modelData.sampleNameToDataType.values()) {
			for (ProfileEventType t : types) {
				counts.put(t, counts.getOrDefault(t, 0) + 1);
			}
		}
		List<String> labelComponents = new ArrayList<>();
		EnumSet<ProfileEventType> selections = EnumSet.allOf(ProfileEventType.class);
		for (ProfileEventType type : selections) {
			int c = counts.getOrDefault(type, 0);
			labelComponents.add(c + " " + type.getDisplayString());
		}
		labelComponents.add(modelData.samples.size() + " Total");
		return String.join(", ", labelComponents);
	}

	private static String[] COL_NAMES = {"Sample", "Sample Type", "Data Types"};

	/**
	 * All derived lists and maps are computed once here and never change afterwards, so showing a
	 * different sample list needs a new Data. extraAttributes must be set before numCacheMap,
	 * which is built from it.
	 */
	static class Data {
		private List<Sample> samples;
		private List<String> expectedAttributes;
		private List<String> extraAttributes;
		private Map<String, EnumSet<ProfileEventType>> sampleNameToDataType;
		private Map<String, AttributeNumCache> numCacheMap;

		Data(List<Sample> sampleList) {
			samples = sampleList;

			expectedAttributes = getOrderedExpectedCols(samples);
			extraAttributes = getExtraCols(samples);
			sampleNameToDataType = cacheDataTypes(samples);
			numCacheMap = performAttributeTypeCheck(extraAttributes, samples);
		}

	}

	private static class AttributeNumCache {
		private Map<String, Double> cache;

		AttributeNumCache() {
			cache = new HashMap<>();
		}

		Double getValue(String sname) {
			return cache.get(sname);
		}

		/**
		 * Null and empty values are skipped. A single value that is not numeric discards the whole
		 * attribute (returns null), and so does an attribute with no values at all. E.g. "1.5",
		 * "", "2" caches two entries, while "1.5", "n/a" returns null.
		 */
		static AttributeNumCache createOrNull(String attribute, List<Sample> samples) {
			AttributeNumCache result = new AttributeNumCache();
			for (Sample s : samples) {
				String fv = s.factorValue(attribute);
				if (fv != null && !fv.isEmpty()) {
					try {
						double v = Double.parseDouble(fv);
						result.cache.put(s.name(), v);
					} catch (NumberFormatException e) {
						return null;
					}
				}
			}
			if (result.cache.isEmpty()) {
				return null;
			}
			return result;
		}

	}
}
