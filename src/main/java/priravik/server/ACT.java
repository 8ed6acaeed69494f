package priravik.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This holds all of the information for a particular ACT
 */
public class ACT extends ISharedConfig
{
   // Status of this ACT
   public static final int STATUS_REJECTED=0;        // denied
   /**
    * Values are written to the file as numbers, so they must stay fixed.
    */
   public static final int STATUS_PERMITTED=1;       // permitted
   public static final int STATUS_REJECTEDFOREVER=2; // this ACT has been deleted
   /**
    * The default for an ACT created from its id.
    */
   public static final int STATUS_UNREGISTERED=-1;   // awaiting permit

   private String m_id;
   private String m_iname;         // internal name used by act
   private String m_fname;         // friendly name
   private int m_nStatus;           // STATUS_XXXXX
   private String m_agentId;       // Agent id
   private String m_instanceId;     // Instance id for Agent.<id>
   private int m_nTXWindow, m_nRXWindow;  // windows for this act
   private int m_nMTU;
   private int m_nWaitFor;
   private boolean m_bNegotiateMTU;
   private int m_nTestDelay, m_nMaxTestDelay;  // delay in seconds between test repeats
   private boolean m_bNetMonitor;
   private boolean m_bWebConfig = true;
   private String m_macaddress;
   private String m_ip;
   private String m_localip;
   private String m_webport;
   private long m_lUptime, m_lLastConnect;
   private boolean m_bNQC;
   private int m_nCurrentFirmware;
   private int m_nTargetFirmware;
   private String m_group;
   private String m_hbssConfig;
   private int m_ServerLevel;
   private boolean m_bSatelliteTriggerSQLPending;
   private boolean m_bAccessCTConfigSave;
   private boolean m_bResetWorkOrder;
   private boolean m_bResetDevice;
   private boolean m_bResetDeviceSync;
   private boolean m_bAgentsAssigned;
   private boolean m_bSatellitePassword;
   private String m_sSatellitePassword;
   private String m_sTargetMcs;
   private String m_sTargetMcsRA;
   private String m_location;
   private String m_sLastTaskHash;
   private Hashtable m_serverOptions;
   private HashMap m_taskidtocnthm;

  /**
    * Create a clone from the stored clone parameters
    */
   public ACT( SharedConfigCloneParams sc )
   {
      // m_id must be set before load(), since the file name is built from it. No defaults are set
      // and init() is not called, so fields missing from the file keep Java defaults.
      m_id = (String)sc.params[0];
      setCloneParams(sc);
      load();
   }

  /**
    * Initialise the object from its id
    */
   public ACT(String id)
   {
      super();

      // Set before load() for the same reason; load() may then replace it with the file's "id".
      m_id=id;

      // Defaults
      m_nStatus=STATUS_UNREGISTERED;
      m_nTXWindow=65535;
      m_nRXWindow=65535;
      m_nWaitFor=60;
      m_nMTU=1492;
      m_nTestDelay = 8;          // 8 seconds
      m_nMaxTestDelay = 300;     // max of 5 mins for later delays
      m_nCurrentFirmware=-1;
      m_nTargetFirmware=0;
      m_bNegotiateMTU=true;
      m_bNetMonitor=true;
      m_bWebConfig=true;
      m_bResetWorkOrder=false;
      m_bResetDevice = false;
      m_bResetDeviceSync = false;
      m_bAgentsAssigned = false;
      m_bSatellitePassword = false;
      m_bSatelliteTriggerSQLPending = false;

      m_ServerLevel = 0;

      m_sLastTaskHash = "0";

      m_serverOptions=new Hashtable();
      m_taskidtocnthm = new HashMap();

      load();
      // Registration comes after load() so the clone parameters carry the id as loaded.
      init();
   }

   /** Return descriptive string for state */
   public static String sStateString(int nStatus)
   {
      switch(nStatus)
      {
         case STATUS_REJECTED: return "Denied";
         case STATUS_PERMITTED: return "Permitted";
         case STATUS_UNREGISTERED: return "AwaitingPermit";
         // Unknown values fall through to "Unknown".
         case STATUS_REJECTEDFOREVER: return "Deleted";
         default: return "Unknown";
      }
   }

   /** Return the file for this act */
   protected File getFile() { return new File(ACTs.ACTS_DIR,"act-"+m_id+".db"); }

   /** return actual file name for this act */
   @Override
   protected String getFileName() { return getFile().toString(); }

   /** Return the file used to store the serialized task hashmap */
   private File getFileIdCntHm() {
      return new File(ACTs.ACTS_DIR, "task-" + m_id + ".idhm");
   }

   /** Return the file name used to store the serialized task hashmap */
   private String getFileIdCntHmName() {
      return getFileIdCntHm().toString();
   }

   /**
    * Returns the live map, not a copy.
    */
   public HashMap getTaskIdToCntsHM() { return m_taskidtocnthm;}

   /** Register this ACT with the shared config */
   public void init()
   {
      SharedConfigCloneParams sc = new SharedConfigCloneParams();
      sc.params=new Object[1];
      sc.params[0]=m_id;
      // Set parameters so we can be cloned later
      setCloneParams(sc);

      // The hook is keyed on this ACT's DB file.
      Boot.getSharedConfig().addHook(getFile(), this, FileChangeSpec.TYPE_ASCII);
   }

