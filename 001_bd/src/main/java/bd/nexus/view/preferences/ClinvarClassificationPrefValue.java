/*
 * Holds a filter action for each ClinvarClassification, one property per constant and named by the
 * constant's name. getFilterActions converts the names back through valueOf into an EnumMap, and
 * setFilterAction converts a constant to its name before delegating to the superclass. The nested
 * enum pairs each classification with a display label and an annotation string.
 * getClassificationForSignificance maps an annotation string back to its constant.
 */
package bd.nexus.view.preferences;

import bd.nexus.NamedProperty;
import bd.nexus.view.cn.drilldown.filter.graph.node.TaggingPipelineNode;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ClinvarClassificationPrefValue extends FilterActionsPrefValue<ClinvarClassificationPrefValue.ClinvarClassification> {

	public static final String CLINVAR_CLASSIFICATION_FILTER_ID = "SEQVAR_CLINVAR_CLASSIFICATION_FILTERS";

	public enum ClinvarClassification {

		BENIGN("Benign", "benign"),
		LIKELY_BENIGN("Likely Benign", "likely_benign"),
		UNCERTAIN_SIGNIFICANCE("Uncertain Significance", "uncertain_significance"),
		LIKELY_PATHOGENIC("Likely Pathogenic", "likely_pathogenic"),
		PATHOGENIC("Pathogenic", "pathogenic"),
		UNCLASSIFIED("Unclassified", "");

		private String displayName;
		private String clinvarAnnotation;

		/**
		 * Scans the constants in declaration order and returns the first whose annotation equals
		 * the argument exactly. "likely_benign" gives LIKELY_BENIGN, while "Likely_benign" or null
		 * gives empty, since equals is case-sensitive and false for null.
		 */
		public static Optional<ClinvarClassification> getClassificationForSignificance(String significance) {
			for (ClinvarClassification classification : ClinvarClassification.values()) {
				if (classification.getClinvarAnnotation().equals(significance)) {
					return Optional.of(classification);
				}
			}
			return Optional.empty();
		}

		ClinvarClassification(String displayName, String clinvarAnnotation) {
			this.displayName = displayName;
			this.clinvarAnnotation = clinvarAnnotation;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getClinvarAnnotation() {
			return clinvarAnnotation;
		}
	}

	ClinvarClassificationPrefValue(PrefTree prefTree, String id) {
		super(prefTree, id);
		// The list is built after super() returns, from the names in getPropNames.
		updateProperties();
	}

	@Override
	LinkedHashSet<String> getPropNames() {
		return Stream.of(ClinvarClassification.values())
				.map(Enum::name)
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	@Override
	public Map<ClinvarClassification, TaggingPipelineNode.FilterAction> getFilterActions() {
		// An EnumMap iterates in declaration order, whatever the order of the properties.
		Map<ClinvarClassification, TaggingPipelineNode.FilterAction> actionMap = new EnumMap<>(ClinvarClassification.class);

		for (NamedProperty<String> prop : getValue()) {
			// valueOf throws IllegalArgumentException for a name that is not a constant; the names
			// come from getPropNames, which produces only constant names.
			actionMap.put(ClinvarClassification.valueOf(prop.getName()), toFilterAction(prop.get()));
		}

		return actionMap;
	}

	@Override
	public void setFilterAction(ClinvarClassification key, TaggingPipelineNode.FilterAction filterAction) {
		super.setFilterAction(key.name(), filterAction);
	}

}
