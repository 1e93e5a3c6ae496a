/*
 * Keeps one display snapshot of a sample's DNA data per sample name, in a static cache.
 * getSampleInfo must run on the EDT. It reads the sample's attributes and reuses the cached
 * instance when its sample is still reachable with the same version and creation start time;
 * otherwise it creates and caches a new instance. The private update then copies the values,
 * rebuilds the factor, expressivity and attribute maps from the sample, and notifies weakly held
 * listeners. The sample is held only weakly, so getSample falls back through the cache by name
 * once it has been collected. update(SampleInfoPreload) refreshes an existing instance from
 * preloaded data.
 */
package bd.nexus;

import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.nexus.datatype.AffyCytoScanXONFileType;
import bd.nexus.datatype.AffyOncoScanFileType;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.datatype.ImaGeneFileType;
import bd.nexus.hpo.HPO;
import bd.nexus.operations.hrd.HrdRegionsAndBreakpoints;
import bd.nexus.settings.ncn.NCNProcessingType;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.uiutil.ThreadCheck;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import legacy.bd.util.Pair;

import scala.Option;
import scala.collection.JavaConversions;

/**
 * Instances are created only through getSampleInfo, so each one is registered in cachedInstances
 * when it is created.
 */
public class SampleInfoImpl implements SampleInfo {

    private String name;
    /**
     * Weak so that the cache does not keep Sample objects alive; it is replaced whenever a newer
     * object for the same name is bound.
     */
    private WeakReference<Sample> sampleRef;
    private ProcTypeInfo procTypes;
    private final String org;
    private final String build;
    private String procSetting;
    private String snvProcSetting;
    private String dataTypeVersion;
    private String status;
    private float quality;
    /**
     * Holds -1 when the attribute is absent; getSnpQuality turns that into null.
     */
    private float snpQuality;
    private String capture;
    private int numOfGains;
    private int numOfHighCopyGains;
    private int numOfOneCopyLoss;
    private int numOfHomozygousLoss;
    private float percentCNV;
    private int numOfAOH;
    private float percentAOH;
    private float percentDiscarded;
    private HrdRegionsAndBreakpoints hrdRegionsAndBreakpoints;
    private Map<String, String> bamProcessingStats;
    private String diploidRegions;
    private long creationStartTime;
    private String estimatedGender;
    /**
     * Sorted maps, so callers iterate keys in natural order; the getters return these live maps,
     * and each update clears and refills them.
     */
    private final Map<String,String> factorMap = new TreeMap<>();
    private final Map<String,Integer> phenotypeExpressivity = new TreeMap<>();
    private final Map<String,String> attributes = new TreeMap<>();
    /**
     * Used as a weak set: the Void values are always null, and a listener referenced nowhere else
     * can be collected and silently stops being notified.
     */
    private final Map<Listener, Void> listeners = new WeakHashMap<>();
    private boolean hasCNCalls;
    private boolean hasCNProbes;
    private boolean hasSNPCalls;
    private boolean hasSNPProbes;
    private boolean hasSeqVarData;
    private boolean hasSvData;
    private String seqVarProcVersion;
    private String arrayFileName;
    private String lockedPhenotypeOntologyRelease;

    /**
     * Keyed by sample name, so a new instance for a name replaces the old one, and older instances
     * resolve their sample through it when their weak reference is cleared.
     */
    private static final HashMap<String, SampleInfoImpl> cachedInstances = new HashMap<>();

    /**
     * Only the identity fields are set here; everything else keeps its default until update runs.
     */
    private SampleInfoImpl(final Sample sample,
            final ProcTypeInfo procTypes, final String org, final String build) {
        this.name = sample.name();
        this.sampleRef = new WeakReference<>(sample);
        this.org = org;
        this.build = build;
        this.procTypes = procTypes;
    }

