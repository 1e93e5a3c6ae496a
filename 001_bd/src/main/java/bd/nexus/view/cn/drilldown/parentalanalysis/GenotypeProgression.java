/*
 * Collects one sample's genotypes, either from BAF probe values or from sequencing SNV calls, and
 * then serves them one by one in position order. Genotypes are first added through the add
 * methods. They are then made ready by sortByPosition, removeMaskedPositions,
 * resolveDuplicatePositions and moveToFirstPosition, in that order. After that a cursor walks the
 * list: currentGenotype reads it, hasRemaining tells whether it has reached the end, and movePast
 * advances it beyond a region, so several progressions can be stepped together.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.dbentities.SeqVarConstants;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAESample;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.SamplePlotData;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;

class GenotypeProgression
{
  // member variables --------------------------------------------------------------------------------------------------------------------------------
  private final ArrayList<TrioAnalysisGenotype> genotypes = new ArrayList<>();
  /**
   * Cursor for currentGenotype and movePast; meaningful only after moveToFirstPosition, once the
   * list is final.
   */
  private int genotypeIndex = 0;

  // list building methods ---------------------------------------------------------------------------------------------------------------------------
  private void ensureAdditionalCapacity(int additionalCapacity)
  {
    // Reserves room for every value offered, even though some may be skipped, so repeated adds do
    // not keep resizing the list.
    genotypes.ensureCapacity(genotypes.size() + additionalCapacity);
  }

  private void addGenotype(TrioAnalysisGenotype genotype)
  {
    genotypes.add(genotype);
  }

  void sortByPosition()
  {
    // sort into position order so removeMaskedPositions can iterate over both at once
    Collections.sort(genotypes);
  }

  /**
   * Removes each genotype overlapped by a masked region in one merge-style pass, compacting
   * survivors in place. Requires sortByPosition first. Regions read from the iterator but not yet
   * passed are chained through nextLinkedRegion into a queue running from first to last, because
   * one region can cover several genotypes and one genotype can touch several regions.
   */
  void removeMaskedPositions(TrioAnalysisCalledEventMask calledEventMask)
  {
    // genotypes and masked regions are both walked in position order
    Iterator<TrioAnalysisLinkedRegion> maskedRegionIterator = calledEventMask.getMaskedRegions().iterator();

    TrioAnalysisLinkedRegion firstQueuedMaskedRegion = null;
    TrioAnalysisLinkedRegion lastQueuedMaskedRegion = null;

    int nGenotypes = genotypes.size();
    int dest = 0;
    for (int src = 0; src < nGenotypes; src++)
    {
      TrioAnalysisGenotype genotype = genotypes.get(src);
      // Drops queued regions lying before this genotype; with sorted genotypes they cannot mask
      // any later genotype either.
      while ((firstQueuedMaskedRegion != null) && firstQueuedMaskedRegion.isUpstreamOf(genotype))
      {
        firstQueuedMaskedRegion = firstQueuedMaskedRegion.nextLinkedRegion;
      }
      // An emptied queue must also forget its tail, otherwise new regions would be linked after a
      // region that is no longer queued.
      if (firstQueuedMaskedRegion == null)
        lastQueuedMaskedRegion = null;

      boolean isGenotypeMasked = false;
      TrioAnalysisLinkedRegion queuedMaskedRegion = firstQueuedMaskedRegion;
      // Checks the regions already queued before reading any new ones.
      while (!isGenotypeMasked && (queuedMaskedRegion != null))
      {
        if (queuedMaskedRegion.overlaps(genotype))
          isGenotypeMasked = true;
        else
          queuedMaskedRegion = queuedMaskedRegion.nextLinkedRegion;
      }
      // Pulls further regions only while the newest queued one is not downstream of the genotype.
      // Once a downstream region is queued, later regions cannot reach this genotype, and that
      // region stays queued for the following genotypes.
      while (!isGenotypeMasked && maskedRegionIterator.hasNext() &&
             ((lastQueuedMaskedRegion == null) || !lastQueuedMaskedRegion.isDownstreamOf(genotype)))
      {
        // queue up the next region
        if (lastQueuedMaskedRegion == null)
        {
          // the queue was empty, so the new region is both first and last
          firstQueuedMaskedRegion = maskedRegionIterator.next();
          lastQueuedMaskedRegion = firstQueuedMaskedRegion;
        }
        else
        {
          lastQueuedMaskedRegion.nextLinkedRegion = maskedRegionIterator.next();
          lastQueuedMaskedRegion = lastQueuedMaskedRegion.nextLinkedRegion;
        }

        if (lastQueuedMaskedRegion.overlaps(genotype))
          isGenotypeMasked = true;
      }

      if (!isGenotypeMasked)
      {
        // compact unmasked genotypes towards the front of the list
        if (dest != src)
          genotypes.set(dest, genotype);
        dest++;
      }
    }
    // Cuts off the tail left by compaction and releases the spare capacity. For example, genotypes
    // at 100, 200 and 300 with one masked region covering 150 to 250 keep 100 and 300, so dest
    // ends at 2 and one slot is cleared.
    if (dest != nGenotypes)
    {
      genotypes.subList(dest, nGenotypes).clear();
      genotypes.trimToSize();
    }
  }

  /**
   * Needs the list sorted so that equal regions are adjacent. Example: X and Y both sit at 100 but
   * differ, B sits at 200, and two identical Cs sit at 300. The conflict at 100 drops both X and
   * Y, B is written at slot 0, and the Cs collapse to one at slot 1, leaving B then C.
   */
  void resolveDuplicatePositions()
  {
    // Fewer than two genotypes cannot contain duplicates.
    if (genotypes.size() >= 2)
    {
      // keep one genotype per region; drop regions whose genotypes conflict
      TrioAnalysisGenotype refGenotype = genotypes.get(0);
      boolean isConflict = false;
      int dest = 0;
      for (TrioAnalysisGenotype genotype : genotypes.subList(1, genotypes.size()))
      {
        if (genotype.equalsRegion(refGenotype))
        {
          if (!genotype.equals(refGenotype))
          {
            // we found something similar but not identical - off limits
            isConflict = true;
          }
        }
        else
        {
          // A region is written only if all of its genotypes matched; dest never passes the read
          // position, so writing in place never overwrites an unread entry.
          if (!isConflict)
            genotypes.set(dest++, refGenotype);
          refGenotype = genotype;
          isConflict = false;
        }
      }
      // Flushes the last region, which the loop itself never writes.
      if (!isConflict)
        genotypes.set(dest++, refGenotype);
      if (dest != genotypes.size())
      {
        genotypes.subList(dest, genotypes.size()).clear();
        genotypes.trimToSize();
      }
    }
  }

  void moveToFirstPosition()
  {
    genotypeIndex = 0;
  }

  boolean hasRemaining()
  {
    return genotypeIndex < genotypes.size();
  }

  // public methods ----------------------------------------------------------------------------------------------------------------------------------
  TrioAnalysisGenotype currentGenotype()
  {
    // Throws IndexOutOfBoundsException when hasRemaining is false.
    return genotypes.get(genotypeIndex);
  }

  void movePast(TrioAnalysisRegion genotypeRegion)
  {
    // Skips every genotype whose region compares at or before genotypeRegion, leaving the cursor
    // on the first one after it, or at the end.
    while (genotypeIndex < genotypes.size() && (genotypes.get(genotypeIndex).compareRegionTo(genotypeRegion) <= 0))
    {
      genotypeIndex++;
    }
  }

  // public methods: BAF -----------------------------------------------------------------------------------------------------------------------------
  
  void addBafGenotypes(ValuedGenome<ChannelVal> snpProbesVG, TrioAnalysisBafThresholds bafThresholds,
                       OrganismInfo organism)
  {
    // Defaults to the organism's autosomes.
    addBafGenotypes(snpProbesVG, bafThresholds, organism, Arrays.asList(organism.autosomeChromosomeNames()));
  }

  void addBafGenotypes(ValuedGenome<ChannelVal> snpProbesVG, TrioAnalysisBafThresholds bafThresholds,
                       OrganismInfo organism, List<String> relevantChromosomes)
  {
    // Genotypes come only from the listed chromosomes. createGenotype returns null for values it
    // does not turn into a genotype, and those probes are skipped.
    ensureAdditionalCapacity(snpProbesVG.size());
    for (String chromName : relevantChromosomes)
    {
      int chromIndex = organism.getChromosomeIndex(chromName);
      for (ValuedRegion<ChannelVal> snpProbeRegion : snpProbesVG.get(chromName))
      {
        // Rounded to the nearest whole position before narrowing to int.
        int start = (int) Math.round(snpProbeRegion.start());
        int end = (int) Math.round(snpProbeRegion.end());
        TrioAnalysisGenotype genotype = bafThresholds.createGenotype(chromIndex, start, end,
                                                                     snpProbeRegion.getValue().val);
        if (genotype != null)
          addGenotype(genotype);
      }
    }
  }

  void addBafGenotypes(SamplePlotData.GenomeValues bafValues, TrioAnalysisBafThresholds bafThresholds,
                       OrganismInfo organism)
  {
    addBafGenotypes(bafValues, bafThresholds, organism, Arrays.asList(organism.autosomeChromosomeNames()));
  }

  void addBafGenotypes(SamplePlotData.GenomeValues bafValues, TrioAnalysisBafThresholds bafThresholds,
                       OrganismInfo organism, List<String> chroms)
  {
    // Same as the genome overload, but reads per-chromosome start, end and value buffers, which
    // must all hold exactly nProbes entries.
    ensureAdditionalCapacity(bafValues.getSize());

    for (String chromName : chroms)
    {
      int chromIndex = organism.getChromosomeIndex(chromName);
      IntBuffer starts = bafValues.getStarts(chromIndex);
      IntBuffer ends = bafValues.getEnds(chromIndex);
      FloatBuffer values = bafValues.getValues(chromIndex);
      int nProbes = bafValues.getSize(chromIndex);

      // this should rarely, if ever, be a problem... but these do cause puzzling errors when they are
      if (starts.limit() != nProbes || ends.limit() != nProbes || values.limit() != nProbes)
        throw new IllegalStateException("n-probes: " + nProbes + " != " + starts.limit() + " " + ends.limit() + " " + values.limit());

      // Absolute get(p) leaves the buffer positions unchanged.
      for (int p = 0; p < nProbes; ++p)
      {
        TrioAnalysisGenotype genotype = bafThresholds.createGenotype(chromIndex, starts.get(p),
                                                                     ends.get(p), values.get(p));
        if (genotype != null)
          addGenotype(genotype);
      }
    }

  }

  // public methods: exome sequencing ----------------------------------------------------------------------------------------------------------------
  void addSnvGenotypes(List<IAEPosition> seqVarPositions, OrganismInfo organism)
  {
    // Positions on non-autosomal chromosomes are skipped, though capacity is reserved for all of
    // them.
    ensureAdditionalCapacity(seqVarPositions.size());
    // chromName starts null, so the first position always triggers a lookup; after that, lookups
    // run only when the chromosome changes.
    String chromName = null;
    int chromIndex = -1;
    boolean isAutosome = false;
    HashSet<String> autosomeNames = new HashSet<>(Arrays.asList(organism.autosomeChromosomeNames()));
    for (IAEPosition seqVarPosition : seqVarPositions)
    {
      if (!seqVarPosition.getChromosome().equals(chromName))
      {
        chromName = seqVarPosition.getChromosome();
        chromIndex = organism.getChromosomeIndex(chromName);
        isAutosome = autosomeNames.contains(chromName);
      }

      //Only want SNVs from autosomal chromosomes
      if (isAutosome)
      {
        TrioAnalysisGenotype genotype = extractSnvGenotypeFromPosition(chromIndex, seqVarPosition);
        if (genotype != null)
          addGenotype(genotype);
      }
    }
  }

  private TrioAnalysisGenotype extractSnvGenotypeFromPosition(int chromIndex, IAEPosition seqVarPosition)
  {
    int position = seqVarPosition.getPosition();
    IAESample seqVarSample = seqVarPosition.getSample();
    TrioAnalysisGenotype genotype = null;
    if (seqVarSample.hasTotalDepth() && seqVarSample.getTotalDepth().intValue() >= -1)
    {

      List<IAEVariant> variants = seqVarPosition.getVariants();
      IAESample.Zygosity zygosity = seqVarSample.getZygosity();
      int nVariants = variants.size();
      // Only positions with a zygosity and one or two variants can produce a genotype; all others
      // return null.
      if ((zygosity != null) && ((nVariants == 1) || (nVariants == 2)))
      {
        // make sure there is one shared ref allele and 1-2 alt alleles
        // make sure each variant is a SeqVarConstants.SNV
        boolean isSNV = true;
        byte sharedRef = 0;
        byte[] alts = new byte[nVariants];
        // Every variant must be an SNV with a single-character ref and alt, and all must share the
        // first variant's ref base; any failure ends the loop and yields null. Example: A>G plus
        // A>T gives sharedRef A and alts G, T, while A>G plus C>T fails.
        for (int v = 0; isSNV && (v < nVariants); v++)
        {
          IAEVariant variant = variants.get(v);
          if (!SeqVarConstants.SNV().equals(variant.getVariantType()))
          {
            isSNV = false;
          }
          else
          {
            String ref = variant.getRefAllele();
            String alt = variant.getAltAllele();

            if ((ref != null) && (alt != null) && (ref.length() == 1) && (alt.length() == 1))
            {
              if (v == 0)
                sharedRef = (byte) ref.charAt(0);
              else
                isSNV = ref.charAt(0) == sharedRef;

              alts[v] = (byte) alt.charAt(0);
            }
            else
            {
              isSNV = false;
            }
          }
        }

        if (isSNV)
        {
          genotype = buildSnvGenotype(chromIndex, position, zygosity, nVariants, sharedRef, alts);
        }

      }
    }
    return genotype;
  }

  //TODO: Should more information be encoded somewhere?
  private TrioAnalysisGenotype buildSnvGenotype(int chromIndex, int position, IAESample.Zygosity zygosity,
                                                int nVariants, byte sharedRef, byte[] alts)
  {
    TrioAnalysisGenotype genotype = null;

    // Example with ref A. Heterozygous A>G gives A/G, and heterozygous A>G plus A>T gives G/T.
    // Homozygous or hemizygous A>G gives G/G. Homozygous or hemizygous with two variants, or any
    // other zygosity, gives null.
    switch (zygosity)
    {
      case HETEROZYGOUS:
        if (nVariants == 1)
          genotype = new TrioAnalysisGenotype(chromIndex, position, position, sharedRef, alts[0]);
        else
          genotype = new TrioAnalysisGenotype(chromIndex, position, position, alts[0], alts[1]);
        break;
      case HOMOZYGOUS:
      case HEMIZYGOUS:
        if (nVariants == 1)
          genotype = new TrioAnalysisGenotype(chromIndex, position, position, alts[0], alts[0]);
        break;
      default:
        break;
    }
    return genotype;
  }

}
