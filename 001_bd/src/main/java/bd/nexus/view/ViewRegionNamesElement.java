/*
 * Labels each region between consecutive boundaries in xBounds with a name, centred horizontally
 * on the region's visible part and vertically on yCen. The full name is used when it fits the
 * visible width, otherwise the short name; a region where neither fits gets no label.
 */
package bd.nexus.view;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import legacy.bd.ui.continuous.ViewElementAdapter;

class ViewRegionNamesElement extends ViewElementAdapter<Void> {
    private static final Color FOREGROUND_COLOR = Color.BLACK;

    /**
     * Region boundaries in genome coordinates; region i spans xBounds[i] to xBounds[i+1], so there
     * is one fewer region than entries, and both name arrays are indexed by region.
     */
    private final double[] xBounds;
    private final double yCen;
    private final String[] shortNames;
    private final String[] fullNames;

    ViewRegionNamesElement(double[] xBounds, double yCen, String[] shortNames, String[] fullNames) {
        this.xBounds = xBounds;
        this.yCen = yCen;
        this.shortNames = shortNames;
        this.fullNames = fullNames;
    }

    public void paint(Graphics2D g,
                      AffineTransform global2view,
                      Rectangle viewRegion,
                      Rectangle updateRegion) {
        g.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        FontMetrics fm = g.getFontMetrics();
        g.setColor(FOREGROUND_COLOR);

        double sx = global2view.getScaleX();
        double tx = global2view.getTranslateX();
        double viewRegionMinX = viewRegion.getMinX();
        double viewRegionMaxX = viewRegion.getMaxX();
        double updateRegionMinX = updateRegion.getMinX();
        double updateRegionMaxX = updateRegion.getMaxX();

        // we assume here that genomic scale (10^9) will ensure that 0.5 shift won't affect text placement
        for (int i = 0; i < xBounds.length - 1; i++) {
            // Region edges converted to view pixels using only the transform's x scale and
            // translation.
            double xMin = sx * (xBounds[i] + 0.5) + tx;
            double xMax = sx * (xBounds[i+1] + 0.5) + tx;
            // Regions that don't overlap the area being repainted are skipped.
            if (xMin < updateRegionMaxX && xMax > updateRegionMinX) {
                // Clipping to the view region centres the label on the visible part: a region
                // spanning -200 to 100 in a view 0 to 800 wide centres its name at 50 within 100
                // pixels.
                xMin = Math.max(xMin, viewRegionMinX);
                xMax = Math.min(xMax, viewRegionMaxX);
                double xDif = xMax - xMin;
                String name = fullNames[i];
                Rectangle2D nameBounds = fm.getStringBounds(name, g);
                double nameWidth = nameBounds.getWidth();
                if (nameWidth>xDif)
                {
                    name = shortNames[i];
                    nameBounds = fm.getStringBounds(name, g);
                    nameWidth =nameBounds.getWidth();
                }

                // Checked again because the short name may be too wide as well, in which case the
                // region stays unlabelled.
                if (nameWidth<=xDif)
                {
                    double xCen = (xMin + xMax) / 2;
                    double nameX = nameBounds.getX();
                    double nameY = nameBounds.getY();
                    double nameHeight = nameBounds.getHeight();
                    double x = xCen - nameWidth / 2 - nameX;
                    // Subtracting the bounds' y offset, which is negative above the baseline,
                    // turns the box's top into a baseline so that the text box centres on yCen.
                    double y = yCen - nameHeight / 2 - nameY;
                    g.drawString(name, (float) x, (float) y);
                }
            }
        }
    }
}
