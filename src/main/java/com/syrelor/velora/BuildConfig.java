package com.syrelor.velora;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.syrelor.velora";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "0.7.1";
  public static final String API_URL = "https://api-server.example";
}
