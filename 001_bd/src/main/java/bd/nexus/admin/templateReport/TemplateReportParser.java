/*
 * Holds the run-text tests used by the report generator: a merge field is a single run whose whole
 * text is wrapped in « and », so a field split over several runs is not recognised.
 */
package bd.nexus.admin.templateReport;

import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

class TemplateReportParser {
    /**
     * Strips the first and last character; callers check isMergeField first.
     */
    String extractTag(String text) {
        return text.substring("\u00AB".length(), text.length() - "\u00BB".length());
    }

    boolean containsRepeatTag(List<XWPFRun> allRuns) {
        return allRuns.stream().anyMatch(x -> isRepeatTag(x.text()));
    }

    boolean isRepeatTag(String text) {
        // The Repeat and Variant Interpretation markers must be the whole run text, compared
        // ignoring case.
        return text.equalsIgnoreCase("\u00abRepeat\u00bb");
    }

    boolean isTableTagParagraph(XWPFParagraph paragraph) {
        return paragraph.getRuns().stream().anyMatch(x -> isTableTag(x.text()));
    }

    private boolean isTableTag(String text) {
        return text.startsWith("\u00abT:") && text.endsWith("\u00BB");
    }

    boolean isVariantInterpretationParagraph(XWPFParagraph paragraph) {
        return paragraph.getRuns().stream().anyMatch(x -> isVariantInterpretationTag(x.text()));
    }

    boolean isVariantInterpretationTag(String text) {
        return text.equalsIgnoreCase("\u00abE:Variant Interpretation\u00bb");
    }

    boolean isMergeField(String text) {
        return text.startsWith("\u00AB") && text.endsWith("\u00BB");
    }
}
