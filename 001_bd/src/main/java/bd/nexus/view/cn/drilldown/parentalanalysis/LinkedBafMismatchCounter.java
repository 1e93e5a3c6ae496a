/*
 * Counts how often the BAF probes of a proband and a linked sample disagree, one chromosome and
 * region at a time. setChromosome must run before countRegion, because it caches the start, end
 * and value buffers that countRegion reads. For each region, the probes lying fully inside it are
 * classified by that sample's thresholds, sorted, and merged pairwise. The four counters grow
 * across all chromosomes and regions until the fraction and details methods read them.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.SamplePlotData;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Counts B-allele Frequency (BAF) mismatches between a proband and a linked sample.
 * <p/>
 * The caller selects a chromosome and then visits regions of it; for each region the
 * probes of both samples are matched by position, and position mismatches as well as
 * homozygosity mismatches at shared positions are counted.
 */
class LinkedBafMismatchCounter {

    private final SamplePlotData.GenomeValues probandBafValues;
    private final SamplePlotData.GenomeValues linkedBafValues;
    private final LinkedBafThresholds probandBafThresholds;
    private final LinkedBafThresholds linkedBafThresholds;

    // caching for current chromosome
    private IntBuffer probandStarts = null;
    private IntBuffer probandEnds = null;
    private FloatBuffer probandValues = null;

    private IntBuffer linkedStarts = null;
    private IntBuffer linkedEnds = null;
    private FloatBuffer linkedValues = null;

    /**
     * These totals add up over every countRegion call and are never reset, so a fresh comparison
     * needs a new counter.
     */
    private int nBafPositionMismatches = 0;
    private int nBafPositionsTested = 0;
    private int nHomozygousBafMismatches = 0;
    private int nHomozygousBafTested = 0;

    LinkedBafMismatchCounter(
            SamplePlotData.GenomeValues probandBafValues, SamplePlotData.GenomeValues linkedBafValues,
            LinkedBafThresholds probandBafThresholds, LinkedBafThresholds linkedBafThresholds) {
        this.probandBafValues = probandBafValues;
        this.linkedBafValues = linkedBafValues;
        this.probandBafThresholds = probandBafThresholds;
        this.linkedBafThresholds = linkedBafThresholds;
    }

    /**
     * This replaces all six cached buffers and must come before countRegion, since
     * findProbesInRegion reads these fields directly.
     */
    void setChromosome(int chromIndex) {
        probandStarts = probandBafValues.getStarts(chromIndex);
        probandEnds = probandBafValues.getEnds(chromIndex);
        probandValues = probandBafValues.getValues(chromIndex);

        linkedStarts = linkedBafValues.getStarts(chromIndex);
        linkedEnds = linkedBafValues.getEnds(chromIndex);
        linkedValues = linkedBafValues.getValues(chromIndex);
    }

    void countRegion(int regionStart, int regionEnd) {
        // Passing -1 means no size estimate, so the proband list starts at default capacity; the
        // proband count then sizes the linked list.
        ArrayList<LinkedBafProbe> probandProbes = findProbandProbesInRegion(regionStart, regionEnd, -1);
        ArrayList<LinkedBafProbe> linkedProbes = findLinkedProbesInRegion(regionStart, regionEnd, probandProbes.size());

        // empty regions will occur normally
        // both probe lists are sorted by start, then end, so they are walked in step
        int probandProbeIndex = 0;
        int linkedProbeIndex = 0;
        LinkedBafProbe probandProbe = probandProbes.isEmpty() ? null : probandProbes.get(0);
        LinkedBafProbe linkedProbe = linkedProbes.isEmpty() ? null : linkedProbes.get(0);

        // This is a two-pointer merge. Equal (start,end) probes pair up; otherwise the smaller
        // probe is unmatched and only its index advances. The loop stops once either list runs
        // out, so leftovers in the other list are not counted. Example: proband [(10,10),(20,20)]
        // and linked [(20,20)]: the first step has cmp<0, giving one position mismatch, and the
        // second step matches, so tested=2 and mismatches=1.
        while (probandProbe != null && linkedProbe != null) {
            int cmp = probandProbe.compareTo(linkedProbe);
            if (cmp == 0) {
                // homozygous counts are for positions where both samples are determined to be homozygous
                LinkedBafProbe.Homozygosity probandHomozygosity = probandProbe.getHomozygosity();
                LinkedBafProbe.Homozygosity linkedHomozygosity = linkedProbe.getHomozygosity();
                // A versus B counts as a mismatch and A versus A as a match. If either side is
                // NONE, the homozygous test is skipped, but the position is still counted as
                // tested below.
                if (probandHomozygosity != LinkedBafProbe.Homozygosity.NONE && linkedHomozygosity != LinkedBafProbe.Homozygosity.NONE) {
                    if (probandHomozygosity != linkedHomozygosity) {
                        ++nHomozygousBafMismatches;
                    }
                    ++nHomozygousBafTested;
                }
                ++probandProbeIndex;
                ++linkedProbeIndex;
            } else if (cmp < 0) {
                // position mismatch: proband probe has no linked counterpart
                ++nBafPositionMismatches;
                ++probandProbeIndex;
            } else {
                // position mismatch: linked probe has no proband counterpart
                ++nBafPositionMismatches;
                ++linkedProbeIndex;
            }
            // Each step counts one tested position, whether it handled a matched pair or a single
            // unmatched probe.
            ++nBafPositionsTested;
            probandProbe = probandProbeIndex < probandProbes.size() ? probandProbes.get(probandProbeIndex) : null;
            linkedProbe = linkedProbeIndex < linkedProbes.size() ? linkedProbes.get(linkedProbeIndex) : null;
        }
    }

