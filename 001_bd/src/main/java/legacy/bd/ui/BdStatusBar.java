package legacy.bd.ui;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXStatusBar;

/**
 * A status bar with a message, a progress bar and a Cancel button; the bar and the button show
 * only while a job runs. It may be driven from any thread.
 */
public class BdStatusBar extends JXStatusBar
{
    /**
     * Progress is counted in thousandths, so 0.1234 shows as 123.
     */
    private static final int BAR_MAX = 1000;

    /**
     * A single space keeps the label's height while there is no message; an empty label would
     * collapse.
     */
    private final JLabel message = new JLabel(" ");
    private final JProgressBar bar = new JProgressBar(0, BAR_MAX);
    private final JButton cancel = new JButton("Cancel");
    /**
     * Volatile because it is set on the event thread and read by the job's thread.
     */
    private volatile boolean cancelRequested;

    public BdStatusBar()
    {
        add(message, new JXStatusBar.Constraint(JXStatusBar.Constraint.ResizeBehavior.FILL));
        // Only the width is fixed; the height stays the look and feel's.
        bar.setPreferredSize(new Dimension(150, bar.getPreferredSize().height));
        add(bar);
        add(cancel);
        bar.setVisible(false);
        cancel.setVisible(false);
        cancel.addActionListener(e -> {
            cancelRequested = true;
            cancel.setEnabled(false);
        });
    }

    /** Shows the progress bar (indeterminate until progress comes), and Cancel for cancellable jobs. */
    public void begin(boolean cancellable)
    {
        // Reset at once rather than later on the event thread, so a job that polls right after
        // begin() cannot see an earlier cancel.
        cancelRequested = false;
        onEdt(() -> {
            bar.setIndeterminate(true);
            bar.setValue(0);
            bar.setVisible(true);
            // A click on Cancel disables it, so each job enables it again.
            cancel.setEnabled(true);
            cancel.setVisible(cancellable);
        });
    }

    public void setMessage(String text)
    {
        onEdt(() -> message.setText(text == null || text.isEmpty() ? " " : text));
    }

    /** fraction is the done part, 0 to 1. */
    public void setProgress(double fraction)
    {
        // Clamped to 0..1 and computed on the caller's thread, so the lambda captures only the
        // final int.
        int value = (int) Math.round(Math.max(0, Math.min(1, fraction)) * BAR_MAX);
        onEdt(() -> {
            bar.setIndeterminate(false);
            bar.setValue(value);
        });
    }

    public void setIndeterminate(boolean indeterminate)
    {
        onEdt(() -> bar.setIndeterminate(indeterminate));
    }

    /** Hides the progress bar and the Cancel button and clears the message. */
    public void end()
    {
        // cancelRequested is left as it was; only begin() resets it.
        onEdt(() -> {
            bar.setVisible(false);
            cancel.setVisible(false);
            message.setText(" ");
        });
    }

    public boolean isCancelRequested()
    {
        return cancelRequested;
    }

    private static void onEdt(Runnable r)
    {
        // On the event thread the change applies at once; from other threads it is queued in call
        // order.
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }
}
