/*
 * Draws one chromosome as an ideogram and supplies colour maps for zygosity calls, copy-number
 * calls and band stains. paint clips to a rounded rectangle spanning the chromosome's full range,
 * then fills each band in the update region with a gradient that peaks toward one edge. It then
 * restores the clip and draws the outline. viewRect turns inclusive genome coordinates into view
 * rectangles, and boundingBox uses the same inclusive length. paint saves the antialiasing hint
 * and the clip, and restores both before it returns.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.ui.continuous.ViewElementAdapter;
import legacy.bd.util.Fun;

/**
 * The ideogram of a chromosome: its cytobands coloured by stain, with a specular highlight along
 * the chromosome's length. Positions run along x (horizontal) or y, and the chromosome's width is
 * 0 to 1 on the other axis.
 */
public class ChromosomeVisualElement extends ViewElementAdapter<Object> {

    /** Zygosity call colours: 0 missing, 3 allelic imbalance, 1 and the UPD values 4 to 7 homozygous. */
    public static final Fun<Integer, Color> ALLELE_COLORS = v -> {
        switch (v) {
            case 0: return UIConstants.MISSING_COLOR;
            case 3: return UIConstants.ALLELE_IMBALANCE_COLOR;
            // The parent-of-origin values 4 to 7 share the homozygous colour, matching the values
            // ProfileAggregate counts as absence of heterozygosity.
            case 1: case 4: case 5: case 6: case 7: return UIConstants.HOMOZYGOUS_COLOR;
            default: return UIConstants.NAN_COLOR;
        }
    };

    /** Copy-number call colours: amplification, gain, loss and homozygous loss. */
    public static final Fun<Integer, Color> CN_COLORS = v -> {
        // The shared settings are read on every call, so colour changes made to that instance show
        // at the next paint.
        ColorViewSettings c = ColorViewSettings.getInstance();
        if (v >= 2) return c.highUp;
        if (v == 1) return c.up;
        if (v == -1) return c.down;
        if (v <= -2) return c.highDown;
        // Only 0 reaches here, since every other integer matches one of the branches above.
        return UIConstants.NAN_COLOR;
    };

    protected final ChromosomeInfo info;
    protected final boolean horizontal;

    public ChromosomeVisualElement(ChromosomeInfo info, boolean horizontal) {
        this.info = info;
        this.horizontal = horizontal;
    }

    /** The colour of a cytoband stain type (one of the ChromosomeInfo.Band TYPE_ constants). */
    public static Color bandColor(int bandType) {
        switch (bandType) {
            case ChromosomeInfo.Band.TYPE_GPOS25: return new Color(192, 192, 192);
            case ChromosomeInfo.Band.TYPE_GPOS50: return new Color(141, 141, 141);
            case ChromosomeInfo.Band.TYPE_GPOS75: return new Color(90, 90, 90);
            case ChromosomeInfo.Band.TYPE_GPOS100: return new Color(30, 30, 30);
            case ChromosomeInfo.Band.TYPE_ACEN: return new Color(200, 60, 60);
            case ChromosomeInfo.Band.TYPE_GVAR: return new Color(160, 180, 220);
            case ChromosomeInfo.Band.TYPE_STALK: return new Color(110, 110, 150);
            default: return Color.WHITE;
        }
    }

    /** The highlight of a colour: halfway to white. */
    public static Color getSpecular(Color c) {
        // Integer halving per channel, with alpha kept; for example (200, 60, 60) becomes (227,
        // 157, 157).
        return new Color((c.getRed() + 255) / 2, (c.getGreen() + 255) / 2, (c.getBlue() + 255) / 2, c.getAlpha());
    }

    public ChromosomeInfo info() {
        return info;
    }

    @Override
    public Rectangle2D boundingBox() {
        // Ends are inclusive, so a chromosome from 1 to 100 has length 100.
        double len = info.maxEnd - info.minStart + 1;
        return horizontal ? new Rectangle2D.Double(info.minStart, 0, len, 1)
                : new Rectangle2D.Double(0, info.minStart, 1, len);
    }

    /** The view rectangle of the chromosome stretch from start to end (inclusive). */
    protected Rectangle2D viewRect(AffineTransform global2view, double start, double end) {
        Point2D p1 = global2view.transform(horizontal ? new Point2D.Double(start, 0) : new Point2D.Double(0, start), null);
        // end + 1 makes the rectangle cover the last inclusive position, so a band from 10 to 10
        // is one unit wide, consistent with boundingBox.
        Point2D p2 = global2view.transform(horizontal ? new Point2D.Double(end + 1, 1) : new Point2D.Double(1, end + 1), null);
        Rectangle2D r = new Rectangle2D.Double();
        // The diagonal sets the frame whichever corner the transform places first, so a flipped
        // axis still gives a non-negative width and height.
        r.setFrameFromDiagonal(p1, p2);
        return r;
    }

    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        Object prevAa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Rectangle2D whole = viewRect(global2view, info.minStart, info.maxEnd);
        // Using the narrower side as the corner arc rounds the chromosome's ends fully.
        double round = Math.min(whole.getWidth(), whole.getHeight());
        Shape outline = new RoundRectangle2D.Double(whole.getX(), whole.getY(), whole.getWidth(), whole.getHeight(),
                round, round);
        Shape prevClip = g.getClip();
        // Band rectangles are square; clipping to the outline gives the first and last bands
        // rounded ends.
        g.clip(outline);
        for (ChromosomeInfo.Band band : info.bands) {
            Rectangle2D r = viewRect(global2view, band.start, band.end);
            // Bands that do not meet the update region are not filled.
            if (!r.intersects(updateRegion)) {
                continue;
            }
            Color c = bandColor(band.type);
            Color s = getSpecular(c);
            // the highlight runs along the chromosome, across its width
            float a1 = (float) (horizontal ? r.getMinY() : r.getMinX());
            float a2 = (float) (horizontal ? r.getMaxY() : r.getMaxX());
            // Under one pixel across, a solid colour is used; a zero span would give
            // LinearGradientPaint equal end points, which it rejects.
            if (a2 - a1 < 1) {
                g.setColor(c);
            } else {
                // The stops 0, 0.35 and 1 put the highlight at 35% of the width from the minimum
                // edge, fading back to the band colour at both sides.
                g.setPaint(horizontal
                        ? new LinearGradientPaint(0, a1, 0, a2, new float[]{0f, 0.35f, 1f}, new Color[]{c, s, c})
                        : new LinearGradientPaint(a1, 0, a2, 0, new float[]{0f, 0.35f, 1f}, new Color[]{c, s, c}));
            }
            g.fill(r);
        }
        g.setClip(prevClip);
        // The outline is drawn after the clip is restored, so its stroke is not cut in half by its
        // own clip.
        g.setColor(Color.DARK_GRAY);
        g.draw(outline);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, prevAa);
    }
}
