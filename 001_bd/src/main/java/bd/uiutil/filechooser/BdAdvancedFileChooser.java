/*
 * A Swing file chooser that checks each chosen name before closing. On save it can append the
 * selected filter's extension and asks before overwriting an existing file. The select methods
 * start in the open or save folder remembered by FileChooserUtil and store the folder of the
 * approved choice back there. approveSelection sends every approval through an open or save check,
 * and a name that cannot be canonicalized keeps the dialog open with an error message. An optional
 * checkbox accessory lets callers ask afterwards whether the saved file should be opened.
 */
package bd.uiutil.filechooser;

import java.awt.Component;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileView;

import legacy.bd.ui.ExtFileFilter;
import legacy.bd.util.Pair;

public class BdAdvancedFileChooser extends JFileChooser {

    /**
     * Set only when the constructor received a file or directory; it then stops setInitDir from
     * replacing that starting location with a remembered one.
     */
    private boolean withParent;
    private boolean shouldSanitizeBeforeSaving = false;
    /**
     * Created at most once by attachOpenAfterSaveAccessory; null means no accessory was attached.
     */
    private JCheckBox openAfterChooser = null;

    public BdAdvancedFileChooser() {
        super();
    }

    /**
     * A directory becomes the starting folder, and anything else, existing or not, becomes the
     * preselected file; null starts in the platform default folder.
     */
    public BdAdvancedFileChooser(File initFile) {
        if (initFile != null) {
            withParent = true;
            if (initFile.isDirectory()) {
                setCurrentDirectory(initFile);
            } else { // both files and non-existent files
                setSelectedFile(initFile);
            }
        } else {
            setCurrentDirectory(null);
        }
    }

    @Override
    public final void approveSelection() {
        // A single selection is wrapped in a one-element array so both dialog types share the
        // per-file loop.
        File[] toReturn = isMultiSelectionEnabled() ? getSelectedFiles() : new File[]{getSelectedFile()};
        try {
            if (getDialogType() == SAVE_DIALOG) {
                if (shouldSanitizeBeforeSaving) {
                    toReturn = sanitizeSaveFiles(toReturn);
                    // Writes the sanitized names back so getSelectedFile and getSelectedFiles
                    // return them once the dialog closes.
                    setSelectedFiles(toReturn);
                }
                approveSaveSelection(toReturn);
            } else if (getDialogType() == OPEN_DIALOG) {
                approveOpenSelection(toReturn);
            }
            // Reached for both dialog types whenever no IOException was thrown, including when the
            // overwrite prompt left the dialog open.
            FileChooserUtil.setUserSaveDirectory(getCurrentDirectory());
        } catch (IOException ioe) {
            JOptionPane.showMessageDialog(this, "Special character(s) in file name.", "Correct", JOptionPane.ERROR_MESSAGE);
            setDialogTitle(getDialogTitle() + " !");
        }
    }

    private void approveOpenSelection(File[] selectedFiles) throws IOException {
        for (File f : selectedFiles) {
            // The result is discarded; the call is there only to throw IOException for a name that
            // cannot be resolved.
            f.getCanonicalFile();
        }
        super.approveSelection();
    }

    private void approveSaveSelection(File[] selectedFiles) throws IOException {
        for (File f : selectedFiles) {
            f.getCanonicalFile();
            if (f.exists()) {
                int result = JOptionPane.showConfirmDialog(this, "The file exists, overwrite?", "Existing file", JOptionPane.YES_NO_CANCEL_OPTION);
                // Yes approves and returns without looking at the remaining files; No or closing
                // the prompt returns with the chooser still open for a new name; Cancel closes the
                // whole chooser.
                switch (result) {
                    case JOptionPane.CLOSED_OPTION:
                        return;
                    case JOptionPane.YES_OPTION:
                        super.approveSelection();
                        return;
                    case JOptionPane.NO_OPTION:
                        return;
                    case JOptionPane.CANCEL_OPTION:
                        cancelSelection();
                        return;
                    default:
                        break;
                }
            }
            super.approveSelection();
        }
    }

    private void setInitDir(File dir) {
        if (dir != null && !withParent) {
            setCurrentDirectory(dir);
        }
    }

    // conditional config: open, single selection
    public File selectFile(Component parent) {
        setInitDir(FileChooserUtil.getUserCurrentDirectory());
        int result = showOpenDialog(parent);
        if (result == APPROVE_OPTION) {
            File file = getSelectedFile();
            // Remembers the folder of the chosen file as the starting point for the next open
            // dialog.
            FileChooserUtil.setUserCurrentDirectory(file.getParentFile());
            return file;
        }
        return null;
    }

