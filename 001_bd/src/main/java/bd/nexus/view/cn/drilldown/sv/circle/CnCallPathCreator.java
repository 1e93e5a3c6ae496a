package bd.nexus.view.cn.drilldown.sv.circle;

import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Generates all copy number call geometry objects for a sv call.
 */
class CnCallPathCreator {
    private final PlotDim plotDim;
    private final ChromArcs chromArcs;
    private final int chromIndex;

    /**
     * Creates the geometry objects for a single call.
     *
     * @param cnCallValue the predicted copy number (0,1,3,4,5,6,......)
     * @param startNuc    start nuc of the call
     * @param endNuc      end nuc of the call
     *
     * @return list of geometry objects for drawing this call.
     */
    List<Path2D> createPaths(final int cnCallValue, final double startNuc, final double endNuc) {
        final double callStartAngle = plotDim.angleOfNucLeftEdge(chromIndex, startNuc);
        final double callEndAngle = plotDim.angleOfNucRightEdge(chromIndex, endNuc);
        // Calls whose angular span is below the long-vs-short threshold get the triangle marker,
        // so they stay visible however narrow they are.
        if ((callEndAngle - callStartAngle) < plotDim.getCnCallLongVsShortAngle()) {
            return renderShortCall(cnCallValue, callStartAngle, callEndAngle);
        } else {
            return renderLongCall(cnCallValue, callStartAngle, callEndAngle);
        }
    }

    /**
     * Renders this call, short call version.
     * <p>
     * Short calls are rendered as an uncolored minimal width rectangular strip topped with a colored triangular stripe
     * whose radial size is specified by the {@code cnCallValue} and whose tip is pointed at the midpoint of the
     * predicted
     * sv edge anchor position.
     * <p>
     *
     * @param cnCallValue the predicted copy number (0,1,3,4,5,6,......)
     * @param startAngle  Start angle of the call on the circle
     * @param endAngle    end angle of the call on the circle
     */
    private List<Path2D> renderShortCall(
        final int cnCallValue, final double startAngle, final double endAngle) {
        final int outerStripeLevel = selectOuterCnStripeLevel(cnCallValue);

        // The triangle tip points at the midpoint of the call's angular span.
        final double centerAngle = 0.5 * (startAngle + endAngle);
        List<Path2D> result = new ArrayList<>();
        // first draw the colored triangle:
        result.add(createTriangleStripe(outerStripeLevel, centerAngle));
        // now draw the minimal-width uncolored rect below it:
        if (outerStripeLevel > 0) {
            // The inner rectangles are widened to at least the minimum half-width around the
            // center, but never narrowed below the call's own span.
            final double innerHalfWidth = plotDim.getCnCallRectMinHalfWidthAngle();
            final double innerStartAngle = Math.min(startAngle, centerAngle - innerHalfWidth);
            final double innerEndAngle = Math.max(endAngle, centerAngle + innerHalfWidth);
            // With outer level 1, stripe 0 is a rectangle and the triangle sits in stripe 1; with
            // outer level 0, only the triangle is drawn.
            for (int innerStripeLevel = 0; innerStripeLevel < outerStripeLevel; ++innerStripeLevel) {
                result.add(createRectStripe(innerStripeLevel, innerStartAngle, innerEndAngle));
            }
        }
        return result;
    }

    /**
     * Renders this call, long call version.
     * <p>
     * TODO: This shape doesn't have a rivetingly exciting visual rep - consider improving
     * This shape is relatively simple though and doesn't trivialize the call as much as the short call. Therefore
     * this shape is always rendered as a wide strip of sufficient
     * radial size according to {@code cnCallValue}.
     * <p>
     *
     * @param cnCallValue  the predicted copy number (0,1,3,4,5,6,......)
     * @param startAngle Start angle of the call on the circle
     * @param endAngle   end angle of the call on the circle
     */
    private List<Path2D> renderLongCall(final int cnCallValue, final double startAngle, final double endAngle) {
        final int outerStripeLevel = selectOuterCnStripeLevel(cnCallValue);

        // Stripe levels run from 0 up to the outer level inclusive, so there are outerStripeLevel
        // + 1 paths.
        List<Path2D> result = new ArrayList<>(outerStripeLevel + 1);
        for (int stripeLevel = 0; stripeLevel <= outerStripeLevel; ++stripeLevel) {
            result.add(createRectStripe(stripeLevel, startAngle, endAngle));
        }
        return result;
    }

