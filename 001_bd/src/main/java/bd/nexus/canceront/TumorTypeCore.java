package bd.nexus.canceront;

/**
 * A cancer type known by its name only (the WHO classification): the name is also its code.
 */
public class TumorTypeCore extends AbstractTumorTypeCore<TumorTypeCore> {

    /**
     * For the JSON reader, which fills code and name from the file.
     */
    private TumorTypeCore() {
    }

    public TumorTypeCore(String name) {
        super(name, name);
    }
}
