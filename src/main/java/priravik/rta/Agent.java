package priravik.rta;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The agent's work order as the server last sent it (ServerStatusThread fills it in), and the
 * lock that keeps one test at a time running: continuous tests take it for each run, and the
 * FiniteTestsThread holds it while a finite or on-demand test runs.
 */
public class Agent {
   public String id;
   public String friendlyName;
   public boolean bAllowSimultaneous;
   /** test id -> AgentTest */
   public Hashtable tests = new Hashtable();
   /** test ids in the order the server listed them */
   public Vector testOrder = new Vector();
   public volatile boolean bDoneInit;

   private AgentTest m_lockHolder;

   /** Blocks until no other test holds the lock, then takes it for test. */
   public synchronized void getSyncLock(AgentTest test) throws InterruptedException {
      while (m_lockHolder != null && m_lockHolder != test)
         wait();
      m_lockHolder = test;
   }

   /** Gives the lock back; a test that does not hold it changes nothing. */
   public synchronized void releaseSyncLock(AgentTest test) {
      if (m_lockHolder == test) {
         m_lockHolder = null;
         notifyAll();
      }
   }
}
