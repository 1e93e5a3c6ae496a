/*
 * Draws a compact dark search box: a search icon label at the left and a borderless text field
 * beside it, placed with absolute coordinates. Pressing Enter in the field, or releasing the mouse
 * over the icon, goes through the field's action listener to fireAction. That records the current
 * text in activeText and then calls the Action set through setAction. If no action has been set,
 * nothing is recorded and nothing runs.
 */
package bd.nexus.view.cn.drilldown;

import bd.uiutil.DefaultFont;
import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SearchField extends JPanel {
	Font font = new DefaultFont(Font.PLAIN, 12);
	private final ImageIcon searchIcon = UIResources.loadIcon("search.png");
	final static Color bg = new Color(0.33f, 0.33f, 0.33f);
	final static Color fg = new Color(0.9f, 0.9f, 0.9f);
	JTextField textField;
	private Action action;
	/**
	 * Holds the text as of the last action that ran, and stays null until the first one.
	 */
	String activeText = null;

	public void setAction(Action action) {
		this.action = action;
	}

	void fireAction() {
		if (action == null) return;
		activeText = textField.getText();
		action.actionPerformed(new ActionEvent(textField, 0, "text"));
	}

	public SearchField(int columns) {
		JLabel label = new JLabel(searchIcon);
		label.setSize(new Dimension(16, 16));
		label.setBorder(null);
		label.addMouseListener(new MouseAdapter() {
			// Tracks whether the pointer is still over the icon, so a press that is dragged off
			// the icon and released elsewhere does not trigger a search.
			boolean mouseOver;
			public void mouseEntered(MouseEvent mouseEvent) {
				mouseOver = true;
			}

			public void mouseExited(MouseEvent mouseEvent) {
				mouseOver = false;
			}

			public void mouseReleased(MouseEvent mouseEvent) {
				if (mouseOver) {
					// Posting to the text field sends icon clicks down the same listener path that
					// Enter uses.
					textField.postActionEvent();
				}
			}
		});

		textField = new JTextField(columns);
		textField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				fireAction();
			}
		});

		// With no layout manager, every location and size below is set by hand.
		setLayout(null);
		textField.setBorder(null);
		textField.setFont(font);
		setBackground(bg);
		textField.setBackground(bg);
		textField.setForeground(fg);
		textField.setCaretColor(fg);
		// Places the field 4 pixels right of the 16-pixel icon slot.
		textField.setLocation(16 + 4, 0);
		textField.setSize(new Dimension(textField.getPreferredSize().width, 16));

		add(label);
		label.setLocation(2, 0);
		add(textField);
		// Adds 40 pixels to the field's width to fit the icon and its margins; for example, a
		// 100-pixel field gives a 140-pixel panel.
		setSize(textField.getSize().width + 24 + 16, 16);
	}

	public void setText(String text) {
		textField.setText(text);
	}
}
