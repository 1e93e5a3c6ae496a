package bd.nexus.view.cn.drilldown.seqvar.predconseq;

import bd.dbentities.io.iae.gson.IAEClinVar;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable ClinVar interpretation.
 */
public class ClinvarLabel implements Comparable<ClinvarLabel> {

    /**
     * Shared label with significance "no records", a null id, zero stars and UNKNOWN interest.
     */
    public static final ClinvarLabel EMPTY_LABEL = new ClinvarLabel();

    private static final Comparator<ClinvarLabel> AUTHORATIVE_COMPARATOR = new AuthorativeComparator();

    private SeqVarInterestLevels.InterestLevel interestLevel = SeqVarInterestLevels.InterestLevel.UNKNOWN;

    private String significance = "no records";
    private String id;
    private int nStars = 0;
    private int significantOrdinal = 0;
    private int authorativeOrdinal = 0;

    private ClinvarLabel() { }

    /**
     * Either status may be null. A null review status leaves 0 stars, and a null significance
     * leaves UNKNOWN interest with the "no records" ordinals.
     */
    private ClinvarLabel(String reviewStatus, String significance, String id) {
        this.significance = significance;
        this.id = id;
        dispatchReviewStatus(reviewStatus);
        dispatchSignificance(significance);
    }

    /**
     * This comparator shows which clinvar label is most reliable.  It orders labels first by
     * review status (i.e. number of stars) and then by significance.
     *
     * @return a comparator that can choose the most reliable (authorative) label.
     */
    public static Comparator<ClinvarLabel> getAuthorativeComparator() {
        return AUTHORATIVE_COMPARATOR;
    }

    public SeqVarInterestLevels.InterestLevel getInterestLevel() { return interestLevel; }
    public String getSignificance() { return significance; }
    public String getId() { return id; }
    public int getNStars() { return nStars; }

    /**
     * This method is the only public way to create a label other than {@link #EMPTY_LABEL}.
     *
     * @param var the IAE ClinVar annotation
     * @return a label with decoded ClinVar information
     */
    public static ClinvarLabel createLabel(IAEClinVar var) {
        return new ClinvarLabel(var.getReviewStatus(), var.getSignificance(), var.getId());
    }

    /**
     * Returns the interest level according to ClinVar clinical significance.
     *
     * @param clinVar ClinVar database-specific Java object
     * @return interest level
     */
    public static SeqVarInterestLevels.InterestLevel calcInterestLevel(IAEClinVar clinVar) {
        // The case labels mix spaces and underscores, so they match only strings that
        // uniformWordSeparators produces in that same form. Unmatched text falls to UNKNOWN.
        String rawSignificance = clinVar.getSignificance();
        String uniformSignificance = SeqVarInterestLevels.uniformWordSeparators(rawSignificance).toLowerCase();

        SeqVarInterestLevels.InterestLevel interestLevel;
        switch (uniformSignificance) {
            case "conflicting interpretations of pathogenicity":
            case "not_provided":
            case "other":
            case "drug_response":
                interestLevel = SeqVarInterestLevels.InterestLevel.UNKNOWN;
                break;
            case "uncertain_significance":
                interestLevel = SeqVarInterestLevels.InterestLevel.MAYBE_INTERESTING;
                break;
            case "benign":
            case "likely_benign":
                interestLevel = SeqVarInterestLevels.InterestLevel.NOT_INTERESTING;
                break;
            case "pathogenic":
                interestLevel = SeqVarInterestLevels.InterestLevel.VERY_INTERESTING;
                break;
            case "likely_pathogenic":
                interestLevel = SeqVarInterestLevels.InterestLevel.INTERESTING;
                break;
            default:
                interestLevel = SeqVarInterestLevels.InterestLevel.UNKNOWN;
        }
        return interestLevel;
    }

    private void dispatchReviewStatus(String reviewStatus) {
        if (reviewStatus != null) {
            nStars = ClinvarInterpretation.computeNStars(reviewStatus);
            // The authoritative ordinal equals the star count, from 0 to 4, so the authoritative
            // comparator ranks by stars first.
            authorativeOrdinal = nStars;
        }
    }

