package bd.nexus.canceront;

/**
 * An OncoTree tumour type: code, name, and the OncoTree attributes tissue, main type, colour,
 * level and parent code.
 */
public class TumorType extends AbstractTumorTypeCore<TumorType> {
    private String tissue;
    private String mainType;
    private String color;
    private String parent;
    private int level;

    /**
     * Only the JSON reader creates OncoTree nodes; there is no other constructor.
     */
    private TumorType() {
    }

    /** The tissue, "" for the root of the tree. */
    public String getTissue() {
        return tissue == null ? "" : tissue;
    }
}
