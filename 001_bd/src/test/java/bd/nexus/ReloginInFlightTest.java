/*
 * Checks that a Project taken from an admin login keeps answering sampleNames while the admin logs
 * in again and again on the main thread. A background thread calls sampleNames in a loop until
 * done is set, and stores any RuntimeException in failed.
 */
package bd.nexus;

import static org.junit.Assert.assertNull;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import bd.domainentities.core.Project;
import bd.testsupport.StandIn;

/** Requests under way while the same user logs in again (NexusMainFrame.relogin) still succeed. */
public class ReloginInFlightTest {

    @Test
    public void requestsDuringTheReloginDoNotFail() throws Exception {
        Project home = StandIn.loginAdmin().systemProject(); // as NewHomePanel holds it
        AtomicReference<RuntimeException> failed = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        Thread search = new Thread(() -> {
            while (!done.get()) {
                try {
                    home.sampleNames();
                } catch (RuntimeException e) {
                    failed.set(e);
                }
            }
        });
        search.start();
        for (int i = 0; i < 20; i++) {
            StandIn.loginAdmin();
        }
        // done is set only after all 20 logins have finished. The join then makes the search
        // thread's last write to failed visible before the assertion reads it.
        done.set(true);
        search.join();
        assertNull(failed.get());
    }
}
