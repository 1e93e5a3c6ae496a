/*
 * Stacks annotation tracks vertically, each a row with a fixed-width name label and a viewer panel
 * drawing the background with the track's element. Each track's view starts with the shared view's
 * x range and is registered with a coordinator built on that view. setChromosome switches the
 * background and any organism-aware track element to the chromosome, then sets the shared range.
 * Tracks are kept by name in insertion order, which is also their top-to-bottom order. setUpTracks
 * adds the built-in tracks once and then applies the options' track selection.
 */
package legacy.bd.nexus.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.options.ResultsViewOptionData;
import legacy.bd.nexus.ui.vis.OrganismViewElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.StandardSettableView;
import legacy.bd.ui.continuous.ViewCoordinator;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ContinuousMouseListener;
import legacy.bd.util.Fun;

/**
 * Annotation tracks under a chromosome plot, one row each: a name on the left and a plot of the
 * chromosome shown, drawn over a common background. All rows share {@link #getView()}'s x range.
 * {@link #setUpTracks} adds the organism's gene and copy-number variant tracks and shows the
 * tracks the options select.
 */
public class TrackPanel extends JPanel {

    public static final String GENES = "Genes";
    public static final String CNVS = "CNVs";

    private final OrganismInfo organism;
    private final int leftGap;
    private final int rightGap;
    private final ViewElement background;
    /**
     * The shared view: setChromosome sets its x range and new tracks copy it.
     */
    private final StandardSettableView view = new StandardSettableView(false, false);
    private final ViewCoordinator coordinator = new ViewCoordinator(view, true, false);
    /**
     * Keyed by track name; insertion order is the order rows were added, which getTrackNames
     * returns.
     */
    private final Map<String, Track> tracks = new LinkedHashMap<>();

    private static class Track {
        final ViewElement element;
        final JPanel row;

        Track(ViewElement element, JPanel row) {
            this.element = element;
            this.row = row;
        }
    }

