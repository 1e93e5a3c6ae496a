package bd.nexus;

import bd.collections.genome.GenomeData;
import bd.collections.genome.GenomeDataBuilder;
import bd.collections.primitive.IntFormat;
import bd.collections.primitive.TypeFormat;
import bd.collections.tbl.ArrayTuple;
import bd.collections.tbl.Header;
import bd.collections.tbl.SingletonTuple;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.HRDData;
import bd.nexus.operations.hrd.HrdConfig;
import bd.nexus.operations.hrd.HrdProcessingParameters;
import bd.nexus.operations.hrd.HrdRegionsAndBreakpoints;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.SNPSegConstants;

import scala.Tuple2;
import scala.collection.JavaConverters;

/**
 * Computes a sample's HRD (genomic scar) scores from its events, again after the events were
 * edited, and stores them with the sample:
 * <ul>
 * <li>LOH: regions with loss of heterozygosity (AOH or isodisomy), gaps up to the LOH gap size
 * bridged, at least the LOH minimum size and not spanning the whole chromosome;</li>
 * <li>TAI: regions of allelic imbalance (AOH, allelic imbalance, isodisomy, copy number changes),
 * gaps up to the TAI gap size bridged, at least the TAI minimum size, reaching a telomere and not
 * crossing the centromere;</li>
 * <li>LST: breaks between adjacent copy number states within a chromosome arm, both at least the
 * LST minimum segment size, after dropping states shorter than the LST gap size;</li>
 * <li>%gLOH: the share of the autosomes with loss of heterozygosity.</li>
 * </ul>
 * Only autosomes count. A chromosome's ends are where its probes end (its bounds without probes).
 */
public class HrdProcessingAdapter {
    private static final Header REGION_HEADER = new Header(new String[]{"start", "end", "value"},
            new TypeFormat[]{new IntFormat(), new IntFormat(), new IntFormat()});
    private static final Header BREAKPOINT_HEADER = new Header(new String[]{"position"}, new TypeFormat[]{new IntFormat()});

    private final ValuedGenome<Double> probes;
    private final ValuedGenome<Double> snpProbes;
    private final OrganismInfo organism;
    private final HrdProcessingParameters parameters;

    /**
     * @param probes the copy number and the SNP (B-allele) probes
     */
    public HrdProcessingAdapter(Tuple2<ValuedGenome<Double>, ValuedGenome<Double>> probes, OrganismInfo organism,
                                HrdProcessingParameters parameters) {
        this.probes = probes._1();
        this.snpProbes = probes._2();
        this.organism = organism;
        this.parameters = parameters;
    }

