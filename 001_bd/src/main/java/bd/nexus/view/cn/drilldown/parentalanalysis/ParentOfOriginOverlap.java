package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.LinkedRelationship;

import java.util.ArrayList;
import java.util.TreeMap;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;

/**
 * Determines the call overlaps for a target call.
 */
class ParentOfOriginOverlap {

    /**
     * Stores a list of per-sample call regions for analysis.
     */
    private final ArrayList<PerSampleCalls> perSampleCNCallsList = new ArrayList<>();

    /**
     * Stores a list of per-sample SV call regions for analysis.
     */
    private final ArrayList<PerSampleVariantCalls> perSampleVariantCallsList = new ArrayList<>();

    /**
     * Result of a request to analyze a call region.
     */
    static class OverlapAnalysisResult {
        /**
         * Per-sample matches for the target region.
         */
        private ArrayList<PerSampleMatches> overlappingRegions;

        /**
         * Map of regions to exclude, keyed by start with the end as value.
         */
        private TreeMap<Integer, Integer> excludedRegions;

        private OverlapAnalysisResult(ArrayList<PerSampleMatches> overlappingRegions,
                                      TreeMap<Integer, Integer> excludedRegions) {
            this.overlappingRegions = overlappingRegions;
            this.excludedRegions = excludedRegions;
        }

        TreeMap<Integer, Integer> getExcludedRegions() {
            return excludedRegions;
        }

        ArrayList<PerSampleMatches> getOverlappingRegions() {
            return overlappingRegions;
        }
    }

    /**
     * Record the CN calls of a sample.
     *
     * @param relationship Linked relationship.
     * @param callsVG      Sample CN calls.
     */
    void addSampleCNCalls(LinkedRelationship relationship, ValuedGenome<Integer> callsVG) {
        perSampleCNCallsList.add(new PerSampleCalls(relationship, callsVG));
    }

    /**
     * Record the SV calls of a sample.
     *
     * @param relationship   Linked relationship.
     * @param variantCallsVR Sample SV variant regions.
     */
    void addSampleVariantCalls(LinkedRelationship relationship, ArrayList<ValuedRegion<IAEVariant>> variantCallsVR) {
        perSampleVariantCallsList.add(new PerSampleVariantCalls(relationship, variantCallsVR));
    }

    /**
     * Analyze an entire call (likely a large amplification or deletion).
     *
     * @param region The call region being analyzed.
     * @return The per-sample matches and the overlapping regions to exclude.
     */
    OverlapAnalysisResult analyzeCall(ChromosomeRegion region) {
        // One match holder is created per recorded sample, in recording order, so the result list
        // lines up with the samples added through addSampleCNCalls.
        ArrayList<PerSampleMatches> perSampleMatchesList = new ArrayList<>(perSampleCNCallsList.size());
        for (PerSampleCalls perSampleCalls : perSampleCNCallsList) {
            perSampleMatchesList.add(new PerSampleMatches(perSampleCalls));
        }
        // The 0.0 is passed as the last argument; the matches are filled into the holders in
        // place.
        PerSampleCalls.findAllMatches(region, perSampleMatchesList, 0.0);
        TreeMap<Integer, Integer> regionsToExclude = new TreeMap<>();
        for (PerSampleMatches perSampleMatches : perSampleMatchesList) {
            for (ValuedRegion<Integer> vr : perSampleMatches.foundCalls) {
                // Each exclusion is the part of the found call that lies inside the target, e.g.
                // target 100-500 and call 50-300 give 100-300.
                int overlapStart = (int) Math.max(region.start(), vr.start());
                int overlapEnd = (int) Math.min(region.end(), vr.end());
                // Keyed by start, so two overlaps that begin at the same position keep only the
                // last one's end; the map iterates in ascending start order.
                regionsToExclude.put(overlapStart, overlapEnd);
            }
        }
        return new ParentOfOriginOverlap.OverlapAnalysisResult(perSampleMatchesList, regionsToExclude);
    }

    /**
     * Analyze an SV call.
     *
     * @param callDetails for this SV call.
     * @return List of SV matches for each sample.
     */
    ArrayList<PerSampleVariantMatches> analyzeSvCall(CallDetails callDetails) {
        // One holder per sample with SV calls, in recording order; an empty list comes back if no
        // SV calls were added.
        ArrayList<PerSampleVariantMatches> perSampleMatchesList = new ArrayList<>(perSampleVariantCallsList.size());
        for (PerSampleVariantCalls perSampleCalls : perSampleVariantCallsList) {
            perSampleMatchesList.add(new PerSampleVariantMatches(perSampleCalls));
        }
        // The matches are filled into the holders in place, so the returned list is the same one
        // built here.
        PerSampleVariantCalls.findAllMatches(callDetails, perSampleMatchesList);

        return perSampleMatchesList;
    }
}
