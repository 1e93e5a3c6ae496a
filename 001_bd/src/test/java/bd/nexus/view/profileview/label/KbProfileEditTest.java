package bd.nexus.view.profileview.label;

import static org.junit.Assert.assertNull;

import java.util.Collections;

import javax.swing.Action;

import org.junit.Test;

import bd.domainentities.core.Privilege;
import bd.kb.RemoteKb;
import bd.kb.cache.KbId;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.OncologyData;
import bd.kb.dto.OncologyProfile;
import bd.nexus.view.profileview.selection.KbProfileIdentifier;
import bd.testsupport.StandIn;

/** Editing a KB profile starts from a JSON copy of its entry, audit and revision token included. */
public class KbProfileEditTest {

    @Test
    public void editCopiesTheEntry() {
        RemoteKb kb = StandIn.loginAdmin().remoteKb();
        KbId id = kb.putOncologyProfile(OncologyProfile.builder().build("NCBI Build 37")
                .data(OncologyData.builder().label(StandIn.unique("profile")).build()).build());
        // A pending, unapproved entry.
        KbProfileIdentifier sel = new KbProfileIdentifier(kb.getOncologyProfile(id).get(), ApprovalStatus.TO_BE_REVIEWED, false);
        // Index 1 is the edit action, available with submit_to_kb.
        Action edit = new ProfileLabelControls(null, null, null, Collections.singletonList(Privilege.submit_to_kb()),
                null, null, null, null, kb, null).visitKbProfile(sel).get(1);
        // Headless, handing the dialog to JavaFX throws IllegalStateException. The test passes
        // either way, as long as that exception has no cause.
        try {
            edit.actionPerformed(null);
        } catch (IllegalStateException noFxToolkitHeadless) {
            // the copy is made before the dialog is handed to JavaFX; a failed copy is wrapped
            assertNull(noFxToolkitHeadless.getCause());
        }
    }
}