   /** Called to delete this ACT */
   public void delete()
   {
      File f=getFile();
      File g = getFileIdCntHm();
      Boot.appLog("ACT.delete " + getFileName() + " and " + getFileIdCntHmName(), 2001, 10);
      // The results of both deletes are ignored.
      f.delete();
      g.delete();
   }

   /**
     * Load the task id to repeat count hash map from its own file
     * (task-<id>.idhm), null if there is none.
     */
   private Object loadHashIdCntMap()
   {
      Object taskidcnthm = null;
      FileInputStream fis = null;
      try {
         File f = getFileIdCntHm();
         // A missing file is the normal case for an ACT with no task counts.
         if (!f.exists())
            return null;

         fis = new FileInputStream(getFileIdCntHm());
         ObjectInputStream ois = new ObjectInputStream(fis);
         // Reads whatever object the file holds; load() casts it to HashMap.
         taskidcnthm = ois.readObject();
         ois.close();
         fis.close();

      } catch (Exception e) {
         Boot.appLog("ACT.loadHashIdCntMap e:" + e.getMessage(),
                 2002, 10);
      } finally {
         try { fis.close(); } catch (Exception e) {}
      }
      return taskidcnthm;
   }

  /**
    * Update parameters for this ACT from its DB file
    */
   private boolean load()
   {
      String line=null;
      try
      {
         // return if doesnt exist
         if (!getFile().exists()) return false;

         // Task repeat counts are kept in a separate file
         m_taskidtocnthm = (HashMap) loadHashIdCntMap();
         if (m_taskidtocnthm == null) {
            m_taskidtocnthm = new HashMap();
            // remove any stale file
            saveHashIdCntMap(null, 0);
         } else if (m_taskidtocnthm.size()> 0) {
            Boot.appLog("ACT.load found " + getFileIdCntHm().toString() + " taskidcnthm " + m_taskidtocnthm.size() + " elements", 2004, 10);
         }
         // Get plugins
         IPlugin plugins[]=Boot.getPlugins().getPlugins();

         // Read file into string
         line = new String(Util.readFile(getFile().toString()));
         StringTokenizer strtok = new StringTokenizer(line,",");
         Hashtable h = new Hashtable();
         while(strtok.hasMoreTokens()) {

            String tkn = strtok.nextToken();
            // Tokens are key=value; a token with no '=' or with '=' first is skipped. A value of
            // "-" stands for null, and fname, iname, group, location and hbsscfg are passed through
            // Util.dec to match Util.enc in toString().
            int i = tkn.indexOf('=');
            if (i>0)
            {
               String word = tkn.substring(0,i);
               String words = tkn.substring(i+1);

               if (word.equals("id")) m_id = words;
               else if (word.equals("friendlyname") || word.equals("fname")) m_fname = ("-".equals(words) ? null : Util.dec(words));
               else if (word.equals("iname")) m_iname = ("-".equals(words) ? null : Util.dec(words));
               else if (word.equals("group")) m_group = ("-".equals(words) ? null : Util.dec(words));
               else if (word.equals("ip")) m_ip = ("-".equals(words) ? null : words);
               else if (word.equals("macaddress")) m_macaddress = ("-".equals(words) ? null : words);
               else if (word.equals("localip")) m_localip = ("-".equals(words) ? null : words);
               else if (word.equals("webport")) m_webport = ("-".equals(words) ? null : words);
               else if (word.equals("location")) m_location = ("-".equals(words) ? null : Util.dec(words));
               else if (word.equals("status")) m_nStatus = Integer.parseInt(words);
               else if (word.equals("rtaid")) m_agentId = ("-".equals(words) ? null : words);
               else if (word.equals("lastth")) m_sLastTaskHash = ("-".equals(words) ? null : words);
               else if (word.equals("instanceid")) m_instanceId = ("-".equals(words) ? null : words);
               else if (word.equals("waitfor")) m_nWaitFor = Integer.parseInt(words);
               else if (word.equals("txwin")) m_nTXWindow = Integer.parseInt(words);
               else if (word.equals("rxwin")) m_nRXWindow = Integer.parseInt(words);
               else if (word.equals("mtu")) m_nMTU = Integer.parseInt(words);
               else if (word.equals("negotiatemtu")) m_bNegotiateMTU = "y".equals(words);
               else if (word.equals("resetworkorder")) m_bResetWorkOrder = "y".equals(words);
               else if (word.equals("satellitetriggersqlpending")) m_bSatelliteTriggerSQLPending = "y".equals(words);
               else if (word.equals("bsatellitepassword")) m_bSatellitePassword = "y".equals(words);
               else if (word.equals("satellitepassword")) m_sSatellitePassword = ("-".equals(words) ? null : words);
               else if (word.equals("targetmcs")) m_sTargetMcs = ("-".equals(words) ? null : words);
               else if (word.equals("targetmcsra")) m_sTargetMcsRA = ("-".equals(words) ? null : words);
               else if (word.equals("resetdevice")) m_bResetDevice = "y".equals(words);
               else if (word.equals("resetdevicesync")) m_bResetDeviceSync = "y".equals(words);
               else if (word.equals("agents")) m_bAgentsAssigned = "y".equals(words) || "yes".equals(words);
               else if (word.equals("testdelay")) m_nTestDelay = Integer.parseInt(words);
               else if (word.equals("maxtestdelay")) m_nMaxTestDelay = Integer.parseInt(words);
               else if (word.equals("netmonitor")) m_bNetMonitor = "y".equals(words);
               else if (word.equals("webconfig")) m_bWebConfig = "y".equals(words);
               else if (word.equals("nqc")) m_bNQC = "y".equals(words);
               else if (word.equals("curfirmware")) m_nCurrentFirmware = Integer.parseInt(words);
               else if (word.equals("tgtfirmware")) m_nTargetFirmware = Integer.parseInt(words);
               else if (word.equals("lastconnect")) m_lLastConnect = Long.parseLong(words);
               else if (word.equals("uptime")) m_lUptime = Long.parseLong(words);
               else if (word.equals("hbsscfg")) m_hbssConfig = ("-".equals(words) ? null : Util.dec(words));
               else if (word.equals("server")) m_ServerLevel = "y".equals(words) ? 2 : ("a".equals(words) ? 1 : 0);

               // Any plugins
               for(int i2=0;i2<plugins.length;i2++)
                  if (plugins[i2]!=null && word.startsWith(plugins[i2].getName()+"."))
                     h.put(word,words);
            }
         }

         // Replaces the whole table, so plugin options no longer in the file are dropped; a parse
         // error before this point leaves the old table in place.
         m_serverOptions=h;
      }
      catch(Exception e)
      {  Boot.appLog("ACT.load cannot update ACT from line: "+(line==null?"blank":"["+line.length()+" chars]")+" e:"+e.getMessage(), 2005, 10);
         return false;
      }

      // The "id" key can replace m_id, so a file with no usable id still fails here.
      if(m_id==null) return false;
      return true;
   }

