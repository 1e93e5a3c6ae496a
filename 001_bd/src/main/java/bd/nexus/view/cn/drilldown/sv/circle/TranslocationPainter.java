/*
 * Draws one translocation event as a quadratic curve across the circle plot, joining its two
 * break-end points with the circle centre as the control point. The `paint` method builds the
 * geometry first, then draws any highlight glow beneath the event-coloured curve, then registers
 * one clickable outline per half with the painted-entity manager. Each half is the exact half of
 * the whole curve that touches its own break-end, so the outlines line up with what is drawn. The
 * event must carry exactly one fusion with exactly two break-ends, otherwise building the geometry
 * throws before anything is drawn.
 */
package bd.nexus.view.cn.drilldown.sv.circle;

import bd.nexus.view.sv.callmodel.FusionDetails;
import bd.nexus.view.sv.callmodel.SvBreakEndDetails;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import legacy.bd.cgh.ChromosomeRegion;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
class TranslocationPainter {

    private static final int N_FUSIONS = 1;
    private static final int N_BREAK_ENDS = 2;
    private static final int BREAK_END_1_INDEX = 0;
    private static final int BREAK_END_2_INDEX = 1;

    private final PaintedEntityManager paintedEntityManager;
    private final PlotDim plotDim;

    void paint(Graphics2D g2, SvEventDetails svEvent, Color eventColor, EnumSet<TranslocHalfSide> highlightedHalves) {
        final AllCurves allCurves = createAllCurves(svEvent);
        final EnumMap<TranslocHalfSide, HalfCurves> curvesByHalfSide = allCurves.getCurvesByHalfSide();

        // Glows are drawn before the curve so that the event colour ends up on top of them.
        drawAllHighlightGlows(g2, curvesByHalfSide, highlightedHalves);

        g2.setColor(eventColor);
        g2.draw(allCurves.getWholeCurve());

        addPaintedEntityOutlines(svEvent.getUid(), curvesByHalfSide);
    }

    private void drawAllHighlightGlows(
            Graphics2D g2,
            EnumMap<TranslocHalfSide, HalfCurves> curvesByHalfSide,
            EnumSet<TranslocHalfSide> highlightedHalves) {

        // Nothing glows unless some half is highlighted; once any half is highlighted, every half
        // gets a glow, strong for the chosen halves and light for the rest.
        if (!highlightedHalves.isEmpty()) {
            for (TranslocHalfSide halfSide : TranslocHalfSide.values()) {
                final Path2D.Double fwdHalfCurve = curvesByHalfSide.get(halfSide).getFwdCurve();
                if (highlightedHalves.contains(halfSide)) {
                    drawHighlightGlow(g2, fwdHalfCurve,
                            HighlightManager.HIGHLIGHT_COLOR_WIDE, HighlightManager.HIGHLIGHT_COLOR_NARROW);
                } else {
                    drawHighlightGlow(g2, fwdHalfCurve,
                            HighlightManager.LIGHT_HIGHLIGHT_COLOR_WIDE, HighlightManager.LIGHT_HIGHLIGHT_COLOR_NARROW);
                }
            }
        }
    }

    /**
     * The wide stroke is drawn first and the narrow one over it, which gives a halo with a
     * brighter core; the stroke is restored afterwards, but the colour is left changed.
     */
    private void drawHighlightGlow(Graphics2D g2, Path2D.Double curve, Color colorWide, Color colorNarrow) {
        final Stroke prevStroke = g2.getStroke();

        g2.setStroke(HighlightManager.HIGHLIGHT_STROKE_WIDE);
        g2.setColor(colorWide);
        g2.draw(curve);

        g2.setStroke(HighlightManager.HIGHLIGHT_STROKE_NARROW);
        g2.setColor(colorNarrow);
        g2.draw(curve);

        g2.setStroke(prevStroke);
    }

    private void addPaintedEntityOutlines(UUID svEventId, EnumMap<TranslocHalfSide, HalfCurves> curvesByHalfSide) {
        for (TranslocHalfSide halfSide : TranslocHalfSide.values()) {
            final HalfCurves halfCurves = curvesByHalfSide.get(halfSide);
            final Path2D.Double entityShape = new Path2D.Double();
            entityShape.append(halfCurves.getFwdCurve(), false);
            // The path will be connected automatically by 2nd curve
            entityShape.append(halfCurves.getRevCurve(), true);
            entityShape.closePath();
            paintedEntityManager.addTranslocHalf(entityShape, svEventId, halfSide, halfCurves.getBndConfReg());
        }
    }

    @Value
    private static class AllCurves {
        Path2D.Double wholeCurve;
        EnumMap<TranslocHalfSide, HalfCurves> curvesByHalfSide;
    }

    @Value
    private static class HalfCurves {
        Path2D.Double fwdCurve;
        Path2D.Double revCurve;
        ChromosomeRegion bndConfReg;
    }

