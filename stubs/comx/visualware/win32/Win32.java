/*
 * STAND-IN for the Windows native library (JNI) that the program calls on Windows: opening a
 * file or URL through the shell, the Ethernet id and a disk serial number. That library cannot
 * be had here, so this plain Java class answers "nothing": nothing opens, the ids are 0.
 * It never throws.
 */
package comx.visualware.win32;

public class Win32
{
  /** Would open the file or URL with its Windows handler; opens nothing here. */
  public static boolean ShellOpen(String file)
  {
    return false;
  }

  /** Would run the program with the arguments through the Windows shell; runs nothing here. */
  public static boolean ShellOpen(String file, String args)
  {
    return false;
  }

  /** Would be the Ethernet (MAC) address; 0 = none. */
  public static long getEID()
  {
    return 0;
  }

  /** Would be the serial number of the drive; 0 = none. */
  public static int dsn(char drive)
  {
    return 0;
  }
}
