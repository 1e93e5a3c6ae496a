/*
 * Drives a ParentOfOriginCalculator in two phases for one proband. runLinkedBafVerification first
 * feeds each parent's calls and BAFs into the calculator, then verifies the BAFs the calculator
 * accepted and stores the outcome in bafVerification. calculateParentOfOrigin then runs the
 * calculation and allows BAF-based results only when that verification passed. bafVerification is
 * null until the first phase runs, so with non-null origin thresholds the second phase needs the
 * first.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.LinkedRelationship;
import bd.nexus.view.cn.drilldown.LinkedSampleCreator;
import bd.nexus.view.cn.drilldown.SamplePlotData;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Wraps a parent-of-origin calculator together with the verification of the
 * linked samples' BAFs.
 */
public class ParentOfOriginCalculatorWrapper {
  /**
   * Shared result for when no linked BAFs are in use: not verified, with no details. That keeps
   * BAF-based results off.
   */
  private static final LinkedBafResult EMPTY_BAF_RESULT = 
      new LinkedBafResult(false, Collections.emptyList());
  private final Logger logger = Logger.getLogger(getClass().getName());
  private final ParentOfOriginCalculator parentOfOriginCalculator;
  private final List<LinkedSampleCreator> linkedSamples;
  private final ValuedGenome<Integer> probandCnCallsVG;
  private final ValuedGenome<Integer> probandSnpCallsVG;
  private final SamplePlotData probandPlotData;
  private final ParentOfOriginBafThresholds originBafThresholds;
  private final LinkedBafThresholds verificationBafThresholds;
  private final OrganismInfo organism;
  private final boolean isProbandFemale;

  /**
   * Null until runLinkedBafVerification, which replaces it on each run.
   */
  private LinkedBafResult bafVerification;

  public ParentOfOriginCalculatorWrapper(
      ParentOfOriginCalculator parentOfOriginCalculator,
      List<LinkedSampleCreator> linkedSamples, 
      ValuedGenome<Integer> probandCnCallsVG, 
      ValuedGenome<Integer> probandSnpCallsVG, 
      SamplePlotData probandPlotData, 
      ParentOfOriginBafThresholds originBafThresholds, 
      LinkedBafThresholds verificationBafThresholds, 
      OrganismInfo organism, 
      boolean isProbandFemale) {
    this.parentOfOriginCalculator = parentOfOriginCalculator;
    this.linkedSamples = linkedSamples;
    this.probandCnCallsVG = probandCnCallsVG;
    this.probandSnpCallsVG = probandSnpCallsVG;
    this.probandPlotData = probandPlotData;
    this.originBafThresholds = originBafThresholds;
    this.verificationBafThresholds = verificationBafThresholds;
    this.organism = organism;
    this.isProbandFemale = isProbandFemale;
    bafVerification = null;
    }

  /**
   * Adds the parents' calls and BAFs to the calculator, then verifies the
   * BAFs of the linked samples in use and logs the result.
   */
  public void runLinkedBafVerification() {
    long startTime = System.currentTimeMillis(); 
    
    // Besides choosing the samples to verify, this call fills the calculator with parent calls and
    // BAFs.
    Set<String> linkedSamplesToVerify =
         getLinkedSamplesToVerify(parentOfOriginCalculator);
    
    bafVerification = verifyLinkedBafs(linkedSamplesToVerify);

    // Converts milliseconds to seconds, for example 2500 ms to 2.5.
    double time = (System.currentTimeMillis() - startTime) / 1000.0;
    logger.info("LinkedBafVerification: calculation required " + 
        time + " secs");
    
    for (String detail : bafVerification.getDetails()) {
      logger.info("LinkedBafVerification: " + detail);
    }
  }
  
  LinkedBafResult getBafVerificationResult() {
    return bafVerification;
  }
  
