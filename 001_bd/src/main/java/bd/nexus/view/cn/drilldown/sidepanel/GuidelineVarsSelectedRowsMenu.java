/*
 * Provides a button that opens a popup for marking the selected guideline table rows as Detected
 * or Not Detected. The button's action is enabled only while the current user holds the edit lock
 * and at least one row is selected. It is re-checked on every table selection change and every
 * privilege change event. The menu items convert the selected view rows to model rows and pass
 * them to the table model.
 */
package bd.nexus.view.cn.drilldown.sidepanel;

import bd.nexus.view.cn.drilldown.NavigationButton;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeChangeListener;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeEvent;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

class GuidelineVarsSelectedRowsMenu implements SampleReviewPrivilegeChangeListener {
    /**
     * The field initializer runs before the constructor body, so the action and its popup menu
     * exist before createSelectedRowsButton needs them.
     */
    private final SelectedRowsPopupAction selectedRowsPopupAction = new SelectedRowsPopupAction();
    private final JTable guidelineTable;
    private final GuidelineVarsTableModel guidelineTableModel;
    private final SampleReviewPrivilegesState lockEditPrivs;
    private final JButton menuLaunchButton;

    GuidelineVarsSelectedRowsMenu(JTable guidelineTable, GuidelineVarsTableModel guidelineTableModel, SampleReviewPrivilegesState lockEditPrivs) {
        this.guidelineTable = guidelineTable;
        this.guidelineTableModel = guidelineTableModel;
        this.lockEditPrivs = lockEditPrivs;
        this.menuLaunchButton = createSelectedRowsButton();
        connectListeners();
    }

    private JButton createSelectedRowsButton() {
        NavigationButton button = new NavigationButton(selectedRowsPopupAction, "exportPartial");
        // Gives the popup the button as its anchor for actionPerformed.
        selectedRowsPopupAction.setParentComponent(button);
        return button;
    }

    private void connectListeners() {
        guidelineTable.getSelectionModel().addListSelectionListener(e -> updateSelectedRowsPopupEnabled());
        // Registered so that gaining or losing the edit lock re-runs the enablement check.
        lockEditPrivs.addWeakListener(this);
        // Sets the initial state before any selection or privilege event arrives.
        updateSelectedRowsPopupEnabled();
    }

    @Override
    public void samplePrivilegeChanged(SampleReviewPrivilegeEvent event) {
        updateSelectedRowsPopupEnabled();
    }

    private void updateSelectedRowsPopupEnabled() {
        // Both conditions must hold, so no selected rows or no edit lock disables the button.
        final boolean areEditableRowsSelected = lockEditPrivs.isLockedForEditByMe()
                && guidelineTable.getSelectedRows().length > 0;
        selectedRowsPopupAction.setEnabled(areEditableRowsSelected);
    }

    private JPopupMenu createPopupMenu() {
        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem detectedItem = new JMenuItem("Mark as Detected");
        detectedItem.addActionListener(e -> markSelectedRowsDetected());
        popupMenu.add(detectedItem);

        JMenuItem notDetectedItem = new JMenuItem("Mark as Not Detected");
        notDetectedItem.addActionListener(e -> markSelectedRowsNotDetected());
        popupMenu.add(notDetectedItem);

        return popupMenu;
    }

    private void markSelectedRowsDetected() {
        final int[] selectedModelRows = getSelectedModelRows();
        guidelineTableModel.markSelectedRowsDetected(selectedModelRows);
    }

    private void markSelectedRowsNotDetected() {
        final int[] selectedModelRows = getSelectedModelRows();
        guidelineTableModel.markSelectedRowsNotDetected(selectedModelRows);
    }

    private int[] getSelectedModelRows() {
        // The selected view indices are overwritten in place with model indices, because sorting
        // or filtering can make view row 0 correspond to model row 3, for example.
        int[] selectedRows = guidelineTable.getSelectedRows();
        for (int indexOfRowIndex = 0; indexOfRowIndex < selectedRows.length; indexOfRowIndex++) {
            int viewRow = selectedRows[indexOfRowIndex];
            int modelRow = guidelineTable.convertRowIndexToModel(viewRow);
            selectedRows[indexOfRowIndex] = modelRow;
        }
        return selectedRows;
    }

    public JButton getMenuLaunchButton() {
        return menuLaunchButton;
    }

    private class SelectedRowsPopupAction extends AbstractAction {
        private final JPopupMenu popupMenu;
        private Component parentComponent;

        private SelectedRowsPopupAction() {
            this.popupMenu = createPopupMenu();
            putValue(SHORT_DESCRIPTION, "Mark selected guideline rows…");
        }

        private void setParentComponent(Component parentComponent) {
            this.parentComponent = parentComponent;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Places the menu 100 pixels left of and 20 pixels below the anchor button's top-left
            // corner.
            popupMenu.show(parentComponent, -100, 20);
        }
    }
}
