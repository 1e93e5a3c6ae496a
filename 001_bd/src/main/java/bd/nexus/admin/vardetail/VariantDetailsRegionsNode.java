/*
 * Tree nodes for the variant-details region table, whose columns beyond the base region columns
 * are selection columns backed by the model's selection data. Leaf nodes show and set which
 * classification column their full name is selected under; folders return null there and cannot be
 * edited. The nested root, read-only and site-custom nodes override their child factories, so each
 * child they create is a VariantDetailsRegionsNode bound to the same model.
 */
package bd.nexus.admin.vardetail;

import bd.domainentities.regions.RegionList;
import bd.nexus.admin.region.BdiReadOnlyRegionNode;
import bd.nexus.admin.region.RegionSourceNode;
import bd.nexus.admin.region.RegionsTreeNode;
import bd.nexus.admin.region.RootRegionNode;
import bd.nexus.admin.region.SiteCustomRegionNode;

import java.util.Map;

public class VariantDetailsRegionsNode extends RegionsTreeNode {
	private VariantDetailsRegionsTreeModel model;
	
	public VariantDetailsRegionsNode(RegionsTreeNode parent, String name, RegionList regionList, Map<String,String> attributes, VariantDetailsRegionsTreeModel model) {
		super(parent, name, regionList, attributes, model.getSupport());
		this.model = model;
	}
	
	/**
	 * Children get the same model, so every node reads and writes one shared selection data
	 * object.
	 */
	protected RegionsTreeNode createNewChild(String name, RegionList regionList, Map<String,String> attributes) {
		return new VariantDetailsRegionsNode(this, name, regionList, attributes, model);
	}
	
	public int getColumnCount() {return model.getColumnCount();}
	
	/**
	 * Base columns keep the base rule; the extra selection columns are editable only on leaves.
	 */
	public boolean isEditable(int column) {
		if (column < super.getColumnCount()) return super.isEditable(column);
		return !isFolder();
	}
	
	/**
	 * For a leaf with a known column key whose path is selected anywhere (saved or default),
	 * returns whether it is selected under this column. Otherwise it returns true only in the
	 * column named None, so an unselected region shows as None.
	 */
	public Object getValueAt(int col) {
		if (col < super.getColumnCount()) return super.getValueAt(col);
		
		if (!isFolder()) {
			String columnName = model.getColumnName(col);
			String dataKey = model.getDataKey(columnName);
			if (dataKey != null && model.getSelectionData().anyContains(getFullName())) {
				return model.getSelectionData().contains(dataKey, getFullName());
			} else {
				return columnName.equals("None");
			} 
		} else {
			return null;
		}
	}

	/**
	 * The value is not read: the path is moved to the clicked column's key by removing it from
	 * every saved key and adding it under this one. Since removeAny has just cleared the path, add
	 * always returns true, so every click fires a selection change.
	 */
	public void setValueAt(Object value, int col) {
		if (col < super.getColumnCount()) {
			super.setValueAt(value, col);
		} else if (!isFolder()) {
			String nodeName = getFullName();
			String columnName = model.getColumnName(col);
			String dataKey = model.getDataKey(columnName);
			boolean changed = model.getSelectionData().removeAny(nodeName);
			changed |= model.getSelectionData().add(dataKey, nodeName);

			if (changed) model.fireSelectionChange();
		}
	}
	
	/** Root node of the variant details region tree. */
	public static class VariantDetailsRootRegionNode extends RootRegionNode {
		private VariantDetailsRegionsTreeModel model;
		
		VariantDetailsRootRegionNode(String organism, String build, VariantDetailsRegionsTreeModel model) {
			super(organism, build, model.getSupport());
			this.model = model;
		}
		
		/**
		 * The read-only and site subtrees use variant-details subclasses, so their descendants
		 * also get selection columns.
		 */
		protected BdiReadOnlyRegionNode createBdiRoot() {
			return new VariantDetailsBdiReadOnlyRegionNode(this, getOrganism(), getBuild(), model);
		}
		
		protected RegionSourceNode createSiteRoot() {
			return new VariantDetailsSiteCustomRegionNode(this, getOrganism(), getBuild(), model);
		}
		
		protected RegionsTreeNode createNewChild(String name, RegionList regionList, Map<String,String> attributes) {
			return new VariantDetailsRegionsNode(this, name, regionList, attributes, model);
		}
	}
	
	public static class VariantDetailsBdiReadOnlyRegionNode extends BdiReadOnlyRegionNode {
		private VariantDetailsRegionsTreeModel model;
		
		VariantDetailsBdiReadOnlyRegionNode(RegionsTreeNode parent, String organism, String build, VariantDetailsRegionsTreeModel model) {
			super(parent, organism, build, model.getSupport());
			this.model = model;
		}
		
		protected RegionsTreeNode createNewChild(String name, RegionList regionList, Map<String,String> attributes) {
			return new VariantDetailsRegionsNode(this, name, regionList, attributes, model);
		}
	}
	
	public static class VariantDetailsSiteCustomRegionNode extends SiteCustomRegionNode {
		private VariantDetailsRegionsTreeModel model;
		
		VariantDetailsSiteCustomRegionNode(RegionsTreeNode parent, String organism, String build, VariantDetailsRegionsTreeModel model) {
			super(parent, organism, build, model.getSupport());
			this.model = model;
		}
		
		protected RegionsTreeNode createNewChild(String name, RegionList regionList, Map<String,String> attributes) {
			return new VariantDetailsRegionsNode(this, name, regionList, attributes, model);
		}
	}

}
