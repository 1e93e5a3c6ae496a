/*
 * Checks the open sample tabs before a logout and closes them afterwards. Each method scans the
 * tab view from the last tab to the first and looks only at SampleTabContent tabs. The two checks
 * return true when nothing blocks the logout. closeSampleTabs does not run either check itself, so
 * the caller decides whether to close.
 */
package bd.nexus;

import bd.uiutil.components.Tabview;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import legacy.bd.ui.DialogUtil;

import net.miginfocom.swing.MigLayout;

class SampleTabsLogoutValidator {
	private final Tabview tabview;
	private final JFrame mainFrame;

	SampleTabsLogoutValidator(JFrame mainFrame, Tabview tabview) {
		this.mainFrame = mainFrame;
		this.tabview = tabview;
	}

	/**
	 * When any sample is in edit, this shows one information dialog that names all of them and
	 * returns false. Names appear in reverse tab order because the scan runs from the last tab
	 * backwards.
	 */
	boolean testAndDisplaySamplesInEdit() {
		List<String> samplesInEdit = new ArrayList<>();
		for (int tabPos = tabview.getTabCount() - 1; tabPos >= 0; tabPos--) {
			if (tabview.getTabContent(tabPos) instanceof SampleTabContent) {
				SampleTabContent content = (SampleTabContent) tabview.getTabContent(tabPos);
				if (content.isSampleInEdit()) {
					samplesInEdit.add(content.getSample().name());
				}
			}
		}

		if (!samplesInEdit.isEmpty()) {
			String infoMsg = "Please stop editing the following samples before logging out\n- " + String.join("\n- ", samplesInEdit);
			JOptionPane.showMessageDialog(mainFrame, infoMsg, "Samples in edit", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}

		return true;
	}


	/**
	 * Builds one text block per sample, with a blank separator line between samples. Example:
	 * sample S with prefs a and b adds "S\n   -a\n   -b".
	 */
	boolean testAndConfirmSamplePrefChanges() {
		StringBuilder dirtyPrefsMsgBuilder = new StringBuilder();
		for (int tabPos = tabview.getTabCount() - 1; tabPos >= 0; tabPos--) {
			if (tabview.getTabContent(tabPos) instanceof SampleTabContent) {
				SampleTabContent content = (SampleTabContent) tabview.getTabContent(tabPos);
				final List<String> dirtyPrefs = content.getDirtyPrefs();
				if (!dirtyPrefs.isEmpty()) {
					dirtyPrefsMsgBuilder
							.append((dirtyPrefsMsgBuilder.length() > 0) ? "\n" : "")
							.append(content.getSample().name())
							.append("\n   -").append(String.join("\n   -", dirtyPrefs));
				}
			}
		}

		if (dirtyPrefsMsgBuilder.length() > 0) {
			JPanel msgPanel = new JPanel(new MigLayout());
			msgPanel.add(new JLabel("Preferences of the following samples changed"), "wrap");
			JPanel itemPanel = DialogUtil.getScrollableMessagePanel("", dirtyPrefsMsgBuilder.toString(), 80, 10);
			msgPanel.add(itemPanel, "wrap");
			msgPanel.add(new JLabel("Do you want to discard all preference changes and log out?"));

			String[] options = {"Log Out", "Cancel"};
			int retVal = JOptionPane.showOptionDialog(mainFrame, msgPanel, "Preferences changed", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			// Only "Log Out", at index 0 (YES_OPTION), allows the logout. Choosing Cancel or
			// closing the dialog returns false.
			return (retVal == JOptionPane.YES_OPTION);
		}

		return true;
	}

	void closeSampleTabs() {
		// close each sample tab, from last to first
		for (int tabPos = tabview.getTabCount() - 1; tabPos >= 0; tabPos--) {
			if (tabview.getTabContent(tabPos) instanceof SampleTabContent) {
				SampleTabContent content = (SampleTabContent) tabview.getTabContent(tabPos);
				// onLogout runs the tab's logout action before it closes that tab's sample window.
				content.onLogout();
			}
		}
	}
}