    public TrackPanel(OrganismInfo organism, int leftGap, int rightGap, ViewElement background) {
        this.organism = organism;
        this.leftGap = leftGap;
        this.rightGap = rightGap;
        this.background = background;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    /** The view whose x range all tracks show. */
    public SettableView getView() {
        return view;
    }

    /**
     * Adds a track showing element over the background between yMin and yMax in a row height
     * pixels high; mouseListener (may be null) gets the row's mouse events and toolTip (may be
     * null) gives its tooltips. A hidden track is not shown until made visible.
     */
    public ViewerPanel addTrack(String name, ViewElement element, double yMin, double yMax, int height,
                                ContinuousMouseListener mouseListener, Fun<ContinuousMouseEvent, String> toolTip,
                                boolean hidden) {
        ViewerPanel panel = new ViewerPanel(new SceneElement(new ViewElement[]{background, element}), false, true);
        panel.setBackground(getBackground());
        panel.getView().setGlobalYRange(yMin, yMax);
        // A track added after setChromosome starts on the chromosome already shown rather than on
        // the view's initial range.
        panel.getView().setGlobalXRange(view.globalRect().getMinX(), view.globalRect().getMaxX());
        if (mouseListener != null) {
            panel.addContinuousMouseListener(mouseListener);
        }
        if (toolTip != null) {
            panel.setToolTipFun(toolTip);
        }
        coordinator.add(panel.getView());

        JLabel label = new JLabel(name);
        // The label takes leftGap pixels, so the plots of all rows start at the same x.
        label.setPreferredSize(new Dimension(leftGap, height));
        label.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        JPanel row = new JPanel(new BorderLayout());
        row.setOpaque(false);
        // One pixel under each row separates stacked tracks, and rightGap pixels stay free at the
        // right of every row.
        row.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, rightGap));
        row.add(label, BorderLayout.WEST);
        row.add(panel, BorderLayout.CENTER);
        // A Y-axis BoxLayout stretches each row's width up to its maximum, but with equal
        // preferred and maximum heights the row stays height pixels tall.
        row.setPreferredSize(new Dimension(10, height));
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        row.setVisible(!hidden);
        // A name already present is replaced in the map, so later lookups by that name reach only
        // the newest row.
        tracks.put(name, new Track(element, row));
        add(row);
        revalidate();
        return panel;
    }

    /**
     * Adds the organism's gene track and, when the organism knows them, its copy-number variant
     * track, then shows the tracks options (null: the current results view options) select.
     */
    public void setUpTracks(ResultsViewOptionData options) {
        // These checks let setUpTracks run again without adding a second Genes or CNVs track.
        if (!tracks.containsKey(GENES)) {
            addTrack(GENES, new NamedRegionsElement(organism, organism.genes(), new Color(0, 100, 0)), 0, 1, 20,
                    null, null, false);
        }
        // The CNV track needs the Organism type, which provides cnvs(); a null result adds no
        // track.
        if (!tracks.containsKey(CNVS) && organism instanceof Organism && ((Organism) organism).cnvs() != null) {
            addTrack(CNVS, new NamedRegionsElement(organism, ((Organism) organism).cnvs(), new Color(120, 60, 160)),
                    0, 1, 14, null, null, false);
        }
        ResultsViewOptionData opts = options != null ? options : OptionsData.getInstance().getResultsViewOptions();
        List<String> shown = opts.getShownTracks();
        for (Map.Entry<String, Track> t : tracks.entrySet()) {
            // Only tracks named in ALL_TRACKS follow the options; any other track keeps the
            // visibility it was added with or last given.
            if (List.of(ResultsViewOptionData.ALL_TRACKS).contains(t.getKey())) {
                t.getValue().row.setVisible(shown.contains(t.getKey()));
            }
        }
        revalidate();
        repaint();
    }

    /** The names of the tracks, in order. */
    public List<String> getTrackNames() {
        return Collections.unmodifiableList(new ArrayList<>(tracks.keySet()));
    }

    public boolean isTrackVisible(String name) {
        Track t = tracks.get(name);
        // An unknown name counts as hidden.
        return t != null && t.row.isVisible();
    }

    public void setTrackVisible(String name, boolean visible) {
        Track t = tracks.get(name);
        // An unknown name is ignored.
        if (t != null) {
            t.row.setVisible(visible);
            revalidate();
            repaint();
        }
    }

    /** Shows the named chromosome (as "chr1") in every track, whole. */
    public void setChromosome(String chromosome) {
        // The background and organism-aware elements are switched to the chromosome before the x
        // range changes.
        if (background instanceof OrganismViewElement) {
            ((OrganismViewElement) background).setChromosome(chromosome);
        }
        for (Track t : tracks.values()) {
            if (t.element instanceof OrganismViewElement) {
                ((OrganismViewElement) t.element).setChromosome(chromosome);
            }
        }
        ChromosomeInfo info = organism.getChromosome(chromosome);
        // Shows the chromosome whole, from minStart to maxEnd.
        view.setGlobalXRange(info.minStart, info.maxEnd);
        repaint();
    }

    /** Named regions (genes, variants) as bars across the track, named where there is room. */
    private static class NamedRegionsElement extends OrganismViewElement {
        private final ValuedGenome<String> regions;
        private final Color color;

        NamedRegionsElement(OrganismInfo organism, ValuedGenome<String> regions, Color color) {
            super(organism);
            this.regions = regions;
            this.color = color;
        }

        @Override
        protected void paintChrom(Graphics2D g, AffineTransform global2view, Rectangle viewRect,
                                  Rectangle updateRegion, String chrom, double start, double end) {
            // A chromosome with no regions paints nothing.
            ValuedRegionList<String> list = regions.get(chrom);
            if (list == null) {
                return;
            }
            FontMetrics fm = g.getFontMetrics();
            // Right edge of the last drawn label; a new label must start past it, so names never
            // overlap.
            double lastLabelEnd = Double.NEGATIVE_INFINITY;
            for (ValuedRegion<String> r : list) {
                // Adding start shifts the region's positions into global x, and end + 1 makes the
                // bar cover the end position: with start 1,000 and region 100-199 the bar spans
                // 1,100 to 1,200. The bar fills y 0.35 to 0.65.
                Point2D p1 = global2view.transform(new Point2D.Double(start + r.start(), 0.35), null);
                Point2D p2 = global2view.transform(new Point2D.Double(start + r.end() + 1, 0.65), null);
                // Bars wholly outside the update region are skipped; min and max are used because
                // the transform may flip x.
                if (Math.max(p1.getX(), p2.getX()) < updateRegion.getMinX()
                        || Math.min(p1.getX(), p2.getX()) > updateRegion.getMaxX()) {
                    continue;
                }
                g.setColor(color);
                g.fill(createVisibleRect(p1.getX(), p1.getY(), p2.getX(), p2.getY()));
                // Left edge on screen, whichever point the transform put there.
                double x = Math.min(p1.getX(), p2.getX());
                int w = fm.stringWidth(r.getValue());
                // A name is drawn only if the bar is at least as wide as the text and starts right
                // of the previous label, so a 40-pixel bar gets no 55-pixel name.
                if (x > lastLabelEnd && Math.abs(p2.getX() - p1.getX()) >= w) {
                    g.setColor(Color.BLACK);
                    // The baseline sits one pixel above the bar's top edge.
                    g.drawString(r.getValue(), (float) x, (float) Math.min(p1.getY(), p2.getY()) - 1);
                    lastLabelEnd = x + w;
                }
            }
        }
    }
}
