package bd.domainentities.core;

/**
 * Attribute names {@link StagableEntity} keeps.
 */
public final class StagableEntity$ {
    /**
     * The single shared instance; its values are the keys StagableEntity keeps in its "attributes"
     * map.
     */
    public static final StagableEntity$ MODULE$ = new StagableEntity$();

    private StagableEntity$() {
    }

    /** The user who has the entity staged. */
    public String STAGED_BY() {
        return "staged_by";
    }

    /** The user who locked (signed off) the entity. */
    public String LOCKED_BY() {
        return "locked_by";
    }
}
