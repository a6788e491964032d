package io.meldatix.dieselmobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "diesel.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 117;
  public static final String VERSION_NAME = "0.3.27";
  public static final String baseUrl = "https://api.forum.example/api/v1/";
  public static final String shareTopicBase = "https://forum.example/index.php?showtopic=";
  public static final String uploadBaseUrl = "https://forum.example/uploads/";
}
