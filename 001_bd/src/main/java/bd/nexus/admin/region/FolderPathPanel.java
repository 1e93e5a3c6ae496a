/*
 * Builds a horizontal breadcrumb bar made of a fixed component on the left and a box of path
 * buttons that is rebuilt after each change. Clicking a button cuts the path back to that button
 * and reports its index to the subclass through notifyBackTo. After each change to the components
 * list, repack clears the box and adds every component again behind a gap strut.
 */
package bd.nexus.admin.region;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class FolderPathPanel extends JPanel {

	ArrayList<JComponent> components = new ArrayList<>(0);
	private int standardGap;
	private JButton plusButton = new JButton("+");
	Box variablePart;
	
	public FolderPathPanel(JComponent fixedComp, int gap) {
		standardGap = gap;
		plusButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addNewFolder();
			}
		});
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		add(fixedComp);
		add(variablePart = Box.createHorizontalBox());
	}
	
	private void addNewFolder() {
		addComponent(new JTextField("XXXX"));
	}
	
	public void clean() {
		components = new ArrayList<>(0);
		repack();
	}
	
	/**
	 * The first element also inserts a root "/" button at index 0, so the first added text lands
	 * at index 1.
	 */
	public void addElement(String txt) {
		if (components.size() == 0)
			components.add(new IndexedButton("/"));
		components.add(new IndexedButton(txt));
		repack();
	}
	
	/**
	 * Index 0, the root, clears every button; a lower index keeps buttons 0 to index and drops the
	 * rest, so with [/, a, b, c] clicking a (index 1) leaves [/, a]. The subclass is notified even
	 * when nothing changed.
	 */
	private void backTo(int index) {
		if (index == 0)
			components = new ArrayList<>();
		else if (index < components.size() - 1) {
			while (components.size() > index + 1)
				components.remove(components.size()-1);
		} // else you clicked the last index, so don't change anything
		repack();
		notifyBackTo(index);
	}

	protected abstract void notifyBackTo(int index);

	private void addComponent(JComponent comp) {
		components.add(comp);
		repack();
	}
	
	private void repack() {
		variablePart.removeAll();
		for (JComponent comp : components) {
			variablePart.add(Box.createHorizontalStrut(standardGap));
			variablePart.add(comp);
		}
		variablePart.add(Box.createHorizontalGlue());
		revalidate();
	}
	
	private class IndexedButton extends JButton {
		private int index;
		private IndexedButton(String txt) {
			super(txt);
			// The index is fixed as the list size before this button is added, so it matches the
			// button's position as long as the list only shrinks from the end.
			index = components.size();
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					backTo(index);
				}
			});
		}
	}
}