  private Set<String> getLinkedSamplesToVerify(
      ParentOfOriginCalculator parentOfOriginCalculator) {
    // Holds names of only those parents whose BAF tracks the calculator accepted; only those are
    // verified.
    HashSet<String> linkedSamplesUsedByCalculator = 
        new HashSet<>();
    for (LinkedSampleCreator linkedSample : linkedSamples) {
      LinkedRelationship linkedRelationship = 
          linkedSample.getRelationship();
      // Linked samples with other relationships add neither calls nor BAFs.
      if (linkedRelationship == LinkedRelationship.FATHER 
          || linkedRelationship == LinkedRelationship.MOTHER) {
        parentOfOriginCalculator.addLinkedParentCalls(
            linkedRelationship, linkedSample.getCnCalls(), 
            linkedSample.getSvCallVariants());
        
        // This runs once per parent sample, so with both parents present the proband track is
        // appended twice. Its result gates adding the parent's BAFs.
        boolean probandBafsAreAvailable = 
            parentOfOriginCalculator.addProbandBafsIfAvailable(
                probandPlotData.getSnpValues(), originBafThresholds);
        if (probandBafsAreAvailable) {
          Map<String,String> zgThresholds = 
              linkedSample.getZgThresholds();
          SamplePlotData.GenomeValues snpValues = 
              linkedSample.getPlotData().getSnpValues();

          boolean isBafNeeded = 
              parentOfOriginCalculator.addLinkedBafsIfUsable(linkedRelationship, 
                  snpValues, zgThresholds);
          
          if (isBafNeeded) {
            linkedSamplesUsedByCalculator.add(linkedSample.getName());
          }
        }
      }
    }
    return linkedSamplesUsedByCalculator;
  }
  
  Map<CallDetails,ParentOfOriginResult<?>>
      calculateParentOfOrigin(
          List<CallDetails> cnDetails,
          List<CallDetails> snpDetails,
          List<CallDetails> svDetails,
          double minimumSimilarityScore) {
    
    long startTime = System.currentTimeMillis(); 
    
    // BAF results are allowed only when origin thresholds exist and verification passed. The &&
    // short-circuits, so bafVerification is not read when the thresholds are null.
    Map<CallDetails,ParentOfOriginResult<?>> result = parentOfOriginCalculator.calculate(
        cnDetails, snpDetails, svDetails, getParentRelationships(),
        minimumSimilarityScore,
        originBafThresholds != null && bafVerification.isVerified());
    
    double time = (System.currentTimeMillis() - startTime) / 1000.0;
    logger.info("Calculated ParentOfOrigin: " + time + " secs");
    
    return result;
  }
  
  /**
   * Reset the proband's parent-of-origin probe colors in this region.
   * 
   * <p>This has no effect on inherited parent-of-origin calculations.
   */
  void resetParentOfOrigin(
      CallDetails.CallType callType,
      Integer callValue,
      ChromosomeRegion callRegion) {
    parentOfOriginCalculator.resetParentOfOriginProbeColors(callType, 
        callValue, callRegion, probandPlotData.getParentOfOriginProbeColors());
  }
  
  private LinkedBafResult verifyLinkedBafs(Set<String> linkedSamplesToVerify) {
    // With no samples to verify, no verifier is built, and the empty result keeps BAF use off.
    if (!linkedSamplesToVerify.isEmpty()) {
      LinkedBafVerification linkedBafVerification = 
          new LinkedBafVerification(organism, 
              isProbandFemale, 
              verificationBafThresholds,
              probandPlotData.getSnpValues(),
              probandCnCallsVG,
              probandSnpCallsVG);
      // Walks the full sample list and matches by name, so samples sharing a name are all
      // verified.
      for (LinkedSampleCreator ls : linkedSamples) {
        if (linkedSamplesToVerify.contains(ls.getName())) {
          Map<String,String> zgThresholds = ls.getZgThresholds();
          // Mirrors the calculator's fallback: a null or empty map uses ALL_DEFAULT thresholds.
          LinkedBafThresholds bafThresholds = 
              (zgThresholds != null && !zgThresholds.isEmpty()) ?
                new LinkedBafThresholds(zgThresholds) : 
                LinkedBafThresholds.ALL_DEFAULT;
          linkedBafVerification.requestVerificationFor(ls.getName(), 
              ls.getRelationship(), 
              ls.getSample().isFemale(), 
              bafThresholds, 
              ls.getPlotData().getSnpValues(),
              ls.getCnCalls(),
              ls.getZgCalls());
        }
      }
      return linkedBafVerification.calculate();
    } else {
      return EMPTY_BAF_RESULT;
    }
  }
  
  private Set<LinkedRelationship> getParentRelationships() {
    // Collecting to a set collapses repeated relationships, so two linked mothers give one MOTHER.
    return linkedSamples.stream()
        .map(LinkedSampleCreator::getRelationship)
        .filter(this::isParent)
        .collect(Collectors.toSet());
  }
  
  private boolean isParent(LinkedRelationship rel) {
    return rel == LinkedRelationship.FATHER || rel == LinkedRelationship.MOTHER;
  }

  /**
   * Uses the calculator's UPD path directly, without any check on bafVerification.
   */
  ParentOfOriginResult<BayesianParentOfOrigin> calculateUpdParentOfOrigin(ValuedRegion<Integer> call) {
    return parentOfOriginCalculator.calculateUpdParentOfOrigin(call, getParentRelationships());
  }
}
