package bd.dbentities.query;

/**
 * Companion of {@link QueryClient}: constants of the sample query term syntax.
 */
public final class QueryClient$ {
    public static final QueryClient$ MODULE$ = new QueryClient$();

    private QueryClient$() {
    }

    /**
     * Prefix of a query term or sort key naming a DNA data attribute instead of a sample factor:
     * {@code dna:<key>="<value>"}.
     */
    public String DNA_ATTRIBUTE() {
        // Includes the colon, so the attribute key starts directly after it.
        return "dna:";
    }
}
