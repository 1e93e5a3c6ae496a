/*
 * Holds which chromosomes and which translocation-event halves are highlighted, and runs every
 * registered listener when that state changes. Changes come only through the visitor returned by
 * getSingleEntityHighlighter, or through clearHighlights. Visiting a painted chromosome clears the
 * half highlights and leaves just that chromosome highlighted. Visiting a painted translocation
 * half clears the chromosome highlights and leaves just that half highlighted. Listeners run only
 * on a real change, so a repeated visit to the same entity is silent, but one visit can notify
 * twice: once for the clear and once for the new highlight.
 */
package bd.nexus.view.cn.drilldown.sv.circle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

/**
 * Updates sv-gui view to show highlighted chromosomes and other painted entities.
 * <p>
 */
class HighlightManager {
    /**
     * These are wide and narrow stroke and colour pairs, 5 and 3 pixels wide. They are
     * package-visible so drawing code can share them.
     */
    static final BasicStroke HIGHLIGHT_STROKE_WIDE = new BasicStroke(5);
    static final BasicStroke HIGHLIGHT_STROKE_NARROW = new BasicStroke(3);
    static final Color HIGHLIGHT_COLOR_WIDE = Color.YELLOW;
    static final Color HIGHLIGHT_COLOR_NARROW = Color.ORANGE;
    static final Color LIGHT_HIGHLIGHT_COLOR_WIDE = Color.YELLOW;
    static final Color LIGHT_HIGHLIGHT_COLOR_NARROW = new Color(.8f, 1, 0);

    /**
     * This single empty set is returned for every event with no highlighted halves, so modifying
     * the returned set would change every later empty result.
     */
    private static final EnumSet<TranslocHalfSide> NO_TRANSLOC_HALVES = EnumSet.noneOf(TranslocHalfSide.class);

    private final SingleEntityHighlighter singleEntityHighlighter = new SingleEntityHighlighter();
    private final ArrayList<Runnable> changeListeners = new ArrayList<>();

    private final HashSet<Integer> highlightedChromosomes = new HashSet<>();

    /**
     * Maps an event id to the sides highlighted for that event. highlightSingleTranslocHalf keeps
     * at most one entry, with a one-element set.
     */
    private final HashMap<UUID, EnumSet<TranslocHalfSide>> highlightedTranslocHalves = new HashMap<>();

    void addChangeListener(final Runnable changeListener) {
        changeListeners.add(changeListener);
    }

    boolean isChromosomeHighlighted(final int chromIndex) {
        return highlightedChromosomes.contains(chromIndex);
    }

    EnumSet<TranslocHalfSide> getHighlightedTranslocHalves(final UUID svEventId) {
        return highlightedTranslocHalves.getOrDefault(svEventId, NO_TRANSLOC_HALVES);
    }

    /**
     * Each clear notifies only if it removed something, so this sends zero, one or two
     * notifications.
     */
    void clearHighlights() {
        clearChromosomeHighlights();
        clearTranslocHalfHighlights();
    }

    PaintedEntityVisitor getSingleEntityHighlighter() {
        return singleEntityHighlighter;
    }

    /**
     * A highlighter which selects a single entity
     */
    private class SingleEntityHighlighter extends PaintedEntityVisitorAdapter {
        /**
         * The halves are cleared first, so after the visit only the chromosome set can be
         * non-empty.
         */
        @Override
        public void visit(final PaintedChromosome paintedChromosome) {
            final int chromIndex = paintedChromosome.getChromIndex();
            clearTranslocHalfHighlights();
            highlightSingleChromosome(chromIndex);
        }

        @Override
        public void visit(final PaintedTranslocHalf paintedTranslocHalf) {
            final UUID svEventId = paintedTranslocHalf.getSvEventId();
            final TranslocHalfSide halfSide = paintedTranslocHalf.getHalfSide();
            clearChromosomeHighlights();
            highlightSingleTranslocHalf(svEventId, halfSide);
        }
    }

    /**
     * Listeners run synchronously, in the order they were added.
     */
    private void notifyChangeListeners() {
        for (Runnable changeListener : changeListeners) {
            changeListener.run();
        }
    }

    private void clearChromosomeHighlights() {
        if (!highlightedChromosomes.isEmpty()) {
            highlightedChromosomes.clear();
            notifyChangeListeners();
        }
    }

    private void clearTranslocHalfHighlights() {
        if (!highlightedTranslocHalves.isEmpty()) {
            highlightedTranslocHalves.clear();
            notifyChangeListeners();
        }
    }

    private void highlightSingleChromosome(final int chromIndex) {
        // Nothing changes when the set is exactly this index. For example, {3} with index 3 is
        // left alone and sends no notification, while {3, 5} or {4} becomes {3} and notifies.
        if (highlightedChromosomes.size() != 1 || !highlightedChromosomes.contains(chromIndex)) {
            highlightedChromosomes.clear();
            highlightedChromosomes.add(chromIndex);
            notifyChangeListeners();
        }
    }

    private void highlightSingleTranslocHalf(final UUID svEventId, final TranslocHalfSide halfSide) {
        if (!isOnlyTranslocHalfHighlighted(svEventId, halfSide)) {
            highlightedTranslocHalves.clear();
            highlightedTranslocHalves.put(svEventId, EnumSet.of(halfSide));
            notifyChangeListeners();
        }
    }

    /**
     * This returns true only when the map holds one entry, that entry belongs to svEventId, and
     * its set is exactly {halfSide}. An event with both sides highlighted returns false.
     */
    private boolean isOnlyTranslocHalfHighlighted(final UUID svEventId, final TranslocHalfSide halfSide) {
        boolean isOnlyHighlighted = false;
        if (highlightedTranslocHalves.size() == 1) {
            final EnumSet<TranslocHalfSide> highlightedHalves =
                highlightedTranslocHalves.getOrDefault(svEventId, NO_TRANSLOC_HALVES);
            if (highlightedHalves.size() == 1) {
                isOnlyHighlighted = highlightedHalves.contains(halfSide);
            }
        }
        return isOnlyHighlighted;
    }
}
