package bd.nexus.view.cn.drilldown.kb;

import bd.uiutil.UIResources;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * Dialog pane whose footer puts a caller-supplied node at the left and the standard buttons at the
 * right, separated by a spacer that grows. It also applies the KB submission stylesheet.
 */
public class FooterDialogPane extends DialogPane
{
  /**
   * No initializer on purpose: DialogPane's constructor calls createButtonBar, which sets this
   * field before the subclass constructor body runs, and an initializer would reset it to null.
   */
  private HBox footerBar;

  public FooterDialogPane(Node leftChildNode)
  {
    this.getStylesheets().add(UIResources.getResourceUrl("stylesheets/kbsubmission.css").toString());
    // Index 0 puts the node left of the growing spacer, pushing the buttons to the right edge.
    footerBar.getChildren().add(0, leftChildNode);
  }

  @Override
  protected Node createButtonBar()
  {
    Node buttonBar = super.createButtonBar();

    Region spacer = new Region();
    HBox.setHgrow(spacer, Priority.ALWAYS);

    footerBar = new HBox(0, spacer, buttonBar);
    footerBar.setPadding(new Insets(0, 15, 10, 15));

    return footerBar;
  }
}
