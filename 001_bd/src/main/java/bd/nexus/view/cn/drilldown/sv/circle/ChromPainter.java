package bd.nexus.view.cn.drilldown.sv.circle;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.tracks.CallIndexCache;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.util.function.Function;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.ui.ChromosomeVisualElement;

/**
 * Code to paint the graphical elements associated with one chromosome in the
 * Circos circles.  This includes both the interior of the chromosome and the
 * chromosome outlines.  The chromosome interior consists of chromosome area
 * shading (chromosome bands and SNP calls), sequence variant calls and CN calls.
 */
class ChromPainter {
    /** Line width for Circos chromosome outline in points */
    private static final float CHROM_OUTLINE_LINE_WIDTH = 0.5f;

    /** Alpha (transparency) for SNP call shading over chromosome bands */
    private static final float SNP_CALL_SHADING_ALPHA = 0.6f;

    //
    // Application plot data models
    //

    private final int chromIndex;
    private final ChromosomeInfo chromosome;
    private final CallIndexCache callIndexCache;
    /**
     * The painter keeps the list indices of the calls, since callIndexCache filters by chromosome
     * index and call index.
     */
    private final ValuedRegionList<Integer> chromCnCalls;
    private final ValuedRegionList<Integer> chromSnpCalls;
    private final ValuedRegionList<Integer> chromSeqVarCalls;
    private final Function<Integer, Color> seqVarColorFromType;

    //
    // Stuff used heavily in drawing -- stored as fields for easy reuse
    //

    private final PlotDim plotDim;
    private final ChromArcs chromArcs;
    private final RadialPaints radialPaints;
    private final double chromMinAngle;
    private final double chromMaxAngle;

    ChromPainter(int chromIndex, ChromosomeInfo chromosome, CallIndexCache callIndexCache, ValuedRegionList<Integer> chromCnCalls, ValuedRegionList<Integer> chromSnpCalls, ValuedRegionList<Integer> chromSeqVarCalls, Function<Integer, Color> seqVarColorFromType, PlotDim plotDim, ChromArcs chromArcs, RadialPaints radialPaints) {
        // Store application plot models for this chromosome
        this.chromIndex = chromIndex;
        this.chromosome = chromosome;
        this.callIndexCache = callIndexCache;

        // Store the CN, SNP, and sequence variant calls for this chromosome
        this.chromCnCalls = chromCnCalls;
        this.chromSnpCalls = chromSnpCalls;
        this.chromSeqVarCalls = chromSeqVarCalls;
        this.seqVarColorFromType = seqVarColorFromType;

        // Store common graphics information
        this.plotDim = plotDim;
        this.chromArcs = chromArcs;
        this.radialPaints = radialPaints;

        // Get chromosome start and end angles
        this.chromMinAngle = plotDim.angleOfNucLeftEdge(chromIndex, chromosome.minStart);
        this.chromMaxAngle = plotDim.angleOfNucRightEdge(chromIndex, chromosome.maxEnd);
    }

    /**
     * Paint the chromosome -- including the highlight glow if the chromosome
     * is highlighted.
     */
    Path2D.Double paint(Graphics2D g2, boolean isHighlighted) {
        // Create complete chromosome outline for the chromosome
        ChromOutlineCreator outlineCreator = new ChromOutlineCreator(plotDim, chromArcs, chromIndex, chromosome);
        // The same path serves as glow outline, clip, drawn border and return value, so it must
        // not be modified after it is built.
        Path2D.Double chromFullOutline  = outlineCreator.createOutlinePath();

        // Draw sequence variant calls first, beneath the chromosome
        drawChromSeqVarEvents(g2);

        // Highlight outline if requested
        if (isHighlighted) {
            drawHighlightGlow(g2, chromFullOutline);
        }

        // Draw chromosome bands and SNP shading
        drawChromInterior(g2, chromFullOutline);

        // Draw the chromosome outline before drawing CN calls
        drawChromFullOutline(g2, chromFullOutline);

        // Draw CN call stripes
        drawChromCnEvents(g2);

        // Write the name of the chromosome
        drawChromNames(g2);

        // Return path for this chromosome
        return chromFullOutline;
    }

