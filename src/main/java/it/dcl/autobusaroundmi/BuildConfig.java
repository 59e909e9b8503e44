package it.dcl.autobusaroundmi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.dcl.autobusaroundmi";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.11.1";
  public static final int DB_VERSION = 13;
  public static final int VERSION_CODE = 2025080421;
}
