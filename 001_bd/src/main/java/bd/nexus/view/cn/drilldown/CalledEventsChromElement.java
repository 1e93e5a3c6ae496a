/*
 * Paints a called chromosome through the superclass, then overlays the break ends of this
 * chromosome's included structural-variant events as thin bars laid across it. Each event sets the
 * colour for all its break ends, and only break ends whose chromosome name matches this element
 * are drawn. A painter chosen by orientation fixes the bar's cross-axis extent once from the view
 * transform and the call spacing. For each break end it then only moves the bar along the
 * chromosome axis, filling it when it overlaps the update region. Antialiasing is switched on only
 * while the bars are drawn.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.elements.sv.SvUiConstants;
import bd.nexus.view.cn.drilldown.table.TableSvEvents;
import bd.nexus.view.sv.callmodel.FusionDetails;
import bd.nexus.view.sv.callmodel.SvBreakEndDetails;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;

/*
 * The display of a called chromosome
 */
class CalledEventsChromElement extends CalledChromosomeElement {
  /**
   * Bar sizes are in view units, since bars are placed after the transform; a bar is 2 units thick
   * and is centred by subtracting half of that.
   */
  private static final double BAR_HALF_THICKNESS = 1;
  private static final double BAR_THICKNESS = 2 * BAR_HALF_THICKNESS;
  /**
   * Overhang past each chromosome edge, counted in multiples of the call spacing.
   */
  private static final double BAR_OVERHANG = 1;
  /**
   * Half a unit added to the bar's cross-axis length on top of the two overhangs.
   */
  private static final double SYMMETRY_ADJUSTMENT = 0.5;

  /**
   * Used both to fetch this chromosome's included events and to skip break ends that name a
   * different chromosome.
   */
  private final String chromName;
  private final TableSvEvents tableSvEvents;

  CalledEventsChromElement(ChromosomeInfo chromInfo, ValuedRegionList<Integer> chromCalls, ValuedRegionList<Integer> snpCalls, ValuedRegionList<Integer> seqVarCalls,
      TableSvEvents tableSvEvents, boolean isHorizontal, boolean drawText, CalledChromosomeElement.Preferences preferences) {
    super(chromInfo, chromCalls, snpCalls, seqVarCalls, isHorizontal, drawText, preferences);
    this.chromName = chromInfo.name;
    this.tableSvEvents = tableSvEvents;
  }

