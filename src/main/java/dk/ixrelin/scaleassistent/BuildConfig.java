package dk.ixrelin.scaleassistent;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dk.ixrelin.scaleassistent";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3256;
  public static final String VERSION_NAME = "3.0.8";
}
