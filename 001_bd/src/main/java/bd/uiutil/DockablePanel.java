/*
 * Wraps a content panel with a vertical toolbar of move-up, move-down and close buttons. Each
 * button calls the owning DockablePanelStack with this panel's stored position. The stack sets
 * that position when it adds the panel, then calls updateButtons so that the arrows at the two
 * ends are disabled.
 */
package bd.uiutil;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import net.miginfocom.swing.MigLayout;

public class DockablePanel extends JPanel {
	private String name;
	private DockablePanelStack stack;
	private JButton upButton, downButton;
	/**
	 * Index of this panel in the stack. It must match the panel's component order there, because
	 * the stack's move and close methods use it to index getComponents().
	 */
	private int position;

	// load all the icons used for the toolbar buttons
	private Icon upArrowIcon = UIResources.loadIcon("blue_up_arrow.gif"); 
	private Icon downArrowIcon = UIResources.loadIcon("blue_down_arrow.gif");
   
	private Icon closeIcon = UIResources.loadIcon("x.gif");

	public DockablePanel(String name, JPanel contentPanel, DockablePanelStack dStack) {
		setLayout(new MigLayout("insets 0, fill", "[grow]1[]", "[]0[]"));
		setBackground(Color.white);
		this.name = name;
		this.stack = dStack;
		add(contentPanel, "grow");
		// gapbottom push keeps the toolbar at the top of its cell, next to the content.
		add(getToolBar(), "gapbottom push");
	}

	public String getName() {
		return name;
	}

	public void setPosition(int ind) {
		position = ind;
	}

	public void updateButtons() {
		upButton.setEnabled(position > 0);
		// Example: in a stack of three, the panel at position 2 has down disabled, since 2 < 2 is
		// false.
		downButton.setEnabled(position < stack.getDockablePanelCount()-1);
	}

	// create the specialized tool bar for the docked panels
	protected JToolBar getToolBar() {
		JToolBar toolBar = new JToolBar(JToolBar.VERTICAL);
		toolBar.setFloatable(false);

		// add the 'Move up' action button
		upButton = new JButton(new AbstractAction("", upArrowIcon) {
			public void actionPerformed(ActionEvent e) {
				stack.dockableUp(position);
			}
		});
		upButton.setToolTipText("Move up");
		toolBar.add(upButton);

		// add the 'Move down' action button
		downButton = new JButton(new AbstractAction("", downArrowIcon) {
			public void actionPerformed(ActionEvent e) {
				stack.dockableDown(position);
			}
		});
		downButton.setToolTipText("Move down");
		toolBar.add(downButton);
		
		// add the 'Close' action button
		JButton closeButton = new JButton(new AbstractAction("", closeIcon) {

			@Override
			public void actionPerformed(ActionEvent e) {
				stack.dockableClose(position);
			}
			
		});
		closeButton.setToolTipText("Close");
		toolBar.add(closeButton);
		
		return toolBar;
	}

}
