/*
 * Detects uniparental disomy in a proband from trio SNP genotypes. Samples are added first, either
 * loaded from server data by addSample or supplied directly by addSampleData; copy-number calls go
 * into the inherited called-event mask and genotypes into a UpdGenotypeProgressionSet. segment()
 * then collects shared trio genotypes using that mask and runs one HMM per requested chromosome,
 * with emissions from UpdState lookups. It turns runs of equal estimated states into regions,
 * dropping NORMAL and short runs. Parent names recorded by addSampleData are returned by getFather
 * and getMother.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.LinkedRelationship;
import bd.nexus.view.cn.drilldown.SamplePlotData;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.AbstractSegmenter;
import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.segment.HMM;
import legacy.bd.cgh.segment.StandardHMM;

public class UpdAnalysis extends TrioAnalysis {

    private static final double DEFAULT_SIG_THRESH = 1.0E-10D;
    private static final double DEFAULT_MIN_LOH_LEN = 0.0D;

    private final UpdGenotypeProgressionSet genotypeProgressionSet;
    private final double sigThresh;
    private final double minLohLength;
    private final boolean innerProbeBound;
    private final List<String> chroms;
    /**
     * Filled only by addSampleData; after addSample alone, getFather and getMother return "".
     */
    private final EnumMap<LinkedRelationship, String> parents = new EnumMap<>(LinkedRelationship.class);
    private final Map<ParentsGt, Double> parentGtPriors;

    public UpdAnalysis(OrganismInfo organism, double sigThresh, double minLohLength, boolean innerProbeBound,
                       List<String> chroms, String platform) {
        super(organism);
        // NaN means "not set" and selects the default; any other value, including a negative one,
        // is used as given.
        this.sigThresh = Double.isNaN(sigThresh) ? DEFAULT_SIG_THRESH : sigThresh;
        this.minLohLength = Double.isNaN(minLohLength) ? DEFAULT_MIN_LOH_LEN : minLohLength;
        this.innerProbeBound = innerProbeBound;
        this.chroms = chroms;
        this.genotypeProgressionSet = new UpdGenotypeProgressionSet(organism);
        this.parentGtPriors = ParentGtPriors.createParentGtPriors(platform);
    }

    /**
     * Samples whose DNA data is null or unprocessed are skipped entirely, and no sample name is
     * recorded here.
     */
    public void addSample(LinkedRelationship linkedRelationship, Sample sample) {
        if (SAMPLE_RELATIONSHIPS_TO_ADD.contains(linkedRelationship)) {
            DNASampleData dnaSampleData = sample.dnaData();
            if (dnaSampleData != null && dnaSampleData.isProcessed()) {
                if (dnaSampleData.hasCNCalls()) {
                    this.calledEventMask.addCalledEvents(loadCnCallsFromServer(dnaSampleData));
                }
                if (dnaSampleData.hasSNPProbes()) {
                    ValuedGenome<ChannelVal> snpProbesVG = loadSnpProbesFromServer(dnaSampleData);
                    TrioAnalysisBafThresholds bafThresholds = loadBafThresholdsFromServer(sample, dnaSampleData);
                    this.genotypeProgressionSet.addGenotypes(linkedRelationship, snpProbesVG, bafThresholds, this.chroms);
                }
            }
        }
    }

    /**
     * The name is recorded even when cnCalls or snpProbes is null, and each null input is simply
     * skipped.
     */
    public void addSampleData(LinkedRelationship linkedRelationship, String sampleName, ValuedGenome<Integer> cnCalls,
                              SamplePlotData.GenomeValues snpProbes, TrioAnalysisBafThresholds bafThresholds) {
        if (SAMPLE_RELATIONSHIPS_TO_ADD.contains(linkedRelationship)) {
            this.parents.put(linkedRelationship, sampleName);
            if (cnCalls != null) {
                this.calledEventMask.addCalledEvents(cnCalls);
            }
            if (snpProbes != null) {
                this.genotypeProgressionSet.addGenotypes(linkedRelationship, snpProbes, bafThresholds, this.chroms);
            }
        }
    }

    public ValuedRegionList<UpdState> segment() {
        // Uses the organism held by the genotype progression set.
        return segment(this.genotypeProgressionSet.organism);
    }

    public ValuedRegionList<UpdState> segment(OrganismInfo organism) {
        ValuedRegionListBuilder<UpdState> result = new DefaultValuedRegionListBuilder<>(organism);
        // Without samples to verify, an empty region list is returned.
        if (this.genotypeProgressionSet.hasSamplesToVerify()) {
            ValuedGenome<TrioBafProbe> trioProbes = this.genotypeProgressionSet.collectSharedGenotypes(this.calledEventMask);

            for (String chrom : this.chroms) {
                int chromIndex = organism.getChromosomeIndex(chrom);
                ChromosomeInfo chromInfo = organism.chromosomes()[chromIndex];
                ValuedRegionList<TrioBafProbe> chromTrioProbes = trioProbes.get(Integer.valueOf(chromIndex));
                // Chromosomes without shared trio probes contribute no segments.
                if (!chromTrioProbes.isEmpty()) {
                    ValuedRegionList<UpdState> rawUpdSegments = segmentChromosome(chromInfo, chromTrioProbes);

                    // When set, segment edges are moved in to the probes inside each segment
                    // instead of the raw boundaries.
                    if (this.innerProbeBound) {
                        result.addAll(AbstractSegmenter.adjustSegmentsBoundariesToInnerProbes(rawUpdSegments, chromTrioProbes, organism));
                    } else {
                        result.addAll(rawUpdSegments);
                    }
                }
            }
        }
        return result.extract();
    }

    private ValuedRegionList<UpdState> segmentChromosome(ChromosomeInfo chromInfo, ValuedRegionList<TrioBafProbe> chromTrioProbes) {
        ValuedRegionListBuilder<UpdState> chromResult = new DefaultValuedRegionListBuilder<>(this.organism);

        double centromere = chromInfo.centromereLocation();
        UpdState[] updStates = getStatesFor(chromInfo.name);
        // The transition matrix depends on both the chromosome's state set and its probe count.
        double[][] transitions = new UpdTransitions(updStates, this.sigThresh, chromTrioProbes.size()).createTransitions();
        double[] priors = UpdState.createPriors(updStates, this.sigThresh);

        HMM hmm = new StandardHMM(transitions, priors);

        LookupObservations observations = new LookupObservations(chromTrioProbes, updStates, this.parentGtPriors);

        // Holds one index per probe into updStates, not into UpdState.values(), which matters on
        // chrX.
        int[] stateEstimates = hmm.logmaxsmall(observations).second;

        // Each pass consumes one run of equal states and jumps i to its end; states [0,0,2,2,2,0]
        // yield runs [0,2), [2,5) and [5,6).
        for (int i = 0; i < stateEstimates.length; ) {
            // find the end of the run of probes sharing the same state
            int end;
            for (end = i + 1; (end < stateEstimates.length) && (stateEstimates[i] == stateEstimates[end]); end++) {
            }

            double hapStart;
            double hapEnd;
            // Picks the arm limits for the run. A run ending at or before the centromere is
            // bounded by minStart and the centromere, and one starting at or after it by the
            // centromere and maxEnd. A run spanning the centromere gets the whole chromosome.
            if (chromTrioProbes.get(end - 1).end() <= centromere) {
                hapStart = chromInfo.minStart;
                hapEnd = centromere;
            } else if (centromere <= chromTrioProbes.get(i).start()) {
                hapStart = centromere;
                hapEnd = chromInfo.maxEnd;
            } else {
                hapStart = chromInfo.minStart;
                hapEnd = chromInfo.maxEnd;
            }

            AbstractSegmenter.SegBounds boundaries = AbstractSegmenter.decideSegmentBoundaries(chromTrioProbes, i, end, hapStart, hapEnd, Double.MAX_VALUE);
            double eventStart = boundaries.start;
            double eventEnd = boundaries.end;

            // Only non-NORMAL runs strictly longer than minLohLength are kept; with the default of
            // 0, any run of positive length passes.
            if ((updStates[stateEstimates[i]] != UpdState.NORMAL) && (eventEnd - eventStart > this.minLohLength)) {
                chromResult.add(ValuedRegions.create(this.organism, chromTrioProbes.get(i).chromosome(), eventStart, eventEnd, updStates[stateEstimates[i]]));
            }

            i = end;
        }

        return chromResult.extract();
    }

    public String getFather() {
        return getParent(LinkedRelationship.FATHER);
    }

    public String getMother() {
        return getParent(LinkedRelationship.MOTHER);
    }

    private String getParent(LinkedRelationship st) {
        // Returns "" when no name was recorded for that relationship.
        return this.parents.getOrDefault(st, "");
    }

    /**
     * The comparison ignores case. chrX gets only these four states, so HMM indices on chrX refer
     * to this shorter array.
     */
    private UpdState[] getStatesFor(String chrom) {
        if (!chrom.equalsIgnoreCase("chrX")) {
            return UpdState.values();
        }
        return new UpdState[]{UpdState.NORMAL, UpdState.ISO_UPD_MOTHER, UpdState.ISO_UPD_FATHER, UpdState.HETERO_UPD_MOTHER};
    }

    /**
     * Adapts a chromosome's trio probes to the HMM: observation obsInd is the probe at that
     * position, scored against each state.
     */
    private static class LookupObservations implements HMM.Observations {
        private final ValuedRegionList<TrioBafProbe> entries;
        private final UpdState[] states;
        private final Map<ParentsGt, Double> parentGtPriors;

        LookupObservations(ValuedRegionList<TrioBafProbe> es, UpdState[] updStates, Map<ParentsGt, Double> parentGtPriors) {
            this.entries = es;
            this.states = updStates;
            this.parentGtPriors = parentGtPriors;
        }

        /**
         * Adds in place; logProb is indexed in the same order as states, since vals has exactly
         * states.length entries.
         */
        public void incorporateLogLikelihood(double[] logProb, int obsInd) {
            double[] vals = lookup(entries.get(obsInd).getValue());
            for (int i = 0; i < logProb.length; i++) {
                logProb[i] += vals[i];
            }
        }

        public int size() {
            return this.entries.size();
        }

        private double[] lookup(TrioBafProbe probe) {
            double[] probs = new double[this.states.length];
            for (int i = 0; i < this.states.length; i++) {
                // An emission of 0 gives -Infinity, which rules that state out at this probe.
                probs[i] = Math.log(this.states[i].lookupEmission(probe, this.parentGtPriors));
            }
            return probs;
        }
    }
}
