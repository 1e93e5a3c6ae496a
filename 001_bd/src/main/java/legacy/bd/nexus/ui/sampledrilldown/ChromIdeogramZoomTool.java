package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.StandardSettableView;
import legacy.bd.ui.continuous.event.ViewElementListener;

/**
 * A chromosome ideogram with a window marking the part of the chromosome the coordinated views
 * show. The window is the x range of {@link #getView()}: dragging it pans, dragging its ends
 * resizes it and a click elsewhere centres it there; coordinating getView() with the other views
 * makes them follow. Subclasses lay the chromosome out vertically or horizontally.
 */
public abstract class ChromIdeogramZoomTool extends JComponent {

    private static final int MARGIN = 6;
    private static final int EDGE_PIXELS = 4;
    private static final Color WINDOW_FILL = new Color(255, 200, 0, 70);
    private static final Color WINDOW_LINE = new Color(230, 120, 0);

    private final boolean horizontal;
    private final StandardSettableView view = new StandardSettableView(false, false);
    /**
     * Kept in a field so the same listener can be removed when the scene changes.
     */
    private final ViewElementListener repainter = e -> repaint();
    private CalledChromosomeElement scene;
    private ChromosomeInfo chromosome;
    private boolean highRes = true;

    /** What a drag moves: the whole window, its low end or its high end. */
    private enum Drag { PAN, LOW, HIGH }
    private Drag drag;
    private double dragStartPos;
    private double dragStartLow;
    private double dragStartHigh;

    ChromIdeogramZoomTool(boolean horizontal) {
        this.horizontal = horizontal;
        setOpaque(false);
        view.addChangeListener(e -> repaint());
        MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Ignored until a scene is set; scale() and toPosition need the chromosome.
                if (chromosome == null) {
                    return;
                }
                double pos = toPosition(e);
                Rectangle2D g = view.globalRect();
                // The pixel tolerance turned into bases: 4 px at 0.001 px per base is 4000 bases.
                double tol = EDGE_PIXELS / scale();
                // Edges are tested before the inside, so the ends win near them; the low end wins
                // when the window is narrower than twice the tolerance.
                if (Math.abs(pos - g.getMinX()) <= tol) {
                    drag = Drag.LOW;
                } else if (Math.abs(pos - g.getMaxX()) <= tol) {
                    drag = Drag.HIGH;
                } else if (pos > g.getMinX() && pos < g.getMaxX()) {
                    drag = Drag.PAN;
                } else {
                    // centre the window on the click
                    double half = g.getWidth() / 2;
                    setWindow(pos - half, pos + half);
                    drag = Drag.PAN;
                    // Read again because setWindow may have clamped the window; the drag then
                    // starts from where it actually is.
                    g = view.globalRect();
                }
                dragStartPos = pos;
                dragStartLow = g.getMinX();
                dragStartHigh = g.getMaxX();
            }

            public void mouseDragged(MouseEvent e) {
                if (drag == null) {
                    return;
                }
                double d = toPosition(e) - dragStartPos;
                // Two pixels in bases, so resizing can neither collapse nor invert the window.
                double minWidth = 2 / scale();
                switch (drag) {
                    case PAN:
                        // Panning isn't clamped here; setWindow keeps the width and pushes the
                        // window back inside the chromosome.
                        setWindow(dragStartLow + d, dragStartHigh + d);
                        break;
                    case LOW:
                        setWindow(Math.max(chromosome.minStart,
                                Math.min(dragStartLow + d, dragStartHigh - minWidth)), dragStartHigh);
                        break;
                    // HIGH: the high end stays above the low end by minWidth and within the
                    // chromosome end.
                    default:
                        setWindow(dragStartLow, Math.min(chromosome.maxEnd,
                                Math.max(dragStartHigh + d, dragStartLow + minWidth)));
                }
            }

            public void mouseReleased(MouseEvent e) {
                // mouseDragged ignores drags until the next press sets drag.
                drag = null;
            }

