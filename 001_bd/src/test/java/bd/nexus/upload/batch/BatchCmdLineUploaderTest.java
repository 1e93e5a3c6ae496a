/*
 * Launches the uploader in a child java process with the test class path. The temp directory is
 * its working directory, and it gets the server port, uploadOnly and no overriding. Its descriptor
 * has a single row whose sample type is ARRAY_ONLY. The process must exit with status 1, log.txt
 * in that directory must contain the licence refusal for the class, and no sample of that name may
 * exist afterwards.
 */
package bd.nexus.upload.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import bd.domainentities.SampleClass;
import bd.domainentities.core.SampleType;
import bd.testsupport.StandIn;

/**
 * BatchCmdLineUploader (run as its own process, it ends with System.exit): a descriptor row of
 * a class the licence lacks is rejected, the run exits 1 and log.txt says why.
 */
public class BatchCmdLineUploaderTest {

    @Test
    public void unlicensedRowIsRejectedWithExitCode1() throws Exception {
        StandIn.loginAdmin();
        SampleType type = StandIn.sampleType(StandIn.unique("BatchArray"), SampleClass.ARRAY_ONLY());
        File dir = Files.createTempDirectory("batch").toFile();
        String sample = StandIn.unique("batchsample");
        // The row's Filename refers to this file, written next to the descriptor; its three bytes
        // are arbitrary.
        Files.write(new File(dir, "s1.CEL").toPath(), new byte[]{1, 2, 3});
        File descriptor = new File(dir, "descriptor.txt");
        Files.write(descriptor.toPath(), ("Sample Name\tFilename\tSample Type\tProcessing Setting\n"
                + sample + "\ts1.CEL\t" + type.name() + "\tDefault\n").getBytes(StandardCharsets.UTF_8));

        // Under Surefire the test class path is in surefire.test.class.path; otherwise
        // java.class.path is used, so the child sees the same classes.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // Merged output goes to console.txt, so nothing has to drain the pipe while waitFor
        // blocks. log.txt is read from the same working directory afterwards.
        Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
                BatchCmdLineUploader.class.getName(), "--server", "localhost", "--port", Integer.toString(StandIn.port()),
                "--http", "--user", "admin", "--password", StandIn.ADMIN_PW, "--descriptorFile", descriptor.getPath(),
                "--overrideExisting", "false", "--uploadOnly").directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "console.txt")).start();
        assertEquals(1, run.waitFor());
        String log = new String(Files.readAllBytes(new File(dir, "log.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("Your license does not include class " + SampleClass.ARRAY_ONLY()));
        // A fresh admin login reads the project to confirm that the rejected row created no
        // sample.
        assertFalse(StandIn.loginAdmin().systemProject().existingSample(sample).isDefined());
    }
}
