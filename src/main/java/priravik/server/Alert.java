package priravik.server;

/**
 * One alert definition, stored as one line of alerts.db: comma-separated key=value pairs.
 * type "test" checks each new test result: the value of field (a $field$ name as in the e-mail
 * templates, e.g. "speed.dspeed" or "isp", formatted as shown in reports) is compared with value
 * by op (lt, le, gt, ge, eq, ne; numbers when both sides are numbers, otherwise only eq/ne as
 * text). type "timeout" fires when an agent instance stops reporting. When it fires, an e-mail
 * goes to the email addresses (template emailtemplate) and/or an SNMP trap to the snmp hosts
 * ("a;b", template snmptemplate, enterprise OID, generic and specific trap numbers).
 */
public class Alert
{
  private String m_id;
  private String m_name;
  private String m_type;
  private String m_field;
  private String m_op;
  private String m_value;
  private String m_email;
  private String m_emailTemplate;
  private String m_snmp;
  private String m_snmpTemplate;
  private String m_enterprise;
  private int m_nGeneric;
  private int m_nSpecific;

  /** @return the alert read from a line written by toString, or null if invalid */
  public static Alert fromString(String s)
  {
    try
    {
      KeyValueLine kv = new KeyValueLine(s, ",");
      Alert a = new Alert();
      a.m_id = kv.get("id");
      a.m_name = Util.dec(kv.get("name"));
      a.m_type = kv.get("type", "test");
      a.m_field = kv.get("field");
      a.m_op = kv.get("op");
      a.m_value = Util.dec(kv.get("value"));
      a.m_email = kv.get("email");
      a.m_emailTemplate = kv.get("emailtemplate", "default");
      a.m_snmp = kv.get("snmp");
      a.m_snmpTemplate = kv.get("snmptemplate", "default");
      a.m_enterprise = kv.get("enterprise", "1.3.6.1.4.1.1130");
      a.m_nGeneric = (int) kv.get("generic", 6L);
      a.m_nSpecific = (int) kv.get("specific", 1L);
      return a.m_id == null || a.m_name == null ? null : a;
    }
    catch (Exception e)
    {
      Boot.appLog("Alert.fromString exception:" + e.getMessage() + " from " + s);
    }
    return null;
  }

  public String getAlertId()
  {
    return m_id;
  }

  public String getName()
  {
    return m_name;
  }

  public boolean isTimeoutAlert()
  {
    return "timeout".equals(m_type);
  }

  /** @return true if this test alert's rule holds for the test */
  public boolean isTriggered(MasterFile mf, MasterFileRecord r, PluginTest t)
  {
    if (!"test".equals(m_type) || m_field == null || m_value == null)
      return false;
    // A plugin field applies only to tests of that plugin
    int nDot = m_field.indexOf('.');
    IPlugin p = t.getPlugin();
    if (nDot > 0 && (p == null || !p.getName().equalsIgnoreCase(m_field.substring(0, nDot))))
      return false;
    String tag = "$" + m_field + "$";
    String v = FieldExpression.evaluate(tag, mf, r, t, '$', true, null);
    if (v == null || v.equals(tag))
      return false;
    v = v.trim();
    double d1, d2;
    try
    {
      d1 = Double.parseDouble(v);
      d2 = Double.parseDouble(m_value.trim());
    }
    catch (Exception e)
    {
      return "eq".equals(m_op) ? v.equalsIgnoreCase(m_value) : "ne".equals(m_op) && !v.equalsIgnoreCase(m_value);
    }
    return "lt".equals(m_op) ? d1 < d2 : "le".equals(m_op) ? d1 <= d2 : "gt".equals(m_op) ? d1 > d2
      : "ge".equals(m_op) ? d1 >= d2 : "eq".equals(m_op) ? d1 == d2 : "ne".equals(m_op) && d1 != d2;
  }

  /** Sends this alert's e-mail and/or SNMP trap; instance, r and t may be null. */
  public void send(AgentInstance instance, MasterFileRecord r, PluginTest t)
  {
    if (m_email != null && m_email.length() > 0)
      Email.sendEmail(m_email, m_name, Email.getTemplate(m_emailTemplate, this, instance, r, t));
    if (m_snmp != null && m_snmp.length() > 0)
      new SNMPTrap(m_snmp, m_enterprise, m_nGeneric, m_nSpecific, SNMPTrap.getTemplate(m_snmpTemplate, this, instance, r, t));
  }

  public String toString()
  {
    return "id=" + m_id + ",name=" + Util.enc(m_name) + ",type=" + m_type + ",field=" + s(m_field) + ",op=" + s(m_op)
      + ",value=" + (m_value == null ? "" : Util.enc(m_value)) + ",email=" + s(m_email) + ",emailtemplate=" + m_emailTemplate
      + ",snmp=" + s(m_snmp) + ",snmptemplate=" + m_snmpTemplate + ",enterprise=" + m_enterprise
      + ",generic=" + m_nGeneric + ",specific=" + m_nSpecific + ",";
  }

  private static String s(String v)
  {
    return v == null ? "" : v;
  }
}