   /** Clears the task repeat count list */
   public void clearTaskList()
   {
      // Replaces rather than empties the map, so a map obtained earlier from getTaskIdToCntsHM()
      // keeps its old entries.
      m_taskidtocnthm = new HashMap();
   }

   /**
     * Convert the string into a hash map with repeat counts on a per-task basis.
     *
     * @param taskList list of tasks with repeat counts
     * @param saveMode 0 do nothing, 1 = save act config, 2 = set satellite trigger sql pending, 3 = both of these
     * @return true if updated ok
     */
   public boolean updateTaskList(String taskList, int saveMode)
   {
      // Nothing to set and the last task hash is not the initial one
      if (taskList==null && !"0".equals(getLastTaskHash()))
         return false;

      // we rebuild the map successfully or not
      clearTaskList();
      StringBuffer sb = new StringBuffer();
      if (taskList!=null) {
         // format is hash:repeatcnt,hash:repeatcnt,...
         StringTokenizer st = new StringTokenizer(taskList, ",");
         // Each item is hash:count, e.g. "ab:2,cd:5" gives {ab=2, cd=5}. Items without ':' are
         // skipped, a repeated hash keeps its last count, and counts are stored as strings.
         int c = st.countTokens();
         String hash = null;
         String number = null;
         int i2 = -1;
         for (int i = 0; i < c; i++) {
            String itm = st.nextToken();
            i2 = (itm==null?-1:itm.indexOf(":"));
            if (i2 > -1) {
               hash = itm.substring(0, i2);
               number = itm.substring(i2 + 1);
               if (hash!=null && number!=null) {
                  m_taskidtocnthm.put(hash, number);
                  sb.append(" h=" + hash + " n=" + number);
               }
            }
         }
      }
      // Logged only when at least one pair was stored.
      if (sb.length()>0) {
         Boot.appLog("ACT.updateTaskList id=" + m_id + " tasklist=" + ((taskList == null) ? "empty" : taskList) + ((sb.length() > 0) ? " set"+sb.toString() : "") + " lth=" + ((getLastTaskHash() == null) ? "empty" : getLastTaskHash()), 2006, 10);
      }
      // set the save flags
      processSave(saveMode);
      return true;
   }

   /** update save flags according to specified save mode */
   private void processSave(int saveMode) {
      // Only sets flags for a later save; modes other than 1, 2 and 3 (e.g. 0) change nothing.
      // Case 3 is last, so it needs no break.
      switch (saveMode) {
         case 1: m_bAccessCTConfigSave = true; break;    // save act config
         case 2: m_bSatelliteTriggerSQLPending = true; break; // satellite trigger sql only
         case 3: m_bAccessCTConfigSave = true; m_bSatelliteTriggerSQLPending = true; // both of these
      }
   }

  /**
    * Get id of this ACT
    */
   public String getId() { return m_id; }

   /** Return true if this ID indicates this is a VNQ client */
   public boolean isVNQ() { return (m_id==null?false:m_id.startsWith("VNQ")); }

  /**
    * Returns name of ACT
    */
   public String getName() { return m_fname; }

  /**
    * Set new name of ACT
    */
   public void setName(String v,int nSaveMode) { m_fname=v; processSave(nSaveMode); }

  /**
    * Get the last task hash
    */
   public String getLastTaskHash() { return m_sLastTaskHash; }

  /**
    * Set the last task hash
    */
   public void setLastTaskHash(String v,int nSaveMode) { m_sLastTaskHash=v; processSave(nSaveMode);}

  /**
    * Set name obtained from the ACT itself
    */
   public void setInternalName(String v) { if(v!=null) m_iname=v; }

  /**
    * True if the firmware mode is 3, 5 or 6, or NetQCheck is enabled
    */
   public boolean isServerCapable() {
      // The mode is the top byte: 0x05010203 gives 5. The default -1 gives 255, so an ACT that
      // never reported firmware is capable only with NetQCheck.
      int firmwareMode = (getCurrentFirmwareRelease() >> 24) & 0xff;
      if (firmwareMode != 3 && firmwareMode != 5 && firmwareMode != 6 && !getNetQCheck())
         return false;
      return true;
   }

