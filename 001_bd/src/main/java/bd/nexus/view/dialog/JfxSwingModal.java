/*
 * Hosts a JavaFX scene inside a modal Swing JDialog, with subclasses supplying the content pane.
 * The constructor builds the dialog and a Swing panel holding a JFXPanel inside a 5-pixel empty
 * border. showModal, called on the Swing event thread, builds the scene on the JavaFX thread,
 * sizes and centres the dialog, and then blocks in setVisible(true). Once the dialog is hidden,
 * cleanup detaches the JFX panel and disposes the dialog. dismiss may be called from any thread
 * and hides the dialog through the Swing thread.
 */
package bd.nexus.view.dialog;

import com.sun.javafx.application.PlatformImpl;

import java.awt.BorderLayout;
import java.awt.Window;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;

/**
 * Template for modal dialogs with a JFX interface.
 */
public abstract class JfxSwingModal {

    private JPanel         swingPanel;
    private JFXPanel       jfxPanel;
    protected JDialog      dialog;

    public JfxSwingModal(Window parent, String title) {
        dialog = new JDialog(parent, title);

        swingPanel = new JPanel();
        swingPanel.setLayout(new BorderLayout());
        jfxPanel = new BdiJfxPanel();

        swingPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        swingPanel.add(jfxPanel, BorderLayout.CENTER);
    }

    public void showModal() {
       assert SwingUtilities.isEventDispatchThread();

        // runAndWait holds the Swing thread until the scene exists and is measured, so the size is
        // known before the dialog is positioned.
        PlatformImpl.runAndWait(() -> {
            Pane uiPane = createContentPane();
            jfxPanel.setScene(new Scene(uiPane));
            // Styles are applied first, so controls report their real preferred size.
            uiPane.applyCss();
            // The extra 10 pixels cover the 5-pixel border on each side; a pane preferring 400x333
            // gives a 410x343 dialog.
            dialog.setSize((int) uiPane.prefWidth(-1) + 10, (int) uiPane.prefHeight(-1) + 10);
        });
        dialog.setLocation(DialogUtil.getCenteredLocation(dialog.getOwner(), dialog));
        showDialog();
    }

    private void showDialog() {
        dialog.getContentPane().add(swingPanel);

        UIUtil.addEscapeListener(dialog);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setModal(true);
        dialog.setResizable(true);
        dialog.setVisible(true);

        cleanup();
    }

    private void cleanup() {
        assert SwingUtilities.isEventDispatchThread();

        swingPanel.remove(jfxPanel);
        dialog.dispose();
    }

    /**
     * Called on the JavaFX thread, once for each showModal call.
     */
    protected abstract Pane createContentPane();

    public void dismiss() {
        // Hiding ends the modal setVisible(true) in showDialog, which then runs cleanup.
        SwingUtilities.invokeLater(() -> dialog.setVisible(false));
    }
}
