package priravik.server;

import java.io.File;
import java.net.URLEncoder;
import java.util.Enumeration;

/** Represents a single test of a single plugin, as read from a MasterFile or received from the network. */
public class PluginTest implements Runnable
{
  private IPlugin m_plugin;
  private long m_lTime;
  private String m_ip;
  private String m_testto;
  private String m_sid;
  private String m_instanceId;
  private int m_nTestSpecId;
  private boolean m_bRunTriggers;
  private String m_netRawData;
  private KeyValueLine m_netKV; // null if read from a test file
  private MasterFileRecord m_master; // null if read from a test net result
  private String m_fileLine; // null if read from a test net result
  private Database m_source; // null if read from a test net result
  private long m_lRecordId; // 0 if not yet known, otherwise the record ID for this test
  private int m_nServerId; // 0 if not yet known, otherwise the server ID for this test

  // Alternate field IDs, checked when a field isn't found under the plugin's own ID
  private static DictionaryFile g_alternateFieldIds = new DictionaryFile(new File(Boot.storageDir(), "alternateids.db"));

  // Info set when saving to a database, so the record can be read back and sent to the caller
  private Thread m_thread;
  /**
   * Set by save() before the save runs, which may be on another thread.
   */
  private Database m_saveToDB;
  private long m_lSaveRecordId = 0;
  private int m_nSaveServerId = 0;
  private long m_lSaveTestId = 0;
  
  /** Creates a PluginTest from a network test.
      @param defaultTime the time this test was performed, used if kv has no utctime
      @param ip the IP address of the test, or null
      @param testTo the testTo value of the test, or null if none set
      @param kv the KeyValueLine with the test results
      @param rawNetData the raw information received from the network
      @param bRunTriggers true if running sql queries/triggers on this data
      @return a PluginTest, or null if kv wasn't a valid test*/
  public static PluginTest fromNetString(long defaultTime, String ip, String testTo, 
                                         KeyValueLine kv, String rawNetData, boolean bRunTriggers)
  {
    // 1. Determine which plugin originated this packet
    long time = kv.get("utctime", defaultTime);
    String sid = kv.get("sid"); // The primary ID is the session ID, and this could be changed if we detect its an RTA
    // A null sid becomes "-". An "rta." sid becomes "group/agent/instance", or "[Unknown RTA]".
    String mappedSid = mapSessionID(sid);
    String instanceId = kv.get("sid_x"); 
    // sid_x is used only when it names a known "rta." instance; otherwise sid is tried, without
    // that check.
    if (!isInstanceIdValid(instanceId))
      instanceId = sid;
    // Only an "rta." value survives, stripped of its prefix; anything else becomes null.
    instanceId = instanceId != null && instanceId.startsWith("rta.") ? instanceId.substring("rta.".length()) : null;
    int nTestSpecId = (int) kv.get("testspecid", 0L);
    // With no "plugin" key, a packet carrying "d" is taken as "speed". Otherwise there is no
    // plugin and null is returned.
    String pluginName = kv.get("plugin", kv.get("d") != null ? "speed" : null);
    PluginTest test = pluginName == null ? null : new PluginTest(time, ip, testTo, mappedSid, instanceId, 
                                                                 nTestSpecId, pluginName, kv, rawNetData, bRunTriggers);
    // Also null when the named plugin isn't registered.
    return test != null && test.isOK() ? test : null;
  }

  /** Constructor used when reading from a stream from the network (instead of a plugin file).  Constructor
      is private because isOK() may need to be called after constructing. */
  private PluginTest(long lTime, String ip, String testTo, String mySID, String instanceId, int nTestSpecId, 
    String pluginName, KeyValueLine kv, String rawNetData, boolean bRunTriggers)
  {
    m_lTime = lTime;
    m_ip = ip;
    m_testto = testTo;
    m_sid = mySID;
    m_instanceId = instanceId;
    m_nTestSpecId = nTestSpecId;
    m_plugin = Boot.getPlugins().getPlugin(pluginName);
    m_netKV = kv;
    m_netRawData = rawNetData;
    m_bRunTriggers = bRunTriggers;
  }
  
