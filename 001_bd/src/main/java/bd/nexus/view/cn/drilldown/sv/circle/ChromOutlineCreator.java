package bd.nexus.view.cn.drilldown.sv.circle;

import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.model.ChromosomeInfo;

/**
 * For a given chromosome, create an outline Java Path2d.Double for the entire
 * chromosome.  This includes either the normal chromosome outline plus possibly
 * the stalk chromosome outline for an acrocentric.
 */
class ChromOutlineCreator {
    private final PlotDim plotDim;
    private final ChromArcs chromArcs;
    private final int chromIndex;
    private final ChromosomeInfo chromosome;

    /**
     * Create and return a Java Path2D for the chromosome outline.
     *
     * @return the new Path2D.Double objects
     */
    Path2D.Double createOutlinePath() {
        // Create List of chromosome outline segments
        List<OutlineSegment> segments = createOutlineSegments();

        // Create the full outline for the chromosome based on the segments
        return createOutlineFromSegments(segments);
    }

    /**
     * Create a list of chromosome outline segments matching the type of chromosome
     * being drawn.  The segments are returned in the clockwise order expected in
     * ChromOutlineCreator#createOutlineFromSegments().
     *
     * @return a list of chromosome outline segments
     */
    private List<OutlineSegment> createOutlineSegments() {
        // Determine if the starting chromosome arm should be the normal chromosome
        // arms or the shorter stalk arms for an acrocentric
        ArrayList<OutlineSegment> segments = new ArrayList<>();
        // NaN marks an unknown centromere; any other value splits the chromosome into arm,
        // centromere and arm.
        double centromereLocation = chromosome.centromereLocation();
        if (Double.isNaN(centromereLocation)) {
            // We don't know where the centromere is, so draw as a single "normal" segment
            segments.add(new NormalSegment(chromosome.minStart, chromosome.maxEnd));
        } else {
            double centromereEnd = calcCentromereEnd(centromereLocation);
            double centromereStart;
            if (chromosome.isAcrocentric()) {
                centromereStart = calcAcrocentricCentromereStart(centromereLocation);
                // The arm ends one position before the centromere start so the segments neither
                // overlap nor leave a gap.
                segments.add(new StalkSegment(chromosome.minStart, centromereStart - 1));
            } else {
                centromereStart = calcNormalCentromereStart(centromereLocation);
                segments.add(new NormalSegment(chromosome.minStart, centromereStart - 1));
            }

            segments.add(new CentromereSegment(centromereStart, centromereEnd, centromereLocation));
            // Always a normal segment; only the first arm of an acrocentric uses the narrower
            // stalk dimensions.
            segments.add(new NormalSegment(centromereEnd + 1, chromosome.maxEnd));
        }
        return segments;
    }

    private double calcNormalCentromereStart(double centromereLocation) {
        // The pad keeps the centromere start at least getCentromereLimitPad() past minStart, so
        // the first arm never becomes empty or reversed.
        return Math.max(centromereLocation - plotDim.getCentromereStartOffsetNorm(), chromosome.minStart + plotDim.getCentromereLimitPad()); // Prevent off start of chromosome
    }

    private double calcAcrocentricCentromereStart(double centromereLocation) {
        return Math.max(centromereLocation - plotDim.getCentromereStartOffsetAcro(), chromosome.minStart + plotDim.getCentromereLimitPad()); // Prevent off start of chromosome
    }

    private double calcCentromereEnd(double centromereLocation) {
        // Mirrors the start clamp so the last arm keeps at least the pad length before maxEnd.
        return Math.min(centromereLocation + plotDim.getCentromereEndOffset(), chromosome.maxEnd - plotDim.getCentromereLimitPad()); // Prevent off end of chromosome
    }

