package bd.dbentities;

/**
 * A sequence-variant event type (SNV, Insertion, ...): its name, the integer code stored in event
 * genomes, its display colour ("#rrggbb") and whether the event filter shows it by default.
 */
public class SeqVarEvent {
    private final String name;
    /**
     * The code stored in event genomes. getSeqVarEvent(int) looks events up by it.
     */
    private final int value;
    private final String color;
    private final boolean filterDefault;

    public SeqVarEvent(String name, int value, String color, boolean filterDefault) {
        this.name = name;
        this.value = value;
        this.color = color;
        this.filterDefault = filterDefault;
    }

    public String name() {
        return name;
    }

    public int value() {
        return value;
    }

    public String color() {
        return color;
    }

    public boolean filterDefault() {
        return filterDefault;
    }

    /**
     * Gives the name, which getSeqVarEvent(String) matches ignoring case.
     */
    @Override
    public String toString() {
        return name;
    }
}