  /**
   * True only for "rta." followed by the id of a known agent instance; null gives false.
   */
  private static boolean isInstanceIdValid(String instanceId)
  {
    // Validate by making sure it's an rta.xxx instanceid of a known instance
    if (instanceId != null && instanceId.startsWith("rta."))
    {
      AgentInstance instance = Boot.getAgentInstances().getInstance(instanceId.substring("rta.".length()));
      if (instance != null)
        return true;
    }
    return false;
  }

  /** Returns the act ID of the instance corresponding to the specified rta. ID (null if unknown);
      other IDs are returned unchanged. */
  public static String mapSatID(String id)
  {
    if (id == null)
      return "-";
    if (id.startsWith("rta."))
    {
      String instanceId = id.substring("rta.".length());
      AgentInstance instance = Boot.getAgentInstances().getInstance(instanceId);
      return instance == null ? null : instance.getActId();
    }
    return id;
  }

  /** Returns the name of the session corresponding to the specified ID; if none, returns the same ID. */
  public static String mapSessionID(String id)
  {
    if (id == null)
      return "-";
    if (id.startsWith("rta."))
    {
      String instanceId = id.substring("rta.".length());
      AgentInstance instance = Boot.getAgentInstances().getInstance(instanceId);
      String rtaId = (instance == null) ? null : instance.getRTAId();
      Agent agent = rtaId == null ? null : Boot.getAgents(false).getAgent(rtaId);
      // The instance and its agent must both be known to build the name.
      return (instance != null && agent != null) ? 
                   (instance.getGroupName() + "/" + agent.getFriendlyName() + "/" + instance.getFriendlyName()) : 
                   "[Unknown RTA]";
    }
    return id;
  }

  /** Creates a PluginTest from a MasterFile.
      @return the Test read, or null if none */
  public static PluginTest fromMasterFileRecord(MasterFileRecord record, Database db)
  {
    // Null if the plugin id is unknown, there is no plugin file, or the line is missing or empty.
    IPlugin plugin = Boot.getPlugins().getPlugin(record.nPluginId);
    PluginFile pf = plugin == null ? null : db.getPluginFileFor(plugin.getName());
    String sLine = pf == null ? null : pf.readLine(record.lTime, record.lIndex);
    return sLine == null || sLine.length() == 0 ? null : new PluginTest(record, db, sLine);
  }

  /** Constructor used when reading from a MasterFile (instead of a stream from the network).
      Constructor is private because isOK() may need to be called after constructing. */
  private PluginTest(MasterFileRecord master, Database source, String sFileLine)
  {
    m_master = master;
    m_fileLine = sFileLine;
    m_source = source;
  }

  public long getTime()
  {
    // For a file-backed test, the time comes from the leading field. For example, "t=12345\tr=7"
    // gives 12345. Otherwise m_lTime is used, which is 0 when the test was built from a MasterFile
    // record.
    if (m_fileLine != null && m_fileLine.indexOf("t=") == 0)
    {
      int nTab = m_fileLine.indexOf('\t');
      try
      {
        return Long.parseLong(m_fileLine.substring(2, nTab == -1 ? m_fileLine.length() : nTab));
      }
      catch (Exception e) {}
    }
    return m_lTime;
  }

  public String getSid()
  {
    // Resolved from the master record's session key and cached; stays null without a master
    // record.
    if (m_sid == null && m_source != null)
    {
      MasterFileRecord m = getMasterFileRecord();
      if (m != null)
        m_sid = m_source.getMasterFile().getSessionId(m.nSid);
    }
    return m_sid;
  }

  public MasterFileRecord getMasterFileRecord()
  {
    if (m_master == null && m_source != null)
    {
      long lRecordId = getRecordId();
      int nServerId = getServerId();
      // Needs a positive record ID from the r= field of the file line.
      if (lRecordId > 0)
        m_master = m_source.getMasterFile().getRecord(getTime(), lRecordId, nServerId);
    }
    return m_master;
  }

