/*
 * Persists a new Human CytoScan HD sample type and waits for the CNV platforms panel to finish
 * loading. It then follows the sample type's platform link and checks that the Default processing
 * type is selected.
 */
package bd.nexus.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import bd.dbentities.core.DataStore;
import bd.domainentities.SampleClass;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.SampleType;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;

/** A sample type's Platform link (NexusMainFrame gotoProcessingType) opens its seeded platform in Admin > Platforms > CNV. */
public class PlatformLinkTest {
    @Test
    public void platformLinkOpensTheSeededPlatform() throws Exception {
        StandIn.loginAdmin();
        DataStore sys = NexusUser.user().systemDataStore();
        SampleType st = new SampleType(sys, StandIn.unique("HD"));
        st.setOrganism("Human");
        st.setBuild("NCBI Build 37");
        st.setManufacturer("Affymetrix");
        st.setPlatform("CytoScan HD");
        st.setDataType("Affymetrix CEL");
        st.setSampleClass(SampleClass.ARRAY_ONLY());
        st.persist();
        ArrayPlatformsPanel panel = new ArrayPlatformsPanel(null, true, true);
        AtomicBoolean loaded = new AtomicBoolean();
        // The callback sets loaded, and Ui.await blocks until it does, so gotoProcessingType does
        // not run against a panel that has not finished loading.
        Ui.onEdt(() -> panel.onSelect(Collections.emptyMap(), x -> {
            loaded.set(true);
            return null;
        }));
        assertTrue(Ui.await(loaded::get));
        // The sample type is looked up by name through SampleTypeModel instead of passing st
        // directly.
        Ui.onEdt(() -> panel.gotoProcessingType(SampleTypeModel.getSampleType(st.name()), "Default"));
        assertEquals("Default", panel.procTypes.getProcessingType().getLabel());
    }
}
