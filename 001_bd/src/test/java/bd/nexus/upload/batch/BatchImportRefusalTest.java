/*
 * Covers two steps of the interactive batch import. BatchSampleUploadController.validate checks a
 * one-row SampleLoadingBatchModel against the directory holding the row's file. For an ARRAY_ONLY
 * type it returns the licence refusal text, and DialogUtil.getCustomTextComponent must turn that
 * text into a component carrying Swing's HTML view. In the second step,
 * SingleSampleCreator.populateFactorsAndSettings gets an empty attribute map and a saved
 * processing type. It must return an empty problem string and record the setting's name on the
 * sample.
 */
package bd.nexus.upload.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicHTML;

import org.junit.Test;

import bd.domainentities.SampleClass;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.nexus.resource.NexusResources;
import bd.nexus.settings.io.DNAProcessingTypes;
import bd.testsupport.StandIn;
import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.ui.DialogUtil;

/**
 * Batch Import refuses a row of a class the licence lacks; the refusal (raised as a
 * CompletionException, shown by SimpleExceptionHandler's message component) is rendered HTML.
 */
public class BatchImportRefusalTest {

    @Test
    public void perClassRefusalIsShownRendered() throws Exception {
        StandIn.loginAdmin();
        File dir = Files.createTempDirectory("import").toFile();
        Files.write(new File(dir, "s1.CEL").toPath(), new byte[]{1, 2, 3});
        // The row keys match the descriptor column headers that the batch tools read.
        Map<String, String> row = new HashMap<>();
        row.put("Sample Name", StandIn.unique("import"));
        row.put("Filename", "s1.CEL");
        row.put("Sample Type", StandIn.sampleType(StandIn.unique("ImportArray"), SampleClass.ARRAY_ONLY()).name());
        row.put("Processing Setting", "Default");
        SampleLoadingBatchModel rows = new SampleLoadingBatchModel();
        rows.addRow(row);
        // validate reports the problem through its return value, which is checked here before it
        // is rendered.
        String refusal = new BatchSampleUploadController(null, rows, true, null).validate(dir);
        assertTrue(refusal, refusal.contains("Your license does not include class"));
        JComponent shown = DialogUtil.getCustomTextComponent(refusal);
        // BasicHTML sets this client property only when it builds an HTML view for the text, so
        // its presence shows the message was rendered as HTML.
        assertNotNull("rendered as HTML", shown.getClientProperty(BasicHTML.propertyKey));
    }

    /** A row with a Processing Setting and no attributes stores that setting on its sample. */
    @Test
    public void rowProcessingSettingIsStoredWithoutAttributes() {
        NexusUser u = StandIn.loginAdmin();
        Sample s = StandIn.createSample(StandIn.unique("import"), "importsetting");
        // The saved Default processing type for the human build-37 CytoScan HD platform supplies
        // the setting.
        ProcessingType pt = DNAProcessingTypes.getSavedProcessingType(
                NexusResources.pathToPlatform("Human", "NCBI Build 37", "Affymetrix", "CytoScan HD"), "Default");
        SingleSampleCreator creator = new SingleSampleCreator(u.systemProject(), null, null, null, null, true);
        // The three trailing strings are empty, and an empty result means no problem was reported.
        assertEquals("", creator.populateFactorsAndSettings(s, new HashMap<>(), pt, "", "", ""));
        assertEquals("Default", s.dnaData().getProcessingSettingName());
    }
}
