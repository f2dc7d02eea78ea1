/*
 * Exposes fixed build metadata for the library as public static constants.
 */
package com.dorbefen.tslocationmanager;

/** Build constants of the library. */
public final class LibraryBuildInfo {
  public static final String packageName;
  public static final String buildType;
  public static final String emptyValue;
  public static final boolean debug = false;
  public static final int buildNumber = 269;
  public static final String version;

  static {
    // Assigned here, so callers read these at runtime, whereas debug and buildNumber are
    // compile-time constants copied into calling code.
    packageName = "com.dorbefen.tslocationmanager";
    buildType = "release";
    emptyValue = "";
    version = "2.12.13";
  }

}
