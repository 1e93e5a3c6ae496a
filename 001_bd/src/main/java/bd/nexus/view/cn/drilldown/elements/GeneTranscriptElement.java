/*
 * Lays out and paints genes, their transcripts and their exons across a horizontal view, turning
 * genomic positions into view x through the supplied global-to-view transform.
 * getPreferredViewportSize clears the row table and runs doLayout, which keeps one GeneView for
 * each gene whose span crosses the view, gives each a block of rows through findTrack and merges
 * their bounds. paint then has every GeneView draw itself at the rows layout gave it, so layout
 * must run before painting. Open state is stored by gene index in the open set, and the xs array
 * and line shape are scratch buffers shared by layout and drawing. Changes are reported through
 * broadcast: true when a gene is toggled open and false for selection and underline changes.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.tracks.genetranscript.CanonicalAndSelectedTranscriptCoordinator;
import bd.nexus.view.track.Trax;
import bd.uiutil.UIResources;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.ListSelectionModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.data.organsim.GeneTranscriptRecord;
import legacy.bd.ui.continuous.ViewElementAdapter;

/**
 * Subclasses supply isOpen(); when it returns false, layout sets drawFlat, so every gene is
 * painted on one row without labels or opened transcripts, whatever each view's own open state.
 */
public abstract class GeneTranscriptElement extends ViewElementAdapter implements ViewElementLayoutAdapter  {
    static final Map<TextAttribute, Integer> fontAttributes = new HashMap<TextAttribute, Integer>();
    final OrganismInfo organism;
    /**
     * Asked, by gene and transcript name, whether a transcript is shown; hidden ones are painted
     * lightened and add no exon numbers to the gene row.
     */
    final CanonicalAndSelectedTranscriptCoordinator transcriptCoordinator;

    /**
     * Track-font metrics from the component given to the constructor; layout measures label widths
     * with them and returns early while they are null.
     */
    private final FontMetrics fm;
    public ValuedRegionList<String> genes;
    /**
     * One transcript of a gene with its exon regions; a negative dir numbers exons from right to
     * left, while zero or positive numbers them from the left.
     */
    public static class Transcript {
        public ValuedRegion<String> gene;
        public final String geneName, name;
        public final ValuedRegionList<String> exons;
        public final int dir;
        /**
         * Bounding box of the label for this transcript, rooted at the top.
         */
        public Rectangle2D bounds = new Rectangle2D.Float();
        public Transcript(ValuedRegion<String> gene, String name, ValuedRegionList<String> exons, int dir) {
            this.gene = gene;
            this.geneName = gene.getValue();
            this.name = name;
            this.exons = exons;
            this.dir = dir;
        }
    }

    // Preload the XS array with the values for startx and endx.
    // Convert the array in-place by applying transformation.
    final double[] xs = new double[4];
    Font font = UIResources.getTrackFontPref();
    Font underlineFont = font.deriveFont(fontAttributes);

    final Font numFont = new Font("Monospaced", Font.ITALIC, 9);
    /**
     * Identity transform with antialiasing and fractional metrics, so gene line metrics and
     * exon-number bounds are measured the same way whatever Graphics is painting.
     */
    final FontRenderContext frc = new FontRenderContext(null, true, true);

    final ListSelectionModel selectionModel = new DefaultListSelectionModel();
    final List<Integer> selection = new ArrayList<Integer>();

    public ListSelectionModel getSelectionModel() {
        return selectionModel;
    }

    public List<Integer> getSelection() {
        return selection;
    }
    public void setSelection(List<Integer> selection) {
        // Does nothing when the new list equals the current one; otherwise it copies the list,
        // rebuilds the model ([2, 5] becomes the intervals 2..2 and 5..5) and broadcasts with
        // false.
        if (!this.selection.equals(selection)) {
            this.selection.clear();
            this.selection.addAll(selection);

            selectionModel.clearSelection();
            for (Integer i : selection) {
                selectionModel.addSelectionInterval(i, i);
            }
            broadcast(false);
        }
    }

    /**
     * Broadcasts with true for any index, unlike setSelection and setUnderlinedLink, which pass
     * false.
     */
    public void valueChanged(int callIndex) {
        broadcast(true);
    }


