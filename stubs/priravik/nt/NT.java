/*
 * STAND-IN for the Windows NT service native library (JNI): asking whether the program is
 * installed as a Windows service, running it as one, and writing to the service log. That
 * library cannot be had here, so this plain Java class answers "not a service": svcStatus 0,
 * svcRun false, log does nothing. It never throws.
 */
package priravik.nt;

public class NT
{
  /** Would be the service's status; 0 = not a service. */
  public static int svcStatus(String service)
  {
    return 0;
  }

  /** Would run this process as the service; false = not run. */
  public static boolean svcRun(String service)
  {
    return false;
  }

  /** Would write to the service log; does nothing. */
  public static void log(String s)
  {
  }
}
