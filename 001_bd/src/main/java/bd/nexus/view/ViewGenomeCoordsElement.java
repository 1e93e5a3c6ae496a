/*
 * Draws a genomic coordinate ruler: tick marks rise from the bottom edge of the view region, and
 * each is labelled with its position inside its chromosome. shouldBeShown stores whether the view
 * scale is large enough, and paint reads that stored flag, so shouldBeShown must be called first;
 * the flag starts false. ViewLocationPanel makes that call on every view change. During paint, the
 * first entry of SPACINGS whose ticks sit far enough apart for their labels sets the stride. The
 * chromosomes overlapping the visible genome range are then walked, and ticks are placed at
 * multiples of that stride.
 */
package bd.nexus.view;

import bd.uiutil.DefaultFont;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.ui.continuous.View;
import legacy.bd.ui.continuous.ViewElementAdapter;

public class ViewGenomeCoordsElement extends ViewElementAdapter<Void> {
    /**
     * Threshold on the view's horizontal scale; below it shouldBeShown reports false and the ruler
     * is not painted.
     */
    private static final double MIN_SCALE_X = 1e-6;
    private static final Color FOREGROUND_COLOR = Color.BLACK;
    private static final Font FONT = new DefaultFont(Font.PLAIN, 10);
    private static final double TICK_LENGTH = 5;

    private final ChromosomeInfo[] chromosomes;
    /**
     * Genome-wide boundaries of the chromosomes: entry i is where chromosome i begins and entry
     * i+1 where the next one begins.
     */
    private final double[] chromOffsets;
    private final int minPanelHeight;
    /**
     * Fraction of the view region's height, from top (0) to bottom (1), at which labels are
     * centred; 7/9 on a 45-pixel panel puts them 35 pixels below the top.
     */
    private final double textCenterY;
    /**
     * Result of the last shouldBeShown call, which paint relies on instead of checking the view
     * itself.
     */
    private boolean shouldBeShown;

    ViewGenomeCoordsElement(ChromosomeInfo[] chromosomes, double[] chromOffsets,
                            int minPanelHeight,
                            double textCenterY) {
        this.chromosomes = chromosomes;
        this.chromOffsets = chromOffsets;
        this.minPanelHeight = minPanelHeight;
        this.textCenterY = textCenterY;
        shouldBeShown = false;
    }

    public boolean shouldBeShown(View view) {
        if (view.getScaleX() >= MIN_SCALE_X) {
            shouldBeShown = true;
            return true;
        } else {
            shouldBeShown = false;
            return false;
        }
    }

    public void paint(Graphics2D g,
                      AffineTransform global2view,
                      Rectangle viewRegion,
                      Rectangle updateRegion) {

        // ViewLocationPanel passes its 25-pixel partial height here, so the ruler is drawn only
        // once the panel has grown beyond that.
        if (viewRegion.height <= minPanelHeight) {
            return;
        }

        if (!shouldBeShown) {
            return;
        }

        g.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        g.setColor(FOREGROUND_COLOR);
        g.setFont(FONT);

        AffineTransform view2global;
        try {
            // The inverse maps view pixels back to genome coordinates. Only the x scale and
            // translation of either transform are used, so x is treated as a plain
            // scale-and-shift.
            view2global = global2view.createInverse();
        } catch (NoninvertibleTransformException e) {
            throw new IllegalArgumentException(e);
        }

        double g2vScale = global2view.getScaleX();
        double g2vTranslate = global2view.getTranslateX();
        double v2gScale = view2global.getScaleX();
        double v2gTranslate = view2global.getTranslateX();

        // SPACINGS runs from finest to coarsest stride, so the first fit is the densest ruler
        // whose labels don't crowd each other; if even the 100 Mb stride fails, spacing stays null
        // and nothing is drawn.
        Spacing spacing = null;
        for (Spacing possibleSpacing: SPACINGS) {
            if (possibleSpacing.fits(g, g2vScale)) {
                spacing = possibleSpacing;
                break;
            }
        }

        if (spacing != null) {
            double pixelCenY = viewRegion.getMinY() * (1 - textCenterY) + viewRegion.getMaxY() * textCenterY;

            double pixelMaxY = viewRegion.getMaxY();

            double genomeStart = viewRegion.getMinX() * v2gScale + v2gTranslate;
            double genomeEnd = viewRegion.getMaxX() * v2gScale + v2gTranslate;

            // Leaves firstChrom at the last chromosome whose start is below genomeStart, or at 0.
            // Example: offsets {0, 100, 250, 400} with genomeStart 120 advance the index to 2,
            // where 250 is not below 120, and the decrement gives chromosome 1, which contains
            // 120.
            int firstChrom = 1;
            while (firstChrom < chromOffsets.length && chromOffsets[firstChrom] < genomeStart) {
                firstChrom++;
            }
            firstChrom--;

            // Walks back from the last chromosome to the last one starting at or before genomeEnd;
            // with the offsets above and genomeEnd 300 it stops at 2.
            int lastChrom = chromOffsets.length - 2;
            while (lastChrom > 0 && chromOffsets[lastChrom] > genomeEnd) {
                lastChrom--;
            }

            for (int chromIndex = firstChrom; chromIndex <= lastChrom; chromIndex++) {
                ChromosomeInfo chromosome = chromosomes[chromIndex];
                // Visible range in chromosome-local bases; it is negative or beyond the
                // chromosome's size for chromosomes only partly in view.
                int chromStart = (int) Math.round(genomeStart - chromOffsets[chromIndex]);
                int chromEnd = (int) Math.round(genomeEnd - chromOffsets[chromIndex]);

                // The first tick is the largest stride multiple not above chromStart, or the
                // stride itself when the chromosome starts in view, so no tick is placed at
                // position 0. Example: stride 1000 and chromStart 2345 give 2000.
                int start = (chromStart > spacing.stride) ? (chromStart - chromStart % spacing.stride) : spacing.stride;
                // Capping at the chromosome size keeps ticks out of the next chromosome's span.
                int end = Math.min(chromEnd, chromosome.size);
                for (int position = start; position <= end; position += spacing.stride) {
                    double cenX = g2vScale * (chromOffsets[chromIndex] + position) + g2vTranslate;
                    g.draw(new Line2D.Double(cenX, pixelMaxY - TICK_LENGTH, cenX, pixelMaxY));

                    String label = spacing.format(position);
                    FontMetrics fm = g.getFontMetrics();
                    Rectangle2D msgBounds = fm.getStringBounds(label, g);
                    double labelX = msgBounds.getX();
                    double labelY = msgBounds.getY();
                    double labelWidth = msgBounds.getWidth();
                    double labelHeight = msgBounds.getHeight();
                    // Subtracting the bounds' x offset centres the label's visual box, not its
                    // drawing origin, on the tick.
                    double x = cenX - labelWidth / 2 - labelX;
                    double y = pixelCenY - labelHeight / 2 - labelY / 2;
                    g.drawString(label, (float)x, (float)y);
                }
            }
        }
    }

