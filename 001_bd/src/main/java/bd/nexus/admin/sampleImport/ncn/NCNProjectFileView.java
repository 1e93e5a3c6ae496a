/*
 * Wraps a directory-only JFileChooser that accepts only project directories and shows a project
 * icon for them. Choosing a directory that is not a project moves the chooser into it instead of
 * closing the dialog. When the chooser asks whether a file whose parent is a project can be
 * traversed, the view schedules one approval on the event thread, so opening a project ends the
 * dialog. selectProject shows the dialog and returns the chosen directory, or null.
 */
package bd.nexus.admin.sampleImport.ncn;

import bd.uiutil.UIResources;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileView;

import legacy.bd.nexus.data.Project;

/**
 * File chooser that can select NCN Projects.
 *
 */
public class NCNProjectFileView extends FileView
{
    /**
     * Shared icon returned by getIcon for project directories.
     */
    public static Icon          PROJECT_ICON = UIResources.loadIcon("nexus_cn_16.png");

    /**
     * Set once automatic approval has been scheduled, so it is scheduled at most once for each
     * view instance; nothing resets it.
     */
    private boolean             approved;
    private JFileChooser        chooser      = new JFileChooser()
                                             {
                                                 // Prevent selection of non-NCN project directories
                                                 @Override
                                                 public void approveSelection()
                                                 {
                                                     File selectedFile = getSelectedFile();
                                                     // Project.isProject decides. A selection that is not
                                                     // a project becomes the current directory and the
                                                     // dialog stays open.
                                                     if (!Project.isProject(selectedFile)) {
                                                         setCurrentDirectory(selectedFile);
                                                     } else {
                                                         super.approveSelection();
                                                     }
                                                 }
                                             };

    NCNProjectFileView(String title)
    {
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(title);
        // Registering this view makes the chooser call the getIcon and isTraversable overrides
        // below.
        chooser.setFileView(this);
    }

    @Override
    public Icon getIcon(File f)
    {
        if (Project.isProject(f)) {
            return PROJECT_ICON;
        } else {
            return super.getIcon(f);
        }
    }

    @Override
    public Boolean isTraversable(File f)
    {
        // Once the chooser shows the contents of a project, approve the selection automatically.

        if (!approved) {
            File parentFile = f.getParentFile();
            if (parentFile != null && Project.isProject(parentFile)) {
                approved = true;
                // invokeLater defers the approval, so it runs after the chooser finishes the
                // current traversability query rather than inside it.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Goes through the overridden approveSelection, so the dialog closes only
                        // if the file selected at that moment is a project.
                        chooser.approveSelection();
                    }
                });
            }
        }
        return super.isTraversable(f);
    }

    /**
     * Select a project on 'parent'.
     * 
     * @return The project selected or null if the user canceled the request.
     */
    public File selectProject(JComponent parent)
    {
        // Stays null when the dialog is cancelled or closed without approval.
        File resultFile = null;
        int result = chooser.showOpenDialog(parent);
        if (result == JFileChooser.APPROVE_OPTION) {
            resultFile = chooser.getSelectedFile();
        }
        return resultFile;
    }
}
