package priravik.rta;

/**
 * Stops the agent on a thread of its own: Boot.stop() does the work only when it runs on the
 * thread Boot keeps as its shutdown thread, so this one starts itself, gives Boot the moment it
 * needs to store it, and then calls Boot.stop().
 */
public class ShutdownThread extends Thread {
   public ShutdownThread() {
      super("MCS-RTAShutdownThread");
      start();
   }

   public void run() {
      try { sleep(500); } catch (InterruptedException e) {}
      Boot.stop();
   }
}
