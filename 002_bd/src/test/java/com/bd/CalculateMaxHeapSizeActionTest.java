/*
 * Runs the installer action against the stub InstallerProxy and checks the NX_MAX_HEAP variable it
 * sets; a second test checks that uninstall throws.
 */
package com.bd;

import com.sun.management.OperatingSystemMXBean;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;
import org.junit.Test;

import java.lang.management.ManagementFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class CalculateMaxHeapSizeActionTest {

    @Test
    public void installSetsHalfOfPhysicalMemoryCappedAt8000m() {
        InstallerProxy proxy = new InstallerProxy();
        new CalculateMaxHeapSizeAction().install(proxy);

        long bytes = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
            .getTotalPhysicalMemorySize();
        // Half of physical memory, in units of 1e6 bytes, rounded and capped at 8000: 12e9 bytes
        // gives 6000, while 20e9 bytes gives 10000, which the cap cuts to 8000.
        long expected = Math.min(8000, Math.round(bytes / 2e6));
        assertEquals(expected + "m", proxy.getVariable("NX_MAX_HEAP"));
    }

    @Test
    public void uninstallIsRefused() {
        assertThrows(RuntimeException.class,
            () -> new CalculateMaxHeapSizeAction().uninstall(new UninstallerProxy()));
    }
}
