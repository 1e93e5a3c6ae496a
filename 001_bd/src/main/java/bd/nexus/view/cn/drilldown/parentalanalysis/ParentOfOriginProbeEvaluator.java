package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.LinkedRelationship;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * Evaluates the probes of one copy number region for one type of
 * "parent of origin" (POO) event.
 * <p>
 * The probes of the proband and its parents are walked position by position;
 * at each position where the proband and at least one parent have consistent
 * genotypes, the maternal and paternal probabilities are computed by the
 * subclass model and multiplied into the event probabilities.
 * Probes whose maternal and paternal probabilities differ are "informative".
 */
abstract class ParentOfOriginProbeEvaluator<T> {
    /**
     * The precision used when combining the probabilities of a POO event,
     * which can become very small.
     */
    static final MathContext EVENT_PROB_PRECISION = MathContext.DECIMAL128;
    private final ArrayList<ParentOfOriginBafs> bafsList;
    /**
     * Subclasses read these priors when computing per-probe probabilities.
     */
    final Map<ParentsGt, Double> parentGtPriors;

    /**
     * @param bafsList         The B-allele data of the proband and its parents,
     *                         see {@link ParentOfOriginBafs ParentOfOriginBafs}.
     * @param parentGtPriors   Prior probabilities of the parents' genotypes.
     */
    ParentOfOriginProbeEvaluator(
            ArrayList<ParentOfOriginBafs> bafsList,
            Map<ParentsGt, Double> parentGtPriors) {
        this.bafsList = bafsList;
        this.parentGtPriors = parentGtPriors;
    }

    /**
     * Finds the POO probes in the region and computes the evidence for a
     * maternal versus paternal origin of the event.
     *
     * @param eventType         Type of structural event, see {@link ParentOfOriginEventType ParentOfOriginEventType}.
     * @param region            The CN region in which to select POO probes.
     * @param excludedRegions   A TreeMap of excluded ranges (start mapped to end).
     *                          Probes that overlap these regions are ignored.
     * @param parentsPresent    The parents available for the analysis.
     * @return Evidence of the POO event within the CN region.
     */
    ParentOfOriginResult<BayesianParentOfOrigin> calculateParentOfOrigin(
            ParentOfOriginEventType eventType,
            ChromosomeRegion region,
            TreeMap<Integer, Integer> excludedRegions,
            Set<LinkedRelationship> parentsPresent) {

        // There is one entry per sample, in the same order as bafsList. Each entry is restricted
        // to the probes of this region.
        ArrayList<ParentOfOriginProbes> probesList = new ArrayList<ParentOfOriginProbes>(bafsList.size());
        for (ParentOfOriginBafs bafs : bafsList) {
            probesList.add(bafs.findProbes(region));
        }

        EventResult eventResult = computeEventLogProbs(
                eventType, probesList, excludedRegions);

        // When the originating allele is lost, the ratio is inverted
        BigDecimal bayesFactorMatVsPat = eventType.isOriginAlleleLost() ?
                eventResult.eventPatProb.divide(eventResult.eventMatProb, EVENT_PROB_PRECISION)
                :
                eventResult.eventMatProb.divide(eventResult.eventPatProb, EVENT_PROB_PRECISION);
        Inference inference = Inference.infer(bayesFactorMatVsPat);
        List<ProbeInfo> retProbeInfos;
        // With insufficient data the per-probe list is dropped, but the summary counts are still
        // passed on.
        if (inference != Inference.INSUFFICIENT_DATA) {
            retProbeInfos = eventResult.getProbeInfos();
        } else {
            // Without enough data the per-probe interpretations are not meaningful
            retProbeInfos = Collections.emptyList();
        }
        BayesianParentOfOrigin bpo = makeParentOfOrigin(
                inference,
                bayesFactorMatVsPat,
                eventResult.probesSummary,
                parentsPresent);

        return new ParentOfOriginResult<BayesianParentOfOrigin>(
                bpo,
                retProbeInfos);
    }

