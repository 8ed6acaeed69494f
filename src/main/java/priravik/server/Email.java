/*
 * Loads alert email templates as text, first from the server emails directory and then from each
 * installed plugin's emails subdirectory, and fills them with values from an alert, agent
 * instance, database record and test. Substitution runs in two passes: fixed upper-case variables
 * go through HTML.replaceTemplate, then FieldExpression.evaluate resolves $plugin.field$ tags when
 * a test is given. It also lists, writes and deletes templates, and sends mail using the global
 * alert mail settings. Every template read and delete first checks that the resolved file stays
 * inside its directory.
 */
package priravik.server;

import com.pelvetro.io.IO;
import com.pelvetro.util.MyVector;
import com.pelvetro.util.U;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;

// Sends emails (wrapper functionality around the SendEmail class)
//
public class Email
{

  // Return the content of an email template, or null if not found
  public static String getTemplate(String templateName)
  {
    File templateFile = new File(Boot.emailsDir(), templateName+".txt");
    // A name whose canonical path resolves outside the emails directory is treated exactly like a
    // missing file.
    byte b[] = isInside(Boot.emailsDir(), templateFile) ? IO.readFile(templateFile.toString()) : null;
    if (b==null) // not found, search all plugins installed
    {
      IPlugin plugins[] = Boot.getPlugins().getPlugins();
      // Plugins are tried in the order getPlugins returns them, and the first readable match wins.
      for (int i = 0; plugins!=null && i < plugins.length; i++)
      {
        File f = new File(plugins[i].getDirectory(), "emails");
        File pf = new File(f, templateName+".txt");
        b = isInside(f, pf) ? IO.readFile(pf.toString()) : null;
        if (b!=null)
          break;
      }
    }
    // The bytes are decoded with the platform default charset.
    return b==null ? null : new String(b);
  }

  // Whether the file lies within the given directory
  private static boolean isInside(File dir, File f)
  {
    try
    {
      // A null directory becomes an empty path, which canonicalises to the working directory.
      String base = new File(dir==null ? "" : dir.getPath()).getCanonicalPath();
      // The trailing separator stops a sibling sharing the prefix from passing, e.g.
      // /x/emails2/a.txt against base /x/emails/.
      if (!base.endsWith(File.separator))
        base += File.separator;
      return f.getCanonicalPath().startsWith(base);
    }
    catch (IOException e)
    {
      return false;
    }
  }

  // Return email template substituting all known variables
  public static String getTemplate(String templateName, Alert alert, AgentInstance a, MasterFileRecord r, PluginTest t)
  {
    // A missing template falls back to "default", and if that is also missing a bracketed message
    // naming the template is returned in its place.
    String s = getTemplate(templateName);
    if (s==null)
      s = getTemplate("default");
    if (s==null)
      return "[Email template '"+templateName+"' not found]";
    // When t is given, r must also be non-null, because r's indices are read whenever mf is set.
    MasterFile mf = t==null ? null : t.getSourceDatabase().getMasterFile();
    Agent agent = a==null ? null : Boot.getAgents(false).getAgent(a.getRTAId());
    String agentName = agent!=null ? (agent.getFriendlyName()+" / "+a.getFriendlyName()) : "[Test from applet]";
    // Zero means no connection time, and MINSSINCELASTCONNECT then shows "-".
    long lastContime = (a==null) ? 0 : a.getLastConnectionTime();

    String sid = mf==null ? null : mf.getSessionId(r.nSid);
    String testTo = mf==null ? null : mf.getTestTo(r.nTestTo);
    
    // Each name is replaced by the value at the same index, and alert must be non-null. Minutes
    // are whole: a last connection 150000 ms ago gives 150000/60000 = 2. RECORDID gives "123/4"
    // for server id 4 and "123" when the server id is 0.
    s = HTML.replaceTemplate(s, new String[]
      { "RTANAME", "ALERTNAME", "DATETIME", "MINSSINCELASTCONNECT", "SOURCEIP", "TESTTO", "SID", "RECORDID" }, new String[]
      { agentName, alert.getName(), t!=null ? new Date(t.getTime()).toLocaleString() : new Date().toLocaleString(), lastContime>0 ? ((System.currentTimeMillis()-a.getLastConnectionTime())/60000)+"" : "-", r==null ? "-" : IPToRIR.numToIP(r.lLowIP, true), testTo==null ? "-" : testTo, sid==null ? "-" : sid, r==null ? "-" : r.lRecordId+(r.nServerId>0?("/"+r.nServerId):"") }
      , true);
    // resolve plugin variables ($plugin.field$)
    if (t!=null)
      s = FieldExpression.evaluate(s, mf, r, t, '$', true, null);
    return s;
  }

