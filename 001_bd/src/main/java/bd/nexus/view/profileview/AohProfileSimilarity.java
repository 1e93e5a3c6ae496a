/*
 * Builds the sample and profile feature vectors used for AOH similarity by pairing the sample's
 * AOH-called regions with a profile aggregate's homozygous regions, chromosome by chromosome.
 * computeSimilarityFeatureVectors must run before the getters; until then they wrap empty region
 * lists and a count of zero. Each call replaces the previous results, so the getters reflect the
 * latest aggregate.
 */
package bd.nexus.view.profileview;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.cluster.AbstractCNClustering;
import legacy.bd.nexus.model.ProfileAggregate;
import legacy.bd.util.Pair;

class AohProfileSimilarity {

    private final OrganismInfo organism;
    private ValuedRegionList<Integer> sampleCalls;
    private ValuedRegionList<Integer> profileCalls;
    private int count;

    AohProfileSimilarity(OrganismInfo organism) {
        this.organism = organism;
        this.sampleCalls = ValuedRegionLists.createEmpty(organism);
        this.profileCalls = ValuedRegionLists.createEmpty(organism);
    }

    void computeSimilarityFeatureVectors(ValuedGenome<Integer> sampleAohCalls,
                                         final ProfileAggregate snpAgg) {
        count = 0;
        sampleCalls.clear();
        profileCalls.clear();
        ValuedRegionListBuilder<Integer> sampleBuilder = new DefaultValuedRegionListBuilder(organism);
        ValuedRegionListBuilder<Integer> profileBuilder = new DefaultValuedRegionListBuilder(organism);

        for (String chrom : organism.chromosomeNames()) {
            // Only the sample regions valued 1 are matched against the aggregate's homozygous
            // regions for this chromosome. The first half of the pair feeds the sample list and
            // the second half feeds the profile list.
            final Pair.Of<ValuedRegionList<Integer>> matchup = AbstractCNClustering.matchup(
                    extractAoh(sampleAohCalls.get(chrom)),
                    snpAgg.homozygous.get(chrom),
                    organism, chrom);
            sampleBuilder.addAll(matchup.first);
            profileBuilder.addAll(matchup.second);

        }
        // The aggregate's count travels with the profile calls into SnpProfileVector.
        count = snpAgg.count;
        profileCalls = profileBuilder.extract();
        sampleCalls = sampleBuilder.extract();
    }

    // keeps only the regions called as AOH (value 1)
    private ValuedRegionList<Integer> extractAoh(ValuedRegionList<Integer> snpCalls) {
        ValuedRegionListBuilder<Integer> builder = new DefaultValuedRegionListBuilder(organism);
        for (ValuedRegion<Integer> vr : snpCalls) {
            // Compares the unboxed value, so regions valued 0, 1 and 2 keep only the one valued 1;
            // a null value would throw NullPointerException.
            if (vr.getValue() == 1) {builder.add(vr);}
        }
        return builder.extract();
    }


    ProfileSimilarityCalculator.SnpProfileVector getSnpProfileFv() {
        return new ProfileSimilarityCalculator.SnpProfileVector(this.profileCalls,this.count, organism);
    }

    ProfileSimilarityCalculator.SampleVector getSnpSampleFv() {
        return new ProfileSimilarityCalculator.SampleVector(this.sampleCalls, organism);
    }

}
