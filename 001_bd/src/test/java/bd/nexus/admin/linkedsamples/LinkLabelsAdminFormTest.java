/*
 * Works the link label form through its Swing components. The admin adds a row, types a label,
 * chooses FATHER and saves, and a second accessor reading the system data finds the label with
 * that meaning. Adding the upper-cased label with MOTHER and saving again must fail inside
 * Ui.onEdt, with a CompletionException as the cause.
 */
package bd.nexus.admin.linkedsamples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JTable;

import org.junit.Test;

import bd.domainentities.core.NexusUser;
import bd.nexus.view.cn.drilldown.LinkedRelationship;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;
import legacy.bd.util.CompletionException;

/** Admin > Linked Samples: add a link label with its meaning and save; duplicates refused. */
public class LinkLabelsAdminFormTest {

    @Test
    public void savedMeaningIsStoredAndDuplicateLabelsRefused() throws Exception {
        NexusUser u = StandIn.loginAdmin();
        LinkLabelsAccessor accessor = new LinkLabelsAccessor(u.systemStore().systemData());
        accessor.loadMeaningsSync();
        LinkLabelsAdminForm form = new LinkLabelsAdminForm(accessor);
        accessor.addLinkLabelsListener(form);
        JComponent root = form.$$$getRootComponent$$$();
        // The table and the Add button are found in the root component's tree by type and by
        // tooltip text.
        JTable table = Ui.all(root, JTable.class, t -> true).get(0);
        AbstractButton add = Ui.all(root, AbstractButton.class, b -> "Add linked sample meaning".equals(b.getToolTipText())).get(0);
        String label = StandIn.unique("Dad");

        Ui.onEdt(() -> {
            add.doClick();
            // The added row is the last one; column 0 takes the label and column 1 the
            // relationship.
            table.getModel().setValueAt(label, table.getRowCount() - 1, 0);
            table.getModel().setValueAt(LinkedRelationship.FATHER, table.getRowCount() - 1, 1);
            Ui.button(root, "Save Changes").doClick();
        });
        // A separate accessor rereads the stored data, and Ui.await repeats the load until the
        // save becomes visible.
        LinkLabelsAccessor reread = new LinkLabelsAccessor(u.systemStore().systemData());
        assertTrue("stored", Ui.await(() -> {
            reread.loadMeaningsSync();
            return reread.getMeanings().containsKey(label);
        }));
        assertEquals(LinkedRelationship.FATHER, reread.getMeanings().get(label));

        try {
            Ui.onEdt(() -> {
                add.doClick();
                // Only the case differs from the stored label, and the test expects this to count
                // as a duplicate.
                table.getModel().setValueAt(label.toUpperCase(), table.getRowCount() - 1, 0);
                table.getModel().setValueAt(LinkedRelationship.MOTHER, table.getRowCount() - 1, 1);
                Ui.button(root, "Save Changes").doClick();
            });
            fail("duplicate label saved");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof CompletionException);
        }
    }
}
