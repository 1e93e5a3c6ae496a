/*
 * Review dialog for a KB update: YES becomes Approve, NO becomes Reject, and Cancel remains.
 * Approve calls the reviewer and closes, while Reject first asks for confirmation in a blocking
 * alert and only calls the reviewer and closes when confirmed.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.kb.KbReviewer;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Pane;

public class JFXReviewDialog  extends JFXViewOnlyDialog<ButtonType> {

    public JFXReviewDialog(String title, Pane pane, Node footer, KbReviewer reviewer) {
        super(title, pane, footer);
        addActions(reviewer);
    }

    @Override
    void addButtons() {
        getDialogPane().getButtonTypes().addAll(ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
    }

    private void addActions(KbReviewer reviewer) {
        Button approveButton = (Button) getDialogPane().lookupButton(ButtonType.YES);
        approveButton.setText("Approve");
        // Neither action button is the default, so Enter cannot approve or reject.
        approveButton.setDefaultButton(false);

        approveButton.addEventFilter(
            ActionEvent.ACTION,
            event -> {
                reviewer.onApprove();
                close();
            }
        );

        Button rejectButton = (Button) getDialogPane().lookupButton(ButtonType.NO);
        rejectButton.setText("Reject");
        rejectButton.setDefaultButton(false);

        rejectButton.addEventFilter(
            ActionEvent.ACTION,
            event -> {
                boolean confirm = confirmReject();
                if (confirm) {
                    reviewer.onReject();
                    close();
                }
                else {
                    // Consuming the event keeps the review dialog open when the rejection is
                    // declined.
                    event.consume();
                }
            }
        );
    }

    private boolean confirmReject() {
        Alert alert = new Alert(
            Alert.AlertType.NONE,
            "Are you sure you want to reject this update?",
            ButtonType.YES,
            ButtonType.NO
        );
        alert.setTitle("Confirmation");
        alert.showAndWait();
        // Any result other than YES, including no result, counts as not confirmed.
        return alert.getResult() == ButtonType.YES;
    }

}
