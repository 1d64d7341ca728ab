package online.zenlevik.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "online.zenlevik.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 41;
  public static final String VERSION_NAME = "0.2.21";
  public static final String WEB_ORIGIN = "https://vault-host.example";
  public static final String API_BASE_URL = "https://vault-host.example/api/v1";
  public static final boolean PREFER_STATIC_SHELL = true;
}
