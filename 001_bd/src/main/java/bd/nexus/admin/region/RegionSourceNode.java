/*
 * Tree node for one region source under an organism and build. The node itself refuses add, delete
 * and edit but allows them for its children. It reports [organism, build] as its path and prepends
 * them in accumulatePath. The shorter constructor makes a parentless node with an empty name.
 */
package bd.nexus.admin.region;

import java.util.LinkedList;

import org.jdesktop.swingx.tree.TreeModelSupport;

public class RegionSourceNode extends RegionsTreeNode
{
	private final String organism;
	private final String build;
	private final String regionSource;
	
	RegionSourceNode( RegionsTreeNode parent, String name, String regionSource, String organism, String build, TreeModelSupport support )
	{
		super( parent, name, null, null, support );
		this.organism = organism;
		this.build = build;
		this.regionSource = regionSource;
	}
	
	RegionSourceNode( String regionSource, String organism, String build, TreeModelSupport support )
	{
		this( null, "", regionSource, organism, build, support );
	}
	
	public String[] getPathElements() {
		return new String[] {getOrganism(), getBuild()};
	}

	public boolean allowAdd() {
		return false;
	}

	public boolean allowDelete() {
		return false;
	}

	public boolean allowEdit() {
		return false;
	}

	public boolean areChildrenAllowedToAdd() {
		return true;
	}

	public boolean areChildrenAllowedToDelete() {
		return true;
	}

	public boolean areChildrenAllowedToEdit() {
		return true;
	}

	public String getRegionSource() {
		return regionSource;
	}

	protected String getOrganism() {
		return organism;
	}

	protected String getBuild() {
		return build;
	}

	/**
	 * Prepends build, then organism, so the list starts [organism, build, ...]; returns false.
	 */
	boolean accumulatePath( LinkedList<String> pathList ) {
		pathList.addFirst( getBuild() );
		pathList.addFirst( getOrganism() );
		return false;
	}
	
}
