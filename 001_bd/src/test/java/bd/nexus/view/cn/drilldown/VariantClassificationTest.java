/*
 * Sets a classification and an ACMG interpretation on a chr1 loss, each through ReviewSession.edit
 * so its save has finished. It then opens a second ReviewSession on the stored sample to read them
 * back. The reopened chr1 row must carry both values and an audit note for each, while the
 * untouched chr2 gain keeps an empty classification.
 */
package bd.nexus.view.cn.drilldown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bd.domainentities.core.NexusUser;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.testsupport.StandIn;

/**
 * Classifying an event in the table's Classification column and scoring it with ACMG criteria;
 * both are saved with an audit entry and come back when the sample is reopened.
 */
public class VariantClassificationTest {

    @Test
    public void classificationAndAcmgScoreAreSavedWithTheirAudit() throws Exception {
        StandIn.loginAdmin();
        ReviewSession review = new ReviewSession(ReviewSession.sampleWithCalls("chr1", 1000000, 2000000, -1,
                "chr2", 5000000, 9000000, 1));
        int loss = review.row("chr1", 1000000);
        review.edit(() -> review.model.setValueAt("Pathogenic", loss, ColumnIdentifier.CLASSIFICATION.ordinal()));
        // Only criterion 2A scores (1.0, with 1A at 0.0), so the total read back after reopening
        // is 1.0.
        review.edit(() -> review.controller.modifyAcmgInterpretations(loss, AcmgInterpretation.fromJson(
                "{\"evidenceCategories\":{\"1A\":{\"score\":0.0,\"notes\":\"\"},\"2A\":{\"score\":1.0,\"notes\":\"HI gene\"}}}")));

        ReviewSession reopened = new ReviewSession(NexusUser.user().systemProject()
                .sample(review.sample.name()));
        CallDetails d = reopened.controller.getDetail(reopened.row("chr1", 1000000));
        assertEquals("Pathogenic", d.getClassification());
        assertEquals(1.0, d.acmgInterpretation.getTotalScore(), 0);
        assertTrue(d.audit.stream().anyMatch(n -> n.note.contains("classified as Pathogenic")));
        assertTrue(d.audit.stream().anyMatch(n -> n.note.contains("ACMG interpretation")));
        assertEquals("", reopened.controller.getDetail(reopened.row("chr2", 5000000)).getClassification());
    }
}
