package bd.nexus.admin.templateReport;

public class TemplateReportConstants {

    public static final String REPORT_FILE_EXTENSION = "docx";
    /**
     * Protocol string part of the tag - identifies the type of data to insert at the tag
     */
    public static final int TAG_LENGTH = 2;

    /**
     * start at a sample and step through its events, one by one
     */
    public static final String SAMPLE_TAG_PREFIX = "S:";

    /**
     * start at a column (property name) and step through all samples that have an event containing it
     */
    public static final String EVENT_TAG_PREFIX = "E:";

    public static final String TABLE_TAG_PREFIX = "T:";


    static final String MERGE_FIELD_START = "\u00AB";

    static final String MERGE_FIELD_END = "\u00BB";

    /**
     * The event prefix, followed by the column name.
     */
    static final String VARIANT_INTERPRETATION_WITH_PREFIX = EVENT_TAG_PREFIX + "Variant Interpretation";

    static final String REPEAT_TAG = MERGE_FIELD_START + "Repeat" + MERGE_FIELD_END;

    /**
     * The merge-field form of the variant interpretation event tag.
     */
    static final String VARIANT_INTERPRETATION_TAG = MERGE_FIELD_START + VARIANT_INTERPRETATION_WITH_PREFIX + MERGE_FIELD_END;


}// end class