    protected GeneTranscriptElement(
            OrganismInfo organism,
            ValuedRegionList<String> genes,
            CanonicalAndSelectedTranscriptCoordinator transcriptCoordinator,
            JComponent fontComponent
    ) {
        this.genes = genes;
        this.organism = organism;
        this.transcriptCoordinator = transcriptCoordinator;
        this.fm = fontComponent.getFontMetrics(font);
    }

    public boolean isDrawnFlat() { return drawFlat; }

    private Object underlinedLink = null;
    /**
     * Compared by identity with GeneView and Transcript objects while drawing; returns true and
     * broadcasts only when a different object, or null, replaces the current one.
     */
    public boolean setUnderlinedLink(Object underlinedLink) {
        boolean isunderlinedLinkChanged = false;
        if (this.underlinedLink != underlinedLink) {
            this.underlinedLink = underlinedLink;
            broadcast(false);
            isunderlinedLinkChanged = true;
        }
        return isunderlinedLinkChanged;
    }

    public void viewElementsChanged(boolean boundingBoxChanged) {
        broadcast(boundingBoxChanged);
    }


    final Color textColor = new Color(0.2f, 0.2f, 0.2f);


    // End coordinate occupied on each layout track
    final List<Double> tracks = new ArrayList<Double>();


    /**
     * With more views than this, layout forces flat drawing and cuts the height back to one track.
     */
    final int  MAX_COUNT=256;
    // Set on layout; when true, genes are drawn without labels or open transcripts
    boolean drawFlat = false;


    /**
     * Builds one Transcript for each name the organism lists for the gene in the region, with that
     * transcript's exons and the direction from its record, or 0 when there is no record; every
     * Transcript's gene is a new region spanning the whole chrRegion.
     */
    List<Transcript> select(String geneName, ChromosomeRegion chrRegion) {
        GeneTranscriptElement ele = this;
        List<Transcript> exonTracks = new ArrayList<Transcript>();
        for (String transcript : organism.getGeneTranscriptNames(geneName, chrRegion)) {
            ValuedRegionList<String> vrList = organism.getTranscriptExons(geneName, transcript, chrRegion);
            int dir = 0;
            GeneTranscriptRecord record = organism.getTranscriptRecordOrNull(geneName, transcript);
            if (record != null) {
                dir = record.direction;
            }
            exonTracks.add(new Transcript(
                    ValuedRegions.create(chrRegion, geneName),
                    transcript,
                    vrList,
                    dir
            ));
        }

        return exonTracks;
    }

    Line2D line = new Line2D.Float();

    /**
     * Draws an H-shaped bracket: a vertical tick at each end of rect and a horizontal line at half
     * height joining them.
     */
    void drawGene(Graphics2D g, Rectangle2D rect) {
        line.setLine(rect.getX(), rect.getY(), rect.getX(), rect.getY() + rect.getHeight());
        g.draw(line);
        line.setLine(rect.getX(), rect.getY() + rect.getHeight() / 2f, rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight() / 2f);
        g.draw(line);
        line.setLine(rect.getX() + rect.getWidth(), rect.getY(), rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight());
        g.draw(line);
    }

    /**
     * Layout and drawing state for one gene that crosses the view, kept in geneViews by gene
     * index; it uses the enclosing element's fonts, colours, row table and open set.
     */
    public class GeneView {
        public String getToolTipText() {
            return geneReg.getValue();
        }

        public Rectangle2D bounds = new Rectangle2D.Float();
        public Rectangle2D buttonLocation = new Rectangle2D.Float();

        /** The values here are not allocated and can change */
        ValuedRegion<String> geneReg;
        public final int geneIndex;

        public boolean isOpen;

        public GeneView(int index) {
            this.geneIndex = index;
            // Picks up the open state stored under this index, so a view that was dropped when its
            // gene scrolled out comes back open when it is rebuilt.
            this.isOpen = open.contains(index);
        }

        /** The track which is occupied by this gene */
        int track = -1;
        boolean needsLabelTrack, needsExonLabelTrack;
        double start, end;
        public List<Transcript> exonTracks;
        
