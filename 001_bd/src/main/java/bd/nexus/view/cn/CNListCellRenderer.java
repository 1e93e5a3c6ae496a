/*
 * Gives copy-number list cell renderers a tooltip that is simply the text form of the cell's
 * current element, whatever the pointer position.
 */
package bd.nexus.view.cn;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.InsertionDeletionListCellRenderer;
import legacy.bd.ui.continuous.ViewElement;

public abstract class CNListCellRenderer<T> extends InsertionDeletionListCellRenderer<T> {

    public CNListCellRenderer(OrganismInfo org, int leftLabelInset, ViewElement backgroundElement, boolean linkable) {
        super(org, leftLabelInset, backgroundElement, linkable);
    }

    public String getToolTip(int xpixels, double x, double y) {
        // Ignores the pixel and data coordinates and relies on the superclass having set
        // currentElement.
        return currentElement.toString();
    }
}
