/*
 * Holds the keys, labels and defaults for a similar-cases query and builds its preference values.
 * Each factory wraps a filter value in an anonymous subclass whose markChanged flags
 * PrefChangeCategory.PREVIOUS_CASES_QUERY on the same PrefTree it was built with. A change to any
 * of these settings therefore marks that one category.
 */
package bd.nexus.view.preferences;

import bd.nexus.view.cn.drilldown.SimilarCasesOptions;
import bd.nexus.view.cn.preftree.PrefTree;

/**
 * Constants and preference categories related to settings to start a similar cases query
 */
public class SimilarCasesQueryPref {
	/**
	 * Serves as the id of the region similarity filter; the label that filter shows is
	 * MINIMUM_SIMILARITY_SCORE_LABEL, not this text.
	 */
	public static final String MINIMUM_SIMILARITY_SCORE = "Minimum similarity score";
	public static final double DEFAULT_MINIMUM_SIMILARITY_SCORE = 0.75;
	
	public static final String RESULT_LIMIT_SERIALIZE_KEY = "resultLimit";
	public static final String RESULT_LIMIT_COUNT = "count";
	public static final boolean DEFAULT_RESULT_LIMIT_ENABLED = false;
	public static final long DEFAULT_RESULT_LIMIT_COUNT = 100;
	
	public static final String SORT_KEY = "sortKey";
	public static final String CN_QUERY_MODE = "cnQueryMode";
	public static final String KB_QUERY_MODE = "kbQueryMode";
	
	public static final String BREAKEND_MINIMUM_SIMILARITY_SCORE = "breakendMinimumSimilarityScore";
	public static final String BREAKEND_EXPANSION_LENGTH = "breakendExpansionLength";
	public static final String FUSION_SCORE_COMBINER = "fusionScoreCombiner";
	
	public static final String MINIMUM_SIMILARITY_SCORE_LABEL = "Minimum region similarity score";
	public static final String MINIMUM_BREAKEND_SIMILARITY_SCORE_LABEL = "Minimum breakend similarity score";
	public static final String BREAKEND_EXPANSION_LENGTH_LABEL = "Breakend expansion length";
	public static final String FUSION_JUNCTION_COMBINER_LABEL = "Fusion junction score (combine breakend scores as):";
	
	/**
	 * Defaults for the three enum preferences built by sortKeyPref, cnQuerModePref and
	 * kbQueryModePref.
	 */
	public static final SimilarCasesOptions.SortKey DEFAULT_SORT_KEY = SimilarCasesOptions.SortKey.SIMILARITY;
	public static final SimilarCasesOptions.CNQueryMode DEFAULT_CN_QUERY_MODE = SimilarCasesOptions.CNQueryMode.SAME_EVENT;
	public static final SimilarCasesOptions.KbQueryMode DEFAULT_KB_QUERY_MODE = SimilarCasesOptions.KbQueryMode.MATCH_CANCER_TYPE;
	
	/**
	 * These defaults are private, so other code reaches the breakend and combiner settings only
	 * through the preference values the factories return.
	 */
	private static final double DEFAULT_BREAKEND_MINIMUM_SIMILARITY_SCORE = 0.3;
	private static final double DEFAULT_BREAKEND_EXPANSION_LENGTH = 0.5;
	private static final SimilarCasesOptions.FusionScoreCombiner DEFAULT_FUSION_SCORE_COMBINER = SimilarCasesOptions.FusionScoreCombiner.AVERAGE;

	public static DoubleFilterValue similarityScoreFilter(PrefTree prefTree) {
		// Range 0.0 to 1.0 with a default of 0.75 and no unit.
		return new DoubleFilterValue(prefTree, MINIMUM_SIMILARITY_SCORE, MINIMUM_SIMILARITY_SCORE_LABEL, true, DEFAULT_MINIMUM_SIMILARITY_SCORE, 0.0, 1.0, null) {
			@Override
			protected void markChanged() {
				// prefTree is the factory's own argument, captured by the anonymous class, so the
				// category is marked on the tree this value was created for.
				prefTree.markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);
			}
		};
	}

	public static LongFilterValue resultLimitCountPref(PrefTree prefTree) {
		// The label is given inline rather than as a constant; the default count is 100 and there
		// is no unit.
		return new LongFilterValue(prefTree, RESULT_LIMIT_COUNT, "Max cases to show", false, DEFAULT_RESULT_LIMIT_COUNT, null) {
			@Override
			protected void markChanged() {
				prefTree.markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);
			}
		};
	}

	public static EventFilterPreferenceValue<SimilarCasesOptions.SortKey> sortKeyPref(PrefTree prefTree) {
		// No display label is passed here, unlike fusionScoreCombinerPref, which supplies
		// FUSION_JUNCTION_COMBINER_LABEL.
		return new EventFilterPreferenceValue<SimilarCasesOptions.SortKey>(prefTree, SORT_KEY, false, DEFAULT_SORT_KEY) {
			@Override
			protected void markChanged() {
				prefTree.markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);
			}
		};
	}

	public static EventFilterPreferenceValue<SimilarCasesOptions.CNQueryMode> cnQuerModePref(PrefTree prefTree) {
		return new EventFilterPreferenceValue<SimilarCasesOptions.CNQueryMode>(prefTree, CN_QUERY_MODE, false, DEFAULT_CN_QUERY_MODE) {
			@Override
			protected void markChanged() {
				prefTree.markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);
			}
		};
	}

	public static EventFilterPreferenceValue<SimilarCasesOptions.KbQueryMode> kbQueryModePref(PrefTree prefTree) {
		return new EventFilterPreferenceValue<SimilarCasesOptions.KbQueryMode>(prefTree, KB_QUERY_MODE, false, DEFAULT_KB_QUERY_MODE) {
			@Override
			protected void markChanged() {
				prefTree.markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);
			}
		};
	}

	public static DoubleFilterValue breakendSimilarityScoreFilter(PrefTree prefTree) {
		// Same 0.0 to 1.0 range as the region score, but with the lower default 0.3.
		return new DoubleFilterValue(prefTree, BREAKEND_MINIMUM_SIMILARITY_SCORE, MINIMUM_BREAKEND_SIMILARITY_SCORE_LABEL, true, DEFAULT_BREAKEND_MINIMUM_SIMILARITY_SCORE, 0.0, 1.0, null) {
			@Override
			protected void markChanged() {
				prefTree.markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);
			}
		};
	}

	public static DoubleFilterValue breakendExpansionPref(PrefTree prefTree) {
		// Lower bound 0.0 and upper bound Double.POSITIVE_INFINITY leave the length unbounded
		// above; the default 0.5 is in the unit Kb.
		return new DoubleFilterValue(prefTree, BREAKEND_EXPANSION_LENGTH, BREAKEND_EXPANSION_LENGTH_LABEL, false, DEFAULT_BREAKEND_EXPANSION_LENGTH, 0.0, Double.POSITIVE_INFINITY, "Kb") {
			@Override
			protected void markChanged() {
				prefTree.markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);
			}
		};
	}

	public static EventFilterPreferenceValue<SimilarCasesOptions.FusionScoreCombiner> fusionScoreCombinerPref(PrefTree prefTree) {
		// The only enum factory here that passes a label, shown with the combiner choice.
		return new EventFilterPreferenceValue<SimilarCasesOptions.FusionScoreCombiner>(prefTree, FUSION_SCORE_COMBINER, FUSION_JUNCTION_COMBINER_LABEL, false, DEFAULT_FUSION_SCORE_COMBINER) {
			@Override
			protected void markChanged() {
				prefTree.markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);
			}
		};
	}
}
