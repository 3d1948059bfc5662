package com.dravorio.find.differences;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dravorio.find.differences";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10312;
  public static final String VERSION_NAME = "1.3.12";
}
