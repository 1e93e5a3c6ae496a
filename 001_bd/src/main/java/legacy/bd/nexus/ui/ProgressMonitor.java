package legacy.bd.nexus.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A progress monitor in the manner of {@link javax.swing.ProgressMonitor}: the dialog pops up only
 * when an operation looks like it will take a while (decided on calls to {@link #setProgress}),
 * closes by itself when the progress reaches the maximum, and offers a Cancel button. On top of
 * the Swing one it can be modal, carries a title and can show an indeterminate bar (which pops the
 * dialog up at once, since no progress will be reported).
 */
public class ProgressMonitor {

    /**
     * Must be non-null: it is the button's option string and is compared against the option pane's
     * new value when Cancel is pressed.
     */
    private final Component parentComponent;
    private final Object message;
    private String note;
    private final int min;
    private int max;
    private int value;
    private int millisToDecideToPopup = 500;
    private int millisToPopup = 2000;
    private final long startTime;
    private boolean modal;
    private boolean indeterminate;
    private boolean canceled;
    private String title = UIManager.getString("ProgressMonitor.progressText");

    private JDialog dialog;
    private JProgressBar bar;
    private JLabel noteLabel;

    public ProgressMonitor(Component parentComponent, Object message, String note, int min, int max) {
        this.parentComponent = parentComponent;
        this.message = message;
        this.note = note;
        this.min = min;
        this.max = max;
        this.value = min;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Sets the current progress. Reaching the maximum closes the monitor; before the dialog is up,
     * each call decides (after millisToDecideToPopup) whether the remaining time predicted from the
     * progress so far is long enough (millisToPopup) to show it.
     */
    public void setProgress(int nv) {
        value = nv;
        // The value is stored before this check so that a dialog popped up later starts from it.
        // Reaching max closes even a dialog that never appeared, which does nothing.
        if (nv >= max) {
            close();
            return;
        }
        // Once the bar exists, calls only move the bar; the popup decision is made only while no
        // dialog is up.
        if (bar != null) {
            bar.setValue(nv);
            return;
        }
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed >= millisToDecideToPopup) {
            // Predicted total time from the rate so far. For example, 600 ms elapsed at value 10
            // of 0..100 gives 600 * 100 / 10 = 6000 ms, which is at least 2000, so the dialog pops
            // up. With no progress past min, the prediction is millisToPopup itself, so the dialog
            // pops up as well.
            long predictedCompletionTime = nv > min ? elapsed * (max - min) / (nv - min) : millisToPopup;
            if (predictedCompletionTime >= millisToPopup) {
                popup();
            }
        }
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        if (bar != null) {
            bar.setIndeterminate(indeterminate);
        } else if (indeterminate) {
            // An indeterminate bar never reports progress that could trigger the popup in
            // setProgress, so it is shown at once.
            popup();
        }
    }

    public void setNote(String note) {
        this.note = note;
        if (noteLabel != null) {
            noteLabel.setText(note);
        }
    }

    public void setTitle(String title) {
        this.title = title;
        if (dialog != null) {
            dialog.setTitle(title);
        }
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    public int getMaximum() {
        return max;
    }

    public void setMaximum(int m) {
        if (bar != null) {
            bar.setMaximum(m);
        }
        max = m;
    }

    public void setMillisToDecideToPopup(int millisToDecideToPopup) {
        this.millisToDecideToPopup = millisToDecideToPopup;
    }

    public void setMillisToPopup(int millisToPopup) {
        this.millisToPopup = millisToPopup;
    }

    /** True once the user pressed Cancel or closed the dialog. */
    public boolean isCanceled() {
        return canceled;
    }

    /** Hides and disposes the dialog; a later setProgress may pop up a fresh one. */
    public void close() {
        if (dialog != null) {
            // The fields are cleared before hiding so that a pending modal show (which checks
            // dialog == d) and any later setProgress see no dialog.
            JDialog d = dialog;
            dialog = null;
            bar = null;
            noteLabel = null;
            d.setVisible(false);
            d.dispose();
        }
    }

    private void popup() {
        bar = new JProgressBar(min, max);
        bar.setValue(value);
        bar.setIndeterminate(indeterminate);
        noteLabel = new JLabel(note != null ? note : "");

        final Object cancelOption = UIManager.getString("OptionPane.cancelButtonText");
        JOptionPane pane = new JOptionPane(new Object[]{message, noteLabel, bar},
                JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
                new Object[]{cancelOption}, null);

        // A Window parent is its own owner; otherwise the parent's window is the owner; with no
        // parent the dialog has no owner.
        Window owner = parentComponent instanceof Window ? (Window) parentComponent
                : parentComponent != null ? SwingUtilities.getWindowAncestor(parentComponent) : null;
        final JDialog d = new JDialog(owner, title,
                modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        d.setContentPane(pane);
        // The close box then goes through windowClosing and counts as Cancel instead of just
        // hiding the dialog.
        d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        d.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, evt -> {
            if (cancelOption.equals(evt.getNewValue())) {
                cancel();
            }
        });
        d.pack();
        d.setLocationRelativeTo(parentComponent);
        dialog = d;
        if (modal) {
            // A modal dialog blocks in setVisible, so it is shown from its own event; the caller
            // carries on updating it.
            SwingUtilities.invokeLater(() -> {
                // Skips showing if the monitor was closed, or a newer dialog made, before this
                // event ran.
                if (dialog == d) {
                    d.setVisible(true);
                }
            });
        } else {
            d.setVisible(true);
        }
    }

    private void cancel() {
        // Set before close so that isCanceled is already true when the dialog goes away.
        canceled = true;
        close();
    }
}
