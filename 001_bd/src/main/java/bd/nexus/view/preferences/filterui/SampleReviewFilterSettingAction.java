/*
 * Opens the settings content of one filter in a modal, fixed-size dialog owned by the window that
 * holds the given parent component. The dialog is registered with the coordination observers for
 * cursor changes under the filter's name.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.coordination.ModelFilterCoordinationObservers;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import legacy.bd.ui.DialogUtil;

/**
 * Simple widget the review menu uses to edit filter settings.
 */
public class SampleReviewFilterSettingAction implements FilterCompSettingAction {
    private Component parent;
    private ModelFilterCoordinationObservers cursorUpdater;
    protected static String DIALOG_NAME = "Filter Parameters";

    public SampleReviewFilterSettingAction(Component parent, ModelFilterCoordinationObservers cursorUpdater) {
        this.parent = parent;
        this.cursorUpdater = cursorUpdater;
    }

    @Override
    public void handleGearAction(ContentCreator contentCreator, String name) {
        Window owner = SwingUtilities.getWindowAncestor(parent);
        JDialog result = new JDialog(owner, DIALOG_NAME);
        result.setContentPane(contentCreator.makeContent());
        cursorUpdater.registerRootComponentForCursorChange(result, name);
        // Packing before the centered location is computed gives the dialog its final size, which
        // the centering needs.
        result.pack();
        result.setResizable(false);
        result.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        Point location = DialogUtil.getCenteredLocation(owner, result);

        result.setModal(true);
        result.setLocation(location);
        // Because the dialog is modal, this call blocks until the user closes it, and closing
        // disposes it.
        result.setVisible(true);
    }
}
