/*
 * Vertical stack of DockablePanels in a MigLayout, one panel per row. Each move or close copies
 * getComponents() into a new order, removes everything and re-adds the panels with positions 0 to
 * n-1. That keeps component order and each panel's stored position in step, and refreshes the end
 * buttons. main builds a three-panel demo frame.
 */
package bd.uiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class DockablePanelStack extends JPanel {

	public static void main(String[] args) {
		DockablePanelStack stack = new DockablePanelStack();
		stack.addPanel(new DockablePanel("First", getLabeledPanel("first"),stack), 0);
		stack.addPanel(new DockablePanel("Second", getLabeledPanel("second"),stack), 1);
		stack.addPanel(new DockablePanel("Third", getLabeledPanel("third"),stack), 2);
		JFrame frame = new JFrame("Dockable Example");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(stack);
		frame.setSize(600, 400);
		frame.setLocation(new Point(100,100));
		frame.setVisible(true);
	}
	
	private static JPanel getLabeledPanel(String txt) {
		JPanel result = new JPanel();
		result.setLayout(new MigLayout("fillx","",""));
		result.add(new JLabel(txt));
		result.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		return result;
	}
	
	public DockablePanelStack() {
		this.setLayout(new MigLayout("insets 0, fill", "[grow][]", ""));
	}
	
	public void addPanel(DockablePanel panel, int position) {
		// span and wrap put each panel on its own full-width row.
		add(panel, "grow, span, wrap");
		panel.setPosition(position);
		// Every panel's buttons are refreshed, because adding a panel changes which one is last.
		updateDockablePanels();
	}
	
	private void replaceDocks(DockablePanel[] docks) {
		removeAll();
		this.setLayout(new MigLayout("insets 0, fill", "[grow][]", ""));
		for (int i = 0; i < docks.length; i++) {
			addPanel(docks[i], i);
		}
		revalidate();
	}
	
	public void dockableUp(int dockNumber) {
		Component[] comps = this.getComponents();
		DockablePanel[] docks = new DockablePanel[comps.length];
		int dockIndx = 0;
		for (int compIndx = 0; compIndx < comps.length; compIndx++) {
			// When the loop reaches the slot above the moving panel, it writes the pair in swapped
			// order and skips the next index. Example: with A,B,C and dockNumber 2, the new order
			// is A,C,B.
			if (compIndx==dockNumber-1) {
				docks[dockIndx++] = (DockablePanel) comps[dockNumber];
				docks[dockIndx++] = (DockablePanel) comps[dockNumber-1];
				compIndx++;
			} else {
				docks[dockIndx++] = (DockablePanel) comps[compIndx];
			}
		}
		replaceDocks(docks);
	}
	
	public void dockableDown(int dockNumber) {
		Component[] comps = this.getComponents();
		DockablePanel[] docks = new DockablePanel[comps.length];
		int dockIndx = 0;
		for (int compIndx = 0; compIndx < comps.length; compIndx++) {
			// Mirror of dockableUp: with A,B,C and dockNumber 0, the new order is B,A,C.
			if (compIndx==dockNumber) {
				docks[dockIndx++] = (DockablePanel) comps[dockNumber+1];
				docks[dockIndx++] = (DockablePanel) comps[dockNumber];
				compIndx++;
			} else {
				docks[dockIndx++] = (DockablePanel) comps[compIndx];
			}
		}
		replaceDocks(docks);
	}
	
	public void dockableClose(int dockNumber) {
		Component[] comps = this.getComponents();
		// The array is one shorter, and the loop copies every component except the closed index.
		DockablePanel[] docks = new DockablePanel[comps.length-1];
		int dockIndx = 0;
		for (int compIndx = 0; compIndx < comps.length; compIndx++) {
			if (compIndx!=dockNumber) {
				docks[dockIndx++] = (DockablePanel) comps[compIndx];				
			}
		}
		replaceDocks(docks);

	}
	
	public int getDockablePanelCount() {
		// Counts all child components, which the move and close methods cast to DockablePanel.
		return getComponents().length;
	}	
	
	public boolean hasPanel(String name) {
		for (Component comp : this.getComponents()) {
			if (comp instanceof DockablePanel) {
				if (name.equalsIgnoreCase(((DockablePanel)comp).getName())) {
					return true;
				}
			}
		}
		return false;
	}
	
	private void updateDockablePanels() {
		for (Component comp : this.getComponents()) {
			if (comp instanceof DockablePanel) {
				((DockablePanel)comp).updateButtons();
			}
		}
	}
	
	

}
