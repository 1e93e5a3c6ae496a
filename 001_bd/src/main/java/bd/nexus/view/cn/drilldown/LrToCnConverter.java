/*
 * Converts log-ratio data to copy number as CN = 2^(LR / gamma) × ploidy, where gamma is the
 * platform's value for the data type. It handles three kinds of input: per-chromosome probe
 * buffers, segment genomes and threshold tables. Autosomes always use ploidy 2. For chrX and chrY
 * the ploidy depends on the data type, whether the region is pseudoautosomal, the reference gender
 * and the SNP flag. setHasSnps is read on every sex-chromosome conversion, so it must be set
 * before converting.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.datatype.BAMMultiscaleFileType;
import bd.nexus.datatype.BAMSelfRefFileType;
import bd.nexus.datatype.FileProcessingTypes;
import bd.nexus.datatype.OgmBamMsrFileType;
import bd.nexus.datatype.OgmBamSelfRefFileType;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.PARRegionData;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.CompletionException;

class LrToCnConverter
{
  private boolean hasSnps = false;
  private final OrganismInfo organism;
  private final PARRegionData parRegionData;
  private final Gender referenceGender;
  private final double probeValueScale;
  private final boolean isSelfRef;
  private final boolean isMSR;

  LrToCnConverter(OrganismInfo organism, String dataType, Gender refGender)
  {
    this.organism = organism;
    this.parRegionData = organism.getPARRegionData();
    referenceGender = refGender;
    // Example: a gamma of 0.5 gives a scale of 2. An autosomal LR of 0.5 then becomes 2^(0.5×2)×2
    // = 4 copies.
    probeValueScale = 1.0/FileProcessingTypes.gammaForPlatform(dataType);
    isSelfRef = (BAMSelfRefFileType.NAME().equals(dataType) || OgmBamSelfRefFileType.NAME().equals(dataType));
    isMSR = (BAMMultiscaleFileType.NAME().equals(dataType) || OgmBamMsrFileType.NAME().equals(dataType));
  }

  void setHasSnps(boolean hasSnps)
  {
    this.hasSnps = hasSnps;
  }

  private double lrToCn(double value, double chromPloidy)
  {
    return Math.pow(2.0, (value) * probeValueScale) * chromPloidy;
  }

  private boolean isAutosome(String chrStr)
  {
    // Only chrX and chrY, in any case, count as non-autosomes; a null or unrecognised name is
    // converted as an autosome.
    return !"chrX".equalsIgnoreCase(chrStr) && !"chrY".equalsIgnoreCase(chrStr);
  }

  private double nonAutosomePloidyFactor(String chrName, double start, double end)
  {
    boolean isPar = parRegionData.isPARRegion(chrName, start, end);
    return nonAutosomePloidyFactor(chrName, isPar);
  }

  /**
   * Branches are checked in order. Self-reference data is always diploid. Multiscale data uses
   * female copy counts in PAR regions or for a female reference, male counts for a male reference,
   * and 2 without a gender. Otherwise, with SNPs, chrY takes male copies and chrX 2. Without SNPs,
   * the reference gender's count is used, or 2 when it is null.
   */
  private double nonAutosomePloidyFactor(String chrName, boolean isPar)
  {
    double ploidyFactor; // chrX and chrY ploidy

    if(isSelfRef)
      {
        ploidyFactor = 2.0;
      }
    else if (isMSR)
      {
        // PAR uses female copy counts; otherwise X and Y are set to expected by gender
        if (isPar || referenceGender == Gender.Female)
          {
            ploidyFactor = Gender.Female.chromosomeCopies(chrName);
          }
        else if (referenceGender == Gender.Male)
          {
            ploidyFactor = Gender.Male.chromosomeCopies(chrName);
          }
        else
          {
            // diploid if no gender is loaded
            ploidyFactor = 2.0;
          }
      }
    else if (hasSnps)
      {
        if("chrY".equalsIgnoreCase(chrName))
          {
            ploidyFactor = Gender.Male.chromosomeCopies(chrName);
          }
        else
          {
            ploidyFactor = 2.0;
          }
      }
    else
      {
        ploidyFactor = (referenceGender == null ? 2.0 : referenceGender.chromosomeCopies(chrName));
      }

    return ploidyFactor;
  }

  /**
   * Every chromosome's CN values live in one buffer of 4 bytes per float, and each result entry is
   * a slice of it. For example, sources of 3 and 5 values give 8 floats: slice 0 starts at 0 with
   * limit 3, slice 1 starts at 3 with limit 5. result is filled in place and must hold at least
   * lrValues.length entries.
   */
  private FloatBuffer[] createCnScaledValues(
					     String bufferName,
					     IntBuffer[] starts,
					     IntBuffer[] ends,
					     FloatBuffer[] lrValues,
					     FloatBuffer[] result
    ) throws IOException
  {
    // total up expected CN probe count
    int totalCount = 0;
    for (FloatBuffer buf : lrValues) { totalCount += buf.limit(); }

    // this buf to be filled in w/ CN probes on a chromosomal basis
    int offset = 0;
    FloatBuffer buff = SamplePlotData.createBuffer(bufferName, 4L * totalCount).asFloatBuffer();

    for(int i = 0; i < lrValues.length; i++)
      {
        buff.position(offset);
        result[i] = buff.slice(); // position in buff where this chromosome's CN values go
        int bufSize = lrValues[i].limit();
        // slice() reaches to the end of the shared buffer, so without this limit a chromosome
        // could write into the next one's values.
        result[i].limit(bufSize);
        offset += bufSize;
      }

    for(int i = 0; i < lrValues.length; i++)
      {
        // The array index is used as the chromosome number, so lrValues, starts and ends must be
        // ordered by chromosome number from 0.
        transformToCn(lrValues[i], result[i], i, starts[i], ends[i]);
      }

    return result;
  }

  FloatBuffer[] computeCnScaledProbes(
				      String bufferName,
				      IntBuffer[] starts,
				      IntBuffer[] ends,
				      FloatBuffer[] probeValues,
				      FloatBuffer[] cnProbeValues
    )
  {
    try
      {
        return createCnScaledValues(bufferName, starts, ends, probeValues, cnProbeValues);
      }
    catch(IOException ioe)
      {
        // Rethrows buffer-creation failures unchecked, so callers need no IOException handling.
        throw new CompletionException(ioe, " while scaling probe values");
      }
  }

  /**
   * Writes with relative puts starting at dest's position, which is 0 for a fresh slice. On sex
   * chromosomes, each probe's own start and end decide whether it lies in a PAR region.
   */
  private void transformToCn(FloatBuffer source, FloatBuffer dest,
			     int chr, IntBuffer starts, IntBuffer ends)
  {
    assert source.limit() == dest.limit();

    String chrName = organism.getChromosomeByNumber(chr);
    if(isAutosome(chrName))
      {
        for(int i = 0; i < source.limit(); ++i)
          {
            double value = source.get(i);
            value = lrToCn(value, 2.0);
            dest.put((float)value);
          }
      }
    else
      {
        for(int i = 0; i < source.limit(); ++i)
          {
            double chromPloidy = nonAutosomePloidyFactor(chrName, starts.get(i), ends.get(i));
            double value = source.get(i);
            value = lrToCn(value, chromPloidy);
            dest.put((float)value);
          }
      }
  }

  /**
   * Rebuilds each available chromosome's region list with the same coordinates and converted
   * values. Sex-chromosome regions are checked for PAR overlap one by one.
   */
  ValuedGenome<Double> toCnScale(ValuedGenome<Double> lrGenome)
  {
    HashMap<Integer, ValuedRegionList<Double>> resultMap = new HashMap<>(2 * lrGenome.availableChromosomes().size());
    for(Integer chr : lrGenome.availableChromosomes())
      {
        ValuedRegionList<Double> vrList = lrGenome.get(chr);
        ValuedRegionListBuilder<Double> builder = ValuedRegionLists.create(organism);
        String chrName = organism.getChromosomeByNumber(chr);
        if(isAutosome(chrName))
          {
            for(ValuedRegion<Double> lrRegion : vrList)
              {
                double powValue = lrToCn(lrRegion.getValue(), 2.0);
                builder.add(ValuedRegions.create(organism, lrRegion.chromosome(), lrRegion.start(), lrRegion.end(), powValue));
              }
          }
        else
          {
            for(ValuedRegion<Double> lrRegion : vrList)
              {
                double chromPloidy = nonAutosomePloidyFactor(chrName, lrRegion.start(), lrRegion.end());
                double powValue = lrToCn(lrRegion.getValue(), chromPloidy);
                builder.add(ValuedRegions.create(organism, lrRegion.chromosome(), lrRegion.start(), lrRegion.end(), powValue));
              }
          }
        resultMap.put(chr, builder.extract());
      }
    return new ValuedGenome<>(organism, resultMap);
  }

  /**
   * Each map is one chromosome's row. The "Chromosome" column is copied unchanged. Every other
   * column is parsed as a double and converted, so a non-numeric value throws
   * NumberFormatException.
   */
  List<Map<String, String>> calculateCNThresholds(List<Map<String, String>> lrThresholds)
  {
    ArrayList<Map<String, String>> result = new ArrayList<>(lrThresholds.size());
    for(Map<String, String> chromThresholds : lrThresholds)
      {
        Map<String, String> resultMap = new HashMap<>(2 * chromThresholds.keySet().size());
        String chr = chromThresholds.get("Chromosome");
        for(String name : chromThresholds.keySet())
          {
            if(name.equalsIgnoreCase("Chromosome"))
              {
                resultMap.put(name, chromThresholds.get(name));
              }
            else
              {
                double ploidyFactor;
                if(isAutosome(chr))
                  {
                    ploidyFactor = 2.0;
                  }
                else
                  {
                    // On chrX and chrY, only the column named exactly "PAR Region" gets the PAR
                    // ploidy; every other column uses the non-PAR rule.
                    ploidyFactor = nonAutosomePloidyFactor(chr, name.equals("PAR Region"));
                  }
                double value = Double.parseDouble(chromThresholds.get(name));
                resultMap.put(name, Double.toString(lrToCn(value, ploidyFactor)));
              }
          }
        result.add(resultMap);
      }
    return result;
  }
}
