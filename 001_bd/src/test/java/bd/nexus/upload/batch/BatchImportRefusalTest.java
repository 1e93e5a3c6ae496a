package bd.nexus.upload.batch;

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
import bd.testsupport.StandIn;
import legacy.bd.ui.DialogUtil;

/**
 * U3: Batch Import refuses a row of a class the licence lacks; the refusal (raised as a
 * CompletionException, shown by SimpleExceptionHandler's message component) is rendered HTML.
 */
public class BatchImportRefusalTest {

    @Test
    public void perClassRefusalIsShownRendered() throws Exception {
        StandIn.loginAdmin();
        File dir = Files.createTempDirectory("import").toFile();
        Files.write(new File(dir, "s1.CEL").toPath(), new byte[]{1, 2, 3});
        Map<String, String> row = new HashMap<>();
        row.put("Sample Name", StandIn.unique("import"));
        row.put("Filename", "s1.CEL");
        row.put("Sample Type", StandIn.sampleType(StandIn.unique("ImportArray"), SampleClass.ARRAY_ONLY()).name());
        row.put("Processing Setting", "Default");
        SampleLoadingBatchModel rows = new SampleLoadingBatchModel();
        rows.addRow(row);
        String refusal = new BatchSampleUploadController(null, rows, true, null).validate(dir);
        assertTrue(refusal, refusal.contains("Your license does not include class"));
        JComponent shown = DialogUtil.getCustomTextComponent(refusal);
        assertNotNull("rendered as HTML", shown.getClientProperty(BasicHTML.propertyKey));
    }
}
