package legacy.bd.ui;

import bd.common.util.BdExecutorUtils;
import bd.uiutil.ProgressDoneAdapter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import legacy.bd.framework.ProgressDone;

/**
 * A background job with progress: compute() runs off the event thread and reports through the
 * ProgressDone it is given; then, on the event thread, finishUp() (with the result in bdGet())
 * and later(). When the job takes longer than a moment, a progress dialog opens over the window
 * of the parent component, with a Cancel button for cancellable jobs. A job that fails calls
 * failed() and later(false) instead, and its exception is rethrown on the event thread, where the
 * uncaught exception handler reports it.
 */
public abstract class BdSwingxWorker<T, V> extends SwingWorker<T, V>
{
    /** How long a job runs before its progress dialog opens, in milliseconds. */
    private static final int POPUP_DELAY = 500;
    /**
     * Progress is counted in thousandths: 0.5 shows as 500.
     */
    private static final int BAR_MAX = 1000;

    private final Component parent;
    private final boolean cancellable;
    private boolean modal;
    private ProgressDone progress;
    /**
     * These volatile fields are written by compute()'s thread and read on the event thread. A
     * fraction of -1 means no progress has come yet.
     */
    private volatile boolean cancelRequested;
    private volatile String text = "";
    private volatile double fraction = -1;

    /**
     * The timer and dialog fields are touched only on the event thread.
     */
    private Timer popupTimer;
    private JDialog dialog;
    private JLabel textLabel;
    private JProgressBar bar;

    public BdSwingxWorker()
    {
        this(null, false);
    }

    public BdSwingxWorker(boolean cancellable)
    {
        this(null, cancellable);
    }

    /** parent's window carries the progress dialog; cancellable jobs get a Cancel button. */
    public BdSwingxWorker(Component parent, boolean cancellable)
    {
        this.parent = parent;
        this.cancellable = cancellable;
    }

    /** The job, run off the event thread. */
    protected abstract T compute(ProgressDone progress);

    /** Runs on the event thread when the job has ended, cancelled or not; bdGet() holds the result. */
    protected abstract void finishUp(boolean cancelled);

    /** Runs on the event thread last, after finishUp() or failed(); success is false for a cancelled or failed job. */
    protected void later(boolean success) {}

    /** Runs on the event thread when compute() threw, before the exception is rethrown. */
    protected void failed() {}

    /** The window the progress dialog belongs to, null for none (then no dialog is shown). */
    protected Window getWindow()
    {
        if (parent == null)
            return null;
        return parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
    }

    /** The result of compute(), also of one that stopped early on cancel; null when it never ran to the end. */
    public T bdGet()
    {
        // A cancelled worker has no result, and get() would throw.
        if (isCancelled())
            return null;
        try
        {
            return get();
        }
        catch (InterruptedException | CancellationException e)
        {
            return null;
        }
        catch (ExecutionException e)
        {
            // compute()'s exception is rethrown unchecked.
            throw BdExecutorUtils.asRuntime(e.getCause());
        }
    }

    /** Starts the job from the event thread; a modal progress dialog blocks its window meanwhile. */
    public void start(boolean modal)
    {
        // Run from the event thread, done() cannot run before this method returns, so
        // closeDialog() always finds and stops the timer.
        start(modal, new DialogProgress());
        this.modal = modal;
        Window window = getWindow();
        if (window != null)
        {
            // The dialog opens only if the job is still running after POPUP_DELAY.
            popupTimer = new Timer(POPUP_DELAY, e -> showDialog(window));
            popupTimer.setRepeats(false);
            popupTimer.start();
        }
    }

    /** Starts the job reporting to the given progress instead of a dialog of its own. */
    public void start(boolean modal, ProgressDone progress)
    {
        // With a given progress no dialog or timer exists and cancelRequested stays false, so
        // cancels arrive through progress.isCancelled().
        this.modal = modal;
        this.progress = progress;
        execute();
    }

    @Override
    protected final T doInBackground()
    {
        // progress is set before execute(), so it is never null here.
        return compute(progress);
    }

