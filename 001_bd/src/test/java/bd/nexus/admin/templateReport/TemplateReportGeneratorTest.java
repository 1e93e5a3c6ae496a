/*
 * Builds Word templates with Templates.docx, using «…» placeholders and paired «Repeat» markers.
 * Each template is filled by a TemplateReportGenerator made from the review's model, its chosen
 * event rows, an attribute map, the organism and the guideline variables. The result is checked by
 * its non-empty paragraph texts. The first test stores the template on the sample type and streams
 * it back from a freshly loaded type. The second reads the file directly and uses two repeat
 * blocks.
 */
package bd.nexus.admin.templateReport;

import static bd.nexus.admin.templateReport.Templates.paragraph;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.Test;

import bd.domainentities.core.ReportTemplate;
import bd.domainentities.core.SampleType;
import bd.nexus.view.cn.drilldown.ReviewSession;
import bd.nexus.view.cn.drilldown.sidepanel.GuidelineVarsTableData;
import bd.testsupport.StandIn;
import scala.collection.JavaConversions;

/**
 * The drill-down's Template Report: the sample type's Word template, streamed from the server,
 * filled with the sample's attributes and, in the repeat block, once per selected event.
 */
public class TemplateReportGeneratorTest {

    @Test
    public void storedTemplateIsFilledWithAttributesAndSelectedEvents() throws Exception {
        StandIn.loginAdmin();
        // Three calls with values 1, -1 and 2. The expected text shows 1 reported as Gain and 2 as
        // Amplification, and the chr2 call is never selected.
        ReviewSession review = new ReviewSession(ReviewSession.sampleWithCalls("chr1", 1000000, 2000000, 1,
                "chr2", 5000000, 9000000, -1, "chr3", 1000000, 3000000, 2));
        File template = Templates.docx(d -> {
            // The header's placeholder is checked on its own below, since header text is not among
            // the body paragraphs.
            d.createHeader(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("«S:SampleId»");
            paragraph(d, "Gender: ", "«S:Gender»");
            // The paragraphs between the two markers form the block written once per selected
            // event. The markers leave no text of their own.
            paragraph(d, "«Repeat»");
            paragraph(d, "«E:Event»", " at ", "«E:Chromosome Region»");
            paragraph(d, "«Repeat»");
            paragraph(d, "End");
        });
        UUID id = UUID.randomUUID();
        SampleType st = review.sampleType.getSt();
        // The template is stored under a random id with the name "Findings" and its list of
        // placeholder keys.
        st.storeReportTemplates(JavaConversions.asScalaBuffer(List.of(new ReportTemplate(id, "Findings", template,
                JavaConversions.asScalaBuffer(List.of("S:SampleId", "S:Gender", "E:Event", "E:Chromosome Region"))))));

        // Rows are given chr3 first, and the report keeps that order rather than genomic order.
        TemplateReportGenerator generator = new TemplateReportGenerator(review.model,
                List.of(review.row("chr3", 1000000), review.row("chr1", 1000000)),
                Map.of("SampleId", review.sample.name(), "Gender", "Female"), review.organism,
                GuidelineVarsTableData.loadData(review.sample, review.sampleType));
        XWPFDocument report;
        try (InputStream in = new SampleType(st.dataStore(), st.name()).streamReportTemplate(id.toString())
                .toStreamable().inputStream()) {
            report = generator.createReport(in);
        }
        // Empty paragraphs are dropped before comparing, so only filled text counts.
        assertEquals(List.of("Gender: Female", "Amplification at chr3:1,000,000-3,000,000",
                "Gain at chr1:1,000,000-2,000,000", "End"),
                report.getParagraphs().stream().map(XWPFParagraph::getText).filter(t -> !t.isEmpty())
                        .collect(Collectors.toList()));
        assertEquals(review.sample.name(), report.getHeaderFooterPolicy().getDefaultHeader().getText().trim());
    }

    @Test
    public void eachOfTwoRepeatBlocksIsFilledOncePerEvent() throws Exception {
        StandIn.loginAdmin();
        ReviewSession review = new ReviewSession(ReviewSession.sampleWithCalls("chr1", 1000000, 2000000, 1,
                "chr3", 1000000, 3000000, 2));
        File template = Templates.docx(d -> {
            paragraph(d, "Events");
            paragraph(d, "«Repeat»");
            paragraph(d, "«E:Event»");
            paragraph(d, "«Repeat»");
            paragraph(d, "Regions");
            paragraph(d, "«Repeat»");
            paragraph(d, "«E:Chromosome Region»");
            paragraph(d, "«Repeat»");
            paragraph(d, "End");
        });
        // An empty attribute map, as this template has only event fields.
        TemplateReportGenerator generator = new TemplateReportGenerator(review.model,
                List.of(review.row("chr3", 1000000), review.row("chr1", 1000000)), Map.of(), review.organism,
                GuidelineVarsTableData.loadData(review.sample, review.sampleType));
        XWPFDocument report;
        try (InputStream in = new FileInputStream(template)) {
            report = generator.createReport(in);
        }
        // Each block is expanded on its own, once per selected row in row order.
        assertEquals(List.of("Events", "Amplification", "Gain", "Regions", "chr3:1,000,000-3,000,000",
                "chr1:1,000,000-2,000,000", "End"),
                report.getParagraphs().stream().map(XWPFParagraph::getText).filter(t -> !t.isEmpty())
                        .collect(Collectors.toList()));
    }
}
