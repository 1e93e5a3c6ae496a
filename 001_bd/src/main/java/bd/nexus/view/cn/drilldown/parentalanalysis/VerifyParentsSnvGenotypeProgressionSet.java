/*
 * Routes a sample's sequence-variant positions into the genotype progression for its relationship,
 * creating the progression on first use. This way the SNV check shares the walk and the Mendelian
 * tests of the common base set.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.dbentities.io.iae.gson.IAEPosition;
import bd.nexus.view.cn.drilldown.LinkedRelationship;

import java.util.List;

import legacy.bd.cgh.model.OrganismInfo;

class VerifyParentsSnvGenotypeProgressionSet extends VerifyParentsGenotypeProgressionSet
{
    VerifyParentsSnvGenotypeProgressionSet(OrganismInfo organism)
    {
        super(organism);
    }
    
    void addGenotypes(
        LinkedRelationship linkedRelationship,
        List<IAEPosition> seqVarPositions) 
    {
        GenotypeProgression genotypeProgression = getOrAllocateGenotypeProgression(linkedRelationship);
        genotypeProgression.addSnvGenotypes(seqVarPositions, organism);
    }
}
