/*
 * Assigns a likely parent of origin to each proband call, using parent BAF tracks and parent CN
 * and sequence-variant calls. The add methods fill two stores: bafsList holds BAF tracks, and
 * overlapCalculator holds parent calls. calculate then reads both. Each CN call is first matched
 * against parent calls, and a close enough match gives an inherited result. Otherwise, when
 * proband BAFs, parent BAFs and BAF use are all present, a UPD or standard probe evaluator
 * computes a Bayesian result from the probes. SNP calls go only to the probe evaluators, and
 * sequence-variant calls only get inherited results.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.dnacomputation.score.EventSimilarity;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.LinkedRelationship;
import bd.nexus.view.cn.drilldown.SamplePlotData;
import bd.nexus.view.cn.drilldown.filter.LinkedCNFilterCalculator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Calculate the most likely origin parent of a callset.
 * <p>
 * BAFs and parent calls are added with {@code addProbandBafsIfAvailable()},
 * {@code addLinkedBafsIfUsable()} and {@code addLinkedParentCalls()}.
 */
public class ParentOfOriginCalculator {
  /**
   * Used as a set so isAutosome is a single lookup. For a male proband, calls off these
   * chromosomes are not probe-evaluated unless they are UPD.
   */
  private final HashSet<String> autosomeNames;
  private final boolean isProbandFemale;
  
  /**
   * Accumulates parents' CN and variant calls from addLinkedParentCalls; calculate queries it per
   * call through analyzeCall and analyzeSvCall.
   */
  private final ParentOfOriginOverlap overlapCalculator = new ParentOfOriginOverlap();
  /**
   * Holds the proband track and the parent tracks in one list; calculate tells them apart only by
   * the PROBAND relationship.
   */
  private final ArrayList<ParentOfOriginBafs> bafsList = new ArrayList<>();
  /**
   * Priors for each combination of parent genotypes, selected by the platform string and passed to
   * every probe evaluator built here.
   */
  private final Map<ParentsGt,Double> parentGtPriors;

  public ParentOfOriginCalculator(OrganismInfo organism, boolean isProbandFemale, String platform) {
    autosomeNames = new HashSet<>(Arrays.asList(organism.autosomeChromosomeNames()));
    this.isProbandFemale = isProbandFemale;
    parentGtPriors = ParentGtPriors.createParentGtPriors(platform);
  }

  /**
   * A null bafValues leaves bafsList unchanged and returns false; the wrapper uses that false to
   * skip adding parent BAFs.
   */
  boolean addProbandBafsIfAvailable(
      SamplePlotData.GenomeValues bafValues,
      ParentOfOriginBafThresholds bafThresholds) {
    boolean hasBafValues = (bafValues != null);
    if (hasBafValues) {
      bafsList.add(new ParentOfOriginBafs(
          ParentOfOriginRelationship.PROBAND, bafValues, bafThresholds));
    }
    return hasBafValues;
  }
  
  /**
   * Returns true only when a track was added. That requires the linked relationship to map to a
   * parent-of-origin relationship and the values to be non-null.
   */
  boolean addLinkedBafsIfUsable(
      LinkedRelationship linkedRelationship,
      SamplePlotData.GenomeValues bafValues,
      Map<String,String> zgThresholds) {
    boolean isBafNeeded = false;
    /*
     * Convert to a parent-of-origin relationship. Without one, the BAFs are
     * not used.
     */
    ParentOfOriginRelationship relationship = 
        ParentOfOriginRelationship.valueOfLinkedRelationship(linkedRelationship);
    if (relationship != null && bafValues != null) {
      // A null or empty zygosity-threshold map falls back to ALL_DEFAULT rather than building
      // thresholds from nothing.
      ParentOfOriginBafThresholds bafThresholds = 
          (zgThresholds != null && !zgThresholds.isEmpty()) ?
            new ParentOfOriginBafThresholds(zgThresholds) : 
            ParentOfOriginBafThresholds.ALL_DEFAULT;

      bafsList.add(new ParentOfOriginBafs(
              relationship, bafValues, bafThresholds));
      isBafNeeded = true;
    }
    
    return isBafNeeded;
  }
  
  void addLinkedParentCalls(
      LinkedRelationship relationship,
      ValuedGenome<Integer> callsVG,
      ArrayList<ValuedRegion<IAEVariant>> svCalls) {
    // Each kind of call is optional, so a parent with only CN calls or only variant calls still
    // contributes what it has.
    if (callsVG != null) {
      overlapCalculator.addSampleCNCalls(relationship, callsVG);
    }
    if (svCalls != null) {
      overlapCalculator.addSampleVariantCalls(relationship, svCalls);
    }
  }
  
