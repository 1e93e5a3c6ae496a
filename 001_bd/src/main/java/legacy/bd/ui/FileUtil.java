package legacy.bd.ui;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * File helpers of the user interface.
 */
public class FileUtil
{
    /**
     * Lets the user choose a folder, starting in initialDir (the user's default folder when null);
     * null when the user cancels.
     */
    public static File specifyDirectory(Component parent, String title, File initialDir)
    {
        JFileChooser chooser = new JFileChooser(initialDir);
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Only folders can be chosen, and no "All files" filter is offered.
        chooser.setAcceptAllFileFilterUsed(false);
        if (chooser.showDialog(parent, "Select") != JFileChooser.APPROVE_OPTION)
            return null;
        return chooser.getSelectedFile();
    }

    /** The file name without its last suffix ("a/b.c.txt" gives "a/b.c"); unchanged without one. */
    public static String removeSuffixFromFilename(String filename)
    {
        int dot = filename.lastIndexOf('.');
        // Both '/' and the platform separator are taken, so either form works on Windows.
        int sep = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf(File.separatorChar));
        // A dot must lie within the last name and not start it: ".bashrc" and "a.b/c" stay
        // unchanged, while "a/b.c.txt" loses ".txt".
        return dot > sep + 1 ? filename.substring(0, dot) : filename;
    }
}
