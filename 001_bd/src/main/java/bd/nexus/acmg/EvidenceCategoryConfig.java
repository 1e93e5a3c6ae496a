package bd.nexus.acmg;

import java.util.Collections;
import java.util.List;

/**
 * One row of an ACMG/ClinGen CNV scoring section: either a scorable evidence category (label such
 * as "2A", the evidence text, the suggested points, the default points and the maximum score the
 * category may contribute) or a header row grouping the categories below it.
 */
public class EvidenceCategoryConfig {
    private final String rowLabel;
    private final String evidence;
    private final String suggestedPoints;
    private final double defaultScore;
    private final double maxScore;
    private final boolean editable;
    private final List<String> incompatibleSelections;

    /**
     * Private, so instances come only from category and header, which set editable to true and
     * false respectively.
     */
    private EvidenceCategoryConfig(String rowLabel, String evidence, String suggestedPoints, double defaultScore,
                                   double maxScore, boolean editable, List<String> incompatibleSelections) {
        this.rowLabel = rowLabel;
        this.evidence = evidence;
        this.suggestedPoints = suggestedPoints;
        this.defaultScore = defaultScore;
        this.maxScore = maxScore;
        this.editable = editable;
        this.incompatibleSelections = incompatibleSelections;
    }

    /** A scorable category; selecting it deselects the incompatible ones. */
    static EvidenceCategoryConfig category(String rowLabel, String evidence, String suggestedPoints, double defaultScore,
                                           double maxScore, List<String> incompatibleSelections) {
        // The wrapper stops callers of getIncompatibleSelections from changing the list. It does
        // not copy, so the list passed in must not change afterwards.
        return new EvidenceCategoryConfig(rowLabel, evidence, suggestedPoints, defaultScore, maxScore, true,
            Collections.unmodifiableList(incompatibleSelections));
    }

    /** A header row (not scorable); the label may be empty. */
    static EvidenceCategoryConfig header(String rowLabel, String evidence) {
        // Editable false is what keeps a header out of getEvidenceCategory and
        // getEvidenceCategoryIds. Its scores are 0 and it has no incompatibilities.
        return new EvidenceCategoryConfig(rowLabel, evidence, "", 0, 0, false, Collections.emptyList());
    }

    public String getRowLabel() {
        return rowLabel;
    }

    public String getEvidence() {
        return evidence;
    }

    public String getSuggestedPoints() {
        return suggestedPoints;
    }

    /** The points given when the category applies and nothing more is known. */
    public double getDefaultScore() {
        return defaultScore;
    }

    /** The most the category may contribute (negative for benign evidence). */
    public double getMaxScore() {
        return maxScore;
    }

    /** The lower end of the range of points that needs no warning: 0, or the maximum when negative. */
    public double getEffectiveMinScore() {
        // Example: maxScore -0.30 gives the range -0.30 to 0, and maxScore 0.90 gives 0 to 0.90.
        return Math.min(0, maxScore);
    }

    /** The upper end of the range of points that needs no warning: the maximum, or 0 when negative. */
    public double getEffectiveMaxScore() {
        return Math.max(0, maxScore);
    }

    public boolean isEditable() {
        return editable;
    }

    /** Ids of the categories that cannot be selected together with this one. */
    public List<String> getIncompatibleSelections() {
        return incompatibleSelections;
    }
}
