package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.dnacomputation.score.EventSimilarity;
import bd.nexus.view.cn.drilldown.AffectedStatus;
import bd.nexus.view.cn.drilldown.LinkedRelationship;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * Per-chromosome calls of one sample, keyed by start position. Can be queried
 * for all overlapping events with a given ChromosomeRegion.
 */
public class PerSampleCalls extends AbstractPerSampleCalls {
    /**
     * The list index is the chromosome number, and each map is keyed by call start, so only one
     * call is kept for calls that share a start position.
     */
    private ArrayList<TreeMap<Integer, ValuedRegion<Integer>>> sampleCalls;
    private final Set<Integer> availableChromosomes;

    public PerSampleCalls(
            LinkedRelationship relationship,
            AffectedStatus disease,
            ValuedGenome<Integer> cnCallsVG
    ) {
        sampleCalls = new ArrayList<>();
        this.relationship = relationship;
        this.disease = disease;
        setCallMap(cnCallsVG);
        availableChromosomes = new HashSet<>(cnCallsVG.availableChromosomes());
    }

    PerSampleCalls(LinkedRelationship relationship, ValuedGenome<Integer> cnCallsVG) {
        this(relationship, null, cnCallsVG);
    }

    /**
     * construct the calls map to find matches based on each individual's
     * reported events
     */
    private void setCallMap(ValuedGenome<Integer> callsVG) {
        // add all calls from each chromosome to the call map
        if (callsVG.getChromToRegion() != null) {
            for (Map.Entry<Integer, ValuedRegionList<Integer>> chromRegions :
                    callsVG.getChromToRegion()) {
                Integer chromIndex = chromRegions.getKey();
                // pad the list so that missing chromosomes keep their index
                while (chromIndex >= sampleCalls.size()) {
                    sampleCalls.add(new TreeMap<>());
                }
                for (ValuedRegion<Integer> call : chromRegions.getValue()) {
                    // The start is cast to int, so positions must fit in an int.
                    sampleCalls.get(chromIndex).put(
                            (int) call.start(),
                            call
                    );
                }
            }
        }
    }

    /**
     * find overlapping calls at or above a minimum score
     */
    public static void findAllMatches(
            ChromosomeRegion queryRegion,
            ArrayList<PerSampleMatches> perSampleMatchesList,
            double minimumSimilarityScore
    ) {
        int chromIndex = queryRegion.chromosome();
        Integer chromKey = chromIndex;

        for (PerSampleMatches perSampleMatches : perSampleMatchesList) {
            // The cast requires every entry to be built from PerSampleCalls.
            PerSampleCalls perSampleCalls = (PerSampleCalls) perSampleMatches.perSampleCalls;
            ArrayList<ValuedRegion<Integer>> queryMatches =
                    perSampleMatches.foundCalls;
            // The match lists are reused and cleared for every query, so callers must copy any
            // results they need to keep.
            queryMatches.clear();

            // check if this chromosome has any calls
            if (perSampleCalls.availableChromosomes.contains(chromKey)) {

                // calls starting at or before the end of the region query are candidates
                int queryEnd = (int) Math.round(queryRegion.end());

                // get the calls mapped to their start positions
                TreeMap<Integer, ValuedRegion<Integer>> chromRegions =
                        perSampleCalls.sampleCalls.get(chromIndex);

                // In the descending view, tailMap(queryEnd) holds the calls starting at or before
                // queryEnd, in order from the latest start to the earliest.
                SortedMap<Integer, ValuedRegion<Integer>> eventsStartingBeforeQueryEnd =
                        chromRegions.descendingMap()
                                .tailMap(queryEnd);

                // check ends of calls against the start; once a region is found
                // that does end before the start of the region query, stop
                // looking
                for (Map.Entry<Integer, ValuedRegion<Integer>> event :
                        eventsStartingBeforeQueryEnd.entrySet()) {
                    ValuedRegion<Integer> vr = event.getValue();
                    // Scanning stops at the first call ending at or before the query start, so a
                    // longer call starting earlier, which could still overlap, is not reached.
                    if (vr.end() > queryRegion.start()) {
                        // query the event scoring algorithm here
                        if (EventSimilarity.regionScore(
                                queryRegion,
                                vr.getRegion()
                        ) >= minimumSimilarityScore) {
                            queryMatches.add(vr);
                        }
                    } else {
                        break;
                    }
                }
            }
        }
    }
}
