package bd.nexus.view.cn.aggview;

import bd.uiutil.components.VgRegionPaintedBarElement;

import java.awt.Paint;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.UIUtil;

/**
 * VgRegionPaintedBarElement for overlaying rectangles for SNP zygosity events.
 */
public class AggViewZygosityProbeOverlayElement extends VgRegionPaintedBarElement
{
    /** Constructor */
    AggViewZygosityProbeOverlayElement(OrganismInfo org, ValuedGenome<Integer> data,
                                       double low, double high)
    {
        super(org, data, low, high);
    }

    /** Selects a semi-transparent version of the normal color for the Zygosity event. */
    @Override
    protected Paint selectPaint(int callValue, double x, double y1, double y2)
        { return UIUtil.makeTransparent(selectColor(callValue)); }
}
