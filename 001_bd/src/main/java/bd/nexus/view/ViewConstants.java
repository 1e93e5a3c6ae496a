package bd.nexus.view;

/**
 * Holds only constants and cannot be instantiated.
 */
public final class ViewConstants {
    private ViewConstants() {

    }

    /**
     * Half the width of a single nucleotide; regions are extended by this amount on each side
     * so that a single nucleotide is highlighted without extending into its neighbours.
     */
    public static final double NUCLEOTIDE_HALF_WIDTH = 0.5;
}
