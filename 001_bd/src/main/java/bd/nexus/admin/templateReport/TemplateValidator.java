/*
 * Checks a Word report template and collects the tags it uses, recording every problem as a
 * readable message instead of stopping at the first one. validate() drives the pass: body
 * paragraphs, then the default header and footer, then every cell paragraph of the body tables.
 * Each run whose text is a merge field is split into a two-character prefix ("S:", "E:" or "T:")
 * and a tag name, then routed to a prefix-specific check. Each check adds valid prefixed tags to
 * foundTags or appends to errorMessages; callers read isValid(), getFoundTags() and
 * getErrorMessages() after validate().
 */
package bd.nexus.admin.templateReport;

import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.compress.utils.Sets;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

public class TemplateValidator extends TemplateReportParser {
  /**
   * This class checks a report template for errors and lists found tags.
   * It validates the document body, then each Header and Footer.
   * Performs checks on the positions of tags and the formatting of tags.
   * Ensures that all tags are placed correctly, including tables and repeats.
   */

  private final File wordTemplate;
  /**
   * Accepted tags, stored with their prefix, for example "S:SampleId" or "E:Region".
   */
  private final Set<String> foundTags;
  /**
   * Names accepted after "S:": the supplied factors plus "SampleId", which is always allowed.
   */
  private final Set<String> sampleTypeAttributes;
  /**
   * Messages accumulate and are never cleared, so calling validate() twice on the same instance
   * repeats every message.
   */
  private final ArrayList<String> errorMessages;
  private final TemplateTableTags templateTableTags;

  public TemplateValidator(File wordTemplate, String[] sampleTypeFactors) {
    this.wordTemplate = wordTemplate;
    this.foundTags = new HashSet<>();
    this.sampleTypeAttributes = Sets.newHashSet(sampleTypeFactors);
    this.sampleTypeAttributes.add("SampleId");
    this.errorMessages = new ArrayList<>();
    this.templateTableTags = new TemplateTableTags();
  }

  public void validate() throws IOException {
    try (FileInputStream stream = new FileInputStream(wordTemplate)) {
      // getParagraphs() returns only top-level body paragraphs, so table content is not seen here
      // and is checked by the loop below.
      XWPFDocument docx = new XWPFDocument(stream);
      validateTags(docx.getParagraphs()); // Validates tags in the document body
      // Only the default header and footer are checked; a null one is skipped inside
      // validateHeaderFooter.
      validateHeaderFooter(docx.getHeaderFooterPolicy().getDefaultHeader()); // Validates tags in the header
      validateHeaderFooter(docx.getHeaderFooterPolicy().getDefaultFooter()); // Validates tags in the footer
      for (XWPFTable tbl : docx.getTables()) {
        for (XWPFTableRow row : tbl.getRows()) {
          // The cell count of the current row is passed on so table tags can be checked against
          // the table shape, for example a three-cell row gives numberOfCols 3.
          int numberOfCols = row.getTableCells().size();
          for (XWPFTableCell cell : row.getTableCells()) {
            for (XWPFParagraph paragraph : cell.getParagraphs()) {
              // Table paragraphs bypass the repeat tracking in validateTags, and event tags are
              // always allowed inside them.
              validateTableParagraph(paragraph.getRuns(), numberOfCols);
            }
          }
        }
      }
    }
  }

  private void validateTags(List<XWPFParagraph> paragraphs) {
    // Each paragraph holding a repeat tag flips this flag, so repeat tags pair up as open and
    // close. The flag starts false for each list, so body, header and footer are tracked
    // separately. An unmatched opener leaves the rest of that list treated as inside a repeat.
    boolean isWithinRepeatSection = false;
    for (XWPFParagraph paragraph : paragraphs) {
      List<XWPFRun> allRuns = paragraph.getRuns();
      if (allRuns != null) {
        if (containsRepeatTag(allRuns)) {
          validateRepeatParagraph(allRuns);
          isWithinRepeatSection = !isWithinRepeatSection;
        } else if (isVariantInterpretationParagraph(paragraph)) {
          validateVariantInterpretationParagraph(allRuns);
        } else if (isTableTagParagraph(paragraph)) {
          validateTableTagParagraph(allRuns, isWithinRepeatSection);
        } else {
          validateParagraph(allRuns, isWithinRepeatSection);
        }
      }
    }
  }

