/*
 * Shows a modal dialog holding a SavePrefsMenu so that preferences can be saved before a sample is
 * closed. After the dialog is disposed, the caller reads shouldCloseSample to decide whether to
 * proceed. Save and reset both answer true, and cancel answers false. Closing the window any other
 * way leaves the flag at its default of false.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.lockedit.SampleReviewController;
import bd.nexus.view.cn.preftree.PrefTree;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

/**
 * Modal dialog offering to save view preferences before the sample is closed.
 */
class SavePrefsOnCloseDialog extends JDialog {
	/**
	 * Starts false, so closing the dialog without pressing any button keeps the sample open.
	 */
	private boolean shouldClose;

	SavePrefsOnCloseDialog(final PrefTree prefs, SampleReviewController sampleReviewController) {
		SavePrefsMenu prefMenu = new SavePrefsMenu(prefs,
				sampleReviewController);

		setContent(prefMenu, prefs);
		addCloseActions(prefMenu);

		// pack sizes the dialog to the menu's preferred size, and resizing is then turned off.
		pack();
		setModal(true);
		setResizable(false);
	}

	private void setContent(SavePrefsMenu prefMenu, PrefTree prefs) {
		setContentPane(prefMenu);
		setTitle("Save View Preferences: " + prefs.getCurrentStorageIdentifier().getName());
	}

	private void addCloseActions(SavePrefsMenu prefMenu) {
		prefMenu.getButtonModel().getCancelButton()
				.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						shouldClose = false;
						dispose();
					}
				});

		prefMenu.getButtonModel().getSaveButton()
				.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						shouldClose = true;
						dispose();
					}
				});
		
		prefMenu.getButtonModel().getResetButton()
				.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Reset counts as a decision just as save does, so the sample may still
						// close.
						shouldClose = true;
						dispose();
					}
				});
	}

	/**
	 * Meaningful only after the dialog has been shown and disposed.
	 */
	boolean shouldCloseSample() {
		return shouldClose;
	}
}
