package it.vallelor.agenti;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "it.arcobaleno.agenti";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arcobaleno";
  public static final int VERSION_CODE = 85;
  public static final String VERSION_NAME = "6.4.11";
  public static final Boolean DEBUG_MODE = false;
}
