package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.table.TableSvEvents;
import bd.nexus.view.cn.drilldown.tracks.CallIndexCache;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;

/**
 * The whole genome at a glance: every chromosome's ideogram side by side, scaled by length, with
 * the calls the event table includes drawn beside it (copy number right, zygosity left, sequence
 * variants further right) and the break ends of the included SV events. Clicking a chromosome (or
 * choosing it with the keys) selects it and tells the listeners.
 */
public class OverviewPanel extends JPanel {

    /** Told when the user chooses a chromosome. */
    public interface ChromosomeSelectionListener {
        /**
         * chr is an index into the chromosome array, not a position among the chromosomes shown.
         */
        void onSelect(int chr);
    }

    private static final int MARGIN = 12;
    private static final int LABEL_HEIGHT = 18;
    /**
     * Upper limit, in pixels, on an ideogram's width.
     */
    private static final double MAX_CHROM_WIDTH = 12;
    private static final Color SELECTION_COLOR = new Color(60, 110, 200);
    private static final Color HOVER_COLOR = new Color(60, 110, 200, 60);

    private final TableSvEvents tableSvEvents;
    private final CallIndexCache callIndexFilter;
    private final ChromosomeInfo[] chromosomes;
    private final CalledChromosomeElement.Preferences calledChromPrefs;
    /** Indices of the chromosomes shown (chrY only for male samples), in order. */
    private final int[] shown;
    /**
     * Used as a weak set with unused values: a listener is dropped once nothing else refers to it.
     */
    private final Map<ChromosomeSelectionListener, Void> listeners = new WeakHashMap<>();
    private CalledChromosomeElement[] elements;
    private int selectedChromosome = 0;
    /**
     * -1 means no chromosome is under the pointer.
     */
    private int hoverChromosome = -1;