    // conditional config: open, multiple selection
    public File[] selectFiles(Component parent) {
        setInitDir(FileChooserUtil.getUserCurrentDirectory());
        // Multi-selection stays enabled on this chooser for any later dialog as well.
        setMultiSelectionEnabled(true);
        int result = showOpenDialog(parent);
        if (result == APPROVE_OPTION) {
            File[] files = getSelectedFiles();
            // Only the first file's folder is remembered, and cancelling returns an empty array
            // rather than null.
            if (files.length > 0) {
                FileChooserUtil.setUserCurrentDirectory(files[0].getParentFile());
            }
            return files;
        }
        return new File[0];
    }

    // conditional config: save, single selection
    public File selectOutputFile(Component parent) {
        setInitDir(FileChooserUtil.getUserSaveDirectory());
        int result = showSaveDialog(parent);
        if (result == APPROVE_OPTION) {
            File file = getSelectedFile();
            FileChooserUtil.setUserSaveDirectory(file.getParentFile());
            return file;
        }
        return null;
    }

    /**
     * Unlike the select methods, it neither starts in nor stores a remembered folder; the given
     * FileView controls how entries are shown.
     */
    public File specifyDirectory(Component parent, FileView fileView) {
        setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
        setFileView(fileView);
        int result = showOpenDialog(parent);
        return result == APPROVE_OPTION ? getSelectedFile() : null;
    }

    public void attachOpenAfterSaveAccessory() {
        if (openAfterChooser == null) { // attach once
            Pair<JPanel, JCheckBox> accessoryPair = openAfterSaveAccessory();
            JPanel accessory = accessoryPair.first;
            openAfterChooser = accessoryPair.second;
            if (accessory != null) {
                setAccessory(accessory);
            }
        }
    }

    public void setShouldSanitize(boolean onoff) {
        shouldSanitizeBeforeSaving = onoff;
    }

    /**
     * Returns false when no accessory was attached, so callers need not check first.
     */
    public boolean shouldOpenAfterSave() {
        if (openAfterChooser != null) {
            return openAfterChooser.isSelected();
        }
        return false;
    }

    private File[] sanitizeSaveFiles(File[] selectedFiles) {
        File[] sanitized = new File[selectedFiles.length];
        for (int i = 0; i < selectedFiles.length; i++) {
            File f = selectedFiles[i];
            sanitized[i] = sanitizeFileOnSelectedFilter(f);
        }
        return sanitized;
    }

    // e.g.: "file" -> "file.txt"
    private File sanitizeFileOnSelectedFilter(File toSanitize) {
        File result = toSanitize;
        // A name already accepted by any choosable filter but the accept-all one is kept, even if
        // the selected filter would not accept it.
        if (!isAcceptedFormat(toSanitize)) {
            // Only the currently selected filter supplies the extension. With the accept-all
            // filter or any other filter type the extension is empty and the name stays unchanged.
            // For example, report under a filter listing txt and text becomes report.txt.
            String extNoDot = getFirstExtForFilterOrEmpty(getFileFilter());
            if (extNoDot != null && !extNoDot.isEmpty()) {
                String filename = toSanitize.getName() + "." + extNoDot;
                result = new File(toSanitize.getParent(), filename);
            }
        }
        return result;
    }

    /**
     * Takes the first extension of a FileNameExtensionFilter or the suffix of an ExtFileFilter;
     * any other filter, including null, gives the empty string.
     */
    private String getFirstExtForFilterOrEmpty(FileFilter filter) {
        String result = "";
        if (filter instanceof FileNameExtensionFilter) {
            FileNameExtensionFilter ft = (FileNameExtensionFilter) filter;
            String[] exts = ft.getExtensions();
            if (exts.length == 0) {
                return result;
            }
            result = exts[0];
        } else if (filter instanceof ExtFileFilter) {
            ExtFileFilter ft = (ExtFileFilter) filter;
            result = ft.getSuffix();
        }
        return result;
    }

    private boolean isAcceptedFormat(File f) {
        FileFilter[] allFilters = getChoosableFileFilters();
        for (FileFilter filter : allFilters) {
            // The accept-all filter is skipped because it accepts every file and would make every
            // name look like a known format.
            if (filter != getAcceptAllFileFilter() && filter.accept(f)) {
                return true;
            }
        }
        return false;
    }

    // for save-file chooser: open after save
    private static Pair<JPanel, JCheckBox> openAfterSaveAccessory() {
        JCheckBox openCbx = new JCheckBox("Open after saving");
        JPanel accessory = new JPanel();
        accessory.setLayout(new FlowLayout());
        accessory.add(openCbx);
        return Pair.create(accessory, openCbx);
    }

    /**
     * Builds a save chooser that accepts files only, preselects the default name and has extension
     * sanitizing switched on.
     */
    public static BdAdvancedFileChooser buildDefaultBDSaveDialog(String title, String defaultFileName,
            boolean addOpenAfterSaveOption) {
        BdAdvancedFileChooser chooser = new BdAdvancedFileChooser();
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
        chooser.setSelectedFile(new File(defaultFileName));
        chooser.setShouldSanitize(true);
        if (addOpenAfterSaveOption) {
            chooser.attachOpenAfterSaveAccessory();
        }
        return chooser;
    }
}
