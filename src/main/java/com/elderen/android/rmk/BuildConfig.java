package com.elderen.android.rmk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elderen.android.rmk";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.2.1";
  public static final int VERSION_CODE = 3020;
}
