package priravik.server;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One remote test agent (RA) as the server keeps it in agents.db: its name, how its instances run
 * (service, GUI, connect interval) and the tests every instance of it is given.
 *
 * Text form (one line, see toString):
 *    id,enc(name),system y/n,service y/n,connect interval s,gui y/n,applet y/n,enc(tests),enc(urls)
 * where tests are AgentTest.toDiskString joined by "," and urls are the old publish map
 * ("url=sid" lines, sid "#" = prompt for a name). The urls field may be missing.
 */
public class Agent
{
   private String m_id;
   private String m_friendlyName;
   private boolean m_bSystem;
   private boolean m_bInstallService;
   private int m_nConnectInterval;
   private boolean m_bShowGui;
   private boolean m_bVisibleToApplet;
   private Vector m_tests = new Vector();
   private Hashtable m_urls;

   private Agent()
   {}

   public Agent(String sId, String sName, boolean bSystem, boolean bInstallService,
      int nConnectInterval, boolean bShowGui)
   {
      m_id = sId;
      m_friendlyName = sName;
      m_bSystem = bSystem;
      m_bInstallService = bInstallService;
      m_nConnectInterval = nConnectInterval;
      m_bShowGui = bShowGui;
   }

   /**
    * Returns null when the line does not parse. Tests are added one by one, so an old-layout test
    * sees the tests before it and the agent's name (AgentTest.fromString).
    */
   public static Agent fromString(String sLine, int nVer)
   {
      try
      {
         String[] as = sLine.split(",", -1);
         Agent a = new Agent();
         a.m_id = as[0];
         a.m_friendlyName = Util.dec(as[1]);
         a.m_bSystem = "y".equals(as[2]);
         a.m_bInstallService = "y".equals(as[3]);
         a.m_nConnectInterval = Integer.parseInt(as[4]);
         a.m_bShowGui = "y".equals(as[5]);
         a.m_bVisibleToApplet = "y".equals(as[6]);
         String sTests = Util.dec(as[7]);
         String[] asTests = (sTests == null || sTests.length() == 0 ? new String[0] :
            sTests.split(","));
         for(int i = 0; i < asTests.length; i++)
         {
            AgentTest at = AgentTest.fromString(a, asTests[i]);
            if (at != null)
               a.m_tests.addElement(at);
         }
         String sURLs = (as.length > 8 ? Util.dec(as[8]) : null);
         if (sURLs != null && sURLs.length() > 0)
            a.m_urls = Util.stringToHashTable(sURLs, "\n", "=");
         return a;
      }
      catch(Exception e)
      {
         return null;
      }
   }

   public String toString()
   {
      StringBuffer sbTests = new StringBuffer();
      AgentTest[] at = getTests();
      for(int i = 0; at != null && i < at.length; i++)
      {
         if (sbTests.length() > 0)
            sbTests.append(",");
         sbTests.append(at[i].toDiskString());
      }
      return m_id + "," +
         Util.enc(m_friendlyName == null ? "" : m_friendlyName) + "," +
         (m_bSystem ? "y" : "n") + "," +
         (m_bInstallService ? "y" : "n") + "," +
         m_nConnectInterval + "," +
         (m_bShowGui ? "y" : "n") + "," +
         (m_bVisibleToApplet ? "y" : "n") + "," +
         Util.enc(sbTests.toString()) + "," +
         Util.enc(m_urls == null ? "" : Util.hashTableToString(m_urls, "\n", "="));
   }

   public String getAgentId()
   {
      return m_id;
   }

   public String getFriendlyName()
   {
      return m_friendlyName;
   }

   /**
    * The tests in their order.
    */
   public AgentTest[] getTests()
   {
      return (AgentTest[])Util.renderVector(m_tests, AgentTest.class);
   }

   /**
    * Adds a new test with the default priority (5) at the end of the list.
    */
   public AgentTest createTest(int nTestType, int nTestSpecId)
   {
      AgentTest at = new AgentTest(Util.makeNewId(), nTestType, 5, nTestSpecId);
      m_tests.addElement(at);
      return at;
   }

   public void deleteTest(String sTestId)
   {
      AgentTest[] at = getTests();
      for(int i = 0; at != null && i < at.length; i++)
      {
         if (at[i].getTestId().equals(sTestId))
            m_tests.removeElement(at[i]);
      }
   }

   /**
    * url -> "#" (prompt for a name) or the fixed SID; null when there are none.
    */
   public Hashtable getURLs()
   {
      return m_urls;
   }

   public void deleteURLs()
   {
      m_urls = null;
   }

   public String getInstanceNameFromURL(String sURL)
   {
      return (m_urls == null || sURL == null ? null : (String)m_urls.get(sURL));
   }

   public void setVisibleToApplet(boolean b)
   {
      m_bVisibleToApplet = b;
   }

   /**
    * Seconds between two polls of an instance (the signature's connectinterval).
    */
   public int getConnectInterval()
   {
      return m_nConnectInterval;
   }

   public boolean isShowGui()
   {
      return m_bShowGui;
   }

   public boolean isInstallService()
   {
      return m_bInstallService;
   }
}