  /** Returns the record ID of this test. */
  public long getRecordId()
  {
    // 0 means "not yet known", so a missing or unparsable r= field is retried on every call.
    if (m_lRecordId == 0)
      try
      {
        m_lRecordId = Long.parseLong(getFieldFromId("r"));
      }
      catch (Exception e2) {}
    return m_lRecordId;
  }

  /** Returns the server ID of this test. */
  public int getServerId()
  {
    // Same as getRecordId, using the s= field.
    if (m_nServerId == 0)
      try
      {
        m_nServerId = Integer.parseInt(getFieldFromId("s"));
      }
      catch (Exception e2) {}
    return m_nServerId;
  }

  public IPlugin getPlugin()
  {
    // Network tests get their plugin at construction. File tests resolve it from the master
    // record's nPluginId.
    if (m_plugin == null)
    {
      MasterFileRecord nRec = getMasterFileRecord();
      m_plugin = nRec == null ? null : Boot.getPlugins().getPlugin(nRec.nPluginId);
    }
    return m_plugin;
  }

  /** Returns the specified field, where the field format is XXX.YYYY where XXX is the plugin name and
      YYYYY is a plugin field.  The output of this method will always be a String, because the Test
      must be general and work with all fields.  The calling code should cast the String to an Integer,
      Double, etc as appropriate.
      @param field the field to be returned
      @return the field, or null if the field is not found */
  public String getField(String field)
  {
    // Network tests use the whole field name as the key, with no prefix stripping or alternate-ID
    // fallback.
    if (m_netKV != null)
      return m_netKV.get(field);
    IPlugin plugin = getPlugin();
    // Only the part after the first '.' goes to the plugin. For example, "speed.dspeed" becomes
    // "dspeed".
    int nI = field.indexOf('.');
    String fieldName = nI >= 0 ? field.substring(nI + 1) : field;
    int nFieldId = plugin != null ? plugin.getDatabaseFieldId(fieldName, false) : -1;
    String o = nFieldId >= 0 ? getFieldFromId(nFieldId + "") : null;

    // Try checking the alternate fields
    if (o == null && g_alternateFieldIds != null)
    {
      nFieldId = -1;
      try
      {
        // Alternate IDs are keyed by the full name, including the plugin prefix. A lookup failure
        // leaves -1.
        nFieldId = g_alternateFieldIds.getKeyFor(field);
      }
      catch (Exception e) {}
      o = nFieldId >= 0 ? getFieldFromId(nFieldId + "") : null;
    }
    return o;
  }

  /** @return true if this Test was valid. */
  private boolean isOK()
  {
    return (m_plugin != null) ? true : false;
  }

  /** Creates a MasterFileRecord for this test. */
  private MasterFileRecord createMasterFileRecord(Database db, int offset, String hostName, String testTo, 
                                                  String isp, String cc)
  {
    short nPluginFlags = m_plugin == null ? (short) 0 : m_plugin.getDatabaseMask();
    MasterFileRecord m = new MasterFileRecord();
    MasterFile mf = db.getMasterFile();
    m.lHighIP = 0; // IPv4 in an IPv6 field
    // Masking keeps a negative int from sign-extending into the upper bits. For example,
    // 0x0A000001 becomes 0xffff0a000001.
    m.lLowIP = 0xffff00000000L | (IPToRIR.ipToNum(m_ip) & 0xFFFFFFFFL); // IPv4-mapped IPv6 address
    m.lRecordId = m_lSaveRecordId;
    m.nServerId = m_nSaveServerId;
    m.lTestId = m_lSaveTestId;
    m.lTime = m_lTime;
    m.nHostName = mf.getNodeNameKey(hostName);
    m.nTestTo = mf.getTestToKey(testTo);
    m.lIndex = offset;
    m.nIsp = mf.getIspNameKey(isp);
    // Holds the plugin's database mask, which later lookups by nPluginId rely on.
    m.nPluginId = nPluginFlags;
    m.nSid = mf.getSidKey(m_sid);
    m.nTestSpecId = m_nTestSpecId;
    // Codes shorter than two chars are stored as "??".
    m.cc = cc == null || cc.length() < 2 ? "??".getBytes() : cc.getBytes();
    return m;
  }

