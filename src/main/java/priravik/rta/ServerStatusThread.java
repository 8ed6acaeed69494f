/*
 * Runs a background poll loop that reports this agent to the server and applies the reply. start
 * launches run on its own thread, and each cycle waits for the next aligned time and fetches the
 * task list through readURLLines. The reply is either a single keyword (access denied, uninstall,
 * unlicensed, upgrade) or name=value lines that reconcile the agent's tests and plugins. The
 * status and error strings it sets are read back through the getters after Boot.updateDialog. stop
 * clears m_bRun, interrupts the wait and waits briefly for run's finally block, which logs out and
 * clears m_thread.
 */
package priravik.rta;

import com.pelvetro.util.U;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ServerStatusThread implements Runnable {
   private String    m_serverAddress;
   private boolean   m_bRun;
   /**
    * Non-null from start until run's finally block clears it; isRunning and stop both rely on
    * that.
    */
   private Thread    m_thread;
   private String    m_status = "Beginning RA...";
   private String    m_error;
   /**
    * Poll period in seconds; it must be positive, since a zero value would divide by zero in the
    * next-time calculation.
    */
   private int       m_nConnectInterval;
   private FiniteTestsThread
                     m_odThread;

   public ServerStatusThread(String serverAddress, int nConnectInterval) {
      m_serverAddress = serverAddress;
      m_nConnectInterval = nConnectInterval;
   }

   public void run() {
      try {
         long nextConnectTime = 0;

         String sMachineName = Boot.getMachineName();
         // Encoded once and reused in every request; a null name just omits the parameter.
         if (sMachineName != null)
            sMachineName = "&machinename="+URLEncoder.encode(sMachineName);
         else
            sMachineName = "";

         while (m_bRun) {
            // Generally, poll every <ConnectInterval> seconds,
            // but if it turns out we are already past the time, then
            // do it right away.
            while (System.currentTimeMillis() < nextConnectTime) {
               try {
                  Thread.sleep(Math.max(1000,(nextConnectTime - System.currentTimeMillis())/2));
               } catch (InterruptedException ie) {
                  break;
               }
            }
            if (!m_bRun)
               break;

            String sVersion = "";
            // The version parameter is sent only for a Windows service that is not on the local
            // server.
            if (Boot.isService() && Boot.isWindows() && !Boot.isOnLocalServer())
               sVersion = "&version="+Boot.getVersion();

            String resp = readURLLines("http://"+m_serverAddress+Boot.webDir()+"/rta/tasks?pver=2&local="+(Boot.isOnLocalServer() ? "y" : "n")+"&computerid="+Boot.getComputerId()+sMachineName+"&instanceid="+Boot.getInstanceId()+sVersion);
            if (resp != null) {
               // Trimming lets the keyword tests below match, since readURLLines ends every line
               // with CRLF.
               resp = resp.trim();
               setStatus("Connected to server");
               setError(null);
            }
            else {
               setError("Error: Connection broken (server cannot be reached)");
               setStatus("");
               Boot.setCurrentTask("");
            }

            // readURLLines itself returns this keyword on HTTP 403, so it covers both a server
            // reply and a refused request.
            if ("accessdenied".equals(resp)) {
               setError("Permission denied contacting server");
               setStatus("");
               Boot.setCurrentTask("");
            }
            else if ("uninstall".equals(resp)) {
               Boot.appLog("Server requested uninstall",1201,10);
               Boot.uninstall();

            }
            else if ("unlicensed".equals(resp)) {
               Boot.appLog("Server not licensed to accept this connection",1202,10);
               Boot.setUnlicensed(true);
               // Only an interactive run shows the box and stops; a service keeps polling while
               // marked unlicensed.
               if (!Boot.isService()) {
                  MessageBox msgbox = new MessageBox(Boot.appName(),"The server you are connecting to is not licensed to accept your connection - it is already processing too many other RTAs. Please try again later.","OK");
                  msgbox.go();

                  Boot.stop();
               }
            }
            else if ("upgrade".equals(resp)) {
               Boot.appLog("Server requested upgrade",1203,10);
               Boot.upgrade();
            }
            else if (resp != null) {
               // Any ordinary reply clears the unlicensed mark set by an earlier cycle.
               Boot.setUnlicensed(false);

               StringTokenizer st1 = new StringTokenizer(resp,"\r\n");
               while (m_bRun && st1.hasMoreTokens()) {
                  String line = st1.nextToken();
                  int pos = line.indexOf('=');
                  if (pos > 0) {
                     String n = line.substring(0,pos);
                     String v = line.substring(pos+1);

                     // The tasks value is comma-separated: id, base64 friendly name, an ignored
                     // field, the test specs, another ignored field and the poll rate in seconds.
                     if ("tasks".equals(n)) {
                        StringTokenizer st = new StringTokenizer(v,",");
                        Agent agent = Boot.getAgent();
                        agent.id = st.nextToken();
                        agent.friendlyName = U.base64Decode(st.nextToken());
                        agent.bAllowSimultaneous = true;

                        st.nextToken();
                        StringTokenizer st2 = new StringTokenizer(bugfix(st.nextToken()),";");

                        st.nextToken();
                        int nRate = -1;
                        // A missing or non-numeric rate is caught and keeps the current interval;
                        // only a positive rate that differs is applied.
                        try {
                           nRate = Integer.parseInt(st.nextToken());
                        } catch (Exception e) {
                        }
                        if (nRate > 0 && m_nConnectInterval != nRate) {
                           m_nConnectInterval = nRate;
                           Boot.appLog("Changed connect interval to "+m_nConnectInterval+" seconds",1204,10);
                        }

                        // Parse the test specs
                        Hashtable htNewTestIds = new Hashtable();
                        // vOrder keeps the server's order, which the Hashtable loses; a duplicate
                        // id appears twice here, but only its last spec stays in the table.
                        Vector vOrder = new Vector();
                        while (st2.hasMoreTokens()) {
                           String s = st2.nextToken();
                           AgentTest t = AgentTest.fromString(agent,s);
                           if (t != null) {
                              vOrder.addElement(t.getId());
                              htNewTestIds.put(t.getId(), t);
                           } else
                              Boot.appLog("Invalid test spec: "+s,1205,10);
                        }

                        if (!m_bRun)
                           break;

                        resolveTestsConflicts(agent,htNewTestIds);
                        agent.testOrder = vOrder;

                        // Start the finite tests thread if not already started
                        if (m_odThread == null) {
                           m_odThread = new FiniteTestsThread(agent);
                           m_odThread.start();
                        }
                     } else if ("plugins".equals(n)) {
                        Boot.getPlugins().setPlugins(v);
                        // bDoneInit is set only after a plugins line has been applied.
                        Boot.getAgent().bDoneInit = true;
                     }
                  }
               }
            }

            // Aligns the next poll to a multiple of the interval in epoch milliseconds: with 60 s,
            // a current time of 125000 gives 125000 - 5000 + 60000 = 180000. The cast to long
            // happens before the multiply, so large intervals do not overflow int.
            long interval = 1000 * (long) m_nConnectInterval;
            long currentTime = System.currentTimeMillis();
            nextConnectTime = currentTime - (currentTime % interval) + interval;
         }


      } finally {
         // Runs on normal exit and on any exception escaping the loop, so the server is sent a
         // logout whenever the loop ends.
         setStatus("Disconnecting...");

         readURLLines("http://"+m_serverAddress+Boot.webDir()+"/rta/logout?instanceid="+Boot.getInstanceId());
         setStatus("Disconnected");
         m_thread = null;
      }
   }

   /**
    * Inserts ';' after the '|' that opens each "|v2|", so the later split on ';' starts a new spec
    * at each "v2|": "x|v2|y" becomes "x|;v2|y". The inserted ';' breaks that match, so searching
    * again from j finds the next one, and j = -1 ends the loop.
    */
   private static String bugfix(String s) {
      for (int i=0; i >= 0 && i < s.length(); ) {
         int j = s.indexOf("|v2|",i);
         if (j >= 0)
            s = s.substring(0,j+1)+";"+s.substring(j+1);
         i = j;
      }
      return s;
   }

   public boolean isRunning() {
      if (m_thread != null)
         return true;
      else
         return false;
   }

   /**
    * Merges the server's test set into agent.tests in two passes: first update or add each listed
    * id, then remove ids the server no longer lists.
    */
   private void resolveTestsConflicts(Agent agent, Hashtable htNewTests) {
      // Update existing tests, or start and store new ones
      Enumeration keys = htNewTests.keys();
      String[] idArray = new String[htNewTests.size()];
      int j = 0;
      while (keys.hasMoreElements()) {
         String id = (String) keys.nextElement();
         idArray[j] = id;

         AgentTest oldTest = (AgentTest) agent.tests.get(id);
         if (oldTest != null) {
            // Test exists already - just replace the values
            AgentTest newTest = (AgentTest) htNewTests.get(id);
            // The stored object is kept and only its values change, so a test that may already be
            // running is not replaced.
            if (!oldTest.equals(newTest)) {
               oldTest.setTest(newTest);
            }
         } else {
            // New test
            AgentTest newTest = (AgentTest) htNewTests.get(id);
            int nTestType = newTest.getTestType();

            // Start tests of type 1 or 5, and priority 1 tests
            if (nTestType == AgentTest.TEST_TYPE_CONTINUOUS_TEST
                  || nTestType == AgentTest.TEST_TYPE_INFINITE_TEST
                  || newTest.getPrio() == 1)
               newTest.start();
            agent.tests.put(id,newTest);
            Boot.appLog("Started new test by server request: "+newTest,1206,10);
         }
         j++;
      }

      // Now remove old tests that are not in the server list
      keys = agent.tests.keys();
      while (keys.hasMoreElements()) {
         String id = (String) keys.nextElement();
         boolean bFound = false;
         for (int i=0; i < idArray.length; i++) {
            if (id.equals(idArray[i])) {
               bFound = true;
               break;
            }
         }

         if (!bFound) {
            AgentTest oldTest = (AgentTest) agent.tests.get(id);
            int nTestType = oldTest.getTestType();

            // Stop tests of type 1 or 5
            if (nTestType == AgentTest.TEST_TYPE_CONTINUOUS_TEST
                  || nTestType == AgentTest.TEST_TYPE_INFINITE_TEST)
               oldTest.stop();

            agent.tests.remove(id);
            Boot.appLog("Stopped test by server request: "+oldTest,1207,10);
         }
      }
   }

   /**
    * Performs a GET and returns the body with each line ended by CRLF, the keyword "accessdenied"
    * on HTTP 403, or null on any other failure.
    */
   private String readURLLines(String resource) {
      DataInputStream dis = null;
      HttpURLConnection jc = null;
      try {
         URL url = new URL(resource);

         jc = (HttpURLConnection) url.openConnection();
         jc.setRequestProperty("User-Agent","Mozilla/4.0");
         jc.setDoInput(true);

         StringBuffer sb = new StringBuffer();
         dis = new DataInputStream(jc.getInputStream());
         String s;
         while ((s = dis.readLine()) != null)
            sb.append(s).append("\r\n");
         return sb.toString();
      } catch (Exception e) {
         try {
            // jc is null if the URL could not be built or opened; the exception that causes is
            // swallowed, and the call falls through to logging.
            int response = jc.getResponseCode();
            if (response == HttpURLConnection.HTTP_FORBIDDEN)
               return "accessdenied";
         } catch (Exception e2) {}

         Boot.appLog("ServerStatusThread.readURLLines exception:"+e.getMessage(),1208,10);
         e.printStackTrace();
         return null;
      } finally {
         // dis is null when the stream never opened; that case is ignored.
         try { dis.close(); } catch (Exception e) {}
      }
   }

   public void start() {
      m_bRun = true;
      m_thread = new Thread(this,"MCS-RTAServerStatusThread");
      m_thread.start();
   }

   public void stop() {
      m_bRun = false;
      // The interrupt cuts short the sleep in run's wait loop.
      if (m_thread != null)
         m_thread.interrupt();
      if (m_odThread != null)
         m_odThread.stop();

      // Wait up to 4 seconds for the thread to die
      long deadline = System.currentTimeMillis() + 4000;
      // Polls every 100 ms until run's finally block, which also sends the logout request, clears
      // m_thread.
      while (System.currentTimeMillis() < deadline && m_thread != null)
         try { Thread.sleep(100); } catch (Exception e) {}

      // Force-stop the thread if it is still hung
      if (m_thread != null)
         try { m_thread.stop(); } catch (Exception e) {}
   }

   public synchronized void setError(String error) {
      m_error = error;
      Boot.updateDialog();
   }

   public synchronized void setStatus(String status) {
      m_status = status;
      Boot.updateDialog();
   }

   public String getError() {
      return m_error;
   }

   public String getStatus() {
      return m_status;
   }
}
