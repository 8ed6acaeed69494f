/*
 * Holds one test an agent runs, and converts it between text forms: its type, target URL,
 * password, delay, run count, result destination, priority and test spec. fromString reads a
 * stored line in one of two layouts. The v2 layout describes itself; the legacy layout is turned
 * into a new TestSpec saved in the shared spec store. toDiskString writes the v2 layout back.
 * toWebString builds the line sent to an agent: it resolves satellite-server and private
 * addresses, adds enabled plugin names and options from the spec, and, when logging, adds a
 * per-test count kept by an ACT.
 */
package priravik.server;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class AgentTest
{
   /**
    * Values stored in m_nTestType; within this class only TEST_TYPE_DISCONNECT changes behaviour,
    * in toWebString.
    */
   public static final int TEST_TYPE_CONTINUOUS_TEST = 1;
   public static final int TEST_TYPE_FINITE_TEST = 2;
   public static final int TEST_TYPE_DISCONNECT = 3;
   public static final int TEST_TYPE_DELAY = 4;
   public static final int TEST_TYPE_INFINITE_TEST = 5;

   /**
    * Markers stored in place of a database URL: toDiskString writes a null dburl as this server,
    * while a "-" read by fromString becomes the test server.
    */
   public static final String DB_SEND_THISSERVER = "**thisserver";
   public static final String DB_SEND_TESTSERVER = "**testserver";

   //test instance data
   private String m_id;
   private String m_url;
   private String m_dburl = "**thisserver";
   private String m_pass;
   private long m_lDelay;
   private int m_nTests;
   private int m_nTestType;
   /**
    * Priority; it stays 5 when a v2 line carries no readable priority field.
    */
   private int m_nPrio = 5;
   private boolean m_bTestEnvironment;
   private int m_nTestSpecId;

   //failsafe
   private TestSpec m_testSpec;

   /**
    * Any exception during parsing or saving is caught below and yields null. A first token of "v2"
    * is followed by its own field count; any other first token is a legacy test id.
    */
   public static AgentTest fromString(Agent agent, String sIn)
   {
      try
      {
         AgentTest ret = new AgentTest();
         // Delimiters come back as tokens so nextToken can tell an empty field from a filled one.
         StringTokenizer fields = new StringTokenizer(sIn, "|", true);

         //First token is either the ID if it is a pre v2 agent file
         //or the version number.
         String sId = nextToken(fields);
         if ("v2".equals(sId))
         {
            //new version
            int parms = Integer.parseInt(nextToken(fields));
            ret.m_id = nextToken(fields);
            parms--;
            ret.m_nTestType = Integer.parseInt(nextToken(fields));
            parms--;
            String sParm = nextToken(fields);
            ret.m_url = ("-".equals(sParm) ? null : sParm);
            parms--;
            // The password is decoded before the "-" check, matching toDiskString, which encodes
            // "-" for a null password.
            sParm = Util.dec(nextToken(fields));
            ret.m_pass = ("-".equals(sParm) ? null : sParm);
            parms--;
            ret.m_lDelay = Long.parseLong(nextToken(fields));
            parms--;
            ret.m_nTests = Integer.parseInt(nextToken(fields));
            parms--;
            sParm = nextToken(fields);
            // Here "-" means the test server; toDiskString writes a null dburl as this server
            // rather than "-".
            ret.m_dburl = ("-".equals(sParm) ? DB_SEND_TESTSERVER : sParm);
            parms--;
            ret.m_bTestEnvironment = ("y".equals(nextToken(fields)));
            parms--;
            ret.m_nTestSpecId = Integer.parseInt(nextToken(fields));
            parms--;
            // The priority is optional: if it is absent or not a number, the exception is
            // swallowed, parms is not decremented and the default 5 stays.
            try
            {
               ret.m_nPrio = Integer.parseInt(nextToken(fields));
               parms--;
            }
            catch(Exception e) {}
            // The first surplus field is run through Util.dec and discarded; any others are
            // skipped unread.
            if (parms > 0)
            {
               //skip encoded extra field
               Util.dec(nextToken(fields));
               parms--;
            }
            for(int i = 0; i < parms; i++)
            {
               nextToken(fields);
            }
            return ret;
         }
         else
         {
            //the old way
            AgentTest[] tests = agent.getTests();
            // The new spec is named after the agent with the next test number; for example, an
            // agent holding two tests gets "<name> #3".
            int nTestCount = (tests == null ? 0 : tests.length) + 1;
            TestSpec ts = new TestSpec(agent.getFriendlyName() + " #" +
               nTestCount, false, false);
            ret.m_id = sId;
            ret.m_nTestType = Integer.parseInt(nextToken(fields));

            String s = nextToken(fields);
            ret.m_url = ("-".equals(s) ? null : s);
            ret.m_pass = ("-".equals(s = Util.dec(nextToken(fields))) ? null : s);

            ret.m_lDelay = Long.parseLong(nextToken(fields));

            // Five legacy y/n flags that decide which plugins the generated spec runs.
            boolean bUseHTTPDownload = "y".equals(nextToken(fields));
            boolean bUseHTTPUpload = "y".equals(nextToken(fields));
            boolean bUseVOIP = "y".equals(nextToken(fields));
            boolean bUseRoute = "y".equals(nextToken(fields));
            boolean bUseHTTPXFer = "y".equals(nextToken(fields));

            ret.m_nTests = Integer.parseInt(nextToken(fields));
            ret.m_bTestEnvironment = "y".equals(nextToken(fields));
            ret.m_dburl = DB_SEND_TESTSERVER;
            // The db field is optional in legacy lines; when it is missing or "-", results go to
            // the test server.
            if (fields.hasMoreTokens())
               ret.m_dburl = ("-".equals(s = nextToken(fields)) ? DB_SEND_TESTSERVER : s);

            // Defaults for the VOIP options, used when the legacy line lacks the block of extra
            // fields below.
            int nUploadStreams = 1;
            int nDatagramSize = 8;
            int nPacketsPerSecond = 75;
            int nTestMillis = 10000;
            int nDiscardMillis = 1000;
            if (fields.hasMoreTokens())
            {
               int nStreams = Integer.parseInt(nextToken(fields));
               nDatagramSize = Integer.parseInt(nextToken(fields));
               nPacketsPerSecond = Integer.parseInt(nextToken(fields));
               nTestMillis = Integer.parseInt(nextToken(fields));
               nDiscardMillis = Integer.parseInt(nextToken(fields));
               nextToken(fields); //skip unused field
               //the stream count only applies when the trailing flag is "y"
               nUploadStreams = (fields.hasMoreTokens() &&
                  "y".equals(nextToken(fields)) ? nStreams : 1);
            }
            
            // vPlugins and vOptions stay index-aligned, because each plugin name is added together
            // with its options table.
            Vector vPlugins = new Vector();
            Vector vOptions = new Vector();
            if (bUseHTTPDownload || bUseHTTPUpload)
            {
               Hashtable ht = new Hashtable();
               ht.put("dodownload", (bUseHTTPDownload ? "yes" : "no"));
               ht.put("doupload", (bUseHTTPUpload ? "yes" : "no"));
               // One flag picks the transfer mechanism for both directions.
               ht.put("downtype", (bUseHTTPXFer ? "http" : "socket"));
               ht.put("uptype", (bUseHTTPXFer ? "http" : "socket"));
               
               vPlugins.addElement("speed");
               vOptions.addElement(ht);
            }
            
            if (bUseVOIP)
            {
               Hashtable ht = new Hashtable();
               ht.put("lines", "" + nUploadStreams);
               ht.put("bytesperpacket", "" + nDatagramSize);
               ht.put("packetspersecond", "" + nPacketsPerSecond);
               // Integer division, so 10000 ms gives "10" and 2500 ms gives "2".
               ht.put("simulationseconds", "" + (nTestMillis / 1000));
               ht.put("discardms", "" + nDiscardMillis);
               
               vPlugins.addElement("voip");
               vOptions.addElement(ht);
            }
            
            if (bUseRoute)
            {
               Hashtable ht = new Hashtable();
               vPlugins.addElement("route");
               vOptions.addElement(ht);
            }
            
            String[] asPlugins = (String[])Util.renderVector(vPlugins, String.class);
            ts.setPluginNames(asPlugins);
            
            for(int i = 0; i < asPlugins.length && i < vOptions.size(); i++)
            {
               ts.setOptions(asPlugins[i], (Hashtable)vOptions.elementAt(i));
            }

            // The spec is added to the store and saved before its id is read; a save status other
            // than 1 makes the whole conversion return null.
            TestSpecs testSpecs = Boot.getTestSpecs(true);
            testSpecs.addEntry(ts);
            if (testSpecs.save(null, null, null, 60000L).status != 1)
            {
               return null;
            }
            ret.m_nTestSpecId = ts.getTestSpecId();

            return ret;
         }
      }
      catch(Exception e)
      {
         return null;
      }
   }

   /**
    * Reads one field from a tokenizer that returns delimiters. A "|" token means the field was
    * empty; otherwise the field's own trailing "|" is consumed. For "a||b|", successive calls
    * return "a", "" and "b". A field with no trailing delimiter makes the second nextToken throw,
    * which fromString turns into null.
    */
   private static String nextToken(StringTokenizer st)
   {
      String s = st.nextToken();
      if (s.equals("|"))
         return "";
      else
      {
         st.nextToken(); //dump the trailing |
         return s;
      }
   }

   /**
    * Used only by fromString, which fills the fields itself.
    */
   private AgentTest()
   {}

   public AgentTest(String sId, int nTestType, int nPrio, int nTestSpecId,
      long lDelay)
   {
      // Delegates with a null spec, then overrides the one-hour default delay.
      this(sId, nTestType, nPrio, nTestSpecId, null);
      m_lDelay = lDelay;
   }

   public AgentTest(String sId, int nTestType, int nPrio, int nTestSpecId)
   {
      this(sId, nTestType, nPrio, nTestSpecId, null);
   }

   public AgentTest(String sId, int nTestType, int nPrio, TestSpec ts)
   {
      // A null spec is stored with id -1, which toWebString treats like 0 for disconnect tests.
      this(sId, nTestType, nPrio, ts != null ? ts.getTestSpecId() : -1, ts);
   }

   /**
    * Common constructor that sets the defaults: delay one hour, environment test on, one test. The
    * URL and password stay null, and dburl keeps its this-server initial value.
    */
   public AgentTest(String sId, int nTestType, int nPrio, int nTestSpecId,
      TestSpec ts)
   {
      m_id = sId;
      m_nTestType = nTestType;
      m_nPrio = nPrio;
      m_lDelay = 3600000L; //1 hour default
      m_nTestSpecId = nTestSpecId;
      m_testSpec = ts;
      m_bTestEnvironment = true; //do testing environment default
      m_nTests = 1;
   }

   public String getTestId()
   {
      return m_id;
   }

   public void setTestId(String s)
   {
      m_id = s;
   }

   public void setTestType(int i)
   {
      m_nTestType = i;
   }

   public int getTestType()
   {
      return m_nTestType;
   }

   public void setURL(String s)
   {
      m_url = s;
   }

   public String getURL()
   {
      return m_url;
   }

   public void setDBURL(String s)
   {
      m_dburl = s;
   }

   public String getDBURL()
   {
      // A null dburl reads back as this server, just as toDiskString writes it.
      return (m_dburl == null ? DB_SEND_THISSERVER : m_dburl);
   }

   public void setPassword(String s)
   {
      m_pass = s;
   }

   public String getPassword()
   {
      return m_pass;
   }

   public void setDelay(long l)
   {
      m_lDelay = l;
   }

   public long getDelay()
   {
      return m_lDelay;
   }

   public void setEnvironmentTest(boolean b)
   {
      m_bTestEnvironment = b;
   }

   public boolean isEnvironmentTest()
   {
      return m_bTestEnvironment;
   }

   public void setNumTests(int i)
   {
      m_nTests = i;
   }

   public int getNumTests()
   {
      return m_nTests;
   }

   public void setTestSpecId(int n)
   {
      m_nTestSpecId = n;
   }

   /**
    * Prefers the spec object given to the constructor; otherwise it looks the id up in
    * Boot.getTestSpecs(false).
    */
   public TestSpec getTestSpec()
   {
      return (m_testSpec != null ? m_testSpec :
         Boot.getTestSpecs(false).getTestSpec(m_nTestSpecId));
   }

   public int getTestSpecId()
   {
      return m_nTestSpecId;
   }

   /**
    * Builds the line that fromString's v2 branch reads back: "v2", a count, then the fields listed
    * below, each followed by "|". The password is encoded even when it is the "-" placeholder.
    */
   public String toDiskString()
   {
      StringBuffer sb = new StringBuffer();
      sb.append("v2|");

      //fields: ID, type, url, password, delay, numtests, db send info,
      //env test y/n, testspec id, prio; null is written as "-"
      //(a null dburl as this server) and the password is encoded
      final int PARMS = 9;
      sb.append(PARMS).append("|"); //add field count

      //add ID
      sb.append(m_id).append("|");

      //add type
      sb.append(m_nTestType).append("|");

      //add url
      sb.append((m_url == null ? "-" : m_url)).append("|");

      //add password
      String sEncPass = Util.enc(m_pass == null ? "-" : m_pass);
      sb.append(sEncPass).append("|");

      //add delay
      sb.append(m_lDelay).append("|");

      //add tests
      sb.append(m_nTests).append("|");

      //add dburl
      sb.append((m_dburl == null ? DB_SEND_THISSERVER : m_dburl)).
         append("|");

      //add env test y/n
      sb.append(m_bTestEnvironment ? "y" : "n").append("|");

      //add testspecid
      sb.append(m_nTestSpecId).append("|");

      //add prio
      sb.append(m_nPrio).append("|");
      
      return sb.toString();
   }

   /**
    * Returns the address part from Boot.cutNameAndIp, with one exception. A URL that starts with
    * "*" but is neither the this-server nor the other-server marker is looked up as an ACT by that
    * URL, and that ACT's local IP is used when it has one. A null URL comes back null.
    */
   private String replacePrivateIp(String sURL)
   {
      if (sURL == null)
         return sURL;

      boolean bReplacePrivate = sURL != null && sURL.startsWith("*") &&
         !sURL.startsWith("**thisserver") &&
         !sURL.startsWith("**otherserver");

      String[] as = Boot.cutNameAndIp(sURL, true);
      
      String s = null;
      if (bReplacePrivate)
      {
         //private address: use the ACT's local IP when known
         ACT act = Boot.getACTs().getACTbyRIP(sURL);
         s = (act != null && act.getLocalIp() != null ? act.getLocalIp() :
            as[1]);
      }
      else
         s = as[1];
         
      return s;
   }

   public String toWebString(ACT act, boolean bLog)
   {
      // A null URL becomes "-" so the prefix checks below never see null.
      String sURL = (m_url == null ? "-" : m_url);
      // An "ss:" URL names a satellite server by the text after the prefix. Its override URL wins,
      // then its server URL; "-" is used when neither is set or the server is unknown.
      if (sURL.startsWith("ss:"))
      {
         SatelliteServer server = Boot.getSatelliteServers(false).
            getSatelliteServer(sURL.substring(3));
         String s = (server == null ? null : server.getOverrideURL());
         if (s == null || "-".equals(s) || "".equals(s))
            s = (server == null ? null : server.getServerURL());
         if (s == null || "-".equals(s) || "".equals(s))
            s = null;
         sURL = (s == null ? "-" : s);
      }

      // When the URL matches an active satellite object on a port other than 80, the URL becomes
      // ip:port. The same object also switches the password sent below to the global NOC RTA
      // password.
      SatelliteTableObject sto = Boot.getActiveSatelliteObject(sURL);
      if (sto != null && sto.port != null && !"80".equals(sto.port))
         sURL = sto.ip + ":" + sto.port;

      //check if private
      sURL = replacePrivateIp(sURL);

      TestSpec ts = getTestSpec();
      // A disconnect with no spec (id 0, or -1 from the TestSpec constructor) needs only the id
      // and type, so it is sent before the spec is required.
      if ((m_nTestSpecId == 0 || m_nTestSpecId == -1) && m_nTestType == TEST_TYPE_DISCONNECT)
         return "v2|3|" + m_id + "|" + m_nTestType + "|";
         
      if (ts == null)
      {
         return null;
      }
      
      String sAppletTicket = (ts == null ? null : ts.getAppletTicket());
      // A ticket of one character or less is dropped; otherwise it is appended to each plugin's
      // options string.
      String sTicket = (sAppletTicket == null || sAppletTicket.length() <= 1 ? "" :
         "#appletticket=" + sAppletTicket);
         
      
      String[] asPlugins = (ts == null ? new String[0] : ts.getPluginNames());
      String sPlugins = "";
      StringBuffer sbOptions = new StringBuffer();
      // Unknown or disabled plugins are left out of both the name list and the options. sPlugins
      // starts with a comma, for example ",speed,voip". Each kept plugin adds a group
      // "name|y|options" to sbOptions, and the groups are also joined by '|', so the last field
      // holds several '|' parts. The ticket is added only when the plugin has options.
      for(int i = 0; asPlugins != null && i < asPlugins.length; i++)
      {
         IPlugin plugin = Boot.getPlugins().getPlugin(asPlugins[i]);
         if (plugin == null || !plugin.isEnabled())
            continue;
               
         sPlugins += "," + asPlugins[i];
         if (sbOptions.length() > 0)
            sbOptions.append('|');
         Hashtable ht = ts.getOptionsFor(asPlugins[i]);
         sbOptions.append(asPlugins[i]).append('|');
         sbOptions.append("y|");
         sbOptions.append((ht == null ? "" :
            Util.hashTableToString(ht, "#", "=", "+", "\\|") + sTicket));
      }
      
      // Looks up a per-test count in the ACT's task-id map, keyed by this test id; the lookup
      // needs an ACT with an agent id and a map.
      String sIdCnt = (act == null || act.getTaskIdToCntsHM() == null || 
         act.getAgentId() == null ? null : (String)act.getTaskIdToCntsHM().
         get(m_id));
      if (sIdCnt != null && bLog)
         Boot.appLog("Agenttest id=" + m_id + " update idcount=" + sIdCnt);
         
      StringBuffer sb = new StringBuffer();
      sb.append("v2|");
      
      //fields: ID, type, url, password, delay, numtests, db send info,
      //env test y/n, plugins, testspecid, prio, raw url, plugin options
      final int TEST_ENHANCED_V2 = 12;
      sb.append(TEST_ENHANCED_V2).append("|"); //add field count
      sb.append(m_id).append("|");
      sb.append(m_nTestType).append("|");
      sb.append(sURL).append("|");
      sb.append(Util.enc(m_pass == null ? "-" :
         (sto == null ? m_pass : Boot.getGlobalSettings(false).
         getNOCRTAPass())));
      sb.append("|");
      sb.append(m_lDelay).append("|");
      // With logging on and a count found, the tests field becomes count-tests, for example "4-1";
      // otherwise it is just the number of tests.
      sb.append(bLog && sIdCnt != null ? sIdCnt + "-" + m_nTests : m_nTests).
         append("|");
      // Unlike toDiskString, this sends a null dburl as "-".
      sb.append((m_dburl == null ? "-" : m_dburl)).append("|");
      sb.append(m_bTestEnvironment ? "y" : "n").append("|");
      sb.append(Util.enc(sPlugins)).append("|");
      sb.append(m_nTestSpecId).append("|");
      sb.append(m_nPrio).append("|");
      // The unresolved URL is also sent, encoded, alongside the resolved one.
      sb.append(Util.enc((m_url == null ? "-" : m_url))).append("|");
      sb.append(sbOptions.toString()).append("|");
      return sb.toString();
   }
}
