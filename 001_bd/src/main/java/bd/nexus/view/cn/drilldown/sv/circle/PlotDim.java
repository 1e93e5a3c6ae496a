package bd.nexus.view.cn.drilldown.sv.circle;

import java.awt.geom.Point2D;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;

/** Internal class that holds the precalculated values for laying out the plot. */
class PlotDim {

    // ==== Defaults

    private static final int DEFAULT_PANEL_WIDTH = 800;
    private static final int DEFAULT_PANEL_HEIGHT = 600;


    // ==== General stuff

    /**
     * Value to separate chromosomes, added to chromosome length when calculating angles.
     */
    private static final double CHROM_SPACING = 1E7;

    /** The width of a chromosome arc. */
    private static final double NORMAL_CHROM_WIDTH = 10.0;

    /** The half-width of a chromosome arc. */
    private static final double NORMAL_CHROM_HALF_WIDTH = NORMAL_CHROM_WIDTH / 2.0;

    /** The width of the narrower "stalk". */
    private static final double STALK_CHROM_WIDTH = 7.0;

    /** The half-width of the narrower "stalk". */
    private static final double STALK_CHROM_HALF_WIDTH = STALK_CHROM_WIDTH / 2.0;

    /** Scale applied to the end-cap indent angle. */
    private static final double END_CAP_INDENT_ANGLE_SCALE = 1.0;


    // ==== CN calls arcs

    private static final int CN_CALL_N_STRIPE_LEVELS = 2;

    private static final double CN_CALL_LONG_VS_SHORT_PIXELS = 3.0;

    private static final double CN_CALL_RECT_MIN_HALF_WIDTH_PIXELS = 0.5;

    private static final double CN_CALL_GAP_CHROM_TO_STRIPE = 2.0;

    private static final double CN_CALL_GAP_STRIPE_TO_STRIPE = 1.0;


    // ==== Seq-var dots

    private static final double SEQ_VAR_DOT_VS_CN_STRIPE = 0.6;


    // ==== Centromere

    private static final double CENTROMERE_START_OFFSET_NORM = 5e6;

    private static final double CENTROMERE_START_OFFSET_ACRO = 4e6;

    private static final double CENTROMERE_END_OFFSET = 5e6;

    private static final double CENTROMERE_LIMIT_PAD = 1e6;


    // ==== Constants

    /** Use this to scale from angle in radians to angle in 360-degrees. */
    private static final double SCALE_RADIANS_TO_DEGREES = 180 / Math.PI;



    // ==== Build state

    private final OrganismInfo organism;

    // CN calls

    private final double cnCallStripeThickness;
    private final double cnCallTriangleHalfWidth;

    // Circle and scale

    private final double circleCenterX;
    private final double circleCenterY;
    private final double circleRadius;
    private final double scalePosToRadians;

    // Used to calculate angles based on genome position

    /**
     * For each chromosome, the offset added to its positions before scaling them to an angle.
     */
    private final double[] chromOffsets;

    // Painting the text

    private final double chromNameLabelOffsetX;
    private final double chromNameLabelOffsetY;


    // ==== Builders

    static PlotDim create(OrganismInfo organism, CalledChromosomeElement.CalledEventSize calledEventSize) {
        return create(organism, calledEventSize, DEFAULT_PANEL_WIDTH, DEFAULT_PANEL_HEIGHT);
    }

