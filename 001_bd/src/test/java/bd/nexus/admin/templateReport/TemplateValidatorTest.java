/*
 * Builds Word templates with Templates and runs TemplateValidator over them, with Gender and Notes
 * as the sample attributes. The first template puts sample, event and table tags where they are
 * allowed and expects no errors, with every tag recorded without its guillemets. The second
 * template breaks a placement rule in most of its paragraphs and expects the error messages in the
 * order the tags appear.
 */
package bd.nexus.admin.templateReport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static bd.nexus.admin.templateReport.Templates.paragraph;
import static bd.nexus.admin.templateReport.Templates.table;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;

/**
 * Sample Types > Reports > Word Template: the chosen .docx is validated
 * (TemplateReportPanel.createNewModel) and its tags recorded; misplaced or unknown tags are listed.
 */
public class TemplateValidatorTest {

    /**
     * These are the attribute names given to the validator; S:Gender is accepted, while
     * S:Karyotype is reported as not found.
     */
    private static final String[] ATTRIBUTES = {"Gender", "Notes"};

    /**
     * Writes the document shaped by content to a temp .docx, validates it and returns the
     * validator so its results can be read.
     */
    private static TemplateValidator validated(Consumer<XWPFDocument> content) throws Exception {
        File f = Templates.docx(content);
        TemplateValidator v = new TemplateValidator(f, ATTRIBUTES);
        v.validate();
        return v;
    }

    @Test
    public void wellPlacedTagsAreAcceptedAndRecorded() throws Exception {
        TemplateValidator v = validated(d -> {
            // A tag in the page header is found and recorded as well.
            d.createHeader(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("«S:SampleId»");
            paragraph(d, "Gender: ", "«S:Gender»");
            // Event tags between two Repeat paragraphs are allowed outside a table.
            paragraph(d, "«Repeat»");
            paragraph(d, "Event at ", "«E:Chromosome Region»");
            paragraph(d, "«Repeat»");
            // Whole Genome Results is accepted as a table tag in a plain paragraph, while
            // Guideline Variants below needs a real table.
            paragraph(d, "«T:Whole Genome Results»");
            paragraph(d, "«E:Variant Interpretation»");
            // This is a three-column table with the table tag in row 0 and the event tag in row 1.
            table(d, 3, "«T:Guideline Variants»", "«E:Classification»");
        });
        assertEquals(List.of(), v.getErrorMessages());
        assertTrue(v.isValid());
        assertEquals(Set.of("S:SampleId", "S:Gender", "E:Chromosome Region", "T:Whole Genome Results",
                "E:Variant Interpretation", "T:Guideline Variants", "E:Classification"), v.getFoundTags());
    }

    @Test
    public void misplacedAndUnknownTagsAreReported() throws Exception {
        TemplateValidator v = validated(d -> {
            paragraph(d, "«E:Chromosome Region»");
            paragraph(d, "«S:Karyotype»");
            paragraph(d, "«X:Anything»");
            paragraph(d, "«T:Guideline Variants»");
            // Putting other text in the same paragraph as a Repeat tag breaks the repeat rule.
            paragraph(d, "Events: ", "«Repeat»");
            paragraph(d, "«T:Whole Genome Results»");
            paragraph(d, "«Repeat»");
            // A two-column table with an empty second row lacks the format that Guideline Variants
            // needs.
            table(d, 2, "«T:Guideline Variants»", "");
        });
        assertEquals(List.of(
                "An Event level tag (Chromosome Region) was found outside of a table or repeat block",
                "No Sample level tag (Karyotype) was found",
                "An invalid tag was found X:Anything",
                "Table tag T:Guideline Variants is only supported when found in a table.",
                "Repeat tag should be in its own paragraph. Found Events:  in the same paragraph as a repeat tag. "
                        + "Please update the nearby spacing of the repeat tag to resolve the error.",
                "Table tag T:Whole Genome Results must not be located within Repeat tags",
                "Table tag T:Guideline Variants is not found in a table with the correct format."),
                v.getErrorMessages());
        assertTrue(!v.isValid());
    }
}
