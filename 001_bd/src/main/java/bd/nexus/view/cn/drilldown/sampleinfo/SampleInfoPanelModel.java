/*
 * A SampleInfo used by the sample info panel that passes almost every call to a wrapped persisted
 * SampleInfo while keeping unsaved user edits to factors and phenotype expressivity in two local
 * maps. Reads of factors and expressivity prefer these edits, and updateFactor and
 * setPhenotypeExpressivity write only to the local maps, never to the wrapped model.
 * resetDirtiedInfo throws the edits away, so reads fall back to persisted values. update,
 * updateHrdData and listener registration go straight to the wrapped model.
 */
package bd.nexus.view.cn.drilldown.sampleinfo;

import bd.domainentities.core.Sample;
import bd.nexus.DNAProcessingType;
import bd.nexus.SNVProcessingType;
import bd.nexus.SampleInfoPreload;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.operations.hrd.HrdRegionsAndBreakpoints;
import bd.nexus.settings.ncn.NCNProcessingType;
import bd.nexus.view.cn.drilldown.SampleInfo;

import java.util.HashMap;
import java.util.Map;

public class SampleInfoPanelModel implements SampleInfo {
    /**
     * This is the wrapped model that every call not about edits is passed to; only the constructor
     * assigns it.
     */
    private SampleInfo persistedModel;

    // User-updated factors to display to UI in lieu of factors in persistedModel
    private final Map<String,String> factors = new HashMap<>();

    // User-updated phenotypeExpressivity to display to UI in lieu of expressivityMap in persistedModel
    private final Map<String, Integer> phenotypeExpressivity = new HashMap<>();

    SampleInfoPanelModel(SampleInfo info) {
        this.persistedModel = info;
    }

    @Override
    public int getSampleVersion() {
        return persistedModel.getSampleVersion();
    }

    @Override
    public String getEstimatedGender() {
        return persistedModel.getEstimatedGender();
    }

    @Override
    public Sample getSample() {
        return persistedModel.getSample();
    }

    @Override
    public String getSampleType() {
        return persistedModel.getSampleType();
    }

    @Override
    public DNAProcessingType getProcessingType() {
        return persistedModel.getProcessingType();
    }

    @Override
    public SNVProcessingType getSnvProcessingType() {
        return persistedModel.getSnvProcessingType();
    }

    @Override
    public String getSnvProcessingSetting() {
        return persistedModel.getSnvProcessingSetting();
    }

    @Override
    public FileProcessingType getFileProcType() {
        return persistedModel.getFileProcType();
    }

    @Override
    public NCNProcessingType getNcnProcessingType() {
        return persistedModel.getNcnProcessingType();
    }

    @Override
    public Map<String, String> getFactors() {
        // Starts from a copy of the persisted factors and lays the edits over it, so edited keys
        // win. Example: persisted {a=1, b=2} with edits {b=3} gives {a=1, b=3}. The result is a
        // new map, so changing it affects neither source.
        Map<String, String> result = new HashMap<>(persistedModel.getFactors());
        result.putAll(factors);

        return result;
    }

    @Override
    public String getOrganism() {
        return persistedModel.getOrganism();
    }

    @Override
    public String getBuild() {
        return persistedModel.getBuild();
    }

    @Override
    public String getProcessingSetting() {
        return persistedModel.getProcessingSetting();
    }

    @Override
    public String getSampleName() {
        return persistedModel.getSampleName();
    }

    @Override
    public String getStatus() {
        return persistedModel.getStatus();
    }

    @Override
    public String getDataTypeVersion() {
        return persistedModel.getDataTypeVersion();
    }

    @Override
    public Float getQuality() {
        return persistedModel.getQuality();
    }

    @Override
    public Float getSnpQuality() {
        return persistedModel.getSnpQuality();
    }

    @Override
    public String getCaptureBias() {
        return persistedModel.getCaptureBias();
    }

    @Override
    public int getOneCopyGain() {
        return persistedModel.getOneCopyGain();
    }

    @Override
    public int getTwoOrMoreCopyGain() {
        return persistedModel.getTwoOrMoreCopyGain();
    }