    /** Draw entity glow for mouse-over highlighting */
    private void drawHighlightGlow(Graphics2D g2, Path2D.Double chromFullOutline) {
        // Save current Swing stroke so it can be restored
        Stroke prevStroke = g2.getStroke();

        // Draw slightly larger outline path in lighter color with a wider stroke width
        g2.setStroke(HighlightManager.HIGHLIGHT_STROKE_WIDE);
        // The stroke is restored at the end but the color is left at white; later steps set their
        // own color or paint.
        g2.setColor(HighlightManager.HIGHLIGHT_COLOR_WIDE);
        g2.draw(chromFullOutline);

        // Draw same outline again with smaller width in darker color to outline the
        // highlighted chromosome -- drawing over the parts in the lighter color.
        g2.setStroke(HighlightManager.HIGHLIGHT_STROKE_NARROW);
        g2.setColor(HighlightManager.HIGHLIGHT_COLOR_NARROW);
        g2.draw(chromFullOutline);

        // Erase center of chromosome using white color
        g2.setColor(Color.WHITE);
        // The white fill covers the inner half of both glow strokes, leaving only the part outside
        // the outline visible.
        g2.fill(chromFullOutline);

        // Restore Swing stroke
        g2.setStroke(prevStroke);
    }

    /** Draw the interior of the chromosome, including bands and SNP calls */
    private void drawChromInterior(Graphics2D g2, Path2D.Double chromFullOutline) {
        // Limit chromosome drawing to the interior of the outline
        Shape previousClip = g2.getClip();
        // The clip is required because the pie slices reach the circle center; without it, bands
        // would fill the whole wedge.
        g2.setClip(chromFullOutline);

        // Add interior features in outline clip.  Paint bands by dashing along Circos-style pie slice.
        drawChromBands(g2);

        // Draw SNP markers over chromosome shading as a series of pie slices
        drawSnpCalls(g2);

        // Restore previous clip
        g2.setClip(previousClip);
    }

    /**
     * Draw bands along chromosome by dashing it with Swing Arc2D.Double
     * pie slice and setting the Swing RadialGradientPaint for each band.
     */
    private void drawChromBands(Graphics2D g2) {
        // Get chromosome pie slice to dash the bands
        Arc2D.Double bandPieSlice = chromArcs.getNormalPieSlice();

        // Write a slice of shading radiating from the center for each chromosome band,
        // using the radial paint for the band type
        for (ChromosomeInfo.Band band : chromosome.bands) {
            RadialGradientPaint paint = radialPaints.getBandRadialPaint(band.type);
            g2.setPaint(paint);

            double bandStartAngle = plotDim.angleOfNucLeftEdge(chromIndex, band.start);
            double bandEndAngle = plotDim.angleOfNucRightEdge(chromIndex, band.end);
            // The shared pie slice keeps the extent from the last band or SNP call, so start and
            // extent are both reset each time.
            bandPieSlice.start = PlotDim.convertToArcStartDegrees(bandStartAngle);
            bandPieSlice.extent = PlotDim.convertToArcExtentDegrees(bandEndAngle - bandStartAngle);
            g2.fill(bandPieSlice);
        }
    }

    /**
     * Draw SNP markers over chromosome bands using color opacity to show the SNP call
     * color over the band.
     */
    private void drawSnpCalls(Graphics2D g2) {
        // Blend the SNP call color over the band color; the original composite
        // is restored at the end of this method
        Composite prevComposite = g2.getComposite();
        // SRC_OVER with alpha 0.6 lets 40% of the band color show through each SNP call.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, SNP_CALL_SHADING_ALPHA));

        // Create a drawing path for the SNP call as a partial Circos-style pie slice
        Arc2D.Double snpCallPieSlice = chromArcs.getNormalPieSlice();
        for (int snpCallIndex = 0; snpCallIndex < chromSnpCalls.size(); ++snpCallIndex) {
            // Skip SNP call if the call filter excludes it
            if (callIndexCache.includeCall(CallDetails.CallType.SNP, chromIndex, snpCallIndex)) {
                // Paint SNP call over band using Circos-style pie slice
                ValuedRegion<Integer> snpCall = chromSnpCalls.get(snpCallIndex);
                RadialGradientPaint paint = radialPaints.getSnpCallRadialPaint(snpCall.getValue());
                g2.setPaint(paint);

                double snpCallStartAngle = plotDim.angleOfNucLeftEdge(chromIndex, snpCall.start());
                double snpCallEndAngle = plotDim.angleOfNucRightEdge(chromIndex, snpCall.end());
                double snpCallExtentAngle = snpCallEndAngle - snpCallStartAngle;
                // Uses the same shared arc as drawChromBands; it is safe to overwrite because the
                // bands are already filled.
                snpCallPieSlice.start = PlotDim.convertToArcStartDegrees(snpCallStartAngle);
                snpCallPieSlice.extent = PlotDim.convertToArcExtentDegrees(snpCallExtentAngle);
                g2.fill(snpCallPieSlice);
            }
        }

        // Restore composite to how it was before this method was called
        g2.setComposite(prevComposite);
    }