        // These are extracted on layout, so don't draw-dependent
        int labelWidth, trackHeight, lmargin, exonLabelWidth;

        int tracks() {
            // One row, plus one when the label is pinned on its own line; open views with
            // transcripts add a row for each transcript, or 1.3 rows each rounded up when
            // transcript labels need their own line, so 3 transcripts with both extra lines give
            // ceil(3.9) + 2 = 6.
            int count= needsLabelTrack? 2 : 1;
            double n = (needsExonLabelTrack ? 1.3 : 1.0);
            return !canOpen() ? count : isOpen ? ((int) Math.ceil(n * exonTracks.size())) + count : count;
        }

        public boolean canOpen() {
            return exonTracks != null && exonTracks.size() > 0;
        }

        void releaseTracks() {
            this.track = -1;
        }
        /**
         * Has no effect on a gene with no transcripts; otherwise it flips isOpen, records it in
         * the open set and broadcasts with true, because the number of rows the view needs
         * changes.
         */
        public void toggleIsOpen() {

            if (!canOpen()) {
                return;
            }

            if (isOpen) {
                moveTracksUp(track, exonTracks.size());
            } else {
                moveTracksDown(track, exonTracks.size());
            }
            isOpen = !isOpen;
            if (isOpen) open.add(geneIndex);
            else open.remove(geneIndex);

            broadcast(true);
        }
        /**
         * Positions for the gene-row exon numbers, keyed by start + end, so exons with the same
         * ends in several transcripts share one number and the numbers come out in left-to-right
         * order.
         */
        final TreeMap<Integer, Point> numMap = new TreeMap<Integer, Point>();

