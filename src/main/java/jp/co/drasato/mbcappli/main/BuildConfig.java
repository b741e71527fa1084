package jp.co.drasato.mbcappli.main;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.co.drasato.mbcappli";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 74;
  public static final String VERSION_NAME = "3.0.30";
}
