/*
 * Holds a mutable color and visibility flag behind ColorRef's getColor and isVisible.
 * GenomeConnectedPointsElement reads both values through ProbeMovingAverageState each time it
 * paints.
 */
package bd.nexus.view.cn.drilldown.genomeview;

import java.awt.Color;

import legacy.bd.ui.continuous.ColorRef;

/*
 * Keeps track of Color and Visibility for each GenomeView data layer.
 */

public class ColorVisibilityState extends ColorRef {

	private Color color;
	private boolean isVisible;

	/**
	 * Package-private, so only code in this package, such as ProbeMovingAverageState, can create
	 * instances.
	 */
	ColorVisibilityState(Color color, boolean isVisible) {
		this.color = color;
		this.isVisible = isVisible;
	}

	@Override
	public Color getColor() {
		return color;
	}

	public void setColor(Color val) {
		color = val;
	}

	@Override
	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean val) {
		isVisible = val;
	}
}