        /**
         * Paints in coordinates local to x, the gene start less the label margin, so the values
         * from the last doLayout must be current; the caller's transform is put back at the end.
         */
        void draw(Graphics2D g, AffineTransform global2view, Rectangle viewRegion) {

            String geneName = geneReg.getValue();
            LineMetrics lm = font.getLineMetrics(geneName, g.getFontRenderContext());
            boolean canOpen =  exonTracks.size() > 0;
            AffineTransform t0 =g.getTransform();
            double x = start - lmargin;
            double y = track * trackHeight;
            boolean flat = drawFlat;
            // Flat drawing overrides the view's own open state, so no transcript rows are painted
            // while drawFlat is set.
            final boolean isOpen = !flat && this.isOpen;
            numMap.clear();
            if (!flat) {
                g.translate(x, y);

                // Draw label
                g.setColor(textColor);
                AffineTransform tx = g.getTransform();

                // Right-aligns the gene label just left of the gene start, which lies at local x =
                // lmargin.
                int labelX = lmargin - labelWidth - 2;
                int labelY = (int) (text_vmargin + lm.getAscent()) + 1;

                if (needsLabelTrack) {
                    // When the label would cross the view's left edge, it is pinned 2 pixels
                    // inside that edge and 0.67 of a row lower, on the extra label line.
                    g.translate(viewRegion.x - x + 2, trackHeight * 0.67 + 2);
                }

                // Draw open/close triangle
                if (canOpen) {
                    AffineTransform tx1 = g.getTransform();
                    g.translate(2, trackHeight / 2.0);
                    if (isOpen) {                        
                        g.fill(Trax.closeArrow);
                    } else {
                        g.fill(Trax.openArrow);
                    }
                    g.setTransform(tx1);
                }

                if (this == GeneTranscriptElement.this.underlinedLink) {
                    g.setFont(underlineFont);
                } else {
                    g.setFont(font);
                }

                g.drawString(geneName, labelX, labelY);
                g.setTransform(tx);
            } else {
                // Flat views keep y at 0, so every gene is drawn on the first row.
                g.translate(x, 0);
            }

            // The gene spans local x from lmargin to lmargin + (end - start) and is 8 pixels tall,
            // starting 7 pixels down.
            Rectangle geneRect = new Rectangle(lmargin, 7, (int) (end - start), 8);
            g.setColor(drawColor);
            g.setStroke(stroke);
            drawGene(g, geneRect);

            // j is the row offset, in track heights, of the next transcript and grows before each
            // one: open with only a label line gives 1.67, 2.67 and so on; with transcript label
            // lines step is 1.3 from 0, giving 1.3, 2.6; closed views keep j at 0, so every
            // transcript overlays the gene row.
            double j = isOpen && needsLabelTrack ? 0.67 : 0;
            double step = 1;

            if (isOpen && needsExonLabelTrack) {
                step = 1.3;
                if (needsLabelTrack) {
                    j -= 0.67;
                }
            }
            int dir = 0;
            for (Transcript	exonTrack : exonTracks) {

                boolean showTranscript = transcriptCoordinator.shouldShowTranscript(geneName, exonTrack.name);


                if (isOpen) {
                    j += step;
                }
                AffineTransform t = g.getTransform();
                g.translate(0, j * trackHeight);

                Color textColor = GeneTranscriptElement.this.textColor;
                if (!showTranscript) {
                    textColor = textColor.brighter().brighter().brighter();
                }
                g.setColor(textColor);
                if (!flat && isOpen) {
                    int y1 = (int) (text_vmargin + lm.getAscent());
                    int x1 = lmargin - (exonLabelWidth) - 2;
                    // Transcript labels that would cross the view's left edge start at that edge
                    // instead of being right-aligned before the gene, and sit a little lower.
                    if (needsExonLabelTrack) {
                        x1 = (int) (viewRegion.x - x);
                        y1 -= 2;
                    } else {
                        y1 -= 6;
                    }

                    if (exonTrack == underlinedLink) {
                        g.setFont(underlineFont);
                    } else {
                        g.setFont(font);
                    }
                    
                    // draw the label
                    g.drawString(exonTrack.name, x1 , y1);

                    // write bounding box to the track
                    exonTrack.bounds.setRect(x + x1, y + y1 - lm.getAscent() + j * trackHeight, exonLabelWidth, trackHeight );
                }

                // Only the last transcript's direction is left after the loop; it orders the
                // gene-row numbers below.
                dir = exonTrack.dir;
                // px is the right edge of the previous exon, starting at the gene's left edge, and
                // marks where the next intron line begins.
                double px = geneRect.getX();
                double lastNum = 0;
                for (int i = 0; i < exonTrack.exons.size(); i++) {
                    ValuedRegion<String> reg = exonTrack.exons.get(i);
                    
                    xs[0] = getRegionLeft(reg);
                    xs[2] = getRegionRight(reg);


                    // Converts both ends to view x; x is then subtracted because the graphics is
                    // already translated to the gene's left margin.
                    global2view.transform(xs, 0, xs, 0, 2);

                    double w = (xs[2] - xs[0]) / 2;
                    int x2 = (int) (xs[0] - x);
                    // A 26-pixel track gives h = 12 open or 18 closed; a closed exon is centred at
                    // 3 + 9 = 12, so its 8-pixel box from y 8 overlaps the gene bar at y 7 to 15.
                    int h = trackHeight - (isOpen ? 14 : 8);

                    int isOpenYadjustment = needsExonLabelTrack ?  16 : 0;
                    double y2 = (isOpen ? isOpenYadjustment : 3) + h / 2.0;
                    line.setLine(px, y2, x2, y2);

                    Color fillColor = GeneTranscriptElement.this.fillColor;
                    Color drawColor = GeneTranscriptElement.this.drawColor;
                    if (isOpen && !showTranscript) {
                        fillColor = fillColor.brighter().brighter().brighter();
                        drawColor = drawColor.brighter().brighter().brighter();
                    }

                    g.setColor(fillColor);
                    g.setStroke(stroke);
                    int y3 = (int) (y2 - 4);

                    g.setColor(fillColor);
                    g.fillRect(x2, y3, (int) (2 * w), 8);
                    g.setColor(drawColor);
                    g.drawRect(x2, y3, (int) (2 * w), 8);
                    // A shown transcript in an open view also paints its exon on the gene row:
                    // subtracting j track heights cancels the row translation, and 7 matches the
                    // gene bar's top.
                    if (isOpen && showTranscript) {
                        g.setColor(GeneTranscriptElement.this.fillColor);
                        g.fillRect(x2, (int) -(j * trackHeight ) + 7, (int) ( 2 * w), 8);
                        g.setColor(GeneTranscriptElement.this.drawColor);
                        g.drawRect(x2, (int) -(j * trackHeight) + 7,(int) ( 2 * w), 8);

                    }

                    if (showTranscript) {
                        // Uses start + end rather than halving for the midpoint, so an exon from
                        // 100 to 150 keys as 250; y is trackHeight, which puts the number below
                        // the gene row.
                        int exonMidpointKey = (int) Math.round(reg.start() + reg.end());
                        numMap.put(exonMidpointKey, new Point( (int) (x2 + w), trackHeight));
                    }
                    if (isOpen) {
                        // Numbers each exon below its box in the transcript row, counting from the
                        // right when dir is negative: 4 exons read 4, 3, 2, 1 from left to right.
                        int num = exonTrack.dir < 0 ? (exonTrack.exons.size() - 1 - i) : i;

                        String numStr = "" + (num + 1);
                        Rectangle2D b =  numFont.getStringBounds(numStr, frc);

                        int x3 = (int) ((int) (x2 + w) - b.getWidth()/2);
                        // A number is drawn only if it starts past the right edge of the last
                        // drawn number plus 2 pixels, so crowded exons skip numbers rather than
                        // overlap.
                        if (x3 > lastNum) {
                            g.setFont(numFont);
                            g.drawString(numStr, x3, isOpenYadjustment + h  + 8);
                            g.setFont(font);
                            lastNum = Math.round(x3 + b.getWidth() + 2);
                        }
                    }
                    
                    // No intron line comes before the first exon, and lines join consecutive exons
                    // only in open views.
                    if (i > 0 && isOpen) {
                        g.draw(line);
                    }
                    px = x2 + w*2;
                }
                g.setTransform(t);
            }

            // Exon numbers
            int v = 0;
            // Gene-row numbers cover each distinct exon of the shown transcripts once, with the
            // same overlap rule, reversed when the last transcript's dir is negative.
            g.setFont(numFont);
            double allLastNum = 0;
            if (!flat) {
                g.setColor(textColor);
                for (Point pt : numMap.values()) {
                    int n = dir < 0 ? (numMap.size() - 1 - v) : v;
                    String numStr =String.valueOf(n + 1);
                    Rectangle2D b =  numFont.getStringBounds(numStr, frc);
                    int x3 = (int) (pt.x - b.getWidth()/2);
                    if (x3 > allLastNum) {
                        g.setFont(numFont);
                        g.drawString(numStr, x3, (int) pt.getY());
                        g.setFont(font);
                        allLastNum = Math.round(x3 + b.getWidth() + 2);
                    }
                    v++;
                }
            }
            numMap.clear();
            g.setFont(font);
            g.setTransform(t0);
        }
    }



