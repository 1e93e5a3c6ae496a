/*
 * Looks up the processing-type settings for the CytoScan HD path in the admin's resource store. It
 * then shows the view and waits until its editor pane's text contains the DNA processing-type
 * line.
 */
package bd.nexus.admin;

import static org.junit.Assert.assertTrue;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;

import org.junit.Test;

import bd.domainentities.core.NexusUser;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;

/** A platform's processing type files: the selected one is shown. */
public class SimpleProcessingTypeViewTest {

    @Test
    public void selectedTypeIsShown() throws Exception {
        NexusUser u = StandIn.loginAdmin();
        SimpleProcessingTypeView view = new SimpleProcessingTypeView("CNV");
        // lookupSettings must report the settings as found before the view is shown.
        assertTrue(view.lookupSettings(u.resourceStore(), "Organisms/Human/NCBI Build 37/Manufacturers/Affymetrix/CytoScan HD"));
        JEditorPane pane = Ui.all(view, JEditorPane.class, p -> true).get(0);
        Ui.onEdt(view::show);
        assertTrue(Ui.await(() -> shown(pane).contains("dnaProcessingType: DNA Processing")));
    }

    private static String shown(JEditorPane pane) {
        try {
            return pane.getDocument().getText(0, pane.getDocument().getLength());
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }
}
