/*
 * Shows a KB item with Delete and Cancel; pressing Delete hands the dialog to the KbDeleter
 * instead of closing it.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.kb.KbDeleter;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Pane;

/**
 * Dialog to view an item being deleted from the KB and either delete or cancel the operation
 */
public class JFXDeleteDialog extends JFXViewOnlyDialog<ButtonType> {
    public JFXDeleteDialog(String title, Pane pane, Node footer, KbDeleter reviewer) {
        super(title, pane, footer);
        addActions(reviewer);
    }

    @Override
    void addButtons() {
        getDialogPane().getButtonTypes().addAll(ButtonType.YES, ButtonType.CANCEL);
    }

    private void addActions(KbDeleter deleter) {
        Button deleteButton = (Button) getDialogPane().lookupButton(ButtonType.YES);
        deleteButton.setText("Delete");
        // Not the default button, so Enter does not trigger a delete.
        deleteButton.setDefaultButton(false);

        deleteButton.addEventFilter(
            ActionEvent.ACTION,
            event -> {
                deleter.onDelete(this);
                // Consuming the action keeps the dialog open; the deleter gets the dialog itself
                // and closing is left to it.
                event.consume();
            }
        );
    }

}
