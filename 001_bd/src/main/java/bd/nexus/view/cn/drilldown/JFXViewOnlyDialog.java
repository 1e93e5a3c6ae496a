/*
 * Base non-modal, resizable dialog showing a pane above a footer with only a Close button;
 * subclasses override addButtons to supply their own buttons.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.NexusMainFrame;
import bd.nexus.view.cn.drilldown.kb.FooterDialogPane;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class JFXViewOnlyDialog<T> extends Dialog<T> {

    public JFXViewOnlyDialog(String title, Pane pane, Node footer) {
        initDialog(title, pane, footer);
        // Runs after the FooterDialogPane is in place, so buttons land on the final pane; a
        // subclass override runs before the subclass's own fields are set.
        addButtons();
    }

    private void initDialog(String title, Pane pane, Node footer) {
        setTitle(title);

        Stage stage = (Stage)getDialogPane().getScene().getWindow();
        if (NexusMainFrame.ICON != null) {
            stage.getIcons().add(new Image(NexusMainFrame.ICON.toString()));
        }

        setDialogPane(new FooterDialogPane(footer));
        getDialogPane().setContent(pane);
        setResizable(true);

        initModality(Modality.NONE);
    }

    void addButtons() {
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
    }

}