    /**
     * Obtains a NOTIFYING (write-capable) SampleInfo instance.
     */
    public static SampleInfo getSampleInfo(final Sample sample,
            final ProcTypeInfo processingType, final HrdRegionsAndBreakpoints regionsAndBreakpoints) {
        if (!ThreadCheck.isEDT()) {
            throw new IllegalStateException("Must be called on EDT");
        }
        final DNASampleData dnaSampleData = sample.dnaData();
        final Map<String, String> cnCallCountMap = dnaSampleData.cnEventCountMap();

        final String org = dnaSampleData.getAttributeValue(DNASampleData.ORG());
        final String build = dnaSampleData.getAttributeValue(DNASampleData.BUILD());
        final String status = dnaSampleData.getAttributeValue(
                DNASampleData.STATUS());
        final String procSetting = dnaSampleData.getAttributeValue(
                DNASampleData.PROCESSING_SETTING());
        final Option<String> snvSettingName = sample.dnaData().seqvarData().settingName();
        final String dataTypeVersion = dnaSampleData.getAttributeValue(DNASampleData.DATA_TYPE_VERSION());
        String q = dnaSampleData.getAttributeValue(DNASampleData.QUALITY());
        // An empty quality becomes 0, while any other non-numeric text makes parseFloat throw
        // NumberFormatException.
        final float quality = "".equals(q) ? 0f : Float.parseFloat(q);
        // The "-1" default is the absent marker that getSnpQuality maps to null.
        final float snpQuality = Float.parseFloat(dnaSampleData.getAttributeVal(DNASampleData.SNP_QUALITY(), "-1"));
        final String capture = dnaSampleData.getAttributeValue(DNASampleData.CAPTURE_BIAS());
        final String diploidRegions = dnaSampleData.getDiploidRegions();
        // Integer.parseInt(null) throws NumberFormatException, so the count map must hold all four
        // event keys.
        final int numOfGains = Integer.parseInt(cnCallCountMap.get("Gain"));
        final int numOfHighCopyGains = Integer.parseInt(cnCallCountMap.get("Amplification"));
        final int numOfOneCopyLoss = Integer.parseInt(cnCallCountMap.get("Loss"));
        final int numOfHomozygousLoss = Integer.parseInt(cnCallCountMap.get("Homozygous Loss"));
        final float percentCNV = Float.parseFloat(
                dnaSampleData.getAttributeVal(DNASampleData.PERCENT_CNV(), "-1"));
        // A missing AOH count yields -1 on this path.
        final int numOfAOH = Integer.parseInt(dnaSampleData.getAttributeVal("AOH", "-1"));
        final float percentAOH = Float.parseFloat(dnaSampleData.getAttributeVal(DNASampleData.PERCENT_AOH(), "-1"));
        final float percentDiscarded = dnaSampleData.percentDiscarded();
        final Map<String, String> bamProcessingStats = JavaConversions.mapAsJavaMap(dnaSampleData.bamData().processingStats());
        final long creationStartTime = dnaSampleData.getCreationStartTime();
        final String estimatedGender = dnaSampleData.getAttributeValue(DNASampleData.ESTIMATED_GENDER());

        // The second element is the cached instance's sample, resolved through getSample, or null
        // if there is no entry or the sample is gone.
        final Pair<SampleInfoImpl, Sample> prev = getSampleInfo(sample.name());
        final Sample prevSample = prev.second;
        SampleInfoImpl sampleInfo = prev.first;

        // Checking prevSample first guarantees that getSampleVersion has a sample to dereference.
        // For example, if the cached entry has version 3 and the incoming sample has version 3
        // with the same creation time, the instance is kept and only rebound to the newer object;
        // version 4 replaces it.
        if (prevSample != null && sampleInfo != null && sampleInfo.getSampleVersion() == sample.getVersion() && sampleInfo.creationStartTime == creationStartTime) {
            sampleInfo.sampleRef = new WeakReference<>(sample);
        } else {
            // Listeners registered on the replaced instance stay on that instance and are not
            // carried over.
            sampleInfo = new SampleInfoImpl(sample, processingType, org, build);
            cachedInstances.put(sample.name(), sampleInfo);
        }

        final Option<String> svProcVersion = sample.dnaData().seqvarData().procVersion();
        // Listeners are notified inside update, before the processing types, array file name,
        // ontology release and HRD data below are assigned.
        sampleInfo.update(dataTypeVersion, procSetting, status, quality, snpQuality, capture, numOfGains, numOfHighCopyGains, numOfOneCopyLoss, numOfHomozygousLoss, percentCNV, numOfAOH, percentAOH, percentDiscarded, bamProcessingStats, diploidRegions, creationStartTime, estimatedGender,
                dnaSampleData.hasCNCalls(), dnaSampleData.hasProbes(), dnaSampleData.hasSNPCalls(), dnaSampleData.hasSNPProbes(), sample.hasSeqVarData(), dnaSampleData.hasSvData(), svProcVersion.isDefined() ? svProcVersion.get() : "",
                snvSettingName.isDefined() ? snvSettingName.get() : "");
        sampleInfo.setProcTypes(processingType);
        // Without array data, a reused instance keeps its previous array file name.
        if (dnaSampleData.hasArrayData()) {
            sampleInfo.arrayFileName = retrieveArraySourceFileName(dnaSampleData);
        }
        sampleInfo.lockedPhenotypeOntologyRelease = sample.getLockedPhenotypeOntologyRelease();

        sampleInfo.hrdRegionsAndBreakpoints = regionsAndBreakpoints;

        return sampleInfo;

    }

