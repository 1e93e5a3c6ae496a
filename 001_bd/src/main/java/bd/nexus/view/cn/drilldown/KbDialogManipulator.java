package bd.nexus.view.cn.drilldown;

import javafx.application.Platform;
import javafx.scene.control.Dialog;
import javafx.stage.Stage;

public interface KbDialogManipulator {

    /**
     * Returns the current dialog that we may be manipulating
     * @return current dialog that we may be manipulating
     */
    Dialog<?> getDialog();

    /**
     * Brings the currently visible dialog to the front if one is visible
     */
    default void dialogToFront() {
        // Both methods hop to the JavaFX thread with runLater, so they can be called from any
        // thread, including Swing. They do nothing when there is no dialog.
        if (getDialog() != null) {
            Platform.runLater(() -> {
                Stage stage = (Stage) getDialog().getDialogPane().getScene().getWindow();
                // The window is restored first, because toFront alone does not raise a minimised
                // window.
                stage.setIconified(false);
                stage.toFront();
            });
        }
    }

    /**
     * Closes the currently visible dialog if one is visible
     */
    default void closeDialog() {
        if (getDialog() != null) {
            Platform.runLater(getDialog()::close);
        }
    }
}
