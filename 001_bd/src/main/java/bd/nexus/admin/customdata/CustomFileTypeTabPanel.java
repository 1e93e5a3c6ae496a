/*
 * Supplies shared buttons and dirty-state tracking for the custom file type tabs. Subclasses build
 * the layout and implement save and discard, and they call markDirty and markClean to keep Save
 * and Discard enabled only while there are unsaved changes.
 */
package bd.nexus.admin.customdata;

import bd.uiutil.UIResources;
import bd.uiutil.components.Tabview;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import legacy.bd.util.CompletionException;

/**
 * Common features of all TabPanels for defining custom file types.
 */
public abstract class CustomFileTypeTabPanel extends JPanel implements Tabview.NeedsToSaveChecker {

    static final ImageIcon plusIcon = UIResources.loadIcon("plus.png");
    static final ImageIcon minusIcon = UIResources.loadIcon("minus.png");
    static final ImageIcon importIcon = UIResources.loadIcon("import.png");

    protected boolean dirty;

    protected final JButton plusButton = new JButton(plusIcon);
    protected final JButton minusButton = new JButton(minusIcon);
    protected final JButton saveButton = new JButton("Save");
    protected final JButton discardButton = new JButton("Discard");

    protected abstract void initComponents();
    protected abstract void save();
    protected abstract void discardChanges();

    /**
     * Checks whether the current CustomFileTypePanel has Modifications that haven't been saved.
     * If true, reports an error to the user on the event dispatch thread.
     */
    @Override
    public boolean needsSave(){
        if(dirty){
            // The exception is thrown later on the event dispatch thread, after true has been
            // returned, so the caller still gets the answer while the user sees the message.
            SwingUtilities.invokeLater(new Runnable(){
                @Override
                public void run() {
                    throw new CompletionException("Custom File Types have modifications.\nSave or discard changes to continue.");
                }
            });
            return true;
        } else
            return false;
    }

    /**
     * markDirty and markClean are the only methods in this class that change dirty, which keeps
     * the button states in step with it.
     */
    protected void markDirty(){
        dirty = true;
        saveButton.setEnabled(true);
        discardButton.setEnabled(true);
    }

    protected void markClean(){
        dirty = false;
        saveButton.setEnabled(false);
        discardButton.setEnabled(false);
    }
}
