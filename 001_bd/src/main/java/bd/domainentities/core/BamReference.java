package bd.domainentities.core;

import bd.dbentities.core.DataStore;

import java.util.List;

/**
 * A multiscale BAM copy number reference (of BAM samples or of OGM samples, by entity type) with
 * the settings it was built with (see {@link CnRefBase} for how it is stored).
 */
public class BamReference extends CnRefBase {

    /**
     * entityType selects a BAM or an OGM BAM reference.
     */
    public BamReference(DataStore ds, String entityType, String build, String name) {
        super(ds, entityType, build, name);
    }

    /** The kind of BAM references; also the DNA attribute naming the reference a sample uses. */
    public static String ENTITY_TYPE() {
        // The same string names the DNA attribute, so changing it changes which attribute samples
        // are read by.
        return "bam_reference";
    }

    /** The kind of OGM BAM references; also the DNA attribute naming the reference a sample uses. */
    public static String OGM_BAM_ENTITY_TYPE() {
        return "ogm_bam_reference";
    }

    public String getSpecies() { return getString("species", ""); }
    public String getBuild() { return getString("build", ""); }
    public String getBuilderVer() { return getString("builderVer", ""); }
    public int getBuilderBuildNumber() { return getInt("builderBuildNumber"); }
    public List<String> getBamUsed() { return getList("bamUsed"); }
    public List<String> getDepthUsed() { return getList("depthUsed"); }
    public String getBinRegionFile() { return getString("binRegionFile", ""); }
    public int getMinBinWidth() { return getInt("minBinWidth"); }
    public double getAverageReadLen() { return getDouble("averageReadLen"); }
    public double getTargetNucsPerBin() { return getDouble("targetNucsPerBin"); }
    public double getMinNucsPerBin() { return getDouble("minNucsPerBin"); }
    public int getMaxNeighborBinGap() { return getInt("maxNeighborBinGap"); }
    public int getMaxBinGroupWidth() { return getInt("maxBinGroupWidth"); }
    /**
     * A missing setting reads as false.
     */
    public boolean getBinGroupOverlap() { return getBoolean("binGroupOverlap", false); }
    /**
     * The stored key is "totalBinGroups".
     */
    public int getTotalBinGropus() { return getInt("totalBinGroups"); }
}