    /**
     * Full layout: every view loses its row, then each gene is laid out again in index order, so
     * findTrack hands out rows in that order; the bounds become the union of the view bounds with
     * at least one track across the view width.
     */
    @Override
	public void doLayout(AffineTransform global2view, Rectangle viewRegion) {
        // Cant't layout until fonts are down and running.
        if (frc == null) {
            return;
        }
        if (fm == null) return;


        // Row height for the minimum bounds: 20 when no view exists, otherwise the last view's
        // height from its previous layout.
        int trackHeight = 20;
        for (GeneView v : geneViews.values()) {
            ValuedRegion<String> geneReg = genes.get(v.geneIndex);

            xs[0] = getRegionLeft(geneReg);
            xs[2] = getRegionRight(geneReg);


            global2view.transform(xs, 0, xs, 0, 2);
            double w0 = xs[2] - xs[0];
            double left = xs[0];
            // Only horizontal overlap matters: the test uses the view's own y with a 1-pixel
            // height.
            if (!viewRegion.intersects(left, viewRegion.y, w0, 1)) {
                v.releaseTracks();
            }

            trackHeight = v.trackHeight;
            v.track = -1;  // will have to recalculate all the tracks
        }

        for (int i = 0; i < genes.size(); i++) {
            ValuedRegion<String> reg = genes.get(i);
            doLayout(reg, i, global2view, viewRegion);
        }

        Rectangle2D bounds = new Rectangle2D.Float();

        bounds.setRect(0, 0, viewRegion.width, trackHeight);

        for (GeneView v : geneViews.values()) {
            bounds.add(v.bounds);
        }


        drawFlat = geneViews.size() > MAX_COUNT || !isOpen();


        if (geneViews.size() > MAX_COUNT) {
            // Keeps the width but cuts the height to one track, matching flat drawing, where every
            // gene sits on row 0.
            bounds.setRect(0, 0, bounds.getWidth(), trackHeight);

        }
        // boundingBox hands out this same object, so it is updated in place rather than replaced.
        if (!bounds.equals(this.bounds))
            this.bounds.setRect(bounds) ;
    }

