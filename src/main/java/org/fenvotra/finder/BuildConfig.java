package org.fenvotra.finder;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "org.fenvotra.finder";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 269;
  public static final String VERSION_NAME = "18R0506";
  public static final boolean DEBUG_SERVER = false;
  public static final String API_HOST = "https://www.centers-api.example";
  public static final String LOCATION_PROVIDER = "network";
  public static final String DEV_SERVER_COOKIE = "";
}
