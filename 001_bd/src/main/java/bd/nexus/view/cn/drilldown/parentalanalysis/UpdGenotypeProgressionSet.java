/*
 * Gathers per-relative genotype streams for the proband, father and mother and merges them into
 * one genome of trio probes. Callers first feed genotypes per relationship through either
 * addGenotypes overload, one taking SNP probe channel values and one taking plotted BAF values.
 * Both hand the data, thresholds, organism and chromosome list to that relative's progression,
 * held in the base class's genotypeProgressions map. collectSharedGenotypes is then called with
 * the called-event mask; it walks every progression together in location order and keeps only
 * locations that all of them share. Its TrioBafProbe values are what UpdState reads genotypes
 * from.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.LinkedRelationship;
import bd.nexus.view.cn.drilldown.SamplePlotData;

import java.util.List;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionListBuilder;

class UpdGenotypeProgressionSet extends GenotypeProgressionSet {
    // construction
    UpdGenotypeProgressionSet(final OrganismInfo organism) {
        super(organism);
    }

    void addGenotypes(final LinkedRelationship linkedRelationship,
                      final ValuedGenome<ChannelVal> snpProbesVG,
                      final TrioAnalysisBafThresholds bafThresholds,
                      final List<String> chroms) {
        // Fetches this relative's progression, allocating it when absent, so repeated calls for
        // one relationship feed the same progression.
        final GenotypeProgression genotypeProgression = getOrAllocateGenotypeProgression(linkedRelationship);
        genotypeProgression.addBafGenotypes(snpProbesVG, bafThresholds, organism, chroms);
    }

    void addGenotypes(final LinkedRelationship linkedRelationship,
                      final SamplePlotData.GenomeValues bafValues,
                      final TrioAnalysisBafThresholds bafThresholds,
                      final List<String> chroms) {
        final GenotypeProgression genotypeProgression = getOrAllocateGenotypeProgression(linkedRelationship);
        genotypeProgression.addBafGenotypes(bafValues, bafThresholds, organism, chroms);
    }

    ValuedGenome<TrioBafProbe> collectSharedGenotypes(final TrioAnalysisCalledEventMask calledEventMask) {
        // The mask goes through prepareGenotypeProgression before any genotype is read, so the
        // walk below runs on the prepared progressions.
        prepareGenotypeProgression(calledEventMask);

        // align genotypes at all locations shared between all proband and parent progressions
        final GenotypeProgression probandGenotypeProgression = genotypeProgressions.get(LinkedRelationship.PROBAND);
        // Father and mother progressions may be missing from the map and are null-checked below.
        // The proband progression is dereferenced without a check, so proband genotypes must have
        // been added first.
        final GenotypeProgression fatherGenotypeProgression = genotypeProgressions.get(LinkedRelationship.FATHER);
        final GenotypeProgression motherGenotypeProgression = genotypeProgressions.get(LinkedRelationship.MOTHER);
        final ValuedRegionListBuilder<TrioBafProbe> builder = new DefaultValuedRegionListBuilder<>(organism);
        // The loop stops as soon as any progression has no genotypes left, so locations beyond the
        // shortest stream never produce trio probes.
        while (allProgressionsHaveRemainingGenotypes()) {
            final TrioAnalysisGenotype nearestGenotype = nearestGenotypeInAnyProgression();
            // Example: the proband has genotypes at 100 and 200 but the mother only at 200. The
            // location 100 is skipped, and only 200 yields a TrioBafProbe.
            if (allProgressionsHaveGenotypeAt(nearestGenotype)) {
                // a genotype exists for all progressions at the same location
                final TrioAnalysisGenotype probandGenotype = probandGenotypeProgression.currentGenotype();
                final TrioAnalysisGenotype fatherGenotype = fatherGenotypeProgression == null ? null : fatherGenotypeProgression.currentGenotype();
                final TrioAnalysisGenotype motherGenotype = motherGenotypeProgression == null ? null : motherGenotypeProgression.currentGenotype();

                // save trio BAFs
                final TrioBafProbe trioBafProbe = new TrioBafProbe(probandGenotype, fatherGenotype, motherGenotype);
                // Region chromosome, start and end come from the proband genotype; at this point
                // every progression sits at the same location.
                builder.add(ValuedRegions.create(organism,
                        probandGenotype.chromIndex, probandGenotype.start, probandGenotype.end,
                        trioBafProbe));
            }

            moveAllProgressionsPast(nearestGenotype);
        }

        // The builder's regions become the returned genome, empty when no location is shared by
        // all progressions.
        return new ValuedGenome<>(builder.extract());
    }
}
