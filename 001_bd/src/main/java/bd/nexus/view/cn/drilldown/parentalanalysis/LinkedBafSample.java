/*
 * Collects one sample's call regions into per-chromosome lists of start and end bounds for the
 * linked BAF comparison, along with its relationship, sex, thresholds and BAF values. addCalls can
 * run repeatedly and only appends bounds in insertion order. sortRegionBounds must therefore run
 * before the lists from getRegionBoundsForChromosome are read in position order.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.LinkedRelationship;
import bd.nexus.view.cn.drilldown.SamplePlotData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

 /**
 * Info about one sample used for linked BAF comparison:
 * its relationship, sex, BAF thresholds, BAF values and the start/end bounds of its calls per chromosome.
 */
class LinkedBafSample {
    final LinkedRelationship relationship;
    final boolean isFemale;
    final LinkedBafThresholds bafThresholds;

    // region bounds indexed by chromosome, grown on demand
    private final ArrayList<ArrayList<LinkedBafRegionBound>> allRegionBounds = new ArrayList<>();

    /**
     * The constructor does not set this; it stays null until it is assigned from outside the
     * class.
     */
    SamplePlotData.GenomeValues bafValues = null;

    LinkedBafSample(LinkedRelationship relationship, boolean isFemale, LinkedBafThresholds bafThresholds) {
        this.relationship = relationship;
        this.isFemale = isFemale;
        this.bafThresholds = bafThresholds;
    }

    void addCalls(ValuedGenome<Integer> callsVG) {
        if (callsVG != null) {
            Set<Map.Entry<Integer, ValuedRegionList<Integer>>> chromToRegion = callsVG.getChromToRegion();
            if (chromToRegion != null) {
                for (Map.Entry<Integer, ValuedRegionList<Integer>> entry : callsVG.getChromToRegion()) {
                    int chromIndex = entry.getKey();
                    ValuedRegionList<Integer> calls = entry.getValue();
                    // Pads the outer list with empty lists until chromIndex is a valid index. For
                    // example, chromosome 5 arriving at an empty list adds six lists, for indexes
                    // 0 through 5.
                    while (chromIndex >= allRegionBounds.size()) {
                        allRegionBounds.add(new ArrayList<>());
                    }
                    ArrayList<LinkedBafRegionBound> chromRegionBounds = allRegionBounds.get(chromIndex);
                    for (ValuedRegion<Integer> call : calls) {
                        // Call coordinates are rounded to the nearest integer, and each call adds
                        // exactly two bounds: one start and one end.
                        int callStart = (int) Math.round(call.start());
                        int callEnd = (int) Math.round(call.end());
                        chromRegionBounds.add(new LinkedBafRegionBound(callStart, LinkedBafRegionBound.START_INCREMENT));
                        chromRegionBounds.add(new LinkedBafRegionBound(callEnd, LinkedBafRegionBound.END_INCREMENT));
                    }
                }
            }
        }
    }

    void sortRegionBounds() {
        for (ArrayList<LinkedBafRegionBound> chromRegionBounds: allRegionBounds) {
            Collections.sort(chromRegionBounds);
        }
    }

    List<LinkedBafRegionBound> getRegionBoundsForChromosome(int chromIndex) {
        // A chromosome beyond the largest one seen returns an empty list instead of failing;
        // otherwise the internal list itself is returned.
        return chromIndex < allRegionBounds.size() ? allRegionBounds.get(chromIndex) : Collections.emptyList();
    }
}