    public OverviewPanel(ValuedGenome<Integer> calls, ValuedGenome<Integer> snpCalls, ValuedGenome<Integer> seqVarCalls,
                         TableSvEvents tableSvEvents, CallIndexCache callIndexFilter, ChromosomeInfo[] chromosomes,
                         CalledChromosomeElement.Preferences calledChromPrefs, boolean isMale) {
        // No layout manager: the panel has no children, and everything is painted.
        super(null);
        this.tableSvEvents = tableSvEvents;
        this.callIndexFilter = callIndexFilter;
        this.chromosomes = chromosomes;
        this.calledChromPrefs = calledChromPrefs;
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < chromosomes.length; i++) {
            // Mitochondrial chromosomes never get a slot.
            if (chromosomes[i].isMito()) {
                continue;
            }
            // chrY is matched by name, ignoring case, and left out for samples that are not male.
            if (!isMale && "chrY".equalsIgnoreCase(chromosomes[i].name)) {
                continue;
            }
            indices.add(i);
        }
        // Keeps array order, which is the left-to-right order of the slots.
        shown = indices.stream().mapToInt(Integer::intValue).toArray();
        setBackground(Color.WHITE);
        setOpaque(true);
        // Focusable so the WHEN_FOCUSED key bindings below can fire.
        setFocusable(true);
        // Runs after shown is built, because the elements are created only for the chromosomes
        // shown.
        setCalls(calls, snpCalls, seqVarCalls);

        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only x counts: any height within a slot picks that chromosome.
                int chr = chromosomeAt(e.getX());
                if (chr >= 0) {
                    setSelectedChromosome(chr, true);
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                int chr = chromosomeAt(e.getX());
                // Repaints only when the chromosome under the pointer changes, not on every move.
                if (chr != hoverChromosome) {
                    hoverChromosome = chr;
                    repaint();
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                hoverChromosome = -1;
                repaint();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        bindKey(KeyEvent.VK_LEFT, "left", this::left);
        bindKey(KeyEvent.VK_RIGHT, "right", this::right);
        bindKey(KeyEvent.VK_HOME, "home", this::home);
        bindKey(KeyEvent.VK_END, "end", this::end);
        // Enter tells the listeners about the current selection again without moving it.
        bindKey(KeyEvent.VK_ENTER, "select", () -> setSelectedChromosome(selectedChromosome, true));
    }

    private void bindKey(int key, String name, Runnable action) {
        getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(key, 0), name);
        getActionMap().put(name, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                action.run();
            }
        });
    }

    /** Shows these calls (after calls were added, or a sequence variant). */
    public void setCalls(ValuedGenome<Integer> calls, ValuedGenome<Integer> snpCalls, ValuedGenome<Integer> seqVarCalls) {
        // Only the indices of shown chromosomes get an element; the others stay null and are never
        // painted.
        elements = new CalledChromosomeElement[chromosomes.length];
        // The organism comes from calls, so calls must be given. The SNP and sequence variant
        // genomes may be null.
        OrganismInfo organism = calls.getOrganism();
        for (int i : shown) {
            elements[i] = new CalledEventsChromElement(chromosomes[i], callsOf(organism, calls, i),
                    callsOf(organism, snpCalls, i), callsOf(organism, seqVarCalls, i), tableSvEvents, false, true, calledChromPrefs) {
                @Override
                public boolean includeEvent(int callType, int callIndex, ValuedRegion<Integer> call) {
                    // Without a filter every call is drawn; otherwise only the calls the filter
                    // includes.
                    return callIndexFilter == null || callIndexFilter.includeCall(
                            CallDetails.CallType.valueOfCallType(callType), call.chromosome(), callIndex);
                }
            };
        }
        repaint();
    }

    private static ValuedRegionList<Integer> callsOf(OrganismInfo organism, ValuedGenome<Integer> genome, int chr) {
        // A missing genome draws as a chromosome without calls.
        return genome == null ? DefaultValuedRegionListBuilder.<Integer>emptyRegionList(organism) : genome.get(chr);
    }

    public void setCalledEventSize(CalledChromosomeElement.CalledEventSize eventSize) {
        // Changes the preferences object already passed to every element and repaints; the
        // elements are not rebuilt.
        calledChromPrefs.setEventSize(eventSize);
        repaint();
    }

    /** The calls included by the table changed (filter, edits): draws them again. */
    public void structureChanged() {
        repaint();
    }

    public int getSelectedChromosome() {
        return selectedChromosome;
    }

    /** Selects a chromosome (kept within the chromosomes shown) and tells the listeners. */
    public void setSelectedChromosome(int chr) {
        setSelectedChromosome(chr, true);
    }

    /**
     * Selects a chromosome (kept within the chromosomes shown); the listeners are told when
     * notify is set.
     */
    public void setSelectedChromosome(int chr, boolean notify) {
        // Chromosomes that are not shown are clamped. An index below the first shown goes to the
        // first; any other, including one between shown indices, goes to the last. With chrY
        // hidden at the end, selecting it gives the last shown chromosome.
        int position = positionOf(chr);
        if (position < 0) {
            position = chr < shown[0] ? 0 : shown.length - 1;
        }
        selectedChromosome = shown[position];
        repaint();
        if (notify) {
            // Iterates over a copy, because a listener may change the listeners while it is told.
            for (ChromosomeSelectionListener l : new ArrayList<>(listeners.keySet())) {
                l.onSelect(selectedChromosome);
            }
        }
    }

    /** Goes to the chromosome before the selected one. */
    public void left() {
        // Stops at the first chromosome; there is no wrap-around.
        setSelectedChromosome(shown[Math.max(0, positionOf(selectedChromosome) - 1)], true);
    }

    /** Goes to the chromosome after the selected one. */
    public void right() {
        // Stops at the last chromosome; there is no wrap-around.
        setSelectedChromosome(shown[Math.min(shown.length - 1, positionOf(selectedChromosome) + 1)], true);
    }

    /** Goes to the first chromosome. */
    public void home() {
        setSelectedChromosome(shown[0], true);
    }

    /** Goes to the last chromosome. */
    public void end() {
        setSelectedChromosome(shown[shown.length - 1], true);
    }

    /** Listeners are held weakly: the caller keeps them. */
    public void addWeakChromosomeRegionSelectionListener(ChromosomeSelectionListener listener) {
        listeners.put(listener, null);
    }

    private int positionOf(int chr) {
        for (int p = 0; p < shown.length; p++) {
            if (shown[p] == chr) {
                return p;
            }
        }
        return -1;
    }

    private int chromosomeAt(int x) {
        double slot = slotWidth(getWidth());
        // With width 524 and 22 chromosomes shown, slot = 500 / 22 ≈ 22.7, so x = 60 gives
        // position 2. The cast turns small negative results into 0, which is why x is checked
        // against MARGIN.
        int p = (int) ((x - MARGIN) / slot);
        return x >= MARGIN && p >= 0 && p < shown.length ? shown[p] : -1;
    }

    private double slotWidth(int width) {
        // At least 1 pixel, so a very narrow panel never gets a zero or negative slot.
        return Math.max(1, (width - 2.0 * MARGIN) / shown.length);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // On screen the selection and hover marks are always drawn.
        paint((Graphics2D) g, true);
    }

    /** Paints the overview over the panel's current size; with highlight, the selected and pointed chromosomes are marked. */
    public void paint(Graphics2D g, boolean highlight) {
        int width = getWidth();
        int height = getHeight();
        double slot = slotWidth(width);
        // The ideogram takes a quarter of the slot, 12 pixels at most, leaving room for the calls
        // drawn beside it.
        double chromWidth = Math.min(MAX_CHROM_WIDTH, slot / 4);
        double maxLength = 1;
        for (int i : shown) {
            // The longest shown chromosome sets one vertical scale for all. Starting at 1 keeps
            // the divisor positive.
            maxLength = Math.max(maxLength, chromosomes[i].maxEnd - chromosomes[i].minStart + 1);
        }
        // The floor keeps the scale positive when the panel is shorter than the margins and label.
        double scale = Math.max(1e-9, (height - 2.0 * MARGIN - LABEL_HEIGHT) / maxLength);
        // Without a clip, as when painting into an image, the whole panel is used.
        Rectangle clip = g.getClipBounds() != null ? g.getClipBounds() : new Rectangle(0, 0, width, height);
        for (int p = 0; p < shown.length; p++) {
            int chr = shown[p];
            double slotX = MARGIN + p * slot;
            if (highlight && (chr == selectedChromosome || chr == hoverChromosome)) {
                // Spans the slot less 1 pixel on each side, from MARGIN/2 at the top to MARGIN/2
                // above the bottom.
                Rectangle2D box = new Rectangle2D.Double(slotX + 1, MARGIN / 2.0, slot - 2, height - MARGIN);
                if (chr == hoverChromosome) {
                    g.setColor(HOVER_COLOR);
                    g.fill(box);
                }
                if (chr == selectedChromosome) {
                    g.setColor(SELECTION_COLOR);
                    g.setStroke(new BasicStroke(2f));
                    g.draw(box);
                    // Restores the 1-pixel stroke before the elements draw.
                    g.setStroke(new BasicStroke(1f));
                }
            }
            // x across the chromosome 0..1, y its positions from the top
            AffineTransform global2view = new AffineTransform(chromWidth, 0, 0, scale,
                    slotX + (slot - chromWidth) / 2, MARGIN - chromosomes[chr].minStart * scale);
            // Every shown chromosome is painted; the clip is passed on for the element to use.
            elements[chr].paint(g, global2view, new Rectangle(0, 0, width, height), clip);
        }
    }

    /** Paints the overview, on white, for an image or a report (no selection marks). */
    public void printOverview(Graphics2D g) {
        // The target may not be cleared, so the panel's area is filled white first. The panel's
        // current size is used, so it must already be sized.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, getWidth(), getHeight());
        paint(g, false);
    }
}
