package bd.nexus.eventautomaticclassification.dsl;

/**
 * The classification a decision tree gave an event, with its explanation; callIndex tells apart
 * SeqVar events on the same region.
 */
public class ClassificationResult {
    private final String classification;
    private final String description;
    private final int callIndex;

    public ClassificationResult(String classification, String description, int callIndex) {
        this.classification = classification;
        this.description = description;
        this.callIndex = callIndex;
    }

    public String classification() {
        return classification;
    }

    public String description() {
        return description;
    }

    public int callIndex() {
        return callIndex;
    }

    @Override
    public String toString() {
        // A null or empty description prints only the name, e.g. "Benign"; otherwise "Benign
        // (Common CNV)".
        return classification + (description == null || description.isEmpty() ? "" : " (" + description + ")");
    }
}
