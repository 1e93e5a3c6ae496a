/*
 * Runs a modal dialog whose JavaFX content stacks a main region above a bar of dismiss controls
 * and returns a typed result. createContentPane gives the controls a back reference to this
 * dialog, so their buttons can call dismiss or dismissWithResult. showDialog blocks on the Swing
 * event thread until the dialog is hidden, then returns the stored result, which stays empty
 * unless dismissWithResult ran.
 */
package bd.nexus.view.dialog;

import java.awt.Window;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import javax.swing.SwingUtilities;

public class JfxSwingDialog<T> extends JfxSwingModal {

    /**
     * Supplies the button bar and receives the dialog it must close.
     */
    public interface DismissControls<R> {
        void setDismissTarget(JfxSwingDialog<R> dismissTarget);

        Pane getDismissUi();
    }

    private final Region mainUi;

    private final DismissControls<T> dismissControls;

    private Optional<T> dialogResult;

    public JfxSwingDialog(Window parent, String title, Region mainUi, DismissControls<T> dismissControls) {
        super(parent, title);
        this.mainUi = mainUi;
        this.dismissControls = dismissControls;
        this.dialogResult = Optional.empty();
    }

    @Override
    protected Pane createContentPane() {
        VBox result = new VBox(3);
        result.getChildren().add(mainUi);
        // The main region takes all extra vertical space, so the dismiss bar keeps its preferred
        // height when the dialog is resized.
        VBox.setVgrow(mainUi, Priority.ALWAYS);

        dismissControls.setDismissTarget(this);

        Pane dismissUi = dismissControls.getDismissUi();
        result.getChildren().add(dismissUi);
        // Preferred size is the box's own: width is the wider of the two parts, height is their
        // sum plus the gap; e.g. 400x300 main with 200x30 controls gives 400x333.

        return result;
    }

    /**
     * Must run on the Swing event thread; showModal returns only after the dialog is hidden, so
     * dialogResult is read after any dismissWithResult.
     */
    public Optional<T> showDialog() {
        assert SwingUtilities.isEventDispatchThread();
        super.showModal();
        return dialogResult;
    }

    /**
     * Must run on the JavaFX thread. The result is stored before dismiss, which only queues the
     * hide on the Swing thread, so it is in place when showDialog returns.
     */
    public void dismissWithResult(T result) {
        assert Platform.isFxApplicationThread();
        dialogResult = Optional.of(result);
        dismiss();
    }
}
