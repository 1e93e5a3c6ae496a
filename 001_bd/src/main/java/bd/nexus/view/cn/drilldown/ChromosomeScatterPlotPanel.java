/*
 * Shows one chromosome of a single sample at a time: an ideogram strip, annotation tracks, a
 * copy-number probe scatter plot and, when the model has zygosity data and enough height is
 * allotted, an allelic-ratio scatter plot below it. The constructor runs initComponents, then
 * initializeViewElements, then wireComponentsAndData, and that order is required because each step
 * reads panels, tools or element arrays made by the one before. Chromosome choice flows from the
 * combo box into the shared SingleSelectionModel and back through setState, which swaps every
 * panel's scene to the per-chromosome element at that index and resets zoom bounds. Each toolbar
 * toggle fires the matching tool action from every panel's ToolManager, and applySelection
 * replaces the call and zygosity shading in place when the chosen calls change.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginProbeColors;
import bd.uiutil.components.VgRegionPaintedBarElement;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SingleSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.IntRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.SNPSegConstants;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexcommon.ui.SaveImageButton;
import legacy.bd.nexus.data.CallConstants;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.options.ResultsViewOptionData;
import legacy.bd.nexus.ui.DBQueryTool;
import legacy.bd.nexus.ui.GeneRegionTabs;
import legacy.bd.nexus.ui.GenomeBackgroundElement;
import legacy.bd.nexus.ui.MarkTool;
import legacy.bd.nexus.ui.PrintablePanel;
import legacy.bd.nexus.ui.RegionLookupPanel;
import legacy.bd.nexus.ui.TrackPanel;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.nexus.ui.db.RegionFilterDialog;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.nexus.ui.options.TrackSelectionDialog;
import legacy.bd.nexus.ui.sampledrilldown.AddRegionPanel;
import legacy.bd.nexus.ui.sampledrilldown.CallInfo;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;
import legacy.bd.nexus.ui.sampledrilldown.HScrollbar;
import legacy.bd.nexus.ui.sampledrilldown.HorizontalChromIdeogramZoomTool;
import legacy.bd.nexus.ui.sampledrilldown.RegionLocatorTool;
import legacy.bd.nexus.ui.sampledrilldown.SingleSampleCallsPanel;
import legacy.bd.nexus.ui.sampledrilldown.SingleSampleDrillDownPanel;
import legacy.bd.nexus.ui.sampledrilldown.VScrollbar;
import legacy.bd.nexus.ui.sampledrilldown.VerticalChromIdeogramZoomTool;
import legacy.bd.nexus.ui.vis.CallBarsViewElement;
import legacy.bd.nexus.ui.vis.ZygosityBarsViewElement;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.continuous.AbstractScatterElement;
import legacy.bd.ui.continuous.Axes;
import legacy.bd.ui.continuous.BoundedLineElement;
import legacy.bd.ui.continuous.ColorRef;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.FilledShapeElement;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.LabeledYAxisBorder;
import legacy.bd.ui.continuous.MutableSceneElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.ViewCoordinator;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewElementAdapter;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;
import legacy.bd.ui.continuous.tool.ToolManager;
import legacy.bd.ui.continuous.tool.ZoomTool;
import legacy.bd.util.Array;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;
import legacy.bd.util.Pair;
import legacy.bd.util.Triple;

import net.miginfocom.swing.MigLayout;

public class ChromosomeScatterPlotPanel extends JPanel {
    /**
     * Pixel width of the vertical ideogram zoom strip; when that strip is used, the scatter border
     * and scrollbar insets shrink their left gap by this much so plot x positions stay aligned
     * with the ideogram and tracks.
     */
    private static final int VERT_ZOOM_WIDTH = 45;
    /**
     * Left margin in pixels shared by the chromosome panel insets, the track panel and the scatter
     * axes border, keeping one x scale across the stacked views.
     */
    private static final int LEFT_GAP = 100;
    private static final int RIGHT_GAP = 10;
    private ViewerPanel chromPanel;
    private ViewerPanel scatterPanel;
    private ViewerPanel snpPanel;
    private TrackPanel tracksPanel;
    private HorizontalChromIdeogramZoomTool resizingPanel;
    private VerticalChromIdeogramZoomTool vertResizingPanel;
    /**
     * Full chromosome name ("chr" plus the combo item) of the current selection, written by
     * setState and used by tool tips and zygosity-track clicks to map x positions to regions.
     */
    private String chromosome;
    /**
     * The element arrays below are indexed by chromosome in the order of organism.chromosomes();
     * setState picks one entry of each for the selected index.
     */
    private SceneElement[] chromElements;
    private CalledChromosomeElement[] calledChromElements;
    /**
     * Built only when the vertical ideogram zoom strip exists; the horizontal strip reuses
     * calledChromElements instead.
     */
    private CalledChromosomeElement[] vertChromElemnets;
    private SceneElement[] scatterElements;
    private SceneElement[] snpScatterElements;
    /**
     * One tool manager per plotting panel; the SNP one exists only when the SNP panel was created.
     */
    private ToolManager chromToolManager;
    private ToolManager scatterToolManager;
    private ToolManager snpScatterToolManager;
    /**
     * Insets for the band-label border on the chromosome strip and the horizontal zoom strip;
     * built in initComponents and read by setChromPanelBorder.
     */
    private Insets chromInsets;
    private JToolBar toolBar;

    /**
     * Scatter element that adds overlap lookup and HTML tool tips on top of
     * AbstractScatterElement. Subclasses supply getData, the painter's view-space coordinates, and
     * dataOfPosition, the raw start, end and value buffers for the chromosome at a global x
     * position; getIndexesRange and toolTip work only from the latter.
     */
    abstract public static class ScatterElement extends AbstractScatterElement {
        /**
         * Defaults: points outside the view are hidden on both axes and the size passed to the
         * parent constructor is 2.0.
         */
        private ScatterElement() {
            this(false, false, 2.0);
        }

        public ScatterElement(boolean showPointsOutsideX, boolean showPointsOutsideY, double legSize) {
            super(showPointsOutsideX, showPointsOutsideY, legSize);
        }

        protected abstract Info getData(AffineTransform view);

        protected abstract Triple<IntBuffer, IntBuffer, FloatBuffer> dataOfPosition(double globPos);

        /**
         * Returns indexes of probes whose inclusive [start, end] overlaps [xStart, xEnd] and whose
         * value lies in [yLow, yHigh]. A binary search on ends finds the first probe that can
         * reach xStart, and the walk stops at the first probe starting past xEnd, so both buffers
         * must be ascending. Example: starts {5,15,25}, ends {10,20,30}, xStart 18, xEnd 22: the
         * search misses and gives index 1; probe 1 (15..20) overlaps, probe 2 starts at 25 > 22
         * and ends the loop.
         */
        public List<Integer> getIndexesRange(int xStart, int xEnd, float yLow, float yHigh) {
            // The midpoint uses integer division; for a single-chromosome element the buffers
            // returned do not depend on it.
            Triple<IntBuffer, IntBuffer, FloatBuffer> data = dataOfPosition((xStart+xEnd)/2);
            final IntBuffer starts = data.first;
            final IntBuffer ends = data.second;
            final FloatBuffer values = data.third;
            int start = Array.binarySearch(ends, xStart);
            ArrayList<Integer> result = new ArrayList<Integer>();
            // A negative search result is decoded as the insertion point (-start-1), the same
            // convention as java.util.Arrays, so current is never negative.
            int current = start < 0 ? -start-1 : start;
            while (current < starts.limit() && starts.get(current) <= xEnd) {
                // Probes are skipped rather than ending the scan when their end falls before
                // xStart, because later probes may still overlap.
                if (ends.get(current) >= xStart) {
                    float value = values.get(current);
                    if (value >= yLow && value <= yHigh) {
                        result.add(current);
                    }
                }

                current++;
            }
            return result;
        }

        /**
         * Builds an HTML list of the probes within three pixels of the cursor, or returns null
         * when there are none. The y half-height is -3 times pixelHeight, so the y window runs low
         * to high when pixelHeight is negative.
         */
        public String toolTip(ContinuousMouseEvent cme) {
            double width = 3 * cme.pixelWidth();
            double height = -3 * cme.pixelHeight();
            double x = cme.getX();
            double y = cme.getY();
            // Adding 0.5 before the int cast rounds the x bounds to the nearest base rather than
            // truncating.
            List<Integer> indexes = getIndexesRange((int) (x + 0.5 - width), (int) (x + 0.5 + width),
                    (float) (y - height), (float) (y + height));
            if (indexes.isEmpty()) {
                return null;
            } else {
                int maxEntries = 10;
                StringBuilder sb = new StringBuilder("<html>");
                NumberFormat intFmt = NumberFormat.getInstance();

                Triple<IntBuffer, IntBuffer, FloatBuffer> data = dataOfPosition(x);
                int firstInd = 0;
                // Number of hits beyond the ten shown. When two or more are hidden the listing
                // starts at hidden/2, so the shown window sits in the middle: 25 hits give hidden
                // 15, first index 7, entries 7 to 16, with "..." above and below. With exactly one
                // extra hit the first ten are shown and only the trailing "..." appears.
                int hidden = indexes.size() - maxEntries;

                if (hidden >= 2) {
                    sb.append("...<br>");
                    firstInd = hidden / 2;
                }

                int cnt = 0;
                // cnt++ < maxEntries caps the output at ten lines whatever firstInd is.
                for (int i = firstInd; i < indexes.size() && cnt++ < maxEntries; ++i) {
                    int ind = indexes.get(i);
                    int start = data.first.get(ind);
                    sb.append(intFmt.format(start));
                    int end = data.second.get(ind);
                    // A single-base probe prints only its start; a wider one prints start-end,
                    // both with locale grouping.
                    if (start != end) {
                        sb.append("-");
                        sb.append(intFmt.format(end));
                    }
                    sb.append("=");
                    sb.append(data.third.get(ind));
                    sb.append("<br>");
                }
                if (hidden > 0) {
                    sb.append("...");
                }
                sb.append("</html>");
                return sb.toString();
            }
        }

    }


    /**
     * Scatter of one chromosome's probes held in parallel buffers (starts, midpoints, ends,
     * values) indexed by probe; colors come from parent-of-origin data, per-probe channel colors
     * or a single shared color, in that priority.
     */
    public static class ChromosomeScatterElement extends ScatterElement {
        private IntBuffer starts, midpoints, ends;
        private FloatBuffer ys;
        private Color[] channelColors;
        /**
         * Cached by boundingBox on first use and never cleared, so the buffers must not change
         * afterward.
         */
        Rectangle2D boundingBox;
        ColorRef singleChannelColor;
        ParentOfOriginProbeColors parentOfOrigins;

        public void paint(Graphics2D g, AffineTransform g2d, Rectangle viewRegion, Rectangle updateRegion) {
            // A null single-channel reference paints always; otherwise painting is skipped while
            // that reference reports itself hidden.
            if(singleChannelColor == null || (singleChannelColor != null && singleChannelColor.isVisible()))
            {
                super.paint(g, g2d, viewRegion, updateRegion);
            }
        }

        public ChromosomeScatterElement(IntBuffer starts, IntBuffer midpoints, IntBuffer ends, FloatBuffer y,
                                        Color[] colors, ColorRef singleChannelColor,
                                        ParentOfOriginProbeColors parentOfOrigins,
                                        boolean showOutsideX, boolean showOutsideY, double spotRad) {
            super(showOutsideX, showOutsideY, spotRad);
            this.midpoints = midpoints;
            this.starts = starts;
            this.ends = ends;
            this.ys = y;
            Array.sort(midpoints, 0, midpoints.limit() - 1);
            this.channelColors = colors;
            this.singleChannelColor = singleChannelColor;
            this.parentOfOrigins = parentOfOrigins;
        }

        /**
         * Returns null when there are no probes, else a cached box. X runs half a base beyond the
         * extreme start and end so edge probes are fully inside (starts min 100, ends max 500 give
         * 99.5..500.5); y uses only finite values so NaN or infinite probes cannot stretch the
         * box.
         */
        public Rectangle2D boundingBox() {
            if (midpoints.limit() == 0) {
                return null;
            } else {
                if (boundingBox != null) {
                    return boundingBox;
                }

                double xmin = Array.min(starts) - 0.5;
                double xmax = Array.max(ends) + 0.5;
                double ymin = ys.get(Array.minFiniteInd(ys));
                double ymax = ys.get(Array.maxFiniteInd(ys));
                Rectangle2D.Double d = new Rectangle2D.Double();
                d.setFrameFromDiagonal(xmin, ymin, xmax, ymax);
                boundingBox = d;
                return d;
            }
        }

        /**
         * Copies the six affine components once and returns an Info whose getters apply x' = sx*x
         * + rx*y + tx and y' = sy*y + ry*x + ty, the AffineTransform formula including shear, to
         * each probe on demand.
         */
        protected Info getData(AffineTransform view) {
            // Read once per getData call, so a color change in the reference shows up on the next
            // repaint, not mid-paint.
            final Color singleChannelColor = this.singleChannelColor.getColor();
            double sx = view.getScaleX();
            double rx = view.getShearX();
            double tx = view.getTranslateX();
            double sy = view.getScaleY();
            double ry = view.getShearY();
            double ty = view.getTranslateY();
            return new Info() {
                // Probes listed in the parent-of-origin data take that color first; otherwise
                // per-probe channel colors are used when present, else the shared single color.
                public Color getColor(int ind) {
                    if(parentOfOrigins.containsProbeIndex(ind))
                    {
                        return parentOfOrigins.getColor(ind);
                    }
                    return channelColors != null ? channelColors[ind] : singleChannelColor;
                }
                
                public boolean isColorCoded(int ind) {
                    return parentOfOrigins.containsProbeIndex(ind);
                }

                public double getX(int ind) {
                    return sx *
                            midpoints.get(ind) +
                            rx * ys.get(ind) +
                            tx;
                }

                // The end is pushed half a base right and the start (below) half a base left, so a
                // probe spans whole bases: start 100, end 100 covers 99.5..100.5.
                public double getEndX(int ind) {
                    return sx * (ends.get(ind) + 0.5) + rx * ys.get(ind) + tx;
                }

                public double getStartX(int ind) {
                    return sx * (starts.get(ind) - 0.5) + rx * ys.get(ind) + tx;
                }

                public double getY(int ind) {
                    return sy * ys.get(ind) +
                            ry * midpoints.get(ind) +
                            ty;
                }


                public int size() {
                    return midpoints.limit();
                }
            };
        }

        /**
         * The element covers a single chromosome, so the same three buffers serve every position.
         */
        protected Triple<IntBuffer, IntBuffer, FloatBuffer> dataOfPosition(double globPos) {
            return Triple.create(starts, ends, ys);
        }
    }


    /**
     * Draws a polyline through one chromosome's per-probe values, used for the moving average,
     * with a configurable stroke width and a ColorRef that can hide it.
     */
    public static class ChromosomeConnectedPointsElement extends ViewElementAdapter {
        private IntBuffer x;
        private IntBuffer starts;
        private IntBuffer ends;
        private FloatBuffer y;
        ColorRef colorRef;
        int lineWidth;

        /**
         * Convenience constructor that wraps a fixed color in a ColorRef whose getColor always
         * returns it.
         */
        public ChromosomeConnectedPointsElement(IntBuffer starts, IntBuffer xv, IntBuffer ends, FloatBuffer yv, Color c, int lineWidth) {
            this(starts, xv, ends, yv, new ColorRef() {
                public Color getColor() {
                    return c;
                }
            }, lineWidth);
        }

        public ChromosomeConnectedPointsElement(IntBuffer starts, IntBuffer xv, IntBuffer ends, FloatBuffer yv, ColorRef ref, int lineWidth) {
            x = xv;
            y = yv;
            colorRef = ref;
            this.starts = starts;
            this.ends = ends;
            this.lineWidth = lineWidth;
        }


        /**
         * Skips segments that miss the view rectangle and rounds end points to whole pixels before
         * drawing.
         */
        private void drawLine(Graphics2D g, Rectangle viewRect, double x1, double y1, double x2, double y2) {
            if (viewRect.intersectsLine(x1, y1, x2, y2)) {
                g.drawLine((int) Math.round(x1), (int) Math.round(y1), (int) Math.round(x2), (int) Math.round(y2));
            }
        }

        final static Stroke myStroke = new BasicStroke(1f);

        final int getX(int i) {
            return x.get(i);
        }

        final float getY(int i) {
            return y.get(i);
        }

        /**
         * Uses only scale and translate from the transform, ignoring shear. The line starts half a
         * base before the first probe's start, passes through midpoints of the middle probes and
         * ends half a base past the last probe's end, so it covers the full probed span: for three
         * probes the x points are start0-0.5, mid1, end2+0.5. With a single probe the loop does
         * not run and nothing is drawn; the caller's stroke is restored afterward.
         */
        public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRect, Rectangle updateRegion) {
            if (x.limit() == 0 || !colorRef.isVisible()) {
                return;
            } else {
                double sx = global2view.getScaleX();
                double sy = global2view.getScaleY();
                double tx = global2view.getTranslateX();
                double ty = global2view.getTranslateY();

                Stroke stroke = g.getStroke();
                g.setStroke(new BasicStroke(lineWidth));

                Color c = colorRef.getColor();

                g.setColor(c);
                float x1 = (float) (sx * (starts.get(0) - 0.5) + tx);
                float y1 = (float) (sy * getY(0) + ty);
                int len = x.limit();
                for (int i = 1; i < len; ++i) {
                    double xal = getX(i);
                    if (i + 1 == len) {
                        xal = ends.get(i) + 0.5;
                    }
                    float x2 = (float) (sx * xal + tx);
                    float y2 = (float) (sy * getY(i) + ty);
                    drawLine(g, viewRect, x1, y1, x2, y2);
                    x1 = x2;
                    y1 = y2;
                }

                g.setStroke(stroke);
            }
        }
    }

    /**
     * Whole-genome scatter with chromosomes laid end to end: each chromosome's local positions are
     * shifted by boundries[chr], and the per-chromosome buffer arrays are indexed by chromosome.
     */
    public static class GenomeScatterElement extends ScatterElement implements GenomeScatterElementable {
        protected double[] boundries;
        protected IntBuffer midpoints[], starts[], ends[];
        protected FloatBuffer values[];
        private Color[][] channelColors;
        /**
         * Cached box; computed on first request and not recomputed afterward.
         */
        private Rectangle2D bbox;
        private Color[] chromRainbowColors;
        private Color soleColor;
        private boolean isVisible = true;

        /**
         * Visibility comes only from the last setSoleColorRef call; it starts true.
         */
        public void paint(Graphics2D g, AffineTransform g2d, Rectangle viewRegion, Rectangle updateRegion) {
            if(isVisible)
            {
                super.paint(g, g2d, viewRegion, updateRegion);
            }
        }

        public GenomeScatterElement(double[] boundries, IntBuffer[] starts, IntBuffer[] midpoints, IntBuffer[] ends,
                                    FloatBuffer[] values, Color[][] colors, boolean showOutsideX, boolean showOutsideY,
                                    double spotRad) {
            super(showOutsideX, showOutsideY, spotRad);
            this.boundries = boundries;
            this.midpoints = midpoints;
            this.values = values;
            this.starts = starts;
            this.ends = ends;
            this.channelColors = colors;
        }

        /**
         * Per-chromosome colors used when a chromosome has no channel colors and no sole color is
         * set.
         */
        public void setChromosomeColors(Color[] colors) {
            this.chromRainbowColors = colors;
        }

        /**
         * Takes a snapshot of color and visibility; later changes to the reference take effect
         * only after another call.
         */
        @Override
        public void setSoleColorRef(ColorRef soleColor) {
            this.soleColor = soleColor.getColor();
            this.isVisible = soleColor.isVisible();
        }

        /**
         * X spans midpoint extremes shifted by each chromosome's offset, skipping empty
         * chromosomes; with no probes at all it falls back to 0..1. Y spans the value extremes of
         * non-empty chromosomes, falling back to -0.01..0.01 when the minimum is infinite or NaN
         * so the box always has height.
         */
        private Rectangle2D computeBoundingBox() {
            double xmin = Double.POSITIVE_INFINITY;
            double xmax = Double.NEGATIVE_INFINITY;
            int len;
            for (int chr = 0; chr < midpoints.length; ++chr) {
                len = midpoints[chr].limit();
                if (len > 0) {
                    xmin = Math.min(xmin, Array.min(midpoints[chr]) + boundries[chr]);
                    xmax = Math.max(xmax, Array.max(midpoints[chr]) + boundries[chr]);
                }
            }
            if (Double.isInfinite(xmin)) {
                xmin = 0;
                xmax = 1;
            }

            double ymin = Double.POSITIVE_INFINITY;
            double ymax = Double.NEGATIVE_INFINITY;
            for (int chr = 0; chr < values.length; ++chr) {
                len = midpoints[chr].limit();
                if (len > 0) {
                    ymin = Math.min(ymin, Array.min(values[chr]));
                    ymax = Math.max(ymax, Array.max(values[chr]));
                }
            }
            if (Double.isInfinite(ymin) || Double.isNaN(ymin)) {
                ymin = -0.01;
                ymax = 0.01;
            }

            Rectangle2D.Double result = new Rectangle2D.Double();
            result.setFrameFromDiagonal(xmin, ymin, xmax, ymax);
            return result;
        }


        public Rectangle2D boundingBox() {
            if (bbox == null) {
                bbox = computeBoundingBox();
            }
            return bbox;
        }

        /**
         * Finds the visible chromosomes from the visible model x range. startChrom is the
         * chromosome whose offset precedes x1, clamped to 0; endChrom is the first offset at or
         * past x2, clamped to the last boundary index, and is exclusive. Example boundries
         * {0,100,250,400}: x1 120 gives 1, x2 300 gives 3, so chromosomes 1 and 2 are drawn; x2
         * exactly 250 gives 2, leaving only chromosome 1.
         */
        protected Info getData(AffineTransform view) {
            int startChrom = Arrays.binarySearch(boundries, visibleModelPoint1.getX());
            if (startChrom < 0) startChrom = -startChrom - 2;
            if (startChrom < 0) startChrom = 0;
            int endChrom = Arrays.binarySearch(boundries, visibleModelPoint2.getX());
            if (endChrom < 0) endChrom = -endChrom - 1;
            if (endChrom == boundries.length) --endChrom;


            // Info indexes run 0..totalSize-1 across the visible chromosomes concatenated in
            // order; null buffers add nothing.
            int totalSize = 0;
            for (int i = startChrom; i < endChrom; ++i) {
                IntBuffer xval = midpoints[i];
                if (xval != null) totalSize += xval.limit();
            }

            return getGenomeInfo(startChrom, endChrom, totalSize,
                    view.getScaleX(), view.getShearX(), view.getTranslateX(),
                    view.getScaleY(), view.getShearY(), view.getTranslateY());
        }

        /**
         * Factory for the Info object, kept protected so subclasses can return a different
         * implementation with the same visible range.
         */
        protected Info getGenomeInfo(int startChrom, int endChrom, int totalSize,
                                     double scaleX, double shearX, double translateX, double scaleY, double shearY, double translateY) {
            return new GenomeScatterDataInfo(startChrom, endChrom, totalSize,
                    scaleX, shearX, translateX, scaleY, shearY, translateY);
        }

        /**
         * Maps a flat index over the visible chromosomes to a chromosome and local index, and
         * caches that probe's view coordinates and color in fields so successive getters for the
         * same index reuse the work.
         */
        protected class GenomeScatterDataInfo implements Info {
            protected int index = -1;
            protected double startX, midX, endX, y;
            protected int chr;
            protected Color color;
            protected final int chrStart;
            protected final int chrEnd;
            protected final int sz;
            protected final double sx;
            protected final double rx;
            protected final double tx;
            protected final double sy;
            protected final double ry;
            protected final double ty;

            public GenomeScatterDataInfo(int startChrom, int endChrom, int totalSize,
                                         final double scaleX, final double shearX, final double translateX, final double scaleY, final double shearY,
                                         final double translateY) {
                this.chrStart = startChrom;
                this.chrEnd = endChrom;
                this.sz = totalSize;
                this.sx = scaleX;
                this.rx = shearX;
                this.tx = translateX;
                this.sy = scaleY;
                this.ry = shearY;
                this.ty = translateY;
            }


            /**
             * Walks chromosomes from chrStart, subtracting each one's probe count until the index
             * fits. Example: counts {5,8} from chromosome 0 and index 7: 7 >= 5, so index becomes
             * 2 in chromosome 1. The cached index is stored after subtraction, so the early return
             * is valid only when the cached probe lies in the first visible chromosome, where
             * local and flat indexes match.
             */
            protected void seek(int ind) {
                if (this.index == ind && this.chr == this.chrStart) {
                    return;
                }

                for (int i = this.chrStart; i < this.chrEnd; ++i) {
                    if (ind < GenomeScatterElement.this.midpoints[i].limit()) {
                        this.chr = i;
                        double currentBase = GenomeScatterElement.this.boundries[this.chr];
                        IntBuffer currX = GenomeScatterElement.this.midpoints[this.chr];
                        FloatBuffer currY = GenomeScatterElement.this.values[this.chr];

                        // Color priority: per-probe channel colors for this chromosome, then the
                        // sole color, then the chromosome's rainbow color.
                        if ((GenomeScatterElement.this.channelColors != null) && (GenomeScatterElement.this.channelColors[this.chr] != null)) {
                            this.color = GenomeScatterElement.this.channelColors[this.chr][ind];
                        }
                        else if (GenomeScatterElement.this.soleColor != null){
                            this.color = GenomeScatterElement.this.soleColor; 
                        }
                        else {
                            this.color = GenomeScatterElement.this.chromRainbowColors[this.chr]; 
                        }

                        this.index = ind;
                        // Genome-wide x of the probe: chromosome offset plus local midpoint, also
                        // used as the shear term for y.
                        final double adjX = currentBase + currX.get(ind);

                        this.midX = this.sx * adjX + this.rx * currY.get(ind) + this.tx;
                        // Start uses the raw start while end adds one base, treating the end as
                        // inclusive; for start 100 and end 100 the probe spans 100..101.
                        this.startX = this.sx * (currentBase + ChromosomeScatterPlotPanel.GenomeScatterElement.this.starts[this.chr].get(ind)) + this.rx * currY.get(ind) + this.tx;
                        this.endX = this.sx * (currentBase + ChromosomeScatterPlotPanel.GenomeScatterElement.this.ends[this.chr].get(ind) + 1.0) + this.rx * currY.get(ind) + this.tx;
                        this.y = this.sy * currY.get(ind) + this.ry * adjX + this.ty;

                        return;
                    }
                    ind -= ChromosomeScatterPlotPanel.GenomeScatterElement.this.midpoints[i].limit();
                }
            }

            public Color getColor(int ind) {
                seek(ind);
                return color;
            }
            
            /**
             * The genome view has no parent-of-origin coloring, so no probe is marked as
             * color-coded.
             */
            public boolean isColorCoded(int ind){
            	return false;
            }

            public int size() {
                return sz;
            }

            public double getX(int ind) {
                seek(ind);
                return midX;
            }

            public double getStartX(int ind) {
                seek(ind);
                return startX;
            }

            public double getEndX(int ind) {
                seek(ind);
                return endX;
            }

            public double getY(int ind) {
                seek(ind);
                return y;
            }

        }

        /**
         * Index of the chromosome whose offset is at or before globPos; an exact offset match
         * returns that chromosome, and a position past every offset is pulled back to the last
         * index.
         */
        private int chromInd(double globPos) {
            int chromInd = Arrays.binarySearch(boundries, globPos);
            if (chromInd < 0) chromInd = -chromInd - 2;
            if (chromInd == boundries.length) --chromInd;
            return chromInd;
        }

        /**
         * Returns empty buffers, so getIndexesRange never enters its loop and toolTip returns null
         * for the genome view.
         */
        protected Triple<IntBuffer, IntBuffer, FloatBuffer> dataOfPosition(double globPos) {
            return Triple.create(IntBuffer.allocate(0), IntBuffer.allocate(0), FloatBuffer.allocate(0));
        }
    }


    /**
     * Holds short chromosome names; code that needs a full name prefixes "chr", and the lookup
     * panel strips three characters to go back.
     */
    private JComboBox chromCombo = new JComboBox();
    private PrintablePanel printable;
    String sampleName;
    private Organism organism;
    private RegionLookupPanel regionLookupPanel;
    private Frame frame;
    /**
     * Gates the database query button and the region query settings button in the toolbar.
     */
    private boolean enterpriseEdition;
    private DBQueryTool dbQueryTool;
    /**
     * Created only by createDBQueryButton, which runs only when enterpriseEdition is set, so it is
     * null otherwise.
     */
    private JToggleButton dbQueryButton;
    private JToggleButton regionLocatorButton;
    /**
     * Set to "Allelic Ratio" only while a zygosity-track click is being handled and reset to null
     * afterward; the query and locator tools read it to pick the event type.
     */
    private String viewName;
    /**
     * Zoom and center tools per panel. All but chrZoom are made in initComponents and chrZoom in
     * wireComponentsAndData; the snp ones exist only with the SNP panel; setState resets all of
     * their bounds.
     */
    ZoomTool scatterZoom, scatterHorizontalZoom, chrZoom, snpHorizontalZoom, snpScatterZoom, scatterCenter, chrCenter,
            snpScatterCenter;
    RegionLocatorTool regionLocatorTool;
    private SingleSampleCallsPanel singleSampleCallsPanel;
    /**
     * Present only when the model has zygosity calls; applySelection swaps its data and repaints
     * its track.
     */
    private MutableValuedGenomeRegionBarElement zygElement;
    ViewerPanel zygTrackPanel;
    private MarkTool markTool;
    /**
     * Per-chromosome containers whose children are replaced by applySelection; the zygosity array
     * exists only when SNP elements were built.
     */
    private MutableSceneElement[] callShadingElements, zygosityShadingElements;
    /**
     * Read once at construction; both the baseline line and the call shading start from this y
     * value.
     */
    private double baseline = DisplayOptions.getInstance().getSegmentViewBaaseline();

    /**
     * initComponents must run first because initializeViewElements reads markTool, the ideogram
     * strips and the panels, and wireComponentsAndData needs both the panels and the element
     * arrays.
     */
    public ChromosomeScatterPlotPanel(Frame frame, SingleSampleDrillDownModel model, SingleSelectionModel selection,
            DoubleModel minModel, DoubleModel maxModel, DoubleModel bAllHeight, boolean enterpriseEdition,
            SingleSampleCallsPanel singleSampleCallsPanel, Action filterAction, MarkTool mt) {
        this.frame = frame;
        markTool = mt;
        this.enterpriseEdition = enterpriseEdition;
        this.singleSampleCallsPanel = singleSampleCallsPanel;
        toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        // Keeps the toolbar at least 2.5% of the screen height tall.
        toolBar.setMinimumSize(new Dimension(10, (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() * 0.025)));
        sampleName = model.sample.alias();
        printable = new PrintablePanel("");
        organism = model.organism;
        initComponents(model, minModel, maxModel, bAllHeight);
        initializeViewElements(model);
        wireComponentsAndData(model, selection, filterAction);
    }

    /**
     * Sets only the scatter view's x range; the other views follow only through the view
     * coordination set up in wireComponentsAndData and initComponents.
     */
    public void setXBounds(double low, double high) {
        scatterPanel.getView().setGlobalXRange(low, high);
    }

    /**
     * Switches every panel to chromosome ind, fixes the strip and SNP y ranges, points the scatter
     * view at the chromosome's full width and bounds every zoom and center tool to the
     * chromosome's minStart..maxEnd. It uses chrZoom, so it must not run before
     * wireComponentsAndData has made that tool.
     */
    private void setState(int ind) {
        chromPanel.setScene(chromElements[ind]);
        // Only one ideogram zoom strip exists at a time: the horizontal one reuses
        // calledChromElements, the vertical one has its own array.
        if (vertResizingPanel == null) {
            if (resizingPanel != null)
                resizingPanel.setScene(calledChromElements[ind]);
        } else vertResizingPanel.setScene(vertChromElemnets[ind]);

        setChromPanelBorder(ind);
        chromPanel.getView().setGlobalYRange(-1, 2);
        chromosome = "chr" + chromCombo.getItemAt(ind);
        tracksPanel.setChromosome("chr" + chromCombo.getItemAt(ind));
        markTool.setChromosome(chromosome);

        printable.setFootage(sampleName + ": Chromosome " + chromCombo.getItemAt(ind));

        scatterPanel.setScene(scatterElements[ind]);
        if (snpPanel != null) {
            snpPanel.setScene(snpScatterElements[ind]);
            // Fixed y range with a 0.05 margin around the 0..1 allelic ratio, matching the padding
            // added to the SNP box elements.
            snpPanel.getView().setGlobalYRange(-0.05, 1.05);
        }

        Rectangle2D chromPanelBox = chromPanel.preferredViewRectangle();
        Rectangle2D scatterBox = scatterPanel.preferredViewRectangle();

        // When the scatter's preferred view is wider than the chromosome's, some probe lies
        // outside the chromosome, and a warning dialog is shown each time this chromosome is
        // selected.
        if(chromPanelBox.getWidth() <  scatterBox.getWidth())
        {
            String msg = "Some probes have been detected to be outside<br> the defined boundary of Chromosome " + chromosome;
            SwingxUIClient.getInstance().displayHtmlMessageDialog(msg, "Incorrect Probe Data", true);
        }
        
        // Combines the chromosome's x extent with the scatter's y extent so the plot opens on the
        // whole chromosome width at full data height.
        Rectangle2D correctedBox = new Rectangle2D.Double(chromPanelBox.getX(), scatterBox.getY(), chromPanelBox.getWidth(),
                scatterBox.getHeight());

        scatterPanel.getView().setGlobalRect(correctedBox);
        int start = organism.getChromosome(chromosome).minStart;
        int end = organism.getChromosome(chromosome).maxEnd;
        ContinuousIntervalModel xb = new ContinuousIntervalModel(start, start, end, end);
        scatterCenter.setBounds(xb, null);
        scatterZoom.setBounds(xb, null);
        scatterHorizontalZoom.setBounds(xb, null);
        chrCenter.setBounds(xb, null);
        chrZoom.setBounds(xb, null);
        if (snpPanel != null) {
            snpHorizontalZoom.setBounds(xb, null);
            snpScatterZoom.setBounds(xb, null);
            snpScatterCenter.setBounds(xb, null);
        }
    }

    /**
     * Labels the strip's axis with band names placed at each band's midpoint, so a band spanning
     * 0..100 is labeled at 50; the horizontal zoom strip gets an identical border.
     */
    private void setChromPanelBorder(int ind) {
        ChromosomeInfo.Band[] bands = this.calledChromElements[ind].info().bands;
        String[] names = new String[bands.length];
        double[] positions = new double[bands.length];
        for (int i = 0; i < names.length; ++i) {
            names[i] = bands[i].name;
            positions[i] = (bands[i].start + bands[i].end) / 2;
        }


        chromPanel.setBorder(new LabeledYAxisBorder(chromInsets, names, positions, new double[0]));
        if (resizingPanel != null) {
            resizingPanel.setBorder(new LabeledYAxisBorder(chromInsets, names, positions, new double[0]));
        }
    }

    /**
     * Wraps the scatter panel with a horizontal bar at the bottom and a vertical bar at the right;
     * used only when no SNP panel is shown. The bars report fractions of the preferred view
     * rectangle, the onChange methods turn them into global ranges, and a change listener maps the
     * view back into fractions.
     */
    JPanel addScrollbars(JPanel mainDataPanel) {
        JPanel scroller = new JPanel();
        scroller.setBorder(new EmptyBorder(0, 0, 0, 0));
        scroller.setLayout(new BorderLayout());
        scroller.add(mainDataPanel, BorderLayout.CENTER);
        final HScrollbar hsb = new HScrollbar() {
            public void onChange() {
                SettableView view = scatterPanel.getView();
                Rectangle2D rect = scatterPanel.preferredViewRectangle();
                // Fractions become model x: width 1000, dx 0.2 and sx 0.5 give the range 200..700.
                double x1 = rect.getWidth() * getDx();
                double x2 = x1 + rect.getWidth() * getSx();
                view.setGlobalXRange(x1, x2);
            }

        };
        JPanel insetsPanel = new JPanel();
        insetsPanel.setLayout(new BorderLayout());
        insetsPanel.setBorder(new EmptyBorder(0, LEFT_GAP - VERT_ZOOM_WIDTH, 0, RIGHT_GAP));
        insetsPanel.add(hsb, BorderLayout.SOUTH);

        scroller.add(insetsPanel, BorderLayout.SOUTH);

        final VScrollbar vsb = new VScrollbar() {
            public void onChange() {
                SettableView view = scatterPanel.getView();
                Rectangle2D rect = scatterPanel.preferredViewRectangle();
                // The vertical fraction is centered on 0.5 and the range is negated: height 2, dy
                // 0.25 and sy 0.5 give y1 -0.5 and y2 0.5, set as 0.5 down to -0.5.
                double y1 = rect.getHeight() * (getDy() - 0.5);
                double y2 = y1 + rect.getHeight() * getSy();
                view.setGlobalYRange(-y1, -y2);
            }
        };

        insetsPanel = new JPanel();
        insetsPanel.setLayout(new BorderLayout());
        insetsPanel.setBorder(new EmptyBorder(10, 0, 40, 0));
        insetsPanel.add(vsb, BorderLayout.EAST);

        scroller.add(insetsPanel, BorderLayout.EAST);

        ChangeListener listener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                SettableView view = scatterPanel.getView();
                // With no elements there is no preferred rectangle to measure against, so the bars
                // are left as they are.
                if (scatterPanel.elementsBoundingBox() == null)  // todo refactor no elements situation
                    return;
                Rectangle2D rect = scatterPanel.preferredViewRectangle();
                Rectangle2D g = view.globalRect();
                // Reverse of the onChange formulas, so zooming or panning by other means moves the
                // bars to match.
                hsb.setRect(g.getX() / rect.getWidth(), g.getWidth() / rect.getWidth());
                vsb.setRect(0.5 - g.getY() / rect.getHeight(), -g.getHeight() / rect.getHeight());
            }
        };


        scatterPanel.getView().addChangeListener(listener);

        return scroller;
    }

    /**
     * calledChromElements must be built first because the probe and SNP builders take their
     * per-chromosome boxes from it.
     */
    private void initializeViewElements(SingleSampleDrillDownModel model) {
        ChromosomeInfo[] chroms = model.organism.chromosomes();

        calledChromElements = chromElements(chroms, model.calls, true);
        if (vertResizingPanel != null) vertChromElemnets = chromElements(chroms, model.calls, false);


        chromElements = new SceneElement[chroms.length];

        for (int ind = 0; ind < chroms.length; ++ind) {
            // Chromosome strip scene for one index: the called ideogram plus the shared mark
            // painter.
            chromElements[ind] = new SceneElement(new ViewElement[]{
                    calledChromElements[ind],
                    markTool.painter(),
            });
        }

        initializeProbeViewElements(model);
        if (model.hasZygosity()) {
            initializeSNPViewElements(model);
        }

    }

    /**
     * Builds per-chromosome allelic-ratio scenes: an invisible box padded to -0.05..1.05,
     * centromere line, SNP probes, a 0.5 reference line (with zygosity threshold bars when
     * thresholds exist), marks, SNP segments and replaceable zygosity shading.
     */
    private void initializeSNPViewElements(SingleSampleDrillDownModel model) {
        ChromosomeInfo[] chroms = model.organism.chromosomes();
        ViewElement[] probeScatterElements = probeScatterElements(model.plotData.size(),
                model.plotData.getSnpValues());
        ViewElement[] segmentElements = segmentElements(organism, model.snpSegments);
        ViewElement[] centromereLines = centromereLines(model.organism);
        InfiniteLineElement halfLine = new InfiniteLineElement(0, 0.5, 1, 0.5, Color.BLACK, 0);
        snpScatterElements = new SceneElement[chroms.length];
        ViewElement linesElement;
        if (model.zygosityThresholds == null)
            linesElement = halfLine;
        else {
            linesElement = new SceneElement(new ViewElement[]{
                    halfLine,
                    new ZygosityBarsViewElement(model.organism, model.zygosityThresholds)});
        }
        zygosityShadingElements = new MutableSceneElement[chroms.length];

        for (int ind = 0; ind < chroms.length; ++ind) {
            Rectangle2D box = calledChromElements[ind].boundingBox();
            // Adding points at x 0 also stretches the box left to 0, so the view can start at the
            // chromosome origin.
            box.add(0, -0.05);
            box.add(0, 1.05);
            EmptyViewElement boxElement = new EmptyViewElement(box);
            this.zygosityShadingElements[ind] = new MutableSceneElement(
                    zygosityShadings(model.snpCalls.get(ind)));
            snpScatterElements[ind] = new SceneElement(new ViewElement[]{
                    boxElement,
                    centromereLines[ind],
                    probeScatterElements[ind],
                    linesElement,
                    this.markTool.painter(),
                    segmentElements[ind],
                    this.zygosityShadingElements[ind]
            });
        }
    }

    /**
     * Returns no elements when call shading is turned off. Otherwise each SNP call with code 1, 3
     * or 0 becomes a translucent rectangle over the full 0..1 height; other codes get none. The
     * end is inclusive, so a call at 100..199 gives a rectangle at x 100, width 100.
     */
    private List<ViewElement> zygosityShadings(ValuedRegionList<Integer> snpCalls) {
        List<ViewElement> elems = new ArrayList<ViewElement>();
        if (DisplayOptions.getInstance().getShadeCallRegions()) {
            Map<Integer, Color> colors = new HashMap<Integer, Color>();
            colors.put(1, UIUtil.makeTransparent(UIConstants.HOMOZYGOUS_COLOR));
            colors.put(3, UIUtil.makeTransparent(UIConstants.ALLELE_IMBALANCE_COLOR));
            colors.put(0, UIUtil.makeTransparent(UIConstants.MISSING_COLOR));

            for (ValuedRegion<Integer> sc : snpCalls) {
                Color c = colors.get(sc.getValue());
                if (c != null) {
                    Rectangle2D rect = new Rectangle2D.Double(sc.start(), 0,
                            sc.end() - sc.start() + 1, 1);
                    elems.add(new FilledShapeElement(rect, c));
                }
            }
        }
        return elems;
    }


    /**
     * Builds per-chromosome copy-number scenes: an invisible box padded to -1.05..1.05, x axis,
     * centromere line, probes, call threshold bars, segments, marks, moving average, baseline line
     * and replaceable call shading.
     */
    private void initializeProbeViewElements(SingleSampleDrillDownModel model) {
        ChromosomeInfo[] chroms = model.organism.chromosomes();
        ViewElement[] probeScatterElements = probeScatterElements(model.plotData.size(),
                model.plotData.getCnValues());
        ViewElement[] segmentElements = segmentElements(organism, model.segments);
        ViewElement[] movingAverageElements = movingAverageElements(model.plotData);
        ViewElement[] centromereLines = centromereLines(model.organism);
        ViewElement[] callBars = callBars(model.organism, model.callThresholds);
        InfiniteLineElement xaxis = new InfiniteLineElement(0, 0, 1, 0, Color.BLACK, 0);
        scatterElements = new SceneElement[chroms.length];

        // Line through (0, baseline) and (10, baseline), drawn with the last argument 2 where the
        // x axis above passes 0.
        InfiniteLineElement baselineElement = new InfiniteLineElement(0, baseline, 10, baseline, Color.BLACK, 2);
        callShadingElements = new MutableSceneElement[chroms.length];
        for (int ind = 0; ind < chroms.length; ++ind) {
            Rectangle2D box = calledChromElements[ind].boundingBox();
            box.add(0, -1.05);
            box.add(0, 1.05);
            EmptyViewElement boxElement = new EmptyViewElement(box);
            this.callShadingElements[ind] = new MutableSceneElement(callShadings(model.calls.get(ind)));

            scatterElements[ind] = new SceneElement(new ViewElement[]{
                    boxElement,
                    xaxis,
                    centromereLines[ind],
                    probeScatterElements[ind],
                    callBars[ind],
                    segmentElements[ind],
                    this.markTool.painter(),
                    movingAverageElements[ind],
                    baselineElement,
                    this.callShadingElements[ind]
            });
        }
    }

    /**
     * One shading element per copy-number call, or none when call shading is turned off in the
     * display options.
     */
    private List<ViewElement> callShadings(ValuedRegionList<Integer> calls) {
        ArrayList<ViewElement> elements = new ArrayList<ViewElement>(calls.size());
        if (DisplayOptions.getInstance().getShadeCallRegions()) {
            for (ValuedRegion<Integer> c : calls)
                elements.add(new SemiBoundedIntervalElement(c, baseline));
        }
        return elements;
    }

    /**
     * Shades a call from the baseline to the edge of the view: toward the top for values above 0,
     * toward the bottom for 0 or below. It reports no bounding box, so it never widens the plotted
     * extent.
     */
    private static class SemiBoundedIntervalElement implements ViewElement {

        private static Color downColor = UIUtil.makeTransparent(UIConstants.DELETION_COLOR);
        private static Color upColor = UIUtil.makeTransparent(UIConstants.INSERTION_COLOR);
        double start, end, base;
        boolean increasing;
        Color color;

        public SemiBoundedIntervalElement(ValuedRegion<Integer> c, double baseline) {
            start = c.start();
            // Call ends are inclusive, so one is added to cover the last base.
            end = c.end() + 1;
            base = baseline;
            increasing = c.getValue() > 0;
            color = increasing ? upColor : downColor;
        }


        public Rectangle2D boundingBox() {
            return null;
        }

        public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
            Point2D p1 = global2view.transform(new Point2D.Double(start, base), null);
            Point2D p2 = global2view.transform(new Point2D.Double(end, base), null);
            Rectangle2D rect = null;
            // Screen y grows downward, so the top edge is getMinY; a gain is filled only while the
            // baseline is below that edge on screen, and a loss only while it is above the bottom
            // edge.
            if (increasing) {
                double otherY = viewRegion.getMinY();
                if (p1.getY() > otherY) {
                    rect = new Rectangle2D.Double();
                    rect.setFrameFromDiagonal(p1, new Point2D.Double(p2.getX(), otherY));
                }
            } else {
                double otherY = viewRegion.getMaxY();
                if (p1.getY() < otherY) {
                    rect = new Rectangle2D.Double();
                    rect.setFrameFromDiagonal(p1, new Point2D.Double(p2.getX(), otherY));
                }
            }
            if (rect != null) {
                g.setColor(color);
                g.fill(rect);
            }
        }

        /**
         * The element never changes after construction; new calls produce new elements through
         * MutableSceneElement.replaceElements, so listeners need not be kept.
         */
        public void addViewElementListener(ViewElementListener avp) {
            //no changes
        }

        public void removeViewElementListener(ViewElementListener avp) {
            //no changes
        }

        public String toolTip(ContinuousMouseEvent e) {
            return null;
        }
    }

    /**
     * Pushes a new set of chosen copy-number and zygosity calls into every chromosome's ideogram
     * and shading, then repaints each panel. Both genomes must be indexed by chromosome in the
     * same order as the element arrays.
     */
    public void applySelection(ValuedGenome<Integer> cnCalls,
                               ValuedGenome<Integer> zCalls) {
        if (this.calledChromElements != null) {
            for (int i = 0; i < this.calledChromElements.length; ++i) {
                ValuedRegionList<Integer> chrCNCalls = cnCalls.get(i);
                this.calledChromElements[i].setSelectedCalls(chrCNCalls);
                this.callShadingElements[i].replaceElements(callShadings(chrCNCalls));
                if (this.zygosityShadingElements != null) {
                    this.zygosityShadingElements[i].replaceElements(
                            zygosityShadings(zCalls.get(i)));
                }
                // The horizontal strip shares calledChromElements, while the vertical strip has
                // its own array that must be updated separately.
                if (vertResizingPanel == null) {
                    if (resizingPanel != null)
                        this.calledChromElements[i].setSelectedCalls(chrCNCalls);
                } else vertChromElemnets[i].setSelectedCalls(chrCNCalls);
            }

        }
        this.chromPanel.hardRepaint();
        this.scatterPanel.hardRepaint();
        if (this.snpPanel != null)
            this.snpPanel.hardRepaint();
        if (resizingPanel != null) resizingPanel.hardRepaint();
        if (vertResizingPanel != null) vertResizingPanel.hardRepaint();
        // The zygosity track keeps its own copy of the calls, so it gets the new genome and a
        // repaint here.
        if (zygElement != null) {
            zygElement.setValues(zCalls);
            zygTrackPanel.hardRepaint();
        }
    }

    /**
     * Threshold bars per chromosome name, or empty elements when no thresholds are given so scene
     * arrays keep the same length.
     */
    private static ViewElement[] callBars(Organism org, List<Map<String, String>> values) {
        String[] chroms = org.chromosomeNames();
        ViewElement[] result = new ViewElement[chroms.length];
        if (values == null) {
            for (int i = 0; i < chroms.length; ++i) {
                result[i] = new EmptyViewElement();
            }
        } else {
            for (int i = 0; i < chroms.length; ++i) {
                result[i] = new CallBarsViewElement(org, values, false, chroms[i]);
            }
        }
        return result;
    }

    /**
     * One moving-average line per plotted chromosome, or empty elements when there is no
     * copy-number data; color and line width are read from the display options once.
     */
    private static ViewElement[] movingAverageElements(SamplePlotData data) {
        ViewElement[] result = new ViewElement[data.size()];

        if (data.getCnValues() == null)
            for (int i = 0; i < result.length; ++i) {
                result[i] = new EmptyViewElement();
            }
        else {
            Color mvAvgColor = DisplayOptions.getInstance().getDrillDownColor("Moving_average_line");
            int mvAvgWidth = DisplayOptions.getInstance().getMovingAverageLineWidth();
            for (int i = 0; i < data.size(); ++i) {
                result[i] = new ChromosomeConnectedPointsElement(data.getCnValues().getStarts(i),
                        data.getCnValues().getMidpoints(i), data.getCnValues().getEnds(i),
                        data.getCnValues().getMovingAverages(i), mvAvgColor, mvAvgWidth);

            }

        }
        return result;
    }

    /**
     * Vertical line at the centromere from y 0 to 1, or an empty element when the chromosome's
     * centromere location is NaN.
     */
    private static ViewElement[] centromereLines(Organism organism) {
        ChromosomeInfo[] chromosomes = organism.chromosomes();
        ViewElement[] result = new ViewElement[chromosomes.length];
        for (int i = 0; i < chromosomes.length; ++i) {
            double centromerePosition = chromosomes[i].centromereLocation();
            if (Double.isNaN(centromerePosition))
                result[i] = new EmptyViewElement();
            else result[i] = new InfiniteLineElement(centromerePosition, 0, centromerePosition, 1, Color.BLACK);
        }
        return result;
    }

    /**
     * One called-ideogram element per chromosome, horizontal or vertical according to isHoriz,
     * each given that chromosome's calls.
     */
    private static CalledChromosomeElement[] chromElements(ChromosomeInfo[] chroms, ValuedGenome<Integer> calls, boolean isHoriz) {
        CalledChromosomeElement[] result = new CalledChromosomeElement[chroms.length];
        for (int i = 0; i < chroms.length; ++i) {
            result[i] = new CalledChromosomeElement(chroms[i], calls.get(i), isHoriz, true);
        }
        return result;
    }

    /**
     * Per-chromosome probe scatters with outside points hidden in x but shown in y and a size of
     * 2; empty elements stand in when the model has no values of this kind.
     */
    private static ViewElement[] probeScatterElements(int chroms, SamplePlotData.GenomeValues data) {
        ViewElement[] result = new ViewElement[chroms];
        if (data == null) {
            for (int i = 0; i < result.length; ++i) {
                result[i] = new EmptyViewElement();
            }
        } else {
            for (int i = 0; i < result.length; ++i) {
                result[i] = new ChromosomeScatterElement(data.getStarts(i), data.getMidpoints(i), data.getEnds(i),
                        data.getValues(i), data.getColors(i), data.singleChannelColor,data.getParentOfOriginProbeColors(i), false, true, 2);
            }
        }
        return result;
    }

    /**
     * Each segment becomes a 2-pixel horizontal line at its value from start to end+1, the
     * inclusive end widened by one base; no segments gives empty elements.
     */
    private static ViewElement[] segmentElements(Organism organism, ValuedGenome<Double> segments) {
        String[] names = organism.chromosomeNames();
        ViewElement[] result = new ViewElement[names.length];
        if (segments == null) {
            for (int i = 0; i < result.length; ++i) {
                result[i] = new EmptyViewElement();
            }
        } else {
            Color segColor = DisplayOptions.getInstance().getDrillDownColor("Segment_color");
            for (int j = 0; j < result.length; ++j) {
                ValuedRegionList<Double> segs = segments.get(j);
                List<ViewElement> elements = new ArrayList<ViewElement>(segs.size());
                for (ValuedRegion<Double> s : segs)
                    elements.add(new BoundedLineElement(s.start(), s.getValue(), s.end() + 1, s.getValue(), segColor, 2f));

                result[j] = new SceneElement(elements);
            }
        }
        return result;
    }

    /**
     * Links views, fills the combo, registers tools with each panel's manager, builds the toolbar
     * and finally applies the current selection. setState runs near the end because it needs
     * chrZoom, made here.
     */
    private void wireComponentsAndData(final SingleSampleDrillDownModel model, final SingleSelectionModel selection,
                                       Action filterAction) {

        // Insertion-ordered set of the views handed to one ViewCoordinator; the SNP view is tied
        // to the scatter view separately in initComponents.
        Set<SettableView> viewSet = new LinkedHashSet<SettableView>();
        viewSet.add(chromPanel.getView());
        viewSet.add(tracksPanel.getView());
        viewSet.add(scatterPanel.getView());
        if (vertResizingPanel == null) {
            if (resizingPanel != null) viewSet.add(resizingPanel.getView());
        } else viewSet.add(vertResizingPanel.getView());

        new ViewCoordinator(viewSet, true, false);
        for (ChromosomeInfo info : model.organism.chromosomes())
            chromCombo.addItem(info.shortName());
        // Only pushes to the selection model when the index differs, which ends the loop with the
        // selection listener that updates the combo.
        chromCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int newInd = chromCombo.getSelectedIndex();
                if (newInd != selection.getSelectedIndex()) {
                    selection.setSelectedIndex(chromCombo.getSelectedIndex());
                }
            }
        });

        chromPanel.addContinuousMouseListener(this.chromToolManager);

        scatterPanel.addContinuousMouseListener(this.scatterToolManager);
        if (this.snpPanel != null) {
            this.snpPanel.addContinuousMouseListener(this.snpScatterToolManager);
        }

        toolBar.addSeparator();

        MarkTool markTool = this.markTool;
        final JToggleButton markButton = new JToggleButton(MarkTool.icon);
        markButton.setToolTipText("Mark Location");

        chrZoom = new ZoomTool(chromPanel, true, false);
        chrZoom.setCentering(true, true);
        final JToggleButton scatterZoomButton = new JToggleButton(ZoomTool.bothIcon);
        scatterZoomButton.setToolTipText("Rectangular Zoom");

        final JToggleButton horizZoomButton = new JToggleButton(ZoomTool.horIcon);
        horizZoomButton.setToolTipText("Horizontal Zoom");
        // The same MarkTool is registered with every manager, so marks made in one panel share one
        // tool instance.
        final Action chromMarkAction = chromToolManager.addTool(this.markTool, markTool.name);
        final Action scatterMarkAction = scatterToolManager.addTool(this.markTool, markTool.name);
        final Action chromZoomAction = chromToolManager.addTool(chrZoom, "x", chrZoom.icon, chrZoom.icon);
        final Action scatterZoomAction = scatterToolManager.addTool(scatterZoom, "xy", scatterZoom.icon, scatterZoom.icon);
        final Action scatterHorizontalZoomAction = scatterToolManager.addTool(scatterHorizontalZoom, "x", scatterHorizontalZoom.icon, scatterHorizontalZoom.icon);
        final Action snpMarkAction, snpHorizontalZoomAction, snpScatterZoomAction;
        if (this.snpPanel != null) {
            snpMarkAction = snpScatterToolManager.addTool(this.markTool, markTool.name);
            snpHorizontalZoomAction = snpScatterToolManager.addTool(snpHorizontalZoom, "x", snpHorizontalZoom.icon, snpHorizontalZoom.icon);
            snpScatterZoomAction = snpScatterToolManager.addTool(snpScatterZoom, "xy", snpScatterZoom.icon, snpScatterZoom.icon);

        } else {
            snpMarkAction = null;
            snpHorizontalZoomAction = null;
            snpScatterZoomAction = null;
        }

        toolBar.add(markButton);
        toolBar.add(horizZoomButton);
        toolBar.add(scatterZoomButton);

        // Each toggle fires the matching action from every panel's manager, so the chosen tool is
        // the same across the strip, scatter and SNP panels.
        markButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chromMarkAction.actionPerformed(e);
                scatterMarkAction.actionPerformed(e);
                if (snpMarkAction != null) {
                    snpMarkAction.actionPerformed(e);
                }
            }
        });

        horizZoomButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chromZoomAction.actionPerformed(e);
                scatterHorizontalZoomAction.actionPerformed(e);
                if (snpHorizontalZoomAction != null) {
                    snpHorizontalZoomAction.actionPerformed(e);
                }
            }
        });

        // The chromosome strip gets chrZoom here, the same action used by horizontal zoom.
        scatterZoomButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                scatterZoomAction.actionPerformed(e);
                chromZoomAction.actionPerformed(e);
                if (snpScatterZoomAction != null) snpScatterZoomAction.actionPerformed(e);
            }
        });


        final JToggleButton centerButton = new JToggleButton(ZoomTool.centerIcon);
        centerButton.setToolTipText("Center View");

        final Action chrCenterAction = chromToolManager.addTool(chrCenter, "Zoom", chrCenter.icon, chrCenter.icon);
        final Action scatterCenterAction = scatterToolManager.addTool(scatterCenter, "Zoom", scatterCenter.icon,
                scatterCenter.icon);
        final Action snpScatterCenterAction;
        if (this.snpPanel != null) {
            snpScatterCenterAction = snpScatterToolManager.addTool(snpScatterCenter, "Zoom",
                    snpScatterCenter.icon, snpScatterCenter.icon);
        } else snpScatterCenterAction = null;

        toolBar.add(centerButton);

        centerButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Forces the button to stay selected so a repeat click does not leave the group
                // with nothing selected.
                centerButton.setSelected(true);
                chrCenterAction.actionPerformed(e);
                scatterCenterAction.actionPerformed(e);
                if (snpScatterCenterAction != null) {
                    snpScatterCenterAction.actionPerformed(e);
                }
            }
        });

        createRegionLocatorButton();
        toolBar.add(regionLocatorButton);

        ButtonGroup bg = new ButtonGroup();
        bg.add(markButton);
        bg.add(scatterZoomButton);
        bg.add(centerButton);
        bg.add(horizZoomButton);
        bg.add(regionLocatorButton);

        // dbQueryButton is still null at this point because createDBQueryButton runs later, and
        // ButtonGroup.add ignores null; the enterprise query button is grouped when it is created
        // below.
        bg.add(dbQueryButton);

        // Deferred to the event queue so horizontal zoom becomes the default tool after
        // construction finishes.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                horizZoomButton.doClick();
            }
        });


        if (this.enterpriseEdition) {
            toolBar.addSeparator();
            final JToggleButton queryButton = createDBQueryButton();
            toolBar.add(queryButton);
            bg.add(queryButton);

            JButton regionQuerySettingsButton = new JButton(new AbstractAction("Region Query Settings",
                    ResourceLoader.loadIcon("region_query_settings.png")) {
                public void actionPerformed(ActionEvent evt) {
                    RegionFilterDialog dialog = new RegionFilterDialog(frame);
                    dialog.setVisible(true);
                }
            });
            regionQuerySettingsButton.setText(null);
            regionQuerySettingsButton.setToolTipText("Region Query Settings");
            toolBar.add(regionQuerySettingsButton);

        }
        toolBar.addSeparator();

        JButton filterButton = new JButton(filterAction);
        filterButton.setText(null);
        filterButton.setToolTipText("Filter");
        toolBar.add(filterButton);

        JButton addRegionButton = new JButton(new AbstractAction("Add Region",
                ResourceLoader.loadIcon("add_region.png")) {
            public void actionPerformed(ActionEvent evt) {
                addRegion(model);
            }
        });
        addRegionButton.setText(null);
        addRegionButton.setToolTipText("Add Region");
        toolBar.add(addRegionButton);

        JButton modifyTracksButton = new JButton(new AbstractAction("Modify Tracks",
                ResourceLoader.loadIcon("modify_tracks.png")) {
            // Options copy taken once when the action is built and reused by every opening of the
            // track dialog.
            ResultsViewOptionData optData = OptionsData.getInstance().getResultsViewOptions().clone();

            public void actionPerformed(ActionEvent evt) {
                TrackSelectionDialog dlg = new TrackSelectionDialog(
                        (Window) getTopLevelAncestor(), optData);
                dlg.modifyTracks(tracksPanel);
            }
        });
        modifyTracksButton.setText(null);
        modifyTracksButton.setToolTipText("Modify Tracks");
        toolBar.add(modifyTracksButton);
        toolBar.addSeparator(new Dimension(50, 1));
        toolBar.addSeparator();

        JButton printButton = new JButton(ResourceLoader.loadIcon("plot_print.gif"));
        printButton.setToolTipText("Print Image");
        printButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                printable.doPrint();
            }
        });
        toolBar.add(printButton);

        toolBar.addSeparator();

        SaveImageButton saveImageButton = printable.saveImageButton();
        toolBar.add(saveImageButton);

        toolBar.addSeparator();
        toolBar.add(createRegionDrillDownButton());

        toolBar.addSeparator();
        // Lookup handler: unknown chromosomes are ignored, out-of-range spans throw
        // CompletionException carrying the bounds text, a different chromosome is selected by
        // stripping the three-letter prefix ("chr7" to "7"), and the x range is narrowed by 0.0001
        // on each side.
        regionLookupPanel = new RegionLookupPanel(organism) {
            protected void setPosition(String chr, double start, double end) {
                double err = 0.0001;
                ChromosomeInfo chrInfo = organism.getChromosome(chr);
                if (chrInfo == null) return;
                if (start < chrInfo.minStart || end > chrInfo.maxEnd)
                    throw new CompletionException(getBoundsInfo(chrInfo));
                if (!getChromosome().equals(chr)) {
                    chromCombo.setSelectedItem(chr.substring(3, chr.length()));
                }
                setXBounds(start + err, end - err);
            }

            protected String getChromosome() {
                return "chr" + chromCombo.getSelectedItem().toString();
            }
        };

        toolBar.add(regionLookupPanel);

        // Applies the initial chromosome only after all tools exist, since setState sets bounds on
        // them.
        setState(selection.getSelectedIndex());

        // Keeps the combo in step with external selection changes and always rebuilds the panel
        // state, even when the combo already matched.
        selection.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int newInd = selection.getSelectedIndex();
                if (newInd != chromCombo.getSelectedIndex())
                    chromCombo.setSelectedIndex(newInd);
                setState(newInd);
            }
        });

        // Tool painters go on the top layer so tool feedback draws over the data; the SNP panel's
        // was set in initComponents.
        chromPanel.setTopLayer(new SceneElement(new ViewElement[]{chromToolManager.painter()}));
        scatterPanel.setTopLayer(new SceneElement(new ViewElement[]{scatterToolManager.painter()}));
    }


    /**
     * Builds the database query tool, registered only with the chromosome strip manager, and its
     * toggle. getCallRegion returns null when point-based querying is on; otherwise it looks up
     * the calls table row for the clicked region, using event type "loh" during an allelic-ratio
     * click and "cn" otherwise, and returns null when no row matches.
     */
    private JToggleButton createDBQueryButton() {

        dbQueryTool = new DBQueryTool(organism, frame, true) {
            protected String getChromosome() {
                return "chr" + chromCombo.getSelectedItem().toString();
            }

            protected String getViewName() {
                return viewName;
            }

            protected ChromosomeRegion getCallRegion(ContinuousMouseEvent e) {
                ChromosomeRegion chrRegion = organism.pointToRegion(getChromosome(), e.getX());
                if (OptionsData.getInstance().getDatabaseOptions().usePointBasedQuerying())
                    return null;
                String eventType = "cn";
                if ("Allelic Ratio".equals(viewName)) {
                    eventType = "loh";
                }
                int index = singleSampleCallsPanel.findRowIndex(chrRegion, eventType);

                if (index != -1)
                    return singleSampleCallsPanel.getRegionAt(index);
                return null;
            }
        };

        final Action dbQueryAction = chromToolManager.addTool(dbQueryTool, "Query Database", dbQueryTool.icon,
                dbQueryTool.icon);

        dbQueryButton = new JToggleButton(ResourceLoader.loadIcon("dbquery_tool.gif"));
        dbQueryButton.setToolTipText("Query Database");
        dbQueryButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dbQueryButton.setSelected(true);
                // Starting a query turns off the rectangular zoom tools on the scatter and SNP
                // panels.
                scatterZoom.disable();
                if (snpScatterZoom != null) {
                    snpScatterZoom.disable();
                }
                dbQueryAction.actionPerformed(e);
            }
        });
        return dbQueryButton;
    }


    /**
     * Builds the region locator tool, registered only with the chromosome strip manager. A matched
     * call switches a parent tabbed pane to its "Report" tab and selects the row; no match does
     * nothing.
     */
    private void createRegionLocatorButton() {

        regionLocatorTool = new RegionLocatorTool(organism) {
            protected String getChromosome() {
                return "chr" + chromCombo.getSelectedItem().toString();
            }

            protected String getViewName() {
                return viewName;
            }

            protected void showChromosomeRegion(ChromosomeRegion chrReg, String eventType) {
                int index = singleSampleCallsPanel.findRowIndex(chrReg, eventType);
                if (index != -1) {
                    Container parent = getParent();
                    if (parent instanceof JTabbedPane) {
                        ((JTabbedPane) parent).setSelectedIndex(
                                ((JTabbedPane) parent).indexOfTab("Report"));
                    }
                    singleSampleCallsPanel.selectModelTableRow(index);
                }
            }
        };

        final Action regionLocatorAction = chromToolManager.addTool(regionLocatorTool, "Locate Region",
                regionLocatorTool.icon, regionLocatorTool.icon);

        regionLocatorButton = new JToggleButton(ResourceLoader.loadIcon("regionLocator.gif"));
        regionLocatorButton.setToolTipText("Locate Region");
        toolBar.add(regionLocatorButton);
        regionLocatorButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                regionLocatorButton.setSelected(true);
                regionLocatorAction.actionPerformed(e);
            }
        });

    }


    public void reload() {

    }

    /**
     * Pads the region by a tenth of its length on each side, clamped to 0 and the chromosome size,
     * then hands its display string to the lookup panel, which selects and zooms through
     * setPosition. Example: 1000..1999 has length 1000, pad 100, giving 900..2099.
     */
    public void setChromosomeRegion(ChromosomeRegion chrRegion) {
        ChromosomeInfo chrInfo = chrRegion.getOrganism().getChromosome(chrRegion.chromosome());
        double len = chrRegion.end() - chrRegion.start() + 1;
        double pct = len / 10;
        ChromosomeRegion extended = new ChromosomeRegion(chrRegion.getOrganism(), chrRegion.chromosome(),
                Math.max(chrRegion.start() - pct, 0), Math.min(chrRegion.end() + pct, chrInfo.size));

        regionLookupPanel.find(extended.getUnMaskedDisplayString());
    }

    /**
     * Converts the chromosome strip's visible x range into a region on the selected chromosome.
     */
    public ChromosomeRegion getChromosomeRegion() {
        Rectangle2D rect = chromPanel.getView().globalRect();
        return organism.rangeToRegion("chr" + chromCombo.getSelectedItem().toString(), rect.getMinX(), rect.getMaxX());
    }

    /**
     * Creates the panels, tracks, zoom tools and layout. It also sets the ideogram zoom strips
     * that the later element-building step checks, so it must run before initializeViewElements.
     */
    private void initComponents(final SingleSampleDrillDownModel model,
                                DoubleModel minModel, DoubleModel maxModel, DoubleModel bAllHeight) {
        final String ideogramType = DisplayOptions.getInstance().getResizingIdeogramType();

        chromPanel = new ViewerPanel(new EmptyViewElement());
        chromPanel.setBackground(Color.white);
        chromInsets = new Insets(0, LEFT_GAP, 0, RIGHT_GAP);
        // The chromosome strip is held at 58 pixels tall while taking all available width.
        chromPanel.setMinimumSize(new Dimension(chromPanel.getMinimumSize().width, 58));
        chromPanel.setPreferredSize(new Dimension(chromPanel.getMaximumSize().width, 58));
        // Tool tip shows the chromosome's short name followed by the band name under the cursor.
        chromPanel.setToolTipFun(new Fun<ContinuousMouseEvent, String>() {
            public String eval(ContinuousMouseEvent val) {
                double loc = val.getX();
                ChromosomeRegion r = organism.pointToRegion(chromosome, loc);
                ChromosomeInfo chromInfo = organism.chromosomes()[r.chromosome()];
                return (chromInfo.shortName() + chromInfo.getBandName(r.start()));
            }
        });


        tracksPanel = new TrackPanel(model.organism, LEFT_GAP, 0, new GenomeBackgroundElement(model.organism, markTool.getModel(), false, 1));
        tracksPanel.setBackground(Color.white);

        if (model.hasZygosityCalls()) {
            final ValuedGenome<Integer> snpCalls = model.snpCalls;

            this.zygElement = new MutableValuedGenomeRegionBarElement(model.organism, model.snpCalls, 0, 1);

            this.zygTrackPanel = tracksPanel.addTrack("Zygosity", zygElement, -1, 2,
                    17, new ContinuousMouseAdapter() {
                // During the click viewName is "Allelic Ratio" so the tools query LOH events. A
                // database query is sent only when the first overlapping SNP call has code 0 or 1;
                // no overlap or any other code ends the click without a query, with a message for
                // the other codes. viewName is reset to null on every path.
                public void mouseClicked(ContinuousMouseEvent e) {
                    viewName = "Allelic Ratio";
                    if (regionLocatorButton.isSelected()) {
                        regionLocatorTool.mouseClicked(e);
                    } else if (enterpriseEdition && dbQueryButton.isSelected()) {
                        double loc = e.getX();
                        ChromosomeRegion r = organism.pointToRegion(chromosome, loc);
                        ValuedRegionList<Integer> vrList = snpCalls.get(r.chromosome()).getOverlapping(r.start(),
                                r.end());
                        if (vrList.isEmpty()) {
                            viewName = null;
                            return;
                        }
                        ValuedRegion<Integer> vr = vrList.get(0);
                        if ((vr.getValue() != 0 && vr.getValue() != 1)) {
                            JOptionPane.showMessageDialog(frame, "Allelic Imbalance events are not stored in Nexus DB.");
                            viewName = null;
                            return;
                        }
                        dbQueryTool.mouseClicked(e);
                    }
                    viewName = null;
                }
            }, null, false);
        }

        

        tracksPanel.setUpTracks(null);

        scatterPanel = new ViewerPanel(new EmptyViewElement(), false, true);
        scatterPanel.setPreferredYMin(minModel);
        scatterPanel.setPreferredYMax(maxModel);

        // The left inset drops by the vertical strip width when that strip sits beside the data,
        // keeping x aligned with the strip and tracks.
        Insets insets = new Insets(10,
                "Vertical".equals(ideogramType) ? LEFT_GAP - VERT_ZOOM_WIDTH : LEFT_GAP, 40, 10);

        scatterPanel.setBorder(Axes.megaXStandardYBorder(scatterPanel.getView(), insets, 100.0, 30));
        scatterPanel.setPreferredSize(scatterPanel.getMaximumSize());
        scatterPanel.setBackground(Color.white);

        scatterZoom = new ZoomTool(scatterPanel, true, true);
        scatterZoom.setCentering(true, true);
        scatterHorizontalZoom = new ZoomTool(scatterPanel, true, false);

        scatterHorizontalZoom.setCentering(true, false);

        chrCenter = new ZoomTool(chromPanel, true, false);
        chrCenter.setScale(1.0);
        chrCenter.setCentering(true, true);

        scatterCenter = new ZoomTool(scatterPanel, true, true);
        scatterCenter.setScale(1.0);
        scatterCenter.setCentering(true, true);


        final JPanel mainDataPanel;
        double bAllHt = bAllHeight.getValue() / 100;
        // The SNP panel is built only with zygosity data and a height share above 10%. The share
        // is a percentage: 30 gives weights 0.7 for the scatter and 0.3 for the SNP panel;
        // otherwise the scatter is wrapped with scrollbars instead.
        if (model.hasZygosity()  &&  bAllHt > 0.1) {
            mainDataPanel = new JPanel();
            mainDataPanel.setBackground(Color.white);
            mainDataPanel.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 1;
            gbc.weighty = 1 - bAllHt;
            mainDataPanel.add(scatterPanel, gbc);
            gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 1;
            gbc.weighty = bAllHt;
            snpPanel = new ViewerPanel(new EmptyViewElement(), false, true);
            snpPanel.setBackground(Color.white);
            Insets snpInsets = new Insets(10, insets.left, 10, insets.right);

            final Border snpAxes = Axes.xyBorder(snpPanel.getView(), snpInsets, 100.0, 100.0);

            snpPanel.setBorder(snpAxes);
            mainDataPanel.add(snpPanel, gbc);

            // Separate coordinator that ties the SNP view to the scatter view, since the SNP view
            // is not in the main view set.
            ViewCoordinator coord = new ViewCoordinator(scatterPanel.getView(), true, false);
            coord.add(snpPanel.getView());

            snpScatterZoom = new ZoomTool(snpPanel, true, true);
            snpScatterZoom.setCentering(true, true);

            snpHorizontalZoom = new ZoomTool(snpPanel, true, false);
            snpHorizontalZoom.setCentering(true, false);

            snpScatterToolManager = new ToolManager(snpPanel);
            snpPanel.setTopLayer(new SceneElement(new ViewElement[]{snpScatterToolManager.painter()}));
            snpScatterCenter = new ZoomTool(scatterPanel, true, true);
            snpScatterCenter.setScale(1.0);
            snpScatterCenter.setCentering(true, true);
        } else {
            mainDataPanel = addScrollbars(scatterPanel);
        }

        // Replaces the gray line border set in the constructor with 10-pixel side padding.
        toolBar.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));

        chromToolManager = new ToolManager(chromPanel);
        scatterToolManager = new ToolManager(scatterPanel);

        this.setLayout(new MigLayout());
        this.add(new JLabel("Chromosome"));
        // Sizes the combo for a three-character name.
        chromCombo.setPrototypeDisplayValue("999");
        this.add(chromCombo);
        this.add(toolBar, "growx,wrap");

        printable.setLayout(new MigLayout());
        printable.setBackground(Color.white);
        printable.add(chromPanel, "span,growx");
        printable.add(tracksPanel, "span,growx,gap right " + RIGHT_GAP);
        // "Vertical" places a zoom strip left of the data, "Horizontal" adds one below it, and any
        // other value shows neither; the element builders check which one exists.
        if ("Vertical".equals(ideogramType)) {
            vertResizingPanel = new VerticalChromIdeogramZoomTool(VERT_ZOOM_WIDTH);
            JPanel dataAndZoom = new JPanel();
            dataAndZoom.setLayout(new BoxLayout(dataAndZoom, BoxLayout.X_AXIS));
            dataAndZoom.add(vertResizingPanel);
            dataAndZoom.add(mainDataPanel);
            printable.add(dataAndZoom, "span, grow, wrap");
        } else if ("Horizontal".equals(ideogramType)) {
            resizingPanel = new HorizontalChromIdeogramZoomTool(28);
            printable.add(mainDataPanel, "span,grow,wrap");
            printable.add(resizingPanel, "span,grow,wrap");
        } else {
            printable.add(mainDataPanel, "span,grow,wrap");
        }

        printable.add(printable.createFootageLabel(), "span");
        this.add(printable, "span");
    }

    /**
     * Opens gene region tabs for the regions in the visible span; the top-level ancestor is cast
     * to JFrame.
     */
    private JButton createRegionDrillDownButton() {
        JButton regionDrillDownButton = new JButton(ResourceLoader.loadIcon("drill_down.gif"));
        regionDrillDownButton.setToolTipText("Drill Down");
        regionDrillDownButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                GeneRegionTabs.displayRegion(
                        (JFrame) getTopLevelAncestor(),
                        getChrRegForDrillDown(organism));
            }
        });
        return regionDrillDownButton;
    }

    /**
     * Regions of the organism that fall within the chromosome strip's visible x range.
     */
    private ChromosomeRegion[] getChrRegForDrillDown(final Organism organism) {
        final Rectangle2D rect = chromPanel.getView().globalRect();
        final ChromosomeRegion[] regs = organism.getRegionsInSpan(
                "chr" + chromCombo.getSelectedItem().toString(), rect.getMinX(), rect.getMaxX());
        return regs;
    }

    /**
     * Adds a manual call for the visible region. It refuses while any filter is on, asks for the
     * details, rejects a region that overlaps existing calls of the same kind, then saves the
     * calls and their notes and marks the sample as modified. Copy-number event names come first
     * in the map and SNP names follow only when the model has zygosity.
     */
    @SuppressWarnings("unchecked")
    private void addRegion(SingleSampleDrillDownModel model) {
        // check if all Filter Options are unselected
        if (model.getFilterOptions().isAnyFilterSelected()) {
            JOptionPane.showMessageDialog(frame,
                    "All filter options must be unselected to perform this operation");
            return;
        }

        ChromosomeRegion chrRegion = getChromosomeRegion();
        LinkedHashMap<String, Integer> eventMap = new LinkedHashMap<String, Integer>();
        CallConstants.fillEventMap(eventMap);
        if (model.hasZygosity()) {
            SNPSegConstants.fillEventMap(eventMap);
        }
        AddRegionPanel panel = new AddRegionPanel(chrRegion.toString(), eventMap.keySet().toArray(new String[eventMap.size()]),
                singleSampleCallsPanel.getClassificationValues(), "Manually Called");

        boolean canceled = AddRegionPanel.showDialog(this.frame, panel);
        if (canceled) {
            return;
        }
        String chrRegionStr = panel.getChromosomeRegion();
        String event = panel.getEvent();
        String classification = panel.getClassification();
        String notes = panel.getNotes();

        // "AOH" and "Allelic Imbalance" go to the zygosity calls; every other event goes to the
        // copy-number calls.
        boolean isCN = !("AOH".equals(event) || "Allelic Imbalance".equals(event));

        ValuedRegionList<Integer> overlappingList =
                (isCN ? model.calls.getOverlapping(ChromosomeRegion.create(chrRegionStr))
                        : model.snpCalls.getOverlapping(
                        ChromosomeRegion.create(chrRegionStr)));

        if (!overlappingList.isEmpty()) {
            String msg;
            if (overlappingList.size() > 1)
                msg = "New region cannot be added when there are overlapping calls.";
            else
                msg = "New region cannot be added when there is an overlapping call.";

            JOptionPane.showMessageDialog(this.frame, msg);
            return;
        }

        DefaultValuedRegionListBuilder<Integer> builder = new
                DefaultValuedRegionListBuilder<Integer>(isCN ?  model.calls.allRegions() :
                model.snpCalls.allRegions());
        // The event's numeric code from the map becomes the new region's value.
        builder.add(
                new IntRegion(ChromosomeRegion.create(chrRegionStr), eventMap.get(event))
        );

        Pair<ValuedRegionList<CallInfo>, ValuedRegionList<CallInfo>> results =
                this.singleSampleCallsPanel.getNotes();

        DefaultValuedRegionListBuilder<CallInfo> callInfoBuilder =
                new DefaultValuedRegionListBuilder<CallInfo>(
                        isCN ? results.first : results.second);

        ValuedRegion<CallInfo> callInfoRegion =
                ValuedRegions.create(ChromosomeRegion.create(chrRegionStr),
                        new CallInfo(notes, classification));

        // The new calls and the new note go to the same kind; the other notes slot is passed null.
        if (isCN) {
            model.sample.save("calls", builder.extract(), ValuedRegionIO.intColumnizer);
            callInfoBuilder.add(callInfoRegion);
            singleSampleCallsPanel.saveNotes(callInfoBuilder.extract(), null);
        } else {
            model.sample.save("zygosity", builder.extract(), ValuedRegionIO.intColumnizer);
            callInfoBuilder.add(callInfoRegion);
            singleSampleCallsPanel.saveNotes(null, callInfoBuilder.extract());
        }
        SingleSampleDrillDownPanel.markCallsModified(model.sample);
        model.sample.extraInfo().setCallsModified(true);
        reload();
    }


    /**
     * Region bar element whose data can be swapped by writing the parent's values field; callers
     * must repaint afterward, as applySelection does.
     */
    private static class MutableValuedGenomeRegionBarElement extends VgRegionPaintedBarElement {
        public MutableValuedGenomeRegionBarElement(Organism org, ValuedGenome<Integer> data, double low, double high) {
            super(org, data, low, high);
        }

        public void setValues(ValuedGenome<Integer> newValues) {
            values = newValues;
        }
    }

}
