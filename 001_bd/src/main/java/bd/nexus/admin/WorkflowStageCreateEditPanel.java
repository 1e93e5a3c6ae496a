/*
 * Asks the user for a new workflow stage name in a modal dialog. showDialog wraps this panel in a
 * JDialog, blocks until it is disposed, and returns the canceled flag. That flag ends false only
 * when Add is pressed and dataValidated accepts the name. A document listener on the name field
 * calls checkButtons on every edit, so Add is enabled only while the trimmed text is non-empty.
 * Callers read getStageName after showDialog returns false.
 */
package bd.nexus.admin;

import bd.domainentities.core.WorkflowStage;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;

import net.miginfocom.swing.MigLayout;

public class WorkflowStageCreateEditPanel extends JPanel {

	private Window parent;
	private JDialog dialog;
	private WorkflowStageInfoPanel infoPanel;
	/**
	 * Set to true at the start of showDialog, so closing the window or pressing Escape reports a
	 * cancel; only the Add action clears it.
	 */
	private boolean canceled;

	WorkflowStageCreateEditPanel(Window parent) {

		this.parent = parent;
		initComponents();
	}

	/**
	 * Index 1 is Add because initComponents passes Cancel first and Add second; reordering those
	 * actions changes which button this returns.
	 */
	JButton getApplyButton() {
		return buttons[1];
	}

	/**
	 * Filled by createButtonPanel(Action[]); each call replaces the array, so getApplyButton sees
	 * the most recent set.
	 */
	JButton[] buttons;

	public JPanel createButtonPanel(Action[] actions) {
		buttons = new JButton[actions.length];
		for (int i = 0; i < actions.length; i++) {
			buttons[i] = new JButton(actions[i]);
		}
		return createButtonPanel(buttons);
	}

	public JPanel createButtonPanel(JComponent[] buttons) {

		JPanel buttonPanel = new JPanel(new MigLayout());
		for (int i = 0; i < buttons.length; i++) {
			buttonPanel.add(buttons[i], "align right");
		}

		JPanel container = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
		container.add(buttonPanel);

		buttonPanel.setOpaque(false);

		return container;
	}

	private void initComponents() {
		setLayout(new MigLayout("fillx", "", "[top][bottom]"));

		infoPanel = new WorkflowStageInfoPanel();
		add(infoPanel, "growx, wrap push");

		JPanel buttonPanel = createButtonPanel(new Action[] { new AbstractAction("Cancel") {

			public void actionPerformed(ActionEvent e) {
				canceled = true;
				dialog.dispose();

			}

		}, new AbstractAction("Add") {

			public void actionPerformed(ActionEvent e) {
				if (dataValidated()) {
					canceled = false;
					dialog.dispose();
				}

			}

		} });

		add(buttonPanel, "growx");

		// Runs once the buttons exist, so Add starts disabled while the field is still empty.
		checkButtons();
	}

	private boolean dataValidated() {

		// A blank or whitespace-only name is refused here as well, for example when Enter reaches
		// the default button.
		if (infoPanel.getStageName() == null || "".equals(infoPanel.getStageName().trim())) {
			JOptionPane.showMessageDialog(parent, "Please enter a name");
			return false;
		}
		// Reserved names are matched ignoring case, so "locked" in any capitalisation is refused
		// if it equals either reserved value.
		if (WorkflowStage.NOT_REVIEWED().equalsIgnoreCase(infoPanel.getStageName())
				|| WorkflowStage.LOCKED().equalsIgnoreCase(infoPanel.getStageName())) {
			JOptionPane.showMessageDialog(parent, "\"" + infoPanel.getStageName() + "\" is a reserved name.");
			return false;
		}

		return true;
	}

	void checkButtons() {
		// Trimming keeps Add disabled for input such as "   ".
		boolean enable = getStageName().trim().length() != 0;

		getApplyButton().setEnabled(enable);
	}

	private class WorkflowStageInfoPanel extends JPanel {

		private JTextField nameField;

		WorkflowStageInfoPanel() {
			initComponents();
		}

		private void initComponents() {
			setLayout(new MigLayout("", "[]5[grow]", "[]10[]"));

			add(new JLabel("Name:"));
			nameField = new JTextField();
			add(nameField, "height 27, growx, wrap");

			nameField.getDocument().addDocumentListener(new DocumentListener() {

				public void insertUpdate(DocumentEvent documentEvent) {
					checkButtons();
				}

				public void removeUpdate(DocumentEvent documentEvent) {
					checkButtons();
				}

				public void changedUpdate(DocumentEvent documentEvent) {
					checkButtons();
				}
			});

		}

		private String getStageName() {

			return nameField.getText();
		}

	}

	public String getStageName() {
		return infoPanel.getStageName();
	}

	public boolean showDialog() {

		dialog = new JDialog(parent);
		// Reset on every call so a reused panel does not report the previous outcome.
		canceled = true;
		dialog.setTitle("Add Workflow Stage");

		dialog.getContentPane().add(this);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setResizable(false);
		dialog.pack();

		UIUtil.addEscapeListener(dialog);

		// Makes Enter trigger Add, but only while Add is enabled.
		dialog.getRootPane().setDefaultButton(getApplyButton());

		// set up dialog
		dialog.setSize(new Dimension(DialogUtil.getHeightRelativeScreenSize(0.45f, .3f).width, dialog.getSize().height));
		dialog.setLocation(DialogUtil.getCenteredLocation(parent, dialog));
		// Must be modal before setVisible, so setVisible blocks until one of the actions or a
		// close disposes the dialog, and canceled is final by the time it is returned.
		dialog.setModal(true);

		dialog.setVisible(true);

		return canceled;

	}

}
