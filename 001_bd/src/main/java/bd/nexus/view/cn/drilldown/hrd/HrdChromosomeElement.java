/*
 * Paints one chromosome of the HRD karyotype. It draws the inherited CN and SNP call display
 * first, then the HRD results in vertical layout: LOH calls as a strip to the right of the
 * chromosome, TAI calls as a strip to its left, and a thin horizontal bar across it at each LST
 * breakpoint. HrdKaryotypePanel pushes fresh data through the three setters and then repaints, so
 * paint only reads whatever the fields hold at that moment. The shared HrdDisplayCoordinator's
 * hide flag both suppresses the inherited events and changes how far out the HRD strips and bars
 * sit.
 */
package bd.nexus.view.cn.drilldown.hrd;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;

/**
 * Chromosome element drawer for HRD call chromosome display.  Draws
 * the CN and SNP calls (like the parent class) and then draws the
 * HRD results on the side: a horizontal bar is drawn across the
 * chromosome at each LST breakpoint; a strip representing LOH calls is
 * drawn on the right of the chromosome; a strip representing TAI
 * calls is drawn on the left of the chromosome.
 */
class HrdChromosomeElement extends CalledChromosomeElement {
    
    /**
     * Colors for the three HRD marks; the panel passes one instance to every chromosome element
     * and to the legend.
     */
    private final HrdConfig config;
    
    /**
     * Shared by all chromosome elements of a panel. Its hide flag is read on every paint rather
     * than cached, so a toggle only needs a repaint.
     */
    private final HrdDisplayCoordinator displayCoordinator;
    /**
     * Starts empty, so a paint before the first setHrdLstBps draws no bars.
     */
    private List<Integer> hrdLstBps = Collections.emptyList();
    private ValuedRegionList<Integer> hrdLohCalls;
    private ValuedRegionList<Integer> hrdTaiCalls;
    
    HrdChromosomeElement(
            OrganismInfo organism,
            ChromosomeInfo chromInfo,
            ValuedRegionList<Integer> cnCalls,
            ValuedRegionList<Integer> snpCalls,
            CalledChromosomeElement.Preferences preferences,
            HrdConfig config,
            HrdDisplayCoordinator displayCoordinator) {
        super(chromInfo, cnCalls, snpCalls, null, false, true, preferences);
        // Empty lists until setHrdLohCalls and setHrdTaiCalls replace them, so painting never
        // meets a null list.
        hrdLohCalls = DefaultValuedRegionListBuilder.emptyRegionList(organism);
        hrdTaiCalls = DefaultValuedRegionListBuilder.emptyRegionList(organism);
        this.config = config;
        this.displayCoordinator = displayCoordinator;
    }
    
    /**
     * Each setter replaces its field wholesale and triggers no repaint; the caller must repaint
     * afterwards.
     */
    void setHrdLstBps(List<Integer> hrdLstBps) {
        this.hrdLstBps = hrdLstBps;
    }

    void setHrdLohCalls(ValuedRegionList<Integer> hrdLohCalls) {
        this.hrdLohCalls = hrdLohCalls;
    }

    void setHrdTaiCalls(ValuedRegionList<Integer> hrdTaiCalls) {
        this.hrdTaiCalls = hrdTaiCalls;
    }
    
    public boolean includeEvent(
            int callTypeInt, int callIndex, ValuedRegion<Integer> call) {
        // Returns false for every event while the hide flag is set and true otherwise; the call
        // type, index and region are not examined.
        return !displayCoordinator.isHideCnSnpCalls();
    }

    @Override
    public void paint(
            Graphics2D g,
            AffineTransform global2view,
            Rectangle viewRectangle,
            Rectangle updateRegion) {
        // Parent drawing goes first so the HRD marks lie on top of it.
        super.paint(g, global2view, viewRectangle, updateRegion);
        // The hints are saved because antialiasing is switched on below; they are restored at the
        // end.
        RenderingHints prevHints = g.getRenderingHints();
        // strokeSize sets the strip width and the bar thickness. triangleSize sets how far the
        // marks for very short calls reach past their ends.
        double strokeSize = preferences.getEventSize().strokeSize();
        double triangleSize = preferences.getEventSize().triangleWidthIncrement();
        g.setStroke(new BasicStroke(
                (float)strokeSize,
                BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_BEVEL));
        g.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        if (horizontal) {
            throw new IllegalStateException(
                    "Horizontal painting not yet implemented.");
        } else {
            g.setColor(config.getLohColor());
            // dir 1 places LOH to the right of the chromosome and dir -1 places TAI to the left.
            // Breakpoint bars are painted last, so they cover the strips wherever they cross.
            paintCalls(g, global2view, strokeSize, triangleSize, hrdLohCalls, 1);
            g.setColor(config.getTaiColor());
            paintCalls(g, global2view, strokeSize, triangleSize, hrdTaiCalls, -1);
            g.setColor(config.getLstColor());
            paintBreakpoints(g, global2view, strokeSize, hrdLstBps);
        }
        g.setRenderingHints(prevHints);
    }
    
