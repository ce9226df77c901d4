package ir.elderio.app;

public final class BuildConfig {

    public static final String APPLICATION_ID = "ir.elderio.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "plain";
    public static final int VERSION_CODE = 35;
    public static final String VERSION_NAME = "1.34";
    public static final boolean DEBUG = false;
    public static final String STORE_RSA_KEY = "";
}
