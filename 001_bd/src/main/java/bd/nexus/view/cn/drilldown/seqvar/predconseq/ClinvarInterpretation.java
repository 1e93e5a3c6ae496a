/*
 * Turns a ClinVar review-status string into a star count from 0 to 4. computeNStars splits the
 * status on commas and normalizes each keyword into a set. It then tests the set from the highest
 * rank down through lenientContains, and the first match wins.
 */
package bd.nexus.view.cn.drilldown.seqvar.predconseq;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class ClinvarInterpretation {

    private static final Pattern REVIEW_STATUS_KEYWORD_SEPARATOR = Pattern.compile(",");
    private static final String REVIEW_STATUS_SUBWORD_SEPARATOR = "[-_]";

    public static Integer computeNStars(String reviewStatus) {
        // keywords in review status, separated by comma, sometimes with underscore "_" or "-" inside a keyword.
        String[] keywords = REVIEW_STATUS_KEYWORD_SEPARATOR.split(reviewStatus);
        HashSet<String> keywordSet = new HashSet<>(keywords.length);
        for (String k : keywords) {
            // Trimming, turning each "_" or "-" into a space and lowercasing lets
            // "Criteria_Provided" and "criteria-provided" both become "criteria provided".
            k = k.trim().replaceAll(REVIEW_STATUS_SUBWORD_SEPARATOR, " ").toLowerCase();
            keywordSet.add(k);
        }

        // Order matters: a status holding both "practice guideline" and "expert panel" gets 4.
        if (lenientContains(keywordSet, "practice guideline")) {
            return 4;
        } else if (lenientContains(keywordSet, "expert panel")) {
            return 3;
        } else if (lenientContains(keywordSet, "multiple submitters")) {
            return 2;
        } else if (lenientContains(keywordSet, "single submitter")
                && lenientContains(keywordSet, "criteria provided")) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Substring match, so the keyword "reviewed by expert panel" counts as containing "expert
     * panel".
     */
    private static boolean lenientContains(Set<String> keywords, String lookfor) {
        for (String k : keywords) {
            if (k.contains(lookfor)) {
                return true;
            }
        }
        return false;
    }

}