    @Override
    public int getOneCopyLoss() {
        return persistedModel.getOneCopyLoss();
    }

    @Override
    public int getTwoOrMoreCopyLoss() {
        return persistedModel.getTwoOrMoreCopyLoss();
    }

    @Override
    public float getCNVPercent() {
        return persistedModel.getCNVPercent();
    }

    @Override
    public int getAOH() {
        return persistedModel.getAOH();
    }

    @Override
    public float getAOHPercent() {
        return persistedModel.getAOHPercent();
    }

    @Override
    public float getDiscardedPercent() {
        return persistedModel.getDiscardedPercent();
    }

    @Override
    public HrdRegionsAndBreakpoints getHrdRegionsAndBreakpoints() {
        return persistedModel.getHrdRegionsAndBreakpoints();
    }

    @Override
    public Map<String, String> getBamProcessingStats() {
        return persistedModel.getBamProcessingStats();
    }

    @Override
    public String getDiploidRegions() {
        return persistedModel.getDiploidRegions();
    }

    @Override
    public void update(SampleInfoPreload preload) {
        persistedModel.update(preload);
    }

    @Override
    public void updateHrdData(HrdRegionsAndBreakpoints regionsAndBreakpoints) {
        persistedModel.updateHrdData(regionsAndBreakpoints);
    }

    @Override
    public void updateFactor(String factorName, String value) {
        // Only the local map changes. A null value is stored as a real entry, and getFactor then
        // returns null instead of the persisted value.
        factors.put(factorName, value);
    }

    @Override
    public String getFactor(String factorName) {
        // An edit for factorName wins even if it is null. The persisted getFactor call is made on
        // every lookup, because getOrDefault evaluates its default argument before the lookup.
        return factors.getOrDefault(factorName, persistedModel.getFactor(factorName));
    }

    @Override
    public void setPhenotypeExpressivity(Map<String, Integer> newExpressivityMap) {
        // The copy is taken before clearing because getExpressivityMap can return this same map;
        // passing it back in would otherwise be emptied before putAll runs.
        Map<String, Integer> copy = new HashMap<>(newExpressivityMap);
        phenotypeExpressivity.clear();
        phenotypeExpressivity.putAll(copy);
    }

    @Override
    public Map<String, Integer> getExpressivityMap() {
        // Returns the live edit map, not a copy. An empty edit map counts as "no edits", so
        // setting an empty map shows the persisted values instead of none.
        if (!phenotypeExpressivity.isEmpty()) return phenotypeExpressivity;

        return persistedModel.getExpressivityMap();
    }

    @Override
    public void addWeakListener(Listener listener) {
        // Listeners are registered on the wrapped model; nothing in this class notifies them of
        // local edits.
        persistedModel.addWeakListener(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        persistedModel.removeListener(listener);
    }

    @Override
    public boolean hasCNCalls() {
        return persistedModel.hasCNCalls();
    }

    @Override
    public boolean hasCNProbes() {
        return persistedModel.hasCNProbes();
    }

    @Override
    public boolean hasSNPCalls() {
        return persistedModel.hasSNPCalls();
    }

    @Override
    public boolean hasSNPProbes() {
        return persistedModel.hasSNPProbes();
    }

    @Override
    public boolean hasSeqVarData() {
        return persistedModel.hasSeqVarData();
    }

    @Override
    public boolean hasSvData() {
        return persistedModel.hasSvData();
    }

    @Override
    public Map<String, String> getAttributes() {
        return persistedModel.getAttributes();
    }

    @Override
    public String getSeqVarProcServerVersion() {
        return persistedModel.getSeqVarProcServerVersion();
    }

    @Override
    public String getArrayFileName() {
        return persistedModel.getArrayFileName();
    }

    public void resetDirtiedInfo() {
        // Clears both edit maps, after which getFactors, getFactor and getExpressivityMap return
        // only persisted values.
        phenotypeExpressivity.clear();
        factors.clear();
    }

    @Override
    public String getLockedPhenotypeOntologyRelease() {
        return persistedModel.getLockedPhenotypeOntologyRelease();
    }

}