  private void validateHeaderFooter(XWPFHeaderFooter headerFooter) {
    if (headerFooter != null) {
      // Used only to name the location in the error message.
      String location = (headerFooter instanceof XWPFHeader) ? "header" : "footer";
      boolean validHeaderFooterStructure = true;
      for (IBodyElement element : headerFooter.getBodyElements()) {
        if (element instanceof XWPFSDT) {
          String text = ((XWPFSDT)element).getContent().getText();
          // A content control whose text holds both guillemet characters is treated as containing
          // a tag, and the whole header or footer is then rejected.
          if (text.contains("«") && text.contains("»")) {
            errorMessages.add(
                "Invalid " + location + " found. Content controls found in the " + location + "  will cause tags to not be " +
                    "replaced correctly.");
            validHeaderFooterStructure = false;
          }
        }
      }

      // Tags are validated only when no offending content control was found, so a rejected header
      // or footer adds a single structural error and no tag errors.
      if (validHeaderFooterStructure) {
        validateTags(headerFooter.getParagraphs());
      }
    }
  }

  private void validateRepeatParagraph(List<XWPFRun> allRuns) {
    for (XWPFRun run : allRuns) {
      String text = run.text();
      // Whitespace-only runs are ignored; the first other run that is not the repeat tag adds one
      // error and ends the scan.
      if (text.trim().length() > 0 && !isRepeatTag(text)) {
        errorMessages.add(
            "Repeat tag should be in its own paragraph. Found " + text + " in the same paragraph as a repeat tag. Please " +
                "update the nearby spacing of the repeat tag to resolve the error.");
        break;
      }
    }
  }

  private void validateVariantInterpretationParagraph(List<XWPFRun> allRuns) {
    for (XWPFRun run : allRuns) {
      String text = run.text();
      if (text.trim().length() > 0 && !isVariantInterpretationTag(text)) {
        errorMessages.add("Variant Interpretation tag should be in its own paragraph. Please update " +
            "the nearby spacing of the Variant Interpretation tag to resolve the error.");
        break;
      }
    }
    // The tag is recorded as found even when the paragraph layout was reported as an error.
    foundTags.add("E:Variant Interpretation");
  }

  private void validateParagraph(List<XWPFRun> allRuns, boolean eventTagsAllowed) {
    allRuns.forEach(run -> validateRun(run, eventTagsAllowed));
  }

  private void validateTableParagraph(List<XWPFRun> allRuns, int numOfCols) {
    allRuns.forEach(run -> validateRunInTableParagraph(run, numOfCols));
  }

  private void validateRunInTableParagraph(XWPFRun run, int numOfCols) {
    if (isMergeField(run.text())) {
      String tagWithPrefix = extractTag(run.text());
      // The extracted tag must be at least two characters, otherwise substring throws
      // StringIndexOutOfBoundsException. Example: "T:Events" gives prefix "T:" and tag "Events".
      String tagPrefix = tagWithPrefix.substring(0, 2);
      String tag = tagWithPrefix.substring(2);
      if (tagPrefix.equals("T:")) {
        validateTableLevelTag(tag, numOfCols);
      } else {
        // Non-table tags inside a table are checked like body tags with event tags allowed, so an
        // "E:" tag is accepted in any table cell.
        validateRunByTag(tagWithPrefix, tagPrefix, tag, true);
      }
    }
  }

  private void validateRun(XWPFRun run, boolean eventTagsAllowed) {
    if (isMergeField(run.text())) {
      String tagWithPrefix = extractTag(run.text());
      String tagPrefix = tagWithPrefix.substring(0, 2);
      String tag = tagWithPrefix.substring(2);
      validateRunByTag(tagWithPrefix, tagPrefix, tag, eventTagsAllowed);
    }
  }

  /**
   * Shared by body runs and table-cell runs. A "T:" prefix reaching this switch is always an
   * error, because body table tags are handled by validateTableTagParagraph and cell table tags by
   * validateTableLevelTag.
   */
  private void validateRunByTag(String tagWithPrefix, String tagPrefix, String tag, boolean eventTagsAllowed) {
    switch (tagPrefix) {
      case "S:":
        validateSampleLevelTag(tag);
        break;
      case "E:":
        validateEventLevelTag(tag, eventTagsAllowed);
        break;
      case "T:":
        errorMessages.add("Table tag " + tagWithPrefix + " has been found in an incorrect format in the document body.");
        break;
      default:
        errorMessages.add("An invalid tag was found " + tagWithPrefix);
        break;
    }
  }

