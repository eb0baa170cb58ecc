package app.telvanix.player;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "app.telvanix.player";
    public static final String VERSION_NAME = "0.3.42-phone-preview";
    public static final int VERSION_CODE = 61;
    public static final String BUILD_TYPE = "website";

    public static final String ACCESS_SERVER_URL = "https://account.media.example";
    public static final boolean ALLOW_OFFLINE_TEST_BUILD = false;
    public static final boolean ALLOW_WEB_PURCHASE_LINKS = true;
}
