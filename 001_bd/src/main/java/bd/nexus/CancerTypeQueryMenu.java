/*
 * Shows a "Cancer Type" menu with two entries, OncoTree and WHO. Each entry has a checkbox that
 * includes its codes in the query and a link-style label that opens a tree chooser dialog for
 * picking codes. getQuery expands every chosen code to its whole subtree and emits one factor
 * clause per code. loadCancerTrees, or the two tree setters followed by update, must run before
 * the labels open anything and before the menu is enabled.
 */
package bd.nexus;

import bd.domainentities.core.Sample;
import bd.nexus.canceront.AbstractTumorTypeCore;
import bd.nexus.canceront.CancerOntologies;
import bd.nexus.canceront.TumorType;
import bd.nexus.canceront.TumorTypeCore;
import bd.nexus.canceront.TumorTypeTree;
import bd.nexus.view.MultiselectionBox;
import bd.nexus.view.cn.drilldown.cancertype.CancerTypeChooser;
import bd.nexus.view.cn.drilldown.cancertype.OncoTreeChooser;
import bd.nexus.view.dialog.ApplyCancelDismissControls;
import bd.nexus.view.dialog.JfxSwingDialog;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class CancerTypeQueryMenu extends JPanel {
  private final MultiselectionBox selectionMenu = new MultiselectionBox.Menu("Cancer Type");
  /**
   * The OncoTree entry is an anonymous subclass whose getChooser returns an OncoTreeChooser. The
   * WHO entry uses the base chooser.
   */
  private CancerTypeProperty<TumorType> oncoTreeProperty;
  private CancerTypeProperty<TumorTypeCore> whoTreeProperty;
  
  public CancerTypeQueryMenu(Font menuFont) {
    oncoTreeProperty = new CancerTypeProperty<TumorType>(
        "OncoTree Cancer Types", 
        Sample.CANCER_ONCOTREE(), 
        menuFont,
        selectionMenu){
      @Override
      protected CancerTypeChooser<TumorType> getChooser() {
        return new OncoTreeChooser(cancerTree, selected, true);
      }
    };
    whoTreeProperty = new CancerTypeProperty<>(
        "WHO Cancer Types", 
        Sample.CANCER_WHO(), 
        menuFont,
        selectionMenu);
    
    setLayout(new BorderLayout());
    add(selectionMenu);
    // Stays disabled until update() fills the menu.
    selectionMenu.setEnabled(false);
  }
  
  public void setOncoTree(TumorTypeTree<TumorType> oncoTree) {
    oncoTreeProperty.setTree(oncoTree);
  }
  
  public void setWhoTree(TumorTypeTree<TumorTypeCore> whoTree) {
    whoTreeProperty.setTree(whoTree);
  }
  
  /**
   * Replaces the chosen codes and checks the box only when at least one id is given.
   */
  public void setOncoTreeIds(String[] ids) {
    oncoTreeProperty.setIds(Arrays.asList(ids));
    oncoTreeProperty.set(ids.length != 0);
  }
  
  public void setWhoTreeIds(String[] ids) {
    whoTreeProperty.setIds(Arrays.asList(ids));
    whoTreeProperty.set(ids.length != 0);
  }
  
  public void update() {
    List<NamedProperty<Boolean>> props = new ArrayList<>();
    props.add(oncoTreeProperty);
    props.add(whoTreeProperty);
    selectionMenu.setProperties(props.toArray(new NamedProperty[0]));
    // Always holds the two entries, so update() always enables the menu.
    selectionMenu.setEnabled(props.size() > 0);
  }
  
  public void loadCancerTrees(){
    TumorTypeTree<TumorType> oncoTree = CancerOntologies.getOncoTree();
    setOncoTree(oncoTree);
    TumorTypeTree<TumorTypeCore> whoTree = CancerOntologies.getWHOTree();
    setWhoTree(whoTree);
    update();
  }
  
  public String getQuery() {
    return getQuery(oncoTreeProperty.getQueryIds(),whoTreeProperty.getQueryIds());
  }
  
  /**
   * Gives the OncoTree clauses, then a space, then the WHO clauses. An empty side is dropped so no
   * stray space appears, and two empty lists give an empty string.
   */
  public static String getQuery(List<String> oncoIds, List<String> whoIds) {
    String oncoQ = CancerTypeProperty.getQuery(Sample.CANCER_ONCOTREE(), oncoIds);
    String whoQ = CancerTypeProperty.getQuery(Sample.CANCER_WHO(), whoIds);
    List<String> tmp = new ArrayList<>();
    if (!oncoQ.isEmpty())
      tmp.add(oncoQ);
    if (!whoQ.isEmpty())
      tmp.add(whoQ);
    return String.join(" ", tmp);
  }
  
  public List<String> getOncoTreeListForQuery() {
    return oncoTreeProperty.getQueryIds();
  }
  
  public List<String> getWhoListForQuery() {
    return whoTreeProperty.getQueryIds();
  }
  
  /**
   * Keeps whether its codes are included (check), which codes were picked (selected) and the tree
   * used for choosing and subtree expansion. treeShowing blocks a second dialog while one is
   * pending.
   */
  private static class CancerTypeProperty<T extends AbstractTumorTypeCore<T>>
    extends MultiselectionBox.CustomProperty {

    private final Font menuFont;
    private final JCheckBox check = new JCheckBox();
    private final JLabel nameLabel;
    private final String queryKey;
    private final JComponent parent;
    private boolean treeShowing = false;
    protected TumorTypeTree<T> cancerTree;
    protected Collection<String> selected = new HashSet<String>();
    
    private CancerTypeProperty(String name, String qKey, Font font, JComponent parent) {
      super(name, false);
      menuFont = font;
      queryKey = qKey;
      nameLabel = new JLabel(name);
      this.parent = parent;
    }
    
    public void setTree(TumorTypeTree<T> tree) {
      this.cancerTree = tree;
      // Setting a tree enables the label. createUI disables the label while no tree is set.
      nameLabel.setEnabled(true);
    }

    @Override
    public JComponent createUI(final MultiselectionBox in) {
      JPanel result = new JPanel(new MigLayout("insets 0"));
      AttributeQueryMenu.stylizeChooserComponents(check,nameLabel, menuFont);
      check.addItemListener(e -> in.customPropertyChanged());
      nameLabel.setEnabled(cancerTree != null);
      
      nameLabel.addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          // The flag is set before the dialog is queued and cleared only after it returns, so
          // presses in between are ignored.
          if (cancerTree != null && ! treeShowing) {
            treeShowing = true;
            // Deferred with invokeLater so the popup is hidden before the modal dialog opens.
            SwingUtilities.invokeLater(() -> {
              in.hidePopup();
              CancerTypeChooser<T> oncoTreeChooser = getChooser();
              Window parentWin = SwingUtilities.getWindowAncestor(parent);
              JfxSwingDialog<Collection<String>> j =
                new JfxSwingDialog<Collection<String>>(parentWin,
                  oncoTreeChooser.getTitle(),
                  oncoTreeChooser.getFxPane(),
                  new ApplyCancelDismissControls<Collection<String>>(oncoTreeChooser));
              Optional<Collection<String>> result = j.showDialog();
              // An empty result leaves the current selection unchanged. A present result replaces
              // it entirely.
              if (result.isPresent()) {
                Collection<String> select = result.get();
                selected.clear();
                selected.addAll(select);
              }
              treeShowing = false;
            });
          }
        }
      });
      
      result.add(check);
      result.add(nameLabel);
      
      return result;
    }
    
    //intended to be overridden
    protected CancerTypeChooser<T> getChooser() {
      return new CancerTypeChooser<T>(cancerTree, selected, true);
    }

    @Override
    public boolean isSelected() {
      return check.isSelected();
    }
    
    /**
     * For key K and ids ["A","B"], this gives factor:"K"="A" factor:"K"="B", and an empty list
     * gives an empty string.
     */
    public static String getQuery(String queryKey, List<String> ids) {
      return ids.stream().map(id -> "factor:\"" + queryKey + "\"=\"" + id + "\"")
          .collect(Collectors.joining(" "));
    }
    
    /**
     * Expands each included code to its subtree codes through cancerTree and removes duplicates
     * with a HashSet, so the order is unspecified.
     */
    private List<String> getQueryIds(){
      Set<String> unique = new HashSet<>();
      for (String selected : getIds()) {
        unique.addAll(cancerTree.getSubTreeCodes(selected));
      }
      return new ArrayList<>(unique);
    }
    
    private List<String> getIds(){
      // Returns nothing while the box is unchecked even if codes were picked. Unchecking keeps the
      // picked codes but leaves them out of the query.
      if (check.isSelected() && ! selected.isEmpty()) {
        return new ArrayList<>(selected);
      } else {
        return Collections.emptyList();
      }
    }
    
    private void setIds(Collection<String> ids) {
      selected.clear();
      selected.addAll(ids);
    }
    
    @Override
    public void set(Boolean x) {
      // Keeps the visible checkbox in step with the property's value.
      super.set(x);
      check.setSelected(x);
    }
  }
}
