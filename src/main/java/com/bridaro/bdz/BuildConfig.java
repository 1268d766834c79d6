package com.bridaro.bdz;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.bridaro.bdz";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 310;
  public static final String VERSION_NAME = "10.11";
}
