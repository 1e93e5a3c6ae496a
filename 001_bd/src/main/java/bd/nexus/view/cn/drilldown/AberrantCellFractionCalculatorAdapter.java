package bd.nexus.view.cn.drilldown;

import bd.domainentities.core.Sample;
import bd.nexus.datatype.FileProcessingTypes;
import bd.nexus.operations.AberrantCellFractionCalculator;
import bd.nexus.operations.CnFractionUtil;
import bd.nexus.operations.ControlPloidy;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.DoubleRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;

import scala.Option;

public class AberrantCellFractionCalculatorAdapter extends AberrantCellFractionCalculator
{
   /**
    * Probe-level values per chromosome; may be null, in which case the extract helpers return
    * empty arrays.
    */
   private SamplePlotData.GenomeValues probeValues;

   private SamplePlotData.GenomeValues snpValues;

   /**
    * True only when SNP data is present and non-empty; a null reference and a zero count are
    * treated alike.
    */
   protected boolean hasSnpValues()
   {
      return snpValues != null && snpValues.cnt() > 0;
   }


   protected boolean hasProbeValues()
   {
      return probeValues != null && probeValues.cnt() != 0;
   }

   /**
    * Private so that instances come from createInstance, which derives gamma, control ploidy and
    * the BAF flag from the file type.
    */
   private AberrantCellFractionCalculatorAdapter(OrganismInfo organism,
                                 Option<Gender> genderOption,
                                 Option<Gender> controlGenderOption,
                                 double gamma,
                                 ControlPloidy controlPloidy,
                                 boolean shouldIgnoreBaf,
                                 SamplePlotData.GenomeValues probeValues,
                                 SamplePlotData.GenomeValues snpValues,
                                 ValuedGenome<Double> bafSegments,
                                 ValuedGenome<Integer> cnCalls)
   {
      super(organism, genderOption, controlGenderOption, gamma, controlPloidy, shouldIgnoreBaf, bafSegments, cnCalls);
      this.probeValues = probeValues;
      this.snpValues = snpValues;
   }

   /**
    * Convenience function to extract probe midpoints from a GenomeValues object.
    *
    * @param probeValues  The GenomeValues object to extract midpoints from. Can be null.
    * @param organismInfo  The organism info to find chromosome index.
    * @param chr  The chromosome name.
    * @return  The array with positions, or an empty array if {@code probeValues} is null.
    */
   public static int[] extractProbeMidpointsInt(SamplePlotData.GenomeValues probeValues, final OrganismInfo organismInfo, String chr)
   {
      if (probeValues != null)
      {
         IntBuffer midpoints = probeValues.getMidpoints(organismInfo.getChromosomeIndex(chr));
         // Sized from the buffer limit and read with absolute get, so the buffer position is
         // neither used nor moved.
         int[] result = new int[midpoints.limit()];
         for (int i = 0; i < midpoints.limit(); i++)
         {
            result[i] = midpoints.get(i);
         }
         return result;
      }
      else
      {
         return new int[0];
      }
   }

   /**
    * Converts the probe values in the given GenomeValues object to a primitive double array.
    *
    * @param probeValues The GenomeValues object to extract probe values from. Can be null.
    * @param organismInfo The organism info to find the chromosome index.
    * @param chr The chromosome name.
    * @return The array containing the probe values, or an empty array if the probeValues parameter is null.
    */
   public static double[] extractProbeValuesDouble(SamplePlotData.GenomeValues probeValues, final OrganismInfo organismInfo, String chr)
   {
      if (probeValues != null)
      {
         FloatBuffer values = probeValues.getValues(organismInfo.getChromosomeIndex(chr));
         double[] result = new double[values.limit()];
         for (int i = 0; i < values.limit(); i++)
         {
            // Widening float to double is exact, so no precision is lost here.
            result[i] = (double) values.get(i);
         }
         return result;
      }
      else
      {
         return new double[0];
      }
   }

   /**
    * Instance shortcut that uses this adapter's probe values and organism.
    */
   public int[] extractProbeMidpointsInt(String chr)
   {
      return extractProbeMidpointsInt(probeValues, organismInfo, chr);
   }

   public double[] extractProbeValuesDouble(String chr)
   {
      return extractProbeValuesDouble(probeValues, organismInfo, chr);
   }

   /**
    * Creates an instance of AberrantCellFractionCalculatorAdapter with the given parameters.
    *
    * @param sample The sample.
    * @param organismInfo The organism information.
    * @param probeValues The GenomeValues containing probe values.
    * @param snpValues The GenomeValues containing SNP values.
    * @param bafSegments The valued genome of BAF segments.
    * @param cnCalls The valued genome of CN calls.
    * @param fileType The file type.
    * @return An instance of AberrantCellFractionCalculatorAdapter.
    */
   public static AberrantCellFractionCalculatorAdapter createInstance(
         Sample sample,
         final OrganismInfo organismInfo,
         final SamplePlotData.GenomeValues probeValues,
         final SamplePlotData.GenomeValues snpValues,
         final ValuedGenome<Double> bafSegments,
         ValuedGenome<Integer> cnCalls,
         String fileType)
   {
      // All three platform-dependent settings come from the same file type string, so they stay
      // consistent with each other.
      double gamma = FileProcessingTypes.gammaForPlatform(fileType);
      ControlPloidy controlPloidy = ControlPloidy.fromFileType(fileType);
      boolean shouldIgnoreBaf = AberrantCellFractionCalculator.shouldIgnoreBaf(fileType);

      AberrantCellFractionCalculatorAdapter instance = new AberrantCellFractionCalculatorAdapter(organismInfo, sample.gender(), sample.controlGender(), gamma, controlPloidy, shouldIgnoreBaf, probeValues, snpValues, bafSegments, cnCalls);

      return instance;
   }


