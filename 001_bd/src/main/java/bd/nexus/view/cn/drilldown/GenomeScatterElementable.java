package bd.nexus.view.cn.drilldown;

import legacy.bd.ui.continuous.ColorRef;
import legacy.bd.ui.continuous.ViewElement;

/**
 * A {@link ViewElement} for genome scatter whose colors
 * only depend on one {@link ColorRef}.
 * 
 */
public interface GenomeScatterElementable extends ViewElement {
	
	/**
	 * Implementations colour every part of the element from this single reference.
	 */
	public void setSoleColorRef(ColorRef colorRef);
	
}
