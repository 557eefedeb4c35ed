package com.mirabex.tunekast3;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mirabex.WLXCFM";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "WLXCFM";
  public static final int VERSION_CODE = 800;
  public static final String VERSION_NAME = "6.11.0.33";
}