            public void mouseMoved(MouseEvent e) {
                if (chromosome == null) {
                    return;
                }
                double pos = toPosition(e);
                Rectangle2D g = view.globalRect();
                double tol = EDGE_PIXELS / scale();
                boolean edge = Math.abs(pos - g.getMinX()) <= tol || Math.abs(pos - g.getMaxX()) <= tol;
                setCursor(Cursor.getPredefinedCursor(edge
                        ? (horizontal ? Cursor.E_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR)
                        : Cursor.HAND_CURSOR));
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /** The view whose x range is the window; coordinate it with the views it should steer. */
    public SettableView getView() {
        return view;
    }

    /** Shows a chromosome element with the window over the whole chromosome. */
    public void setScene(CalledChromosomeElement element) {
        setScene(element, element.info().minStart, element.info().maxEnd);
    }

    /** Shows a chromosome element with the window from start to end. */
    public void setScene(CalledChromosomeElement element, double start, double end) {
        // Detach from the old scene so its changes stop repainting this tool.
        if (scene != null) {
            scene.removeViewElementListener(repainter);
        }
        scene = element;
        chromosome = element.info();
        scene.addViewElementListener(repainter);
        setWindow(start, end);
        repaint();
    }

    /** High resolution paints antialiased, at quality; otherwise for speed. */
    public void setHighRes(boolean highRes) {
        this.highRes = highRes;
        repaint();
    }

    /** Repaints at once, for elements changed in place. */
    public void hardRepaint() {
        if (isShowing()) {
            paintImmediately(0, 0, getWidth(), getHeight());
        }
    }

    /** Sets the window, kept within the chromosome and no wider than it. */
    private void setWindow(double low, double high) {
        double min = chromosome.minStart;
        double max = chromosome.maxEnd;
        // Width is capped at the chromosome's length, and low is clamped so high stays within it:
        // chromosome 0..1000 with window 900..1100 becomes 800..1000.
        double width = Math.min(high - low, max - min);
        low = Math.max(min, Math.min(low, max - width));
        view.setGlobalXRange(low, low + width);
    }

    /** The rectangle the chromosome is laid out in. */
    private Rectangle plotArea() {
        Insets in = getInsets();
        // At least one pixel each way, so scale() stays positive on a tiny component.
        return new Rectangle(in.left + MARGIN, in.top + MARGIN,
                Math.max(1, getWidth() - in.left - in.right - 2 * MARGIN),
                Math.max(1, getHeight() - in.top - in.bottom - 2 * MARGIN));
    }

    /** Pixels per base along the chromosome. */
    private double scale() {
        Rectangle a = plotArea();
        // Both ends count: minStart 1 and maxEnd 100 is 100 bases.
        double len = chromosome.maxEnd - chromosome.minStart + 1;
        return (horizontal ? a.width : a.height) / len;
    }

    private double toPosition(MouseEvent e) {
        Rectangle a = plotArea();
        double pix = horizontal ? e.getX() - a.x : e.getY() - a.y;
        return chromosome.minStart + pix / scale();
    }

    /**
     * Maps chromosome positions to the plot area along the chromosome and its 0..1 width to the
     * middle third across it, leaving room for the call stripes.
     */
    private AffineTransform global2view() {
        Rectangle a = plotArea();
        double s = scale();
        if (horizontal) {
            double w = a.height / 3.0;
            // Across, 0..1 maps to the middle third, leaving the outer thirds for stripes: height
            // 30 puts the chromosome at a.y+10..a.y+20.
            return new AffineTransform(s, 0, 0, w, a.x - chromosome.minStart * s, a.y + w);
        }
        double w = a.width / 3.0;
        return new AffineTransform(w, 0, 0, s, a.x + w, a.y - chromosome.minStart * s);
    }

    @Override
    protected void paintComponent(Graphics g0) {
        super.paintComponent(g0);
        if (scene == null) {
            return;
        }
        // A copy, so the hints and stroke set here don't reach other painting; it is disposed in
        // finally.
        Graphics2D g = (Graphics2D) g0.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_RENDERING,
                    highRes ? RenderingHints.VALUE_RENDER_QUALITY : RenderingHints.VALUE_RENDER_SPEED);
            Rectangle bounds = new Rectangle(0, 0, getWidth(), getHeight());
            scene.paint(g, global2view(), bounds, bounds);

            Rectangle a = plotArea();
            Rectangle2D w = view.globalRect();
            double s = scale();
            double p1 = (w.getMinX() - chromosome.minStart) * s;
            double p2 = (w.getMaxX() - chromosome.minStart) * s;
            // The window overhangs the plot area by MARGIN/2 on each side across the chromosome.
            Rectangle2D window = horizontal
                    ? new Rectangle2D.Double(a.x + p1, a.y - MARGIN / 2.0, p2 - p1, a.height + MARGIN)
                    : new Rectangle2D.Double(a.x - MARGIN / 2.0, a.y + p1, a.width + MARGIN, p2 - p1);
            g.setColor(WINDOW_FILL);
            g.fill(window);
            g.setColor(WINDOW_LINE);
            g.setStroke(new BasicStroke(2));
            g.draw(window);
        } finally {
            g.dispose();
        }
    }
}
