package bd.nexus.view.profileview;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assume;
import org.junit.Test;

import bd.nexus.UIApplicationSetup;
import bd.nexus.view.cn.drilldown.JFXViewOnlyDialog;
import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

/**
 * The profile view's rows may add their dialog listeners while a KB dialog's opening or
 * closing tells the listeners; the listeners still hear it, without an exception.
 */
public class KbProfileDialogListenersTest {

    @Test
    public void listenersChangedWhileToldOfADialog() throws Exception {
        // Skipped when headless.
        Assume.assumeFalse("JavaFX dialogs need a display", GraphicsEnvironment.isHeadless());
        UIApplicationSetup.setupJavaFXUI();
        // Without this, closing the only JavaFX window would exit the FX platform and break later
        // FX use.
        Platform.setImplicitExit(false);
        KbProfileDialogManager manager = new KbProfileDialogManager();
        AtomicInteger told = new AtomicInteger();
        // as a rebuild of the rows (on the Swing thread) does meanwhile: a new row adds its listener
        manager.addDialogStateListener(() -> {
            told.incrementAndGet();
            // Adds a listener while the manager is still telling its listeners.
            manager.addDialogStateListener(() -> { });
        });
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                JFXViewOnlyDialog<Void> dialog = new JFXViewOnlyDialog<>("Edit profile", new Pane(), new Label());
                manager.requestShowSubmissionDialog(dialog);
                dialog.close();
                done.complete(null);
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
            }
        });
        done.get(20, TimeUnit.SECONDS);
        // One notification for opening and one for closing. The listeners added meanwhile do not
        // count.
        assertEquals(2, told.get());
    }
}