    public abstract boolean isOpen() ;

    Rectangle2D bounds  = new Rectangle2D.Float();

    public Rectangle2D boundingBox() {
        return bounds;
    }

    /**
     * Sorted by gene index, so layout and paint visit views in index order; only genes that
     * crossed the view at the last layout have entries.
     */
    public Map<Integer, GeneView> geneViews = new TreeMap<Integer, GeneView>();
    Set<Integer>  open = new TreeSet<Integer>();

    final int text_vmargin = 6;

    void doLayout(ValuedRegion<String> geneReg, int geneIndex, AffineTransform global2view, Rectangle viewRegion) {


        String geneName = geneReg.getValue();
        xs[0] = getRegionLeft(geneReg);
        xs[2] = getRegionRight(geneReg);

        global2view.transform(xs, 0, xs, 0, 2);
        LineMetrics lm = font.getLineMetrics(geneName, frc);

        double w0 = xs[2] - xs[0];
        double left = xs[0];
        double right = xs[2];
        if (viewRegion.intersects(left, viewRegion.y, w0, 1)) {

            GeneView v = geneViews.get(geneIndex);
            // Find exons and try to draw them
            if (v == null) {
                v = new GeneView(geneIndex);
                geneViews.put(geneIndex, v);

                v.exonTracks = select(geneName, geneReg.getRegion());
            }

            v.geneReg = geneReg;
            v.start = left;
            v.end = right;


            int labelWidth = 0;
            for (Transcript exonTrack : v.exonTracks) {
                int width = fm.stringWidth(exonTrack.name);
                labelWidth = Math.max(labelWidth, width);
            }
            
            int geneLabelWidth = fm.stringWidth(geneName);
            
            v.labelWidth = geneLabelWidth + 2;
            v.exonLabelWidth = labelWidth + 2;
            // Each pinned-label flag is set when that label, right-aligned before the gene start,
            // would begin left of the view's left edge.
            v.needsExonLabelTrack = left - v.exonLabelWidth < viewRegion.x;
            // Ten extra pixels leave room for the open/close triangle when the gene has
            // transcripts.
            v.lmargin = v.canOpen() ? (v.labelWidth + 10) : (v.labelWidth + 2);
            // Open views reserve the wider of the transcript and gene label margins.
            int lmargin = v.isOpen ? Math.max(v.exonLabelWidth, v.lmargin) : v.lmargin;
            v.needsLabelTrack = left - v.lmargin < viewRegion.x;            

            double x = left-  lmargin;
            // The span runs from the margin left of the gene to its end, but reaches at least the
            // view edge plus the margin for a pinned label: left 20, right 30, margin 60 and view
            // x 0 give x = -40 and w = 60 - 20 + 60 = 100, ending at 60.
            double w = Math.max(right, viewRegion.x + lmargin) - left + lmargin;


            int verticalMargin = 12;
            v.trackHeight = (int) (lm.getHeight() + verticalMargin);
            // The full layout clears every view's row first, so this finds a block of rows on each
            // pass.
            if (v.track < 0) {
                v.track = findTrack(v, x, w, v.tracks());
            }

            v.bounds.setRect(x, v.track * v.trackHeight, w, v.tracks() * v.trackHeight);

            double y = v.track * v.trackHeight;
            if (v.needsLabelTrack) {
                y += 0.67 * v.trackHeight;
            }
            
            // The triangle's hit area sits at the view edge when the label is pinned, otherwise
            // just left of the gene at left - lmargin, and is lowered 0.67 of a row with a pinned
            // label.
            v.buttonLocation.setRect((v.needsLabelTrack ? viewRegion.x : (x+lmargin-v.lmargin)) - 2, y, v.lmargin + 2, v.trackHeight);
        } else {
            // Genes outside the view lose their view and its cached transcripts, but their open
            // state stays in open.
            geneViews.remove(geneIndex);
        }
    }