    /**
     * For the three special data types, all source names are joined; for example,
     * ["a.CEL","b.CEL"] gives "a.CEL, b.CEL", and an empty list gives "UNKNOWN". Other types
     * return the first entry of listFilenames, or null when it is empty.
     */
    private static String retrieveArraySourceFileName(DNASampleData dnaSampleData) {
        String dataTypeName = dnaSampleData.getAttributeVal(DNASampleData.DATATYPE());
        if (AffyOncoScanFileType.NAME().equals(dataTypeName)
                || AffyCytoScanXONFileType.NAME().equals(dataTypeName)
                || ImaGeneFileType.NAME().equals(dataTypeName)) {
            // Special case for these data types, display all source file names
            String[] fileNames = dnaSampleData.getSourceFileNames();
            if (fileNames.length > 0) {
                return String.join(", ", fileNames);
            }
            return "UNKNOWN";
        } else {
            // General case
            if (dnaSampleData.listFilenames().length > 0) {
                return dnaSampleData.listFilenames()[0];
            }
        }
        return null;
    }

    /**
     * Overwrites every scalar field, then rebuilds the three maps from the current sample.
     * getSample must therefore resolve to a non-null sample, because loadFactors dereferences it.
     */
    private void update(String dataTypeVersion, String procSetting, String status, float quality, float snpQuality, String capture, int numOfGains, int numOfHighCopyGains, int numOfOneCopyLoss, int numOfHomozygousLoss, float percentCNV, int numOfAOH, float percentAOH, float percentDiscarded, Map<String, String> bamProcessingStats, String diploidRegions, long creationStartTime, String estimatedGender, boolean hasCNCalls, boolean hasCNProbes, boolean hasSNPCalls, boolean hasSNPProbes, boolean hasSeqVarData, boolean hasSvData, final String seqVarProcVersion, final String snvProcSetting) {
        this.dataTypeVersion = dataTypeVersion;
        this.procSetting = procSetting;
        this.snvProcSetting = snvProcSetting;
        this.status = status;
        this.quality = quality;
        this.snpQuality = snpQuality;
        this.capture = capture;
        this.numOfGains = numOfGains;
        this.numOfHighCopyGains = numOfHighCopyGains;
        this.numOfOneCopyLoss = numOfOneCopyLoss;
        this.numOfHomozygousLoss = numOfHomozygousLoss;
        this.percentCNV = percentCNV;
        this.numOfAOH = numOfAOH;
        this.percentAOH = percentAOH;
        this.percentDiscarded = percentDiscarded;
        this.bamProcessingStats = bamProcessingStats;
        this.diploidRegions = diploidRegions;
        this.creationStartTime = creationStartTime;
        this.estimatedGender = estimatedGender;
        this.hasCNCalls = hasCNCalls;
        this.hasCNProbes = hasCNProbes;
        this.hasSNPCalls = hasSNPCalls;
        this.hasSNPProbes = hasSNPProbes;
        this.hasSeqVarData = hasSeqVarData;
        this.hasSvData = hasSvData;
        this.seqVarProcVersion = seqVarProcVersion;
        // loadExpressivity reads the phenotypes factor from factorMap, so loadFactors must run
        // first.
        loadFactors();
        loadExpressivity();
        loadAttributes();
        fireChange();
    }