    static PlotDim create(
            OrganismInfo organism,
            CalledChromosomeElement.CalledEventSize calledEventSize,
            int panelWidth,
            int panelHeight)
    {
        var genomeSize = organism.genomeSize();
        var chromosomes = organism.chromosomes();

        var cnCallStripeThickness = calledEventSize.strokeSize();
        var cnCallTriangleHalfWidth = calledEventSize.triangleWidthIncrement();

        // Calculate the basic circle and scale

        var cenX = 0.5 * panelWidth;
        var cenY = 0.5 * panelHeight;

        // Thicker CN stripes shrink the circle so that the outer rings still fit in the panel
        double radiusScale = 0.42 - (0.010 * cnCallStripeThickness);
        // At the default 800 x 600 panel with a stripe thickness of 2, the scale is 0.42 - 0.02 =
        // 0.40, so the radius is 240 pixels.
        var radius = radiusScale * Math.min(panelWidth, panelHeight);

        // Calculate the genome-position-to-radian conversion factor

        var totalPos = genomeSize + CHROM_SPACING * chromosomes.length;
        // One full turn covers the genome plus one spacing gap per chromosome, so the gaps add up
        // to the space between the last chromosome and the first.
        double scalePosToRadians = 2.0 * Math.PI / totalPos;

        // Calculate the genome-position offset for each chromosome

        var chromPositionOffsets = new double[chromosomes.length];
        // The offset starts at -0.5 so that base n of the first chromosome maps to n - 0.5, and
        // each base fills one unit centred on an integer point.
        double chromPositionOffset = - 0.5; // Want to center base pairs on integer points
        for (var i = 0; i < chromosomes.length; i++) {
            var chromosome = chromosomes[i];
            // The range is inclusive, so minStart 1 and maxEnd 100 give a length of 100 bases.
            var chromLen = chromosome.maxEnd - chromosome.minStart + 1.0; // inclusive range
            // Each chromosome's offset is the sum of all earlier lengths plus one spacing gap per
            // earlier chromosome.
            chromPositionOffsets[i] = chromPositionOffset;
            chromPositionOffset += (chromLen + CHROM_SPACING);
        }

        // This reserves room for both stripe levels plus a one-pixel gap each, so the labels sit
        // outside the CN rings.
        var halfStripeThicknessSum = 2.0 * (cnCallStripeThickness + 1.0);

        var chromNameLabelOffsetX = 30.0 + halfStripeThicknessSum;
        var chromNameLabelOffsetY = 20.0 + halfStripeThicknessSum;

        return new PlotDim(
                organism,
                cnCallStripeThickness,
                cnCallTriangleHalfWidth,
                cenX,
                cenY,
                radius,
                scalePosToRadians,
                chromPositionOffsets,
                chromNameLabelOffsetX,
                chromNameLabelOffsetY);
    }

    // ==== Convenience: conversions

    /**
     * Converts a clockwise angle measured from the top of the circle, in radians, to the
     * counter-clockwise start angle from 3 o'clock, in degrees, used by Java arcs.
     */
    static double convertToArcStartDegrees(double startAngleRadians) {
        var rawDegrees = SCALE_RADIANS_TO_DEGREES * startAngleRadians;
        // This adds 90 degrees to start at 12 o'clock and negates to turn clockwise into
        // counter-clockwise; % 360 can return a negative value once the angle passes 450 degrees.
        return (450 - rawDegrees) % 360;
    }

    static double convertToArcExtentDegrees(double extentAngleRadians) {
        var rawDegrees = SCALE_RADIANS_TO_DEGREES * extentAngleRadians;
        // The extent is negated because Java arcs sweep counter-clockwise for positive extents,
        // while this plot's angles run clockwise.
        return -rawDegrees;
    }

    // ==== Convenience: "position" to angle

    double angleOfNucLeftEdge(int chromIndex, double nucPos) {
        // The left and right edges sit half a base either side of the centre, matching the -0.5
        // centring in the offsets.
        return scalePosToRadians * (nucPos + chromOffsets[chromIndex] - 0.5d);
    }

    double angleOfNucCenter(int chromIndex, double nucPos) {
        return scalePosToRadians * (nucPos + chromOffsets[chromIndex]);
    }

    double angleOfNucRightEdge(int chromIndex, double nucPos) {
        return scalePosToRadians * (nucPos + chromOffsets[chromIndex] + 0.5d);
    }

    // ==== Convenience: pixel to angle

    double angleOfPix(int x, int y) {
        // Clockwise angle from the top of the circle, in the range 0 to 2 PI
        var pixEast = circleCenterX - x;
        var pixNorth = y - circleCenterY;

        return Math.atan2(pixEast, pixNorth) + Math.PI;
    }

    // ==== Convenience: distance

    double distFromCircleCenter(int pixX, int pixY) {
        var relX = pixX - circleCenterX;
        var relY = pixY - circleCenterY;
        return Math.sqrt((relX * relX) + (relY * relY));
    }


    // ==== Accessors for "internal features"

    double getEndCapIndentAngle() {
        // This is the angle subtended by a 2.5-pixel chord, doubled; asin requires a radius of at
        // least 2.5.
        var fullCircularIndent = 2.0 * Math.asin(2.5 / circleRadius);
        return END_CAP_INDENT_ANGLE_SCALE * fullCircularIndent;
    }

    double getNormalChromInnerSideRadius() {
        return circleRadius - NORMAL_CHROM_HALF_WIDTH;
    }

    double getNormalChromOuterSideRadius() {
        return circleRadius + NORMAL_CHROM_HALF_WIDTH;
    }

    double getStalkChromInnerSideRadius() {
        return circleRadius - STALK_CHROM_HALF_WIDTH;
    }

    double getStalkChromOuterSideRadius() {
        return circleRadius + STALK_CHROM_HALF_WIDTH;
    }

    int getCnCallNStripeLevels() {
        return CN_CALL_N_STRIPE_LEVELS;
    }

