/*
 * Scores each called region of a sample by how unlikely the mean of its probe values is under
 * zero-mean Gaussian noise. computeVariance estimates the noise level from every chromosome by
 * subtracting a 25-probe moving average from each value and averaging the squared residuals.
 * callPValues finds the probes each call covers, forms a z-score of their mean using that variance
 * divided by the probe count, and takes a one-sided normal tail in the call's direction. That tail
 * is multiplied by the number of same-sized windows the genome allows and capped at 1.
 */
package bd.nexus.view.cn.drilldown;

import cern.jet.stat.Probability;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.util.Array;
import legacy.bd.util.IntList;
import legacy.bd.util.Misc;
import legacy.bd.util.Pair;

public class BasicGaussianPValuer {
    public String name() { return "Zero based Gaussian"; }

    public double[] callPValues(ValuedGenome<Integer> calls,
                    SamplePlotData.GenomeValues probes) {
        double variance = computeVariance(probes);
        double stdev = Math.sqrt(variance);

        ValuedRegionList<Integer> callRegions = calls.allRegions();

        double[] callPValues = new double[callRegions.size()];

        // entries scans each call's chromosome from probe index 0, so calls need not arrive in
        // sorted order.
        VRSequentialAccessor acc = new VRSequentialAccessor(probes);

        // these all need to be computed first
        int[] chromSizes = new int[probes.getChrCount()];
        for (int i = 0; i < chromSizes.length; ++i) {
            chromSizes[i] = probes.getSize(i);
        }

        for (int i = 0; i < callRegions.size(); i++) {
            ValuedRegion<Integer> call = callRegions.get(i);
            Pair<Integer, Integer> rs = acc.entries(call.getRegion());
            // Calls that cover no probe fail this test and keep the array's default value.
            if (rs.first >= 0 && rs.second >= rs.first) {
              // Counts probes including non-finite ones; this size drives the test count, while
              // the mean uses only finite values.
              int unstrippedSize = rs.second - rs.first + 1;

              double[] entries = extractFiniteVals(probes, call.chromosome(), rs.first, rs.second + 1);
              double mean = Array.mean(entries);

              // A non-finite mean yields a p-value of 1.
              if (!Misc.isFinite(mean)) {
                  callPValues[i] = 1.0;
              } else {
                  // This is the standard error of the mean; for example, a variance of 0.04 over
                  // 16 probes gives 0.05, so a mean of 0.15 scores z = 3.
                  double mstdev = Math.sqrt(variance / entries.length);
                  double zscore = mean / mstdev;
                  // Probability.normal is the standard normal CDF. For a positive call value it is
                  // evaluated at -z, which gives the upper tail; with z = 3 that is about 0.00135.
                  double sign = call.getValue() > 0 ? -1.0 : 1.0;

                  // count the number of these we've done, estimate a total
                  double tests = 0.0;
                  // Counts every placement of an n-probe window on chromosomes with more than n
                  // probes. For example, chromosomes of 100 and 50 probes with n = 10 give 91 + 41
                  // = 132 tests, so the p-value is min(1, 132 * 0.00135) ≈ 0.18.
                  for (int j = 0; j < chromSizes.length; ++j) {
                    if (chromSizes[j] > unstrippedSize) {
                      tests += (double)(1 + (chromSizes[j]- unstrippedSize));
                    }
                  }

                  callPValues[i] = Math.min(1.0, tests * Probability.normal(sign*zscore));
            }
            }
        }

        return callPValues;
    }

    private static class VRSequentialAccessor {
        int current = 0;

        SamplePlotData.GenomeValues values;

        public VRSequentialAccessor(SamplePlotData.GenomeValues vals) { values = vals; current = 0; }

        /**
         * Returns the first probe index whose start is at or after the region start, and the last
         * index whose end is at or before the region end. Scanning stops at the first probe ending
         * past the region. For example, probes 0-10, 10-20 and 20-30 with region 5-25 give (1, 1).
         * If no probe starts at or after the region start, the result is (-1, -1).
         */
        public Pair<Integer, Integer> entries(ChromosomeRegion reg) {
            int chr = reg.chromosome();

            int pstart = -1;
            int pend = -1;

            int end = -1;
            for (int i = 0; i < values.getSize(chr); ++i) {
                if (pstart < 0) {
                    int start = values.getStart(chr, i);
                    if (start >= reg.start()) {
                        pstart = i;
                    }
                }

                if (pstart >= 0 && pend < 0) {
                    int x = values.getEnd(chr, i);
                    if (x > reg.end()) {
                        pend = end;
                        break;
                    } else end = i;
                }

            }

            return Pair.create(pstart, pend < 0 ? end : pend);
        }
    }

    private double computeVariance(SamplePlotData.GenomeValues probes) {
        double total = 0.0;
        double count = 0.0;

        for (int i = 0; i < probes.getChrCount(); ++i) {
            if (probes.getSize(i) > 0) {
                double[] ds = extractFiniteVals(probes, i, 0, probes.getSize(i));
                // Only positions with a full 25-value window get a residual, but count adds every
                // finite value of the chromosome.
                double[] err = centeredDiffs(ds, 25);
                total += sumOfSquares(err);
                count += ds.length;
            }
        }

        // If no chromosome has probes, this is 0/0 and gives NaN.
        return total / count;
    }

    private static double[] extractFiniteVals(SamplePlotData.GenomeValues probes, int chr, int start, int end) {
        // Reads the half-open range [start, end) and then drops non-finite values, so the result
        // can be shorter than end - start.
        double[] result = new double[end - start];
        for (int i = start; i < end; ++i) {
            result[i - start] = probes.getValue(chr, i);
        }

        return Array.finiteValues(result);
    }

    // sum of a[i]^2 over i
    public static double sumOfSquares(double[] values) {
        double total = 0.0;
        for (double v : values) {
            total += v * v;
        }

        return total;
    }

    /**
     * Each result is the value at a window's centre minus that window's mean, and a running sum
     * slides the window one step at a time. For example, 5 values with window 3 give 3 results,
     * the first being vals[1] - (vals[0]+vals[1]+vals[2])/3. Fewer values than the window gives an
     * empty array.
     */
    public static double[] centeredDiffs(double[] vals, int window) {
        if (vals.length - window < 0) return new double[0];
        double[] result = new double[vals.length - window + 1];
        int offset = window / 2;

        double total = 0.0;
        for (int i = 0; i < window; ++i) {
            total += vals[i];
        }
        result[0] = vals[offset] - total / window;
        for (int i = 1; i < result.length; ++i) {
            int toRemove = i - 1;
            int toAdd = i + window - 1;
            total += vals[toAdd] - vals[toRemove];

            result[i] = vals[i + offset] - (total / window);
        }

        return result;
    }

    /**
     * Builds cumulative probe offsets with one more entry than there are chromosomes; for example,
     * sizes 3 and 5 give [0, 3, 8].
     */
    private IntList chromBoundaries(SamplePlotData.GenomeValues probes) {
        IntList boundaries = new IntList();
        int offset = 0;

        for (int i = 0; i < probes.getChrCount(); ++i) {
            boundaries.add(offset);
            offset += probes.getSize(i);
        }
        boundaries.add(offset);

        return boundaries;
    }
}
