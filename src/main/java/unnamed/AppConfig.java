/*
 * Shared static settings: the application name, the numeric build date and time, and one
 * ScreenUtil instance that ScreenNavigator reads.
 */
package unnamed;

public final class AppConfig {

    public static String appName = "";
    public static int buildDate = Integer.parseInt("20080304");
    public static int buildTime = Integer.parseInt("0912");

    public static ScreenUtil utils = new ScreenUtil();

}
