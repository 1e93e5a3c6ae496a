/*
 * Abstract view element that paints one chromosome of a BAM track. setChromosome picks the
 * chromosome and sets the bounding box. On each paint, the subclass's selectBAMPainter chooses a
 * painter for the current view, and that painter draws. The y-axis labels and tool tip function it
 * returns are kept for the border and the track.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;
import bd.nexus.view.track.BAMTrackView;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.ViewElementAdapter;

public abstract class BAMFileElement extends ViewElementAdapter<Void> {

    static final double DETAILED_READ_CUTOFF = 1;
    static final double NGS_SIMPLE_READ_CUTOFF = 200;
    static final double OGM_SIMPLE_READ_CUTOFF = 2000;

    static final double HI_RES_BIN_CUTOFF = DETAILED_READ_CUTOFF;

    private final Rectangle2D boundingBox = new Rectangle2D.Double();

    private final ChromosomeInfo[] chromosomes;
    final BAMFileTrack track;
    private BAMTrackView trackView = null;

    private int chromIndex = 0;
    private BAMPainter previousBamPainter = null;
    private BAMPainter.YAxisLabel[] yAxisLabels = BAMPainter.EMPTY_Y_AXIS_LABEL_ARRAY;

    BAMFileElement(ChromosomeInfo[] chromosomes, BAMFileTrack track) {
        this.chromosomes = chromosomes;
        this.track = track;
    }

    abstract BAMPainter selectBAMPainter(BAMPainter.View bpv);

    public boolean isAvailableToShow() {
        return true;
    }

    BAMTrackView getTrackView() {
        return trackView;
    }

    public void setTrackView(BAMTrackView trackView) {
        this.trackView = trackView;
    }

    private boolean isOpen() {
        // The element counts as open while the track view animates too, so the open layout is
        // drawn during the transition.
        return trackView != null && (trackView.isOpen() || trackView.isAnimating());
    }

    public Rectangle2D boundingBox() {
        return boundingBox;
    }

    public void setChromosome(int chromIndex) {
        this.chromIndex = chromIndex;
        ChromosomeInfo chromosome = chromosomes[chromIndex];
        // The box spans the chromosome's positions horizontally and the unit range 0..1
        // vertically.
        this.boundingBox.setRect(chromosome.minStart, 0, chromosome.size, 1);
    }

    private class YAxisBorder extends EmptyBorder {
        private YAxisBorder() {
            // The 55-pixel left inset makes room for the y-axis labels.
            super(0, 55, 0, 10);
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            // These are the labels from the latest paint, and the array is empty before the first
            // paint.
            for (BAMPainter.YAxisLabel yAxisLabel : yAxisLabels) {
                yAxisLabel.paint(c, g, x, y, width, height);
            }
        }
    }

    public Border newBorderElement() {
        return new YAxisBorder();
    }

    public void paint(Graphics2D g, AffineTransform global2view, Rectangle vwRect, Rectangle updateRect) {
        SettableView stv = track.getView();

        BAMPainter.View bpv = new BAMPainter.View(chromIndex, stv);

        BAMPainter bamPainter = selectBAMPainter(bpv);
        // Clearing the preferred size whenever the painter changes makes the track size itself
        // again for the new painter.
        if (bamPainter != previousBamPainter) {
            track.setPreferredSize(null);
            previousBamPainter = bamPainter;
        }

        BAMPainter.PaintInfo paintInfo = bamPainter.paint(g, bpv, isOpen(), track.isPrinting());
        yAxisLabels = paintInfo.yAxisLabels;
        track.setToolTipFun(paintInfo.toolTipFun);
    }
}
