/*
 * Decides whether the proband's BAF probes line up well enough with each linked sample's probes
 * for de novo parent-of-origin calculations. The constructor loads the proband's BAF values and
 * both call sets, requestVerificationFor registers each linked sample under a unique name, and
 * calculate must come last. For each linked sample, calculate walks the autosomes, plus chrX only
 * when both samples are female. On each chromosome RegionGapFinder finds the stretches covered by
 * no call region of either sample, and a LinkedBafMismatchCounter counts them; its two fractions
 * decide the verdict. Details from every sample are prefixed with its relationship and name and
 * merged into one LinkedBafResult.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.LinkedRelationship;
import bd.nexus.view.cn.drilldown.SamplePlotData;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

public class LinkedBafVerification
{
    /**
     * HTML message text that embeds the parent-of-origin column name, taken from ColumnIdentifier,
     * in two places.
     */
    public static final String POPUP_MESSAGE =

            "<html><p>Unable to show " + ColumnIdentifier.PARENT_OF_ORIGIN.getName() + " calculations for de novo CNV and AOH events because<br />" +
                    "the BAF/SNP probes of the linked samples don't match. For de novo " + ColumnIdentifier.PARENT_OF_ORIGIN.getName() + "<br />" +
                    "calculations, the linked samples generally need to have the same data/processing type<br />" +
                    "(and NGS/BAM samples need to be (re)processed with version 4.1 or later).</p></html>";

    /**
     * Largest allowed BAF-position mismatch fraction from the counter; a linked sample above it
     * fails.
     */
    private static final double MAXIMUM_BAF_POSITION_MISMATCH_FRACTION = 0.2;
    /**
     * Largest allowed homozygous BAF mismatch fraction; both limits must hold, and a value exactly
     * equal to a limit still passes because the comparisons use <=.
     */
    private static final double MAXIMUM_HOMOZYGOUS_BAF_MISMATCH_FRACTION = 1.0;

    private final ChromosomeInfo[] chromosomes;
    /**
     * Autosome names are copied into a set so that each chromosome can be checked against it by
     * lookup in verifySampleBafs.
     */
    private final HashSet<String> autosomeNames;

    private final LinkedBafSample probandSample;
    /**
     * Linked samples are keyed by name; HashMap iteration order is unspecified, so the order of
     * details returned by calculate can vary.
     */
    private final HashMap<String, LinkedBafSample> linkedSamplesToVerify = new HashMap<>();

    /**
     * Both call sets are added to the same sample, so the gap search later treats their regions as
     * one merged set.
     */
    LinkedBafVerification(OrganismInfo organism, boolean isProbandFemale, LinkedBafThresholds bafThresholds,
                          SamplePlotData.GenomeValues probandBafValues,
                          ValuedGenome<Integer> probandCnCallsVG, ValuedGenome<Integer> probandZgCallsVG)
    {
        chromosomes = organism.chromosomes();
        autosomeNames = new HashSet<>(Arrays.asList(organism.autosomeChromosomeNames()));

        probandSample = new LinkedBafSample(LinkedRelationship.PROBAND, isProbandFemale, bafThresholds);
        probandSample.bafValues = probandBafValues;
        probandSample.addCalls(probandCnCallsVG);
        probandSample.addCalls(probandZgCallsVG);
    }

    public void requestVerificationFor(String linkedSampleName, LinkedRelationship linkedRelationship, boolean isFemale,
                                       LinkedBafThresholds bafThresholds, SamplePlotData.GenomeValues bafValues,
                                       ValuedGenome<Integer> cnCallsVG, ValuedGenome<Integer> zgCallsVG)
    {
        LinkedBafSample linkedSample = new LinkedBafSample(linkedRelationship, isFemale, bafThresholds);
        linkedSample.bafValues = bafValues;
        linkedSample.addCalls(cnCallsVG);
        linkedSample.addCalls(zgCallsVG);

        // Names must be unique: Map.put returns the earlier sample when a name repeats, and that
        // triggers IllegalStateException.
        if (linkedSamplesToVerify.put(linkedSampleName, linkedSample) != null) {
            throw new IllegalStateException("Duplicate linked samples (" + linkedSampleName + ")");
        }
    }

    /**
     * The result is verified only if every checked sample passes; with proband BAFs present and no
     * linked samples, it is verified with no details.
     */
    public LinkedBafResult calculate()
    {
        boolean areAllResultsVerified = true;
        ArrayList<String> allResultDetails = new ArrayList<>();

        // Without proband BAFs there is nothing to compare against, so no linked sample is
        // examined and only this detail is reported.
        if (probandSample.bafValues == null) {
            areAllResultsVerified = false;
            allResultDetails.add("Proband sample does not have BAF probes");
        } else {
            // RegionGapFinder merges two bound lists by repeatedly taking the smaller head, so
            // each list must be sorted before it is handed over.
            probandSample.sortRegionBounds();

            for (Map.Entry<String, LinkedBafSample> entry : linkedSamplesToVerify.entrySet()) {
                String linkedSampleName = entry.getKey();
                LinkedBafSample linkedSampleToVerify = entry.getValue();
                String msgPrefix = linkedSampleToVerify.relationship + " linked sample (" + linkedSampleName + ") ";

                // A linked sample without BAFs fails the overall result, but the remaining samples
                // are still checked.
                if (linkedSampleToVerify.bafValues == null) {
                    areAllResultsVerified = false;
                    allResultDetails.add(msgPrefix + " does not have BAF probes");
                    continue;
                }

                linkedSampleToVerify.sortRegionBounds();
                LinkedBafResult sampleResult = verifySampleBafs(probandSample, linkedSampleToVerify);
                // Once any sample fails the flag stays false, while the loop still collects the
                // details of every sample.
                areAllResultsVerified = areAllResultsVerified && sampleResult.isVerified();

                for (String detail : sampleResult.getDetails()) {
                    allResultDetails.add(msgPrefix + detail);
                }
            }
        }

        return new LinkedBafResult(areAllResultsVerified, allResultDetails);
    }

    private LinkedBafResult verifySampleBafs(LinkedBafSample probandSample, LinkedBafSample linkedSample)
    {
        // A single counter accumulates over all checked chromosomes, so the fractions describe the
        // whole genome rather than one chromosome.
        LinkedBafMismatchCounter bafMismatchCounter = new LinkedBafMismatchCounter(probandSample.bafValues, linkedSample.bafValues,
                                                                                   probandSample.bafThresholds, linkedSample.bafThresholds);

        for (int chromIndex = 0; chromIndex < chromosomes.length; chromIndex++) {
            ChromosomeInfo chromosome = chromosomes[chromIndex];
            String chromName = chromosome.name;
            // Any chromosome outside the autosome set is skipped, except chrX when both samples
            // are female.
            if (autosomeNames.contains(chromName) || ("chrX".equals(chromName) && probandSample.isFemale && linkedSample.isFemale)) {
                bafMismatchCounter.setChromosome(chromIndex);

                List<LinkedBafRegionBound> probandBounds = probandSample.getRegionBoundsForChromosome(chromIndex);
                List<LinkedBafRegionBound> linkedBounds = linkedSample.getRegionBoundsForChromosome(chromIndex);
                // Gaps are bounded by the chromosome's minStart and maxEnd, so the stretches
                // before the first call region and after the last one are counted too.
                RegionGapFinder regionGapFinder = new RegionGapFinder(probandBounds, linkedBounds, chromosome.minStart, chromosome.maxEnd);

                RegionGapFinder.Gap gap;
                while ((gap = regionGapFinder.findNextGap()) != null) {
                    bafMismatchCounter.countRegion(gap.start, gap.end);
                }
            }
        }

        boolean isVerified = (bafMismatchCounter.bafPositionMismatchFraction() <= MAXIMUM_BAF_POSITION_MISMATCH_FRACTION) &&
                             (bafMismatchCounter.homozygousBafMismatchFraction() <= MAXIMUM_HOMOZYGOUS_BAF_MISMATCH_FRACTION);

        return new LinkedBafResult(isVerified, bafMismatchCounter.details());
    }

    /**
     * Merges two sorted bound lists and reports each stretch where the running count of open
     * regions is zero. A virtual bound at minStart-1 with increment -1 cancels the starting depth
     * of 1, and a closing bound at maxEnd+1 ends the chromosome. Example: with minStart 1, maxEnd
     * 100 and bounds at 10 (+1) and 20 (-1), the gaps are 1-9 and 21-100.
     */
    private static class RegionGapFinder
    {
        private final List<LinkedBafRegionBound> probandBounds;
        private final List<LinkedBafRegionBound> linkedBounds;
        /**
         * Read positions into probandBounds and linkedBounds; they only move forward.
         */
        private int probandBoundIndex;
        private int linkedBoundIndex;

        private int previousBoundPosition;
        private LinkedBafRegionBound nextRegionBound;
        /**
         * Running sum of regionCountIncrement over the bounds consumed so far; zero means no
         * region from either sample is open.
         */
        private int regionStackDepth;
        /**
         * Closing sentinel; it is returned once after both lists run out and then set to null so
         * that the search ends.
         */
        private LinkedBafRegionBound lastRegionBound;

        private RegionGapFinder(List<LinkedBafRegionBound> probandBounds, List<LinkedBafRegionBound> linkedBounds,
                                int chromosomeMinStart, int chromosomeMaxEnd)
        {
            this.probandBounds = probandBounds;
            this.linkedBounds = linkedBounds;
            probandBoundIndex = 0;
            linkedBoundIndex = 0;

            // Starting one position before minStart lets the first gap begin exactly at minStart.
            previousBoundPosition = chromosomeMinStart - 1;
            nextRegionBound = new LinkedBafRegionBound(previousBoundPosition, -1);
            regionStackDepth = 1;

            lastRegionBound = new LinkedBafRegionBound(chromosomeMaxEnd + 1, 1);
        }

        private static class Gap
        {
            private final int start;
            private final int end;

            private Gap(int start, int end)
            {
                this.start = start;
                this.end = end;
            }
        }

        /**
         * Returns the next gap, or null once every bound, including the closing sentinel, has been
         * used; each call resumes from the state saved in the fields.
         */
        private Gap findNextGap()
        {
            Gap gap = null;

            while (nextRegionBound != null && gap == null) {
                previousBoundPosition = nextRegionBound.position;
                regionStackDepth += nextRegionBound.regionCountIncrement;
                findNextRegionBound();

                // A gap is reported only when the depth is zero between two consecutive bounds;
                // neighbouring bounds with no positions between them give gapLength 0 or less, and
                // the loop moves on to the next bound.
                if (nextRegionBound != null && regionStackDepth == 0) {
                    int gapStart = previousBoundPosition + 1;
                    int gapEnd = nextRegionBound.position - 1;
                    int gapLength = gapEnd - gapStart + 1;
                    if (gapLength > 0) {
                        gap = new Gap(gapStart, gapEnd);
                    }
                }
            }

            return gap;
        }

        /**
         * Takes the next bound from whichever list has the smaller head according to compareTo; on
         * a tie the proband bound goes first.
         */
        private void findNextRegionBound()
        {
            LinkedBafRegionBound probandBound = (probandBoundIndex < probandBounds.size()) ? probandBounds.get(probandBoundIndex) : null;
            LinkedBafRegionBound linkedBound = (linkedBoundIndex < linkedBounds.size()) ? linkedBounds.get(linkedBoundIndex) : null;

            if (probandBound == null && linkedBound == null) {
                // Last call: no more bounds but do need to return last once
                if (lastRegionBound != null) {
                    nextRegionBound = lastRegionBound;
                    lastRegionBound = null;
                } else {
                    nextRegionBound = null;
                }
            } else if (probandBound == null) {
                // No more proband bounds
                nextRegionBound = linkedBound;
                linkedBoundIndex++;
            } else if (linkedBound == null) {
                // No more linked bounds
                nextRegionBound = probandBound;
                probandBoundIndex++;
            } else if (probandBound.compareTo(linkedBound) <= 0) {
                // Use proband bound
                nextRegionBound = probandBound;
                probandBoundIndex++;
            } else {
                // Use linked bound
                nextRegionBound = linkedBound;
                linkedBoundIndex++;
            }
        }
    }
}
