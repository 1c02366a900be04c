package com.mirolio.appreneur;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.mirolio.appreneur";
  public static final String BUILD_TYPE = "release";
  public static final String SDK_VERSION = "1.0108210721";
  public static final String SDK_REVISION = "11824";
  public static final String VERSION_SHORT = "1.1.8";
  public static final String VERSION_DATE = "2021-07-21 15:01:27";
}