  /**
    * Get internal name of ACT
    */
   public String getInternalName() { return m_iname; }

  /**
    * Set web port
    */
   public void setWebPort(String port,int mode) { m_webport=port; processSave(mode); }

  /**
    * Return the web port
    */
   public String getWebPort() { return m_webport; }

  /**
    * Get the last found mac address of the ACT, might be null if no ACT connected yet
    */
   public String getMacAddress() { return m_macaddress; }

  /**
    * Set the last found mac address of the ACT
    */
   public void setMacAddress(String b,int fileChangeTriggerType) { m_macaddress=b; processSave(fileChangeTriggerType); }

  /**
    * Get the last found local IP address of the ACT
    */
   public String getLocalIp() { return m_localip; }

  /**
    * Get the last found IP address of the ACT
    */
   public String getIP() { return m_ip; }

  /**
    * Set the last found local IP address of the ACT
    */
   public boolean setLocalIp(String b,int fileChangeTriggerType) {
      if (b == null)
         return false;
      // A null address is ignored and sets no save flags; the return value tells whether the
      // address changed.
      boolean changed = (m_localip == null ? b != null : !m_localip.equals(b));
      m_localip=b;
      processSave(fileChangeTriggerType);
      return changed;
   }

  /**
    * Set the last found IP address of the ACT
    */
   public boolean setIP(String ip,int fileChangeTriggerType) {
      // Unlike setLocalIp, null is accepted, and changing to or from null counts as a change.
      boolean changed = ( (m_ip == null) ? (ip != null) : (!m_ip.equals(ip)));
      m_ip=ip;
      processSave(fileChangeTriggerType);
      return changed;
   }

  /**
    * Get the group of this ACT, "Default" if none
    */
   public String getGroup() { return (m_group==null) ? "Default" : m_group; }

  /**
    * Set the group of this ACT
    */
   public void setGroup(String b,int fileChangeTriggerType) { m_group=b; processSave(fileChangeTriggerType); }

  /**
    * Get the firmware type (top byte of the current firmware release)
    */
   public int getFirmwareMaster() {
      // The shift keeps the sign, and the mask limits the result to 0..255; -1 gives 255.
      return (m_nCurrentFirmware >> 24) & 0xff;
   }

  /**
    * Set the Current firmware release
    */
   public void setCurrentFirmwareRelease(int b,int fileChangeTriggerType) { m_nCurrentFirmware=b; processSave(fileChangeTriggerType); }

  /**
    * Get the current firmware release
    */
   public int getCurrentFirmwareRelease() { return m_nCurrentFirmware; }

  /** Return the firmware release as string */
   public String getCurrentFirmwareReleaseAsString() {return (getCurrentFirmwareRelease()>0?ACTs.firmwareIntToString(getCurrentFirmwareRelease()):"-"); }

  /**
    * Set the target firmware release
    */
   public void setTargetFirmwareRelease(int b,int fileChangeTriggerType) { m_nTargetFirmware=b; processSave(fileChangeTriggerType); }

  /**
    * Get the target firmware release
    */
   public int getTargetFirmwareRelease() { return m_nTargetFirmware; }

  /**
    * Returns the status of the ACT defined with the STATUS_XXXX values
    */
   public int getACTStatus() { return m_nStatus; }

  /**
    * Set the status of the ACT defined with the STATUS_XXXX values
    */
   public void setACTStatus(int b,int fileChangeTriggerType) { m_nStatus=b; processSave(fileChangeTriggerType); }

   public boolean getNetQCheck() { return m_bNQC; }

   public void setNetQCheck(boolean b,int fileChangeTriggerType) { m_bNQC=b; processSave(fileChangeTriggerType); }

   /** Is the Satellite password in place ? */
   public boolean isSatellitePasswordBoolean() { return m_bSatellitePassword; }

   /** Set the Satellite password boolean */
   public void setSatellitePasswordBoolean(boolean b,int fileChangeTriggerType) { m_bSatellitePassword = b; processSave(fileChangeTriggerType);}

   /** Get the Satellite password */
   public String getSatellitePassword() { return m_sSatellitePassword; }
  /**
    * Get target MCS
    */
   public String getTargetMcs() { return m_sTargetMcs; }

  /**
    * Set target MCS
    */
   public void setTargetMcs(String mcs,int fileChangeTriggerType) { m_sTargetMcs=mcs; processSave(fileChangeTriggerType);  }

    /**
    * Set satellite password
    */
   public void setSatellitePassword (String sp) { m_sSatellitePassword=sp; }

  /**
    * Set the Reset Work Order flag for this ACT
    */
   public void setResetWorkorder(boolean b,int fileChangeTriggerType) { m_bResetWorkOrder=b; processSave(fileChangeTriggerType); }

  /**
    * Set the Reset Device Sync flag for this ACT
    */
   public void setResetDeviceSync(boolean b,int fileChangeTriggerType) { m_bResetDeviceSync=b; processSave(fileChangeTriggerType); }

  /**
    * Set the Reset Device flag for this ACT
    */
   public void setResetDevice(boolean b,int fileChangeTriggerType) { m_bResetDevice=b; processSave(fileChangeTriggerType);}

