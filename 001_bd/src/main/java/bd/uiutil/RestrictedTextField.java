/*
 * A JTextField whose document drops any typed or pasted character from a configurable list. A
 * popup below the field names the forbidden characters whenever one is rejected. showInputDialog
 * wraps the field in a modal Ok/Cancel dialog and returns the entered text, or null.
 * containsRestrictedCharacters checks a string against the default set alone, whatever list a
 * field uses.
 */
package bd.uiutil;

import bd.common.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import legacy.bd.ui.DialogUtil;

import net.miginfocom.swing.MigLayout;

public class RestrictedTextField extends JTextField {
	// List of characters to disallow in text field data.

	private static final String CHARACTER_SET = "/{}*%+?^$|[]!:\\";
	/**
	 * Default list used by the no-argument constructor and by the Component-based showInputDialog.
	 */
	private static final char[] DEFAULT_CHARS = CHARACTER_SET.toCharArray();
	/**
	 * Built lazily on the first containsRestrictedCharacters call and then reused.
	 */
	private static Pattern RESTRICTED_PATTERN = null;

	private List<Character> restrictedCharList = new ArrayList<Character>();
	private JPopupMenu popup;

	/**
	 * Fills the forbidden list and builds the explanatory popup once. The popup names the
	 * characters from this instance's list.
	 */
	public RestrictedTextField(char[] restrictedChars) {
		for (char c : restrictedChars) {
			restrictedCharList.add(c);
		}

		popup = new JPopupMenu();
		popup.setBackground(Color.white);
		JLabel label = new JLabel("<html>Following characters are not allowed:<br>" + StringUtil.separate(restrictedCharList, " ") + "</html>");
		label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		popup.add(label);
		popup.setPopupSize(250, 60);
	}

	public RestrictedTextField() {
		this(DEFAULT_CHARS);
	}

	/**
	 * JTextField calls this from its own constructor, before this class's fields are set. The
	 * document reads restrictedCharList only at insert time, when the list is already filled.
	 */
	@Override
	protected Document createDefaultModel() {
		return new RestrictedCharacterDocument();
	}

	class RestrictedCharacterDocument extends PlainDocument {
		@Override
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {

			// A null insert is ignored and adds no text.
			if (str == null) {
				return;
			}

			// Select only non-restricted characters...
			ArrayList<Character> result = new ArrayList<Character>();
			// Keeps allowed characters in order and shows the popup once per rejected one.
			// Example: pasting "a/b" with the default set inserts "ab".
			for (char c : str.toCharArray()) {
				if (!restrictedCharList.contains(c)) {
					result.add(c);
				}
				else {
					// Display a popup menu with information why the character was rejected...
					popup.show(RestrictedTextField.this, 0, RestrictedTextField.this.getHeight());
				}
			}

			// Create an array of character...
			char[] cArray = new char[result.size()];
			int i = 0;
			for (Character c : result) {
				cArray[i++] = c.charValue();
			}

			// If every character was rejected, an empty string is inserted.
			super.insertString(offs, new String(cArray), a);
		}
	}

	/**
	 * Demo that opens the dialog with three forbidden characters and prints the result.
	 */
	public static void main(String[] args) {

		String result = showInputDialog(null, "Title", "Enter text: ", new char[]{'/', '[', ']'}, "abc");
		System.out.println(result);

	}

	/**
	 * Blocks until the modal dialog closes. It returns the field text on Ok, and null on Cancel or
	 * when the window is closed.
	 */
	public static String showInputDialog(Window parent, String title, String message, final char[] restrictedChars, String initialValue) {

		final RestrictedTextField rtf = new RestrictedTextField(restrictedChars);
		// A one-element array lets the Ok listener store the result where this method can return
		// it.
		final String[] resultSet = new String[]{null};
		// setText passes through the filtering document, so forbidden characters in the initial
		// value are stripped. Selecting all makes typing replace it.
		if (initialValue != null) {
			rtf.setText(initialValue);
			rtf.selectAll();
		}

		final JDialog dialog = new JDialog(parent);
		dialog.setTitle(title);
		if (parent != null) {
			DialogUtil.center(parent, dialog);
		}
		else {
			dialog.setLocation(DialogUtil.getCenter(dialog));
		}
		JPanel panel = new JPanel(new MigLayout("", "[grow][]", "[][]"));

		panel.add(new JLabel(message), "growx, wrap");
		panel.add(rtf, "growx, wrap");

		JPanel buttonPanel = new JPanel(new MigLayout("", "push[]5[]push", "[][]"));
		final int BUTTON_WIDTH = 80;
		final JButton okButton = new JButton(new AbstractAction("Ok") {
			public void actionPerformed(ActionEvent evt) {
				resultSet[0] = rtf.getText();
				dialog.dispose();
			}
		});
		buttonPanel.add(okButton, "tag ok, gapleft 30,w " + BUTTON_WIDTH + "!");

		JButton cancelButton = new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent evt) {
				dialog.dispose();
			}
		});

		// Any insertion enables Ok. After a removal, Ok stays enabled only if non-blank text
		// remains.
		rtf.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				if (!okButton.isEnabled()) {
					okButton.setEnabled(true);
				}
			}

			public void removeUpdate(DocumentEvent e) {
				okButton.setEnabled(rtf.getText() != null && !rtf.getText().trim().isEmpty());
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});

		buttonPanel.add(cancelButton, "tag cancel, gapright 30,w " + BUTTON_WIDTH + "!");

		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.getContentPane().add(panel);
		dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// The dialog is modal, so setVisible(true) below does not return until an action or the
		// close button disposes it.
		dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
		dialog.pack();
		dialog.setVisible(true);

		return resultSet[0];
	}

	/**
	 * Uses the component's window ancestor as parent and the default forbidden characters.
	 */
	public static String showInputDialog(Component component, String title, String message, String initialValue) {
		Window parent = null;
		parent = SwingUtilities.getWindowAncestor(component);
		return showInputDialog(parent, title, message, DEFAULT_CHARS, initialValue);
	}

	/**
	 * Returns true if text contains at least one character from the default set, e.g. "a:b"
	 * returns true. A null text throws NullPointerException from the matcher.
	 */
	public static boolean containsRestrictedCharacters(String text) {
		if (RESTRICTED_PATTERN == null) {
			// Backslashes are escaped first so the escapes added for brackets stay intact
			String escapedList = CHARACTER_SET.replace("\\", "\\\\");
			escapedList = escapedList.replace("[", "\\[");
			escapedList = escapedList.replace("]", "\\]");
			// Wraps the escaped set in square brackets so the regex matches any single one of
			// those characters.
			RESTRICTED_PATTERN = Pattern.compile("[" + escapedList + "]");
		}

		return RESTRICTED_PATTERN.matcher(text).find();
	}
}
