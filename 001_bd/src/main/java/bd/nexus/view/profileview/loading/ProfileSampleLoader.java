/*
 * Reads one sample's copy-number calls, SNP calls and sequence-variation events and turns each
 * into an integer-valued genome over the given organism. loadData gathers whatever the sample
 * holds into a ProfileSampleData and leaves out kinds that are absent. The static helpers either
 * return an Optional or fall back to an empty genome, and loadSeqvarCalls builds its genome
 * variant by variant.
 */
package bd.nexus.view.profileview.loading;

import bd.collections.genome.GenomeData;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.io.iae.gson.IAEExclusionStrategy;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.nexus.SampleDataConverter;

import java.util.List;
import java.util.Optional;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;

import scala.Option;
import scala.collection.JavaConversions;

/**
 * Loads CN calls, SNP calls and sequence variation data from sample data.
 */
public class ProfileSampleLoader {
    private OrganismInfo organism;
    private Sample sample;
    private ValuedGenome<Integer> cnCalls;
    private ValuedGenome<Integer> snpCalls;
    private ValuedGenome<Integer> seqvarCalls;

    public ProfileSampleLoader(OrganismInfo organismInfo, Sample sample) {
        this.organism = organismInfo;
        this.sample = sample;
        this.cnCalls = null;
        this.snpCalls = null;
        this.seqvarCalls = null;
    }

    /**
     * CN and SNP calls are added only when present in the sample's DNA data; sequence-variation
     * calls are loaded only when hasSeqVarData is true.
     */
    public ProfileSampleData loadData() {
        ProfileSampleData.ProfileSampleDataBuilder builder = ProfileSampleData.builder();

        Optional<ValuedGenome<Integer>> cnCalls = loadCNCalls(sample, organism);
        cnCalls.ifPresent(data -> builder.cnCalls(data));

        Optional<ValuedGenome<Integer>> snpCalls = loadSNPCalls(sample, organism);
        snpCalls.ifPresent(data -> builder.snpCalls(data));

        if (sample.hasSeqVarData()) {
            builder.seqvarCalls(loadSeqvarCalls(sample));
        }

        return builder.build();
    }

    /**
     * Converts the sample's calls through SampleDataConverter; an undefined Scala Option yields an
     * empty Optional.
     */
    private static Optional<ValuedGenome<Integer>> loadCNCalls(Sample s, OrganismInfo organism) {
        DNASampleData dnaSampleData = s.dnaData();
        Option<GenomeData> cnData = dnaSampleData.calls();
        if (cnData.isDefined()) {
            ValuedRegionList<Integer> callVRL = SampleDataConverter.calls(organism, cnData);
            return Optional.of(new ValuedGenome<Integer>(organism, callVRL));
        }
        return Optional.empty();
    }

    /**
     * Same as loadCNCalls but substitutes an empty genome, so callers get a genome even when the
     * sample has no calls.
     */
    static ValuedGenome<Integer> loadCopyNumberCalls(Sample s, OrganismInfo organism) {
        Optional<ValuedGenome<Integer>> calls = loadCNCalls(s, organism);
        return calls.orElse(emptyVG(organism));
    }

    /**
     * Reads the snpCall data and otherwise works like loadCNCalls.
     */
    private static Optional<ValuedGenome<Integer>> loadSNPCalls(Sample s, OrganismInfo organism) {
        DNASampleData dnaSampleData = s.dnaData();
        Option<GenomeData> callData = dnaSampleData.snpCall();
        if (callData.isDefined()) {
            ValuedRegionList<Integer> callVRL = SampleDataConverter.calls(organism, callData);
            return Optional.of(new ValuedGenome<Integer>(organism, callVRL));
        }
        return Optional.empty();
    }

    static ValuedGenome<Integer> loadZygosityCalls(Sample s, OrganismInfo organism) {
        Optional<ValuedGenome<Integer>> calls = loadSNPCalls(s, organism);
        return calls.orElse(emptyVG(organism));
    }

    public static ValuedGenome<Integer> emptyVG(OrganismInfo organism) {
        return new ValuedGenome<>(organism, ValuedRegionLists.createEmpty(organism));
    }

    /**
     * Events come from the sample's seqvar data under the minimal exclusion strategy and are
     * converted from a Scala list. Each variant becomes one region valued by its
     * sequence-variation event code. An unknown variant type makes getSeqVarEventOrThrow throw,
     * which ends the whole load.
     */
    ValuedGenome<Integer> loadSeqvarCalls(Sample s) {
        IAEExclusionStrategy exclusionStrategy = IAEExclusionStrategy.newMinExclusionStrategy();
        List<IAEPosition> svPositions = JavaConversions.asJavaList(s.dnaData().seqvarData().retrieveEvents(exclusionStrategy));
        ValuedRegionListBuilder<Integer> integerRegionBuilder = ValuedRegionLists.create(organism);

        for(IAEPosition position : svPositions) {
            for(IAEVariant variant : position.getVariants()) {
                int begin = variant.getBegin();
                int end = variant.getEnd();
                // Keep the region from being inverted when begin lies past end
                if (begin > end) {
                    // For example, begin 120 and end 100 give a zero-length region at 100.
                    begin = end;
                }
                // The chromosome index is looked up from the position's chromosome name in this
                // loader's organism.
                ChromosomeRegion region = new ChromosomeRegion(organism, organism.getChromosomeIndex(position.getChromosome()), begin, end);
                int variantType = SeqVarConstants.getSeqVarEventOrThrow(variant.getVariantType()).value();
                integerRegionBuilder.add((ValuedRegion)ValuedRegions.create(region, variantType));
            }
        }

        // asMutable is applied to the built genome before it is returned.
        return (new ValuedGenome<>(organism, integerRegionBuilder.extract())).asMutable();
    }

    public ValuedGenome<Integer> getCnCalls() {
        return cnCalls;
    }

    public ValuedGenome<Integer> getSnpCalls() { return snpCalls; }

    /**
     * Asks the sample's DNA data directly rather than anything loaded here.
     */
    public boolean hasCnCalls() {
        return sample.dnaData().hasCNCalls();
    }

    public boolean hasSnpCalls() {
        return sample.dnaData().hasSNPCalls();
    }

    public ValuedGenome<Integer> getSeqvarCalls() { return seqvarCalls; }
}
