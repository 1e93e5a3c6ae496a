package legacy.bd.ui.continuous;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ContinuousMouseListener;
import legacy.bd.ui.continuous.event.ViewElementChangedEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;
import legacy.bd.util.Fun;

/**
 * A panel showing a scene of view elements through a settable view: the view's global range is
 * mapped onto the panel less its border insets. The scene is painted into a cached image that is
 * redrawn only when the scene, the view or the size changes (or on hardRepaint); a top layer (the
 * marks of the mouse tools) is painted over it each time. Mouse events reach the continuous mouse
 * listeners with their global position. Panels painted outside a Swing hierarchy (the track
 * views) call paintInternal and hear of repaint requests through weak RepaintListeners.
 */
public class ViewerPanel extends JPanel
{
    /** Told of every repaint request of a panel. */
    public interface RepaintListener
    {
        /**
         * The arguments are those of the repaint request on source.
         */
        void repaint(JComponent source, long tm, int x, int y, int w, int h);
    }

    /** Pixels kept free at the left and right ends once gapChromEdges() is called. */
    private static final int CHROM_EDGE_GAP = 2;

    private final StandardSettableView view;
    private ViewElement scene;
    private ViewElement topLayer;
    private DoubleModel preferredYMin;
    private DoubleModel preferredYMax;
    private Fun<ContinuousMouseEvent, String> toolTipFun;
    private final List<ContinuousMouseListener> continuousMouseListeners = new CopyOnWriteArrayList<>();
    /**
     * Weak references, so a panel does not keep its repaint listeners alive.
     */
    private final List<WeakReference<RepaintListener>> repaintListeners = new CopyOnWriteArrayList<>();
    private boolean gapChromEdges;
    /** Whether the view's global range was set (by anyone but the fit); until then it follows the scene. */
    private boolean rangeSet;

    /** Whether the cached image of the scene is up to date. */
    protected boolean cacheValid;
    private BufferedImage cache;

    private final ViewElementListener sceneListener = new ViewElementListener()
    {
        @Override
        public void displayStateChanged(ViewElementChangedEvent evt)
        {
            // Only a change of extent refits a view whose range was never set.
            if (evt.isBoundingBoxChanged())
                fitUnsetView();
            // Any scene change makes the cached image stale.
            hardRepaint();
        }
    };

    private final ViewElementListener topLayerListener = new ViewElementListener()
    {
        @Override
        public void displayStateChanged(ViewElementChangedEvent evt)
        {
            // The top layer is not cached, so a plain repaint shows its change.
            repaint();
        }
    };

    public ViewerPanel()
    {
        this(new EmptyViewElement());
    }

    public ViewerPanel(ViewElement scene)
    {
        this(scene, false, false);
    }

    /** flipX and flipY as in StandardSettableView (flipY: global y grows upwards). */
    public ViewerPanel(ViewElement scene, boolean flipX, boolean flipY)
    {
        // No layout manager.
        super(null);
        view = new StandardSettableView(flipX, flipY);
        view.addChangeListener(new ChangeListener()
        {
            private Rectangle2D lastGlobal = view.globalRect();

            @Override
            public void stateChanged(ChangeEvent e)
            {
                Rectangle2D global = view.globalRect();
                // Only a change of the global range counts as setting it; a resize alone leaves
                // rangeSet as it is.
                if (!global.equals(lastGlobal))
                {
                    rangeSet = true;
                    lastGlobal = global;
                }
                // Every view change, resizes included, redraws the cached scene.
                redraw();
            }
        });
        MouseAdapter mouse = new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                fire(e, ContinuousMouseListener::mouseClicked);
            }

            @Override
            public void mousePressed(MouseEvent e)
            {
                fire(e, ContinuousMouseListener::mousePressed);
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                fire(e, ContinuousMouseListener::mouseReleased);
            }

            @Override
            public void mouseEntered(MouseEvent e)
            {
                fire(e, ContinuousMouseListener::mouseEntered);
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
                fire(e, ContinuousMouseListener::mouseExited);
            }

            @Override
            public void mouseMoved(MouseEvent e)
            {
                fire(e, ContinuousMouseListener::mouseMoved);
            }

            @Override
            public void mouseDragged(MouseEvent e)
            {
                fire(e, ContinuousMouseListener::mouseDragged);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        // Registered so Swing asks getToolTipText even though no tooltip text is set.
        ToolTipManager.sharedInstance().registerComponent(this);
        // Last, after the view's listener exists, so the fit of the first scene goes through it.
        setScene(scene);
    }

