/*
 * Colors genome region bars by call value: values the paint factory treats as events get a
 * generated paint drawn lower down, and the rest map to fixed colors.
 */
package bd.uiutil.components;

import java.awt.Color;
import java.awt.Paint;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.nexus.ui.vis.ValuedGenomeRegionBarElement;

public class VgRegionPaintedBarElement extends ValuedGenomeRegionBarElement {
    private static final double DEFAULT_LOW_Y = -2.6, DEFAULT_HIGH_Y = -2.1;
    private final RegionBarUpdPaintFactory updPaintFactory = new RegionBarUpdPaintFactory();
    public VgRegionPaintedBarElement(OrganismInfo org, ValuedGenome<Integer> data) {
        this(org, data, DEFAULT_LOW_Y, DEFAULT_HIGH_Y);
    }

    public VgRegionPaintedBarElement(OrganismInfo org, ValuedGenome<Integer> data, double low, double high) {
        super(org, data, low, high);
    }

    protected Paint selectPaint(int callValue, double x, double y1, double y2){
        // The factory's paint is placed below the bar by shifting y1 down by .8 and y2 down by
        // 1.2.
        return updPaintFactory.isUpdEvent(callValue)?
                updPaintFactory.newUpdPaint(x,  y1 - .8, y2 - 1.2, callValue) : selectColor(callValue);
    }

    protected Color selectColor(int callValue) {
        switch(callValue){
            case   0: return UIConstants.MISSING_COLOR;
            case   1:
            case   4:
            case   5:
            case   6:
            case   7: return UIConstants.HOMOZYGOUS_COLOR;
            case   3: return UIConstants.ALLELE_IMBALANCE_COLOR;
            // Values such as 2, or anything else not listed, throw unless the factory claimed them
            // first in selectPaint.
            default : throw new IllegalArgumentException("Unrecognized zygosity call value:" + callValue);
        }
    }
}
