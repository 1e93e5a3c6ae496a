/*
 * Declares the view of one sample that the review screens read: attributes, processing types,
 * factors, quality figures, event counts and which kinds of calls and probes the sample has.
 * Besides the getters it has a few mutators and listener registration. SampleInfoUpdateSubmitter
 * shows the intended order: change a factor with updateFactor, read getFactors and getSample to
 * store the factors, then pass a freshly loaded preload to update.
 */
package bd.nexus.view.cn.drilldown;

import bd.domainentities.core.Sample;
import bd.nexus.DNAProcessingType;
import bd.nexus.SNVProcessingType;
import bd.nexus.SampleInfoPreload;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.operations.hrd.HrdRegionsAndBreakpoints;
import bd.nexus.settings.ncn.NCNProcessingType;

import java.util.Map;

/**
 * What the sample review shows of a sample: its attributes, processing types, factors and
 * event counts, kept current from the stored sample. Listeners hear of each update.
 */
public interface SampleInfo {

    interface Listener {
        void sampleInfoChanged();
    }

    /**
     * The submitters call this on the worker's result after the factors were stored, so the
     * getters reflect the saved sample.
     */
    void update(SampleInfoPreload preload);

    void updateHrdData(HrdRegionsAndBreakpoints hrdRegionsAndBreakpoints);

    int getSampleVersion();

    Sample getSample();

    String getSampleType();

    DNAProcessingType getProcessingType();

    SNVProcessingType getSnvProcessingType();

    String getSnvProcessingSetting();

    FileProcessingType getFileProcType();

    NCNProcessingType getNcnProcessingType();

    Map<String, String> getFactors();

    /**
     * Only changes the factors held here; storing them with the sample is a separate step, as in
     * saveAndUpdateSample.
     */
    void updateFactor(String factor, String value);

    String getFactor(String factorName);

    void setPhenotypeExpressivity(Map<String, Integer> newExpressivityMap);

    Map<String, Integer> getExpressivityMap();

    String getOrganism();

    String getBuild();

    String getDataTypeVersion();

    String getProcessingSetting();

    String getSampleName();

    String getStatus();

    Float getQuality();

    Float getSnpQuality();

    String getCaptureBias();

    int getOneCopyGain();

    int getTwoOrMoreCopyGain();

    int getOneCopyLoss();

    int getTwoOrMoreCopyLoss();

    float getCNVPercent();

    int getAOH();

    float getAOHPercent();

    float getDiscardedPercent();

    HrdRegionsAndBreakpoints getHrdRegionsAndBreakpoints();

    Map<String, String> getBamProcessingStats();

    String getDiploidRegions();

    String getEstimatedGender();

    Map<String, String> getAttributes();

    boolean hasCNCalls();

    boolean hasCNProbes();

    boolean hasSNPCalls();

    boolean hasSNPProbes();

    boolean hasSeqVarData();

    boolean hasSvData();

    String getSeqVarProcServerVersion();

    String getArrayFileName();

    String getLockedPhenotypeOntologyRelease();

    void addWeakListener(Listener listener);

    void removeListener(Listener listener);
}
