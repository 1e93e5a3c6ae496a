/*
 * Sets the installer variable NX_MAX_HEAP to half of the machine's total physical memory, in
 * decimal megabytes and capped at 8000, as a string such as "4000m". The uninstall hooks throw, so
 * this action only works during install.
 */
package com.bd;

import com.sun.management.OperatingSystemMXBean;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.lang.management.ManagementFactory;

public class CalculateMaxHeapSizeAction extends CustomCodeAction {

    public void install(InstallerProxy ip) {
        OperatingSystemMXBean
            mxBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // It's in bytes, so we need to convert it into the megabytes
        long memSize = mxBean.getTotalPhysicalMemorySize();
        // Use half
        long megabytes = Math.round(memSize / (1000d * 1000d * 2));
        // if more than 8 Gb - put 8 Gb
        if (megabytes > 8000) {
            // For example, 32,000,000,000 bytes gives 16000, which is cut to 8000.
            megabytes = 8000;
        }

        ip.setVariable("NX_MAX_HEAP", "" + megabytes + "m");
    }

    public void uninstall(UninstallerProxy up) {
        // Any uninstall call fails at runtime.
        throw excludeUninstallException();
    }

    public String getInstallStatusMessage() {
        return "Calculate MAX_HEAP_SIZE";
    }

    public String getUninstallStatusMessage() {
        throw excludeUninstallException();
    }

    private RuntimeException excludeUninstallException() {
        return new RuntimeException("Can not be called by uninstall");
    }

}
