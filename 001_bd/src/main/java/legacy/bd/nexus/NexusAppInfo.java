package legacy.bd.nexus;

import bd.nexus.NxClinicalAppInfo;
import legacy.bd.framework.AppInfo;

/** The application description the older framework classes read through {@link AppInfo#getInstance()}. */
public class NexusAppInfo extends AppInfo {

    @Override
    public String getAppName() {
        return "VIA";
    }

    @Override
    public String getVersion() {
        return "7.0";
    }

    @Override
    public int getBuild() {
        // Name and version are fixed here. Only the build number comes from NxClinicalAppInfo.
        return NxClinicalAppInfo.getInstance().buildVersion();
    }
}
