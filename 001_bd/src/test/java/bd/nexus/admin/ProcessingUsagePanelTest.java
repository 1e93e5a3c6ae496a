/*
 * Deletes a new sample, records the deletion through UsageAPI, and checks that
 * ProcessingUsagePanel lists a row for it. The row is found by sample name in column 0. It must
 * hold a Date in column 1, the ARRAY_ONLY class in column 4 and the DELETED status in column 5.
 */
package bd.nexus.admin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.junit.Test;

import bd.dbentities.core.UsageAPI;
import bd.dbentities.core.UsageAPI$;
import bd.domainentities.SampleClass;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;

/**
 * Deleting records usage (as NewHomePanel.doDelete), and Admin > Processing Usage shows the
 * records. The checksum export/verify needs file dialogs and is not tested.
 */
public class ProcessingUsagePanelTest {

    @Test
    public void deletedSampleIsRecordedAndListed() throws Exception {
        NexusUser u = StandIn.loginAdmin();
        Sample s = StandIn.createSample(StandIn.unique("deleted"), "usagetype");
        UsageAPI usage = u.usage();
        // correctedSampleClass is given an empty string, and the table check below expects the
        // class it returns to be ARRAY_ONLY.
        String cls = usage.correctedSampleClass("");
        s.delete();
        assertFalse(s.exists());
        usage.recordSampleDelete(s.name(), cls, UsageAPI$.MODULE$.DELETED(), u.name());

        ProcessingUsagePanel panel = new ProcessingUsagePanel(usage);
        Ui.onEdt(panel::refresh);
        JXTable table = Ui.all(panel, JXTable.class, t -> true).get(0);
        assertTrue("record listed", Ui.await(() -> rowOf(table.getModel(), s.name()) >= 0));
        int row = rowOf(table.getModel(), s.name());
        assertTrue(SampleClass.ARRAY_ONLY().equals(table.getModel().getValueAt(row, 4)));
        assertTrue(UsageAPI$.MODULE$.DELETED().equals(table.getModel().getValueAt(row, 5)));
        assertTrue(table.getModel().getValueAt(row, 1) instanceof java.util.Date);
    }

    /**
     * Scans column 0 row by row and returns -1 when no row matches, which the await above treats
     * as not listed yet.
     */
    private static int rowOf(TableModel m, String sample) {
        for (int r = 0; r < m.getRowCount(); r++) {
            if (sample.equals(m.getValueAt(r, 0))) {
                return r;
            }
        }
        return -1;
    }
}