  /**
   * Calls that get no result are absent from the returned map rather than mapped to null.
   * minimumSimilarityScore gates inherited CN matches, and includeBaf gates all probe-based
   * results.
   */
  public Map<CallDetails,ParentOfOriginResult<?>> calculate(
      List<CallDetails> cnDetailsList,
      List<CallDetails> snpDetailsList,
      List<CallDetails> svDetailsList,
      Set<LinkedRelationship> parentsPresent,
      double minimumSimilarityScore,
      boolean includeBaf) {
    Map<CallDetails,ParentOfOriginResult<?>> detMap = new HashMap<>();
    
    // Any track whose relationship is not PROBAND counts as a parent track. One parent is enough
    // to allow probe evaluation.
    boolean hasProbandBafs = false;
    boolean hasParentBafs = false;
    for (ParentOfOriginBafs bafs : bafsList) {
      if (ParentOfOriginRelationship.PROBAND.equals(bafs.relationship)) {
        hasProbandBafs = true;
      } else {
        hasParentBafs = true;
      }
    }
    // Only logs; the loops below still run, and inherited results need no BAFs at all.
    if (!hasProbandBafs) {
      Logger.getLogger(getClass().getName()).info(
          "Unable to calculate parent-of-origin for de novo events: no BAFs "
          + "available for proband");
    } else if (!hasParentBafs) {
      Logger.getLogger(getClass().getName()).info(
          "Unable to calculate parent-of-origin for de novo events: no BAFs "
          + "available for parents");
    }
    
    // Both evaluators are built once over the same bafsList and shared by the CN and SNP loops.
    ParentOfOriginUpdProbeEvaluator updProbeEvaluator = 
      new ParentOfOriginUpdProbeEvaluator(bafsList, parentGtPriors);
    ParentOfOriginStandardProbeEvaluator standardProbeEvaluator =
      new ParentOfOriginStandardProbeEvaluator(bafsList, parentGtPriors);
    
    for (CallDetails cnDetails : cnDetailsList) {
      // The overlap result serves twice: its overlapping regions decide inheritance, and its
      // excluded regions are passed to probe evaluation.
      ParentOfOriginOverlap.OverlapAnalysisResult result = 
          overlapCalculator.analyzeCall(cnDetails.region);
      
      InheritedParentOfOrigin inherited = getCNInheritedParentOfOrigin(
          result.getOverlappingRegions(), cnDetails, minimumSimilarityScore);
      // Inheritance takes priority. Probes are evaluated only when no parent call matched well
      // enough.
      if (inherited.getInference() != null) {
        // Any non-null "inference" indicates that we have a result here.
        ParentOfOriginResult<InheritedParentOfOrigin> inheritedResult = 
            new ParentOfOriginResult<>(inherited, 
                Collections.emptyList());
        detMap.put(cnDetails,inheritedResult);
        
      } else if (shouldEvaluateProbes(cnDetails) && hasProbandBafs && hasParentBafs
          && includeBaf) {
        // For example, a CN value of -1 maps to SINGLE_LOSS and is evaluated, while 0 maps to
        // NOT_CALCULATED and is skipped below.
        ParentOfOriginEventType eventType =
            ParentOfOriginEventType.valueOfCnValue(cnDetails.value);
        if (eventType.canCalculateParentOfOrigin()) {
          /*
           * Calculation requires BAFs of the proband and at least one parent.
           */
          ParentOfOriginProbeEvaluator<?> probeEvaluator = 
              (eventType.isUpd()) ? updProbeEvaluator : standardProbeEvaluator;
          ParentOfOriginResult<BayesianParentOfOrigin> poWithProbes = 
              probeEvaluator.calculateParentOfOrigin(eventType,
                  cnDetails.region, result.getExcludedRegions(), parentsPresent);
          detMap.put(cnDetails,poWithProbes);
        }
      }
    }
    
    for (CallDetails snpDetails : snpDetailsList) {
      ParentOfOriginEventType eventType =
          ParentOfOriginEventType.valueOfSnpValue(snpDetails.value);
      // SNP calls skip the inheritance check entirely. For example, value 1 (AOH) proceeds, while
      // value 3 maps to NOT_CALCULATED and is skipped.
      if (!eventType.canCalculateParentOfOrigin() ||
          !shouldEvaluateProbes(snpDetails)) {
        continue;
      }

      ParentOfOriginOverlap.OverlapAnalysisResult result = 
          overlapCalculator.analyzeCall(snpDetails.region);

      // Unlike the CN loop, a SNP call that fails this test gets no entry at all.
      if (hasProbandBafs && hasParentBafs && includeBaf) {
        /*
         * Calculation requires BAFs of the proband and at least one parent.
         */
        ParentOfOriginProbeEvaluator<?> probeEvaluator = 
            (eventType.isUpd()) ? updProbeEvaluator : standardProbeEvaluator;
        ParentOfOriginResult<BayesianParentOfOrigin> poWithProbes = 
            probeEvaluator.calculateParentOfOrigin(eventType,
                snpDetails.region, result.getExcludedRegions(), parentsPresent);
        detMap.put(snpDetails,poWithProbes);
      }
    }
    
    /*
     * Sort to get inheritance in a predictable order
     */
    svDetailsList.sort(PerSampleVariantCalls.VARIANT_DETAILS_COMPARATOR);
    
    // svDetailsList was sorted in place just above, so the caller's list order changes too.
    for (CallDetails svDetails : svDetailsList) {
      ArrayList<PerSampleVariantMatches> result = 
          overlapCalculator.analyzeSvCall(svDetails); 
      // Variant calls have no probe-based fallback. With no inference they are left out of the
      // map.
      InheritedParentOfOrigin inherited = 
          getSeqvarInheritedParentOfOrigin(result, svDetails);
      if (inherited.getInference() != null) {
        // Any non-null "inference" indicates that we have a result here.
        ParentOfOriginResult<InheritedParentOfOrigin> inheritedResult = 
            new ParentOfOriginResult<>(inherited, 
                Collections.emptyList());
        detMap.put(svDetails,inheritedResult);
      }
    }
    return detMap;
  }
  