  /** This method is called on a new thread, so that it does the database steps in the background.
      The caller can get the new record back by calling getMasterFileRecord(). */
  public void run()
  {
    // Nulls make doSaveToDatabase look up isp, host, testTo and cc itself.
    doSaveToDatabase(null, null, null, null);
  }

  /** Saves this test to disk. */
  private void doSaveToDatabase(String isp, String host, String testTo, String cc)
  {
    // Save the plugin record
    Enumeration keys = m_netKV.keys();
    // Only network tests can be saved this way, because m_netKV and m_plugin are used without null
    // checks.
    String prefix = m_plugin.getName() + ".";
    StringBuffer fieldData = new StringBuffer();
    boolean bFirst = true;
    while (keys.hasMoreElements())
    {
      String key = (String) keys.nextElement();
      // Legacy keys are mapped first, so "d" is stored as the speed plugin's "dspeed" field. Keys
      // for other plugins are dropped.
      String mappedKey = mapOldFieldName(key);
      if (mappedKey.startsWith(prefix))
      {
        String fieldName = mappedKey.substring(prefix.length());
        int nId = m_plugin.getDatabaseFieldId(fieldName, true);
        if (!bFirst)
          fieldData.append('\t');
        // Stored as "<fieldId>=<value>" separated by tabs, which getFieldFromId parses back.
        fieldData.append(nId + "=" + m_netKV.get(key));
        bFirst = false;
      }
    }

    // Add the plugin file record
    PluginFile pf = m_saveToDB.getPluginFileFor(m_plugin.getName());
    if (pf != null)
    {
      // r= and s= let getRecordId and getServerId recover the IDs from the line. For example:
      // "t=12345\tr=7\ts=0\t3=42".
      String sLine = "t=" + m_lTime + '\t' + "r=" + m_lSaveRecordId + '\t' + "s=" + m_nSaveServerId + '\t' + fieldData;
      // addLine sees the t= prefix already present and doesn't add another.
      int nIdx = pf.addLine(m_lTime, sLine, null);

      // The master record and everything after it are written only if the plugin line was saved;
      // nIdx links the two.
      if (nIdx >= 0)
      {
        // Save the common master file data
        host = host == null ? IPToName.getName(m_ip) : host;
        testTo = testTo == null ? m_testto : testTo;
        testTo = testTo == null ? "[Server]" : testTo;
        isp = isp == null ? Boot.getISP(m_ip) : isp;
        // An IP with no RIR gets "--" without a country lookup. Longer codes are cut to two chars.
        cc = cc == null ? (IPToRIR.getRIR(m_ip) == 0 ? "--" : Boot.getCC(m_ip)) : cc;
        cc = cc != null && cc.length() > 2 ? cc.substring(0, 2) : cc;
        MasterFileRecord mr = createMasterFileRecord(m_saveToDB, nIdx, host, testTo, isp, cc);
        m_saveToDB.getMasterFile().addLine(mr);
        // A failure is only logged, and the save continues.
        if (!m_saveToDB.getTestIdFile().addTestToTestId(m_lSaveTestId, mr.lTime))
          Boot.appLog("PluginTest.doSaveToDatabase testid too large hostname=" + host + " testto=" +testTo +
                      " saverecordid=" + m_lSaveRecordId + " savetestid=" + m_lSaveTestId);
        m_saveToDB.getVersionFile().addVersionChange(m_lSaveRecordId, m_nSaveServerId, mr.lTime);
        if (INI.isConsolidatorRunning())
        {
          // Cached under the spec id, under 0 as well when that id is non-zero, and under the
          // negated plugin mask when the spec id is non-negative (mask 4 gives key -4).
          m_saveToDB.addToConsolidatorCache(m_nTestSpecId, this);
          if (m_nTestSpecId != 0)
            m_saveToDB.addToConsolidatorCache(0, this);
          if (m_nTestSpecId >= 0 && m_plugin != null)
            m_saveToDB.addToConsolidatorCache(-m_plugin.getDatabaseMask(), this);
        }

        // Store this data to variables so get(Field) etc works
        m_source = m_saveToDB;
        // Lets getField, getTime and the other getters answer from the saved record without
        // rereading it.
        m_lRecordId = mr.lRecordId;
        m_nServerId = mr.nServerId;
        m_master = mr;
        m_fileLine = sLine;
        
        // If we have a global forward server ID
        String globalForward = Boot.getGlobalSettings(false).getDatabaseForwardServer();
        // Forwarded only when a forward server is set, raw network data exists, and the server ID
        // is 0 (save() turns negatives into 0).
        if (globalForward != null && globalForward.length() > 0 && m_netRawData != null && m_netKV != null && m_nServerId <= 0)
        {
          // Append testto or ip if they weren't specified
          String sTestto = "";
          if (m_netKV.get("testto") == null)
            sTestto = "&testto=" + testTo;
          if (m_ip != null)
          {
            if (m_netRawData.indexOf("&ip=") >= 0 || m_netRawData.startsWith("ip="))
              m_netRawData = changeVal(m_netRawData, "ip", m_ip);
            else
              sTestto +="&ip=" + m_ip;
          }
          if (m_sid != null) // Always replace with the new unique session ID (if it was used)
            m_netRawData = changeVal(m_netRawData, "sid", m_sid);

          // Add the forward results with the master file data appended
          String sData = "&isp=" + (isp == null ? "-" : URLEncoder.encode(isp)) +
                         "&hostname=" + (host == null ? "-" : URLEncoder.encode(host)) +
                         "&cc=" + (cc == null ? "--" : cc) +
                         "&recordid=" + m_lRecordId +
                         "&serverserial=" + INI.getServerSerialNumber();
          DatabaseForwardResults.addResults("", m_netRawData + sTestto + sData);
        }

        // Run the triggers and SQL queries on this test.
        if (m_bRunTriggers)
        {
          // No instance is passed when the test had no "rta." instance id.
          AgentInstance instance = m_instanceId == null ? null : Boot.getAgentInstances().getInstance(m_instanceId);
          Boot.getSQLConfigs(false).runAuto(m_source, mr, this);
          Boot.getAlerts(false).trigger(instance, m_source, mr, this);
        }
      }
    }
    else
      Boot.appLog("Error: cannot find plugin file for plugin " + m_plugin.getName());
  }

