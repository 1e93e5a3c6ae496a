/*
 * Keeps one GenotypeProgression per family relationship for an organism and steps them together.
 * After filling, prepareGenotypeProgression readies all of them. The remaining methods support a
 * lock-step walk: while every progression has genotypes left, find the nearest current genotype,
 * check whether all progressions sit on that region, then move all of them past it.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.LinkedRelationship;

import java.util.EnumMap;

import legacy.bd.cgh.model.OrganismInfo;

class GenotypeProgressionSet
{
  // member variables --------------------------------------------------------------------------------------------------------------------------
  final OrganismInfo organism;
  /**
   * At most one progression per relationship, iterated in enum declaration order.
   */
  final EnumMap<LinkedRelationship, GenotypeProgression> genotypeProgressions = new EnumMap<>(LinkedRelationship.class);

  // constructors ------------------------------------------------------------------------------------------------------------------------------
  GenotypeProgressionSet(OrganismInfo organism)
  {
    this.organism = organism;
  }

  // public methods ----------------------------------------------------------------------------------------------------------------------------
  GenotypeProgression getOrAllocateGenotypeProgression(LinkedRelationship linkedRelationship)
  {
    // Created lazily, so only relationships that were requested take part in the checks below.
    GenotypeProgression genotypeProgression = genotypeProgressions.get(linkedRelationship);
    if (genotypeProgression == null)
    {
      genotypeProgression = new GenotypeProgression();
      genotypeProgressions.put(linkedRelationship, genotypeProgression);
    }
    return genotypeProgression;
  }

  void prepareGenotypeProgression(TrioAnalysisCalledEventMask calledEventMask)
  {
    // Each step relies on the sort before it, and the cursor is reset only once the list is final.
    for (GenotypeProgression genotypeProgression : genotypeProgressions.values())
    {
      genotypeProgression.sortByPosition();
      genotypeProgression.removeMaskedPositions(calledEventMask);
      genotypeProgression.resolveDuplicatePositions();
      genotypeProgression.moveToFirstPosition();
    }
  }

  boolean hasSamplesToVerify()
  {
    // Verification needs the proband and at least one parent.
    return genotypeProgressions.containsKey(LinkedRelationship.PROBAND)
           && (genotypeProgressions.containsKey(LinkedRelationship.FATHER) || genotypeProgressions
                   .containsKey(LinkedRelationship.MOTHER));
  }

  boolean isSingleParent()
  {
    // True when either parent is missing, including when both are.
    return !genotypeProgressions.containsKey(LinkedRelationship.FATHER)
           || !genotypeProgressions.containsKey(LinkedRelationship.MOTHER);
  }

  boolean allProgressionsHaveRemainingGenotypes()
  {
    // True for an empty set as well. The nearest-genotype and position checks call
    // currentGenotype, so they should run only while this holds.
    boolean allHaveRemaining = true;
    for (GenotypeProgression genotypeProgression : genotypeProgressions.values())
    {
      if (!genotypeProgression.hasRemaining())
      {
        allHaveRemaining = false;
        break;
      }
    }
    return allHaveRemaining;
  }

  TrioAnalysisGenotype nearestGenotypeInAnyProgression()
  {
    // Strict comparison keeps the earliest relationship in enum order on ties; the result is null
    // only when the set is empty.
    TrioAnalysisGenotype nearestGenotype = null;
    for (GenotypeProgression genotypeProgression : genotypeProgressions.values())
    {
      TrioAnalysisGenotype genotype = genotypeProgression.currentGenotype();
      if ((nearestGenotype == null) || (nearestGenotype.compareRegionTo(genotype) > 0))
        nearestGenotype = genotype;
    }
    return nearestGenotype;
  }

  boolean allProgressionsHaveGenotypeAt(TrioAnalysisRegion genotypeRegion)
  {
    boolean allHaveGenomePosition = true;
    for (GenotypeProgression genotypeProgression : genotypeProgressions.values())
    {
      if (!genotypeRegion.equalsRegion(genotypeProgression.currentGenotype()))
      {
        allHaveGenomePosition = false;
        break;
      }
    }
    return allHaveGenomePosition;
  }

  void moveAllProgressionsPast(TrioAnalysisRegion genotypeRegion)
  {
    // Advances every progression beyond the region, including those that had no genotype there.
    for (GenotypeProgression genotypeProgression : genotypeProgressions.values())
    {
      genotypeProgression.movePast(genotypeRegion);
    }
  }
}