    /**
     * Loads factors from sample into factor map.
     */
    private void loadFactors() {
        Sample sample = getSample();
        // Clearing first drops factors the sample no longer has; it also discards any edits made
        // through updateFactor.
        factorMap.clear();
        for (String factorName : sample.factorNames()) {
            factorMap.put(factorName, sample.factorValue(factorName));
        }
    }

    private void loadExpressivity() {
        Sample sample = getSample();
        // Taken from the factor map just rebuilt rather than straight from the sample.
        String phenoFactor = factorMap.get(Sample.PHENOTYPES());
        phenotypeExpressivity.clear();

        Set<String> phenoIds = HPO.deserializePhenotypeIds(phenoFactor);
        for (String id : phenoIds) {
            phenotypeExpressivity.put(id, sample.getPhenotypeExpressivity(id));
        }
    }

    private void loadAttributes() {
        attributes.clear();
        DNASampleData dnaData = getSample().dnaData();
        // Copied into this instance's own map, so later reads do not go through the sample.
        Map<String, String> attr = JavaConversions.asJavaMap(dnaData.allAttributes());
        attributes.putAll(attr);
    }

    @Override
    public void update(SampleInfoPreload preload) {
        // A preload without a sample is ignored, and no listener is notified.
        if (preload.getSample() != null) {
            doUpdate(preload);
        }
    }

    @Override
    public void updateHrdData(HrdRegionsAndBreakpoints hrdRegionsAndBreakpoints) {
        // Unlike the other setters, this does not call fireChange.
        this.hrdRegionsAndBreakpoints = hrdRegionsAndBreakpoints;
    }


    /**
     * Performs update from a preloaded sample info.
     */
    private void doUpdate(SampleInfoPreload preload) {
        // Mirrors the reads in getSampleInfo, but the four CN/SNP flags and the processing types
        // come from the preload.
        final Sample sample = preload.getSample();
        final DNASampleData dnaSampleData = sample.dnaData();
        final Map<String, String> cnCallCountMap = dnaSampleData.cnEventCountMap();
        final String status = dnaSampleData.getAttributeValue(
                DNASampleData.STATUS());
        final String procSetting = dnaSampleData.getAttributeValue(
                DNASampleData.PROCESSING_SETTING());
        final String dataTypeVersion = dnaSampleData.getAttributeValue(DNASampleData.DATA_TYPE_VERSION());
        String q = dnaSampleData.getAttributeValue(DNASampleData.QUALITY());
        final float quality = "".equals(q) ? 0f : Float.parseFloat(q);
        final float snpQuality = Float.parseFloat(dnaSampleData.getAttributeVal(DNASampleData.SNP_QUALITY(), "-1"));
        final String capture = dnaSampleData.getAttributeValue(DNASampleData.CAPTURE_BIAS());
        final String diploidRegions = dnaSampleData.getDiploidRegions();
        final int numOfGains = Integer.parseInt(cnCallCountMap.get("Gain"));
        final int numOfHighCopyGains = Integer.parseInt(cnCallCountMap.get("Amplification"));
        final int numOfOneCopyLoss = Integer.parseInt(cnCallCountMap.get("Loss"));
        final int numOfHomozygousLoss = Integer.parseInt(cnCallCountMap.get("Homozygous Loss"));
        final float percentCNV = Float.parseFloat(
                dnaSampleData.getAttributeVal(DNASampleData.PERCENT_CNV(), "-1"));
        // Here a missing AOH count yields 0.
        final int numOfAOH = Integer.parseInt(dnaSampleData.getAttributeVal("AOH", "0"));
        final float percentAOH = Float.parseFloat(dnaSampleData.getAttributeVal(DNASampleData.PERCENT_AOH(), "-1"));
        final float percentDiscarded = dnaSampleData.percentDiscarded();
        final Map<String, String> bamProcessingStats = JavaConversions.mapAsJavaMap(dnaSampleData.bamData().processingStats());
        final long creationStartTime = dnaSampleData.getCreationStartTime();
        final String estimatedGender = dnaSampleData.getAttributeValue(DNASampleData.ESTIMATED_GENDER());

        // Rebinds the name and sample when the held sample has been collected or the data has
        // actually changed. An unchanged sample keeps its existing weak reference.
        if (sampleRef.get() == null || getSampleVersion() != sample.getVersion() || this.creationStartTime != creationStartTime) {
            name = sample.name();
            sampleRef = new WeakReference<>(sample);
        }
        final Option<String> svProcVersion = sample.dnaData().seqvarData().procVersion();

        // Passes the current snvProcSetting back in, so this path never changes the SNV setting;
        // org and build are final and are never refreshed.
        update(dataTypeVersion, procSetting, status, quality, snpQuality, capture, numOfGains, numOfHighCopyGains, numOfOneCopyLoss, numOfHomozygousLoss, percentCNV, numOfAOH, percentAOH, percentDiscarded, bamProcessingStats, diploidRegions, creationStartTime, estimatedGender, preload.hasCnCalls(), preload.hasProbes(), preload.hasSnpCalls(), preload.hasSnpProbes(), sample.hasSeqVarData(), dnaSampleData.hasSvData(), svProcVersion.isDefined() ? svProcVersion.get() : "", this.snvProcSetting);
        setProcTypes(preload.getProcType());
    }

