/*
 * Static helpers that show open and save file dialogs and use UserPreferences to remember the last
 * folders used for opening and for saving. The getters fall back to the user's home folder when
 * the stored path is missing or no longer a directory, and the setters store only real
 * directories. The specifyFile overloads lead to one method that canonicalizes the chosen name,
 * and checkSaveFile calls it in a loop until the user picks a name that is new or confirmed for
 * overwrite.
 */
package bd.uiutil.filechooser;

import bd.domainentities.core.UserPreferences;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import legacy.bd.ui.ExtFileFilter;

public class FileChooserUtil {

    /**
     * Default filter for specifyFile(parent), specifyFile(parent, openP) and specifyFile(parent,
     * openP, title).
     */
    public static final ExtFileFilter TEXT_FILE_FILTER = new ExtFileFilter("Text Files", "txt");

    /**
     * Keeps its dialog open, with an error message, as long as the chosen name cannot be
     * canonicalized.
     */
    public static class CustomFileChooser extends JFileChooser {

        public CustomFileChooser(String path) {
            super(path);
        }

        public CustomFileChooser(File f) {
            super(f);
        }

        @Override
        public void approveSelection() {
            File toReturn = getSelectedFile();
            try {
                toReturn.getCanonicalFile();
                super.approveSelection();  // finish with dialog
            } catch (IOException ioe) {
                JOptionPane.showMessageDialog(this, "Special character(s) in file name.", "Correct", JOptionPane.ERROR_MESSAGE);
                // Each failed attempt appends another marker to the title.
                setDialogTitle(getDialogTitle() + " !");
            }
        }
    }

    private static File localUserHome() {
        return new File(System.getProperty("user.home"));
    }

    /**
     * Never returns null: a stored path that no longer exists or is not a directory falls back to
     * the home folder.
     */
    static File getUserCurrentDirectory() {
        File existingUserDir = getExistingDirectory(UserPreferences.get(UserPreferences.CURRENT_DIR(), null));
        return existingUserDir != null ? existingUserDir : localUserHome();  // system/home
    }

    static File getUserSaveDirectory() {
        File existingSaveDir = getExistingDirectory(UserPreferences.get(UserPreferences.SAVE_DIR(), null));
        return existingSaveDir != null ? existingSaveDir : localUserHome();  // system/home
    }

    /**
     * Returns null for a null path, a missing path or a path that is a regular file.
     */
    private static File getExistingDirectory(String path) {
        if (path != null) {
            File cd = new File(path);
            if (cd.exists() && cd.isDirectory()) {
                return cd;
            }
        }
        return null;
    }

    /**
     * dir must not be null; a path that is missing or not a directory leaves the stored preference
     * unchanged.
     */
    static void setUserCurrentDirectory(File dir) {
        if (dir.isDirectory()) {
            UserPreferences.add(UserPreferences.CURRENT_DIR(), dir.getAbsolutePath());
        }
    }

    static void setUserSaveDirectory(File dir) {
        if (dir.isDirectory()) {
            UserPreferences.add(UserPreferences.SAVE_DIR(), dir.getAbsolutePath());
        }
    }

    private static File getDirectoryOrCurrent(String name) {
        File named = getExistingDirectory(name);
        return named != null ? named : getUserCurrentDirectory();
    }

    /**
     * Uses a plain JFileChooser, so names are not canonicalized; it remembers the chooser's final
     * folder rather than the file's parent, and cancelling returns an empty array.
     */
    public static File[] getSelectedFiles(Component parent, boolean multiSelectionEnabled) {
        JFileChooser chooser = new JFileChooser();
        File cd = getUserCurrentDirectory();
        if (cd != null) {
            chooser.setCurrentDirectory(cd);
        }
        chooser.setMultiSelectionEnabled(multiSelectionEnabled);
        int option = chooser.showOpenDialog(parent);
        if (option != JFileChooser.APPROVE_OPTION) {
            return new File[0];
        }
        setUserCurrentDirectory(chooser.getCurrentDirectory());
        return multiSelectionEnabled ? chooser.getSelectedFiles() : new File[] { chooser.getSelectedFile() };
    }

    public static File specifyFile(Component parent) {
        return specifyFile(parent, true);
    }

    /**
     * Opens with no filter and uses f's path as the default; f must not be null.
     */
    public static File specifyFile(Component parent, File f) {
        return specifyFile(parent, true, null, "Open", f.getPath());
    }

