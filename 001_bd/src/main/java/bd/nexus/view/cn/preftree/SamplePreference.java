package bd.nexus.view.cn.preftree;

import bd.nexus.view.preferences.Preference;

/**
 * This is our interface for those preferences that are organism and build dependent
 */
public interface SamplePreference extends Preference {

    /**
     * Together with getBuild, lets a preference depend on organism and genome build.
     */
    String getOrganism();

    String getBuild();
}
