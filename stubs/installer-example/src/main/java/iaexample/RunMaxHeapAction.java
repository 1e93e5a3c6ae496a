/*
 * Example, not part of the product: does InstallAnywhere's part for the installer action. It makes
 * the stand-in's InstallerProxy, runs the action's install on it and prints the NX_MAX_HEAP
 * variable the action set.
 */
package iaexample;

import com.bd.CalculateMaxHeapSizeAction;
import com.zerog.ia.api.pub.InstallerProxy;

public class RunMaxHeapAction {

    public static void main(String[] args) {
        InstallerProxy ip = new InstallerProxy();
        new CalculateMaxHeapSizeAction().install(ip);
        System.out.println("NX_MAX_HEAP=" + ip.getVariable("NX_MAX_HEAP"));
    }
}
