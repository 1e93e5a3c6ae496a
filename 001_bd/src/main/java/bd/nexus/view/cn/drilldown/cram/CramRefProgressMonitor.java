/*
 * Shows a modal Swing dialog with a progress bar and one Cancel Download button while a CRAM
 * reference downloads, and reports progress and cancellation through CramRefProgress.
 * createAndShowOnEdt builds the dialog through JavaFxThreadUtil.getOnSwingEdt and queues show on
 * the Swing event thread. The downloading thread then calls setDataLength, incrementDataProgress
 * and isCancelled, and close queues the dialog's disposal. Progress is computed on the caller's
 * thread and handed to the event thread as a fixed percentage.
 */
package bd.nexus.view.cn.drilldown.cram;

import bd.nexus.operations.cram.CramRefProgress;
import bd.uiutil.JavaFxThreadUtil;

import java.nio.file.Path;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Handles download progress reporting via a progress dialog.
 * 
 */
class CramRefProgressMonitor implements CramRefProgress {
    private static final String CANCEL_BUTTON_TEXT = "Cancel Download";
    private static final Object[] BUTTON_OPTIONS = new Object[] { CANCEL_BUTTON_TEXT };

    /* Components of progress dialog */
    private final JProgressBar progressBar;
    private final JOptionPane optionPane;
    private final JDialog dialog;

    /**
     * Volatile because show writes it on the Swing event thread while the downloading thread polls
     * it.
     */
    private volatile boolean isCancelled = false;

    private long dataLength = 0;
    private long dataProgress = 0;


    static CramRefProgressMonitor createAndShowOnEdt(
        JComponent dialogParent,
        String filename,
        Path cramRefDir) {
        CramRefProgressMonitor progressMonitor = JavaFxThreadUtil.getOnSwingEdt(
            () -> create(dialogParent, filename, cramRefDir));
        // Queued rather than run here because show blocks until the modal dialog closes, so the
        // monitor is returned to the caller at once.
        SwingUtilities.invokeLater(progressMonitor::show);
        return progressMonitor;
    }

 
    private static CramRefProgressMonitor create(
        JComponent dialogParent,
        String filename,
        Path cramRefDir) {
        JProgressBar progressBar = new JProgressBar(0, 100);
        String message = 
            "<html><p>Downloading CRAM reference (" + filename + ") to:<br>" + cramRefDir + "</p></html>"; 
        JOptionPane optionPane = new JOptionPane(
            message,
            JOptionPane.INFORMATION_MESSAGE,
            JOptionPane.DEFAULT_OPTION,
            null, // default icon
            BUTTON_OPTIONS,
            CANCEL_BUTTON_TEXT);
        optionPane.add(progressBar);
        JDialog dialog = optionPane.createDialog(dialogParent, "Downloading CRAM Reference");
        return new CramRefProgressMonitor(progressBar, optionPane, dialog);
    }


    private CramRefProgressMonitor(
        JProgressBar progressBar,
        JOptionPane optionPane,
        JDialog dialog) {
        this.progressBar = progressBar;
        this.optionPane = optionPane;
        this.dialog = dialog;
    }
    
    
    private void show() {
        dialog.setVisible(true);
        // setVisible returns only when the modal dialog closes. The flag is set only if the button
        // was pressed, so a dialog hidden by close leaves it false.
        if (CANCEL_BUTTON_TEXT.equals(optionPane.getValue())) {
            isCancelled = true;
        }        
    }


    @Override
    public boolean isCancelled() {
        return isCancelled;
    }
    

    @Override
    public void setDataLength(long dataLength) {
        // Unknown lengths fall back to a fixed estimate
        this.dataLength = dataLength > 0
            ? dataLength
            : 3200000000L;
    }


    @Override
    public void incrementDataProgress(int increment) {
        dataProgress += increment;
        // The length stays 0 only if setDataLength was never called, and then 100 is reported.
        // Example: 800,000,000 bytes of 3,200,000,000 gives 25. An estimate that is too small can
        // give more than 100, which JProgressBar clamps to its maximum of 100.
        int percentComplete = dataLength <= 0
            ? 100 
            : (int) Math.round(100.0 * dataProgress / dataLength);
        // The percentage is captured in a local, so the event thread sets this fixed value rather
        // than the counter as it later changes.
        SwingUtilities.invokeLater(() -> progressBar.setValue(percentComplete));
    }

    @Override
    public void close() {
        // Queued on the event thread behind any pending progress updates; hiding the dialog ends
        // the blocking setVisible call in show.
        SwingUtilities.invokeLater(this::hideAndDisposeDialog);
    }


    private void hideAndDisposeDialog() {
        dialog.setVisible(false);
        dialog.dispose();
    }

}
