/*
 * Draws one SV break end as a radial tick across the chromosome ring, at the angle of the break
 * end's position. The tick uses the caller's stroke and colour on the Graphics2D.
 */
package bd.nexus.view.cn.drilldown.sv.circle;

import bd.nexus.view.sv.callmodel.SvBreakEndDetails;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

class SvBreakEndPainter {

    private final PlotDim plotDim;

    public SvBreakEndPainter(PlotDim plotDim) {
        this.plotDim = plotDim;
    }

    void paint(Graphics2D g2, SvBreakEndDetails breakEnd) {

        // Get break end angle
        int chromIndex = breakEnd.getConfidenceRegion().chromosome();
        int breakEndPos = breakEnd.getPos();
        double breakEndPosAngle = plotDim.angleOfNucCenter(chromIndex, breakEndPos);

        // Get line points
        double innerRadius = plotDim.getNormalChromInnerSideRadius() - plotDim.getCnCallGapChromToStripe();
        double outerRadius = plotDim.getNormalChromOuterSideRadius() + plotDim.getCnCallGapChromToStripe();
        Point2D.Double innerPoint = plotDim.getPointOnCenteredCircle(innerRadius, breakEndPosAngle);
        Point2D.Double outerPoint = plotDim.getPointOnCenteredCircle(outerRadius, breakEndPosAngle);
        Line2D breakEndLine = new Line2D.Double(innerPoint, outerPoint);

        // Draw
        g2.draw(breakEndLine);
    }
}
