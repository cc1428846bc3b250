package io.github.garnonor.octopbot;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.github.devuser.octopbot";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.3";
  public static final int VERSION_CODE = 6;
  public static final String UPDATE_MANIFEST_URL = "https://dl.updates.example/releases/octop-bot/manifest.json";
  public static final String UPDATE_PUBLIC_KEY = "MCowBQYDK2VwAyEAjfzS5kpiVxqx/79rU5tYno7Js31ezDt05RmrmXnRTa0=";
  public static final String UPDATE_DEBUG_ORIGIN = "";
}
