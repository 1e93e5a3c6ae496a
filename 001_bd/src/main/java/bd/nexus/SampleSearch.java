/*
 * Runs one sample search against the current project and returns a single page of loaded samples
 * together with the names of every match. The domain query client returns the matching sample
 * names already filtered and sorted by the criteria. Each name that falls inside the requested
 * page is loaded on the supplied executor. The futures are then read back in submission order, so
 * the page keeps the query's ordering. Every setting is fixed at construction, usually through
 * SampleSearchBuilder.
 */
package bd.nexus;

import bd.common.util.BdExecutorUtils;
import bd.dbentities.query.QueryClient;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.core.UserPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import legacy.bd.util.Pair;

import scala.Option;
import scala.Tuple2;
import scala.collection.JavaConversions;

public class SampleSearch {
	private final Project currentProject;
	private final int pageOffset;
	private final int resultsPerPage;
	private final String query;
	/**
	 * Each of these pairs holds two string sets, which are converted into Scala set tuples before
	 * they are passed to the query.
	 */
	private final Pair<Set<String>, Set<String>> stages;
	private final Pair<Set<String>, Set<String>> processingTypes;
	private final Pair<Set<String>, Set<String>> status;
	private final String attributeQueryString;
	private final String cancerTypeQueryString;
	private final String phenotypeQueryString;
	private final Map<String, String> sampleTypeToBuild;
	private final boolean excludeSamplesWithoutProcessingType;
	private final QueryClient.SampleSortCriteria sampleSortCriteria;
	
	public SampleSearch(Project currentProject, int pageOffset, int resultsPerPage, String query, Pair<Set<String>, Set<String>> stages, Pair<Set<String>, Set<String>> processingTypes, Pair<Set<String>, Set<String>> status, String attributeQueryString, String cancerTypeQueryString, String phenotypeQuery, Map<String, String> sampleTypeToBuild, boolean excludeSamplesWithoutProcessingType, QueryClient.SampleSortCriteria sampleSortCriteria) {
		this.currentProject = currentProject;
		this.pageOffset = pageOffset;
		this.resultsPerPage = resultsPerPage;
		this.query = query;
		this.stages = stages;
		this.processingTypes = processingTypes;
		this.status = status;
		this.attributeQueryString = attributeQueryString;
		this.cancerTypeQueryString = cancerTypeQueryString;
		this.phenotypeQueryString = phenotypeQuery;
		this.sampleTypeToBuild = sampleTypeToBuild;
		this.excludeSamplesWithoutProcessingType = excludeSamplesWithoutProcessingType;
		this.sampleSortCriteria = sampleSortCriteria;
	}

	/**
	 * pageOffset and resultsPerPage echo the request. totalResults holds every matching name, not
	 * just the names on this page. samples holds only the page entries that could be loaded.
	 */
	public static class Result {
		public final List<Sample> samples;
		public int pageOffset;
		public int resultsPerPage;
		public List<String> totalResults;

		Result(int pageOffset, int resultsPerPage, List<String> totalResults, List<Sample> samples) {
			this.samples = samples;
			this.pageOffset = pageOffset;
			this.resultsPerPage = resultsPerPage;
			this.totalResults = totalResults;
		}
	}

	/**
	 * Copies each side of the pair into an immutable Scala set, because the query client takes
	 * Scala tuples of sets rather than Java sets.
	 */
	private <T1, T2> Tuple2<scala.collection.immutable.Set<T1>, scala.collection.immutable.Set<T2>> convertSetPairToTuple2(Pair<Set<T1>, Set<T2>> pair) {
		final scala.collection.immutable.Set<T1> p1 = JavaConversions.asScalaSet(pair.first).toSet();
		final scala.collection.immutable.Set<T2> p2 = JavaConversions.asScalaSet(pair.second).toSet();
		return new Tuple2<>(p1, p2);
	}

	/**
	 * With a null project no query is made, and the result has two empty lists. Running a search
	 * also records the project's name as the home project in the user preferences.
	 */
	public Result retrieveProjectSamples(ExecutorService executor) {
		long start = System.currentTimeMillis();

		List<Sample> matchedSamples = new ArrayList<>();
		List<String> totalSampleNames = new ArrayList<>();
		if (currentProject != null) {
			UserPreferences.add(UserPreferences.HOME_PROJECT(), currentProject.name());

			Iterable<String> filteredByQuery = JavaConversions.asJavaIterable(NexusUser.user().domainQueryClient()
					.retrieveSamples(query, convertSetPairToTuple2(stages), convertSetPairToTuple2(processingTypes), excludeSamplesWithoutProcessingType, convertSetPairToTuple2(status), JavaConversions.asScalaMap(sampleTypeToBuild), attributeQueryString, cancerTypeQueryString, phenotypeQueryString, sampleSortCriteria));
			long end = System.currentTimeMillis();
			System.err.println("query time: " + (end - start) + "ms");
			start = end;

			List<Future<Sample>> futs = new ArrayList<>();
			int i = 0;
			for (final String sample: filteredByQuery) {
				// The page window covers indices [pageOffset*resultsPerPage,
				// (pageOffset+1)*resultsPerPage). For example, pageOffset 2 with 25 per page loads
				// indices 50 through 74, while every name is still counted below.
				if (i >= pageOffset * resultsPerPage && i < (pageOffset + 1) * resultsPerPage) {
					futs.add(executor.submit(new Callable<Sample>() {
						public Sample call() {
							// A name with no existing sample in the project yields null, and that
							// null is dropped when the results are collected.
							Option<Sample> loadedSample = currentProject.existingSample(sample);
							if (loadedSample.isDefined()) {
								return loadedSample.get();
							}

							return null;
						}
					}));
				}
				totalSampleNames.add(sample);
				i++;
			}

			// Waiting on the futures in list order keeps matchedSamples in query order. Because
			// skipped nulls are not replaced, a page can hold fewer than resultsPerPage samples.
			for (Future<Sample> fut: futs) {
				Sample sample = BdExecutorUtils.get(fut);
				if (sample != null) {
					matchedSamples.add(sample);
				}
			}

			end = System.currentTimeMillis();
			System.err.println("time to load " + resultsPerPage + " samples " + (end - start) + "ms");
		}

		return new Result(pageOffset, resultsPerPage, totalSampleNames, matchedSamples);
	}
}
