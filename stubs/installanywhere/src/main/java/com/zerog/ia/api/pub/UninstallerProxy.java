/*
 * Stand-in for InstallAnywhere's uninstaller proxy, handed to a custom code action on uninstall.
 */
package com.zerog.ia.api.pub;

public class UninstallerProxy {
}