  /**
    * Set the flag defining that agents have been assigned
    */
   public void setAgentsAssigned(boolean b,int fileChangeTriggerType) {
      m_bAgentsAssigned = b;
      processSave(fileChangeTriggerType);
   }

  /**
    * Get the text representation of the Agent id associated with this
    */
   public String getAgentIdAsString() {
     Agents as = Boot.getAgents(false);
     Agent a = null;
     // A failed lookup, including a null agent id, is reported as not assigned.
     try { a = as.getAgent(getAgentId()); } catch(Exception e) { }
     return (a==null) ? "[Not assigned]" : a.getFriendlyName();
   }

  /**
    * Get the agent id associated with this
    */
   public String getAgentId() { return m_agentId; }

  /**
    * Set the agent id associated with this
    */
   public void setAgentId(String b,int fileChangeTriggerType) { m_agentId=b; processSave(fileChangeTriggerType); }

  /**
    * Get the instance id for the Agent.
    */
   public String getInstanceId() { return m_instanceId; }

  /**
    * Set the instance id for the Agent
    */
   public void setInstanceId(String b,int fileChangeTriggerType) { m_instanceId=b; processSave(fileChangeTriggerType); }

  /**
    * Get default MTU for the network
    */
   public int getMTU() { return m_nMTU; }

  /**
    * Set default MTU for the network
    */
   public void setMTU(int v) { m_nMTU=v; }

  /**
    * Set if this ACT's config has been changed and needs saving
    */
   public void setAccessCTConfigSave(boolean v) { m_bAccessCTConfigSave=v; }

  /**
    * Get if this ACT's config has been changed and needs saving
    */
   public boolean getAccessCTConfigSave() { return m_bAccessCTConfigSave; }

  /**
   * Return flag showing if a satellite trigger sql is pending
   */
  public boolean getSatelliteTriggerSqlPending() { return m_bSatelliteTriggerSQLPending; }

  /**
   *  Set or clear the satellite trigger sql pending flag
   */
  public void setSatelliteTriggerSqlPending(boolean b,int fileChangeTriggerType) { m_bSatelliteTriggerSQLPending = b;processSave(fileChangeTriggerType); }

  /**
    * Return if will try renegotiate MTU
    */
   public boolean isNegotiateMTU() { return m_bNegotiateMTU; }

  /**
    * Set if will try renegotiate MTU
    */
   public void setNegotiateMTU(boolean v) { m_bNegotiateMTU=v; }

  /**
    * How many seconds between test repeats?
    */
   public int getTestDelay() { return m_nTestDelay; }

  /**
    * Set the delay
    */
   public void setTestDelay(int v) { m_nTestDelay=v; }

  /**
   * Maximum seconds between test repeats
   */
  public int getMaxTestDelay() { return m_nMaxTestDelay; }

  /**
   * Set the maximum delay
   */
  public void setMaxTestDelay(int v) { m_nMaxTestDelay=v; }

  /**
    * Should we reset the work order for this ACT
    */
   public boolean isResetWorkerOrder() { return m_bResetWorkOrder; }

  /**
    * Should we reset the device sync?
    */
   public boolean isResetDeviceSync() { return m_bResetDeviceSync; }

  /**
    * Should we reset the device?
    */
   public boolean isResetDevice() { return m_bResetDevice; }

  /**
    * Have we been assigned agents/users?
    */
   public boolean getAgentsAssigned() { return m_bAgentsAssigned; }

  /**
    * Should we do netmonitoring?
    */
   public boolean isMonitorNet() { return m_bNetMonitor; }

  /**
    * Is web config enabled?
    */
   public boolean isWebConfig() { return m_bWebConfig; }

  /**
    * Set whether monitorNet
    */
   public void setMonitorNet(boolean b) { m_bNetMonitor=b; }

  /**
    * Set whether web config is enabled
    */
   public void setWebConfig(boolean b,int fileChangeTriggerType) { m_bWebConfig=b; processSave(fileChangeTriggerType); }

  /**
    * Same as getWaitFor()
    */
   public int getWaitForAdjusted() {
      return getWaitFor();
   }

  /**
    * Get the maximum time we will reserve a licence for this ACT for, at least
    * the INI setting
    */
   public int getWaitFor() {
      // Never below the INI value: an INI value of 120 with m_nWaitFor 60 gives 120. toString()
      // stores the raw m_nWaitFor.
      return Math.max(INI.getACTWaitFor(),m_nWaitFor);
   }

  /**
    * Set the maximum time we will reserve a licence for this ACT for
    */
   public void setWaitFor(int v) {
      m_nWaitFor=v;
   }

  /**
    * Get default Window for the network
    */
   public int getRXWindow() { return m_nRXWindow; }

  /**
    * Set RX window
    */
   public void setRXWindow(int v) { m_nRXWindow=v; }

  /**
    * Get default Window for the network
    */
   public int getTXWindow() { return m_nTXWindow; }

  /**
    * Set TX window
    */
   public void setTXWindow(int v) { m_nTXWindow=v; }

  /**
    * The "Location" of the ACT is a text notation of where the ACT is.
    */
   public String getLocation() {
      return m_location;
   }

  /**
    * Location
    */
   public void setLocation(String v,int fileChangeTriggerType) {
      m_location=v;
      processSave(fileChangeTriggerType);
   }

  /**
   * Get HBSS config
   */
  public String getHBSSConfigName( ) { return m_hbssConfig; }

