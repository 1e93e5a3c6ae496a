/*
 * Loads a three-variant guideline list into a new sample type, creates a sample of that type, and
 * builds the side panel's table model from the sample's data, audits and review privileges.
 * Marking calls set one flag of each row and clear the other, and each call adds one audit note.
 * After the markings no row is incomplete.
 */
package bd.nexus.view.cn.drilldown.sidepanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import bd.domainentities.SampleClass;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.nexus.admin.GuidelineVariantsParser;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;

/**
 * The Guidelines side panel of a sample whose type has a guideline list: every variant
 * starts indeterminate; Mark as Detected / Not Detected set one flag and clear the other, with one
 * audit entry per marking; the flags are editable only while the user edits the sample.
 */
public class GuidelineVarsTableModelTest {

    @Test
    public void markedVariantsAreAuditedAndCompleteTheList() throws Exception {
        NexusUser u = StandIn.loginAdmin();
        SampleTypeModel type = SampleTypeModel.getLoadedSampleType(
                StandIn.sampleType(StandIn.unique("guidelines"), SampleClass.ARRAY_ONLY()).name());
        File list = File.createTempFile("ACMG", ".txt");
        // The first line is a heading; with three rows expected below, only the three variant
        // lines become rows.
        Files.write(list.toPath(), "Guideline-based variants\nBRCA1 c.68_69del\nTP53 p.R175H\nMLH1 c.1A>G\n"
                .getBytes(StandardCharsets.UTF_8));
        // The parser's checked IOException cannot leave the lambda, so it is rethrown unchecked.
        Ui.onEdt(() -> {
            try {
                type.setGuidelineVariants(GuidelineVariantsParser.parse(list));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        Sample s = StandIn.createSample(StandIn.unique("guided"), type.getLabel());

        GuidelineVarsTableData data = GuidelineVarsTableData.loadData(s, type);
        assertEquals(3, data.getRows().size());
        assertTrue(data.hasIncompleteValues());
        Notes audits = GuidelineVarsAuditModel.loadAudits(s);
        SampleReviewPrivilegesState privs = SampleReviewPrivilegesState.loadPrivs(null, u.retrievePrivileges(),
                u.systemProject(), s, type, u.name(), NexusUser.hostName());
        GuidelineVarsTableModel model = new GuidelineVarsTableModel(data, new GuidelineVarsAuditModel(audits), privs);
        // The privileges were loaded without an open edit, so cells are read-only; the markings
        // below go through the model's methods, not cell edits.
        assertFalse("not editing", model.isCellEditable(0, 1));

        model.markSelectedRowsNotDetected(new int[]{0});
        Thread.sleep(5); // separate user actions (audit entries are kept per author and millisecond)
        // Row 0 moves from not detected to detected here, so this call must clear its not-detected
        // flag for the final lists to hold.
        model.markSelectedRowsDetected(new int[]{0, 1});
        Thread.sleep(5);
        model.markSelectedRowsNotDetected(new int[]{2});
        assertEquals(List.of(true, true, false), data.getRows().stream().map(GuidelineVarsRowData::isDetected)
                .collect(Collectors.toList()));
        assertEquals(List.of(false, false, true), data.getRows().stream().map(GuidelineVarsRowData::isNotDetected)
                .collect(Collectors.toList()));
        assertFalse(data.hasIncompleteValues());
        // Three marking calls give three entries; only the second, covering two rows, holds a line
        // break, with one line per variant.
        assertEquals(3, audits.size());
        assertEquals("BRCA1 c.68_69del is Detected\nTP53 p.R175H is Detected",
                audits.stream().map(n -> n.note).filter(n -> n.contains("\n")).findFirst().get());
    }
}
