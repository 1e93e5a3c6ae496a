/*
 * Scores how closely one sample's copy-number calls and SNP values match an aggregate profile.
 * Each vector wrapper turns a region list into per-feature values and arm-relative lengths.
 * computeEuclideanTerms weights each squared difference by length and magnitude, and
 * euclideanDistance pools the CN and SNP sums into one weighted root-mean-square distance, which
 * computeSimilarity subtracts from 1. Sample and profile vectors are read at the same feature
 * index, so they must list the same regions in the same order.
 */
package bd.nexus.view.profileview;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.util.Pair;

public class ProfileSimilarityCalculator
{
	private static final double EPSILON = 0.01;
	/**
	 * Identical vectors give 1.0. The result can fall below 0, since a CN difference of 2 (call 1
	 * against frequency -1) adds 4 per unit of weight.
	 */
	static double computeSimilarity(SampleVector cnSampleFv, CnProfileVector cnProfileFv, SampleVector snpSampleFv, SnpProfileVector snpProfileFv)
	{
		return 1.0- euclideanDistance(cnSampleFv, cnProfileFv, snpSampleFv, snpProfileFv);
	}

	private static double euclideanDistance(FeatureVector cnSampleFv, FeatureVector cnProfileFv, FeatureVector snpSampleFv, FeatureVector snpProfileFv)
	{
		Pair<Double, Double> cnTerms = computeEuclideanTerms(cnSampleFv, cnProfileFv, EPSILON);
		// The SNP terms get epsilon only when the CN sample has no features, so the SNP weights
		// stay above zero even when every value is zero. If both vectors are empty the quotient is
		// 0/0 and the result is NaN.
		Pair<Double, Double> snpTerms = computeEuclideanTerms(snpSampleFv, snpProfileFv, (cnSampleFv.getSize() == 0) ? EPSILON : 0.0);

		return Math.sqrt((cnTerms.first + snpTerms.first) / (cnTerms.second + snpTerms.second));
	}

	private static Pair<Double, Double> computeEuclideanTerms(FeatureVector sampleFv, FeatureVector profileFv, double epsilon)
	{
		double numeratorSum = 0.0;
		double denominatorSum = 0.0;

		for( int feat = 0; feat < sampleFv.getSize(); feat++ )
		{
			double lengthFactor = sampleFv.getFeatureLength(feat);

			double s = sampleFv.getFeatureValue(feat);
			double v = profileFv.getFeatureValue(feat);

			// The weight uses the original profile value, before the square root below. Example:
			// length factor 0.2, s = 1, v = 0.5 and epsilon 0.01 give weight 0.2 × 1.51 = 0.302,
			// which adds 0.302 × 0.25 = 0.0755 to the numerator.
			double freqFactor = Math.abs(s) + Math.abs(v) + epsilon;

			// Apply a signed square root to the profile value if the sample value is zero
			if (s == 0.0)
			{
				double vSign = ( v > 0.0 ? 1.0 : -1.0 );
				v = vSign * Math.sqrt(Math.abs(v));
			}

			double weight = lengthFactor * freqFactor;

			numeratorSum += weight * (s - v) * (s - v);
			denominatorSum += weight;
		}

		return new Pair<>(numeratorSum, denominatorSum);
	}

	private static abstract class FeatureVector
	{
		OrganismInfo organism;
		FeatureVector(OrganismInfo organism)
		{
			this.organism = organism;
		}

		abstract double getFeatureValue(int feature);
		abstract ChromosomeRegion getRegion(int feature);
		abstract int getSize();

		/**
		 * Returns the region length as a fraction of the chromosome arm it starts on. With a
		 * centromere at 50,000,000, a region starting at 10,000,000 with length 5,000,000 gives
		 * 0.1. A NaN centromere makes the whole chromosome one arm.
		 */
		double getFeatureLength(int feature)
		{
			ChromosomeRegion reg = getRegion(feature);
			ChromosomeInfo chrInfo = organism.chromosomes()[reg.chromosome()];

			double centromere = chrInfo.centromereLocation();
			double armEnd = Double.isNaN(centromere) ? chrInfo.maxEnd : centromere;

			if( reg.start() < armEnd )
				return reg.length() / armEnd;
			else
				return reg.length() / (chrInfo.maxEnd - armEnd);
		}
	}

	static class SampleVector extends FeatureVector
	{
		ValuedRegionList<Integer> calls;

		SampleVector(ValuedRegionList<Integer> calls, OrganismInfo organism)
		{
			super(organism);
			this.calls = calls;
		}

		@Override
		public double getFeatureValue(int feature)
		{
			if( calls.get(feature).getValue() < 0)
				return -1.0;
			else if( calls.get(feature).getValue() > 0)
				return 1.0;
			else
				return 0.0;
		}

		@Override
		public ChromosomeRegion getRegion(int feature)
		{
			return calls.get(feature).getRegion();
		}

		@Override
		public int getSize()
		{
			return calls.size();
		}
	}

	static class CnProfileVector extends FeatureVector
	{
		ValuedRegionList<Integer> ups;
		ValuedRegionList<Integer> downs;
		int totalSamples;

		CnProfileVector(ValuedRegionList<Integer> ups, ValuedRegionList<Integer> downs, int totalSamples, OrganismInfo organism)
		{
			super(organism);
			this.ups = ups;
			this.downs = downs;
			this.totalSamples = totalSamples;
		}

		@Override
		public double getFeatureValue(int feature)
		{
			double lossFreq = (float) downs.get(feature).getValue() / totalSamples;
			double gainFreq = (float) ups.get(feature).getValue() / totalSamples;

			return gainFreq - lossFreq;
		}

		@Override
		public ChromosomeRegion getRegion(int feature)
		{
			return ups.get(feature).getRegion();
		}

		@Override
		public int getSize()
		{
			return ups.size();
		}
	}

	static class SnpProfileVector extends FeatureVector
	{
		ValuedRegionList<Integer> aohs;
		int totalSamples;

		SnpProfileVector(ValuedRegionList<Integer> aohs, int totalSamples, OrganismInfo organism)
		{
			super(organism);
			this.aohs = aohs;
			this.totalSamples = totalSamples;
		}

		@Override
		public double getFeatureValue(int feature)
		{
			return (float) aohs.get(feature).getValue() / totalSamples;
		}

		@Override
		public ChromosomeRegion getRegion(int feature)
		{
			return aohs.get(feature).getRegion();
		}

		@Override
		public int getSize()
		{
			return aohs.size();
		}
	}
}