  @Override
  public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRectangle, Rectangle updateRegion) {
    super.paint(g, global2view, viewRectangle, updateRegion);

    // save rendering hints, then paint antialiased break ends on this chromosome
    final RenderingHints prevHints = g.getRenderingHints();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    paintSvBreakEnds(g, global2view, updateRegion);
    // Restoring the saved hints keeps antialiasing from affecting painting done after this
    // element.
    g.setRenderingHints(prevHints);
  }

  private void paintSvBreakEnds(Graphics2D g, AffineTransform global2view, Rectangle updateRegion) {
    BreakEndPainter breakEndPainter = createBreakEndPainter(g, global2view, updateRegion);
    for (SvEventDetails svEvent : tableSvEvents.getIncludedSvEvents(chromName).values()) {
      // The colour is decided once per event, so all of its break ends share it.
      Color eventColor = svEvent.acceptVendorInfoVisitor(SvUiConstants.SV_EVENT_COLOR_DECIDER);
      g.setColor(eventColor);
      for (FusionDetails svFusion : svEvent.getFusions()) {
        for (SvBreakEndDetails svBreakEnd : svFusion.getBreakEnds()) {
          // A fusion's break ends can carry other chromosome names; those are skipped here.
          if (svBreakEnd.getChromName().equals(chromName)) {
            breakEndPainter.paintBreakEnd(svBreakEnd.getPos());
          }
        }
      }
    }
  }

  private BreakEndPainter createBreakEndPainter(Graphics2D g, AffineTransform global2view, Rectangle updateRegion) {
    // Scale and translation along the chromosome axis place break ends; the pair across it gives
    // the chromosome edges used for the bar's fixed extent.
    final double sx = global2view.getScaleX();
    final double tx = global2view.getTranslateX();
    final double sy = global2view.getScaleY();
    final double ty = global2view.getTranslateY();
    final double callSpacing = getCallSpacing();

    final BreakEndPainter breakEndPainter;
    // Horizontal layout passes x terms for positions and y terms for edges; the vertical layout
    // swaps them.
    if (horizontal) {
      final double minX = updateRegion.getMinX();
      final double maxX = updateRegion.getMaxX();
      breakEndPainter = new HorizontalBreakEndPainter(g, sx, tx, minX, maxX, sy, ty, callSpacing);
    } else {
      final double minY = updateRegion.getMinY();
      final double maxY = updateRegion.getMaxY();
      breakEndPainter = new VerticalBreakEndPainter(g, sy, ty, minY, maxY, sx, tx, callSpacing);
    }
    return breakEndPainter;
  }

  /**
   * Moves one reusable bar to a genomic position and fills it if it is visible.
   */
  private interface BreakEndPainter {
    void paintBreakEnd(int exactPos);
  }

  private static class HorizontalBreakEndPainter implements BreakEndPainter {
    private final Graphics2D g;

    private final double bndPosSx, bndPosTx;
    private final double updateMinX, updateMaxX;
    /**
     * Reused for every break end; only x changes per call, so the painter keeps state between
     * calls.
     */
    private final Rectangle2D.Double barRectStencil;

    HorizontalBreakEndPainter(Graphics2D g, double bndPosSx, double bndPosTx, double updateMinX, double updateMaxX,
                              double chromEdgeSy, double chromEdgeTy, double callSpacing) {
      this.g = g;
      this.bndPosSx = bndPosSx;
      this.bndPosTx = bndPosTx;
      this.updateMinX = updateMinX;
      this.updateMaxX = updateMaxX;

      // Break end bar rectangle (y, height are set from chrom edges, overhanging by callSpacing on each side)
      this.barRectStencil = createBarRectStencil(chromEdgeSy, chromEdgeTy, callSpacing);
    }

    private Rectangle2D.Double createBarRectStencil(double chromEdgeSy, double chromEdgeTy, double callSpacing) {
      final Rectangle2D.Double stencil = new Rectangle2D.Double();
      stencil.width = BAR_THICKNESS;
      // The bar starts one call spacing before the near chromosome edge (ty) and spans sy plus
      // both overhangs and the half-unit adjustment; e.g. ty 100, sy 20 and spacing 3 give y 97
      // and height 26.5.
      stencil.y = chromEdgeTy - BAR_OVERHANG * callSpacing;
      stencil.height = chromEdgeSy + (2 * BAR_OVERHANG) * callSpacing + SYMMETRY_ADJUSTMENT;
      return stencil;
    }

    /**
     * Example: scale 0.001, translation 10 and position 50000 map to 60, so x becomes 59 and the
     * 2-unit bar spans 59 to 61, centred on the point.
     */
    @Override
    public void paintBreakEnd(int exactPos) {
      // We need to make sure the bar is painted "symmetrically" wrt to the actual genomic point the BND pos is
      barRectStencil.x = Math.round((bndPosSx * exactPos + bndPosTx) - BAR_HALF_THICKNESS);

      // Both bounds are inclusive, so a bar touching the update region's edge still paints; bars
      // wholly outside are skipped.
      if ((updateMinX <= barRectStencil.getMaxX()) && (barRectStencil.getMinX() <= updateMaxX)) {
        g.fill(barRectStencil);
      }
    }

  }

  /**
   * Same scheme as the horizontal painter with the axes swapped: positions set y, and chromosome
   * edges set x and width.
   */
  private static class VerticalBreakEndPainter implements BreakEndPainter {
    private final Graphics2D g;

    private final double bndPosSy, bndPosTy;
    private final double updateMinY, updateMaxY;
    private final Rectangle2D.Double barRectStencil;

    VerticalBreakEndPainter(Graphics2D g, double bndPosSy, double bndPosTy, double updateMinY, double updateMaxY,
                            double chromEdgeSx, double chromEdgeTx, double callSpacing) {
      this.g = g;
      this.bndPosSy = bndPosSy;
      this.bndPosTy = bndPosTy;
      this.updateMinY = updateMinY;
      this.updateMaxY = updateMaxY;

      // Break end bar rectangle (x, width are set from chrom edges, overhanging by callSpacing on each side)
      barRectStencil = createBarRectStencil(chromEdgeSx, chromEdgeTx, callSpacing);
    }

    private Rectangle2D.Double createBarRectStencil(double chromEdgeSx, double chromEdgeTx, double callSpacing) {
      final Rectangle2D.Double stencil = new Rectangle2D.Double();
      // The bar starts one call spacing before the near edge (tx) and spans sx plus both overhangs
      // and the half-unit adjustment.
      stencil.x = chromEdgeTx - BAR_OVERHANG * callSpacing;
      stencil.width = chromEdgeSx + (2 * BAR_OVERHANG) * callSpacing + SYMMETRY_ADJUSTMENT;
      stencil.height = BAR_THICKNESS;
      return stencil;
    }

    @Override
    public void paintBreakEnd(int exactPos) {
      // We need to make sure the bar is painted "symmetrically" wrt to the actual genomic point the BND pos is
      barRectStencil.y = Math.round((bndPosSy * exactPos + bndPosTy) - BAR_HALF_THICKNESS);

      // Same inclusive overlap test, on the y axis.
      if ((updateMinY <= barRectStencil.getMaxY()) && (barRectStencil.getMinY() <= updateMaxY)) {
        g.fill(barRectStencil);
      }
    }

  }

}