  /**
    * Set HBSS config
    */
   public void setHBSSConfigName( String v ) { m_hbssConfig=v; }

   /**
    * What level of server is this ACT running?
    */
   public int getServerLevel() {
      return m_ServerLevel;
   }

  /**
   * Returns the appropriate server level one of Disabled, Satellite or Server
   */
  public String getServerLevelAsString() {
    // The file stores 2 as "y" and 1 as "a"; any other level is written as "n" and reloads as 0.
    switch(m_ServerLevel) {
      case 1: return "Satellite";
      case 2: return "Server";
      default: return "Disabled";
    }
   }

  /**
    * Is speedserver enabled for this ACT?
    */
   public boolean isServerEnabled() {
      if (m_ServerLevel==2)
         return true;
      return false;
   }

  /**
   * Set server level: 1 = satellite, 2 = server
   */
  public void setServerLevel(int nServerLevel,int fileChangeTriggerType) {
     m_ServerLevel = nServerLevel;
     processSave(fileChangeTriggerType);
  }

  /**
    * Get the server option of the given name
    */
   public String getServerOption(String name) {
      return (m_serverOptions==null) ? null : (String)m_serverOptions.get(name);
   }

  /**
    * Return a hashtable of all serverOptions, optionally with the plugin
    * defaults and the licenses
    */
   public Hashtable getServerOptions(boolean bFull,
           boolean bLicense) {
      if (!bFull)
         return m_serverOptions;

      // Build a full list of this act's options, with the plugins (and license)
      Hashtable h = new Hashtable();
      IPlugin plugins[] = null;
      // If the plugins cannot be fetched, the result holds only the stored options.
      try { plugins = Boot.getPlugins().getPlugins(); } catch(Exception e2) {  }
      for (int i=0; plugins!=null && i<plugins.length; i++) {
         Object m[][] = plugins[i].getMSSOptions();
         String pl = plugins[i].getName();
         // Row 0 of the plugin's array holds option names and row 1 the defaults; entries with a
         // null name or value are skipped.
         for (int i2=0; m!=null && i2<m[0].length; i2++) {
            if (m[0][i2]==null || m[1][i2] == null )
               continue;

            String s = (String) m[0][i2];
            // Names are qualified as <plugin>.<name>, the same form load() keeps.
            if (!s.startsWith(pl + ".")) {
               s = pl + "." + s;
            }
            h.put(s, m[1][i2].toString());
         }
      }

      // Use stored options to override any defaults
      Enumeration e = m_serverOptions.keys();
      while (e.hasMoreElements()) {
         String s = (String)e.nextElement();
         h.put(s, (String) m_serverOptions.get(s));
      }

      // Add on licenses
      if (bLicense) {
         // Without a license handler, or in trial mode, the value is "trial".
         h.put("license=", (!Boot.isTrial() && Boot.getLH()!=null?Boot.getLH().getRawLicense():"trial"));
         h.put("license2=", (!Boot.isTrial2() && Boot.getLH2() != null?Boot.getLH2().getRawLicense():"trial"));
      }
      return h;
   }
  /**
    * Set a server option
    */
   public void setServerOption(String name,String options) { m_serverOptions.put(name,options); }

  /**
    * Return uptime or last acquired uptime
    */
   public long getUptime() { return m_lUptime; }

  /**
    * Set the uptime for this ACT
    */
   public void setUptime(long u) { if(u>0) m_lUptime=u; }

  /**
    * Return time ACT last connected to us
    */
   public long getLastConnect() { return m_lLastConnect; }

  /**
    * Update the lastconnect time stamp for ACT
    */
   public void setLastConnect(long l) {
      m_lLastConnect=l;
   }

  /**
    * Update lastconnect time
    */
   public void connected(long l) {
      m_lLastConnect=l;
   }

  /**
    * Tests if we have a valid NQC license for the ACT if we are using NetQCheck
    */
   public boolean haveServerLicense() {
      // A licence is checked only when NetQCheck is on.
      if(m_bNQC) return Boot.getNetQCheckLicenses().isIDPermitted(true,m_id);
      else return true;
   }

   /**
    * Save the object passed in to the task hashmap file, or delete the file
    * if numlines is 0
    */
   private void saveHashIdCntMap(Serializable ojb, int numlines) {
      FileOutputStream fos = null;
      try {
         // Zero removes the file instead of writing an empty map.
         if (numlines == 0) {
            if (getFileIdCntHm().exists()) {
               Boot.appLog("ACT.savehashmap " + m_id + " delete as empty");
               getFileIdCntHm().delete();
            }
         } else {
            fos = new FileOutputStream(getFileIdCntHm());
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(ojb);
            oos.close();
            fos.close();
         }

      } catch (IOException ioe) {
         Boot.appLog("ACT.saveHashIdCntMap e:" + ioe.getMessage(),2007,10);
      } finally {
         try { fos.close(); } catch (Exception e) {}
      }
   }



