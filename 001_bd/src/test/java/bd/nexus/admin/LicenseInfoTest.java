/*
 * Checks the gates that rest on the licence read at login, using a server licence that grants no
 * sample class. loginWithLicence sets up LicenseInfo as the login does. Each test then checks one
 * gate: zero maxima and no classes, a refused sample type dialog, and CNV tabs without SeqVar.
 */
package bd.nexus.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Test;

import bd.domainentities.core.NexusUser;
import bd.nexus.admin.customdata.CustomDataPanel;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;
import bd.uiutil.components.Tabview;
import legacy.bd.util.CompletionException;

/**
 * The licence read at login, and the hard gates resting on it with the stand-in's licence (it
 * allows nothing): new sample types, SeqVar platforms tab, custom VCF tab.
 */
public class LicenseInfoTest {

    /**
     * createInstance is called before instance() is read, and the days until expiry are then set
     * separately from the query client's answer.
     */
    private static NexusUser loginWithLicence() {
        NexusUser u = StandIn.loginAdmin();
        LicenseInfo.createInstance(u);
        LicenseInfo.instance().setDaysTilExpired(u.queryClient().queryDaysUntilExpired());
        return u;
    }

    @Test
    public void refusingLicenceLicensesNoClass() {
        NexusUser u = loginWithLicence();
        LicenseInfo li = LicenseInfo.instance();
        assertEquals(0, li.arrayMax + li.ngsMax + li.gxaMax + li.lowResWgsMax + li.methCnMax + li.bnMax + li.bnOnlyMax);
        assertTrue(li.getLicensedClasses().isEmpty());
        assertEquals(0, li.getDaysTilExpired());
        assertTrue(u.queryClient().querySerialNumber().isEmpty());
    }

    @Test
    public void newSampleTypeIsRefusedWithoutALicensedClass() {
        loginWithLicence();
        try {
            // The constructor itself is expected to throw CompletionException when no class is
            // licensed, so no dialog is built.
            new AbstractNewSampleTypeDialog.CreateNewSampleTypeDialog(null, "Affymetrix CEL", "NCBI Build 37",
                    Collections.emptyMap(), null);
            fail("sample type dialog offered");
        } catch (CompletionException expected) {
            assertEquals("Your license doesn't include any allowed sample class", expected.getMessage());
        }
    }

    @Test
    public void seqVarTabsAreHiddenWithoutNgsLicence() {
        NexusUser u = loginWithLicence();
        MainPlatformsPanel platforms = new MainPlatformsPanel(new ArrayPlatformsPanel(null, true, true), null);
        CustomDataPanel custom = new CustomDataPanel(u.systemProject());
        for (javax.swing.JComponent panel : new javax.swing.JComponent[]{platforms, custom}) {
            // The first Tabview inside each panel holds the tabs. CNV must be the first tab and
            // SeqVar absent, where -1 means the tab was not found.
            Tabview tabs = Ui.all(panel, Tabview.class, t -> true).get(0);
            assertEquals(0, tabs.getTabIndex("CNV"));
            assertEquals(-1, tabs.getTabIndex("SeqVar"));
        }
    }
}
