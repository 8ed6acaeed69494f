package com.pelvetro.util;

/**
 * Which operating system the JVM runs on (from the os.name property).
 */
public class OS
{
  private static final String g_os = System.getProperty("os.name", "").toLowerCase();

  public static boolean isWindows()
  {
    return g_os.indexOf("windows") >= 0;
  }

  public static boolean isMac()
  {
    return g_os.indexOf("mac") >= 0;
  }

  public static boolean isLinux()
  {
    return g_os.indexOf("linux") >= 0;
  }

  /** Every system but Windows (Linux, macOS, other Unixes). */
  public static boolean isAnyUnix()
  {
    return !isWindows();
  }
}
