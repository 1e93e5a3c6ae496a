/*
 * Narrows the copy-number renderer to cells keyed by sample name. The cells are always linkable,
 * and data tooltips are turned off.
 */
package bd.nexus.view.cn;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.continuous.ViewElement;

public abstract class CNSampleListCellRenderer extends CNListCellRenderer<String> {

    public CNSampleListCellRenderer(OrganismInfo org, int leftLabelInset, ViewElement backgroundElement) {
        super(org, leftLabelInset, backgroundElement, true);
    }

    protected String getName(String elem) {
        // The key is shown as is, so the displayed name equals the lookup key.
        return elem;
    }

    protected String dataToolTip(double x, double y) {
        // Null means no data tooltip for any position.
        return null;
    }
}
