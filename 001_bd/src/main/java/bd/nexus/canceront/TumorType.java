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

    private TumorType() {
    }

    public TumorType(String code, String name, String tissue, String mainType) {
        super(code, name);
        this.tissue = tissue;
        this.mainType = mainType;
    }

    /** The tissue, "" for the root of the tree. */
    public String getTissue() {
        return tissue == null ? "" : tissue;
    }

    public String getMainType() {
        return mainType;
    }

    public String getColor() {
        return color;
    }

    public String getParent() {
        return parent;
    }

    public int getLevel() {
        return level;
    }
}