    /**
     * Computes the scores from the calls, stores them with the sample's data and returns them.
     */
    public HrdRegionsAndBreakpoints recompute(ValuedGenome<Integer> cnCalls, ValuedGenome<Integer> snpCalls, DNASampleData dnaData) {
        HrdConfig config = parameters.getConfig();
        GenomeDataBuilder loh = new GenomeDataBuilder(REGION_HEADER);
        GenomeDataBuilder tai = new GenomeDataBuilder(REGION_HEADER);
        GenomeDataBuilder lst = new GenomeDataBuilder(BREAKPOINT_HEADER);
        int lohScore = 0;
        int taiScore = 0;
        int lstScore = 0;
        // Sums every merged LOH region for %gLOH, short and whole-chromosome ones included, though
        // those do not score.
        double lohLength = 0;

        ChromosomeInfo[] chromosomes = organism.chromosomes();
        for (int c = 0; c < chromosomes.length; c++) {
            ChromosomeInfo info = chromosomes[c];
            if (!info.isAutosome()) {
                continue;
            }
            // Telomere tests measure against where the probes end, not against the chromosome's
            // bounds.
            double[] ends = probeEnds(c, info);
            double lo = ends[0];
            double hi = ends[1];
            double centromere = info.centromereLocation();

            // Only SNP calls can show loss of heterozygosity. CN calls are not used here.
            List<double[]> lohRegions = merge(regions(snpCalls, c, true), config.getLohMaxGapSize());
            for (double[] r : lohRegions) {
                // Ends are inclusive: a region at 100-199 is 100 bases long.
                lohLength += r[1] - r[0] + 1;
                // The gap size counts as slack at each end, so LOH up to one gap short of either
                // probe end still counts as the whole chromosome.
                boolean wholeChromosome = r[0] <= lo + config.getLohMaxGapSize() && r[1] >= hi - config.getLohMaxGapSize();
                if (r[1] - r[0] + 1 >= config.getLohMinEventSize() && !wholeChromosome) {
                    lohScore++;
                    loh.add(info.name, new ArrayTuple((int) r[0], (int) r[1], 1));
                }
            }

            List<double[]> imbalance = regions(snpCalls, c, false);
            // SNP and CN calls are merged together, so an imbalance both of them call counts once.
            imbalance.addAll(regions(cnCalls, c, false));
            for (double[] r : merge(imbalance, config.getTaiMaxGapSize())) {
                int gap = config.getTaiMaxGapSize();
                boolean atStart = r[0] <= lo + gap;
                boolean atEnd = r[1] >= hi - gap;
                boolean crossesCentromere = !Double.isNaN(centromere) && r[0] < centromere && r[1] > centromere;
                // atStart != atEnd keeps regions that reach exactly one telomere. A region
                // reaching both spans the chromosome.
                if (r[1] - r[0] + 1 >= config.getTaiMinEventSize() && (atStart != atEnd) && !crossesCentromere) {
                    taiScore++;
                    tai.add(info.name, new ArrayTuple((int) r[0], (int) r[1], 1));
                }
            }

            List<double[]> arms = new ArrayList<>();
            // Without a centromere inside the probed range, the whole range is one arm.
            if (Double.isNaN(centromere) || centromere <= lo || centromere >= hi) {
                arms.add(new double[]{lo, hi});
            } else {
                // The short arm of an acrocentric chromosome is skipped.
                if (!info.isAcrocentric()) {
                    // floor and ceil keep the centromere position from being counted in both arms.
                    arms.add(new double[]{lo, Math.floor(centromere)});
                }
                arms.add(new double[]{Math.ceil(centromere), hi});
            }
            for (double[] arm : arms) {
                for (int position : lstBreakpoints(cnCalls, c, arm[0], arm[1], config)) {
                    lstScore++;
                    lst.add(info.name, new SingletonTuple(position));
                }
            }
        }

        // Example: 300 Mb of merged LOH on 3,000 Mb of autosomes gives 10.0.
        double percentGLOH = 100.0 * lohLength / organism.autosomeSize();
        GenomeData lohCalls = loh.extract();
        GenomeData taiCalls = tai.extract();
        GenomeData lstBreakpoints = lst.extract();

        // The sizes are stored with the scores so that the stored scores can be traced to what
        // produced them.
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put(HrdConfig.LST_MIN_SEGMENT_SIZE, Integer.toString(config.getLstMinSegmentSize()));
        settings.put(HrdConfig.LST_MAX_GAP_SIZE, Integer.toString(config.getLstMaxGapSize()));
        settings.put(HrdConfig.LOH_MIN_EVENT_SIZE, Integer.toString(config.getLohMinEventSize()));
        settings.put(HrdConfig.LOH_MAX_GAP_SIZE, Integer.toString(config.getLohMaxGapSize()));
        settings.put(HrdConfig.TAI_MIN_EVENT_SIZE, Integer.toString(config.getTaiMinEventSize()));
        settings.put(HrdConfig.TAI_MAX_GAP_SIZE, Integer.toString(config.getTaiMaxGapSize()));
        dnaData.hrdData().store(JavaConverters.mapAsScalaMapConverter(settings).asScala(), percentGLOH,
                new HRDData.RegionsData(lohScore, lohCalls), new HRDData.RegionsData(taiScore, taiCalls),
                new HRDData.BreakpointsData(lstScore, lstBreakpoints));

        return new HrdRegionsAndBreakpoints(organism.chromosomeNames(), lohCalls, taiCalls, lstBreakpoints,
                lohScore, taiScore, lstScore, percentGLOH, parameters);
    }

    /** First and last probe position on the chromosome; its bounds when it has no probes. */
    private double[] probeEnds(int chrom, ChromosomeInfo info) {
        // Start at the infinities so that any probe replaces them. lo stays above hi only when the
        // chromosome has no probes.
        double lo = Double.POSITIVE_INFINITY;
        double hi = Double.NEGATIVE_INFINITY;
        // A missing genome is skipped, so CN or SNP probes alone still set the ends.
        for (ValuedGenome<Double> vg : new ValuedGenome[]{probes, snpProbes}) {
            if (vg != null) {
                for (ValuedRegion<Double> p : vg.get(chrom)) {
                    lo = Math.min(lo, p.start());
                    hi = Math.max(hi, p.end());
                }
            }
        }
        return lo <= hi ? new double[]{lo, hi} : new double[]{info.minStart, info.maxEnd};
    }

