package bd.domainentities.newregions;

import java.util.List;

/**
 * A stored region list as the sample review uses it: one of the lists of an organism build
 * whose regions are shown as tracks and table columns.
 */
public class RegionFile extends RegionList {

    public RegionFile(String regionSource, String[] pathElems, String name) {
        super(regionSource, pathElems, name);
    }

    /** The region file of a stored list. */
    public RegionFile(RegionList list) {
        this(list.regionSource(), folderOf(list), list.name());
    }

    /**
     * The folder is the path list without its last element, the name. {"Human", "NCBI Build 38",
     * "Panels", "Cardio"} gives {"Human", "NCBI Build 38", "Panels"}.
     */
    private static String[] folderOf(RegionList list) {
        List<String> path = list.pathList();
        return path.subList(0, path.size() - 1).toArray(new String[0]);
    }
}
