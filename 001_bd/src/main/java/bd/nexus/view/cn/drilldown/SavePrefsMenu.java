/*
 * Builds the panel for saving view preferences around a PrefTreeSaveRestoreUIModel, which creates
 * and owns every widget shown here. The panel only lays those widgets out: a title with a scope
 * chooser, an info label, a bordered box of per-category checkboxes, a warning checkbox, and a
 * right-aligned row of save, reset and cancel buttons. The model is registered as a dirty listener
 * on the preference tree, so edits to the tree reach the widgets. Callers such as a dialog reach
 * the buttons through getButtonModel to attach their own close handling.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.lockedit.SampleReviewController;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.cn.preftree.PrefTreeSaveRestoreUIModel;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.awt.Color;
import java.util.EnumSet;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Save menu for view preferences.
 */
public class SavePrefsMenu extends JPanel {
	private final PrefTree prefTree;
	/**
	 * Set once in makeSaveControls during construction.
	 */
	private PrefTreeSaveRestoreUIModel buttonModel;

	public SavePrefsMenu(PrefTree prefTree,
			SampleReviewController sampleReviewController) {
		this.prefTree = prefTree;
		makeSaveControls(sampleReviewController);
	}

	/**
	 * Create menu widgets and add listeners.
	 */
	private void makeSaveControls(SampleReviewController sampleReviewController) {
		setLayout(new MigLayout("fill"));

		buttonModel = new PrefTreeSaveRestoreUIModel(prefTree,
				sampleReviewController);

		// Listening on all categories lets changes to any kind of preference reach the model and
		// its widgets.
		prefTree.addDirtyListener(buttonModel,
				EnumSet.allOf(PrefSerializeCategory.class));

		// "split" keeps the scope chooser on the title's row, and "wrap" then starts a new row.
		add(buttonModel.getTitleLabel(), "split");
		add(buttonModel.getScopeChooser(), "wrap");

		add(buttonModel.getInfoLabel(), "wrap");
		JPanel mainPane = new JPanel();
		mainPane.setLayout(new MigLayout("fill"));
		mainPane.setBorder(new LineBorder(Color.LIGHT_GRAY));
		// Adds one checkbox per row, in the order the model's map yields them.
		for (JCheckBox checkbox : buttonModel.getCheckboxes().values()) {
			mainPane.add(checkbox,
					"spanx 2, wrap, gapy 2 0");
		}
		add(mainPane, "spanx 4, wrap");

		JCheckBox warn = buttonModel.getWarnCheckbox();
		add(warn, "spanx 4, gapx 9 0, gapy 5 0, wrap");

		JButton save = buttonModel.getSaveButton();
		JButton cancel = buttonModel.getCancelButton();
		JButton reset = buttonModel.getResetButton();

		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
		// The glue takes up the spare width first, which pushes the three buttons to the right
		// edge.
		buttons.add(Box.createHorizontalGlue());
		buttons.add(save);
		buttons.add(reset);
		buttons.add(cancel);

		add(buttons, "spanx 4, growx");
	}

	/**
	 * Returns the model built in the constructor, which gives access to the buttons and
	 * checkboxes.
	 */
	public PrefTreeSaveRestoreUIModel getButtonModel() {
		return buttonModel;
	}
}
