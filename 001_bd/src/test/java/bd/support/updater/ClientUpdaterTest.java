package bd.support.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import bd.dbentities.core.SoftwareUpdateClient;
import bd.nexus.NCSoftwareUpdateUI;
import bd.nexus.NxClinicalAppInfo;
import bd.testsupport.StandIn;

/**
 * A client update candidate on the server is offered only to the admin; once accepted its zip
 * is downloaded (ClientUpdater.loadUpdateZip, as NCSoftwareUpdateUI does) into the install folder.
 */
public class ClientUpdaterTest {

    @Test
    public void acceptedCandidateIsDownloaded() throws Exception {
        String own = NxClinicalAppInfo.getInstance().versionBuildString();
        // The candidate is named after a build one above the running one, e.g. build 1234 gives
        // "v7.0.1235".
        String candidate = "v7.0." + (NxClinicalAppInfo.getInstance().buildVersion() + 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Try-with-resources closes the zip stream, which writes its central directory before the
        // bytes are taken for the server file and the final comparison.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("lib/readme.txt"));
            zip.write("new build".getBytes(StandardCharsets.UTF_8));
        }
        Path updates = StandIn.dataDir().resolve("updates");
        Path candidateZip = updates.resolve(candidate + ".zip");
        Path candidateJson = updates.resolve("candidate.json");
        File update = new File(ClientUpdater.ZIP_FILE_NAME);
        // Without this check, the delete in the finally block could remove an update.zip that was
        // there before the test.
        assertFalse("no update.zip in the working folder before the test", update.exists());
        Files.write(candidateZip, bytes.toByteArray());
        Files.write(candidateJson, ("{\"versionBuild\":\"" + candidate + "\",\"readme\":\"<html>new</html>\"}")
                .getBytes(StandardCharsets.UTF_8));
        try {
            // No privileges are passed, and ensureUser ends with admin logged in, so the user must
            // log in again here.
            StandIn.ensureUser("updateuser", "pw");
            StandIn.login("updateuser", "pw");
            assertFalse("only the root admin is offered a candidate", NCSoftwareUpdateUI.willDownloadUpdate(null, false));

            SoftwareUpdateClient updater = StandIn.loginAdmin().softwareUpdater();
            // The updater is given the running build before it is asked about candidates.
            updater.initializeVersionBuild(own);
            assertTrue(updater.hasNewCandidate());
            assertEquals(candidate, updater.getLastCandidateVersionBuild());
            assertTrue(updater.accept());
            assertEquals(candidate, updater.getAcceptedVersionBuild());

            ClientUpdater.loadUpdateZip(own);
            // The download must match the server's zip exactly, not just have the same size.
            assertArrayEquals(bytes.toByteArray(), Files.readAllBytes(update.toPath()));
        } finally {
            update.delete();
            Files.deleteIfExists(candidateZip);
            Files.deleteIfExists(candidateJson);
        }
    }
}
