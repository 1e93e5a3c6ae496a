/*
 * Loads a one-row tab-separated descriptor whose Sample Type cell is empty.
 * getDescriptorRowProblems must then hold exactly one problem, prefixed with the row's sample name
 * and a colon.
 */
package bd.nexus.upload.batch;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

import bd.testsupport.StandIn;

/** A descriptor row the batch tool refuses is reported under its sample's name in log.txt. */
public class BatchCmdLineDescriptorLoaderTest {

    @Test
    public void refusedRowNamesItsSample() throws Exception {
        StandIn.loginAdmin();
        File descriptor = File.createTempFile("descriptor", ".txt");
        // The header has three columns, and row s1 ends with an empty third cell, so its type is
        // missing.
        Files.write(descriptor.toPath(), "Sample Name\tFilename\tSample Type\ns1\ts1.CEL\t\n".getBytes(StandardCharsets.UTF_8));
        BatchCmdLineDescriptorLoader loader = new BatchCmdLineDescriptorLoader(descriptor.getPath());
        loader.loadDescriptors();
        assertEquals(Collections.singletonList("s1: Sample Type not specified for s1"), loader.getDescriptorRowProblems());
    }
}
