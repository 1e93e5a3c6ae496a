package bd.uiutil.fxcomponents;

import java.util.Optional;

import javafx.geometry.Dimension2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Screen;

/**
 * JavaFX dialogs and dialog sizing; to be called on the JavaFX application thread.
 */
public class DialogUtil {

    private DialogUtil() {
    }

    /**
     * The given fractions of the primary screen's visible width and height.
     */
    public static Dimension2D getProportionalScreenDimension(double widthRatio, double heightRatio) {
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        // Ratios 0.5 and 0.75 of a visible area of 1920 by 1040 give 960 by 780.
        return new Dimension2D(bounds.getWidth() * widthRatio, bounds.getHeight() * heightRatio);
    }

    public static void showOkDialog(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
        alert.setTitle(title);
        // Without a header only the title bar and the message show.
        alert.setHeaderText(null);
        // Blocks until the dialog is closed.
        alert.showAndWait();
    }

    /**
     * @return the button chosen, empty when the dialog was closed without one
     */
    public static Optional<ButtonType> showYesNoDialog(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO);
        alert.setTitle(title);
        alert.setHeaderText(null);
        return alert.showAndWait();
    }
}
