package bd.nexus.view.profileview;

/**
 * Represents the type of event that a given profile describes.
 */
public enum ProfileEventType {
    /**
     * Display strings are for UI labels; the loaders use the constants themselves.
     */
    CNV("CNV Events"), AOH("AOH Events"), SEQVAR("Seq Vars");

    final String displayString;
    ProfileEventType(String displayString) {
        this.displayString = displayString;
    }

    public String getDisplayString() {
        return displayString;
    }
}
