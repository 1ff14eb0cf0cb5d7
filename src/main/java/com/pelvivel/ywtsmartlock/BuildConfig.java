package com.pelvivel.ywtsmartlock;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelvivel.ywtsmartlock";
  public static final String BUILD_TYPE = "release";
  // Field from product flavor: apptreasure
  public static final String FLAVOR = "apptreasure";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.2.1";
}
