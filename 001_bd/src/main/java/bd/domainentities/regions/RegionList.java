package bd.domainentities.regions;

import java.util.List;

import bd.collections.genome.GenomeData;

/**
 * A region list as the region administration handles it: the stored list of
 * {@link bd.domainentities.newregions.RegionList}, under the name the admin panels use.
 */
public class RegionList extends bd.domainentities.newregions.RegionList {

    public RegionList(String regionSource, String[] pathElems, String name) {
        super(regionSource, pathElems, name);
    }

    public RegionList(String regionSource, String[] pathElems, String name, GenomeData data) {
        super(regionSource, pathElems, name, data);
    }

    /** The lists in the folder, by name. */
    public static RegionList[] localRegionLists(String regionSource, String[] pathElems) {
        bd.domainentities.newregions.RegionList[] lists =
                bd.domainentities.newregions.RegionList.localRegionLists(regionSource, pathElems);
        RegionList[] result = new RegionList[lists.length];
        for (int i = 0; i < lists.length; i++) {
            // The last path element is dropped because the name is passed separately. For example,
            // [org, build, dir, name] becomes [org, build, dir].
            List<String> path = lists[i].pathList();
            // Each list is re-created unloaded as this subclass, so no regions are carried over.
            result[i] = new RegionList(regionSource, path.subList(0, path.size() - 1).toArray(new String[0]), lists[i].name());
        }
        return result;
    }
}
