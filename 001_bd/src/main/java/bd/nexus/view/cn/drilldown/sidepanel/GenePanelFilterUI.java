/*
 * Builds and runs a modal dialog where the user picks which regions to remove from a displayed
 * gene panel. The choices are regions without any variant, regions with a filtered variant and,
 * when coverage filtering is included, regions whose coverage percent is below or above a
 * threshold. Each showDialog builds a fresh dialog filled from the current selections. Done
 * replaces them with a new PanelFilterSelections compiled from the controls, while Cancel or
 * Escape keeps the old ones, and callers read the outcome through getSelections once showDialog
 * returns.
 */
package bd.nexus.view.cn.drilldown.sidepanel;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.DoubleTextField;
import legacy.bd.ui.UIUtil;

import net.miginfocom.swing.MigLayout;

/**
 * This class contains the UI to filter out regions from a displayed gene panel.
 */
public class GenePanelFilterUI {

    /**
     * When false, the coverage checkboxes and fields are never created, and the compiled
     * selections switch coverage filtering off.
     */
    private final boolean includeCoverage;

    /**
     * Replaced only when Done is pressed; otherwise it still holds the constructor's value or the
     * result of the last Done.
     */
    private PanelFilterSelections selections;
    /**
     * Used both to find the owner window of the dialog and to centre the dialog over it.
     */
    private final Container parent;

    //checkboxes
    private JCheckBox filteredVariantsCheckBox;
    private JCheckBox anyVariantsCheckBox;
    private JCheckBox minCoverageCheckBox;
    private JCheckBox maxCoverageCheckbox;

    //coverage fields
    private DoubleTextField minCoverageField;
    private DoubleTextField maxCoverageField;

    //OK/Cancel
    protected JButton ok;
    protected JButton cancel;

    /**
     * Initializes a filter UI.
     * @param parent The GUI parent
     * @param includeCoverage true if coverage filtering modules are to be included, false otherwise
     * @param selections The selections to start with
     */
    GenePanelFilterUI(Container parent, boolean includeCoverage, PanelFilterSelections selections) {
        this.includeCoverage = includeCoverage;
        this.selections = selections;
        this.parent = parent;
    }

    /**
     * Order matters: constructContent creates the checkboxes and the ok button that setupDialog
     * and initializeSelectionsView then use.
     */
    private JDialog initDialog() {
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(parent));

        JPanel content = constructContent(dialog);
        setupDialog(dialog, parent, content);
        initializeSelectionsView(selections);

        return dialog;
    }

    private JPanel constructContent(final JDialog dialog) {
        JPanel content = new JPanel(new MigLayout());

        content.add(new JLabel("Remove regions:"), "grow, wrap");

        anyVariantsCheckBox = new JCheckBox("Without any variant");
        filteredVariantsCheckBox = new JCheckBox("With a filtered variant");
        content.add(anyVariantsCheckBox, "grow, wrap");
        content.add(filteredVariantsCheckBox, "grow, wrap");

        if(includeCoverage) {
            minCoverageCheckBox = new JCheckBox("Coverage % less than");
            maxCoverageCheckbox = new JCheckBox("Coverage % greater than");
            // These lambdas read the fields only when clicked, after the fields below exist, and
            // grey out a threshold while its box is unchecked.
            minCoverageCheckBox.addActionListener(e -> minCoverageField.setEnabled(minCoverageCheckBox.isSelected()));
            maxCoverageCheckbox.addActionListener(e -> maxCoverageField.setEnabled(maxCoverageCheckbox.isSelected()));

            // Both models bound values to 0 through 100, with min starting at 0 and max at 100,
            // but initializeSelectionsView swaps in models built from the selections.
            minCoverageField = new DoubleTextField(new DoubleModel(0.0, 0.0, 100.0));
            maxCoverageField = new DoubleTextField(new DoubleModel(100.0, 0.0, 100.0));
            minCoverageField.setMinimumSize(new Dimension(35, minCoverageField.getHeight()));
            maxCoverageField.setMinimumSize(new Dimension(35, maxCoverageField.getHeight()));
            content.add(minCoverageCheckBox);
            content.add(minCoverageField, "grow, wrap");
            content.add(maxCoverageCheckbox);
            content.add(maxCoverageField, "grow, wrap");
        }

        ok = new JButton("Done");
        // Done compiles the selections before hiding the dialog; Cancel only hides it, so the
        // previous selections remain.
        ok.addActionListener(e -> {
            selections = compileSelections();
            dialog.setVisible(false);
        });
        cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dialog.setVisible(false));
        content.add(cancel, "tag cancel, split, align right");
        content.add(ok, "tag ok, align right");
        return content;
    }

    private void setupDialog(JDialog dialog, Container parent, JPanel content) {
        dialog.setTitle("Filter Regions");
        dialog.setModal(true);
        dialog.setResizable(false);
        dialog.getContentPane().add(content);
        dialog.pack();
        // Provide the escape key to quit this dialog
        UIUtil.addEscapeListener(dialog);
        // Pressing Enter triggers Done through the default button.
        dialog.getRootPane().setDefaultButton(ok);
        dialog.setLocationRelativeTo(parent);
    }

    private void initializeSelectionsView(PanelFilterSelections sel) {
        filteredVariantsCheckBox.setSelected(sel.isRemoveWithFilteredVariants());
        anyVariantsCheckBox.setSelected(sel.isRemoveWithoutAnyVariant());
        if(includeCoverage) {
            minCoverageCheckBox.setSelected(sel.isApplyMinCoverage());
            minCoverageField.setModel(new DoubleModel(sel.getMinCoverage()));
            maxCoverageCheckbox.setSelected(sel.isApplyMaxCoverage());
            maxCoverageField.setModel(new DoubleModel(sel.getMaxCoverage()));
            // Each threshold field starts enabled only if its coverage filter is applied, matching
            // what the checkbox listeners do later.
            minCoverageField.setEnabled(sel.isApplyMinCoverage());
            maxCoverageField.setEnabled(sel.isApplyMaxCoverage());
        }
    }

    /**
     * Without coverage, both coverage flags are false and both thresholds are 0.0, so only the two
     * variant checkboxes carry over.
     */
    private PanelFilterSelections compileSelections() {
        return new PanelFilterSelections(filteredVariantsCheckBox.isSelected(), anyVariantsCheckBox.isSelected(),
                includeCoverage && minCoverageCheckBox.isSelected(), includeCoverage && maxCoverageCheckbox.isSelected(),
                includeCoverage ? minCoverageField.getModel().getValue() : 0.0, includeCoverage ?  maxCoverageField.getModel().getValue() : 0.0);
    }

    /**
     * Call this method to actually have the view show on screen
     */
    void showDialog() {
        // setVisible blocks because the dialog is modal, so dispose runs only after Done, Cancel
        // or Escape has hidden it.
        JDialog dialog = initDialog();
        dialog.setVisible(true);
        dialog.dispose();
    }

    PanelFilterSelections getSelections() {
        return selections;
    }
}