    /**
     * Translate the {@code cnCallValue} into an outer stripe level value for rendering.
     * <p>
     * The return value uses a stripe width that is refered to as the outer stripe level since in copy number calls
     * the rendering starts from the inside of the circle and goes out. (Note that this is different from the svcall
     * stripes for other evidence levels, and the applied stripe level in those cases should be counted from the outside
     * of the circle in.)
     * <p>
     * This returned value indicates the rendering of the call will include 0..returned_value stripes.
     * This value is clamped to the stripe range of [0,1] so rendering will always include at least the first stripe
     * but will never include more than the first two stripes.
     *
     * @param cnCallValue predicted copy number
     *
     * @return the applied stripe level (bounded to [0,1])
     */
    private int selectOuterCnStripeLevel(final int cnCallValue) {
        // Loss and gain are treated alike by magnitude: copy number 1 gives level 0, and 3 or more
        // clamps to 1. Copy number 0 would give -1, which clamps to 0.
        final int unClampedLevel = Math.abs(cnCallValue) - 1;
        return Math.max(0, Math.min(unClampedLevel, 1));
    }

    /**
     * Create an 'isoceles triangle' polygon for a copy number stripe, with the triangle's tip on the inner side of the
     * stripe at {@code centerAngle} and the triangle's curved base on the outer side of the stripe.
     *
     * @param cnStripeLevel copy number stripe level; actual range is 0...number-of-copy-number-rings - 1
     * @param centerAngle   angle of the triangle's tip on the circle
     */
    private Path2D createTriangleStripe(final int cnStripeLevel, final double centerAngle) {
        final double outerHalfWidth = plotDim.getCnCallTriangleHalfWidthAngle();
        final double outerStartAngle = centerAngle - outerHalfWidth;
        final double outerEndAngle = centerAngle + outerHalfWidth;
        // The inner start and end both sit at the center angle, so the inner arc has zero extent
        // and the outline forms a triangle.
        return createStripePath(cnStripeLevel, centerAngle, centerAngle, outerStartAngle, outerEndAngle);
    }

    /**
     * Create an 'rectangle' polygon for an copy number stripe
     *
     * @param cnCallValue copy number stripe level with actual range of 0..number-of-copy-number-rings - 1
     * @param startAngle  The first angle going clockwise around the circle for this svcall
     * @param endAngle    The last angle going clockwise around the circle for this svcall
     */
    private Path2D createRectStripe(final int cnCallValue, final double startAngle, final double endAngle) {
        return createStripePath(cnCallValue, startAngle, endAngle, startAngle, endAngle);
    }

    /**
     * Builds a closed stripe outline from the inner arc followed by the outer arc traversed in reverse.
     */
    private Path2D createStripePath(final int cnStripeLevel, final double innerStartAngle, final double innerEndAngle,
                                    final double outerStartAngle, final double outerEndAngle) {
        final double innerExtent = innerEndAngle - innerStartAngle;
        // The outer extent is start minus end, which is negative, so the outer arc runs backwards
        // from the outer end angle. Appending the two arcs with connect=true then traces one
        // closed outline.
        final double outerExtent = outerStartAngle - outerEndAngle;

        // These arcs are shared objects owned by chromArcs and are changed in place here. Each
        // path copies their geometry when appended, so reusing them for the next stripe does not
        // alter paths already built.
        final Arc2D.Double innerSide = chromArcs.getCnStripeInnerSides().get(cnStripeLevel);
        final Arc2D.Double outerSide = chromArcs.getCnStripeOuterSides().get(cnStripeLevel);
        innerSide.start = PlotDim.convertToArcStartDegrees(innerStartAngle);
        innerSide.extent = PlotDim.convertToArcExtentDegrees(innerExtent);
        outerSide.start = PlotDim.convertToArcStartDegrees(outerEndAngle);
        outerSide.extent = PlotDim.convertToArcExtentDegrees(outerExtent);

        final Path2D.Double result = new Path2D.Double();
        result.append(innerSide, true);
        result.append(outerSide, true);
        result.closePath();
        return result;
    }

    public CnCallPathCreator(final PlotDim plotDim, final ChromArcs chromArcs, final int chromIndex) {
        this.plotDim = plotDim;
        this.chromArcs = chromArcs;
        this.chromIndex = chromIndex;
    }
}
