package priravik.rta;

import java.util.Vector;

/**
 * Runs the agent's finite (on-demand) tests one after another in the order the server lists
 * them (Agent.testOrder), holding the agent's lock while each runs so that no continuous test
 * runs at the same time. A delay entry waits its delay; a disconnect entry stops the agent.
 * Each test object is run once; tests of priority 1 were already started by the poll thread.
 */
public class FiniteTestsThread implements Runnable {
   private Agent     m_agent;
   private Thread    m_thread;
   private volatile boolean m_bRun;
   private AgentTest m_current;
   private Vector    m_done = new Vector();

   public FiniteTestsThread(Agent agent) {
      m_agent = agent;
   }

   public void start() {
      m_bRun = true;
      m_thread = new Thread(this, "MCS-RTAFiniteTestsThread");
      m_thread.start();
   }

   public void stop() {
      m_bRun = false;
      AgentTest t = m_current;
      if (m_thread != null)
         m_thread.interrupt();
      if (t != null)
         t.stop();
   }

   public void run() {
      try {
         while (m_bRun) {
            Vector order = m_agent.testOrder;
            for (int i = 0; m_bRun && order != null && i < order.size(); i++) {
               AgentTest t = (AgentTest) m_agent.tests.get(order.elementAt(i));
               if (t == null || m_done.contains(t))
                  continue;

               int nType = t.getTestType();
               if (nType == AgentTest.TEST_TYPE_FINITE_TEST) {
                  m_done.addElement(t);
                  if (t.getPrio() == 1)
                     continue;
                  m_agent.getSyncLock(t);
                  try {
                     m_current = t;
                     if (m_bRun)
                        t.start();
                     while (m_bRun && t.isRunning())
                        Thread.sleep(500);
                  }
                  finally {
                     m_current = null;
                     m_agent.releaseSyncLock(t);
                  }
               }
               else if (nType == AgentTest.TEST_TYPE_DELAY) {
                  m_done.addElement(t);
                  Boot.setCurrentTask("Waiting...");
                  Thread.sleep(t.getDelay());
               }
               else if (nType == AgentTest.TEST_TYPE_DISCONNECT) {
                  m_done.addElement(t);
                  Boot.appLog("Tests finished, disconnecting by server request", 1209, 10);
                  Boot.stop();
               }
            }

            // forget tests the server no longer lists
            for (int i = m_done.size() - 1; i >= 0; i--)
               if (!m_agent.tests.contains(m_done.elementAt(i)))
                  m_done.removeElementAt(i);

            Thread.sleep(1000);
         }
      }
      catch (InterruptedException e) {
      }
   }
}
