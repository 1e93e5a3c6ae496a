package bd.domainentities.core;

/**
 * Companion of {@link SimpleOrganismInfo}.
 */
public final class SimpleOrganismInfo$ {
    /**
     * The single shared instance; the private constructor keeps it the only one.
     */
    public static final SimpleOrganismInfo$ MODULE$ = new SimpleOrganismInfo$();

    private SimpleOrganismInfo$() {
    }

    /** The species name of human builds in the resources. */
    public String HUMAN() {
        return "Human";
    }
}
