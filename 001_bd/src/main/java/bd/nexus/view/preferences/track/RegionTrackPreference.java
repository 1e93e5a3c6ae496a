/*
 * Track preference for one region list, together with the organism and build reported through
 * SamplePreference.
 */
package bd.nexus.view.preferences.track;

import bd.domainentities.newregions.RegionList;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.cn.preftree.SamplePreference;

public class RegionTrackPreference extends TrackPreferenceValue implements SamplePreference {
    private final RegionList region;
    private final String org;
    private final String build;

    public RegionTrackPreference(PrefTree prefTree, RegionList region, String org, String build) {
        // The region's name becomes the data type and its description becomes the track
        // description.
        super(prefTree, region.name());
        this.region = region;
        this.org = org;
        this.build = build;
        setDescription(region.description());
    }

    @Override public String getFullName() {
        // The full name, and with it equality and hashing, comes from the tree's region id rather
        // than from the data type.
        return PrefTree.getRegionPrefId(region);
    }

    public RegionList getRegionList() { return region; }

    @Override public String getBuild() { return build; }
    @Override public String getOrganism() { return org; }
}