  /** Returns a copy of raw with the first occurence of key=anything_until_& replaced by key=value.
      Note: the key must be at the start of raw or directly after a '&'. */
  private static String changeVal(String raw, String key, String val)
  {
    // For example, "a=1&sid=x&b=2" with key "sid" and value "y" cuts at 3+2+3=8 and gives
    // "a=1&sid=y&b=2". A leading "sid=x&b" cuts at 0+1+3=4. The value is not encoded, and raw is
    // unchanged if the key is absent.
    int nPos = -1;
    int nPlus = 2; // skip the '&' in front of the key and the '=' after it
    if (raw.startsWith(key+"="))
    {
      nPlus = 1;
      nPos = 0;
    }
    else
      nPos = raw.indexOf("&" + key + "=");
    if (nPos >= 0)
    {
      // Searching from nPos+1 skips the '&' in front of the key.
      int ampPos = raw.indexOf('&', nPos+1);
      raw = raw.substring(0, nPos + nPlus + key.length()) + val + (ampPos > 0 ? raw.substring(ampPos) : "");
    }
    return raw;
  }

  public String mapOldFieldName(String key)
  {
    // Legacy short keys map to full "plugin.field" names; any other key is returned unchanged.
    if (key.equals("d"))
      return "speed.dspeed";
    if (key.equals("u"))
      return "speed.uspeed";
    if (key.equals("q"))
      return "speed.qos";
    if (key.equals("rtt"))
      return "speed.rtt";
    if (key.equals("maxpause"))
      return "speed.maxpause";
    if (key.equals("jitter"))
      return "voip.ujitter";
    if (key.equals("loss"))
      return "voip.uloss";
    if (key.equals("m"))
      return "voip.mos";
    return key;
  }

