package com.milera.mmketang;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.milera.mmketang";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 72020251;
  public static final String VERSION_NAME = "7.2.02.0251";
}
