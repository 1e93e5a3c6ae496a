/*
 * Displays a single SequenceTrackElement as the only element of its scene. It also keeps a
 * chromosome index, which starts at 0, and a printing flag, both of which callers set and read.
 * updatePreferredSize resizes the component to the element's preferred viewport size for the
 * current view and then repaints. isAvailableToShow reports whether the view is zoomed in to at
 * least one pixel per unit of global width.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.nexus.view.cn.drilldown.AbstractTrack;
import bd.nexus.view.cn.drilldown.elements.SequenceTrackCache;
import bd.nexus.view.cn.drilldown.elements.SequenceTrackElement;

import java.awt.Dimension;
import java.awt.Insets;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.ViewElement;

/**
 * Manages one SequenceTrackElement and thus does all the work of displaying a sequence track.
 */
public class SequenceTrack extends AbstractTrack {
    public static final String NAME = "Sequence";
    
    private final SequenceTrackElement trackElement;
    private int chromosome = 0;
    private boolean isPrinting = false;
    
    public SequenceTrack(SequenceTrackCache cache, ChromosomeInfo[] chromosomes) {
        this.trackElement = new SequenceTrackElement(this, cache, chromosomes);
        setScene(new SceneElement(new ViewElement[] {trackElement}));
    }
    
    public int getChromosome() {
        return chromosome;
    }

    public void setChromosome(int chromosome) {
        this.chromosome = chromosome;
    }
    
    public boolean isPrinting() {
        return isPrinting;
    }
    
    public void setPrinting(boolean isPrinting) {
        this.isPrinting = isPrinting;
    }

    @Override
    public void updatePreferredSize() {
        SettableView view = getView();
        // With no view or no bounds, the method returns early and does not repaint.
        if (view == null || getBounds()  == null) {
            return;
        }
        Dimension pref = trackElement.getPreferredViewportSize(view.global2display(), view.displayRect());
        // The component is revalidated only when the size actually changes, which avoids needless
        // layout passes. The repaint happens on every call that gets this far.
        if (!pref.equals(getPreferredSize())) {
            setPreferredSize(pref);
            revalidate();
        }
        repaint();
    }
    
    public boolean isAvailableToShow() {
        boolean isAvailableToShow = true;
        SettableView view = getView();
        // With no view, the track counts as available.
        if(view != null) {
            Insets insets = getInsets();
            // Insets are subtracted so that only the paintable width is compared.
            int paintWidth = this.getWidth() - insets.left - insets.right;
            double globalRectWidth = view.globalRect().getWidth();
            // The int is divided by a double, giving floating-point division. A paint width of 800
            // over a global width of 1000 gives 0.8, which returns false. Over a width of 400 it
            // gives 2.0, which returns true. A global width of 0 gives Infinity, which returns
            // true.
            double pixelsPerNucleotide = paintWidth / globalRectWidth;
            isAvailableToShow = (pixelsPerNucleotide >= 1);
        }
        return isAvailableToShow;
    }
}
