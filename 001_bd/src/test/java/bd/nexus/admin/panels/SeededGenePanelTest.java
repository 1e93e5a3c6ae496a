/*
 * Validates five gene symbols against a new array-only sample type on human NCBI Build 37, the way
 * the gene panel editor validates them. It expects every symbol to be found.
 */
package bd.nexus.admin.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import bd.domainentities.SampleClass;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.nexus.admin.SampleTypeModel;
import bd.testsupport.StandIn;

/** Sample Types > Gene Panel: genes of the seeded build validate as GenePanelPanel.validateAndAdd validates them. */
public class SeededGenePanelTest {
    @Test
    public void seededGenesAreFound() {
        StandIn.loginAdmin();
        String type = StandIn.sampleType(StandIn.unique("Panel"), SampleClass.ARRAY_ONLY()).name();
        AdminGenePanelValidator validator = new AdminGenePanelValidator();
        validator.setSampleType(SampleTypeModel.getSampleType(type));
        List<LoadedGenePanelRow> rows = new ArrayList<>();
        // Each row names one gene, with an empty list and a value of 0.
        for (String gene : new String[]{"BRCA1", "BRCA2", "TP53", "EGFR", "MYC"}) {
            rows.add(new LoadedGenePanelRow(gene, Collections.emptyList(), 0));
        }
        GenePanelValidationResult result = validator.validate(rows,
                SimpleOrganismInfo.getOrganismInfo("Human", "NCBI Build 37", false), new GenePanelRegionTableModel(), null);
        // An empty not-found list together with five valid rows means every symbol resolved.
        assertTrue(result.getNotFound().isEmpty());
        assertEquals(5, result.getValids().size());
    }
}
