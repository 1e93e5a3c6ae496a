/*
 * Builds a right-aligned button bar with Cancel and Apply for a JfxSwingDialog. Cancel dismisses
 * with no result. Apply asks the ResultBuilder for a result and dismisses with it only when one is
 * present; an empty result leaves the dialog open. The dismiss target is set by
 * JfxSwingDialog.createContentPane, which runs before the bar can be shown and clicked.
 */
package bd.nexus.view.dialog;

import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class ApplyCancelDismissControls<R> implements JfxSwingDialog.DismissControls<R>{
	
	private final HBox dismissUi;
	/**
	 * Null until setDismissTarget runs; both handlers dereference it.
	 */
	JfxSwingDialog<R> dismissTarget;

	public ApplyCancelDismissControls(ResultBuilder<R> builder) {
		dismissUi = new HBox(5);
		dismissUi.alignmentProperty().setValue(Pos.CENTER_RIGHT);
		
		Button cancelButton = new Button("Cancel");
		Button applyButton = new Button("Apply");
		
		cancelButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				dismissTarget.dismiss();
			}
		});

		applyButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				Optional<R> result = builder.buildResult();
				// An empty Optional keeps the dialog open so the user can correct input.
				result.ifPresent(r -> dismissTarget.dismissWithResult(r));
			}
		});

		dismissUi.getChildren().add(cancelButton);
		dismissUi.getChildren().add(applyButton);
	}

	@Override
	public void setDismissTarget(JfxSwingDialog<R> dismissTarget) {
		this.dismissTarget = dismissTarget;
	}

	@Override
	public Pane getDismissUi() {
		return dismissUi;
	}

}