  /**
   * List all available email template names
   */
  public static String[] getTemplateNames()
  {
    // A plugin template sharing a name with a main-directory template is listed once.
    MyVector mv = new MyVector();
    IPlugin plugins[] = Boot.getPlugins().getPlugins();
    for (int i = 0; plugins!=null && i < plugins.length; i++)
    {
      File f = new File(plugins[i].getDirectory(), "emails");
      addTemplateNames(f, mv);
    }
    addTemplateNames(Boot.emailsDir(), mv);
    return U.sort(mv.toStrings());
  }

  private static void addTemplateNames(File d, MyVector mv)
  {
    // list() returns null when the path is not a readable directory, and the loop then adds
    // nothing.
    String s[] = d.list();
    for (int i = 0; s!=null && i < s.length; i++)
      if (s[i]==null || ".".equals(s[i]) || "..".equals(s[i]))
        continue;
      else if (s[i].length()<=4 || !s[i].endsWith(".txt"))
        continue;
      else
      {
        // The length check above excludes a bare ".txt"; here the ".txt" suffix is dropped, so
        // "alert.txt" becomes "alert".
        s[i] = s[i].substring(0, s[i].length()-4);
        if (!mv.contains(s[i]))
          mv.addElement(s[i]);
      }
  }

  // Create or delete; or map display name to file name
  public static void modifyTemplate(String templateName, String content)
  {
    // The name goes through toTemplateName first, so "Disk full!" is written to "Disk full_.txt".
    // There is no inside-directory check here.
    IO.writeFileLine(new File(Boot.emailsDir(), toTemplateName(templateName)+".txt").toString(), content);
  }
  public static void deleteTemplate(String templateName)
  {
    File templateFile = new File(Boot.emailsDir(), templateName+".txt");
    // Deletion uses the name as given, and only when it resolves inside the emails directory.
    if (isInside(Boot.emailsDir(), templateFile))
      IO.delete(templateFile.toString());
  }
  public static String toTemplateName(String displayName)
  {
    // Truncate to 36 characters if too long
    if (displayName.length()>36)
      displayName = displayName.substring(0, 36);
    // Replace chars other than letters, digits, spaces and dashes with underscores
    char c[] = displayName.toCharArray();
    // "a/b:c" becomes "a_b_c". Character.isLetterOrDigit also keeps non-ASCII letters.
    for (int i = 0; i < c.length; i++)
      if (!Character.isLetterOrDigit(c[i]) && c[i]!=' ' && c[i]!='-')
        c[i] = '_';
    return new String(c);
  }

  // Send an email.. In separate thread
  public static void sendEmail(String to, String subject, String body)
  {
    // Recipients may be separated by semicolons, commas or spaces, and runs of separators yield no
    // empty entries.
    StringTokenizer st = new StringTokenizer(to, ";, ");
    // countTokens is called before any token is consumed, so the array matches the number of
    // addresses.
    String[] emails = new String[st.countTokens()];
    for (int i = 0; st.hasMoreTokens(); i++)
      emails[i] = st.nextToken();
    GlobalSettings g = Boot.getGlobalSettings(false);
    SendEmail e = new SendEmail(g.getAlertMailServer(), g.isAlertMailServerSecure(),
      g.getAlertMailUser(), g.getAlertMailPassword(), emails, null, g.getAlertMailFrom(), subject,
      body, 30*1000);
    e.doSendEmailAsync();
  }


}
