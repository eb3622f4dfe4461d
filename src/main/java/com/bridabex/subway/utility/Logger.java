/*
 * Level-gated formatting helpers: each method formats its message only when the application is
 * debuggable and its level is enabled. The enabled flags are read from SettingsStore once, when
 * the class loads, so refreshLevels must be called after the logging level changes.
 */
package com.bridabex.subway.utility;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.settings.SettingsStore;

public final class Logger
{
  private static boolean errorEnabled;
  private static boolean infoEnabled;
  private static boolean verboseEnabled;
  private static boolean warnEnabled;

  static
  {
    refreshLevels();
  }

  public static void refreshLevels()
  {
    // Lower settings enable more. Level 4 turns on error, warn and info; verbose needs 2 or less;
    // 7 turns all of them off.
    errorEnabled = SettingsStore.getInstance().getLoggingLevel() <= 6;
    warnEnabled = SettingsStore.getInstance().getLoggingLevel() <= 5;
    infoEnabled = SettingsStore.getInstance().getLoggingLevel() <= 4;
    verboseEnabled = SettingsStore.getInstance().getLoggingLevel() <= 2;
  }

  public static void logInfo(String format, Object... args)
  {
    if ((SubwayApplication.debuggable) && (infoEnabled))
      String.format(format, args);
  }

  public static void logError(String format, Object... args)
  {
    if ((SubwayApplication.debuggable) && (errorEnabled))
      String.format(format, args);
  }

  public static void logVerbose(String format, Object... args)
  {
    if ((SubwayApplication.debuggable) && (verboseEnabled))
      String.format(format, args);
  }

  public static void logWarn(String format, Object... args)
  {
    if ((SubwayApplication.debuggable) && (warnEnabled))
      String.format(format, args);
  }
}
