package bd.nexus.view.track;

/** Listener notified when a chromosome is selected. */
public interface ChromosomeSelectionListener {
	/**
	 * Called with the index of the selected chromosome.
	 */
	void onSetChromosome(int i);
}