    /** Draw outline of whole chromosome on top of interior, bands, and SNP calls */
    private void drawChromFullOutline(Graphics2D g2, Path2D.Double chromFullOutline) {
        // Save stroke so it can later be restored
        Stroke prevStroke = g2.getStroke();

        // Draw outline on top of interior, bands, and SNP calls
        g2.setStroke(new BasicStroke(CHROM_OUTLINE_LINE_WIDTH));
        g2.setColor(Color.DARK_GRAY);
        g2.draw(chromFullOutline);
        g2.setStroke(prevStroke);
    }

    /**
     * Draw the sequence variant calls at their midpoints using the color for
     * each call's type.
     */
    private void drawChromSeqVarEvents(Graphics2D g2) {
        // Save stroke so it can later be restored
        Stroke prevStroke = g2.getStroke();
        g2.setStroke(new BasicStroke(CHROM_OUTLINE_LINE_WIDTH));

        // Draw the sequence variant calls on this chromosome
        SeqVarPainter seqVarPainter = new SeqVarPainter(chromIndex, chromosome.minStart, chromosome.maxEnd, plotDim);
        for (int callIndex = 0; callIndex < chromSeqVarCalls.size(); ++callIndex) {
            if (callIndexCache.includeCall(CallDetails.CallType.SEQVAR, chromIndex, callIndex)) {
                // Paint the call using the color for its type
                ValuedRegion<Integer> seqVarCall = chromSeqVarCalls.get(callIndex);
                g2.setColor(seqVarColorFromType.apply(seqVarCall.getValue()));
                // Only the call midpoint is passed, so each sequence variant is marked at a single
                // position regardless of its length.
                seqVarPainter.paint(g2, seqVarCall.getRegion().midpoint());
            }
        }

        // Restore stroke to like it was before this method was called
        g2.setStroke(prevStroke);
    }

    /**
     * Draw filled areas for each included CN call in the CN call color.
     */
    private void drawChromCnEvents(Graphics2D g2) {
        CnCallPathCreator cnCallPathCreator = new CnCallPathCreator(plotDim, chromArcs, chromIndex);
        for (int callIndex = 0; callIndex < chromCnCalls.size(); ++callIndex) {
            if (callIndexCache.includeCall(CallDetails.CallType.CN, chromIndex, callIndex)) {
                // Paint the paths of the CN call
                ValuedRegion<Integer> cnCall = chromCnCalls.get(callIndex);
                g2.setColor(ChromosomeVisualElement.CN_COLORS.eval(cnCall.getValue()));
                // One call can give several paths, each filled in the same CN color.
                for (Path2D callPath : cnCallPathCreator.createPaths(cnCall.getValue(), cnCall.start(), cnCall.end())) {
                    g2.fill(callPath);
                }
            }
        }
    }

    /** Draws the name of the chromosome centered outside the middle of the chromosome */
    private void drawChromNames(Graphics2D g2) {
        double labelRadiusX = plotDim.getCircleRadius() + plotDim.getChromNameLabelOffsetX();
        double labelRadiusY = plotDim.getCircleRadius() + plotDim.getChromNameLabelOffsetY();
        double labelAngle = 0.5 * (chromMinAngle + chromMaxAngle);
        // Angle 0 is at the top and increases clockwise, so x uses sine and y subtracts cosine;
        // for example, an angle of PI/2 puts the label to the right of center.
        double labelCenX = plotDim.getCircleCenterX() + labelRadiusX * Math.sin(labelAngle);
        double labelCenY = plotDim.getCircleCenterY() - labelRadiusY * Math.cos(labelAngle);

        FontMetrics fontMetrics = g2.getFontMetrics();
        double labelWidth = fontMetrics.stringWidth(chromosome.name);
        float labelX = (float) (labelCenX - 0.5 * labelWidth);
        // Shifting down by 0.3 of the font height roughly centers the baseline text vertically on
        // the label point.
        float labelY = (float) (labelCenY + 0.3 * fontMetrics.getHeight());
        g2.setColor(Color.BLACK);
        g2.drawString(chromosome.name, labelX, labelY);
    }
}
