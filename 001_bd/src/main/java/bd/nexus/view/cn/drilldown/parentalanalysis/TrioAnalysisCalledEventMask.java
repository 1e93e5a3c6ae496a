/*
 * Keeps, per chromosome, a set of disjoint called-event regions as a TreeMap from start to end.
 * Each added call is merged with every stored region it overlaps or touches. getMaskedRegions then
 * yields the merged regions chromosome by chromosome, in ascending start order.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;

class TrioAnalysisCalledEventMask {
    private final int nChromosomes;
    /**
     * The list index is the chromosome index; each map's keys are region starts and its values are
     * region ends, kept non-overlapping.
     */
    private final ArrayList<TreeMap<Integer, Integer>> allRegions;

    TrioAnalysisCalledEventMask(int nChromosomes) {
        this.nChromosomes = nChromosomes;
        allRegions = new ArrayList<>(nChromosomes);
        for (int chromIndex=0; chromIndex < nChromosomes; ++chromIndex) {
            allRegions.add(new TreeMap<Integer, Integer>());
        }
    }

    /**
     * The genome must have at least nChromosomes chromosomes; call coordinates are rounded to
     * whole numbers first.
     */
    void addCalledEvents(ValuedGenome<Integer> calledEventVG) {
        for (int chromIndex=0; chromIndex < nChromosomes; ++chromIndex) {
            TreeMap<Integer, Integer> chromRegions = allRegions.get(chromIndex);
            for (ValuedRegion<Integer> call : calledEventVG.get(chromIndex)) {
                final int callStart = (int)Math.round(call.start());
                final int callEnd = (int)Math.round(call.end());
                Map.Entry<Integer, Integer> overlappingRegion = chromRegions.floorEntry(callEnd);  // Find last region starting at or before call region end
                // An identical stored region means the call adds nothing, so the map is left
                // untouched.
                if (overlappingRegion != null
                    && overlappingRegion.getKey() == callStart && overlappingRegion.getValue() == callEnd) {
                    // Region already exists in map, avoid removing and re-adding it
                } else {
                    int minStart = callStart;
                    int maxEnd = callEnd;
                    // Walks back from the last region starting at or before callEnd, while that
                    // region's end reaches callStart; an end equal to callStart also merges.
                    // Because stored regions are disjoint and sorted, the first region that ends
                    // earlier means none before it overlap. Example: with 100-200 and 250-400
                    // stored and a call of 180-260, both stored regions are absorbed, leaving
                    // 100-400.
                    while (overlappingRegion != null && overlappingRegion.getValue() >= callStart) {
                        Integer overlappingRegionKey = overlappingRegion.getKey();
                        minStart = Math.min(minStart, overlappingRegionKey);
                        maxEnd = Math.max(maxEnd, overlappingRegion.getValue());
                        chromRegions.remove(overlappingRegionKey);  // Remove overlapped region
                        overlappingRegion = chromRegions.lowerEntry(overlappingRegionKey);  // Consider previous overlapping region
                    }
                    chromRegions.put(minStart, maxEnd);
                }
            }
        }
    }

    class LinkedRegionIterator implements Iterator<TrioAnalysisLinkedRegion> {
        private int chromIndex = 0;
        private Iterator<Map.Entry<Integer, Integer>> chromIterator =
                chromIndex < nChromosomes ? allRegions.get(chromIndex).entrySet().iterator() : Collections.emptyIterator();
        /**
         * Must stay after chromIndex and chromIterator, because field initialisers run in order
         * and this lookahead reads both.
         */
        private TrioAnalysisLinkedRegion nextLinkedRegion = findNextLinkedRegion();

        @Override
        public boolean hasNext() {
            return (nextLinkedRegion != null);
        }

        @Override
        public TrioAnalysisLinkedRegion next() {
            if (nextLinkedRegion == null) {
                throw new NoSuchElementException("nextLinkedRegion == null");
            }
            TrioAnalysisLinkedRegion linkedRegionToReturn = nextLinkedRegion;
            nextLinkedRegion = findNextLinkedRegion();
            return linkedRegionToReturn;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Not expecting to remove masked event regions");
        }

        /**
         * Skips chromosomes with empty maps and returns null once the last chromosome is used up,
         * which includes the case of zero chromosomes. The nextLinkedRegion link of each result is
         * left null.
         */
        private TrioAnalysisLinkedRegion findNextLinkedRegion() {
            TrioAnalysisLinkedRegion foundRegion = null;
            while (foundRegion == null && chromIndex < nChromosomes) {
                if (chromIterator.hasNext()) {
                    Map.Entry<Integer, Integer> entry = chromIterator.next();
                    foundRegion = new TrioAnalysisLinkedRegion(chromIndex, entry.getKey(), entry.getValue());
                } else {
                    chromIndex++;
                    chromIterator = chromIndex < nChromosomes ? allRegions.get(chromIndex).entrySet().iterator() : Collections.emptyIterator();
                }
            }
            return foundRegion;
        }
    }


    /**
     * Each iterator call starts a fresh traversal from the first chromosome, so the result can be
     * iterated more than once.
     */
    Iterable<TrioAnalysisLinkedRegion> getMaskedRegions() {
        return new Iterable<TrioAnalysisLinkedRegion>() {
            @Override
            public Iterator<TrioAnalysisLinkedRegion> iterator() {
                return new LinkedRegionIterator();
            }
        };
    }


}