    private void paintBreakpoints(
            Graphics2D g,
            AffineTransform global2view,
            double strokeSize,
            List<Integer> breakpoints) {
        // The x terms map global x onto pixels, with tx the pixel of global x 0 and tx + sx that
        // of x 1. The y terms map a genome position to its pixel row.
        double sx = global2view.getScaleX();
        double tx = global2view.getTranslateX();
        double sy = global2view.getScaleY();
        double ty = global2view.getTranslateY();
        // stripeLevel counts call spacings. With callSpacing 2, the bar overhangs each side by 6
        // pixels when CN/SNP calls show and by 7 when they are hidden.
        double stripeLevel = displayCoordinator.isHideCnSnpCalls()
            ? BP_STRIPE_LEVEL_WITHOUT_CN_SNP
            : BP_STRIPE_LEVEL_WITH_CN_SNP;
        int callSpacing = getCallSpacing();
        double xMin = tx - stripeLevel * callSpacing;
        double xMax = tx + sx + stripeLevel * callSpacing;
        
        Rectangle2D.Double rect = new Rectangle2D.Double();
        rect.x = xMin;
        rect.width = xMax - xMin;
        if (displayCoordinator.isHideCnSnpCalls()) {
            // Matches the same shift given to the right-hand LOH strip in paintCalls.
            rect.width += SYMMETRY_ADJUSTMENT;
        }
        // Thickness is 40% of the stroke, rounded, but never under one pixel: a stroke of 5 gives
        // 2 pixels and a stroke of 1 gives 1.
        rect.height = Math.round(Math.max(1, 0.4 * Math.abs(strokeSize)));
        for (Integer breakpoint : breakpoints) {
            double pixMidpoint = sy * breakpoint + ty;
            // Centers the bar on the breakpoint's pixel row, rounded to whole pixels.
            rect.y = Math.round(pixMidpoint - 0.5 * rect.height);
            g.fill(rect);
        }
    }
    
    private void paintCalls(
            Graphics2D g,
            AffineTransform global2view,
            double strokeSize,
            double triangleSize,
            ValuedRegionList<Integer> calls,
            int dir) {
        double sx = global2view.getScaleX();
        double tx = global2view.getTranslateX();
        double sy = global2view.getScaleY();
        double ty = global2view.getTranslateY();
        int callSpacing = getCallSpacing();
        // The strip starts one call spacing outside the chromosome edge: left of tx for dir -1 and
        // right of tx + sx for dir 1.
        double stripeBase;
        if (dir == -1) {
            stripeBase = tx - callSpacing;
        } else if (dir == 1) {
            stripeBase =  sx + tx + callSpacing;
            if (displayCoordinator.isHideCnSnpCalls()) {
                stripeBase += SYMMETRY_ADJUSTMENT;
            }
        } else {
            throw new IllegalArgumentException("dir=" + dir);
        }

        // Signed so the offset moves away from the chromosome on either side; strokeSize 3 gives 4
        // or -4. With CN/SNP shown, level 2.0 moves the strip 8 pixels further out. When hidden,
        // level 0.2 adds only 0.8 before rounding.
        int stripeSpacing = dir * ((int)strokeSize + 1);
        double stripeLevel = displayCoordinator.isHideCnSnpCalls()
                ? HRD_STRIPE_LEVEL_WITHOUT_CN_SNP 
                : HRD_STRIPE_LEVEL_WITH_CN_SNP;
        int x = (int)Math.round(stripeBase + stripeLevel * stripeSpacing);
        // x2 lies strokeSize further out. Taking min and max gives a positive-width rectangle on
        // the left side too, where dir is -1.
        double x2 = x + dir * strokeSize;
        double xMin = Math.min(x, x2);
        double xMax = Math.max(x, x2);

        GeneralPath path = new GeneralPath();
        Rectangle2D.Double rect = new Rectangle2D.Double();
        rect.x = xMin;
        rect.width = xMax - xMin;

        for (Iterator iterator = calls.iterator(); iterator.hasNext();) {
            ValuedRegion<Integer> r = (ValuedRegion<Integer>)iterator.next();
            ChromosomeRegion region = r.getRegion();
            // The half-position padding makes a call cover its whole first and last positions.
            // With sy 0.01 and ty 0, a call from 100 to 300 maps to rows 1 and 3.
            int y1 = (int)Math.round(sy * (region.start() - .5) + ty);
            int y2 = (int)Math.round(sy * (region.end()   + .5) + ty);
            // Make sure small regions are still at least one pixel high
            if (y2 == y1) {
                y2++;
            }
            // Calls under 3 pixels high are drawn as a trapezoid whose outer edge reaches
            // triangleSize above and below, so short calls stay visible. The rows 1 to 3 example
            // above takes this branch.
            if (y2 - y1 < 3) {
                path.reset();
                path.moveTo(x         , y2);
                path.lineTo(x + dir * strokeSize, y2 + triangleSize);
                path.lineTo(x + dir * strokeSize, y1 - triangleSize);
                path.lineTo(x         , y1);
                g.fill(path);
            } else {
                rect.y = y1;
                rect.height = Math.max(1, y2 - y1);
                g.fill(rect);
            }
        }
    }

    /**
     * Extra offset applied to the right-hand LOH strip and to the breakpoint bar width, only while
     * CN/SNP calls are hidden.
     */
    private static final double SYMMETRY_ADJUSTMENT = .8;
    /**
     * Multipliers of stripeSpacing for the LOH and TAI strips; the larger level is used while
     * CN/SNP calls are shown.
     */
    private static final double HRD_STRIPE_LEVEL_WITH_CN_SNP = 2.0;
    private static final double HRD_STRIPE_LEVEL_WITHOUT_CN_SNP = 0.2;
    
    /**
     * Multipliers of callSpacing for how far breakpoint bars overhang each side of the chromosome.
     */
    private static final double BP_STRIPE_LEVEL_WITH_CN_SNP = 3.0;
    private static final double BP_STRIPE_LEVEL_WITHOUT_CN_SNP = 3.5;
}
