/*
 * Builds the sample and profile feature vectors used for copy-number similarity from a sample's CN
 * calls and a profile aggregate's up and down regions. For each chromosome the aggregate's up and
 * down lists are first matched against each other, and the sample calls are then matched
 * separately against each resulting half. computeSimilarityFeatureVectors must run before the
 * getters; until then they wrap empty lists and a count of zero. Each call replaces the earlier
 * gains, losses, sample calls and count.
 */
package bd.nexus.view.profileview;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.cluster.AbstractCNClustering;
import legacy.bd.nexus.model.ProfileAggregate;
import legacy.bd.util.Pair;

class CnProfileSimilarity {

    private final OrganismInfo organism;
    private ValuedRegionList<Integer> sampleCalls;
    private ValuedRegionList<Integer> gains;
    private ValuedRegionList<Integer> losses;
    private int count;

    CnProfileSimilarity(OrganismInfo organism) {
        this.organism = organism;
        this.sampleCalls = ValuedRegionLists.createEmpty(organism);
        this.gains = ValuedRegionLists.createEmpty(organism);
        this.losses = ValuedRegionLists.createEmpty(organism);
    }

    void computeSimilarityFeatureVectors(ValuedGenome<Integer> sampleCnCalls,
                                         final ProfileAggregate cnAgg) {
        count = 0;
        sampleCalls.clear();
        gains.clear();
        losses.clear();
        ValuedRegionListBuilder<Integer> sampleBuilder = new DefaultValuedRegionListBuilder(organism);
        ValuedRegionListBuilder<Integer> gainsBuilder = new DefaultValuedRegionListBuilder(organism);
        ValuedRegionListBuilder<Integer> lossesBuilder = new DefaultValuedRegionListBuilder(organism);

        for (String chrom : organism.chromosomeNames()) {
            // Matches the aggregate's up regions against its down regions, so both halves share
            // one set of regions before the sample is compared with them.
            final Pair.Of<ValuedRegionList<Integer>> profileMatchup = AbstractCNClustering.matchup(
                    cnAgg.up.get(chrom),
                    cnAgg.down.get(chrom),
                    organism, chrom);

            // Sample calls are matched with the first half of the profile matchup; its first half
            // becomes the sample vector and its second half the gains.
            final Pair.Of<ValuedRegionList<Integer>> gainsMatchup = AbstractCNClustering.matchup(
                    sampleCnCalls.get(chrom),
                    profileMatchup.first,
                    organism, chrom);

            // Sample calls are matched again with the second half of the profile matchup. Only the
            // second half is kept, as losses; the sample side is already taken from the gains
            // matchup.
            final Pair.Of<ValuedRegionList<Integer>> lossesMatchup = AbstractCNClustering.matchup(
                    sampleCnCalls.get(chrom),
                    profileMatchup.second,
                    organism, chrom);

            sampleBuilder.addAll(gainsMatchup.first);
            gainsBuilder.addAll(gainsMatchup.second);
            lossesBuilder.addAll(lossesMatchup.second);
        }
        // The aggregate's count is passed with gains and losses into CnProfileVector.
        count = cnAgg.count;
        gains = gainsBuilder.extract();
        losses = lossesBuilder.extract();
        sampleCalls = sampleBuilder.extract();
    }

    ProfileSimilarityCalculator.CnProfileVector getCnProfileFv() {
        return new ProfileSimilarityCalculator.CnProfileVector(gains, losses, count,organism);
    }

    ProfileSimilarityCalculator.SampleVector getCnSampleFv() {
        return new ProfileSimilarityCalculator.SampleVector(sampleCalls,organism);
    }
}
