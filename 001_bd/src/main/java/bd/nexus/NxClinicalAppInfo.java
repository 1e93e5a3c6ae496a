package bd.nexus;

/**
 * Version and build of the running client. The packaged jar's manifest gives them as its
 * "Implementation-Version", "7.0.&lt;build&gt;"; run from compiled classes, as from an IDE, there
 * is no manifest and the build is the development build 999999.
 */
public class NxClinicalAppInfo {

    public static final String VERSION = "7.0";
    public static final int DEVELOPMENT_BUILD = 999999;

    /**
     * Created when the class loads, so a malformed version fails there.
     */
    private static final NxClinicalAppInfo INSTANCE = new NxClinicalAppInfo();

    private final int build;

    private NxClinicalAppInfo() {
        String versionBuild = NxClinicalAppInfo.class.getPackage().getImplementationVersion();
        // Takes the part after the last dot: "7.0.1234" gives 1234. A non-numeric last part throws
        // NumberFormatException.
        build = versionBuild == null
                ? DEVELOPMENT_BUILD
                : Integer.parseInt(versionBuild.substring(versionBuild.lastIndexOf('.') + 1));
    }

    public static NxClinicalAppInfo getInstance() {
        return INSTANCE;
    }

    public int buildVersion() {
        return build;
    }

    /**
     * The version and build as "7.0.&lt;build&gt;".
     */
    public String versionBuildString() {
        // The fixed VERSION, not the manifest's, joined to the build.
        return VERSION + "." + build;
    }
}