  /**
   * Calculate the parent of origin of an UPD or AOH region.
   * @param call
   * @param parentsPresent
   */
  ParentOfOriginResult<BayesianParentOfOrigin> calculateUpdParentOfOrigin(
      ValuedRegion<Integer> call,
      Set<LinkedRelationship> parentsPresent) {
    // Builds its own evaluator, independent of calculate. The value goes through valueOfSnpValue,
    // so it must use SNP codes; other values map to NOT_CALCULATED.
    ParentOfOriginOverlap.OverlapAnalysisResult overlapResult = 
        overlapCalculator.analyzeCall(call.getRegion());
    ParentOfOriginUpdProbeEvaluator probeEvaluator = 
      new ParentOfOriginUpdProbeEvaluator(bafsList, parentGtPriors);
    ParentOfOriginResult<BayesianParentOfOrigin> poWithProbes = 
        probeEvaluator.calculateParentOfOrigin(
            ParentOfOriginEventType.valueOfSnpValue(call.getValue()),  
            call.getRegion(), overlapResult.getExcludedRegions(), parentsPresent);
   return poWithProbes;
  }
  
  
  /**
   * Calculate parent-of-origin for an inherited CN or CNV call.
   * 
   * @param overlappingRegions
   * @param details
   * @param minimumSimilarityScore
   */
  private InheritedParentOfOrigin getCNInheritedParentOfOrigin(
          ArrayList<PerSampleMatches> overlappingRegions,
          CallDetails details,
          double minimumSimilarityScore) {
    // The gain flag picks the direction that maybeFromParent checks each parent call's copy-number
    // value against.
    LinkedCNFilterCalculator.ProbandCopyNumber probandCopyNumber = (details.gain) ? 
         LinkedCNFilterCalculator.ProbandCopyNumber.GAIN : LinkedCNFilterCalculator.ProbandCopyNumber.LOSS;          

    // An EnumSet collapses repeats, so a parent with several matching calls is recorded once.
    EnumSet<ParentOfOriginRelationship> relationshipSet =
            EnumSet.noneOf(ParentOfOriginRelationship.class);        
        for (PerSampleMatches perSampleMatches : overlappingRegions) {
          ParentOfOriginRelationship relationship =
              ParentOfOriginRelationship.valueOfLinkedRelationship(
                  perSampleMatches.perSampleCalls.relationship);
          
          // Linked samples with no parent-of-origin relationship, and chromosomes excluded by sex,
          // contribute nothing.
          if (shouldComputeInherited(details.region.chromName(), 
              relationship, isProbandFemale)) {
            
            for (ValuedRegion<Integer> overlappingRegion : 
                perSampleMatches.foundCalls) { 
              /*
               * Score how similar the parent's call is to the proband's call.
               */
              if (probandCopyNumber.maybeFromParent(overlappingRegion.getValue())) {
                double eventScore = EventSimilarity.regionScore(details.region, 
                    overlappingRegion.getRegion());
                // The comparison is strict, so a score exactly equal to the minimum does not count
                // as a match.
                if (eventScore > minimumSimilarityScore) {
                  relationshipSet.add(relationship);
                }
              }
            }
          }

        }
     
    return new InheritedParentOfOrigin.CNInheritedParentOfOrigin(relationshipSet);
  }