    private ContinuousMouseEvent toContinuous(MouseEvent e)
    {
        // The display rectangle is brought up to date first, so the global position matches the
        // current size and insets.
        updateDisplayRect();
        return new ContinuousMouseEvent(e, view.global2display());
    }

    /** Hands the mouse event, in global coordinates, to each continuous mouse listener. */
    private void fire(MouseEvent e, BiConsumer<ContinuousMouseListener, ContinuousMouseEvent> handler)
    {
        ContinuousMouseEvent ce = toContinuous(e);
        for (ContinuousMouseListener l : continuousMouseListeners)
            handler.accept(l, ce);
    }

    public SettableView getView()
    {
        updateDisplayRect();
        return view;
    }

    /** Shows another scene; a view whose range was never set is fitted to it. */
    public void setScene(ViewElement newScene)
    {
        if (scene != null)
            scene.removeViewElementListener(sceneListener);
        scene = newScene;
        // newScene must not be null.
        scene.addViewElementListener(sceneListener);
        fitUnsetView();
        redraw();
    }

    /** The element painted over the scene (not cached), null for none. */
    public void setTopLayer(ViewElement layer)
    {
        if (topLayer != null)
            topLayer.removeViewElementListener(topLayerListener);
        topLayer = layer;
        if (topLayer != null)
            topLayer.addViewElementListener(topLayerListener);
        repaint();
    }

    /** The global extent of the scene, null when it has none. */
    public Rectangle2D elementsBoundingBox()
    {
        return scene.boundingBox();
    }

    /**
     * The global rectangle the panel would like to show: the scene's extent, with the y range
     * taken from the preferred y models where they are set. The current range when the scene
     * has no extent.
     */
    public Rectangle2D preferredViewRectangle()
    {
        Rectangle2D box = elementsBoundingBox();
        if (box == null)
            box = view.globalRect();
        // Each preferred y model, where set, overrides its end of the scene's y range on its own.
        double y1 = preferredYMin != null ? preferredYMin.getValue() : box.getY();
        double y2 = preferredYMax != null ? preferredYMax.getValue() : box.getY() + box.getHeight();
        return new Rectangle2D.Double(box.getX(), y1, box.getWidth(), y2 - y1);
    }

    public DoubleModel getPreferredYMin()
    {
        return preferredYMin;
    }

    public void setPreferredYMin(DoubleModel model)
    {
        preferredYMin = model;
        fitUnsetView();
    }

    public DoubleModel getPreferredYMax()
    {
        return preferredYMax;
    }

    public void setPreferredYMax(DoubleModel model)
    {
        preferredYMax = model;
        fitUnsetView();
    }

    /** Until someone sets the view's range, it shows the preferred rectangle of the scene. */
    private void fitUnsetView()
    {
        // Once the range is set, or while the scene has no extent, the view is left alone.
        if (rangeSet || elementsBoundingBox() == null)
            return;
        Rectangle2D preferred = preferredViewRectangle();
        // A zero height would make setGlobalRect throw, so such a rectangle is not applied.
        if (preferred.getWidth() != 0 && preferred.getHeight() != 0)
        {
            view.setGlobalRect(preferred);
            // The view's listener marked the range as set during setGlobalRect; the fit does not
            // count, so this is undone.
            rangeSet = false;
        }
    }

    /** Keeps a few pixels free at the left and right ends, so marks at chromosome ends show whole. */
    public void gapChromEdges()
    {
        // Only the first call changes the display rectangle.
        if (!gapChromEdges)
        {
            gapChromEdges = true;
            updateDisplayRect();
        }
    }

    /** Pixels kept free at each of the left and right ends (0 until gapChromEdges() is called). */
    public int getEdgesGap()
    {
        return gapChromEdges ? CHROM_EDGE_GAP : 0;
    }

    /** The tooltip comes from fun instead of the scene's elements. */
    public void setToolTipFun(Fun<ContinuousMouseEvent, String> fun)
    {
        toolTipFun = fun;
    }

    public void addContinuousMouseListener(ContinuousMouseListener l)
    {
        continuousMouseListeners.add(l);
    }

    public void removeAllContinuousMouseListeners()
    {
        continuousMouseListeners.clear();
    }

    /** Listens without keeping the listener alive. */
    public void addWeakRepaintListener(RepaintListener l)
    {
        // References whose listener is gone are dropped on the next repaint.
        repaintListeners.add(new WeakReference<>(l));
    }

    /** Redraws the scene instead of reusing the cached image. */
    public void hardRepaint()
    {
        redraw();
    }