   /**
    * Calculates the aberrant cell fraction of all calls in the given valued genome.
    * This method iterates over each chromosome in the given genome and each call for that chromosome,
    * and calculates the fraction of aberrant cells for each call using the probe midpoints and values.
    * The calculated fractions are stored in a new valued genome and returned.
    *
    * @param cnCalls The valued genome containing the copy number calls.
    * @return A valued genome containing the aberrant cell fractions.
    */
   public ValuedGenome<Double> makeAllCn(ValuedGenome<Integer> cnCalls)
   {
      Map<Integer, ValuedRegionList<Double>> resultMap = new HashMap<>();
      if (cnCalls != null)
      {
         for (Map.Entry<Integer, ValuedRegionList<Integer>> entry : cnCalls.getChromToRegion())
         {
            int chrInt = entry.getKey();
            String chrStr = organismInfo.getChromosomeByNumber(chrInt);
            ValuedRegionList<Integer> cnChrCalls = entry.getValue();
            ValuedRegionListBuilder<Double> vrBuilder = new DefaultValuedRegionListBuilder(organismInfo, cnChrCalls.size());
            // Midpoints and values are fetched once per chromosome and reused for every call on
            // it; they are expected to run in parallel by index.
            int[] mids = extractProbeMidpointsInt(chrStr);
            double[] vals = extractProbeValuesDouble(chrStr);
            for (ValuedRegion<Integer>  cnVr: cnChrCalls)
            {
               Double abVal = calculateCNEventFraction(cnVr.getRegion(), cnVr.getValue(), mids, vals);
               vrBuilder.add(new DoubleRegion(cnVr.getRegion(), abVal));
            }
            resultMap.put(chrInt, vrBuilder.extract());
         }
      }
      // A null cnCalls yields an empty genome rather than null.
      return new ValuedGenome(organismInfo, resultMap).asMutable();
   }
   /**
    * Calculates the aberrant cell fraction of all SNP calls in the given valued genome.
    * This method iterates over each chromosome in the given genome and each call for that chromosome,
    * and calculates the SNP event fraction for each call.
    * The calculated fractions are stored in a new valued genome and returned.
    *
    * @param snpCalls The valued genome containing the SNP calls.
    * @return A valued genome containing the aberrant cell fractions.
    */
   public ValuedGenome<Double> makeAllSnp(ValuedGenome<Integer> snpCalls)
   {
      Map<Integer, ValuedRegionList<Double>> resultMap = new HashMap<>();
      if (snpCalls != null)
      {
         for (Map.Entry<Integer, ValuedRegionList<Integer>> entry : snpCalls.getChromToRegion())
         {
            int chrInt = entry.getKey();
            // The return value is discarded; the call is kept as in the CN variant but its result
            // is not used here.
            organismInfo.getChromosomeByNumber(chrInt);
            ValuedRegionList<Integer> snpChrCalls = entry.getValue();
            ValuedRegionListBuilder<Double> vrBuilder = new DefaultValuedRegionListBuilder(organismInfo, snpChrCalls.size());
            for (ValuedRegion<Integer>  snpVr: snpChrCalls)
            {
               // SNP fractions depend only on the region and call value, not on probe data.
               double abVal = calculateSnpEventFraction(snpVr.getRegion(), snpVr.getValue());
               vrBuilder.add(new DoubleRegion(snpVr.getRegion(), abVal ));
            }
            resultMap.put(chrInt, vrBuilder.extract());
         }
      }
      return new ValuedGenome(organismInfo, resultMap).asMutable();
   }
   /**
    * Returns the copy number for the given call details.
    * If the call type is not CN (copy number), returns null.
    * Otherwise, calculates the fractional copy number using the given parameters and returns the result.
    *
    * @param details The call details containing the call type and other details.
    * @return The copy number, or null if the call type is not CN.
    */
   public Double getCopyNumber(CallDetails details)
   {
      // Only CN calls have a copy number; any other call type returns null, so callers must handle
      // a null result.
      if (details.callType != CallDetails.CallType.CN)
         return null;
      ChromosomeRegion region = details.region;
      //call copy number calculator
      return CnFractionUtil.calcFractionalCopyNumber(organismInfo, controlPloidy, controlGender, details.medianProbeValue, region.chromosome(), region.start(), region.end(), gamma);
   }
}
