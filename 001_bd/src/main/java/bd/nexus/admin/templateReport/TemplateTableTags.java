/*
 * Names the two table tags and checks where each may appear and how many columns its table may
 * have.
 */
package bd.nexus.admin.templateReport;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class TemplateTableTags {
    public static final String GUIDELINE_VARIANTS = "Guideline Variants";
    static final String WHOLE_GENOME_RESULTS = "Whole Genome Results";
    private static final int WHOLE_GENOME_RESULTS_COLUMNS = 3;
    private static final int GUIDELINE_VARIANTS_COLUMNS = 3;
    private static final int GUIDELINE_VARIANTS_EXTENDED_COLUMNS = 6;
    /**
     * Only the whole-genome tag is valid in body text, while both tags are valid inside a table.
     * Each set is filled by an anonymous HashSet initializer and wrapped read-only.
     */
    private static final Set<String> validTableTagsForDocBody = Collections.unmodifiableSet(new HashSet<String>() {{
        add(WHOLE_GENOME_RESULTS);
    }});
    private static final Set<String> validTableTagsForTable = Collections.unmodifiableSet(new HashSet<String>() {{
        add(GUIDELINE_VARIANTS);
        add(WHOLE_GENOME_RESULTS);
    }});

    boolean isValidTableTagInTable(final String tag) {
        return validTableTagsForTable.contains(tag);
    }

    boolean isValidTableTagInDocBody(final String tag) {
        return validTableTagsForDocBody.contains(tag);
    }

    /**
     * Guideline tables accept 3 or 6 columns and whole-genome tables exactly 3; any other tag
     * fails.
     */
    boolean isTableInCorrectFormat(final String tag, final int numOfCols) {
        return isTableInGuildlineFormat(tag, numOfCols) || isTableInWgrFormat(tag, numOfCols);
    }

    private boolean isTableInGuildlineFormat(final String tag, final int numOfCols) {
        return tag.equals(GUIDELINE_VARIANTS) && ((numOfCols == GUIDELINE_VARIANTS_COLUMNS) || (numOfCols == GUIDELINE_VARIANTS_EXTENDED_COLUMNS));
    }

    private boolean isTableInWgrFormat(final String tag, final int numOfCols) {
        return tag.equals(WHOLE_GENOME_RESULTS) && numOfCols == WHOLE_GENOME_RESULTS_COLUMNS;
    }
}