  private void validateSampleLevelTag(String tag) {
    // Exact, case-sensitive match, so "SampleID" is rejected while "SampleId" is accepted.
    if (sampleTypeAttributes.contains(tag)) {
      foundTags.add("S:" + tag);
    } else {
      String error = "No Sample level tag (" + tag + ") was found";
      errorMessages.add(error);
    }
  }

  /**
   * eventTagsAllowed is true inside a repeat section or a table cell. A tag must also resolve to a
   * ColumnIdentifier by name to be accepted.
   */
  private void validateEventLevelTag(String tag, boolean eventTagsAllowed) {
    if (!eventTagsAllowed) {
      String errorMessage = "An Event level tag (" + tag + ") was found outside of a table or repeat block";
      errorMessages.add(errorMessage);
    } else {
      Optional<ColumnIdentifier> columnIdentifier = ColumnIdentifier.getColumnIdentifierFromName(tag);
      if (columnIdentifier.isPresent()) {
        foundTags.add("E:" + tag);
      } else {
        String errorMessage = "No Event level tag (" + tag + ") was found";
        errorMessages.add(errorMessage);
      }
    }
  }

  private void validateTableLevelTag(String tag, int numOfCols) {
    // There are three outcomes: the tag belongs only in the document body, it is unknown, or it is
    // valid in tables and must also match the table shape given by the cell count.
    if (!templateTableTags.isValidTableTagInTable(tag)) {
      if (templateTableTags.isValidTableTagInDocBody(tag)) {
        String errorMessage = "Table tag T:" + tag + " is only supported when found in the document body.";
        errorMessages.add(errorMessage);
      } else {
        String errorMessage = "An invalid Table tag was found: T:" + tag;
        errorMessages.add(errorMessage);
      }
    } else if (templateTableTags.isTableInCorrectFormat(tag, numOfCols)) {
      foundTags.add("T:" + tag);
    } else {
      String errorMessage = "Table tag T:" + tag + " is not found in a table with the correct format.";
      errorMessages.add(errorMessage);
    }
  }

  /**
   * Unlike the repeat and variant checks, this loop does not stop at the first problem, so each
   * offending run adds its own message.
   */
  private void validateTableTagParagraph(List<XWPFRun> allRuns, boolean isWithinRepeatSection) {
    for (XWPFRun run : allRuns) {
      if (isMergeField(run.text())) {
        String tagWithPrefix = extractTag(run.text());
        String tagPrefix = tagWithPrefix.substring(0, 2);
        String tag = tagWithPrefix.substring(2);
        // The checks are ordered: wrong prefix first, then validity in the body, then the
        // repeat-section rule, so each run gets only the first failing message.
        if (!tagPrefix.equals("T:")) {
          errorMessages.add("Table tags should be in their own paragraph. Found " + tagWithPrefix + " in the same " +
              "paragraph as a Table tag.");
        } else if (!templateTableTags.isValidTableTagInDocBody(tag)) {
          if (templateTableTags.isValidTableTagInTable(tag)) {
            errorMessages.add("Table tag " + tagWithPrefix + " is only supported when found in a table.");
          } else {
            errorMessages.add("An invalid Table tag was found: " + tagWithPrefix);
          }
        } else if (isWithinRepeatSection) {
          errorMessages.add("Table tag " + tagWithPrefix + " must not be located within Repeat tags");
        } else {
          foundTags.add(tagWithPrefix);
        }
      } else if (run.text().trim().length() > 0) {
        errorMessages.add("Table tags should be in their own paragraph. Found " + run.text() + " in the same " +
            "paragraph as a Table tag.");
      }
    }
  }

  /**
   * It is also true before validate() runs, because no messages exist yet.
   */
  public boolean isValid() {
    return errorMessages.size() == 0;
  }

  /**
   * This returns the live internal set rather than a copy.
   */
  public Set<String> getFoundTags() {
    return foundTags;
  }

  public ArrayList<String> getErrorMessages() {
    return errorMessages;
  }
}
