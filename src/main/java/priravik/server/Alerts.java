package priravik.server;

import com.pelvetro.io.IO;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The alert definitions (alerts.db, one Alert per line) and their triggers: each new test result
 * is checked against the test alerts, and an agent instance that stops reporting raises the
 * timeout alerts once, until it reports again. Alerting needs the alerting licence.
 */
public class Alerts extends ISharedConfig
{
  private static final File ALERTS_FILE = new File(Boot.storageDir(), "alerts.db");

  private Hashtable m_alerts = new Hashtable();
  private Hashtable m_timedOut = new Hashtable(); // instance id -> last connect time
  private boolean m_bKilled = false;

  public Alerts()
  {
    load();
  }

  protected String getFileName()
  {
    return ALERTS_FILE.toString();
  }

  public void init()
  {
    Boot.getSharedConfig().addHook(ALERTS_FILE, this, FileChangeSpec.TYPE_ASCII);
  }

  public boolean updateConfig()
  {
    load();
    return true;
  }

  private void load()
  {
    Hashtable h = new Hashtable();
    String lines[] = IO.readFileLines(ALERTS_FILE.toString());
    for (int i = 0; lines != null && i < lines.length; i++)
    {
      Alert a = lines[i].trim().length() == 0 ? null : Alert.fromString(lines[i]);
      if (a != null)
        h.put(a.getAlertId(), a);
    }
    m_alerts = h;
  }

  protected String doSave()
  {
    StringBuffer sb = new StringBuffer();
    for (Enumeration e = m_alerts.elements(); e.hasMoreElements();)
      sb.append(e.nextElement().toString()).append("\r\n");
    FileWriter fw = null;
    try
    {
      String content = sb.toString();
      String sError = Boot.getSharedConfig().postUpdate(ALERTS_FILE, content, FileChangeSpec.TYPE_ASCII);
      if (sError == null)
      {
        fw = new FileWriter(ALERTS_FILE);
        fw.write(content);
      }
      return sError;
    }
    catch (Exception e)
    {
      Boot.appLog("Alerts.doSave exception:" + e.getMessage());
      return "error:" + e;
    }
    finally
    {
      try { fw.close(); } catch (Exception e) {}
    }
  }

  /** The alert definitions (admin page). */
  public Alert[] getAlerts()
  {
    return (Alert[]) Util.renderVector(new Vector(m_alerts.values()), Alert.class);
  }

  /** Adds an alert, or replaces the one with its id (admin page; then save). */
  public void addAlert(Alert a)
  {
    m_alerts.put(a.getAlertId(), a);
  }

  /** Removes an alert (admin page; then save). */
  public void deleteAlert(String alertId)
  {
    m_alerts.remove(alertId);
  }

  /** Stops all further alerts (server shutdown). */
  public void kill()
  {
    m_bKilled = true;
  }

  /** Checks a newly saved test result against every test alert. */
  public void trigger(AgentInstance instance, Database database, MasterFileRecord record, PluginTest test)
  {
    if (m_bKilled || !Boot.isLicenseAlerting())
      return;
    MasterFile mf = database == null ? null : database.getMasterFile();
    for (Enumeration e = m_alerts.elements(); e.hasMoreElements();)
    {
      Alert a = (Alert) e.nextElement();
      if (a.isTriggered(mf, record, test))
        fire(a, instance, record, test);
    }
  }

  /** Raises the timeout alerts for an instance that stopped reporting, once until it reports again. */
  public void addTimedOutAgentInstance(String instanceId, long lLastConnect)
  {
    if (m_timedOut.put(instanceId, Long.valueOf(lLastConnect)) != null || m_bKilled || !Boot.isLicenseAlerting())
      return;
    AgentInstance instance = Boot.getAgentInstances().getInstance(instanceId);
    for (Enumeration e = m_alerts.elements(); e.hasMoreElements();)
    {
      Alert a = (Alert) e.nextElement();
      if (a.isTimeoutAlert())
        fire(a, instance, null, null);
    }
  }

  /** Clears the timeout state of an instance that reported again or logged out. */
  public void removeTimedOutAgentInstance(String instanceId)
  {
    m_timedOut.remove(instanceId);
  }

  private void fire(Alert a, AgentInstance instance, MasterFileRecord r, PluginTest t)
  {
    IO.append(new File(Boot.alertLogDir(), "alerts.log.txt").toString(), new Date().toGMTString() + " - " + a.getName()
      + (instance == null ? "" : " instance=" + instance.getInstanceId()) + (r == null ? "" : " recordid=" + r.lRecordId));
    a.send(instance, r, t);
  }
}
