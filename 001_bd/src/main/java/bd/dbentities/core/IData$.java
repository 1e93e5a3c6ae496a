package bd.dbentities.core;

/**
 * Companion of {@link IData}: building and parsing stored structured values.
 */
public final class IData$ {
    /**
     * The single shared instance; the class has no state, so one instance serves all callers.
     */
    public static final IData$ MODULE$ = new IData$();

    private IData$() {
    }

    /** Wraps a value: Scala or Java sequences/maps, arrays, strings, numbers, booleans, IData. */
    public IData apply(Object value) {
        // A null value is stored as JSON null.
        return new IData(IData.toJson(value));
    }

    /** Reads the text written by {@link IData#toString()}. */
    public IData parse(String text) {
        return new IData(IData.parseJson(text));
    }
}
