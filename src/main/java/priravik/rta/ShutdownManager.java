/*
 * Polls every 10 seconds on its own thread for a file named rta.shutdown and, once it is found,
 * deletes it and calls Boot.shutdown.
 */
package priravik.rta;

import com.pelvetro.io.IO;

/** RTA shutdown manager.
 *  Stop the RTA agent if a shutdown file is noticed.
 */
public class ShutdownManager implements Runnable {
   private Thread    m_thread;

   public static String filename() {
      return "rta.shutdown";
   }

   public void init() {
      try {
         m_thread = new Thread(this,"ShutdownManager");
         m_thread.start();

      } catch (Exception e) {
         Boot.appLog(Boot.appName()+" ShutdownManager init() exception:"+e.getMessage(),1401,10);
      }
   }

   public void run() {
      while (true) {
         com.pelvetro.util.U.sleep(10000);
         if (IO.exists(filename())) {
            Boot.appLog(Boot.appName()+" ShutdownManager file present",1402,10);
            // The file is removed before shutting down so that a later start does not find the
            // same file and stop again.
            IO.delete(filename());

            try { Boot.shutdown(); } catch (Exception e) {}
            // The loop ends after one shutdown attempt, even if Boot.shutdown threw.
            break;
         }
      }
   }
}
