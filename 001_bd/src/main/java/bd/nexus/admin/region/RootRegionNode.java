/*
 * Root node of a region tree for one organism/build, labelled with the build. On its first
 * expansion on the EDT it adds two child sources: a read-only BDI node and a site custom-region
 * node. getBdiRoot gives callers the BDI node even before the tree has been expanded.
 */
package bd.nexus.admin.region;

import bd.domainentities.regions.RegionList;
import bd.uiutil.ThreadCheck;

import java.util.ArrayList;
import java.util.List;

import org.jdesktop.swingx.tree.TreeModelSupport;

public class RootRegionNode extends RegionSourceNode {

   private BdiReadOnlyRegionNode bdiRoot;
   public static final String NAME = "Regions";

   public RootRegionNode(String org, String bld, TreeModelSupport model) {
      super(RegionList.REGION(), org, bld, model);
   }

   @Override
   protected void expand() {
      // An empty organism or build never expands, so no sources are created.
      if ("".equals(getOrganism())|| "".equals(getBuild())){
         return;
      }
      // Expands only once and only on the EDT; when a regionList is set, no static sources are
      // added.
      if (!expanded && ThreadCheck.isEDT()) {
         if (regionList != null) {
            return;
         }
         children.addAll(createStaticSources());

         super.expand();
      }
   }

   private List<RegionSourceNode> createStaticSources() {
      List<RegionSourceNode> result = new ArrayList<>(2);
      bdiRoot = createBdiRoot();
      result.add(bdiRoot);
      result.add(createSiteRoot());
      return result;
   }

   protected BdiReadOnlyRegionNode createBdiRoot() {
      return  new BdiReadOnlyRegionNode(this,  getOrganism(), getBuild(), modelSupport);
   }

   protected RegionSourceNode createSiteRoot() {
      return new SiteCustomRegionNode(this,  getOrganism(), getBuild(), modelSupport);
   }

   @Override
   public String getLabel() {
      return getBuild();
   }

   public RegionsTreeNode getBdiRoot() {
      if (bdiRoot == null) {
         // The created list is discarded here, so the node exists without being added to children.
         createStaticSources(); // Force BDI Root to be present
      }
      return bdiRoot;
   }
}
