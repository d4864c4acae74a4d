package config;

public class AppBuildConfig {
    /**
     * Debug options (web contents debugging, SDK debug) are on only in DEV builds.
     */
    public static final boolean DEV = false;
}
