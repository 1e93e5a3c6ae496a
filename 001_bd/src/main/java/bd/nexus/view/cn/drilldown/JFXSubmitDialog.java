/*
 * Submit and Cancel dialog whose Submit is enabled only while the KbSubmitter's canSubmit property
 * is true.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.kb.KbSubmitter;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Pane;

/**
 * Dialog for submitting a copy number call to the KB (creating new entry)
 */
public class JFXSubmitDialog extends JFXViewOnlyDialog<ButtonType> {

    public JFXSubmitDialog(String title, Pane pane, Node footer, KbSubmitter<?> editor) {
        super(title, pane, footer);
        addActions(editor);
    }

    @Override
    void addButtons() {
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
    }

    private void addActions(KbSubmitter<?> editor) {
        Button submitButton = (Button)getDialogPane().lookupButton(ButtonType.OK);
        submitButton.setText("Submit");
        submitButton.setDefaultButton(false);

        submitButton.disableProperty().bind(Bindings.not(editor.canSubmitProperty()));

        submitButton.addEventFilter(
            ActionEvent.ACTION,
            event -> {
                // The action is always consumed, so the dialog never closes itself on submit; the
                // submitter receives the dialog and decides what follows.
                event.consume();
                editor.onSubmit(this);
            }
        );
    }

}