    /**
     * Computes the probabilities of the observed data given a maternal
     * and a paternal event.
     *
     * @param eventType          Type of structural event, see {@link ParentOfOriginEventType ParentOfOriginEventType}.
     * @param probesList         Probes of each sample in this CN region.
     * @param excludedRegions    Regions in which probes should be ignored.
     * @return An <tt>EventResult</tt> with the maternal and paternal event probabilities.
     */
    abstract EventResult computeEventLogProbs(
                                             ParentOfOriginEventType eventType,
                                             ArrayList<ParentOfOriginProbes> probesList,
                                             TreeMap<Integer, Integer> excludedRegions);

    /**
     * Computes the maternal and paternal event probabilities over all probe
     * positions, using the given conditional distributions.
     *
     * @param eventType             Type of structural event, see {@link ParentOfOriginEventType ParentOfOriginEventType}.
     * @param probesList            Probes of each sample in this CN region.
     * @param excludedRegions       Regions in which probes should be ignored.
     * @param probandGivenParents   The conditional distributions of the
     *                              proband's genotype given its parents' genotypes
     * @return An <tt>EventResult</tt> with the maternal and paternal event probabilities
     * plus a list of {@link ProbeInfo ProbeInfo} objects for the informative probes.
     */
    EventResult computeEventProbsForModel(
                                                  ParentOfOriginEventType eventType,
                                                  ArrayList<ParentOfOriginProbes> probesList,
                                                  TreeMap<Integer, Integer> excludedRegions,
                                                  Map<TrioGt, T> probandGivenParents) {

        // This receives only informative probes, in position order. Non-informative probes still
        // count toward both event products.
        List<ProbeInfo> probeInfos = new ArrayList<ProbeInfo>();
        BigDecimal eventMatProb = BigDecimal.ONE,
                eventPatProb = BigDecimal.ONE;
        int informativeProbesCount = 0, momFullProbesCount = 0, dadFullProbesCount = 0;
        // Reused for each probe position
        EnumMap<ParentOfOriginRelationship, ProbeGt> relationshipGenotypes =
                new EnumMap<ParentOfOriginRelationship, ProbeGt>(ParentOfOriginRelationship.class);

        // Index of the proband's probe list, used to identify each probe
        int probandIndex = 0;
        // If no sample is the proband, the index stays 0. No position then passes
        // probandAndParentPresent, so the index is never used.
        for (int i = 0; i < probesList.size(); i++) {
            if (probesList.get(i).relationship == ParentOfOriginRelationship.PROBAND) {
                probandIndex = i;
            }
        }

        // Walks the positions shared by the probes of all samples
        ProbePositionIterator probePositionIterator =
                new ProbePositionIterator(probesList, excludedRegions);

        while (probePositionIterator.hasNext()) {
            ProbePosition probePosition = probePositionIterator.next();
            // This is only meaningful when the proband had a probe at this position. Otherwise it
            // still holds the index from an earlier position, and probandAndParentPresent rejects
            // that position anyway.
            int probeIndex = probePositionIterator.currentProbandIndex;

            // The map is shared across positions, so it must be cleared first. Otherwise genotypes
            // from an earlier position would leak into this one.
            relationshipGenotypes.clear();
            boolean areGenotypesConsistentAtPosition = true;
            RelationshipGenotypeIterator relationshipGenotypeIterator = probePosition.relationshipGenotypeIterator();
            while (areGenotypesConsistentAtPosition && relationshipGenotypeIterator.hasNext()) {
                RelationshipGenotype relationshipGenotype = relationshipGenotypeIterator.next();
                // put returns the genotype already stored for this relationship. Two samples with
                // the same relationship and different genotypes make the position inconsistent, so
                // it is skipped entirely.
                ProbeGt genotype = relationshipGenotypes.put(
                        relationshipGenotype.relationship,
                        relationshipGenotype.genotype);
                if (genotype != null && !genotype.equals(relationshipGenotype.genotype)) {
                    // Conflicting genotypes for the same relationship: skip this position
                    areGenotypesConsistentAtPosition = false;
                }
            }
            // Skip positions without the proband or without any parent
            if (areGenotypesConsistentAtPosition && probandAndParentPresent(relationshipGenotypes)) {
                ProbeGt probandGenotype = relationshipGenotypes.get(ParentOfOriginRelationship.PROBAND),
                        motherGenotype = relationshipGenotypes.get(ParentOfOriginRelationship.MOTHER),
                        fatherGenotype = relationshipGenotypes.get(ParentOfOriginRelationship.FATHER);

                ParentProbs parentProbs = computeProbeProbs(
                        eventType,
                        probandGivenParents,
                        probandGenotype,
                        motherGenotype,
                        fatherGenotype);

                // A probability of zero is left out of the product instead of zeroing it, so one
                // impossible probe cannot wipe out the whole region. This also keeps the division
                // in calculateParentOfOrigin from having a zero divisor.
                if (parentProbs.matProb != 0) {
                    eventMatProb = eventMatProb.multiply(
                            new BigDecimal(parentProbs.matProb),
                            EVENT_PROB_PRECISION);
                }
                if (parentProbs.patProb != 0) {
                    eventPatProb = eventPatProb.multiply(
                            new BigDecimal(parentProbs.patProb),
                            EVENT_PROB_PRECISION);
                }

                // A probe is "informative" only if the maternal and paternal probabilities differ
                if (parentProbs.matProb == parentProbs.patProb) {
                    continue;
                }

                // When patProb is 0 and matProb is not, this ratio is positive infinity, and that
                // is what gets interpreted.
                double matVsPatProb = parentProbs.matProb / parentProbs.patProb;
                // probeIndex indexes the proband's own probe list. probeIndices maps it to the
                // index reported in ProbeInfo. It is only read when the proband has a genotype at
                // this position, so it is never a value left over from an earlier position.
                int probeInfoIndex = probesList.get(probandIndex).probeIndices.get(probeIndex);

                ProbeOriginInterp interpretation = ProbeOriginInterp.interpret(matVsPatProb);
                probeInfos.add(new ProbeInfo(probeInfoIndex, interpretation));
                informativeProbesCount++;
                if (interpretation == ProbeOriginInterp.MOM_FULL) {
                    momFullProbesCount++;
                } else if (interpretation == ProbeOriginInterp.DAD_FULL) {
                    dadFullProbesCount++;
                }

            }
        }

        ProbesSummary probesSummary = new ProbesSummary(
                informativeProbesCount, momFullProbesCount, dadFullProbesCount);
        return new EventResult(eventMatProb, eventPatProb, probeInfos, probesSummary);
    }