    double getCnCallGapChromToStripe() {
        return CN_CALL_GAP_CHROM_TO_STRIPE;
    }

    /**
     * Level 0 is the stripe nearest the chromosome; each further level moves out by one stripe
     * thickness plus a one-pixel gap.
     */
    double getCnCallStripeInnerSideRadius(int cnStripeLevel) {
        return getNormalChromOuterSideRadius() + CN_CALL_GAP_CHROM_TO_STRIPE
                + (cnStripeLevel * (cnCallStripeThickness + CN_CALL_GAP_STRIPE_TO_STRIPE));
    }

    double getCnCallStripeOuterSideRadius(int cnStripeLevel) {
        return getCnCallStripeInnerSideRadius(cnStripeLevel) + cnCallStripeThickness;
    }

    /**
     * Dividing pixels by the radius converts an arc length into radians, so the angle stays the
     * same size on screen at any radius.
     */
    double getCnCallLongVsShortAngle() {
        return CN_CALL_LONG_VS_SHORT_PIXELS / circleRadius;
    }

    double getCnCallTriangleHalfWidthAngle() {
        return cnCallTriangleHalfWidth / circleRadius;
    }

    double getCnCallRectMinHalfWidthAngle() {
        return CN_CALL_RECT_MIN_HALF_WIDTH_PIXELS / circleRadius;
    }

    double getSeqVarDotCenterRadius() {
        // Level 1 is the outermost of the two stripe levels; the dot centre sits one dot radius
        // beyond it, so the dots just touch the stripes.
        var outerEdgeOfCnStripes = getCnCallStripeOuterSideRadius(1);
        return outerEdgeOfCnStripes + getSeqVarDotSizeRadius();
    }

    double getSeqVarDotSizeRadius() {
        return SEQ_VAR_DOT_VS_CN_STRIPE * cnCallStripeThickness;
    }


    Point2D.Double createPointAtCircleCenter() {
        return new Point2D.Double(circleCenterX, circleCenterY);
    }

    Point2D.Double getPointOnCenteredCircle(double radius, double angle) {
        // Use negative y-coordinates to compensate for coordinate system differences between
        // handling Angles and handling pixels. So Angle values work like you expect
        // (hands on a clock), pixels work as expected (increase in value when moving down
        // the graphics panel, etc.)

        var x = circleCenterX + radius * Math.sin(angle);
        // y is subtracted because screen y grows downward; an angle of 0 points to 12 o'clock, and
        // angles increase clockwise.
        var y = circleCenterY - radius * Math.cos(angle);

        return new Point2D.Double(x, y);
    }

    static Point2D.Double calcMidPoint(Point2D.Double point1, Point2D.Double point2) {
        return new Point2D.Double(0.5d * (point1.x + point2.x), 0.5d * (point1.y + point2.y));
    }


    // ==== Centromere fudges

    double getCentromereStartOffsetNorm() {
        return CENTROMERE_START_OFFSET_NORM;
    }

    double getCentromereStartOffsetAcro() {
        return CENTROMERE_START_OFFSET_ACRO;
    }

    double getCentromereEndOffset() {
        return CENTROMERE_END_OFFSET;
    }

    double getCentromereLimitPad() {
        return CENTROMERE_LIMIT_PAD;
    }


    // ==== Constructors

    public PlotDim(
            OrganismInfo organism,
            double cnCallStripeThickness,
            double cnCallTriangleHalfWidth,
            double circleCenterX,
            double circleCenterY,
            double circleRadius,
            double scalePosToRadians,
            double[] chromOffsets,
            double chromNameLabelOffsetX,
            double chromNameLabelOffsetY)
    {
        this.organism = organism;
        this.cnCallStripeThickness = cnCallStripeThickness;
        this.cnCallTriangleHalfWidth = cnCallTriangleHalfWidth;
        this.circleCenterX = circleCenterX;
        this.circleCenterY = circleCenterY;
        this.circleRadius = circleRadius;
        this.scalePosToRadians = scalePosToRadians;
        this.chromOffsets = chromOffsets;
        this.chromNameLabelOffsetX = chromNameLabelOffsetX;
        this.chromNameLabelOffsetY = chromNameLabelOffsetY;
    }


    // ==== Getters

    public OrganismInfo getOrganism() {
        return organism;
    }

    public double getCircleCenterX() {
        return circleCenterX;
    }

    public double getCircleCenterY() {
        return circleCenterY;
    }

    public double getCircleRadius() {
        return circleRadius;
    }

    public double getChromNameLabelOffsetX() {
        return chromNameLabelOffsetX;
    }

    public double getChromNameLabelOffsetY() {
        return chromNameLabelOffsetY;
    }
}
