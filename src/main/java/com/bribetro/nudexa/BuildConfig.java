package com.bribetro.nudexa;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.bribetro.nudexa.beta";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "beta";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "0.1.0-beta.13";

  public static final String REACT_NATIVE_RELEASE_LEVEL = "stable";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;
  public static final String DEEP_LINK_SCHEME = "nudexa-beta";
  public static final boolean BETA_DISTRIBUTION = true;
}
