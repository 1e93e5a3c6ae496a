package bd.nexus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.HeadlessException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import bd.testsupport.StandIn;
import bd.testsupport.Ui;
import legacy.bd.util.CompletionException;

/** Help > Check for Client Updates sees a candidate put on the server after the login check. */
public class ClientUpdateCheckTest {

    @Test
    public void candidatePutAfterLoginIsOffered() throws Exception {
        // As at login: the running build is recorded as the current version.
        StandIn.loginAdmin().softwareUpdater().initializeVersionBuild(NxClinicalAppInfo.getInstance().versionBuildString());
        assertFalse("nothing offered at login", NCSoftwareUpdateUI.willDownloadUpdate(null, true));
        Path candidate = StandIn.dataDir().resolve("updates").resolve("candidate.json");
        // The candidate's build is the running build + 5, so it is newer than what is installed.
        Files.write(candidate, ("{\"versionBuild\":\"v7.0." + (NxClinicalAppInfo.getInstance().buildVersion() + 5)
                + "\",\"readme\":\"<html>later</html>\"}").getBytes(StandardCharsets.UTF_8));
        AtomicReference<Throwable> shown = new AtomicReference<>();
        // The default handler is JVM-wide, so the old one is saved and restored in finally.
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // only the check's own outcomes: a worker left over from an earlier test may fail meanwhile
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (e instanceof HeadlessException || e instanceof CompletionException) {
                shown.set(e);
            }
        });
        try {
            // Run on the event thread, as the menu action runs it; its outcome arrives through the
            // handler.
            Ui.onEdt(() -> NCSoftwareUpdateUI.testAndShow(null));
            assertTrue(Ui.await(() -> shown.get() != null));
            // headless, opening the update dialog fails; the stale answer was "No new update is available"
            assertTrue(String.valueOf(shown.get()), shown.get() instanceof HeadlessException);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
            // The candidate is deleted so later tests see no pending update.
            Files.delete(candidate);
        }
    }
}