    /**
     * Create the full outline for the chromosome based on the segments.  Segments
     * must be in clockwise order and no gaps are allowed.  For example, the left
     * stalk arm must be first with a centromere segment following the stalk.
     *
     * @param segments the in-order segments
     * @return the full chromosome outline
     */
    private Path2D.Double createOutlineFromSegments(List<OutlineSegment> segments) {
        // The path is built as inner side of the first segment, start cap, outer sides forward,
        // end cap, then inner sides backward, so each piece must continue from the point the
        // previous one ended on.
        Path2D.Double outline = new Path2D.Double();
        if (segments.isEmpty()) {
            // createOutlineSegments always returns one or three segments, so this only guards
            // direct misuse.
            throw new IllegalArgumentException("Expected at least one chromosome segment.");
        } else if (segments.size() == 1) {
            // Single segment covering the whole chromosome
            segments.get(0).addSegWithBothCaps(outline);
        } else {
            // Start goes from inner side for first segment
            int segmentIndex = 0;
            // The post-increment moves past the first segment; the loop below then covers every
            // middle segment exactly once.
            segments.get(segmentIndex++).addSegWithStartCap(outline); // First segment (stalk arm or normal arm)

            // Rest of segments go from outside to next inner side
            while (segmentIndex < (segments.size() - 1)) {
                // Use outer side for all segments except first (inner side) and last (outer side to ending cap)
                segments.get(segmentIndex++).addOuterSide(outline);
            }

            // Last outer side of last segment goes to the end capping, and then
            // need to backup and go to interior in the reverse direction
            segments.get(segmentIndex--).addSegWithEndCap(outline); // Last segment
            // Stops before index 0 because the first segment's inner side was already drawn when
            // its start cap was added.
            while (segmentIndex > 0) {
                // Use inner side for all but the first segment
                segments.get(segmentIndex--).addInnerSide(outline);
            }
        }
        // Joins the end of the last inner side back to the first point of the path.
        outline.closePath(); // Close up to the start
        return outline;
    }

    private ChromOutlineCreator.SegDim createNormalSegDim() {
        double innerRadius = plotDim.getNormalChromInnerSideRadius();
        double outerRadius = plotDim.getNormalChromOuterSideRadius();
        Arc2D.Double innerArc = chromArcs.getNormalInnerSide();
        Arc2D.Double outerArc = chromArcs.getNormalOuterSide();
        return new SegDim(innerRadius, outerRadius, innerArc, outerArc);
    }

    private ChromOutlineCreator.SegDim createStalkSegDim() {
        double innerRadius = plotDim.getStalkChromInnerSideRadius();
        double outerRadius = plotDim.getStalkChromOuterSideRadius();
        Arc2D.Double innerArc = chromArcs.getStalkInnerSide();
        Arc2D.Double outerArc = chromArcs.getStalkOuterSide();
        return new SegDim(innerRadius, outerRadius, innerArc, outerArc);
    }

    public ChromOutlineCreator(PlotDim plotDim, ChromArcs chromArcs, int chromIndex, ChromosomeInfo chromosome) {
        this.plotDim = plotDim;
        this.chromArcs = chromArcs;
        this.chromIndex = chromIndex;
        this.chromosome = chromosome;
    }

    /**
     * The centromere is drawn as a pinch: both its outer and inner sides reduce to a single point
     * on the circle radius, between the inner and outer sides.
     */
    private class CentromereSegment extends NormalSegment {
        final Point2D.Double centromerePoint;

        private CentromereSegment(double nucStart, double nucEnd, double nucMiddle) {
            super(nucStart, nucEnd);

            // Get centromere point
            double circleRadius = plotDim.getCircleRadius();
            // Uses the unclamped centromere location, so the pinch point can lie off-center within
            // the segment when a clamp was applied.
            double centromereAngle = plotDim.angleOfNucCenter(chromIndex, nucMiddle);
            centromerePoint = plotDim.getPointOnCenteredCircle(circleRadius, centromereAngle);
        }

        /**
         * moveTo is needed when the centromere is the first element, since lineTo on an empty path
         * throws.
         */
        @Override
        void addOuterSide(Path2D.Double outline) {
            // Draw line to centromere point
            if (outline.getCurrentPoint() == null) {
                outline.moveTo(centromerePoint.x, centromerePoint.y);
            } else {
                outline.lineTo(centromerePoint.x, centromerePoint.y);
            }
        }

