package com.beldevo.farmest;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.beldevo.farmest";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 350;
  public static final String VERSION_NAME = "3.14.1";
}
