/*
 * Tree node for site custom regions under a root, and the one source that allows adding.
 */
package bd.nexus.admin.region;

import bd.domainentities.regions.RegionList;

import org.jdesktop.swingx.tree.TreeModelSupport;

public class SiteCustomRegionNode extends RegionSourceNode {
   public static final String NAME = "Custom Regions";

   public SiteCustomRegionNode(RegionsTreeNode parent, String org,  String bld,
                               TreeModelSupport model) {
      super(parent, NAME, RegionList.CUSTOM_REGION(),org, bld, model);
   }

   /**
    * Always true, unlike the read-only BDI source.
    */
   @Override
   public boolean allowAdd() {
      return true;
   }

}
