package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.ArrayList;

/**
 * The probes of one sample (proband or parent) together with the index of
 * each probe.
 */
class ParentOfOriginProbes {
    final ParentOfOriginRelationship relationship;
    /**
     * Expected to be sorted by position, because ProbePositionIterator merges samples in order.
     */
    final ArrayList<ParentOfOriginProbe> probes;  // probe list
    /**
     * Parallel to probes, with the same length and order. The entry at a probe's position is the
     * index reported for that probe.
     */
    final ArrayList<Integer> probeIndices;  // index of each probe

    ParentOfOriginProbes(ParentOfOriginRelationship relationship,
                         ArrayList<ParentOfOriginProbe> probes,
                         ArrayList<Integer> probeIndices) {
        this.relationship = relationship;
        this.probes = probes;
        this.probeIndices = probeIndices;
    }
}
