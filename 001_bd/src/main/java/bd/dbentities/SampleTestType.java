package bd.dbentities;

/**
 * The kind of testing a sample type is set up for; stored on the sample type as {@link #stringValue}.
 */
public enum SampleTestType {
    UNDEFINED(""),
    CONSTITUTIONAL("Constitutional"),
    ONCOLOGY("Oncology");

    public final String stringValue;

    SampleTestType(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * The test type stored as {@code value}; null, empty or unknown values are UNDEFINED.
     */
    public static SampleTestType fromString(String value) {
        for (SampleTestType t : values()) {
            // Input is trimmed and compared ignoring case, so " oncology " gives ONCOLOGY. Null
            // becomes "", which matches UNDEFINED.
            if (t.stringValue.equalsIgnoreCase(value == null ? "" : value.trim())) {
                return t;
            }
        }
        // Reached only for non-empty text that matches no test type.
        return UNDEFINED;
    }

    @Override
    public String toString() {
        return stringValue;
    }
}
