/*
 * Asks the user, through a modal option dialog run on the Swing event thread, whether a CRAM
 * reference may be downloaded, and remembers the answer per filename. It also creates the progress
 * dialog for an accepted download. Each filename is asked about at most once per instance; later
 * calls return the stored answer.
 */
package bd.nexus.view.cn.drilldown.cram;

import bd.nexus.operations.cram.CramRefProgress;
import bd.uiutil.JavaFxThreadUtil;

import java.nio.file.Path;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Handles user interaction for CRAM reference transfer using Swing dialogs.
 * <p>
 * All interaction with Swing occurs on the Swing event dispatching thread.
 * 
 */
class CramRefUiDialogs implements CramRefUi {
    private static final String CONFIRM_DIALOG_TITLE = "Download CRAM Reference?";
    private static final String CONFIRM_DIALOG_MESSAGE =
        "<html><p>In order to display read mappings, the genome reference sequence for this<br>" +
        "CRAM file must be downloaded and saved in the VIA file cache.</p>" +
        "<p>Download CRAM reference (%s)?</p>";
    private static final String[] CONFIRM_DIALOG_OPTIONS = new String[] { "Download", "Cancel" };    

    /**
     * Holds true for declined and false for accepted. It is filled only by computeIfAbsent in
     * isTransferFromServerDeclined.
     */
    private final HashMap<String, Boolean> isTransferDeclinedByFilename = new HashMap<>();
    private final JComponent dialogParent;

    CramRefUiDialogs(JComponent dialogParent) {
        this.dialogParent = dialogParent;
    }


    @Override
    public boolean isTransferFromServerDeclined(String filename) {
        // computeIfAbsent shows the dialog only for a filename with no stored answer and stores
        // the result, so the same file is never asked about twice.
        return isTransferDeclinedByFilename.computeIfAbsent(
            filename, this::showTransferDeclineDialogOnEdt);
    }


    private boolean showTransferDeclineDialogOnEdt(String filename) {
        return JavaFxThreadUtil.getOnSwingEdt(() -> showTransferDeclineDialog(filename));
    }


    private boolean showTransferDeclineDialog(String filename) {
        String message = String.format(CONFIRM_DIALOG_MESSAGE, filename);
        int result = JOptionPane.showOptionDialog(
            dialogParent,
            message,
            CONFIRM_DIALOG_TITLE,
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            CONFIRM_DIALOG_OPTIONS,
            CONFIRM_DIALOG_OPTIONS[0]);
        // OK_OPTION is 0, the index of Download. Cancel (1) and closing the dialog (CLOSED_OPTION,
        // -1) both count as declined.
        return result != JOptionPane.OK_OPTION;
    }

 
    @Override
    public CramRefProgress createCramRefProgress(String filename, Path cramRefDir) {
        return CramRefProgressMonitor.createAndShowOnEdt(dialogParent, filename, cramRefDir);
    }
}