    @Override
    protected final void done()
    {
        // Closed first, so a modal dialog's wait in showDialog() ends before any handler runs.
        closeDialog();
        // Cancelled means a worker cancel, a click on the dialog's Cancel, or the given progress's
        // own cancel.
        boolean cancelled = isCancelled() || cancelRequested || progress.isCancelled();
        // For the dialog progress this sets the bar to full.
        progress.setDone(true);
        Throwable failure = null;
        // A cancelled worker's get() would throw, so it is skipped. After a Cancel click, get()
        // still runs, and compute() may still have failed.
        if (!isCancelled())
        {
            try
            {
                get();
            }
            catch (ExecutionException e)
            {
                failure = e.getCause();
            }
            catch (InterruptedException e)
            {
                failure = e;
            }
        }
        // On failure, finishUp() is not called; the order is failed(), then later(false), then the
        // rethrow.
        if (failure != null)
        {
            failed();
            later(false);
            throw BdExecutorUtils.asRuntime(failure);
        }
        // compute() may have returned normally after a Cancel click, in which case finishUp(true)
        // can still read its result through bdGet().
        finishUp(cancelled);
        later(!cancelled);
    }

    private void showDialog(Window window)
    {
        // The timer event may already be queued when done() stops the timer.
        if (isDone())
            return;
        // DOCUMENT_MODAL blocks only the window's own document tree, not other top-level windows.
        dialog = new JDialog(window, modal ? Dialog.ModalityType.DOCUMENT_MODAL : Dialog.ModalityType.MODELESS);
        dialog.setTitle(UIUtil.getWindowTitle(window));
        // The close button does nothing; only the end of the job closes the dialog.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Text and progress reported before the dialog opened show at once.
        textLabel = new JLabel(text.isEmpty() ? "Please wait..." : text);
        panel.add(textLabel, BorderLayout.NORTH);
        bar = new JProgressBar(0, BAR_MAX);
        bar.setIndeterminate(fraction < 0);
        bar.setValue((int) Math.round(Math.max(0, fraction) * BAR_MAX));
        panel.add(bar, BorderLayout.CENTER);
        if (cancellable)
        {
            JButton cancel = new JButton("Cancel");
            cancel.addActionListener(e -> {
                cancelRequested = true;
                cancel.setEnabled(false);
                // compute() sees the cancel through isCancelled(). From now on, setText() leaves
                // this label alone.
                textLabel.setText("Cancelling...");
            });
            JPanel buttons = new JPanel();
            buttons.add(cancel);
            panel.add(buttons, BorderLayout.SOUTH);
        }
        dialog.getContentPane().add(panel);
        dialog.pack();
        // The dialog is at least 350 pixels wide.
        dialog.setSize(Math.max(dialog.getWidth(), 350), dialog.getHeight());
        DialogUtil.center(window, dialog);
        // A modal dialog blocks here until closeDialog() hides it.
        dialog.setVisible(true);
    }

    private void closeDialog()
    {
        if (popupTimer != null)
            popupTimer.stop();
        if (dialog != null)
        {
            dialog.setVisible(false);
            dialog.dispose();
            dialog = null;
        }
    }

    /** Passes compute()'s reports to the progress dialog, once it is open, on the event thread. */
    private class DialogProgress extends ProgressDoneAdapter
    {
        @Override
        public void setText(String t)
        {
            // Stored even before the dialog exists so that showDialog() can pick it up.
            text = t == null ? "" : t;
            SwingUtilities.invokeLater(() -> {
                // The latest text is read when this runs. After Cancel the label keeps
                // "Cancelling...".
                if (textLabel != null && !cancelRequested)
                    textLabel.setText(text);
            });
        }

        @Override
        public String getText()
        {
            return text;
        }

        @Override
        public boolean isCancelled()
        {
            return cancelRequested || BdSwingxWorker.this.isCancelled();
        }

        @Override
        public void setIndeterminate(boolean indeterminate)
        {
            SwingUtilities.invokeLater(() -> {
                if (bar != null)
                    bar.setIndeterminate(indeterminate);
            });
        }

        /** progress is the done fraction, 0 to 1. */
        @Override
        public void setProgress(double done)
        {
            // Clamped, so 1.7 fills the bar and -0.2 empties it. It also leaves the "no progress
            // yet" value for good.
            fraction = Math.max(0, Math.min(1, done));
            int value = (int) Math.round(fraction * BAR_MAX);
            SwingUtilities.invokeLater(() -> {
                if (bar != null)
                {
                    bar.setIndeterminate(false);
                    bar.setValue(value);
                }
            });
        }

        @Override
        public void setDone(boolean done)
        {
            // setDone(false) does nothing.
            if (done)
                setProgress(1);
        }
    }
}
