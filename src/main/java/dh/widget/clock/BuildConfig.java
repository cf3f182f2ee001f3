package dh.widget.clock;

public final class BuildConfig {
    public static final String APPLICATION_ID = "dh.widget.clock";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "2.1";
    public static final int VERSION_CODE = 21;
}
