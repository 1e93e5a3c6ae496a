/*
 * Checks whether linked parent samples are consistent with a proband by counting Mendelian errors
 * in BAF-derived genotypes and SNV genotypes. Each addSample call merges copy-number and SNP calls
 * into the shared calledEventMask. It also feeds genotypes into two progression sets keyed by
 * relationship, either by loading a sample's data from the server or by taking values already
 * loaded. calculateResult must come after all samples are added: it counts errors for each data
 * type against the mask and packs them into a VerifyParentsResult.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.dbentities.io.iae.gson.IAEPosition;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.LinkedRelationship;
import bd.nexus.view.cn.drilldown.SamplePlotData;

import java.util.List;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;

public class VerifyParents extends TrioAnalysis {

    /**
     * Both sets collect genotypes for each relationship across addSample calls and are read only
     * in calculateResult.
     */
    private final VerifyParentsBafGenotypeProgressionSet bafGenotypeProgressionSet;
    private final VerifyParentsSnvGenotypeProgressionSet snvGenotypeProgressionSet;
    
    public VerifyParents(OrganismInfo organism) {
        super(organism);
        bafGenotypeProgressionSet = new VerifyParentsBafGenotypeProgressionSet(organism);
        snvGenotypeProgressionSet = new VerifyParentsSnvGenotypeProgressionSet(organism);
    }
    
    public void addSample(
        LinkedRelationship linkedRelationship,
        Sample sample)
    {
        // Relationships outside SAMPLE_RELATIONSHIPS_TO_ADD are dropped silently, so neither their
        // calls nor their genotypes affect the mask or the counts.
        if (!SAMPLE_RELATIONSHIPS_TO_ADD.contains(linkedRelationship)) {
            return;
        }
        DNASampleData dnaSampleData = sample.dnaData();
        // Returning here also skips the sequence-variant check further down, so a sample whose DNA
        // data is missing or unprocessed contributes no SNV genotypes even if it has
        // sequence-variant data.
        if (dnaSampleData == null || !dnaSampleData.isProcessed()) {
            return;
        }
        if (dnaSampleData.hasCNCalls())
        {
            calledEventMask.addCalledEvents(loadCnCallsFromServer(dnaSampleData));
        }
        if (dnaSampleData.hasSNPCalls())
        {
            calledEventMask.addCalledEvents(loadSnpCallsFromServer(dnaSampleData));
        }
        if (dnaSampleData.hasSNPProbes())
        {
            // BAF genotypes need both the probe values and the thresholds loaded for this
            // particular sample.
            ValuedGenome<ChannelVal> snpProbesVG = loadSnpProbesFromServer(dnaSampleData);
            TrioAnalysisBafThresholds bafThresholds = loadBafThresholdsFromServer(sample, dnaSampleData);
            bafGenotypeProgressionSet.addGenotypes(linkedRelationship, snpProbesVG, bafThresholds);
        }
        if (sample.hasSeqVarData())
        {
            snvGenotypeProgressionSet.addGenotypes(linkedRelationship, loadSeqVarPositionsFromServer(sample));
        }
    }

    /**
     * Same routing as the loading overload, but for data already in hand; each null argument means
     * that data type is absent and it is skipped.
     */
    public void addSample(
        LinkedRelationship linkedRelationship,
        ValuedGenome<Integer> cnCallsVG,
        ValuedGenome<Integer> snpCallsVG,
        SamplePlotData.GenomeValues bafValues,
        TrioAnalysisBafThresholds bafThresholds,
        List<IAEPosition> seqVarPositions)
    {
        if (!SAMPLE_RELATIONSHIPS_TO_ADD.contains(linkedRelationship)) {
            return;
        }
        if (cnCallsVG != null)
        {
            calledEventMask.addCalledEvents(cnCallsVG);
        }
        if (snpCallsVG != null)
        {
            calledEventMask.addCalledEvents(snpCallsVG);
        }
        if (bafValues != null)
        {
            bafGenotypeProgressionSet.addGenotypes(linkedRelationship, bafValues, bafThresholds);
        }
        if (seqVarPositions != null)
        {
            snvGenotypeProgressionSet.addGenotypes(linkedRelationship, seqVarPositions);
        }
    }
    
    /**
     * A data type whose set has no samples to verify is never added, so that part of the result
     * keeps its default no-data text and raises no warning.
     */
    public VerifyParentsResult calculateResult()
    {
        VerifyParentsResult result = new VerifyParentsResult();
        if (bafGenotypeProgressionSet.hasSamplesToVerify())
        {
            boolean isSingleParent = bafGenotypeProgressionSet.isSingleParent();
            VerifyParentsCounts counts = bafGenotypeProgressionSet.calculateCounts(calledEventMask);
            result.addBafResult(counts.nMendelianErrors, counts.nPositionsTested, isSingleParent);
        }
        if (snvGenotypeProgressionSet.hasSamplesToVerify())
        {
            boolean isSingleParent = snvGenotypeProgressionSet.isSingleParent();
            VerifyParentsCounts counts = snvGenotypeProgressionSet.calculateCounts(calledEventMask);
            result.addSnvResult(counts.nMendelianErrors, counts.nPositionsTested, isSingleParent);
        }
        return result;
    }
}