    @Override
    public int getSampleVersion() {
        // This dereferences getSample, so it throws NullPointerException when no sample can be
        // resolved.
        return getSample().getVersion();
    }

    /**
     * Gets the sample that this display instance was derived from. This must
     * not be cached in user code across time, or so called "stale sample
     * objects" will be used.
     */
    @Override
    public Sample getSample() {
        // If the weak reference has been cleared, this falls back to whichever instance the cache
        // now holds for the same name. It returns null when this instance is itself the cached
        // one or the name is no longer cached at all, or recurses through the newer one.
        Sample result = sampleRef.get();
        if (result == null) {
            SampleInfoImpl latest = cachedInstances.get(this.name);
            if (latest != null && latest != this) {
                return latest.getSample();
            }
        }
        return result;
    }

    @Override
    public String getSampleType() {
        return getSample().sampleType();
    }

    private void setProcTypes(ProcTypeInfo t) {
        // Checked only when assertions are enabled; otherwise a null is stored as is.
        assert t != null;
        this.procTypes = t;
    }

    @Override
    public DNAProcessingType getProcessingType() {
        return procTypes.dnaProcType;
    }

    @Override
    public SNVProcessingType getSnvProcessingType() {
        return procTypes.snvProcType;
    }

    @Override
    public String getSnvProcessingSetting() {
        return snvProcSetting;
    }

    @Override
    public FileProcessingType getFileProcType() {
        return procTypes.fileProcType;
    }

    @Override
    public NCNProcessingType getNcnProcessingType() {
        return procTypes.ncnProcessingType;
    }

    @Override
    public Map<String, String> getFactors() {
        // Returns the live map, so callers see later changes and any writes they make go straight
        // into this instance.
        return factorMap;
    }

    /**
     * Update the value in factors list
     *
     * @param factor name of the factor being updated
     * @param value new value for the factor
     */
    @Override
    public void updateFactor(String factor, String value) {
        // Changes only this snapshot, not the Sample, so the next update from the sample
        // overwrites it.
        factorMap.put(factor, value);
        fireChange();
    }

    @Override
    public String getFactor(String factorName) {
        return factorMap.get(factorName);
    }

    @Override
    public void setPhenotypeExpressivity(Map<String, Integer> newExpressivityMap) {
        // Replaces the whole map rather than merging into it.
        phenotypeExpressivity.clear();
        phenotypeExpressivity.putAll(newExpressivityMap);
        fireChange();
    }

