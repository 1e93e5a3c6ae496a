/*
 * Wraps a main pane in a VBox with right-aligned Submit and Cancel buttons below it, for use in a
 * Swing-hosted modal. Submit is enabled only while the ResultBuilder can build; pressing it builds
 * the result and, if present, passes it to the submitter and dismisses the modal, while Cancel
 * only dismisses. setDismissTarget must be called before either button is pressed.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.dialog.JfxSwingModal;
import bd.nexus.view.dialog.ResultBuilder;

import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class KbSubmitControls<T> {
    private final VBox containerPane;
    private final HBox submitUi;
    private final ResultSubmitter<T> kbSubmitter;
    /**
     * Set after construction by setDismissTarget; both button handlers dereference it.
     */
    private JfxSwingModal dismissTarget;

    public KbSubmitControls(Pane mainUi, ResultSubmitter<T> kbSubmitter, ResultBuilder<T> resultBuilder) {
        this.kbSubmitter = kbSubmitter;

        submitUi = new HBox(5);
        submitUi.alignmentProperty().setValue(Pos.CENTER_RIGHT);

        Button submitButton = new Button("Submit");
        Button cancelButton = new Button("Cancel");

        submitUi.getChildren().add(submitButton);
        submitUi.getChildren().add(cancelButton);
        submitUi.setPrefHeight(18);

        containerPane = new VBox(3);
        containerPane.getChildren().add(mainUi);
        // The main pane takes any extra vertical space, and the button row keeps its 18-pixel
        // preferred height.
        VBox.setVgrow(mainUi, Priority.ALWAYS);

        containerPane.getChildren().add(submitUi);
        // Preferred size is read once from the children as they are now: the wider of the two
        // widths and the sum of the heights.
        containerPane.setPrefWidth(Math.max(mainUi.getPrefWidth(), submitUi.getPrefWidth()));
        containerPane.setPrefHeight(mainUi.getPrefHeight() + submitUi.getPrefHeight());

        cancelButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                dismissTarget.dismiss();
            }
        });

        submitButton.disableProperty().bind(Bindings.not(resultBuilder.canBuild()));
        submitButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                Optional<T> resultOpt = resultBuilder.buildResult();
                // An empty result leaves the modal open and calls nothing.
                resultOpt.ifPresent(r -> {
                    kbSubmitter.onSubmit(r);
                    dismissTarget.dismiss();
                });
            }
        });
    }
    
    public void setDismissTarget(JfxSwingModal dismissTarget) {
        this.dismissTarget = dismissTarget;
    }

    public Pane getPane() {
        return containerPane;
    }
}
