/*
 * Loads an aggregate profile for a saved sample query. It runs the query against the system
 * project and keeps samples whose DNA data is processed and fits the requested event type. It then
 * loads each sample's calls and wraps them, with the sample names, in a QueryProfileAggregate. For
 * AOH, each sample's zygosity calls are first thinned against its copy-number losses, keeping only
 * SNP calls that do not lie wholly inside a loss. A query that lacks its sample-type map or either
 * cancer-type list yields an aggregate with no samples rather than an error.
 */
package bd.nexus.view.profileview.loading;

import bd.common.util.BdExecutorUtils;
import bd.dbentities.core.DataStore;
import bd.domainentities.core.BdJsonEntity;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SampleAggregateQuery;
import bd.nexus.AttributeQueryMenu;
import bd.nexus.CancerTypeQueryMenu;
import bd.nexus.SampleSearch;
import bd.nexus.SampleSearchBuilder;
import bd.nexus.view.profileview.ProfileEventType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexus.data.SampleData;

import scala.Option;
import scala.collection.JavaConversions;
import scala.collection.immutable.Map;

public class AggregateLoader implements AggregateProfileLoader {

  private final SampleAggregateQuery query;

  public AggregateLoader(SampleAggregateQuery query) {
    this.query = query;
  }

  @Override
  public Optional<QueryProfileAggregate> load(
      DataStore ds,
      OrganismInfo organism,
      ProfileEventType type
  ) {
    // The result is always present. When the query finds nothing, or the type is neither CNV nor
    // AOH, the aggregate simply holds zero samples.
    List<Sample> sampleList = Collections.unmodifiableList(
        queryAggregate(Project.systemProject(ds), query).stream()
            .filter(s -> acceptSample(s, type))
            .collect(Collectors.toList())
    );
    List<SampleData> sampleDataList = getAggProfile(sampleList, organism, type);
    List<String> sampleNames = sampleList.stream()
        .map(BdJsonEntity::name)
        .collect(Collectors.toList());
    QueryProfileAggregate aggregate
        = new QueryProfileAggregate(organism, sampleDataList, new AbsorbingProgressDone(), sampleNames);
    return Optional.of(aggregate);
  }

  private List<SampleData> getAggProfile(
      List<Sample> ls,
      OrganismInfo organism,
      ProfileEventType type
  ) {
    List<SampleData> result = new ArrayList<>();
    for (Sample s : ls) {
      result.add(sampleData(s, organism, type));
    }
    return result;
  }

  private boolean acceptSample(Sample s, ProfileEventType type) {
    if (!s.dnaData().isProcessed()) {
      return false;
    }
    // Any other event type, and any unprocessed sample, is rejected.
    if (type == ProfileEventType.CNV) {
      return s.dnaData().hasProbes() || s.dnaData().hasCNCalls();
    } else if (type == ProfileEventType.AOH) {
      return s.dnaData().hasSNPProbes() || s.dnaData().hasSNPCalls();
    }
    return false;
  }

  private List<Sample> queryAggregate(Project p, SampleAggregateQuery preQuery) {
    Map<String, String> sampleTypeMap = preQuery.getSampleTypeMap();
    java.util.Map<String, List<String>> attribMap = preQuery.getAttributeQuery();
    Option<String[]> oncoTypes = preQuery.getOncoTreeCancerTypes();
    Option<String[]> whoTypes = preQuery.getWhoCancerTypes();
    
    // All four inputs are required because the builder below uses the type map directly and
    // unwraps both Scala Options with get(), which throws on an undefined Option.
    if (sampleTypeMap == null 
        || sampleTypeMap.isEmpty() 
        || !oncoTypes.isDefined() 
        || !whoTypes.isDefined()) {
      Logger.getLogger(getClass().getPackage().getName()).warning(
          "aggregate query \"" + preQuery.name() + "\" did not contain required fields");
      return Collections.emptyList();
    }
    SampleSearchBuilder builder = new SampleSearchBuilder(p, JavaConversions.asJavaMap(sampleTypeMap))
        .setQuery(preQuery.getQueryString())
        .setAttributeQuery(AttributeQueryMenu.attributeMapToQueryString(attribMap))
        .setCancerTypeQuery(CancerTypeQueryMenu.getQuery(
            Arrays.asList(oncoTypes.get()), 
            Arrays.asList(whoTypes.get()))
        );
    SampleSearch search = builder.create();
    SampleSearch.Result r = search.retrieveProjectSamples(BdExecutorUtils.threadPool);
    return r.samples;
  }

  private SampleData sampleData(Sample s, OrganismInfo organism, ProfileEventType type) {
    ValuedGenome<Integer> cnData = ProfileSampleLoader.loadCopyNumberCalls(s, organism);
    // Copy-number calls are loaded for every sample. For CNV the SNP part is an empty genome, so
    // SampleData always has both parts.
    ValuedGenome<Integer> snpData = (type == ProfileEventType.AOH)
        ? filterSnpCallsOverlappingLoss(
            ProfileSampleLoader.loadZygosityCalls(s, organism),
            cnData,
            organism)
        : ProfileSampleLoader.emptyVG(organism);
    return new SampleData(cnData, snpData);
  }

  /**
   * Each chromosome index is handled on its own, so zygosity and cn must both hold a region list
   * for every chromosome of org.
   */
  public ValuedGenome<Integer> filterSnpCallsOverlappingLoss(
      ValuedGenome<Integer> zygosity,
      ValuedGenome<Integer> cn,
      OrganismInfo org
  ) {
    ValuedRegionListBuilder<Integer> builder = ValuedRegionLists.create(org);
    for (int chromIndex = 0; chromIndex < org.chromosomes().length; ++chromIndex) {
      filterChromSnpCallsOverlappingLoss(
          builder,
          cn.get(chromIndex),
          zygosity.get(chromIndex)
      );
    }
    return new ValuedGenome<>(org, builder.extract());
  }

  private void filterChromSnpCallsOverlappingLoss(
      ValuedRegionListBuilder<Integer> builder,
      ValuedRegionList<Integer> chromCn,
      ValuedRegionList<Integer> chromZg
  ) {
    int cnIndex = 0;
    // The scan walks SNP calls and copy-number calls together and never resets cnIndex, so it
    // relies on both lists being ordered by position. Copy-number calls passed over for one SNP
    // call are not revisited for later ones. A loss that was found stays current, because the loop
    // breaks without advancing.
    for (ValuedRegion<Integer> snpCall : chromZg) {
      double snpCallEnd = snpCall.getRegion().end();
      ChromosomeRegion nearestDownstreamLoss = null;
      for (; cnIndex < chromCn.size(); ++cnIndex) {
        ValuedRegion<Integer> cnCall = chromCn.get(cnIndex);
        if (cnCall.getValue() < 0
            && snpCallEnd <= cnCall.getRegion().end()) {
          nearestDownstreamLoss = cnCall.getRegion();
          break;
        }
      }
      // A SNP call is dropped only when it lies inside the loss: it ends at or before the loss end
      // and starts at or after the loss start. Example: with a loss spanning 100–500, a call at
      // 200–300 is dropped, while a call at 50–300 is kept because it starts before 100.
      if (nearestDownstreamLoss == null
          || snpCall.getRegion().start() < nearestDownstreamLoss.start()) {
        builder.add(snpCall);
      }
    }
  }

}
