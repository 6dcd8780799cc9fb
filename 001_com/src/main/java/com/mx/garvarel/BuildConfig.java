package com.mx.garvarel;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.mx.garvarel";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 2000155;
  public static final String VERSION_NAME = "2.0.155.220314.9f1a750";
}
