package unnamed;

/**
 * Sets the application name and build stamp.
 */
public final class AppDefaults {

    /**
     * Must run before anything reads AppConfig.appName or the build stamp.
     */
    public static void applyDefaults() {
        AppConfig.appName = "LMLite10";
        AppConfig.buildDate = Integer.parseInt(versionDate);
        AppConfig.buildTime = Integer.parseInt(versionTime);
    }

    // date and time for display
    private static final String versionDate = "20080304";
    private static final String versionTime = "0913";
}
