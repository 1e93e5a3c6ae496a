/*
 * Compares a proband's genotypes with those of one or both parents, position by position, and
 * counts Mendelian errors.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.LinkedRelationship;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Common code used by parent verification for any type of genomic data, such as BAFs or SNVs. 
 */
class VerifyParentsGenotypeProgressionSet extends GenotypeProgressionSet
{
    VerifyParentsGenotypeProgressionSet(OrganismInfo organism)
    {
        super(organism);
    }

    VerifyParentsCounts calculateCounts(TrioAnalysisCalledEventMask calledEventMask) 
    {
        // The progressions are prepared with the called-event mask before any genotype is read.
        prepareGenotypeProgression(calledEventMask);
        GenotypeProgression probandGenotypeProgression = genotypeProgressions.get(LinkedRelationship.PROBAND);
        GenotypeProgression fatherGenotypeProgression = genotypeProgressions.get(LinkedRelationship.FATHER);
        GenotypeProgression motherGenotypeProgression = genotypeProgressions.get(LinkedRelationship.MOTHER);
        GenotypeProgression singleParentGenotypeProgression;
        // With both parents present the paired test below is used; with exactly one parent, that
        // parent is tested alone; with no parent there is nothing to verify.
        if (fatherGenotypeProgression != null && motherGenotypeProgression != null)
        {
            singleParentGenotypeProgression = null;
        }
        else if (fatherGenotypeProgression != null)
        {
            singleParentGenotypeProgression = fatherGenotypeProgression;
        }
        else if (motherGenotypeProgression != null)
        {
            singleParentGenotypeProgression = motherGenotypeProgression;
        }
        else
        {
            throw new IllegalStateException("calculateCounts() should not be called when hasSamplesToVerify() == false");
        }
        int nMendelianErrors = 0;
        int nPositionsTested = 0;
        // Walks all progressions together like a merge; the loop stops as soon as any progression
        // is exhausted, because no later position can then be present in all of them.
        while (allProgressionsHaveRemainingGenotypes())
        {
            TrioAnalysisGenotype nearestGenotype = nearestGenotypeInAnyProgression();
            // Only positions where every progression has a genotype are tested; any other position
            // is skipped without being counted.
            if (allProgressionsHaveGenotypeAt(nearestGenotype))
            {
                TrioAnalysisGenotype probandGenotype = probandGenotypeProgression.currentGenotype();
                boolean isMendelian;
                if (singleParentGenotypeProgression != null)
                {
                    TrioAnalysisGenotype parentGenotype = singleParentGenotypeProgression.currentGenotype();
                    // A single parent passes if it carries either proband allele: proband A/B with
                    // parent B/B passes, while proband A/A with parent B/B is an error.
                    isMendelian = (parentGenotype.contains(probandGenotype.getAllele1()) ||
                                   parentGenotype.contains(probandGenotype.getAllele2()));
                }
                else
                {
                    TrioAnalysisGenotype fatherGenotype = fatherGenotypeProgression.currentGenotype();
                    TrioAnalysisGenotype motherGenotype = motherGenotypeProgression.currentGenotype();
                    // Both parents pass if the proband's two alleles can be split one to each
                    // parent in either order: proband A/B with father B/B and mother A/A passes
                    // via the second term; proband A/A with father A/B and mother B/B fails both
                    // terms.
                    isMendelian =
                            (fatherGenotype.contains(probandGenotype.getAllele1()) && 
                             motherGenotype.contains(probandGenotype.getAllele2())
                            ||
                              fatherGenotype.contains(probandGenotype.getAllele2()) && 
                              motherGenotype.contains(probandGenotype.getAllele1()));
                }
                if (!isMendelian)
                {
                    ++nMendelianErrors;
                }
                ++nPositionsTested;
            }
            // Advancing every progression past the nearest position guarantees progress, so the
            // loop ends.
            moveAllProgressionsPast(nearestGenotype);
        }
        return new VerifyParentsCounts(nMendelianErrors, nPositionsTested);
    }
}
