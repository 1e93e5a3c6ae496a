package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.ui.ChromosomeVisualElement;

/**
 * A chromosome ideogram with the sample's calls drawn as stripes beside it: copy-number calls on
 * one side (right, or below when horizontal), zygosity calls on the other, sequence-variant calls
 * one stripe further out past the copy-number ones. Stripes are {@link #getCallSpacing()} pixels
 * from the chromosome; calls too short to see are drawn as small wedges.
 */
public class CalledChromosomeElement extends ChromosomeVisualElement {

    /**
     * Call type indices, used as the callType of Preferences colours, includeEvent and paintCalls.
     */
    static final int CN = 0;
    static final int SNP = 1;
    static final int SEQVAR = 2;

    /** How thick the call stripes are drawn. */
    public enum CalledEventSize {
        SMALL("Small", 2, 1),
        MEDIUM("Medium", 3, 2),
        LARGE("Large", 5, 3);

        private final String label;
        private final double strokeSize;
        private final double triangleWidthIncrement;

        CalledEventSize(String label, double strokeSize, double triangleWidthIncrement) {
            this.label = label;
            this.strokeSize = strokeSize;
            this.triangleWidthIncrement = triangleWidthIncrement;
        }

        /** The stripe thickness in pixels. */
        public double strokeSize() {
            return strokeSize;
        }

        /** How far, in pixels, the wedge of a call too short to see widens beyond the call. */
        public double triangleWidthIncrement() {
            return triangleWidthIncrement;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public static final CalledEventSize DEFAULT_EVENT_SIZE = CalledEventSize.MEDIUM;

    /** The event size saved under name, or the default when name is null or unknown. */
    public static CalledEventSize valueOfSavedPreference(String name) {
        if (name != null) {
            for (CalledEventSize s : CalledEventSize.values()) {
                if (s.name().equals(name)) {
                    return s;
                }
            }
        }
        return DEFAULT_EVENT_SIZE;
    }

    /** How calls are drawn: stripe size and colour per call type and value. Shared by the chromosome elements of a view. */
    public static class Preferences {

        private CalledEventSize eventSize = DEFAULT_EVENT_SIZE;
        private final Map<Integer, Map<Integer, Color>> callColors = new HashMap<>();

        public CalledEventSize getEventSize() {
            return eventSize;
        }

        public void setEventSize(CalledEventSize eventSize) {
            this.eventSize = eventSize;
        }

        /** Sets the colour of calls of a type (0 copy number, 1 zygosity, 2 sequence variant) and value. */
        public void setCallColor(int callType, int callValue, Color color) {
            // Colours are keyed by type, then value; a later call for the same pair replaces the
            // earlier colour.
            callColors.computeIfAbsent(callType, t -> new HashMap<>()).put(callValue, color);
        }

        /** The colour set for the call type and value, else the standard call colours. */
        public Color getCallColor(int callType, int callValue) {
            Map<Integer, Color> forType = callColors.get(callType);
            Color c = forType == null ? null : forType.get(callValue);
            if (c != null) {
                return c;
            }
            if (callType == CN) {
                return CN_COLORS.eval(callValue);
            }
            if (callType == SNP) {
                return ALLELE_COLORS.eval(callValue);
            }
            // Sequence-variant calls, and any type other than 0 or 1, fall back to gray unless a
            // colour was set.
            return Color.GRAY;
        }
    }

    protected final Preferences preferences;
    private final ValuedRegionList<Integer> cnCalls;
    private final ValuedRegionList<Integer> snpCalls;
    private final ValuedRegionList<Integer> seqVarCalls;
    private final boolean drawText;
    private ValuedRegionList<Integer> selectedCalls;
    private int callSpacing = 2;

    /** Copy-number calls only, with default preferences. */
    public CalledChromosomeElement(ChromosomeInfo info, ValuedRegionList<Integer> calls, boolean horizontal, boolean drawText) {
        this(info, calls, null, null, horizontal, drawText, new Preferences());
    }

    /** snpCalls and seqVarCalls may be null. drawText writes the chromosome's name beside it. */
    public CalledChromosomeElement(ChromosomeInfo info, ValuedRegionList<Integer> cnCalls, ValuedRegionList<Integer> snpCalls,
                                   ValuedRegionList<Integer> seqVarCalls, boolean horizontal, boolean drawText,
                                   Preferences preferences) {
        super(info, horizontal);
        this.cnCalls = cnCalls;
        this.snpCalls = snpCalls;
        this.seqVarCalls = seqVarCalls;
        this.drawText = drawText;
        this.preferences = preferences;
    }

    /** Whether a call is drawn; callType 0 copy number, 1 zygosity, 2 sequence variant; callIndex its index on the chromosome. */
    public boolean includeEvent(int callTypeInt, int callIndex, ValuedRegion<Integer> call) {
        // Draws every call here; subclasses override this to hide some calls.
        return true;
    }

    /** Copy-number calls outlined as selected; null selects none. */
    public void setSelectedCalls(ValuedRegionList<Integer> selected) {
        this.selectedCalls = selected;
        broadcast(false);
    }

    public int getCallSpacing() {
        return callSpacing;
    }

    /** The gap, in pixels, between the chromosome and the call stripes. */
    public void setCallSpacing(int callSpacing) {
        this.callSpacing = callSpacing;
        broadcast(false);
    }

    /** Has the views showing this element paint it again (after a preference change). */
    public void repaint() {
        broadcast(false);
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        super.paint(g, global2view, viewRegion, updateRegion);
        // The stripes and wedges are drawn antialiased; the previous hint is put back at the end
        // so later painting with this Graphics is unaffected.
        Object prevAa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // lo and hi are the chromosome's edges across its length (y when horizontal, x when
        // vertical), so the stripes sit outside it.
        Rectangle2D chrom = viewRect(global2view, info.minStart, info.maxEnd);
        double lo = horizontal ? chrom.getMinY() : chrom.getMinX();
        double hi = horizontal ? chrom.getMaxY() : chrom.getMaxX();
        double stroke = preferences.getEventSize().strokeSize();
        double wedge = preferences.getEventSize().triangleWidthIncrement();
        // Sequence-variant stripe starts one stroke plus a pixel past the copy-number start:
        // MEDIUM with spacing 2 puts copy number at hi+2..hi+5 and sequence variants at
        // hi+6..hi+9.
        double step = stroke + 1;

        paintCalls(g, global2view, cnCalls, CN, hi + callSpacing, 1, stroke, wedge);
        // dir -1 grows zygosity stripes away on the low side: MEDIUM with spacing 2 spans
        // lo-5..lo-2.
        paintCalls(g, global2view, snpCalls, SNP, lo - callSpacing, -1, stroke, wedge);
        paintCalls(g, global2view, seqVarCalls, SEQVAR, hi + callSpacing + step, 1, stroke, wedge);
        if (selectedCalls != null) {
            g.setColor(Color.BLACK);
            g.setStroke(new BasicStroke(1f));
            for (ValuedRegion<Integer> r : selectedCalls) {
                // Outlines come after all fills so they stay on top; they use the copy-number
                // stripe's geometry only.
                g.draw(callShape(global2view, r, hi + callSpacing, 1, stroke, wedge));
            }
        }
        if (drawText) {
            paintName(g, chrom, viewRegion);
        }
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, prevAa);
    }