    /**
     * A position is usable only with the proband's genotype and at least one parent's.
     */
    private static boolean probandAndParentPresent(
            EnumMap<ParentOfOriginRelationship, ProbeGt> relationshipGenotypes) {
        ProbeGt probandGenotype = relationshipGenotypes.get(ParentOfOriginRelationship.PROBAND),
                motherGenotype = relationshipGenotypes.get(ParentOfOriginRelationship.MOTHER),
                fatherGenotype = relationshipGenotypes.get(ParentOfOriginRelationship.FATHER);

        return probandGenotype != null && (
                motherGenotype != null ||
                        fatherGenotype != null);
    }

    /**
     * Returns the probabilities of the observed trio genotypes under a maternal and a paternal
     * event. motherGenotype or fatherGenotype may be null, but never both, and probandGenotype is
     * never null.
     */
    abstract ParentProbs computeProbeProbs(
                                                   ParentOfOriginEventType eventType,
                                                   Map<TrioGt, T> probandGivenParents,
                                                   ProbeGt probandGenotype,
                                                   ProbeGt motherGenotype,
                                                   ProbeGt fatherGenotype);

    /**
     * Creates an object summarizing the POO evidence for this region and event.
     *
     * @param inference            Direction of the inference, or insufficient data.
     * @param event                The Bayes factor of the maternal vs paternal event
     * @param probesSummary        Summary of probe evidence
     * @param parentsPresent       The parents available for the analysis
     * @return A POO call object for this region and event.
     */
    abstract BayesianParentOfOrigin makeParentOfOrigin(
            Inference inference,
            BigDecimal event,
            ProbesSummary probesSummary,
            Set<LinkedRelationship> parentsPresent);

