package priravik.server;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.Properties;

/**
 * Server-wide settings, kept as key=value lines (java.util.Properties, as INI does) in
 * settings.db in the storage directory. Missing keys give the defaults below. Booleans are
 * stored "yes"/"no".
 */
public class GlobalSettings extends ISharedConfig {
  private static final File FILE=new File(Boot.storageDir(),"settings.db");

  private volatile Properties m_props=new Properties();

  public GlobalSettings() {
    load();
  }

  protected String getFileName() {
    return(FILE.toString());
  }

  /**
   * Hooks the file for changes. A satellite has no SharedConfig and skips this.
   */
  public void init() {
    if (Boot.getSharedConfig()!=null)
      Boot.getSharedConfig().addHook(FILE,this,FileChangeSpec.TYPE_ASCII);
  }

  private void load() {
    Properties props=new Properties();
    synchronized (SharedConfig.SETTINGS_LOCK) {
      if (FILE.exists()) {
        FileReader fr=null;
        try {
          fr=new FileReader(FILE);
          props.load(fr);
        }
        catch (Exception e) {
          Boot.appLog("GlobalSettings.load exception:"+e.getMessage());
        }
        finally {
          try {
            fr.close();
          }
          catch (Exception e) {
          }
        }
      }
    }
    m_props=props;
  }

  protected String doSave() {
    FileWriter fw=null;
    try {
      StringWriter sw=new StringWriter();
      m_props.store(sw,null);
      String sFileContents=sw.toString();
      SharedConfig sc=Boot.getSharedConfig();
      String sResult=(sc==null ? null : sc.postUpdate(FILE,sFileContents,FileChangeSpec.TYPE_ASCII));
      if (sResult==null) {
        fw=new FileWriter(FILE);
        fw.write(sFileContents);
      }
      return(sResult);
    }
    catch (Exception e) {
      Boot.appLog("GlobalSettings.doSave exception:"+e.getMessage());
      return("error:"+e);
    }
    finally {
      try {
        fw.close();
      }
      catch (Exception e) {
      }
    }
  }

  // ISharedConfig
  public boolean updateConfig() {
    load();
    return(true);
  }

  /**
   * The value stored under an INI key by servers that kept it here, or null.
   */
  public String getValueBackwardCompatibility(String key) {
    return(m_props.getProperty(key));
  }

  private String get(String key,String def) {
    String v=m_props.getProperty(key);
    return(v==null ? def : v);
  }

  private int get(String key,int def) {
    return(Util.parseInt(m_props.getProperty(key),def));
  }

  private long get(String key,long def) {
    return(Util.parseLong(m_props.getProperty(key),def));
  }

  private boolean get(String key,boolean def) {
    String v=m_props.getProperty(key);
    return(v==null ? def : "yes".equals(v));
  }

  /** A null value removes the key. */
  private void set(String key,String v) {
    if (v==null)
      m_props.remove(key);
    else
      m_props.setProperty(key,v);
  }

  private void set(String key,boolean b) {
    set(key,b ? "yes" : "no");
  }

  // Ticket limits: at most TestLimitNumber tests per TestLimitPeriod minutes; 0 = no limit.
  public int getTestLimitNumber() { return(get("TestLimitNumber",0)); }
  public void setTestLimitNumber(int n) { set("TestLimitNumber",""+n); }
  public int getTestLimitPeriod() { return(get("TestLimitPeriod",0)); }
  public void setTestLimitPeriod(int nMinutes) { set("TestLimitPeriod",""+nMinutes); }

  // Delays between tests in ms, for applet and RA tickets; MaximumDelay in seconds.
  public boolean isServerDelayEnabled() { return(get("ServerDelayEnabled",false)); }
  public void setServerDelayEnabled(boolean b) { set("ServerDelayEnabled",b); }
  public int getServerDelay() { return(get("ServerDelay",500)); }
  public void setServerDelay(int nMs) { set("ServerDelay",""+nMs); }
  public boolean isServerRADelayEnabled() { return(get("ServerRADelayEnabled",false)); }
  public void setServerRADelayEnabled(boolean b) { set("ServerRADelayEnabled",b); }
  public int getServerRADelay() { return(get("ServerRADelay",500)); }
  public void setServerRADelay(int nMs) { set("ServerRADelay",""+nMs); }
  public int getMaximumDelay() { return(get("MaximumDelay",300)); }
  public void setMaximumDelay(int nSecs) { set("MaximumDelay",""+nSecs); }