    /** Paints one stripe of calls; base is the stripe's edge nearest the chromosome, dir +1 or -1 away from it. */
    private void paintCalls(Graphics2D g, AffineTransform global2view, ValuedRegionList<Integer> calls, int type,
                            double base, int dir, double stroke, double wedge) {
        if (calls == null) {
            return;
        }
        int index = 0;
        for (ValuedRegion<Integer> r : calls) {
            // The index counts skipped calls too, so callIndex is the call's place in the list,
            // not among drawn calls.
            int callIndex = index++;
            if (!includeEvent(type, callIndex, r)) {
                continue;
            }
            g.setColor(preferences.getCallColor(type, r.getValue()));
            g.fill(callShape(global2view, r, base, dir, stroke, wedge));
        }
    }

    /** A call's stripe: a rectangle, or a wedge widening by wedge pixels when it is under 3 pixels long. */
    private Shape callShape(AffineTransform global2view, ValuedRegion<Integer> r, double base, int dir,
                            double stroke, double wedge) {
        // Half a base is added at each end, so a call whose start equals its end still spans one
        // base.
        Point2D p1 = global2view.transform(horizontal ? new Point2D.Double(r.start() - .5, 0)
                : new Point2D.Double(0, r.start() - .5), null);
        Point2D p2 = global2view.transform(horizontal ? new Point2D.Double(r.end() + .5, 0)
                : new Point2D.Double(0, r.end() + .5), null);
        // min and max keep a1 below a2 even if the transform flips the axis.
        double a1 = horizontal ? Math.min(p1.getX(), p2.getX()) : Math.min(p1.getY(), p2.getY());
        double a2 = horizontal ? Math.max(p1.getX(), p2.getX()) : Math.max(p1.getY(), p2.getY());
        double c1 = base;
        double c2 = base + dir * stroke;
        // Under 3 pixels a rectangle would hardly show. The wedge keeps the call's exact extent at
        // the chromosome and widens by wedge on each side at the outer edge: a 1-pixel call at
        // MEDIUM is 5 pixels wide outside.
        if (a2 - a1 < 3) {
            GeneralPath path = new GeneralPath();
            moveTo(path, a1, c1);
            lineTo(path, a1 - wedge, c2);
            lineTo(path, a2 + wedge, c2);
            lineTo(path, a2, c1);
            path.closePath();
            return path;
        }
        // min(c1, c2) because with dir -1, c2 lies below c1.
        return horizontal ? new Rectangle2D.Double(a1, Math.min(c1, c2), a2 - a1, stroke)
                : new Rectangle2D.Double(Math.min(c1, c2), a1, stroke, a2 - a1);
    }

    /**
     * Along and across swap when vertical, so callShape builds one outline for both layouts.
     */
    private void moveTo(GeneralPath p, double along, double across) {
        if (horizontal) {
            p.moveTo(along, across);
        } else {
            p.moveTo(across, along);
        }
    }

    private void lineTo(GeneralPath p, double along, double across) {
        if (horizontal) {
            p.lineTo(along, across);
        } else {
            p.lineTo(across, along);
        }
    }

    /** Writes the chromosome's short name past its end, when that is in the view. */
    private void paintName(Graphics2D g, Rectangle2D chrom, Rectangle viewRegion) {
        g.setColor(Color.BLACK);
        FontMetrics fm = g.getFontMetrics();
        String name = info.shortName();
        float x;
        float y;
        if (horizontal) {
            // Horizontal: the name starts 4 px past the right end, vertically centred by half its
            // ascent.
            x = (float) chrom.getMaxX() + 4;
            y = (float) (chrom.getCenterY() + fm.getAscent() / 2.0);
        } else {
            // Vertical: the name is centred across the chromosome with its baseline ascent+2 px
            // below the end.
            x = (float) (chrom.getCenterX() - fm.stringWidth(name) / 2.0);
            y = (float) chrom.getMaxY() + fm.getAscent() + 2;
        }
        // Only the text's starting point is tested; a name starting inside the view may still be
        // clipped.
        if (viewRegion.contains(x, y)) {
            g.drawString(name, x, y);
        }
    }
}