        @Override
        void addInnerSide(Path2D.Double outline) {
            if (outline.getCurrentPoint() == null) {
                outline.moveTo(centromerePoint.x, centromerePoint.y);
            } else {
                outline.lineTo(centromerePoint.x, centromerePoint.y);
            }
        }
    }

    private class StalkSegment extends OutlineSegment {
        private StalkSegment(double nucStart, double nucEnd) {
            super(nucStart, nucEnd, createStalkSegDim());
        }
    }

    private class NormalSegment extends OutlineSegment {
        NormalSegment(double nucStart, double nucEnd) {
            super(nucStart, nucEnd, createNormalSegDim());
        }
    }

    private abstract class OutlineSegment {
        final double nucStart;
        final double nucEnd;
        SegDim segDim;

        final double segStartAngle;
        final double segEndAngle;
        final double segLenAngle;
        final double endCapIndentAngle;

        OutlineSegment(double nucStart, double nucEnd, ChromOutlineCreator.SegDim segDim) {
            this.nucStart = nucStart;
            this.nucEnd = nucEnd;
            this.segDim = segDim;
            // Angles are in radians, clockwise from the top; segLenAngle is positive when nucEnd
            // is after nucStart.
            segStartAngle = plotDim.angleOfNucLeftEdge(chromIndex, nucStart);
            segEndAngle = plotDim.angleOfNucRightEdge(chromIndex, nucEnd);
            segLenAngle = segEndAngle - segStartAngle;
            endCapIndentAngle = plotDim.getEndCapIndentAngle();
        }

        void addOuterSide(Path2D.Double outline) {
            addSide(outline, segDim.outerSideArc, segStartAngle, segLenAngle);
        }

        void addInnerSide(Path2D.Double outline) {
            // This uses outerSideArc, not innerSideArc, traversed from end to start by a negative
            // extent.
            addSide(outline, segDim.outerSideArc, segEndAngle, -segLenAngle); // Negative angle -> backwards
        }

        void addSegWithStartCap(Path2D.Double outline) {
            // A segment no longer than the cap indent gets only a cap with no straight sides, its
            // base at the segment end.
            if (segLenAngle <= endCapIndentAngle) {
                // Cap the entire arc
                addCap(outline, segEndAngle, segStartAngle);
            } else {
                // Prepare for cap
                double sideArcExtent = segLenAngle - endCapIndentAngle;
                // For example, start 1.0 rad and indent 0.05 rad give a cap base at 1.05 rad, so
                // the sides span 1.05 rad up to the end.
                double capBaseAngle = segStartAngle + endCapIndentAngle;

                // In clock-wise order
                addSide(outline, segDim.innerSideArc, segEndAngle, -sideArcExtent);
                addCap(outline, capBaseAngle, segStartAngle);
                // The cap ends on the outer radius at the base angle, so the outer side starts
                // there and runs forward.
                addSide(outline, segDim.outerSideArc, capBaseAngle, sideArcExtent);
            }
        }

        void addSegWithEndCap(Path2D.Double outline) {
            if (segLenAngle <= endCapIndentAngle) {
                // Cap the entire arc
                addCap(outline, segStartAngle, segEndAngle);
            } else {
                // Prepare for cap
                double sideArcExtent = segLenAngle - endCapIndentAngle;
                // For example, end 2.0 rad and indent 0.05 rad give a cap base at 1.95 rad.
                double capBaseAngle = segEndAngle - endCapIndentAngle;

                // In clock-wise order
                addSide(outline, segDim.outerSideArc, segStartAngle, sideArcExtent);
                addCap(outline, capBaseAngle, segEndAngle);
                // Returning along the inner side leaves the pen at the segment's inner start,
                // where earlier segments' inner sides continue backward.
                addSide(outline, segDim.innerSideArc, capBaseAngle, -sideArcExtent); // Back to the start
            }
        }

