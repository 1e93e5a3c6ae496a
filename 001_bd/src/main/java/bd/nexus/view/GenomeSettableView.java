/*
 * A settable view that, as a chromosome-selection listener, records the last chromosome passed to
 * onSetChromosome. getChromosome returns that value, or 0 before any call.
 */
package bd.nexus.view;

import bd.nexus.view.track.ChromosomeSelectionListener;

import legacy.bd.ui.continuous.StandardSettableView;

public class GenomeSettableView extends StandardSettableView implements ChromosomeSelectionListener {
    private int chromosome;

    public GenomeSettableView() {
        super(false, true);
    }

    @Override
    public void onSetChromosome(int chromosome) {
        this.chromosome = chromosome;
    }

    public int getChromosome() {
        return chromosome;
    }
}
