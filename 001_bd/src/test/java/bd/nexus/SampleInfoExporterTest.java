/*
 * Exports two new samples of one sample type through SampleInfoExporter into a temporary
 * tab-separated file and checks the layout. The file must start with a count line, then a header
 * whose first column is Sample Name. After that comes one row per sample in list order, each with
 * as many fields as the header and the type name under Sample Type.
 */
package bd.nexus;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.csvreader.CsvWriter;

import bd.domainentities.SampleClass;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.nexus.hpo.HpoUiHelper;
import bd.testsupport.StandIn;

/** Samples > Export > Home Page Contents (NewHomePanel.doExportSearchResults' worker). */
public class SampleInfoExporterTest {

    @Test
    public void oneTabSeparatedRowPerSampleUnderTheHeader() throws Exception {
        NexusUser u = StandIn.loginAdmin();
        String type = StandIn.sampleType(StandIn.unique("ExportType"), SampleClass.ARRAY_ONLY()).name();
        List<Sample> samples = Arrays.asList(StandIn.createSample(StandIn.unique("e1"), type),
                StandIn.createSample(StandIn.unique("e2"), type));
        samples.get(1).markAlreadyProcessed(); // "Loaded by" and "Processed by": still one user, date and summary
        File out = File.createTempFile("home", ".tsv");
        new SampleInfoExporter(samples).export(new CsvWriter(out.getPath()),
                HpoUiHelper.loadBlockingFromServer(u.resourceStore()));

        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        assertEquals("#2 samples in query result.", lines.get(0));
        // The -1 limit keeps trailing empty fields, so a row that ends in blank columns still has
        // as many fields as the header.
        List<String> header = Arrays.asList(lines.get(1).split("\t", -1));
        assertEquals("Sample Name", header.get(0));
        // Two samples give four lines: the count line, the header and two rows.
        assertEquals(4, lines.size());
        for (int i = 0; i < 2; i++) {
            String[] row = lines.get(2 + i).split("\t", -1);
            assertEquals(header.size(), row.length);
            assertEquals(samples.get(i).name(), row[0]);
            assertEquals(type, row[header.indexOf("Sample Type")]);
        }
    }
}