    /**
     * Maternal and paternal probabilities of a single probe.
     */
    static final class ParentProbs {
        private final double matProb, patProb;

        public ParentProbs(
                double matProb,
                double patProb) {
            this.matProb = matProb;
            this.patProb = patProb;
        }

        public double getMatProb() {
            return this.matProb;
        }

        public double getPatProb() {
            return this.patProb;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof ParentProbs)) return false;
            final ParentProbs other = (ParentProbs) o;
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, so
            // equality is exact bitwise-style, not numeric.
            if (Double.compare(getMatProb(), other.getMatProb()) != 0) return false;
            if (Double.compare(getPatProb(), other.getPatProb()) != 0) return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final long $matProb = Double.doubleToLongBits(getMatProb());
            result = result * PRIME + (int) ($matProb >>> 32 ^ $matProb);
            final long $patProb = Double.doubleToLongBits(getPatProb());
            result = result * PRIME + (int) ($patProb >>> 32 ^ $patProb);
            return result;
        }

        @Override
        public String toString() {
            return "ParentOfOriginProbeEvaluator.ParentProbs(matProb=" + this.getMatProb() + ", patProb=" + this.getPatProb() + ")";
        }
    }

    /**
     * Maternal and paternal event probabilities with the informative probes and their summary.
     */
    static final class EventResult {
        private final BigDecimal eventMatProb, eventPatProb;
        private final List<ProbeInfo> probeInfos;
        private final ProbesSummary probesSummary;

        public EventResult(BigDecimal eventMatProb, BigDecimal eventPatProb, List<ProbeInfo> probeInfos, ProbesSummary probesSummary) {
            this.eventMatProb = eventMatProb;
            this.eventPatProb = eventPatProb;
            this.probeInfos = probeInfos;
            this.probesSummary = probesSummary;
        }

        public BigDecimal getEventMatProb() {
            return this.eventMatProb;
        }

        public BigDecimal getEventPatProb() {
            return this.eventPatProb;
        }

        public List<ProbeInfo> getProbeInfos() {
            return this.probeInfos;
        }

        public ProbesSummary getProbesSummary() {
            return this.probesSummary;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof EventResult)) return false;
            final EventResult other = (EventResult) o;
            Object this$eventMatProb = this.getEventMatProb();
            Object other$eventMatProb = other.getEventMatProb();
            if (this$eventMatProb == null ? other$eventMatProb != null : !this$eventMatProb.equals(other$eventMatProb))
                return false;
            Object this$eventPatProb = this.getEventPatProb();
            Object other$eventPatProb = other.getEventPatProb();
            if (this$eventPatProb == null ? other$eventPatProb != null : !this$eventPatProb.equals(other$eventPatProb))
                return false;
            Object this$probeInfos = this.getProbeInfos();
            Object other$probeInfos = other.getProbeInfos();
            if (this$probeInfos == null ? other$probeInfos != null : !this$probeInfos.equals(other$probeInfos))
                return false;
            Object this$probesSummary = this.getProbesSummary();
            Object other$probesSummary = other.getProbesSummary();
            if (this$probesSummary == null ? other$probesSummary != null : !this$probesSummary.equals(other$probesSummary))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            Object $eventMatProb = this.getEventMatProb();
            result = result * PRIME + ($eventMatProb == null ? 43 : $eventMatProb.hashCode());
            Object $eventPatProb = this.getEventPatProb();
            result = result * PRIME + ($eventPatProb == null ? 43 : $eventPatProb.hashCode());
            Object $probeInfos = this.getProbeInfos();
            result = result * PRIME + ($probeInfos == null ? 43 : $probeInfos.hashCode());
            Object $probesSummary = this.getProbesSummary();
            result = result * PRIME + ($probesSummary == null ? 43 : $probesSummary.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "ParentOfOriginProbeEvaluator.EventResult(eventMatProb=" + this.getEventMatProb() + ", eventPatProb=" + this.getEventPatProb() + ", probeInfos=" + this.getProbeInfos() + ", probesSummary=" + this.getProbesSummary() + ")";
        }
    }

    private static class RelationshipGenotype {
        private ParentOfOriginRelationship relationship;
        private ProbeGt genotype;
    }

    private static class RelationshipGenotypeIterator implements Iterator<RelationshipGenotype> {
        private final ProbePositionIterator probePositionIterator;
        private final RelationshipGenotype relationshipGenotypeToReuse = new RelationshipGenotype();
        private int index = 0;

        RelationshipGenotypeIterator(ProbePositionIterator probePositionIterator) {
            this.probePositionIterator = probePositionIterator;
        }

        @Override
        public boolean hasNext() {
            // The lists used here are those of the iterator's current position, and next() on
            // ProbePositionIterator replaces them.
            return index < probePositionIterator.relationshipsAtCurrentPosition.size();
        }

        @Override
        public RelationshipGenotype next() {
            // The same RelationshipGenotype is overwritten by each call. Its fields must be
            // copied, as computeEventProbsForModel does, before next() is called again.
            relationshipGenotypeToReuse.relationship = probePositionIterator.relationshipsAtCurrentPosition.get(index);
            relationshipGenotypeToReuse.genotype = probePositionIterator.genotypesAtCurrentPosition.get(index);
            index++;
            return relationshipGenotypeToReuse;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Not expecting to remove RelationshipGenotype");
        }
    }

    /**
     * The current position of a {@link ProbePositionIterator}; gives access to
     * the relationships and genotypes found there.
     */
    private static class ProbePosition {
        private final RelationshipGenotypeIterator relationshipGenotypeIteratorToReuse;

        private ProbePosition(
                ProbePositionIterator probePositionIterator) {
            this.relationshipGenotypeIteratorToReuse = new RelationshipGenotypeIterator(probePositionIterator);
        }

        private RelationshipGenotypeIterator relationshipGenotypeIterator() {
            // The single iterator is rewound instead of reallocated. Only one walk over a
            // position's genotypes may be in progress at a time.
            relationshipGenotypeIteratorToReuse.index = 0;
            return relationshipGenotypeIteratorToReuse;
        }
    }

    private static class ProbePositionIterator implements Iterator<ProbePosition> {
        private static final int UNDEFINED = Integer.MIN_VALUE;
        /**
         * ProbePosition holds a reference back to this iterator and reads its current lists. It is
         * therefore created once, and the iterator object itself is reused for every position.
         */
        private final ProbePosition probePositionToReuse = new ProbePosition(this);

        private final ArrayList<ParentOfOriginProbes> probesList; // each sample can have different probes
        private final int[] nextProbeIndexes;
        private final ArrayList<ParentOfOriginRelationship> relationshipsAtCurrentPosition;
        private final ArrayList<ProbeGt> genotypesAtCurrentPosition;
        private int currentProbandIndex;
        private final TreeMap<Integer, Integer> excludedRegions;

        ProbePositionIterator(ArrayList<ParentOfOriginProbes> probesList,
                              TreeMap<Integer, Integer> excludedRegions) {
            this.probesList = probesList;

            int nSamples = this.probesList.size();
            this.nextProbeIndexes = new int[nSamples];
            this.relationshipsAtCurrentPosition = new ArrayList<ParentOfOriginRelationship>(nSamples);
            this.genotypesAtCurrentPosition = new ArrayList<ProbeGt>(nSamples);

            this.excludedRegions = excludedRegions;
        }

        @Override
        public boolean hasNext() {
            // Iteration continues while any sample has unconsumed probes, not only while all of
            // them do.
            for (int sample = 0; sample < this.nextProbeIndexes.length; sample++) {
                if (this.nextProbeIndexes[sample] < this.probesList.get(sample).probes.size()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * This is a merge across samples, so each sample's probes must be sorted in
         * comparePositionTo order. Each call picks the smallest next position over all samples. It
         * then advances every sample whose next probe lies exactly there. A position found in only
         * some samples is still returned, with only those samples' genotypes.
         */
        @Override
        public ProbePosition next() {
            // search for best next start and end
            int bestNextStart = UNDEFINED;
            int bestNextEnd = UNDEFINED;
            for (int sample = 0; sample < this.nextProbeIndexes.length; sample++) {
                int nextProbeIndex = nextProbeIndexes[sample];
                final ArrayList<ParentOfOriginProbe> probes = probesList.get(sample).probes;
                if (nextProbeIndex < probes.size()) {
                    ParentOfOriginProbe nextProbe = probes.get(nextProbeIndex);
                    if (bestNextStart == UNDEFINED || bestNextEnd == UNDEFINED
                            || nextProbe.comparePositionTo(bestNextStart, bestNextEnd) < 0) {
                        bestNextStart = nextProbe.start;
                        bestNextEnd = nextProbe.end;
                    }
                }
            }
            // add current relationships and genotypes
            this.relationshipsAtCurrentPosition.clear();
            this.genotypesAtCurrentPosition.clear();
            for (int sample = 0; sample < this.nextProbeIndexes.length; sample++) {
                int nextProbeIndex = nextProbeIndexes[sample];
                final ArrayList<ParentOfOriginProbe> probes = probesList.get(sample).probes;
                if (nextProbeIndex < probes.size()) {
                    ParentOfOriginProbe nextProbe = probes.get(nextProbeIndex);
                    // Probes at this position are consumed even when masked. A masked probe just
                    // contributes no genotype, so the position can still show up with fewer
                    // relationships.
                    if (nextProbe.comparePositionTo(bestNextStart, bestNextEnd) == 0) {
                        // skip probes in masked regions
                        if (isUnmasked(nextProbe, this.excludedRegions)) {
                            this.relationshipsAtCurrentPosition.add(
                                    (this.probesList.get(sample)).relationship);
                            this.genotypesAtCurrentPosition.add(nextProbe.genotype);
                        }

                        // This is set even if the proband's probe is masked. The proband's
                        // genotype is then absent and the position is rejected later, so the index
                        // is not used.
                        if (this.probesList.get(sample).relationship == ParentOfOriginRelationship.PROBAND) {
                            this.currentProbandIndex = nextProbeIndex;
                        }
                        this.nextProbeIndexes[sample]++;
                    }
                }
            }

            // The same ProbePosition object is returned by every call, and its lists are refilled
            // by the next call. Callers must finish with one position before advancing.
            return this.probePositionToReuse;
        }

        /**
         * Looks to see if a probe overlaps with masked (excluded) region. If it does, it will be ignored
         *
         * @param probe          source probe
         * @param excludedRegions TreeMap of excluded regions to be used to filter out POO probes
         * @return false in case probe falls into masked region
         */
        boolean isUnmasked(ParentOfOriginProbe probe, TreeMap<Integer, Integer> excludedRegions) {
            // Probe bounds are compared directly with the integer keys of the excluded-region map.
            int callStart = probe.start;
            int callEnd = probe.end;
            // The last excluded region starting at or before the probe end is the only one that can overlap it
            boolean isUnmasked = true;

            // floorEntry returns the excluded region with the largest start at or before the probe
            // end. Bounds are inclusive. With {100→200}, a probe 150–160 is masked because 200 ≥
            // 150, and a probe 201–210 is kept because 200 < 201. Only this one region is checked,
            // so excluded regions are expected not to overlap one another.
            Map.Entry<Integer, Integer> lastOverlappingRegion = excludedRegions.floorEntry(callEnd);
            if (lastOverlappingRegion != null && lastOverlappingRegion.getValue() >= callStart) {
                isUnmasked = false;
            }
            return isUnmasked;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Not expecting to remove ProbePosition");
        }
    }
}