  /** Adds a saved version of this record to the Database.
      @param db the Database in which to save this test
      @param realRecordId if non-zero, the record ID of this record -- used so we don't create contention 
             on a record ID being added from multiple locations 
      @param realServerId if non-zero, the server ID of this record -- used so we don't create contention 
             on a record ID being added from multiple locations 
      @return a two-element array, with [0] being the record ID and [1] being the test ID of the newly-saved rec. */
  public long[] save(Database db, long realRecordId, int realServerId)
  {
    return save(db, realRecordId, realServerId, null, null, null, null);
  }
  
  /** Adds a saved version of this record to the Database.
      @param db the Database in which to save this test
      @param realRecordId if non-zero, the record ID of this record -- used so we don't create contention 
             on a record ID being added from multiple locations 
      @param realServerId if non-zero, the server ID of this record -- used so we don't create contention 
             on a record ID being added from multiple locations 
      @param isp the isp value, or null to get it from the Boot.isp function
      @param hostname the hostname, or null to get from the iptoname function
      @param testTo the testTo, or null to get from the test
      @param cc the country code, or null to get from the IPToRIR function
      @return a two-element array, with [0] being the record ID and [1] being the test ID of the newly-saved rec. */
  public long[] save(Database db, long realRecordId, int realServerId, String isp, String hostname, String testTo, String cc)
  {
    m_saveToDB = db;
    // A realRecordId of 0 allocates a new record ID. A negative server ID becomes 0.
    m_lSaveRecordId = realRecordId == 0 ? db.getMasterFile().getNextRecordId(true) : realRecordId;
    m_nSaveServerId = realServerId < 0 ? 0 : realServerId;
    // A positive testid from the network is reused; otherwise a new one is allocated.
    m_lSaveTestId = m_netKV == null ? 0 : Util.parseLong(m_netKV.get("testid"), 0L);
    if (m_lSaveTestId <= 0)
      m_lSaveTestId = db.getTestIdFile().getNextTestId();
    if (isp == null || testTo == null || cc == null) // Save on a separate thread unless all values are given
    {
      m_thread = new Thread(this, "MSS-SaveTestToDisk");
      m_thread.start();
    }
    else
      doSaveToDatabase(isp, hostname, testTo, cc);
    // The IDs are fixed before saving starts, so they are returned even while the background
    // thread is still writing.
    return new long[] { m_lSaveRecordId, m_lSaveTestId };
  }

  /** @return the source database for this test. */
  public Database getSourceDatabase()
  {
    return m_source;
  }

  /** @return the line stored in the PluginFile relevant for this Test, if any. */
  public String getFileLine()
  {
    return m_fileLine;
  }

  /** Returns the value of the specified field. */
  private String getFieldFromId(String fieldId)
  {
    // The ID must follow a tab, so the leading t= never matches. In "t=12345\tr=7\ts=0\t3=42", "r"
    // gives "7" and "3" gives "42".
    String sT = "\t" + fieldId + "=";
    int nI = m_fileLine != null ? m_fileLine.indexOf(sT) : -1;
    // The appended tab lets the last field end at the end of the line.
    int nJ = nI >= 0 ? (m_fileLine + "\t").indexOf('\t', nI + 1) : -1;
    return nI >= 0 && nJ > nI ? (m_fileLine.substring(nI + sT.length(), nJ)) : null;
  }
} // class PluginTest
