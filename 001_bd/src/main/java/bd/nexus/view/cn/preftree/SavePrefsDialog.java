/*
 * Shows a modal Swing dialog around a SavePrefsMenu built from the given PrefTree and
 * SampleReviewController. The constructor wires the menu's Cancel, Save and Reset buttons to hide
 * the dialog, and installs the menu as the content pane. showDialog refreshes the menu's choices,
 * sizes and centres the dialog, then blocks in setVisible(true) until one of those buttons hides
 * it, and finally disposes it. Listeners passed to addPrefsSavedListener are handed straight to
 * the menu's button model.
 */
package bd.nexus.view.cn.preftree;

import bd.nexus.view.cn.drilldown.SavePrefsMenu;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewController;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class SavePrefsDialog extends JDialog {

    private SavePrefsMenu buttonPanel;

    /**
     * Used only to find the window to centre on; a parent with no window ancestor passes null to
     * setLocationRelativeTo.
     */
    private Component dialogParent;

    public SavePrefsDialog(PrefTree prefTree, SampleReviewController sampleReviewController, Component dialogParent) {
        this.dialogParent = dialogParent;
        this.buttonPanel = new SavePrefsMenu(prefTree, sampleReviewController);
        addActions();
        setContent(buttonPanel);
    }

    private void setContent(SavePrefsMenu prefMenu) {
        // since SavePrefsDialog extends JDialog, all we need to do is set the contentPane
        setContentPane(prefMenu);
        setResizable(false);
        // Modality is what lets showDialog block in setVisible(true) until a button hides the
        // dialog.
        setModal(true);
    }
    private void addActions() {
        ActionListener hideAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SavePrefsDialog.this.hideDialog();
            }
        };
        // All three buttons close the dialog, so any of them ends the blocking setVisible(true)
        // call in showDialog.
        buttonPanel.getButtonModel().getCancelButton().addActionListener(hideAction);
        buttonPanel.getButtonModel().getSaveButton().addActionListener(hideAction);
        buttonPanel.getButtonModel().getResetButton().addActionListener(hideAction);
    }

    public void addPrefsSavedListener(PrefTreeSaveRestoreUIModel.PrefsSavedListener listener) {
        buttonPanel.getButtonModel().addPrefsSavedListener(listener);
    }
    public void showDialog() {
        setTitle("Save View Preferences...");
        // Choices are refreshed before pack() so the packed size fits the current contents.
        buttonPanel.getButtonModel().updateChoices();
        pack();
        setLocationRelativeTo(SwingUtilities.getWindowAncestor(dialogParent));
        setVisible(true);
        dispose(); // Once the modal dialog has been hidden, it is disposed
    }
    
    // Dismisses the dialog. Event-dispatching thread will not block.
    private void hideDialog() {
        setVisible(false);
    }

}
