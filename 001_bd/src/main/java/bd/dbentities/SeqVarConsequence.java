package bd.dbentities;

import scala.Option;

/**
 * A transcript consequence (Sequence Ontology term such as "missense_variant") or an in-silico
 * prediction label ("probably_damaging"), with the text shown for it, the predictor it comes from
 * (predictions only) and whether the consequence filter selects it by default.
 */
public class SeqVarConsequence {
    private final String name;
    private final String displayName;
    /**
     * None for transcript consequences. For predictions it holds the predictor name.
     */
    private final Option<String> source;
    private final boolean filterDefault;

    public SeqVarConsequence(String name, String displayName, Option<String> source, boolean filterDefault) {
        this.name = name;
        this.displayName = displayName;
        this.source = source;
        this.filterDefault = filterDefault;
    }

    public String name() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Option<String> getSource() {
        return source;
    }

    public boolean filterDefault() {
        return filterDefault;
    }

    @Override
    public String toString() {
        // Shows the display text, not the name, wherever the object itself is rendered. Lookups by
        // name must use name().
        return displayName;
    }
}