  /**
    * Should return something like id=blahblahblah,status=1,group=N,
    *   localip=0.0.0.0,webport=80,waitfor=1200 etc...
    */
   @Override
   public String toString() {
      // Must stay in the key=value form load() parses. Null strings are written as "-", and plugin
      // options are appended last as their full names.
      return "id="+m_id+","+
             "fname="+((m_fname==null)?"-":Util.enc(m_fname))+","+
             "group="+((m_group==null)?"-":Util.enc(m_group))+","+
             "ip="+((m_ip==null)?"-":m_ip)+","+
             "macaddress="+((m_macaddress==null)?"-":m_macaddress)+","+
             "localip="+((m_localip==null)?"-":m_localip)+","+
             "webport="+((m_webport==null)?"-":m_webport)+","+
             "status="+m_nStatus+","+
             "rtaid="+((m_agentId==null)?"-":m_agentId)+","+
             "lastth="+((m_sLastTaskHash==null)?"-":m_sLastTaskHash)+","+
             "instanceid="+((m_instanceId==null)?"-":m_instanceId)+","+
             "location="+((m_location==null)?"-":Util.enc(m_location))+","+
             "waitfor="+m_nWaitFor+","+
             "txwin="+m_nTXWindow+","+
             "rxwin="+m_nRXWindow+","+
             "mtu="+m_nMTU+","+
             "negotiatemtu="+(m_bNegotiateMTU?"y":"n")+","+
             "satellitetriggersqlpending=" + (m_bSatelliteTriggerSQLPending ? "y" : "n") + "," +
             // test if satellite password applied with simple bool
             "bsatellitepassword=" + (m_bSatellitePassword ? "y" : "n") + "," +
             "satellitepassword=" + ((m_sSatellitePassword == null) ? "-" : m_sSatellitePassword) + "," +
             "targetmcs=" + ((m_sTargetMcs == null) ? "-" : m_sTargetMcs) + "," +
             "targetmcsra=" + ((m_sTargetMcsRA == null) ? "-" : m_sTargetMcsRA) + "," +

             "resetworkorder="+(m_bResetWorkOrder?"y":"n")+","+
             "resetdevice="+(m_bResetDevice?"y":"n")+","+
             "resetdevicesync="+(m_bResetDeviceSync?"y":"n")+","+
             "agents="+(m_bAgentsAssigned?"y":"n")+","+

             "testdelay="+m_nTestDelay+","+
             "maxtestdelay="+m_nMaxTestDelay+","+
             "netmonitor="+(m_bNetMonitor?"y":"n")+","+
             "webconfig="+(m_bWebConfig?"y":"n")+","+
             "nqc="+(m_bNQC?"y":"n")+","+
             "curfirmware="+m_nCurrentFirmware+","+
             "tgtfirmware="+m_nTargetFirmware+","+
             "lastconnect="+m_lLastConnect+","+
             "uptime="+m_lUptime+","+
             "iname="+((m_iname==null)?"-":Util.enc(m_iname))+","+
             "hbsscfg="+((m_hbssConfig==null)?"-":Util.enc(m_hbssConfig))+","+
             "server="+((m_ServerLevel==2)?"y":((m_ServerLevel==1)?"a":"n"))+","+
             Util.hashTableToString(m_serverOptions , ",","=");
   }

   /**
    * Read back a new config and overwrite the original
    */
   @Override
   public boolean updateConfig() {
      return load();
   }

   /**
    *  Save the task hashmap, post the update to the shared config and write
    *  the file if the post returned no result.
    */
   @Override
   protected String doSave()
   {
      try
      {
         // The task map is written first and its file is deleted when the map is empty.
         saveHashIdCntMap(m_taskidtocnthm, m_taskidtocnthm.size());

         String data=toString();
         String result=Boot.getSharedConfig().postUpdate(getFile(),data,FileChangeSpec.TYPE_ASCII);
         // The file is written locally only when the post returns null; any other result is passed
         // back to the caller.
         if(result==null) writeFile(data);
         return result;
      }
      catch(Exception e)
      {
         Boot.appLog("ACT.doSave exception:"+e.getMessage(),2009,10);
         // Exceptions are reported as a string starting with "error:".
         return "error:"+e;
      }
   }

  /**
    * Write this ACT back to its file
    */
   protected void writeFile(String data) throws IOException {
      FileWriter fw = null;
      try {
         // Creates ACTS_DIR if needed. A null argument writes toString().
         getFile().getParentFile().mkdirs();
         fw=new FileWriter(getFile());
         fw.write((data == null) ? toString() : data );
      } finally {
         // The catch also covers fw being null when the FileWriter could not be opened.
         try { fw.close(); } catch(Exception e) {  }
      }
   }

   /**
    * Crude estimate of the length of this act in characters.
    * Fixed values of characters are added for ints.
    */
   public int sizeOfAct() {
     // The fixed additions stand for the int, long and boolean fields; the result is an estimate,
     // not the length of toString().
     int asiz = 0;
     asiz += (m_id==null?0:m_id.length())+(m_iname==null?0:m_iname.length())+(m_fname==null?0:m_fname.length());
     asiz += 4;
     asiz += (m_agentId==null?0:m_agentId.length())+(m_instanceId==null?0:m_instanceId.length());
     asiz += 8*2;
     asiz += 1;
     asiz += 8*1;
     asiz += 1*2;
     asiz += (m_macaddress==null?0:m_macaddress.length())+(m_ip==null?0:m_ip.length())+(m_localip==null?0:m_localip.length())+(m_webport==null?0:m_webport.length());
     asiz += 8*2;
     asiz += 1;
     asiz += 8*1;
     asiz += (m_group==null?0:m_group.length())+(m_hbssConfig==null?0:m_hbssConfig.length());
     asiz += 4;
     //ints
     asiz += 1*6;
     // strings
     asiz += (m_sSatellitePassword==null?0:m_sSatellitePassword.length())+(m_sTargetMcs==null?0:m_sTargetMcs.length())+(m_sTargetMcsRA==null?0:m_sTargetMcsRA.length());
     asiz += (m_location == null ? 0 : m_location.length()) + (m_sLastTaskHash == null ? 0 : m_sLastTaskHash.length());

     String serverOptions=Util.hashTableToString(m_serverOptions,",","=");
     asiz += (serverOptions==null?0:serverOptions.length());
     //  task id to repeat count map
     if ((m_taskidtocnthm != null)) {
         String hash, rcnt;
         Set taskidcnthmk = m_taskidtocnthm.keySet();
         Iterator it = taskidcnthmk.iterator();
         while (it.hasNext()) {
           hash = (String) it.next();
           rcnt = (String)m_taskidtocnthm.get(hash);
           // Counts are cast to String, so the map must hold String values.
           asiz += hash.length() + rcnt.length();
         }
     }
     return asiz;
   }
  // used by fromOldFormatString