    protected double getRegionLeft(ValuedRegion<?> vr) {
        // Half a unit on each side makes a region cover its end positions fully: start 10 and end
        // 12 span 9.5 to 12.5, three units wide.
        return vr.start() - 0.5;
    }

    protected double getRegionRight(ValuedRegion<?> vr) {
        return vr.end() + 0.5;
    }


    /**
     * Gene views are drawn against viewRegion, so edge-pinned labels stay at the view's edge as
     * laid out.
     */
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {


        g.setFont(font);
        
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);



        // Draws every view kept by the last layout; updateRegion is not consulted.
        for (GeneView v : geneViews.values()) {
            v.draw(g, global2view, viewRegion);
        }

    }

    /**
     * Allocate tracks starting at the requested track
     * @param count Number of tracks
     * @return the requested track
     */
    int allocTrack(int track, double start, double width, int count) {
        double end = start + width;
        // Pads the table with negative infinity, which findTrack's start > end test counts as free
        // for any span, so rows up to track + count - 1 exist.
        while (tracks.size() < (track + count)) {
            tracks.add(Double.NEGATIVE_INFINITY);
        }
        for (int i = 0; i < count; i++) {
            if (tracks.get(i) > start)
                System.err.println("error: " +track + " i=" + i);
            tracks.set(track + i, end);
        }
        return track;
    }

    void moveTracksDown(int start, int count) {
    }

    void moveTracksUp(int start, int count) {
    }
    /**
     * Allocate one or more track
     * @return the first allocated track
     */
    int findTrack(GeneView v, double start, double width, int count) {
        double end = start + width;
        int found = -1;
        // A row is free when start lies beyond its stored end; found marks the first row of the
        // current unbroken run of free rows.
        for (int i = 0; i < tracks.size(); i++) {
            if (start > tracks.get(i)) {
                if (found < 0)
                    found = i;
            } else {
                // Start over, it has to int he same row
                found = -1;
            }
            // A run is taken once the scan reaches count rows past its first row: with ends [10,
            // 50, 5, 5], start 20 and count 1, row 0 starts a run, row 1 breaks it, row 2 starts
            // another, and at row 3 row 2 is claimed and returned.
            if (found >= 0 && (i - found) == count) {
                for (int j = found; j < i; j++) {
                    tracks.set(j, end);
                }
                return found;
            }
        }
        // Not found, add
        if (found < 0)
            found = tracks.size();

        // extend
        for (int i = found; i < tracks.size(); i++) {
            // When nothing fits, a free run reaching the end of the table is reused from found and
            // rows are appended for the rest: ends [50, 10], start 20 and count 2 reuse row 1, add
            // one row and return 1.
            tracks.set(i, end);
        }

        for (int i = tracks.size() -found; i < count; i++) {
            tracks.add(end);
        }

        return found;
    }
    final Color fillColor = new Color(0.4f, 0.4f, 0.4f);
    final Color drawColor = new Color(0.3f, 0.3f, 0.3f);
    final Color lineColor = new Color(0.6f, 0.6f, 0.6f);

    Stroke stroke = new BasicStroke(1f);

    static {
        // Static initializers run in textual order when the class loads, so this map is filled
        // before any instance derives underlineFont from it.
        fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
    }

    public Dimension getPreferredViewportSize(AffineTransform global2view, Rectangle viewRect) {
        // Clears the row table so the full layout assigns rows from scratch, then reports the view
        // width and the bottom of the bounds as the preferred size.
        tracks.clear();
        doLayout(global2view, viewRect);
        return new Dimension(viewRect.width, (int) (bounds.getY() + bounds.getHeight()));
    }

}
