/*
 * Validates a gene panel that holds the same region row twice, against a new array-only sample
 * type on human build 37. It expects one duplicate, no missing entries and one valid row.
 */
package bd.nexus.admin.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import bd.domainentities.SampleClass;
import bd.domainentities.core.SampleType;
import bd.nexus.admin.SampleTypeModel;
import bd.testsupport.StandIn;
import bd.testsupport.TestGenome;

/** A gene listed twice in an imported panel file is reported as a duplicate only. */
public class GenePanelDuplicateTest {

    @Test
    public void repeatedEntryIsADuplicateNotAMissingOne() {
        StandIn.loginAdmin();
        SampleType st = StandIn.sampleType(StandIn.unique("panels"), SampleClass.ARRAY_ONLY());
        AdminGenePanelValidator validator = new AdminGenePanelValidator();
        validator.setSampleType(SampleTypeModel.getLoadedSampleType(st.name()));
        // The row names a region in chr:start-end form rather than a gene symbol.
        LoadedGenePanelRow row = new LoadedGenePanelRow("chr1:100000-200000", Collections.emptyList(), 0d);
        // Passing the same row object twice is what makes the second entry a duplicate of the
        // first.
        GenePanelValidationResult result = validator.validate(Arrays.asList(row, row), TestGenome.human37(),
                new GenePanelRegionTableModel(), null);
        assertEquals(1, result.getDuplicates().size());
        assertTrue(result.getNotFound().isEmpty());
        assertEquals(1, result.getValids().size());
    }
}
