package bd.nexus.view.cn.preftree;

import bd.domainentities.newregions.RegionList;

/**
 * This class represents our Region category editors.  It allows preference ID lookup maps to look it up,
 * and stores additional information as to its organism and genome build.
 *
 */
class RegionColumnPreference extends ColumnPreferenceValue implements SamplePreference {

    /**
     * Several preferences can share one RegionList value; the region decides the full name, not
     * the display name.
     */
    final RegionList region;
    final String org;
    final String build;

    /**
     * Constructor for regions from the enumerated RegionList.
     */
    public RegionColumnPreference(RegionList region, String org, String build, PrefTree prefTree) {
        this(region.name(), region, org, build, prefTree);
    }


    /**
     * Constructor for Regions that have specified names, but a base region.  They will inherit the unique
     * ID of the parent enum value.
     */
    public RegionColumnPreference(String name, RegionList region, String org, String build, PrefTree prefTree) {
        super(name, prefTree);
        this.region = region;
        this.org = org;
        this.build = build;
        setDescription(region.description());
    }

    /**
     * Named variants share the region's ID, so lookups by full name cannot tell them apart.
     */
    @Override
    public String getFullName() {
        return PrefTree.getRegionPrefId(region);
    }

    @Override
    public String getBuild() {
        return this.build;
    }

    @Override
    public String getOrganism() {
        return this.org;
    }


    //Lazily created count column for the same region, with its own full name.
    RegionColumnPreference countColumn = null;

    /**
     * Created once and cached. Its full name adds " Count" to the region ID, keeping it separate
     * from the region column in ID lookups.
     */
    public RegionColumnPreference getCountColumnPreference() {
        if (countColumn == null) {
            countColumn = new RegionColumnPreference(region.name() + " Count", region, org, build, prefTree) {
                @Override
                public String getFullName() {
                    return PrefTree.getRegionPrefId(region) + " Count";
                }
            };
            countColumn.setDescription("Count of " + region.name());
        }
        return countColumn;
    }
}
