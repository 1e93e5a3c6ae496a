/*
 * Collects sample search settings through chained setters and produces an immutable SampleSearch
 * from them. Any setter left uncalled keeps its default: page 0, every result on one page, empty
 * query strings, empty set pairs, no exclusion, and an ascending sort by sample name.
 */
package bd.nexus;

import bd.dbentities.query.QueryClient;
import bd.domainentities.core.Project;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import legacy.bd.util.Pair;

public class SampleSearchBuilder {
	private final Project project;
	private final Map<String, String> sampleTypeToBuild;
	private int pageOffset = 0;
	/**
	 * Integer.MAX_VALUE as the page size puts every result on page 0 unless the caller sets a
	 * smaller size.
	 */
	private int resultsPerPage = Integer.MAX_VALUE;
	private String query = "";
	private String attributeQuery = "";
	private String cancerTypeQuery = "";
	private String phenotypeQuery = "";
	/**
	 * Each pair starts as two empty sets rather than null, so the set conversion in SampleSearch
	 * always has sets to convert.
	 */
	private Pair<Set<String>, Set<String>> stages = Pair.create(Collections.emptySet(), Collections.emptySet());
	private Pair<Set<String>, Set<String>> processingTypes = Pair.create(Collections.emptySet(), Collections.emptySet());
	private Pair<Set<String>, Set<String>> status = Pair.create(Collections.emptySet(), Collections.emptySet());
	private boolean excludeSamplesWithoutProcessingType = false;
	private QueryClient.SampleSortCriteria sampleSortCriteria = new QueryClient.SortBySampleName(QueryClient.SortOrder$.MODULE$.ASCENDING());

	public SampleSearchBuilder(Project proj, Map<String, String> sampleTypeToBuild) {
		this.project = proj;
		this.sampleTypeToBuild = sampleTypeToBuild;
	}

	public SampleSearchBuilder setPageOffset(int n) {
		pageOffset = n;
		return this;
	}

	public SampleSearchBuilder setResultsPerPage(int n) {
		resultsPerPage = n;
		return this;
	}

	public SampleSearchBuilder setQuery(String q) {
		query = q;
		return this;
	}

	public SampleSearchBuilder setAttributeQuery(String q) {
		attributeQuery = q;
		return this;
	}

	public SampleSearchBuilder setCancerTypeQuery(String q) {
		cancerTypeQuery = q;
		return this;
	}

	public SampleSearchBuilder setPhenotypeQuery(String q) {
		phenotypeQuery = q;
		return this;
	}

	public SampleSearchBuilder setExcludeSamplesWithoutProcessingType(boolean tf) {
		excludeSamplesWithoutProcessingType = tf;
		return this;
	}

	public SampleSearchBuilder setStages(Pair<Set<String>, Set<String>> pairSet) {
		stages = pairSet;
		return this;
	}

	public SampleSearchBuilder setProcessingTypes(Pair<Set<String>, Set<String>> pairSet) {
		processingTypes = pairSet;
		return this;
	}

	public SampleSearchBuilder setStatus(Pair<Set<String>, Set<String>> pairSet) {
		status = pairSet;
		return this;
	}

	/**
	 * This setter replaces the sort criteria; it does not touch the query text.
	 */
	public SampleSearchBuilder setQueryCriteria(QueryClient.SampleSortCriteria sampleSortCriteria) {
		this.sampleSortCriteria = sampleSortCriteria;
		return this;
	}

	/**
	 * Passes the current field values straight through, so the Pair and map objects become shared
	 * with the new search rather than copied. Later setter calls do not change a search that has
	 * already been created.
	 */
	public SampleSearch create() {
		return new SampleSearch(project, pageOffset, resultsPerPage, query, stages, processingTypes, status, attributeQuery, cancerTypeQuery, phenotypeQuery, sampleTypeToBuild, excludeSamplesWithoutProcessingType, sampleSortCriteria);
	}
}