    /**
     * Splits the whole curve at its parameter midpoint by de Casteljau subdivision, for example
     * with break-end points (0,10) and (10,0) and centre (0,0): side midpoints (0,5) and (5,0),
     * top midpoint (2.5,2.5), which equals 0.25·P0 + 0.5·C + 0.25·P2 on the whole curve.
     */
    private AllCurves createAllCurves(SvEventDetails svEvent) {
        final Point2D.Double circleCenter = plotDim.createPointAtCircleCenter();
        final double innerSideRadius = plotDim.getNormalChromInnerSideRadius();
        final List<SvBreakEndDetails> breakEnds = extractBreakEndsWithChecks(svEvent);

        final Point2D.Double[] bndPtsOnChrom = new Point2D.Double[N_BREAK_ENDS];
        final Point2D.Double[] midPtOfSides = new Point2D.Double[N_BREAK_ENDS];

        for (int bndIndex = 0; bndIndex < N_BREAK_ENDS; bndIndex++) {
            final SvBreakEndDetails breakEnd = breakEnds.get(bndIndex);
            bndPtsOnChrom[bndIndex] = createBndPtOnChrom(breakEnd, innerSideRadius);
            midPtOfSides[bndIndex] = PlotDim.calcMidPoint(bndPtsOnChrom[bndIndex], circleCenter);
        }

        final Point2D.Double curveTopMidPt = PlotDim.calcMidPoint(midPtOfSides[0], midPtOfSides[1]);

        final Path2D.Double wholeCurve = createCurve(bndPtsOnChrom[0], circleCenter, bndPtsOnChrom[1]);

        final HalfCurves[] curvesByBndIndex = new HalfCurves[N_BREAK_ENDS];
        for (int bndIndex = 0; bndIndex < N_BREAK_ENDS; bndIndex++) {
            final Point2D.Double bndPtOnChrom = bndPtsOnChrom[bndIndex];
            final Point2D.Double midPtOfSide = midPtOfSides[bndIndex];

            // The forward curve runs from the break-end to the top midpoint, and the reverse curve
            // runs the same way backwards, so that the outline can be built as one continuous
            // path.
            final Path2D.Double fwdCurve = createCurve(bndPtOnChrom, midPtOfSide, curveTopMidPt);
            final Path2D.Double revCurve = createCurve(curveTopMidPt, midPtOfSide, bndPtOnChrom);
            final ChromosomeRegion bndConfReg = breakEnds.get(bndIndex).getConfidenceRegion();

            curvesByBndIndex[bndIndex] = new HalfCurves(fwdCurve, revCurve, bndConfReg);
        }

        final EnumMap<TranslocHalfSide, HalfCurves> curvesByHalfSide = new EnumMap<>(TranslocHalfSide.class);
        curvesByHalfSide.put(TranslocHalfSide.SIDE_ADJ_BND_1, curvesByBndIndex[BREAK_END_1_INDEX]);
        curvesByHalfSide.put(TranslocHalfSide.SIDE_ADJ_BND_2, curvesByBndIndex[BREAK_END_2_INDEX]);

        return new AllCurves(wholeCurve, curvesByHalfSide);
    }

    /**
     * Throws an IllegalArgumentException naming the actual count when there is not exactly one
     * fusion, or when that fusion does not have exactly two break-ends.
     */
    private List<SvBreakEndDetails> extractBreakEndsWithChecks(SvEventDetails svEvent) {
        final List<FusionDetails> fusions = svEvent.getFusions();
        if (fusions.size() != N_FUSIONS) {
            throw new IllegalArgumentException("Expected " + N_FUSIONS + " fusion: " + fusions.size());
        }

        final List<SvBreakEndDetails> breakEnds = fusions.get(0).getBreakEnds();
        if (breakEnds.size() != N_BREAK_ENDS) {
            throw new IllegalArgumentException("Expected " + N_BREAK_ENDS + " break-ends: " + breakEnds.size());
        }
        return breakEnds;
    }

    /**
     * Places the break-end on the inner edge of the chromosome ring, at the angle of its position
     * within the chromosome indexed by its confidence region.
     */
    private Point2D.Double createBndPtOnChrom(SvBreakEndDetails breakEnd, double innerSideRadius) {
        final int chromIndex = breakEnd.getConfidenceRegion().chromosome();
        final double posAngle = plotDim.angleOfNucCenter(chromIndex, breakEnd.getPos());
        return plotDim.getPointOnCenteredCircle(innerSideRadius, posAngle);
    }

    private Path2D.Double createCurve(Point2D.Double start, Point2D.Double center, Point2D.Double end) {
        final Path2D.Double curve = new Path2D.Double();
        curve.moveTo(start.x, start.y);
        curve.quadTo(center.x, center.y, end.x, end.y);
        return curve;
    }
}
