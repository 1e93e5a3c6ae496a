/*
 * Holds one sample's drill-down data: genome-wide calls, segments, probes, SNP values, SNP
 * segments, zygosity calls, thresholds and a header, plus plot data built from the probes and
 * SNPs. When the filter options turn CNV filtering on, the constructor removes calls that fall
 * inside the organism's CNV coverage regions, for both copy-number and zygosity calls. An
 * IOException from building the plot data is rethrown as CompletionException. A calls table model
 * can be attached afterwards.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import java.awt.Color;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.CNVUtil;
import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.options.FilterOptions;
import legacy.bd.util.CompletionException;

/**
 * Holds the drill-down data for a single sample.
 */
public class SingleSampleDrillDownModel {
    public static final Color LIGHT_BLUE = new Color(64, 64, 255);
    public static final Color VERY_LIGHT_BLUE = new Color(128, 128, 255);

    public final Organism organism;
    public final Sample sample;

    /** The genome-wide calls for the sample. */
    public final ValuedGenome<Integer> calls;

    /** The genome-wide probes for the sample. */
    public final ValuedGenome<ChannelVal> probes;

    /** The genome-wide segments for the sample. */
    public final ValuedGenome<Double> segments;

    /** The genome-wide SNPs for the sample. */
    public final ValuedGenome<ChannelVal> snps;

    /** The SNP segments for the sample. */
    public final ValuedGenome<Double> snpSegments;

    /** The zygosity calls. */
    public final ValuedGenome<Integer> snpCalls;

    public final List<Map<String, String>> callThresholds;
    public final Map<String, String> zygosityThresholds;

    public final String sampleName;
    public final String header;

    public final SamplePlotData plotData;

    /**
     * Stays null until setCallsTableModel is called.
     */
    private SampleCallModel callsTableModel;
    private FilterOptions filterOptions;


    public SingleSampleDrillDownModel(Sample sample,
                                      Organism sorganism,
                                      ValuedGenome<Integer> scalls,
                                      ValuedGenome<Double> ssegments,
                                      ValuedGenome<ChannelVal> sprobes,
                                      ValuedGenome<ChannelVal> ssnps,
                                      ValuedGenome<Double> ssnpSegments,
                                      ValuedGenome<Integer> ssnpCalls,
                                      List<Map<String, String>> callThresh,
                                      Map<String, String> zygThresh,
                                      String sHeader,
                                      FilterOptions filterOptions) {
        this.sample = sample;
        this.filterOptions = filterOptions;

        sampleName = sample.name();
        organism = sorganism;
        // filterOptions must not be null, because adjustForCNVs reads its CNV flag before anything
        // else.
        calls = adjustForCNVs(scalls, filterOptions);
        segments = ssegments;
        probes = sprobes;
        snps = ssnps;
        snpSegments = ssnpSegments;
        // Zygosity calls are optional: null is kept as null, and otherwise they go through the
        // same CNV filter as the copy-number calls.
        snpCalls = ssnpCalls == null ? null : adjustForCNVs(ssnpCalls, filterOptions);
        callThresholds = callThresh;
        zygosityThresholds = zygThresh;
        header = sHeader;
        try {
            plotData = new SamplePlotData(organism, probes, snps);
        } catch (IOException exc) {
            throw new CompletionException(exc);
        }
    }

    /**
     * Drops the calls that lie entirely within CNV coverage regions, when CNV filtering is on.
     */
    private ValuedGenome<Integer> adjustForCNVs(ValuedGenome<Integer> scalls, FilterOptions filterOptions) {
        if (!filterOptions.getFilterCNVs()) {
            return scalls;
        }
        // If the organism has no CNV data, the calls are returned unchanged even when filtering is
        // on.
        ValuedGenome<String> cnvs = organism.cnvs();
        if (cnvs == null) {
            return scalls;
        }
        ValuedRegionListBuilder<Integer> result = ValuedRegionLists.create(organism);

        // Handles each chromosome as a merge of two lists, calls and coverage regions, so both are
        // expected to be in ascending order of position.
        for (Integer chr : scalls.availableChromosomes()) {
            ValuedRegionList<Integer> vrList = scalls.get(chr);
            ValuedRegionList<String> currCnvs = cnvs.get(chr);
            List<ChromosomeRegion> covRegs =
                    CNVUtil.buildCoverageRegions(currCnvs);

            // Index of the next call still to be decided. It only moves forward, so each call is
            // either copied or skipped exactly once.
            int ind = 0;
            for (int cind = 0; cind < covRegs.size() && ind < vrList.size(); cind++) {
                ChromosomeRegion covReg = covRegs.get(cind);
                // Copies the calls that start before this coverage region; a call that starts
                // before it but overlaps it is kept.
                while (ind < vrList.size()
                        && vrList.get(ind).start() < covReg.start()) {
                    result.add(vrList.get(ind++));
                }

                // Skips the calls that end at or before the region's end. Example: with region
                // [100,200], the call [120,180] is dropped, while [150,250] stops the loop and is
                // weighed against the next region.
                while (ind < vrList.size()
                        && vrList.get(ind).end() <= covReg.end()) {
                    ind++;
                }
            }

            // Calls after the last coverage region, or all calls when the chromosome has no
            // coverage regions, are kept.
            while (ind < vrList.size()) {
                result.add(vrList.get(ind++));
            }
        }

        return new ValuedGenome<Integer>(result.extract());
    }


    public double[] extractProbeDoubleValues(String chromName) {
        return extractDoubleValues(probes.get(chromName));
    }

    public double[] extractSnpDoubleValues(String chromName) {
        return extractDoubleValues(snps.get(chromName));
    }


    /**
     * Copies the val field of each ChannelVal, in list order, into a new array of the same length;
     * an empty list gives an empty array.
     */
    public static double[] extractDoubleValues(ValuedRegionList<ChannelVal> vals) {
        double[] result = new double[vals.size()];
        for (int i = 0; i < vals.size(); i++) {
            result[i] = vals.get(i).getValue().val;
        }
        return result;
    }


    public boolean hasZygosity() {
        // Checks for SNP values, not SNP calls; hasZygosityCalls below tests the calls.
        return snps != null && snps.allRegions().size() > 0;
    }

    public boolean hasZygosityCalls() {
        return snpCalls != null && !snpCalls.allRegions().isEmpty();
    }

    public SampleCallModel getCallsTableModel() {
        return callsTableModel;
    }

    public void setCallsTableModel(SampleCallModel scm) {
        this.callsTableModel = scm;
    }

    public FilterOptions getFilterOptions() {
        return filterOptions;
    }
}
