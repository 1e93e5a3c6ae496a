/*
 * Computes minimum read depth and depth-threshold coverage for a list of genomic query regions
 * from an indexed BAM. Each call opens a new reader from the shared factory and translates the
 * organism's chromosome indexes to BAM reference indexes. It then turns the queries into query
 * intervals, merges them, and profiles the merged intervals with IntervalProfileBuilder. A
 * CoverageExtractor built from those profiles yields one MinCovResult per query, in input order.
 * Read failures and a missing index surface as CompletionException.
 */
package bd.nexus.view.cn.drilldown.mcbam;

import bd.nexus.operations.bam.BamIterativeSupplier;

import htsjdk.samtools.QueryInterval;
import htsjdk.samtools.SAMException;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.util.CompletionException;

public class MinCovReader
{
  // static constants ==============================================================================
  private static final QueryInterval[] EMPTY_QUERY_INTERVAL_ARRAY = new QueryInterval[0];
  
  // member variables ==============================================================================
  private final ChromosomeInfo[] chromosomes;
  private final SamInputResource bamInput;
  private final SamReaderFactory readerFactory;
  
  // constructor ===================================================================================
  public MinCovReader(ChromosomeInfo[] chromosomes, SamInputResource bamInput)
  {
    this.chromosomes = chromosomes;
    this.bamInput = bamInput;
    // Stringency is read from a system property, with SILENT passed as the default.
    ValidationStringency validationStringency =
          BamIterativeSupplier.getValidationStringencyFromSystemProperty(ValidationStringency.SILENT);
    readerFactory = SamReaderFactory.makeDefault().validationStringency(validationStringency);
  }
  
  // public methods ================================================================================
  public List<MinCovResult> determineMinimumDepthAndCoverage(List<MinCovQuery> inputQueries)
  {
    // Stays the empty extractor when there are no queries, no query maps to a BAM reference, or no
    // merged intervals remain, so every query still receives a result.
    CoverageExtractor coverageExtractor = CoverageExtractor.EMPTY_EXTRACTOR;
    
    if (!inputQueries.isEmpty())
    {
      try (SamReader samReader = readerFactory.open(bamInput))
      {
        // Interval queries against the BAM need its index, so a missing index stops the call here.
        if (!samReader.hasIndex())
          throw new CompletionException("BAM file must have index (" + bamInput.toString() + ")");
        
        int[] chromIndexToRefIndex = makeChromosomeMapping(samReader);
        QueryInterval[] rawQueryIntervals = makeQueryIntervalsFromInputQueries(inputQueries, chromIndexToRefIndex);
        if (rawQueryIntervals.length > 0)
        {
          // htsjdk sorts the intervals and merges overlapping or adjacent ones, so overlapping
          // queries are profiled once.
          final QueryInterval[] optimizedQueryIntervals = QueryInterval.optimizeIntervals(rawQueryIntervals);
          if (optimizedQueryIntervals.length > 0)
          {
            IntervalProfileBuilder profileBuilder = new IntervalProfileBuilder(optimizedQueryIntervals);
            IntervalProfile[] intervalProfiles = profileBuilder.generateIntervalProfiles(samReader);
            coverageExtractor = new CoverageExtractor(chromIndexToRefIndex, intervalProfiles);
          }
        }
      }
      catch (SAMException | IOException e)
      {
        throw new CompletionException("Unable to read BAM file: " + e.getMessage());
      }
    }

    // One result per input query, in input order, including queries whose chromosome has no BAM
    // reference; the extractor decides their values.
    ArrayList<MinCovResult> minCovResults = new ArrayList<>(inputQueries.size());
    for (MinCovQuery inputQuery : inputQueries)
      minCovResults.add(coverageExtractor.calculateCoverage(inputQuery));
    
    return minCovResults;
  }
  
  // translate the organism-centric chromosome indexes to reference indexes of the BAM
  private int[] makeChromosomeMapping(SamReader samReader)
  {
    SAMFileHeader header = samReader.getFileHeader();
    SAMSequenceDictionary refSeqs = header.getSequenceDictionary();
    return BamIterativeSupplier.calcChromMappingNexusToBam(chromosomes, refSeqs);
  }
  
  private QueryInterval[] makeQueryIntervalsFromInputQueries(Collection<? extends MinCovQuery> bamQueries,
                                                             int[] chromIndexToRefIndex)
  {
    ArrayList<QueryInterval> queryIntervalBuffer = new ArrayList<>(bamQueries.size());
    for (MinCovQuery bamQuery : bamQueries)
    {
      // getChromosomeIndex must lie inside the mapping array; a -1 entry marks a chromosome with
      // no BAM reference, and such queries are left out of the intervals.
      int refIndex = chromIndexToRefIndex[bamQuery.getChromosomeIndex()];
      if (refIndex != -1)
        queryIntervalBuffer.add(new QueryInterval(refIndex, bamQuery.getRegionStart(), bamQuery.getRegionEnd()));
    }
    return queryIntervalBuffer.toArray(EMPTY_QUERY_INTERVAL_ARRAY);
  }
}
