/*
 * An action button of fixed size that shows only an icon, for navigation controls. Every
 * constructor chains to the private one, which sets minimum, maximum, preferred and current size
 * to one dimension (18x18 by default). Other constructors also load normal and disabled icons from
 * UIShapes or set a position.
 */
package bd.nexus.view.cn.drilldown;

import bd.uiutil.UIShapes;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JButton;

public class NavigationButton extends JButton {

	final static Dimension defaultSize = new Dimension(18,18);

	private NavigationButton(Action action, Dimension size) {
		super(action);
		this.setSize(size);
		this.setMinimumSize(size);
		this.setMaximumSize(size);
		this.setPreferredSize(size);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setFocusable(true);

	}

	public NavigationButton(Action action, Dimension size, String iconName) {
		this(action, size);
		this.setDisabledIcon(UIShapes.getIcon(iconName, false));
		this.setIcon(UIShapes.getIcon(iconName));
	}

	public NavigationButton(Action action, String iconName) {
		this(action, defaultSize, iconName);
	}

	public NavigationButton(Action action, int x, int y) {
		this(action, defaultSize);
		this.setLocation(x, y);
	}

	public NavigationButton(Action action, Dimension size, String iconName, int x, int y) {
		this(action, size, iconName);
		this.setLocation(x, y);
	}

	public NavigationButton(Action action, String iconName, int x, int y) {
		this(action, defaultSize, iconName, x, y);
	}

	@Override
	protected void configurePropertiesFromAction(Action a){
		super.configurePropertiesFromAction(a);
		// Uses the action name as the tooltip when the action has no short description.
		if(a.getValue(Action.SHORT_DESCRIPTION)==null) {
			setToolTipText((String) a.getValue(Action.NAME));
		}
	}

	@Override
	public boolean getHideActionText() {
		return true;
	}

}