  private ACT() { m_serverOptions = new Hashtable(); }

  /**
    * Return ACT object based on string representation
    */
   public static ACT fromOldFormatString(String line) {
      String w, w2;
      ACT a = null;

      try {
         // Get plugins
         IPlugin plugins[] = Boot.getPlugins().getPlugins();
         // Only m_serverOptions is set, so any field missing from the line keeps its Java default
         // (status 0, firmware 0, null task map), and the object is not registered through init().
         a = new ACT();
         StringTokenizer st = new StringTokenizer(line,",");

         while(st.hasMoreTokens()) {

            String tkn = st.nextToken();
            int i = tkn.indexOf('=');
            if (i>0) {

               w = tkn.substring(0,i);
               w2 = tkn.substring(i+1);
               // Reads a smaller key set than load(); location, lastth and the satellite, reset
               // and agent keys are ignored.
               if (w.equals("id")) { a.m_id = w2; }
               else if (w.equals("friendlyname") || w.equals("fname")) { a.m_fname = ("-".equals(w2) ? null : Util.dec(w2));}
               else if (w.equals("iname")) { a.m_iname = ("-".equals(w2) ? null : Util.dec(w2));}
               else if (w.equals("group")) { a.m_group = ("-".equals(w2) ? null : Util.dec(w2)); }
               else if (w.equals("ip")) { a.m_ip = ("-".equals(w2) ? null : w2);  }
               else if (w.equals("macaddress")) { a.m_macaddress = ("-".equals(w2) ? null : w2); }
               else if (w.equals("localip")) { a.m_localip = ("-".equals(w2) ? null : w2); }
               else if (w.equals("webport")) { a.m_webport = ("-".equals(w2) ? null : w2); }
               else if (w.equals("status")) { a.m_nStatus = Integer.parseInt(w2); }
               else if (w.equals("rtaid")) { a.m_agentId = ("-".equals(w2) ? null : w2); }
               else if (w.equals("instanceid")) { a.m_instanceId = ("-".equals(w2) ? null : w2); }
               else if (w.equals("waitfor")) { a.m_nWaitFor = Integer.parseInt(w2); }
               else if (w.equals("txwin")) { a.m_nTXWindow = Integer.parseInt(w2); }
               else if (w.equals("rxwin")) { a.m_nRXWindow = Integer.parseInt(w2); }
               else if (w.equals("mtu")) { a.m_nMTU = Integer.parseInt(w2); }
               else if (w.equals("negotiatemtu")) { a.m_bNegotiateMTU = "y".equals(w2); }
               else if (w.equals("testdelay")) { a.m_nTestDelay = Integer.parseInt(w2); }
               else if (w.equals("maxtestdelay")) { a.m_nMaxTestDelay = Integer.parseInt(w2); }
               else if (w.equals("netmonitor")) { a.m_bNetMonitor = "y".equals(w2); }
               else if (w.equals("webconfig")) { a.m_bWebConfig = "y".equals(w2); }
               else if (w.equals("nqc")) { a.m_bNQC = "y".equals(w2); }
               else if (w.equals("curfirmware")) { a.m_nCurrentFirmware = Integer.parseInt(w2); }
               else if (w.equals("tgtfirmware")) { a.m_nTargetFirmware = Integer.parseInt(w2); }
               else if (w.equals("lastconnect")) { a.m_lLastConnect = Long.parseLong(w2); }
               else if (w.equals("uptime")) { a.m_lUptime = Long.parseLong(w2); }
               else if (w.equals("hbsscfg")) { a.m_hbssConfig = ("-".equals(w2) ? null : Util.dec(w2)); }
               else if (w.equals("server")) { a.m_ServerLevel = "y".equals(w2) ? 2 : ("a".equals(w2) ? 1 : 0); }

               // Any plugins
               for (int i2 = 0; i2 < plugins.length; i2++) {
                  if ( (plugins[i2] != null) && w.startsWith(plugins[i2].getName() + "."))
                     a.m_serverOptions.put(w, w2);
               }
            }
         }

      } catch (Exception e) {
         Boot.appLog("ACL.fromOldFormatString cannot create ACT from line " + (line == null ? "blank" : "[" + line.length() + " chars]") + " e:" + e.getMessage(), 2010, 10);
         a = null;
      }

     // An ACT whose line has no id is returned as null, just as on a parse error.
     return (a==null ? null : (a.m_id==null?null:a));
   }

}
