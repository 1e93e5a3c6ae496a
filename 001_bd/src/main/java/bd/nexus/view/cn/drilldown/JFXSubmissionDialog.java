/*
 * Generic dialog whose OK button, relabelled with the given text, is enabled only while the
 * ResultBuilder says it can build. Pressing it builds the result, passes it to the submitter and
 * closes, or keeps the dialog open if no result comes back.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.dialog.ResultBuilder;

import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Pane;

/**
 * Dialog that builds a result and hands it to a submitter
 */
public class JFXSubmissionDialog<T> extends JFXViewOnlyDialog<T> {
    private String submitButtonText;

    public JFXSubmissionDialog(String title, String submitButtonText, Pane pane, Node footer, ResultSubmitter<T> submitter, ResultBuilder<T> resultBuilder) {
        super(title, pane, footer);
        // Must be set before addActions, which reads it for the button label.
        this.submitButtonText = submitButtonText;
        addActions(submitter, resultBuilder);
    }

    @Override
    void addButtons() {
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
    }

    private void addActions(ResultSubmitter<T> kbSubmitter, ResultBuilder<T> resultBuilder) {
        Button submitButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        submitButton.setText(submitButtonText);
        submitButton.setDefaultButton(false);

        submitButton.disableProperty().bind(Bindings.not(resultBuilder.canBuild()));

        submitButton.addEventFilter(
            ActionEvent.ACTION,
            event -> {
                Optional<T> resultOpt = resultBuilder.buildResult();
                if (resultOpt.isPresent()) {
                    kbSubmitter.onSubmit(resultOpt.get());
                    close();
                }
                else {
                    // An empty result consumes the event, so the dialog stays open and the
                    // submitter is not called.
                    event.consume();
                }
            }
        );
    }

}