    /**
     * With nothing tested this is 0.0/0 in double arithmetic, which gives NaN.
     */
    double bafPositionMismatchFraction() {
        return ((double) nBafPositionMismatches) / nBafPositionsTested;
    }

    /**
     * Also NaN when no position had both samples homozygous.
     */
    double homozygousBafMismatchFraction() {
        return ((double) nHomozygousBafMismatches) / nHomozygousBafTested;
    }

    /**
     * Gives e.g. "mismatches: position=1/2 homozygous=0/1".
     */
    List<String> details() {
        return Collections.singletonList("mismatches: "
                + "position=" + nBafPositionMismatches + "/" + nBafPositionsTested
                + " homozygous=" + nHomozygousBafMismatches + "/" + nHomozygousBafTested);
    }

    private ArrayList<LinkedBafProbe> findProbandProbesInRegion(int regionStart, int regionEnd, int nProbesEstimate) {
        return findProbesInRegion(regionStart, regionEnd, nProbesEstimate,
                probandStarts, probandEnds, probandValues, probandBafThresholds);
    }

    private ArrayList<LinkedBafProbe> findLinkedProbesInRegion(int regionStart, int regionEnd, int nProbesEstimate) {
        return findProbesInRegion(regionStart, regionEnd, nProbesEstimate,
                linkedStarts, linkedEnds, linkedValues, linkedBafThresholds);
    }

    private ArrayList<LinkedBafProbe> findProbesInRegion(
            int regionStart, int regionEnd,
            int nProbesEstimate,
            IntBuffer starts, IntBuffer ends, FloatBuffer values,
            LinkedBafThresholds bafThresholds) {
        // A negative estimate means no capacity hint.
        ArrayList<LinkedBafProbe> linkedBafProbes = nProbesEstimate < 0 ? new ArrayList<>() : new ArrayList<>(nProbesEstimate);
        int nProbes = starts.limit();
        // The three buffers describe the same probes by index, so their limits must agree.
        if (ends.limit() != nProbes || values.limit() != nProbes) {
            throw new IllegalStateException("n-probes mismatch: " + nProbes + " " + ends.limit() + " " + values.limit());
        }
        // This scans every probe of the chromosome on each call, using absolute get(p), which
        // leaves the buffers' positions unchanged.
        for (int p = 0; p < nProbes; ++p) {
            int start = starts.get(p);
            int end = ends.get(p);
            // Only probes wholly inside the region, inclusive at both ends, are kept. For region
            // 100–200, probe 150–210 is dropped.
            if (start >= regionStart && end <= regionEnd) {
                LinkedBafProbe.Homozygosity homozygosity = bafThresholds.decideHomozygosity(values.get(p));
                linkedBafProbes.add(new LinkedBafProbe(start, end, homozygosity));
            }
        }
        // The merge in countRegion relies on this start-then-end order; the order of the buffers
        // themselves is not assumed.
        Collections.sort(linkedBafProbes);
        return linkedBafProbes;
    }
}
