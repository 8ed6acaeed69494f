package priravik.rta;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * Keeps a second copy of the same agent instance from running: a lock on the file
 * MCSRACache-<instance id>.lock next to the agent's cache directory. It is another file than
 * the server's lock, so the local agent can run inside the server.
 */
public class LockFile {
   private static RandomAccessFile g_file;
   private static FileLock         g_lock;

   /** True if this process holds the lock (already, or now). */
   public static synchronized boolean getLock() {
      if (g_lock != null)
         return true;
      try {
         g_file = new RandomAccessFile(new File(Boot.cacheDir().getPath() + ".lock"), "rw");
         g_lock = g_file.getChannel().tryLock();
      }
      catch (Exception e) {
         Boot.appLog("LockFile.getLock exception:" + e.getMessage());
      }
      if (g_lock == null)
         releaseLock();
      return g_lock != null;
   }

   public static synchronized void releaseLock() {
      try { if (g_lock != null) g_lock.release(); } catch (Exception e) {}
      try { if (g_file != null) g_file.close(); } catch (Exception e) {}
      g_lock = null;
      g_file = null;
   }
}