    /**
     * hardRepaint's work, for the view and scene changes: not the overridable hardRepaint, which
     * subclasses (the BAM tracks) are not ready for while their constructors run.
     */
    private void redraw()
    {
        cacheValid = false;
        repaint();
    }

    @Override
    public void repaint(long tm, int x, int y, int width, int height)
    {
        super.repaint(tm, x, y, width, height);
        // repaintListeners is null while the JPanel constructor runs.
        if (repaintListeners == null)
            return;
        // Collected and removed in one call, so the copy-on-write list is copied once.
        List<WeakReference<RepaintListener>> gone = new ArrayList<>();
        for (WeakReference<RepaintListener> ref : repaintListeners)
        {
            RepaintListener l = ref.get();
            if (l == null)
                gone.add(ref);
            else
                l.repaint(this, tm, x, y, width, height);
        }
        repaintListeners.removeAll(gone);
    }

    @Override
    public void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);
        // A new size changes the display rectangle, whose change redraws the scene.
        updateDisplayRect();
    }

    @Override
    public void setBorder(Border border)
    {
        super.setBorder(border);
        // The view is null while the JPanel constructor sets its default border.
        if (view != null)
            updateDisplayRect();
    }

    /** The view shows its range in the panel less the border insets (and the end gaps). */
    private void updateDisplayRect()
    {
        Insets in = getInsets();
        int gap = getEdgesGap();
        // Example: width 200, insets 5 left and 5 right, gap 2: the display starts at x 7 and is
        // 186 wide.
        view.setDisplayRect(new Rectangle(in.left + gap, in.top,
                getWidth() - in.left - in.right - 2 * gap, getHeight() - in.top - in.bottom));
    }

    @Override
    public String getToolTipText(MouseEvent e)
    {
        ContinuousMouseEvent ce = toContinuous(e);
        // toolTipFun takes precedence over any set tooltip text and over the scene.
        if (toolTipFun != null)
            return toolTipFun.eval(ce);
        String text = super.getToolTipText(e);
        if (text != null)
            return text;
        return scene.toolTip(ce);
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        paintInternal(g, false, false);
    }

    /**
     * Paints background, scene and top layer into g. refresh redraws the scene instead of using
     * the cached image; direct paints the scene straight into g (vector output, for printing)
     * without touching the cache.
     */
    public void paintInternal(Graphics graphics, boolean refresh, boolean direct)
    {
        Graphics2D g = (Graphics2D) graphics;
        updateDisplayRect();
        int w = getWidth(), h = getHeight();
        // Nothing is painted at zero size, which also keeps a zero-size image from being made.
        if (w <= 0 || h <= 0)
            return;
        if (isOpaque())
        {
            g.setColor(getBackground());
            g.fillRect(0, 0, w, h);
        }
        AffineTransform global2display = view.global2display();
        Rectangle display = view.displayRect();
        // The caller's clip is saved here and put back at the end.
        Shape clip = g.getClip();
        g.clip(display);
        // The part of the caller's clip inside the display; the whole display when there is no
        // clip.
        Rectangle update = g.getClipBounds();
        if (direct)
        {
            scene.paint(g, global2display, display, update == null ? display : update);
        }
        else
        {
            // The cache is rebuilt when asked, when stale, or when the panel size changed.
            if (refresh || !cacheValid || cache == null || cache.getWidth() != w || cache.getHeight() != h)
                renderCache(global2display, display, w, h);
            // The cache is panel-sized, so it is drawn at the origin, under the display clip.
            g.drawImage(cache, 0, 0, null);
        }
        // Painted on every call, over the cached scene.
        if (topLayer != null)
            topLayer.paint(g, global2display, display, update == null ? display : update);
        g.setClip(clip);
    }

    private void renderCache(AffineTransform global2display, Rectangle display, int w, int h)
    {
        if (cache == null || cache.getWidth() != w || cache.getHeight() != h)
            cache = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D cg = cache.createGraphics();
        try
        {
            // Cleared to transparent, so the background painted into g shows through and nothing
            // of the previous image remains.
            cg.setComposite(java.awt.AlphaComposite.Clear);
            cg.fillRect(0, 0, w, h);
            cg.setComposite(java.awt.AlphaComposite.SrcOver);
            cg.setFont(getFont());
            // Clipped to the display, so elements cannot paint into the border area of the image.
            cg.clip(display);
            // The whole display is rendered, since the image is reused for any later update
            // region.
            scene.paint(cg, global2display, display, display);
        }
        finally
        {
            cg.dispose();
        }
        // Only reached when painting succeeded; after an exception the cache stays stale.
        cacheValid = true;
    }
}
