/*
 * Routes BAF data for one relationship into that relationship's genotype progression, creating it
 * on first use, so repeated calls for the same relationship add to one progression. Both overloads
 * turn values into genotypes using the given thresholds and the organism held by the base set.
 * They differ only in whether they take raw SNP probe values or plot-ready BAF values.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.LinkedRelationship;
import bd.nexus.view.cn.drilldown.SamplePlotData;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;

class VerifyParentsBafGenotypeProgressionSet extends VerifyParentsGenotypeProgressionSet 
{
    VerifyParentsBafGenotypeProgressionSet(OrganismInfo organism)
    {
        super(organism);
    }
    
    void addGenotypes(
            LinkedRelationship linkedRelationship,
            ValuedGenome<ChannelVal> snpProbesVG, 
            TrioAnalysisBafThresholds bafThresholds) 
    {
        GenotypeProgression genotypeProgression = getOrAllocateGenotypeProgression(linkedRelationship);
        genotypeProgression.addBafGenotypes(snpProbesVG, bafThresholds, organism);
    }
    
    void addGenotypes(
        LinkedRelationship linkedRelationship,
        SamplePlotData.GenomeValues bafValues,
        TrioAnalysisBafThresholds bafThresholds) 
    {
        GenotypeProgression genotypeProgression = getOrAllocateGenotypeProgression(linkedRelationship);
        genotypeProgression.addBafGenotypes(bafValues, bafThresholds, organism);
    }
}
