/*
 * Draws a list of valued regions as a horizontal track, either all on one row or, when open,
 * stacked into tracks with a label and arrow under each region. computeLayout maps each visible
 * region to view x, reuses or builds a View per region index, sorts the views by left bound and
 * assigns tracks with calcStacking. The result goes into the shared layout field, which paint,
 * pick and getLayoutRegionMinY all read. valueChanged resets layout to the flat state, so stacking
 * returns only after doLayout or getPreferredViewportSize recomputes it. Too many visible regions
 * or tracks also fall back to flat drawing.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.common.util.StringUtil;
import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.ui.continuous.ViewElementAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

public abstract class StringTrackElement<T> extends ViewElementAdapter<T> implements ViewElementLayoutAdapter
{
    /**
     * Read once at construction; every View built later measures and draws its label with this
     * font.
     */
    private Font font = UIResources.getTrackFontPref();
    private static final Color SHAPE_FILL_COLOR = new Color(0.8f, 0.8f, 0.8f);
    private static final Color SHAPE_DRAW_COLOR = new Color(0.2f, 0.2f, 0.2f);
    /**
     * Identity transform with antialiasing and fractional metrics, so labels are measured without
     * needing a Graphics.
     */
    private final FontRenderContext frc = new FontRenderContext(null, true, true);

    /**
     * When this returns false, paint and pick use flat mode whatever the layout holds, and
     * getPreferredViewportSize resets layout to flat.
     */
    public abstract boolean isOpen();

    /**
     * Provides a hook to color regions.
     *
     * @return by default always returns Color.BLACK.
     */
    protected Paint getRegionPaint(int i, ValuedRegion<T> reg, double x, double y, double height)
    {
        // Returning null from an override hides the region: computeLayout leaves it out of the
        // stacked layout and flat paint skips it.
        return Color.BLACK;
    }

    protected int getRegionHeight()
    {
        // Pixel height of a region rectangle; with text shown a view spans two tracks, so the
        // label sits in the second.
        return 8;
    }

    protected int getTrackHeight()
    {
        return 16;
    }

    public String formatString(T str)
    {
        // A null value yields an empty string, which View then replaces with "n/a".
        return (str == null) ? "" : str.toString();
    }

    protected double getRegionLeft(ValuedRegion<?> reg)
    {
        // Widens by half a unit on each side, so a region with start 5 and end 5 spans 4.5 to 5.5,
        // one unit wide.
        return reg.start() - .5;
    }

    protected double getRegionRight(ValuedRegion<?> reg)
    {
        return reg.end() + .5;
    }

    /**
     * Created for a specific ValuedRegionList<T>.
     *
     * @param calls regions displayed in this View element
     */
    protected StringTrackElement(ValuedRegionList<T> calls)
    {
        this.calls = calls;
        // Until the first layout pass there are no View objects, so drawing and picking start
        // flat.
        layout = FLAT_LAYOUT;
    }

    public void valueChanged(int callIndex)
    {
        // The flat layout's views map is empty, so the next layout rebuilds every View and its
        // label from the current values.
        layout = FLAT_LAYOUT;
        broadcast(true);
    }

    public int getLayoutRegionMinY(int regionIndex)
    {
        // Tracks are already scaled by tracks per view, so stack level 1 with text shown is track
        // 2, giving y = 2 * 16 = 32; flat layouts and regions without a view give 0.
        View<T> view = (layout.drawFlat) ? null : layout.views.get(regionIndex);
        return view == null ? 0 : view.track * getTrackHeight();
    }

    public int getLayoutRegionMaxY(int regionIndex)
    {
        return getLayoutRegionMinY(regionIndex) + getRegionHeight();
    }

    /**
     * If the underlying visualization is truly a concatenated sequence of views,
     * turning on text is appropriate.
     * If not, you probably want to turn it off (it is on by default).
     *
     * @param value true if a line of text should appear below the view rectangle
     */
    public void setShowText(boolean value)
    {
        // Takes effect for Views created afterwards; a reused View keeps the showText it was built
        // with until the layout is reset.
        this.showText = value;
    }

    // -----------------------------------------------------------------------
    // View internals
    // -----------------------------------------------------------------------

    static interface PaintProvider<T> {
        /**
         * Lets a View call back into the element's getRegionPaint, passed in as a method
         * reference.
         */
        Paint getRegionPaint(int i, ValuedRegion<T> reg, double x, double y, double height);
    }
    static class View<T>
    {
        static final int H_PADDING = 8;
        static final int V_PADDING = 2;
        static final int ARROW_SIZE = 6;
        /**
         * Scratch shapes shared by every View of every element; initShapes resets them and copies
         * their outline into a new Area before returning.
         */
        static final GeneralPath p = new GeneralPath();
        static final RoundRectangle2D rr = new RoundRectangle2D.Float();

        final ValuedRegion<T> reg;
        final int index;
        final String str;
        final TextLayout textLayout;
        final LineMetrics lm;
        final Rectangle2D textLayoutBounds;

        final int labelWidth;
        final int labelHeight;

        final int regionHeight;
        final boolean showText;
        final int trackHeight;
        final PaintProvider<T> paintProvider;

        /**
         * start and end are view-space x set by initShapes; track is first a stack level and then
         * a track number; boundMin and boundMax are the horizontal extent including the label,
         * used for stacking and picking.
         */
        double start;
        double end;
        int track;
        Shape shape;
        double boundMin;
        double boundMax;

        View(int index, ValuedRegion<T> reg, boolean showText, Font font, FontRenderContext frc, Function<T, String> formatString, int regionHeight, int trackHeight, PaintProvider<T> paintProvider)
        {
            this.index = index;
            this.reg = reg;
            String regionValueString = formatString.apply(reg.getValue());
            // A null or empty formatted value becomes "n/a", so every label has text to measure.
            this.str = !StringUtil.emptyOrNull(regionValueString) ? regionValueString : "n/a";
            textLayout = new TextLayout(str, font, frc);
            lm = font.getLineMetrics(str, frc);
            textLayoutBounds = textLayout.getBounds();
            // Text width truncated to an int plus 8 pixels each side, e.g. 41.7 wide text gives 8
            // + 41 + 8 = 57.
            labelWidth = H_PADDING + (int)textLayoutBounds.getWidth() + H_PADDING;
            labelHeight = V_PADDING + (int)lm.getHeight() + V_PADDING;

            this.regionHeight = regionHeight;
            this.trackHeight = trackHeight;
            this.showText = showText;
            this.paintProvider = paintProvider;
        }

        Rectangle2D getRegionBounds()
        {
            Rectangle2D rect = new Rectangle2D.Double();
            rect.setFrame(start, track * trackHeight, end - start, regionHeight);
            return rect;
        }

        void paint(Graphics2D g, Rectangle viewRegion, Rectangle2D rect)
        {
            Rectangle2D regionBounds = getRegionBounds();

            // do nothing if nothing to draw
            if (!regionBounds.intersects(viewRegion))
                return;

            // Unlike computeLayout, which passes 0 and 0, the paint is asked for with the region's
            // real position.
            Paint regionPaint = paintProvider.getRegionPaint(index, reg, regionBounds.getX(), regionBounds.getY(), regionBounds.getHeight());
            AffineTransform t = g.getTransform();
            {
                // Shifts the origin to the region's top so the rectangle and the label shape,
                // built relative to y 0, land on this view's track; setTransform below undoes it.
                g.translate(0, regionBounds.getY());

                g.setPaint(regionPaint);
                rect.setFrame(regionBounds.getX(), 0, regionBounds.getWidth(), regionBounds.getHeight());
                g.fill(rect);
                g.draw(rect);

                if (showText)
                {
                    // keep the label within the visible part of the region
                    double labelWidth = shape.getBounds2D().getWidth();
                    double regionWidth = regionBounds.getWidth();
                    // Labels at least as wide as the region are never shifted and stay centered
                    // under it.
                    if (labelWidth < regionWidth)
                    {
                        double mid = regionBounds.getX() + (regionWidth / 2);
                        double left = mid - (labelWidth / 2);
                        double right = mid + (labelWidth / 2);

                        // show label left-aligned to left edge rather than the region shrink an arbitrary amount beyond boundary
                        double limit = Math.min(viewRegion.getX() + .5, regionBounds.getX() + regionBounds.getWidth() - labelWidth);
                        if (left < limit)
                            g.translate(limit - left, 0);

                        // show label right-aligned to right edge rather than shrink an arbitrary amount beyond boundary
                        limit = Math.max(viewRegion.getX() + viewRegion.getWidth() - .5, regionBounds.getX() + labelWidth);
                        if (right > limit)
                            g.translate(limit - right, 0);
                    }

                    g.setColor(SHAPE_FILL_COLOR);
                    g.fill(shape);
                    g.setColor(SHAPE_DRAW_COLOR);
                    g.draw(shape);

                    // The text is centered on the region's midpoint and its baseline sits below
                    // the arrow and padding; it moves with the same translation as the shape.
                    textLayout.draw(g, (float) (regionBounds.getX() + regionBounds.getWidth()/2 - textLayoutBounds.getWidth()/2),
                            (float)(regionBounds.getHeight() + ARROW_SIZE + V_PADDING + lm.getAscent()));
                }
            }
            g.setTransform(t);

        }

        void initShapes(double start, double end)
        {
            this.start = start;
            this.end = end;

            if (showText)
            {
                // label shape drawn below the region
                double mid = start + (end - start)/2;
                // With ARROW_SIZE this makes an arrow 6 pixels wide and 6 tall, narrower than any
                // label (at least 16 wide), so the label decides the shape's width.
                final double arrowHalfWidth = 3.0;

                // arrow
                p.reset();
                p.moveTo(mid - arrowHalfWidth, View.ARROW_SIZE);    // arrow left
                p.lineTo(mid, 0);                                   // arrow top
                p.lineTo(mid + arrowHalfWidth, View.ARROW_SIZE);    // arrow right
                p.closePath();

                // round rect
                double x = mid - (labelWidth/2);
                rr.setRoundRect(x, View.ARROW_SIZE, labelWidth, labelHeight, 10, 10);

                // combined arrow and label shape
                Area a1 = new Area(p);
                a1.add(new Area(rr));
                // The shape is built from y 0 and moved down by the region height so the arrow tip
                // touches the region's bottom edge.
                shape = AffineTransform.getTranslateInstance(0, regionHeight).createTransformedShape(a1);

                Rectangle2D shapeBounds = shape.getBounds2D();
                // Including the label lets a short region with a wide label reserve the label's
                // width when stacking.
                boundMin = Math.min(start, shapeBounds.getX());
                boundMax = Math.max(end,   shapeBounds.getX() + shapeBounds.getWidth());
            }
            else
            {
                boundMin = start;
                boundMax = end;
            }
        }
    }

    public int pick(ContinuousMouseEvent e)
    {
        boolean drawFlat = (!isOpen()) || layout.drawFlat;

        if (drawFlat)
        {
            // Tests each region's start - .5 to end + .5 in list order and returns the first hit,
            // so overlapping regions resolve to the lowest index.
            double x = e.getX();
            int i = 0;
            for (ValuedRegion<T> reg : calls)
            {
                if (x >= reg.start() - .5 && x <= reg.end() + .5)
                    return i;
                i++;
            }
            return -1;
        }

        // Stacked picking compares screen x with the view-space bounds; the TreeMap gives views in
        // ascending index order.
        int x = e.screenX();
        for (View<T> v : layout.views.values())
        {
            if (v.boundMin <= x && x <= v.boundMax)
            {
                // y bound check
                int y = e.screenY();
                int ymin = v.track * getTrackHeight();
                int ymax;
                // Without text only the region rectangle is hit; with text the view claims both of
                // its tracks, e.g. 2 * 16 = 32 pixels, so clicking the label also picks it.
                if (!showText)
                    ymax = ymin + getRegionHeight();
                else
                {
                    int tracksPerView = getViewTrackCount();
                    ymax = ymin + tracksPerView * getTrackHeight();
                }
                if (ymin <= y && y < ymax)
                    return v.index;
                }
        }
        return -1;
    }

    @Override
    public void doLayout(AffineTransform global2view, Rectangle viewRegion)
    {
        // Passes the current views so existing labels are reused rather than measured again.
        layout = computeLayout(global2view, viewRegion, layout.views);
    }

    private double[] transformRegionX(ValuedRegion<T> reg, AffineTransform global2view)
    {
        // transform reads (xs[0], xs[1]) and (xs[2], xs[3]) as x,y pairs, so the y slots stay 0;
        // the .01 inset turns region 10 to 12 into 9.51 to 12.49 before mapping.
        double[] xs = new double[4];
        xs[0] = getRegionLeft(reg) + .01;
        xs[2] = getRegionRight(reg) - .01;
        global2view.transform(xs, 0, xs, 0, 2);
        return new double[]{ xs[0], xs[2] };
    }

    private boolean withinViewX(double[] xrange, Rectangle viewRegion)
    {
        double width = (xrange[1] - xrange[0]);
        // Only horizontal overlap counts, since the y range is taken from the view region itself.
        return viewRegion.intersects(xrange[0], viewRegion.y, width, viewRegion.height);
    }

    private static final int MAX_COUNT = 16*1024;
    private static final int MAX_TRACK = 16*1024;
    private static final double EDGE_INDENT = .01;

    private final Rectangle2D rect = new Rectangle2D.Float();

    /**
     * Immutable snapshot of one layout pass; equals and hashCode compare all three fields.
     */
    private static final class LayoutState<T>
    {
        private final int maxTrack;
        private final boolean drawFlat;
        private final Map<Integer, View<T>> views;

        public LayoutState(int maxTrack, boolean drawFlat, Map<Integer, View<T>> views)
        {
            this.maxTrack = maxTrack;
            this.drawFlat = drawFlat;
            this.views = views;
        }
        public int getMaxTrack()
        {
            return maxTrack;
        }
        public boolean isDrawFlat()
        {
            return drawFlat;
        }
        public Map<Integer, View<T>> getViews()
        {
            return views;
        }
        @Override
        public boolean equals(final Object o)
        {
            if (o == this) return true;
            if (!(o instanceof StringTrackElement.LayoutState)) return false;
            final LayoutState<?> other = (LayoutState<?>)o;
            if (this.getMaxTrack() != other.getMaxTrack()) return false;
            if (this.isDrawFlat() != other.isDrawFlat()) return false;
            final Object this$views = this.getViews();
            final Object other$views = other.getViews();
            if (this$views == null ? other$views != null : !this$views.equals(other$views)) return false;
            return true;
        }
        @Override
        public int hashCode()
        {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + this.getMaxTrack();
            result = result * PRIME + (this.isDrawFlat() ? 79 : 97);
            final Object $views = this.getViews();
            result = result * PRIME + ($views == null ? 43 : $views.hashCode());
            return result;
        }
        @Override
        public String toString()
        {
            return "StringTrackElement.LayoutState(maxTrack=" + this.getMaxTrack() + ", drawFlat=" + this.isDrawFlat() + ", views=" + this.getViews() + ")";
        }
    }

    /**
     * maxTrack 1 makes the flat preferred height (1 + 1) * 16 + 4 = 36 pixels.
     */
    private final LayoutState<T> FLAT_LAYOUT = new LayoutState<T>(1, true, Collections.<Integer, View<T>>emptyMap());
    private final ValuedRegionList<T> calls;
    private boolean showText = true;
    /**
     * Replaced wholesale on each pass, though the View objects inside are reused and updated by
     * initShapes and calcStacking.
     */
    private LayoutState<T> layout;

    private LayoutState<T> computeLayout(AffineTransform global2view, Rectangle viewRegion, Map<Integer, View<T>> priorViews)
    {
        Map<Integer, View<T>> visibleViews = new TreeMap<>();
        int regionHeight;
        Paint paint;

        for (int i = 0; i < calls.size(); i++)
        {
            ValuedRegion<T> reg = calls.get(i);

            // check to see if there are regions to draw
            regionHeight = getRegionHeight();
            // Called with placeholder coordinates only to decide visibility; a null paint drops
            // the region.
            paint = getRegionPaint(i, reg, 0, 0, regionHeight);

            double[] callRegionX = transformRegionX(reg, global2view);
            if (!withinViewX(callRegionX, viewRegion) || paint == null)
                continue;

            // Checked before adding, so the stacked layout holds at most MAX_COUNT views and one
            // more visible region makes the whole layout flat.
            if (visibleViews.size() >= MAX_COUNT)
                return FLAT_LAYOUT;

            // Views are matched by region index, keeping the label measured when the View was
            // built.
            View<T> v = priorViews.get(i);
            if (v == null)
                v = new View<>(i, reg, showText, font, frc, this::formatString, regionHeight, getTrackHeight(), this::getRegionPaint);

            v.initShapes(callRegionX[0], callRegionX[1]);
            visibleViews.put(i, v);
        }

        View<?>[] sortArray = new View<?>[visibleViews.size()];
        visibleViews.values().toArray(sortArray);
        // Ascending left bound with index tie-breaks is the order calcStacking's greedy assignment
        // relies on.
        Arrays.sort(sortArray, sortByStarts);

        int maxStack = calcStacking(sortArray);
        int tracksPerView = getViewTrackCount();
        // E.g. 3 stack levels with text shown gives maxTrack 6.
        int maxTrack = maxStack * tracksPerView;

        // calcStacking has just set track to a stack level for every view, so scaling here turns
        // it into a track number leaving a label track under each region.
        for (View<?> v : sortArray)
            v.track *= tracksPerView;

        if (maxTrack > MAX_TRACK)
            return FLAT_LAYOUT;

        // visibleViews is a TreeMap, so paint and pick visit views by region index and later
        // regions paint over earlier ones.
        return new LayoutState<>(maxTrack, false, visibleViews);
    }

    private int getViewTrackCount()
    {
        return showText ? 2 : 1;
    }

    // assigns each view the lowest track whose last view ends before this one starts
    private static int calcStacking(View<?>[] views)
    {
        // endsByHeight[h] holds boundMax of the last view on level h; e.g. A[0,10], B[5,15],
        // C[12,20] gives A level 0, B level 1 since 5 is not past 10, C level 0, returning 2;
        // touching views stack because the test is strict.
        double[] endsByHeight = new double[views.length];
        int nEndsByHeight = 0;

        for (View<?> v : views)
        {
            double start = v.boundMin;

            int height = 0;
            for ( ; height < nEndsByHeight; height++)
                if (start > endsByHeight[height])
                    break;

            if (height == nEndsByHeight)
                nEndsByHeight++;
            v.track = height;
            endsByHeight[height] = v.boundMax;
        }

        return nEndsByHeight;
    }

    private final Comparator<View<?>> sortByStarts = (o1, o2) -> {
        // signum keeps fractional differences from truncating to 0; ties fall back to index for a
        // stable order.
        if (o1.boundMin != o2.boundMin)
            return (int) Math.signum(o1.boundMin - o2.boundMin);
        else
            return o1.index - o2.index;
    };

    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion)
    {
        // The hint is set on the caller's Graphics and left on.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        boolean drawFlat = (!isOpen()) || layout.drawFlat;

        if (drawFlat)
        {
            // draw every visible region on a single track
            for (int i = 0; i < calls.size(); i++)
            {
                ValuedRegion<T> reg = calls.get(i);
                double[] callRegionX = transformRegionX(reg, global2view);
                if (withinViewX(callRegionX, viewRegion))
                {
                    // Flat mode recomputes each region at every paint and draws it at y 0,
                    // ignoring any stored views.
                    double w = (callRegionX[1] - callRegionX[0]);
                    int h = getRegionHeight();
                    Paint paint = getRegionPaint(i, reg, callRegionX[0], 0, h);
                    if (paint != null)
                    {
                        g.setPaint(paint);
                        rect.setFrame(callRegionX[0], 0, w, h);
                        g.fill(rect);
                        g.draw(rect);
                    }
                }
            }
        }
        else
        {
            // Only views visible at the last layout pass are drawn.
            for (View<T> v : layout.views.values())
                v.paint(g, viewRegion, rect);
        }
    }

    public Dimension getPreferredViewportSize(AffineTransform global2view, Rectangle viewRect)
    {
        // Sizing also recomputes the layout, so the height follows the current transform.
        if (isOpen())
            layout = computeLayout(global2view, viewRect, layout.views);
        else
            layout = FLAT_LAYOUT;

        // Width is 0 and height grows with the track count, e.g. maxTrack 6 gives 7 * 16 + 4 = 116
        // pixels.
        Rectangle2D rect = new Rectangle2D.Double(0, 0, 0,
                (layout.maxTrack + 1) * getTrackHeight());

        return new Dimension((int) (rect.getX() + rect.getWidth()), (int) (rect.getY() + rect.getHeight() + 4));
    }
}
