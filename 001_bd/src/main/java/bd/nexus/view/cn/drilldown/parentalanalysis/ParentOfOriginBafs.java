/*
 * Collects one sample's BAF probes that lie inside a chromosome region, gives each a genotype from
 * the sample's thresholds, and returns them with the relationship as ParentOfOriginProbes.
 * findProbes keeps the probe list and the list of raw buffer indices in step through filtering,
 * sorting and removal of repeated positions.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.SamplePlotData;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;

import legacy.bd.cgh.ChromosomeRegion;

class ParentOfOriginBafs
{
    final ParentOfOriginRelationship relationship;
    private final SamplePlotData.GenomeValues bafValues;
    private final ParentOfOriginBafThresholds bafThresholds;

    ParentOfOriginBafs(ParentOfOriginRelationship relationship, SamplePlotData.GenomeValues bafValues, ParentOfOriginBafThresholds bafThresholds)
    {
        this.relationship = relationship;
        this.bafValues = bafValues;
        this.bafThresholds = bafThresholds;
    }

    ParentOfOriginProbes findProbes(ChromosomeRegion region)
    {
        ArrayList<ParentOfOriginProbe> probes = new ArrayList<>();
        ArrayList<Integer> probeIndices = new ArrayList<>();

        int chromIndex = region.chromosome();
        // The region bounds are rounded to whole positions, and a probe is kept only if it lies
        // wholly inside; for region 100-200, a probe at 150-210 is left out.
        int regionStart = (int)Math.round(region.start());
        int regionEnd = (int)Math.round(region.end());
        IntBuffer starts = bafValues.getStarts(chromIndex);
        IntBuffer ends = bafValues.getEnds(chromIndex);
        FloatBuffer values = bafValues.getValues(chromIndex);

        // The buffer limits give the probe count, and all three buffers must agree so that each
        // position can be paired with its value.
        int nProbes = starts.limit();
        if (ends.limit() != nProbes || values.limit() != nProbes) {
            throw new IllegalStateException("n-probes mismatch: " + nProbes + " " + ends.limit() + " " + values.limit());
        }

        for (int p = 0; p < nProbes; p++) {
            int start = starts.get(p);
            int end = ends.get(p);
            if (start >= regionStart && end <= regionEnd) {
                ProbeGt genotype = bafThresholds.decideGenotype(values.get(p));
                probes.add(new ParentOfOriginProbe(start, end, genotype));
                probeIndices.add(p);
            }
        }

        // The probe list is sorted and probeIndices are reordered to match, so the same index
        // refers to a probe and its raw index.
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < probes.size(); i++) {
            order.add(i);
        }
        // Both sorts are stable and apply the same comparator to the same starting order, so order
        // ends up as exactly the permutation that Collections.sort applies to probes.
        order.sort((a, b) -> probes.get(a).compareTo(probes.get(b)));
        Collections.sort(probes);
        ArrayList<Integer> sortedIndices = new ArrayList<>();
        for (int i : order) {
            sortedIndices.add(probeIndices.get(i));
        }
        probeIndices.clear();
        probeIndices.addAll(sortedIndices);

        // Only a probe matching the one just before it is removed; after sorting, probes at 10-20,
        // 10-20 and 30-40 leave the first and the third, each with its raw index.
        if (!probes.isEmpty()) {
            ParentOfOriginProbe probe = probes.get(0);
            int previousStart = probe.start;
            int previousEnd = probe.end;

            int probeIndex = 1;
            while (probeIndex < probes.size()) {
                probe = probes.get(probeIndex);
                if (probe.start == previousStart && probe.end == previousEnd) {
                    // Drop a probe that repeats the previous probe's start and end
                    probes.remove(probeIndex);
                    // With an int argument, ArrayList.remove removes by position, which keeps
                    // probeIndices aligned with probes; probeIndex does not advance because the
                    // next probe slides into this slot.
                    probeIndices.remove(probeIndex);
                } else {
                    previousStart = probe.start;
                    previousEnd = probe.end;
                    probeIndex = probeIndex + 1;
                }
            }
        }

        return new ParentOfOriginProbes(relationship, probes, probeIndices);
    }

}
