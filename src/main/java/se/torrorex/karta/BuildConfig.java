package se.torrorex.karta;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "se.example.karttjanst";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "civil";
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "0.48.0";
  public static final String INVITE_SCHEME = "karttjanst";
  public static final String APP_FEED = "app-civil";
  public static final boolean DEFAULT_ANGLE_DEGREES = true;
  public static final String DEFAULT_COORDS = "sweref";
  public static final String QR_PREFIX = "PUNKTER";
  public static final String REPORT_URL = "";
  public static final String SHARE_URL = "https://karta.example/civil";
}