    public static File specifyFile(Component parent, boolean openP) {
        String title = openP ? "Open" : "Save";
        return specifyFile(parent, openP, TEXT_FILE_FILTER, title);
    }

    public static File specifyFile(Component parent, boolean openP, String title) {
        return specifyFile(parent, openP, TEXT_FILE_FILTER, title);
    }

    public static File specifyFile(Component parent, boolean openP, FileFilter filter, String title) {
        return specifyFile(parent, openP, filter, title, null);
    }

    public static File specifyFile(Component parent, boolean openP,
            FileFilter filter, String title, String filename) {
        // Open dialogs start in the remembered open folder and save dialogs in the remembered save
        // folder; a filename naming a directory replaces that folder, and any other filename
        // becomes the preselected file.
        JFileChooser fc = new CustomFileChooser((openP ? getUserCurrentDirectory() : getUserSaveDirectory()).getAbsolutePath());
        fc.setDialogTitle(title);
        if (filter != null) {
            fc.setFileFilter(filter);
        }
        if (filename != null) {
            File defaultFile = new File(filename);
            if (defaultFile.isDirectory()) {
                fc.setCurrentDirectory(new File(filename));
            } else {
                fc.setSelectedFile(defaultFile);
            }
        }
        int result;
        if (openP) {
            result = fc.showOpenDialog(parent);
        } else {
            result = fc.showSaveDialog(parent);
        }
        if (result == JFileChooser.APPROVE_OPTION) {
            File toReturn = fc.getSelectedFile();
            try {
                // The canonical form has . and .. segments resolved; null is returned both on
                // cancel and when canonicalization fails.
                toReturn = toReturn.getCanonicalFile();
            } catch (IOException ioe) {  // caused by wrong filename
                return null;
            }
            // Only open dialogs update the remembered folder here; for save dialogs, callers such
            // as checkSaveFile store it.
            if (openP) {
                setUserCurrentDirectory(toReturn.getParentFile());
            }
            return toReturn;
        }
        return null; // Not OK pressed
    }

    public static File checkSaveFile(Component parent, String ext, FileFilter filter) {
        return checkSaveFile(parent, null, ext, filter);
    }

    public static File checkSaveFile(Component parent, String name, String ext, FileFilter filter) {
        return checkSaveFile(parent, name, ext, filter, "Save file");
    }

    /**
     * Work along with users until file selected result is (null | accepted)
     *
     * @param parent the parent for the Dialogs
     * @param name initially user-suggested filename (null or not)
     * @param ext the extension appended to the file name when missing
     * @param filter the filter shown to user
     * @param title the title of the dialog
     * @return suggested File or null
     */
    public static File checkSaveFile(Component parent, String name, String ext,
            FileFilter filter, String title) {
        File file = null;
        boolean askMe = true;
        getUserSaveDirectory();

        // From the second pass on, name holds the previous choice, so the dialog reopens with it
        // preselected.
        while (askMe) {
            askMe = false;
            if (name == null) {
                file = specifyFile(parent, false, filter, title);
            } else {
                file = specifyFile(parent, false, filter, title, name);
            }
            if (file == null) {  // cancelled
                return null;
            }
            name = file.getAbsolutePath();
            // ext is appended as given and the check is case-sensitive: with ext .csv, /tmp/data
            // becomes /tmp/data.csv and /tmp/data.CSV becomes /tmp/data.CSV.csv.
            if (!name.endsWith(ext)) {
                name = name.concat(ext);
                file = new File(name);
            }
            // Existence is checked on the name after the extension was added, since that is the
            // file returned.
            if (file.exists()) {  // if overwrites a file...
                // ...pops up a confirmation dialog.
                int yon = JOptionPane.showConfirmDialog(
                        JOptionPane.getRootFrame(), file.getName()
                        + " already exists.  Overwrite?", "File exists",
                        JOptionPane.YES_NO_OPTION);
                // Closing the confirmation dialog counts as No; only Yes consents to overwrite.
                if (yon != JOptionPane.YES_OPTION) { // Prompt for different name...
                    askMe = true;// ...just like if the first request came back canceled.
                }
            }
        }
        // Reached only with a non-null file, so the save folder is stored only for an accepted
        // choice.
        setUserSaveDirectory(file.getParentFile());
        return file;  // either user-specified or suggested | existing | non-existing
    }
}
