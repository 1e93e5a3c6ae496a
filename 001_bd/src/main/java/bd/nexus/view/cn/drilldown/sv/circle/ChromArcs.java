package bd.nexus.view.cn.drilldown.sv.circle;

import java.awt.geom.Arc2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Java shapes needed to draw the sides of chromosomes.
 */
class ChromArcs {
    /** Java 2D Arc for the chromosome inner side for a non-acrocentric chromosome */
    private final Arc2D.Double normalInnerSide = new Arc2D.Double();

    /** Java 2D Arc for the chromosome outer side for a non-acrocentric chromosome */
    private final Arc2D.Double normalOuterSide = new Arc2D.Double();

    /** Java 2D Arc for the short chromosome inner side for an acrocentric chromosome */
    private final Arc2D.Double stalkInnerSide = new Arc2D.Double();

    /** Java 2D Arc for the short chromosome outer side for an acrocentric chromosome */
    private final Arc2D.Double stalkOuterSide = new Arc2D.Double();

    /** Java 2D Arc for the chromosome pie slice for a non-acrocentric chromosome */
    private final Arc2D.Double normalPieSlice = new Arc2D.Double();

    /** Java 2D Arcs for the inner side of the CN call stripes */
    private final List<Arc2D.Double> cnStripeInnerSides = new ArrayList<>();

    /** Java 2D Arcs for the outer side of the CN call stripes */
    private final List<Arc2D.Double> cnStripeOuterSides = new ArrayList<>();

    /**
     * Only the bounding boxes are set here; start and extent are left at zero and are overwritten
     * by each caller before every use.
     */
    ChromArcs(PlotDim plotDim) {
        // Set arc fields that won't change from chromosome to chromosome
        setInvariantArcFields(plotDim);
    }

    /** Sets Arc2D.Double fields that are invariant across chromosomes */
    private void setInvariantArcFields(PlotDim plotDim) {
        // Individual side widths can differ, so set sides separately
        double circleCenterX = plotDim.getCircleCenterX();
        double circleCenterY = plotDim.getCircleCenterY();
        // All arcs share the circle center, so only the radius differs; a radius change in PlotDim
        // needs a new ChromArcs.
        setInvariantArcFields(normalInnerSide, plotDim.getNormalChromInnerSideRadius(), circleCenterX, circleCenterY);
        setInvariantArcFields(normalOuterSide, plotDim.getNormalChromOuterSideRadius(), circleCenterX, circleCenterY);
        setInvariantArcFields(stalkInnerSide, plotDim.getStalkChromInnerSideRadius(), circleCenterX, circleCenterY);
        setInvariantArcFields(stalkOuterSide, plotDim.getStalkChromOuterSideRadius(), circleCenterX, circleCenterY);
        // The pie slice uses the normal outer radius, so band and SNP shading reach the outer side
        // and rely on the outline clip to hide the center.
        setInvariantArcFields(normalPieSlice, plotDim.getNormalChromOuterSideRadius(), circleCenterX, circleCenterY);
        // PIE closes the arc through the circle center, making the slice fillable; the side arcs
        // keep the default OPEN type so they can be appended to a path.
        normalPieSlice.setArcType(Arc2D.Double.PIE);

        // Initialize arcs for the sides of the CN call stripes
        initCnStripeSides(plotDim, circleCenterX, circleCenterY);
    }

    /**
     * Builds one inner and one outer arc per stripe level, in level order, so list index equals
     * stripe level; zero levels leave both lists empty.
     */
    private void initCnStripeSides(PlotDim plotDim, double centerX, double centerY) {
        for (int stripeLevel = 0; stripeLevel < plotDim.getCnCallNStripeLevels(); ++stripeLevel) {
            double innerSideRadius = plotDim.getCnCallStripeInnerSideRadius(stripeLevel);
            double outerSideRadius = plotDim.getCnCallStripeOuterSideRadius(stripeLevel);
            cnStripeInnerSides.add(createArc(innerSideRadius, centerX, centerY));
            cnStripeOuterSides.add(createArc(outerSideRadius, centerX, centerY));
        }
    }

    private static Arc2D.Double createArc(double radius, double centerX, double centerY) {
        Arc2D.Double result = new Arc2D.Double();
        setInvariantArcFields(result, radius, centerX, centerY);
        return result;
    }

    /**
     * Turns a center and radius into the square bounding box Arc2D expects, for example radius 100
     * at center (300, 300) gives x = y = 200 and width = height = 200.
     */
    private static void setInvariantArcFields(Arc2D.Double arc, double radius, double centerX, double centerY) {
        double outerSideDia = 2.0 * radius;
        arc.x = centerX - radius;
        arc.y = centerY - radius;
        arc.width = outerSideDia;
        arc.height = outerSideDia;
    }

    //
    // Getter methods
    //

    public Arc2D.Double getNormalInnerSide() {
        // The returned arcs are shared and mutable; callers set start and extent just before
        // appending or filling, so each use must set both first.
        return normalInnerSide;
    }

    public Arc2D.Double getNormalOuterSide() {
        return normalOuterSide;
    }

    public Arc2D.Double getStalkInnerSide() {
        return stalkInnerSide;
    }

    public Arc2D.Double getStalkOuterSide() {
        return stalkOuterSide;
    }

    public Arc2D.Double getNormalPieSlice() {
        return normalPieSlice;
    }

    /**
     * Returns the live lists; adding or removing entries breaks the index-equals-level rule.
     */
    public List<Arc2D.Double> getCnStripeInnerSides() {
        return cnStripeInnerSides;
    }

    public List<Arc2D.Double> getCnStripeOuterSides() {
        return cnStripeOuterSides;
    }
}
