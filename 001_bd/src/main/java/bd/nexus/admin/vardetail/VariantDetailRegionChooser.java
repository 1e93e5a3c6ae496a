/*
 * Shows one region tree per organism and build pair, creating each tree lazily and caching it so
 * selections survive switching builds. selectBuild swaps the cached tree into the panel's centre.
 * setData can fill a tree that is not on screen. Listeners added through addDelegateListener are
 * attached to every cached tree and to each tree created later. The accessor methods expose the
 * cache by key, by selection data or by composite string.
 */
package bd.nexus.admin.vardetail;

import bd.nexus.admin.region.RegionsTree;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JPanel;

/**
 * Panel showing the region tree for the selected organism and build
 */
class VariantDetailRegionChooser extends JPanel {

  /**
   * Trees are only added, never removed, so each organism and build pair keeps its tree for the
   * panel's lifetime.
   */
  private final Map<VariantDetailsRegionChooserPanel.OrgBuildKey, VariantDetailsRegionsTree> regionMaps = new HashMap<>();
  private VariantDetailsRegionsTree currentTree;

  /**
   * Passed unchanged to every tree this panel creates.
   */
  private final Map<String,String> selectionCols;
  /**
   * Kept so trees created after a listener was registered still receive it in getTree.
   */
  private final List<VariantDetailsRegionsTreeModel.SelectionChangeListener> delegateListeners;


  VariantDetailRegionChooser(final Map<String,String> selectionCols) {
    setLayout(new BorderLayout());

    this.selectionCols = selectionCols;
    delegateListeners = new ArrayList<>();
  }

  /**
   * This may create and cache a tree without showing it.
   */
  void setData(final String org, final String build, final VariantDetailsRegionSelectionData data) {
    getTree(org, build).setSelections(data);
  }


  void selectBuild(final String org, final String build) {
    // add() with no constraint places the tree in the BorderLayout centre, so the previous tree is
    // removed first to avoid two centre components. revalidate() then lays out the new one.
    if (currentTree != null) remove(currentTree);
    currentTree = getTree(org, build);
    add(currentTree);
    revalidate();
  }

  /**
   * Returns the cached tree for the organism and build, creating and caching it if absent
   */
  private VariantDetailsRegionsTree getTree(final String org, final String build) {
    final VariantDetailsRegionChooserPanel.OrgBuildKey orgBuildKey = new VariantDetailsRegionChooserPanel.OrgBuildKey(org, build);
    VariantDetailsRegionsTree resultTree = regionMaps.get(orgBuildKey);
    if (resultTree == null) {
      resultTree = new VariantDetailsRegionsTree(selectionCols);
      resultTree.init(org,build);
      for (VariantDetailsRegionsTreeModel.SelectionChangeListener l:delegateListeners) resultTree.addListener(l);
      regionMaps.put(orgBuildKey, resultTree);
    }
    return resultTree;
  }

  void addDelegateListener(final VariantDetailsRegionsTreeModel.SelectionChangeListener l) {
    delegateListeners.add(l);
    for (VariantDetailsRegionsTree t: regionMaps.values()) {
      t.addListener(l);
    }
  }

  /**
   * This returns a live view of the cache keys rather than a copy.
   */
  Set<VariantDetailsRegionChooserPanel.OrgBuildKey> getCachedOrgBuilds() {
    return regionMaps.keySet();
  }

  Map<VariantDetailsRegionChooserPanel.OrgBuildKey, VariantDetailsRegionSelectionData> getCachedSelectionData() {
    return regionMaps.entrySet().stream().collect(Collectors.toMap(
      Map.Entry::getKey, e->e.getValue().getSelectionData()));
  }

  /**
   * Collectors.toMap throws IllegalStateException if two cached keys share the same composite
   * string.
   */
  Map<String, RegionsTree> getGenericRegionsMap() {
    return regionMaps
      .entrySet()
      .stream()
      .collect(Collectors.toMap(
          entry -> entry.getKey().composite,
          Map.Entry::getValue
        )
      );
  }
}