    /**
     * The call regions of the chromosome: with lohOnly those of loss of heterozygosity (AOH,
     * isodisomy), else every call but heterodisomy (which keeps both alleles' balance).
     */
    private static List<double[]> regions(ValuedGenome<Integer> calls, int chrom, boolean lohOnly) {
        List<double[]> result = new ArrayList<>();
        if (calls == null) {
            return result;
        }
        for (ValuedRegion<Integer> r : calls.get(chrom)) {
            int v = r.getValue();
            boolean loh = v == SNPSegConstants.AOH || SNPSegConstants.isIsoUpd(v);
            // A value of 0 means no call and is never kept.
            boolean keep = lohOnly ? loh : v != 0 && !SNPSegConstants.isHUpd(v);
            if (keep) {
                result.add(new double[]{r.start(), r.end()});
            }
        }
        return result;
    }

    /** The regions sorted and joined where they overlap or are at most maxGap apart. */
    private static List<double[]> merge(List<double[]> regions, double maxGap) {
        // Sorts the caller's list in place. Both callers pass lists built for this call.
        regions.sort((a, b) -> Double.compare(a[0], b[0]));
        List<double[]> merged = new ArrayList<>();
        for (double[] r : regions) {
            double[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            // The gap counts the bases strictly between: regions at 100-199 and 200-299 have gap 0
            // and are joined even with maxGap 0.
            if (last != null && r[0] - last[1] - 1 <= maxGap) {
                // max, because an earlier region can reach past the end of a later one.
                last[1] = Math.max(last[1], r[1]);
            } else {
                // Copied, so extending a merged region never changes the input arrays.
                merged.add(new double[]{r[0], r[1]});
            }
        }
        return merged;
    }

    /**
     * The LST breakpoints of one arm: its copy number states (0 between calls), states shorter
     * than the gap size dropped and equal neighbours joined, then each change between two states
     * both at least the minimum segment size (at the middle of the change).
     */
    private static List<Integer> lstBreakpoints(ValuedGenome<Integer> cnCalls, int chrom, double armStart, double armEnd,
                                                HrdConfig config) {
        List<double[]> states = new ArrayList<>();
        double pos = armStart;
        if (cnCalls != null) {
            for (ValuedRegion<Integer> r : cnCalls.get(chrom)) {
                double s = Math.max(r.start(), armStart);
                double e = Math.min(r.end(), armEnd);
                // Skips calls outside the arm and calls that overlap a stretch already covered.
                // The calls are taken in genome order.
                if (e < s || s < pos) {
                    continue;
                }
                if (s > pos) {
                    // An uncalled stretch before the call becomes a state of copy number 0.
                    states.add(new double[]{pos, s - 1, 0});
                }
                states.add(new double[]{s, e, r.getValue()});
                pos = e + 1;
            }
        }
        if (pos <= armEnd) {
            states.add(new double[]{pos, armEnd, 0});
        }

        List<double[]> kept = new ArrayList<>();
        for (double[] s : states) {
            // Short states are dropped before joining, so a brief state between two equal states
            // does not split them. The gap size serves as the minimum length here.
            if (s[1] - s[0] + 1 < config.getLstMaxGapSize()) {
                continue;
            }
            double[] last = kept.isEmpty() ? null : kept.get(kept.size() - 1);
            if (last != null && last[2] == s[2]) {
                last[1] = s[1];
            } else {
                // Cloned, so extending it leaves the states list unchanged.
                kept.add(s.clone());
            }
        }

        List<Integer> result = new ArrayList<>();
        for (int i = 1; i < kept.size(); i++) {
            double[] left = kept.get(i - 1);
            double[] right = kept.get(i);
            if (left[1] - left[0] + 1 >= config.getLstMinSegmentSize() && right[1] - right[0] + 1 >= config.getLstMinSegmentSize()) {
                // The midpoint of the change: a left end of 1000 and a right start of 2001 give
                // 1500.5, which rounds to 1501. Dropped states between them widen the change.
                result.add((int) Math.round((left[1] + right[0]) / 2));
            }
        }
        return result;
    }
}
