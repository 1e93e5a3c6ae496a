/*
 * Represents the read-only tree node for built-in region lists, passing a fixed display name and
 * RegionList.BDI_REGION() to RegionSourceNode and refusing to add, delete or edit children.
 */
package bd.nexus.admin.region;

import bd.domainentities.regions.RegionList;

import java.util.List;

import org.jdesktop.swingx.tree.TreeModelSupport;

public class BdiReadOnlyRegionNode extends RegionSourceNode {

	public static final String NAME = "BioDiscovery Provided Regions";
	public static final String SPECIAL_DT_FOLDER = "For Decision Tree";

	public BdiReadOnlyRegionNode(RegionsTreeNode parent, String organism, String build, TreeModelSupport support) {
		super(parent, NAME, RegionList.BDI_REGION(), organism, build, support);
	}

    @Override
    List<String> orderedFolders(String[] rawFolders) {
        final List<String> result = super.orderedFolders( rawFolders );
        if (result.contains( SPECIAL_DT_FOLDER )) {
            result.remove( SPECIAL_DT_FOLDER );
            result.add( SPECIAL_DT_FOLDER );
        }
        return result;
    }

	@Override
	public boolean areChildrenAllowedToAdd() {
		return false;
	}
	@Override
	public boolean areChildrenAllowedToDelete() {
		return false;
	}
	@Override
	public boolean areChildrenAllowedToEdit() {
		return false;
    }
}