  /** Length of a status interval in ms, always above 0 (callers divide by it). */
  public long getStatusReportInterval() {
    long l=get("StatusReportInterval",3600000L);
    return(l>0 ? l : 3600000L);
  }

  /** Minutes between memory log entries, always above 0. */
  public int getMemoryLoggerInterval() {
    int n=get("MemoryLoggerInterval",60);
    return(n>0 ? n : 60);
  }

  /** Idle time in ms after which a session without its own setting ends. */
  public long getServerSessionIdleTime() { return(get("ServerSessionIdleTime",1800000L)); }

  /** Where "/" redirects to, or null. */
  public String getRootPageRedirect() { return(get("RootPageRedirect",(String)null)); }
  public void setRootPageRedirect(String s) { set("RootPageRedirect",s); }

  // '+'-separated domain lists.
  public String getCodebaseDomains() { return(get("CodebaseDomains","")); }
  public void setCodebaseDomains(String s) { set("CodebaseDomains",s); }
  public String getIForwardDomains() { return(get("IForwardDomains","")); }
  public void setIForwardDomains(String s) { set("IForwardDomains",s); }

  // Alert e-mail account; "" when unset.
  public String getAlertMailServer() { return(get("AlertMailServer","")); }
  public void setAlertMailServer(String s) { set("AlertMailServer",s); }
  public boolean isAlertMailServerSecure() { return(get("AlertMailServerSecure",false)); }
  public void setAlertMailServerSecure(boolean b) { set("AlertMailServerSecure",b); }
  public String getAlertMailUser() { return(get("AlertMailUser","")); }
  public void setAlertMailUser(String s) { set("AlertMailUser",s); }
  public String getAlertMailPassword() { return(get("AlertMailPassword","")); }
  public void setAlertMailPassword(String s) { set("AlertMailPassword",s); }
  public String getAlertMailFrom() { return(get("AlertMailFrom","")); }
  public void setAlertMailFrom(String s) { set("AlertMailFrom",s); }

  /** Database time zone: an offset in ms, or "LOCAL_SERVER_TIME". */
  public String getDBTimeZone() { return(get("DBTimeZone","LOCAL_SERVER_TIME")); }
  public void setDBTimeZone(String s) { set("DBTimeZone",s); }

  /** Database masks of the plugins the user enabled (-99 = all monitor plugins). */
  public int[] getEnabledPlugins() {
    String s=get("EnabledPlugins","");
    return(s.length()==0 ? new int[0] : Util.toIntArray(s,","));
  }

  public void setEnabledPlugins(int[] a) {
    StringBuffer sb=new StringBuffer();
    for (int i=0; a!=null && i<a.length; i++)
      sb.append(i==0 ? "" : ",").append(a[i]);
    set("EnabledPlugins",sb.toString());
  }

  /** First password of the admin user, used once when that user is created. */
  public String getAdminPassword() { return(get("AdminPassword",(String)null)); }
  public void setAdminPassword(String s) { set("AdminPassword",s); }

  // The in-process agent and its instance.
  public String getLocalAgentInstanceId() { return(get("LocalAgentInstanceId",(String)null)); }
  public void setLocalAgentInstanceId(String s) { set("LocalAgentInstanceId",s); }
  public String getLocalAgentRTAId() { return(get("LocalAgentRTAId",(String)null)); }
  public void setLocalAgentRTAId(String s) { set("LocalAgentRTAId",s); }

  /** Password sent to agents testing against a satellite; "-" (none) when unset. */
  public String getNOCRTAPass() { return(get("NOCRTAPass","-")); }

  /** Comma-separated ACT group names, or null. */
  public String getACTGroups() { return(get("ACTGroups",(String)null)); }

  /** True while the Cache-Control/Pragma headers still have to be moved into headersm.txt. */
  public boolean isPragmaAndCacheControl() { return(get("PragmaAndCacheControl",false)); }
  public void setPragmaAndCacheControl(boolean b) { set("PragmaAndCacheControl",b); }

  public boolean isCookieSetSecure() { return(get("CookieSetSecure",false)); }

  /** Server that test results are forwarded to, or null. */
  public String getDatabaseForwardServer() { return(get("DatabaseForwardServer",(String)null)); }

  // Days of results kept; -1 = keep all (MasterFile reads -1 in getDatabaseDays as 90).
  public int getDatabaseDays() { return(get("DatabaseDays",-1)); }
  public int getDatabaseDetailDays() { return(get("DatabaseDetailDays",-1)); }
  public int getDatabaseConsolidationDays() { return(get("DatabaseConsolidationDays",-1)); }
}