    private void dispatchSignificance(String significance) {
        if (significance != null) {
            // Keep these case labels in step with calcInterestLevel, which maps the same strings
            // to the same interest levels.
            String uniformSignificance = SeqVarInterestLevels.uniformWordSeparators(significance).toLowerCase();
            switch (uniformSignificance) {
                // The ordinals rise with clinical severity, from conflicting at 0 to pathogenic at
                // 8. Both comparators depend on this order.
                case "conflicting interpretations of pathogenicity":
                    interestLevel = SeqVarInterestLevels.InterestLevel.UNKNOWN;
                    significantOrdinal = 0;
                    break;
                case "not_provided":
                    interestLevel = SeqVarInterestLevels.InterestLevel.UNKNOWN;
                    significantOrdinal = 1;
                    break;
                case "other":
                    interestLevel = SeqVarInterestLevels.InterestLevel.UNKNOWN;
                    significantOrdinal = 2;
                    break;
                case "drug_response":
                    interestLevel = SeqVarInterestLevels.InterestLevel.UNKNOWN;
                    significantOrdinal = 3;
                    break;
                case "benign":
                    interestLevel = SeqVarInterestLevels.InterestLevel.NOT_INTERESTING;
                    significantOrdinal = 4;
                    break;
                case "likely_benign":
                    interestLevel = SeqVarInterestLevels.InterestLevel.NOT_INTERESTING;
                    significantOrdinal = 5;
                    break;
                case "uncertain_significance":
                    interestLevel = SeqVarInterestLevels.InterestLevel.MAYBE_INTERESTING;
                    significantOrdinal = 6;
                    break;
                case "likely_pathogenic":
                    interestLevel = SeqVarInterestLevels.InterestLevel.INTERESTING;
                    significantOrdinal = 7;
                    break;
                case "pathogenic":
                    interestLevel = SeqVarInterestLevels.InterestLevel.VERY_INTERESTING;
                    significantOrdinal = 8;
                    break;
                // Unrecognized text shares ordinal 0 with conflicting interpretations, so the two
                // compare as equal on significance.
                default:
                    interestLevel = SeqVarInterestLevels.InterestLevel.UNKNOWN;
                    significantOrdinal = 0;
            }
        }
    }

    /**
     * Orders labels by significance first and review status second, so that e.g. "pathogenic"
     * sorts above "likely pathogenic".
     *
     * @param other label, may be null
     * @return sort order
     */
    @Override
    public int compareTo(@Nullable ClinvarLabel other) {
        // A non-null label sorts above null. Null compared with null cannot happen here, because
        // the method is called on a label.
        int dif = other == null ? 1 : 0;
        if (dif == 0) {
            // Subtraction is safe because both ordinals lie between 0 and 8.
            dif = significantOrdinal - other.significantOrdinal;
        }
        if (dif == 0) {
            dif = authorativeOrdinal - other.authorativeOrdinal;
        }
        return dif;
    }

    private static class AuthorativeComparator implements Comparator<ClinvarLabel> {

        /**
         * Note: uses the significant ordinal only to break ties in review status
         * @param o1 first label
         * @param o2 second label, to be compared to {@code o1}
         * @return negative, zero, or positive, depending on which option represents more authorative interpretation
         */
        @Override
        public int compare(ClinvarLabel o1, ClinvarLabel o2) {
            int dif;
            // Here null sorts below any label, and two nulls compare as equal.
            if (o1 == null && o2 == null) {
                dif = 0;
            } else if (o1 == null) {
                dif = -1;
            } else if (o2 == null) {
                dif = 1;
            } else {
                // Example: a 3-star benign label (3, 4) outranks a 1-star pathogenic label (1, 8),
                // because stars are compared before significance.
                dif = o1.authorativeOrdinal - o2.authorativeOrdinal;
                if (dif == 0) {
                    dif = o1.significantOrdinal - o2.significantOrdinal;
                }
            }
            return dif;
        }

    }

}