    private static class Spacing {
        private final int stride;
        private final int divisor;
        private final String suffix;
        private final DecimalFormat formatter;
        private final String example;

        /**
         * divisor and formatter must be assigned before format(example) runs below, because format
         * reads both.
         */
        private Spacing(int stride, int divisor, String suffix, String formatString, int example) {
            this.stride = stride;
            this.divisor = divisor;
            this.suffix = suffix;
            this.formatter = new DecimalFormat(formatString);
            this.example = format(example);
        }

        String format(int position) {
            // Integer division truncates, but every stride is a multiple of its divisor, so tick
            // 2000 with divisor 1000 prints exactly as 2Kb.
            return formatter.format(position / divisor) + suffix;
        }

        boolean fits(Graphics2D g, double g2vScale) {
            FontMetrics fm = g.getFontMetrics();
            Rectangle2D exampleBounds = fm.getStringBounds(example, g);
            double exampleWidth = exampleBounds.getWidth();
            // Ticks need 1.5 times the width of the sample label, which is 250,000,000 formatted
            // in this spacing's units. Example: if that label is 40 pixels wide, 60 are needed; at
            // 0.05 pixels per base a 1000 stride gives 50 and fails, while 2000 gives 100 and
            // fits.
            double requiredSpacing = 1.5 * exampleWidth;
            double actualSpacing = g2vScale * stride;

            return actualSpacing >= requiredSpacing;
        }
    }

    /**
     * Strides follow a 1-2-5 sequence per decade, with units switching at 1 Kb and 1 Mb; paint
     * depends on the finest-to-coarsest order when it takes the first fit.
     */
    private static final Spacing[] SPACINGS = {
        new Spacing(1, 1, "", "#,###", 250000000),
        new Spacing(2, 1, "", "#,###", 250000000),
        new Spacing(5, 1, "", "#,###", 250000000),
        new Spacing(10, 1, "", "#,###", 250000000),
        new Spacing(20, 1, "", "#,###", 250000000),
        new Spacing(50, 1, "", "#,###", 250000000),
        new Spacing(100, 1, "", "#,###", 250000000),
        new Spacing(200, 1, "", "#,###", 250000000),
        new Spacing(500, 1, "", "#,###", 250000000),
        new Spacing(1000, 1000, "Kb", "#,###", 250000000),
        new Spacing(2000, 1000, "Kb", "#,###", 250000000),
        new Spacing(5000, 1000, "Kb", "#,###", 250000000),
        new Spacing(10000, 1000, "Kb", "#,###", 250000000),
        new Spacing(20000, 1000, "Kb", "#,###", 250000000),
        new Spacing(50000, 1000, "Kb", "#,###", 250000000),
        new Spacing(100000, 1000, "Kb", "#,###", 250000000),
        new Spacing(200000, 1000, "Kb", "#,###", 250000000),
        new Spacing(500000, 1000, "Kb", "#,###", 250000000),
        new Spacing(1000000, 1000000, "Mb", "#,###", 250000000),
        new Spacing(2000000, 1000000, "Mb", "#,###", 250000000),
        new Spacing(5000000, 1000000, "Mb", "#,###", 250000000),
        new Spacing(10000000, 1000000, "Mb", "#,###", 250000000),
        new Spacing(20000000, 1000000, "Mb", "#,###", 250000000),
        new Spacing(50000000, 1000000, "Mb", "#,###", 250000000),
        new Spacing(100000000, 1000000, "Mb", "#,###", 250000000)
    };
}
