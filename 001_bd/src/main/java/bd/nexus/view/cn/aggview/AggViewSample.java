/*
 * Holds one aggregate-view sample's copy-number and zygosity calls, its processing types and its
 * probe data manager. The calls start as empty lists built for the organism, and the load methods
 * replace them only when the sample's DNA data has them. finalizeCalls then packs both into the
 * SampleData call profile. The probe loader passes that profile to loadProbesSingleChr to build
 * per-probe call caches.
 */
package bd.nexus.view.cn.aggview;

import bd.collections.genome.GenomeData;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.nexus.DNAProcessingType;
import bd.nexus.SampleDataConverter;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.datatype.FileProcessingTypes;
import bd.nexus.settings.io.DNAProcessingTypes;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.data.SampleData;

import scala.Option;

class AggViewSample {

    private final OrganismInfo organismInfo;
    final Sample sample;

    private ValuedRegionList<Integer> cnCalls;
    private ValuedRegionList<Integer> zgCalls;
    private SampleData callProfile = null;
    private FileProcessingType fileProcessingType = null;
    private DNAProcessingType dnaProcessingType = null;
    private final AggViewProbesDataManager probesManager;

    AggViewSample(OrganismInfo organismInfo, Sample sample) {
        this.organismInfo = organismInfo;
        this.sample = sample;
        // The empty lists let finalizeCalls build a profile even when the sample has no calls of
        // one kind.
        cnCalls = new DefaultValuedRegionListBuilder<Integer>(organismInfo).extract();
        zgCalls = new DefaultValuedRegionListBuilder<Integer>(organismInfo).extract();
        probesManager = new AggViewProbesDataManager(organismInfo, sample);
    }

    /**
     * Empty Scala options become null, which the OrNull getters then return.
     */
    void loadProcessingTypes() {
        Option<FileProcessingType> fileProcType = FileProcessingTypes.getFileProcessingType(sample.dnaData());
        fileProcessingType = fileProcType.isDefined() ? fileProcType.get() : null;

        Option<DNAProcessingType> dnaProcType = DNAProcessingTypes.getDNAProcessingType(sample);
        dnaProcessingType = dnaProcType.isDefined() ? dnaProcType.get() : null;
    }

    void loadCopyNumberCalls() {
        DNASampleData dnaSampleData = sample.dnaData();
        Option<GenomeData> cnData = dnaSampleData.calls();
        // When the sample has no calls, the empty list from the constructor is kept.
        if (cnData.isDefined())
            cnCalls = SampleDataConverter.calls(organismInfo, cnData);
    }

    void loadZygosityCalls() {
        DNASampleData dnaSampleData = sample.dnaData();
        Option<GenomeData> zgData = dnaSampleData.snpCall();
        if (zgData.isDefined())
            zgCalls = SampleDataConverter.calls(organismInfo, zgData);
    }

    /**
     * Must run after the call loaders; until then getCallProfileOrNull returns null, and
     * loadProbesSingleChr builds no call caches.
     */
    void finalizeCalls() {
        // The lists are read at this moment, so calls loaded afterwards are not in the profile
        // until finalizeCalls runs again.
        ValuedGenome<Integer> cnCallsVG = new ValuedGenome<>(organismInfo, cnCalls);
        ValuedGenome<Integer> zgCallsVG = new ValuedGenome<>(organismInfo, zgCalls);
        callProfile = new SampleData(cnCallsVG, zgCallsVG);
    }

    /**
     * One manager per sample, created in the constructor, so its loaded chromosome and caches
     * persist across load requests.
     */
    AggViewProbesDataManager getProbesData() {
        return probesManager;
    }

    FileProcessingType getFileProcessingTypeOrNull() {
        return fileProcessingType;
    }

    DNAProcessingType getDnaProcessingTypeOrNull() {
        return dnaProcessingType;
    }

    SampleData getCallProfileOrNull() {
        return callProfile;
    }

}
