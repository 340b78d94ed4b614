package nl.velvobex.bakkerew.remote_ctrl;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "nl.velvobex.bakkerew.remote_ctrl";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "free";
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "1.3.2";
}
