/*
 * Stand-in for InstallAnywhere's custom code action base class (InstallAnywhere ships the real one
 * with the installer builder). Only the members the installer action uses.
 */
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction {

    public abstract void install(InstallerProxy ip);

    public abstract void uninstall(UninstallerProxy up);

    public abstract String getInstallStatusMessage();

    public abstract String getUninstallStatusMessage();
}
