package legacy.bd.framework;

/**
 * Describes the running application (name, version, build) to the framework classes. The
 * application registers its description once at start with {@link #setInstance}.
 */
public abstract class AppInfo {

    private static volatile AppInfo instance;

    public static AppInfo getInstance() {
        // Null until setInstance is called; callers such as registerAWTExceptionHandler handle
        // that case.
        return instance;
    }

    public static void setInstance(AppInfo info) {
        instance = info;
    }

    public abstract String getAppName();

    public abstract String getVersion();

    public abstract int getBuild();
}
