/*
 * Loads one trio member's server data into genome-wide structures for the organism: copy-number
 * and SNP calls, SNP probe values, B-allele-frequency thresholds and sequence-variant positions.
 * The loaders share no state except the organism. calledEventMask starts empty, with one region
 * map per chromosome.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.dbentities.io.iae.gson.IAEExclusionStrategy;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.nexus.DNAProcessingType;
import bd.nexus.SampleDataConverter;
import bd.nexus.settings.io.DNAProcessingTypes;
import bd.nexus.view.cn.drilldown.LinkedRelationship;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;

import scala.Option;
import scala.collection.JavaConversions;

class TrioAnalysis {
    static final EnumSet<LinkedRelationship> SAMPLE_RELATIONSHIPS_TO_ADD =
            EnumSet.of(LinkedRelationship.PROBAND, LinkedRelationship.FATHER, LinkedRelationship.MOTHER);

    final OrganismInfo organism;
    final TrioAnalysisCalledEventMask calledEventMask;

    TrioAnalysis(OrganismInfo organism) {
        this.organism = organism;
        // Sized by the organism's chromosome count, so any genome passed to addCalledEvents must
        // have at least that many chromosomes.
        calledEventMask = new TrioAnalysisCalledEventMask(organism.chromosomes().length);
    }

    ValuedGenome<Integer> loadCnCallsFromServer(DNASampleData dnaSampleData) {
        return new ValuedGenome<Integer>(organism, SampleDataConverter.calls(organism, dnaSampleData.calls()));
    }

    ValuedGenome<Integer> loadSnpCallsFromServer(DNASampleData dnaSampleData) {
        return new ValuedGenome<Integer>(organism, SampleDataConverter.calls(organism, dnaSampleData.snpCall()));
    }

    ValuedGenome<ChannelVal> loadSnpProbesFromServer(DNASampleData dnaSampleData) {
        return SampleDataConverter.chanValProbes(organism, dnaSampleData.allProbesStream(DNASampleData.SNP_PROBES()).get());
    }

    TrioAnalysisBafThresholds loadBafThresholdsFromServer(Sample sample, DNASampleData dnaSampleData) {
        // Loads the sample's attributes before the processing-type lookup reads the sample.
        sample.loadAttributes();
        Option<DNAProcessingType> dnaProcessingTypeOption = DNAProcessingTypes.getDNAProcessingType(sample);
        final TrioAnalysisBafThresholds bafThresholds;
        if (dnaProcessingTypeOption.isDefined()) {
            final DNAProcessingType dnaProcessingType = dnaProcessingTypeOption.get();
            final Map<String, String> zgThresholds = DNAProcessingTypes.getZygosityThresholds(dnaSampleData, dnaProcessingType);
            // A null or empty threshold map falls back to ALL_DEFAULT, and so does a missing
            // processing type. A partial map is passed on, and its absent keys get defaults.
            if (zgThresholds == null || zgThresholds.isEmpty()) {
                bafThresholds = TrioAnalysisBafThresholds.ALL_DEFAULT;
            } else {
                bafThresholds = new TrioAnalysisBafThresholds(zgThresholds);
            }
        } else { // Missing DNAProcessingType, use built-in defaults
            bafThresholds = TrioAnalysisBafThresholds.ALL_DEFAULT;
        }
        return bafThresholds;
    }

    List<IAEPosition> loadSeqVarPositionsFromServer(Sample sample) {
        // Uses the minimal exclusion strategy and wraps the returned Scala sequence as a Java
        // List.
        IAEExclusionStrategy exclusionStrategy = IAEExclusionStrategy.newMinExclusionStrategy();
        return JavaConversions.asJavaList(sample.dnaData().seqvarData().retrieveEvents(exclusionStrategy));
    }
}