  /**
   * Calculate parent-of-origin for an inherited variant seqvar event.
   * 
   * @param matchingVariants
   * @param details
   */
  private InheritedParentOfOrigin getSeqvarInheritedParentOfOrigin(
          ArrayList<PerSampleVariantMatches> matchingVariants,
          CallDetails details) {    
    EnumSet<ParentOfOriginRelationship> relationshipSet =
            EnumSet.noneOf(ParentOfOriginRelationship.class);        
    
        for (PerSampleVariantMatches perSampleMatches : matchingVariants) {
          ParentOfOriginRelationship relationship =
              ParentOfOriginRelationship.valueOfLinkedRelationship(
                  perSampleMatches.perSampleCalls.relationship);
          
          if (shouldComputeInherited(details.region.chromName(), 
              relationship, isProbandFemale)) {
            
            // Any overlapping variant found for that parent counts; unlike CN calls, no similarity
            // score is applied.
            if (!perSampleMatches.foundCalls.isEmpty()) {
              relationshipSet.add(relationship);
            }
          }
        }
     
    // Pass on the proband zygosity.
    return new InheritedParentOfOrigin.SeqVarInheritedParentOfOrigin(
        relationshipSet, details.sequenceVariant.getParent().getSample().getZygosity());
  }
  
  /**
   * Whether or not we should evaluate probes relating to a particular call.
   * 
   * <p>Always for a female proband; for a male proband only for calls on
   * autosomes or UPD calls.
   * @param details
   */
  private boolean shouldEvaluateProbes(CallDetails details) {
    // For example, a male proband's SINGLE_GAIN on chrX is not evaluated, but a UPD SNP call on
    // chrX is.
    return (isProbandFemale ||
        isAutosome(details) ||
        isUpd(details));
  }
  
  /**
   * @return true if the call's chromosome is an autosome
   */
  private boolean isAutosome(CallDetails details) {
    return autosomeNames.contains(details.region.chromName());
  }
  
  /**
   * Return true if the details' value is an UPD type.
   * @param details
   */
  private boolean isUpd(CallDetails details) {
    // CN calls are never treated as UPD, whatever their value.
    if (details.callType == CallDetails.CallType.SNP) {
      ParentOfOriginEventType eventType =
          ParentOfOriginEventType.valueOfSnpValue(details.value);
      return eventType.isUpd();
    } else {
      return false;
    }
  }

  /**
   * Whether a linked sample's calls may be used for inheritance: never on
   * chrY, and not from the father on chrX of a male proband.
   * 
   * @param chromName
   * @param relationship
   * @param isProbandFemale
   */
  private static boolean shouldComputeInherited(String chromName,
          ParentOfOriginRelationship relationship, boolean isProbandFemale) {
    // Compares to the literal names "chrX" and "chrY", ignoring case; a chromosome named "X" would
    // not match.
    boolean isChrX = chromName.equalsIgnoreCase("chrX");
    boolean isChrY = chromName.equalsIgnoreCase("chrY");
    boolean bothMale = !isProbandFemale
            && relationship == ParentOfOriginRelationship.FATHER;
    // For example, a male proband with FATHER on chrX gives false, and with MOTHER on chrX gives
    // true. A null relationship always gives false.
    return relationship != null && !isChrY && !(bothMale && isChrX);
  }
  
  void resetParentOfOriginProbeColors(
      CallDetails.CallType callType,
      Integer callValue,
      ChromosomeRegion callRegion,
      ParentOfOriginProbeColors[] probeColors) {
    // Call types other than CN and SNP keep this null, so nothing is reset.
    ParentOfOriginEventType eventType = null;
    if (callType == CallDetails.CallType.CN) {
      eventType = ParentOfOriginEventType.valueOfCnValue(callValue);
    } else if (callType == CallDetails.CallType.SNP) {
      eventType = ParentOfOriginEventType.valueOfSnpValue(callValue);
    }
    if (eventType != null
        && eventType.canCalculateParentOfOrigin()) {
      for (ParentOfOriginBafs bafs : bafsList) {
        // Only proband tracks supply probe indices; parent tracks are ignored here.
        if (bafs.relationship==ParentOfOriginRelationship.PROBAND) {
          // The chromosome number indexes the per-chromosome color array, so the array must cover
          // every chromosome index used by the calls.
          ParentOfOriginProbeColors parentOfOriginColors = 
              probeColors[callRegion.chromosome()];
          ParentOfOriginProbes probes = bafs.findProbes(callRegion);
          for (int probeIndex : probes.probeIndices) {
            parentOfOriginColors.resetColor(probeIndex);
          }
        }
      }
    }
  }
 }