        void addSegWithBothCaps(Path2D.Double outline) {
            // If the segment is too short to hold two caps, cap from the middle
            double segMiddleAngle = 0.5 * (segStartAngle + segEndAngle);
            // When the length is at most twice the indent, both caps share the middle as their
            // base, forming a lens with no sides.
            if (segLenAngle <= (2.0 * endCapIndentAngle)) {
                // Cap the entire arc from the middle of the segment
                addCap(outline, segMiddleAngle, segStartAngle);
                addCap(outline, segMiddleAngle, segEndAngle);
            } else {
                // Prepare for both caps, ready start-to-end
                double sideArcExtent = segLenAngle - 2.0 * endCapIndentAngle;
                double startCapBaseAngle = segStartAngle + endCapIndentAngle;
                double endCapBaseAngle = segEndAngle - endCapIndentAngle;

                // In clock-wise order
                addSide(outline, segDim.innerSideArc, endCapBaseAngle, -sideArcExtent);
                addCap(outline, startCapBaseAngle, segStartAngle);
                addSide(outline, segDim.outerSideArc, startCapBaseAngle, sideArcExtent);
                addCap(outline, endCapBaseAngle, segEndAngle);
            }

        }

        /**
         * Arc2D uses degrees counter-clockwise from 3 o'clock, so PlotDim converts from the
         * clockwise from-top radians used here.
         */
        private void addSide(Path2D.Double outline, Arc2D.Double sideArc, double startAngle, double extentAngle) {
            sideArc.start = PlotDim.convertToArcStartDegrees(startAngle);
            sideArc.extent = PlotDim.convertToArcExtentDegrees(extentAngle);
            // connect = true draws a line from the current point to the arc start rather than
            // starting a new subpath, keeping the outline one closed shape.
            outline.append(sideArc, true);
        }

        /**
         * The cap is a rounded point: two quadratic curves from the base inner point, through the
         * circle-radius tip, back to the base outer point.
         */
        private void addCap(Path2D.Double outline, double baseAngle, double tipAngle) {
            // Angles are in absolute, start-at-top, clock-wise, radians terms (0 to 2*PI).

            // Create points on outer arc, inner arc, and mid
            double circleRadius = plotDim.getCircleRadius();
            double innerRadius = segDim.innerSideRadius;
            double outerRadius = segDim.outerSideRadius;

            // Outside and inside points on tip
            Point2D.Double tipMiddle = plotDim.getPointOnCenteredCircle(circleRadius, tipAngle);
            Point2D.Double tipInner = plotDim.getPointOnCenteredCircle(innerRadius, tipAngle);
            Point2D.Double tipOuter = plotDim.getPointOnCenteredCircle(outerRadius, tipAngle);

            // Inside and outside points at base
            Point2D.Double baseInner = plotDim.getPointOnCenteredCircle(innerRadius, baseAngle);
            Point2D.Double baseOuter = plotDim.getPointOnCenteredCircle(outerRadius, baseAngle);

            // Draw the cap
            if (outline.getCurrentPoint() == null) {
                outline.moveTo(baseInner.x, baseInner.y);
            } else {
                outline.lineTo(baseInner.x, baseInner.y);
            }
            // The control point on the inner radius at the tip angle bends the curve toward the
            // tip, so the cap bulges along the chromosome direction.
            outline.quadTo(tipInner.x, tipInner.y, tipMiddle.x, tipMiddle.y);
            outline.quadTo(tipOuter.x, tipOuter.y, baseOuter.x, baseOuter.y);
        }
    }

    private static class SegDim {
        final double innerSideRadius;
        final double outerSideRadius;
        final Arc2D.Double innerSideArc;
        final Arc2D.Double outerSideArc;

        public SegDim(double innerSideRadius, double outerSideRadius, Arc2D.Double innerSideArc, Arc2D.Double outerSideArc) {
            this.innerSideRadius = innerSideRadius;
            this.outerSideRadius = outerSideRadius;
            this.innerSideArc = innerSideArc;
            this.outerSideArc = outerSideArc;
        }
    }
}