    @Override
    public Map<String, Integer> getExpressivityMap() {
        return phenotypeExpressivity;
    }

    @Override
    public String getOrganism() {
        return org;
    }

    @Override
    public String getBuild() {
        return build;
    }

    @Override
    public String getDataTypeVersion() {
        return dataTypeVersion;
    }

    @Override
    public String getProcessingSetting() {
        return procSetting;
    }

    @Override
    public String getSampleName() {
        // Read from the sample, not from the name field, so it follows whichever sample getSample
        // resolves.
        return getSample().name();
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public Float getQuality() {
        return quality;
    }

    @Override
    public Float getSnpQuality() {
        // Comparing exactly with -1 is reliable because "-1" parses to exactly -1f.
        return snpQuality == -1 ? null : snpQuality;
    }

    @Override
    public String getCaptureBias() {
        return capture;
    }

    @Override
    public int getOneCopyGain() {
        // Backed by the "Gain" count; the next three getters map to "Amplification", "Loss" and
        // "Homozygous Loss".
        return numOfGains;
    }

    @Override
    public int getTwoOrMoreCopyGain() {
        return numOfHighCopyGains;
    }

    @Override
    public int getOneCopyLoss() {
        return numOfOneCopyLoss;
    }

    @Override
    public int getTwoOrMoreCopyLoss() {
        return numOfHomozygousLoss;
    }

    @Override
    public float getCNVPercent() {
        return percentCNV;
    }

    @Override
    public int getAOH() {
        return numOfAOH;
    }

    @Override
    public float getAOHPercent() {
        return percentAOH;
    }

    @Override
    public float getDiscardedPercent() {
        return percentDiscarded;
    }

    @Override
    public HrdRegionsAndBreakpoints getHrdRegionsAndBreakpoints() {
        return hrdRegionsAndBreakpoints;
    }

    @Override
    public Map<String, String> getBamProcessingStats() {
        return bamProcessingStats;
    }

    @Override
    public String getDiploidRegions() {
        return diploidRegions;
    }

    @Override
    public String getEstimatedGender() {
        return estimatedGender;
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public boolean hasCNCalls() {
        return hasCNCalls;
    }

    @Override
    public boolean hasCNProbes() {
        return hasCNProbes;
    }

    @Override
    public boolean hasSNPCalls() {
        return hasSNPCalls;
    }

    @Override
    public boolean hasSNPProbes() {
        return hasSNPProbes;
    }

    @Override
    public boolean hasSeqVarData() {
        return hasSeqVarData;
    }

    @Override
    public boolean hasSvData() {
        return hasSvData;
    }

    @Override
    public String getSeqVarProcServerVersion() {
        return seqVarProcVersion;
    }

    @Override
    public String getArrayFileName() {
        return arrayFileName;
    }

    @Override
    public String getLockedPhenotypeOntologyRelease() {
        return lockedPhenotypeOntologyRelease;
    }

    @Override
    public void addWeakListener(Listener listener) {
        // Adding the same listener twice keeps a single entry, so it is notified once per change.
        listeners.put(listener, null);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void fireChange() {
        for (Listener listener : listeners.keySet()) {
            // WeakHashMap accepts a null key, which would otherwise be called here.
            if (listener != null) {
                listener.sampleInfoChanged();
            }
        }
    }

    /**
     * After clearing, getSample on any instance whose weak reference has already been collected
     * returns null, because the cache lookup for its name returns null.
     */
    public static void clearCache() {
        if (!ThreadCheck.isEDT()) {
            throw new IllegalStateException("Must be called on EDT");
        }
        // Instances already handed out keep working while their own weak reference still holds a
        // sample.
        cachedInstances.clear();
    }

    /**
     * Lets getSampleInfo read the cached instance and its live sample in one lookup.
     */
    private static Pair<SampleInfoImpl, Sample> getSampleInfo(String sampleName) {
        final SampleInfoImpl result = cachedInstances.get(sampleName);
        return new Pair<>(result, result == null ? null : result.getSample());
    }

}
