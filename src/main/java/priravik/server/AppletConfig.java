/*
 * Keeps an applet configuration as a table of string keys and values, backed by a UTF-16 ".bin"
 * file in the web directory, and manages the set of those files. load reads the file, joins
 * continuation lines, merges repeated label and voiplabel entries and turns comma lists into
 * newline lists. It then copies unprefixed values into plugin-prefixed names and can fill defaults
 * from getFields. save writes every entry back with " +" continuation lines and a final EOF=yes
 * line. The static methods list, create, copy and delete config files, rejecting names that
 * resolve outside the web directory, and init reloads and resaves every file so newly added fields
 * get their defaults.
 */
package priravik.server;

import com.pelvetro.io.IO;
import com.pelvetro.util.MyVector;
import com.pelvetro.util.U;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class AppletConfig {
  /**
   * Keys are field names and values are strings; multi-value fields are held newline-separated
   * here (see mapToMemoryFormat).
   */
  private Hashtable m_ini = new Hashtable();
  private File m_file;

  public AppletConfig(File file) {
    m_file = file;
    // Starts with an empty table; nothing is read from the file until load is called.
    m_ini = new Hashtable();
  }

  public void set(String s, String s1) {
    if (m_ini != null) m_ini.put(s, s1);
  }

  public String get(String s) {
    return m_ini == null ? null : (String)m_ini.get(s);
  }

  public Enumeration keys() {
    return m_ini == null ? null : m_ini.keys();
  }

  /**
   * Copies every non-null entry of app into this config, overwriting keys that exist in both; keys
   * found only here are kept.
   */
  public void copyInto(AppletConfig app) {
    Enumeration keys = app.keys();
    while (keys != null && keys.hasMoreElements()) {
      String k = (String)keys.nextElement();
      String value = app.get(k);
      if (value != null) set(k, value);
    }
  }

  /**
   * Only fills names that have no value, so loaded values always win; plugin fields are included
   * because getFields appends them.
   */
  private void addDefaults() {
    AppletConfigField[] apps = getFields();
    for (int i = 0; i < apps.length; i++) {
      if (m_ini.get(apps[i].iname) == null) m_ini.put(apps[i].iname, apps[i].defaultValue);
    }
  }

  /**
   * Returns false when the file could not be read or parsed.
   */
  public boolean load(boolean useDefaults) {
    // Stays true when there is no file, so a config with a null file loads as a success with only
    // plugin mapping and defaults applied.
    boolean bRead = true;
    if (m_file != null) {
      BufferedReader br = null;
      InputStream in = null;
      try {
        // The whole file is decoded to chars by streamToUnicode before lines are split, so it must
        // be two-byte UTF-16 as save writes it.
        br = new BufferedReader(new CharArrayReader(streamToUnicode(in = new FileInputStream(m_file))));
        // Starts empty so the first pass only reads ahead; each pass handles the previous logical
        // line once all its continuations are joined, and the last pending line is handled on the
        // pass where readLine returns null, which ends the loop.
        String line = "";
        String nextLine;
        int eq;
        String label = null;
        Vector labels = null; // create only if we see voiplabel=
        while (line != null) {
          nextLine = br.readLine();
          // Comment lines are skipped without closing the pending line, so a comment between a
          // line and its continuation does not split it.
          if (nextLine != null && nextLine.startsWith("#")) continue; // ignore comments
          if (nextLine != null && nextLine.startsWith(" +")) {
            // Continuations are joined with CRLF, e.g. "x=a" followed by " +b" becomes "x=a\r\nb".
            line = line + "\r\n" + nextLine.substring(2);
            continue;
          }
          if (nextLine != null && nextLine.startsWith("+")) {
            line = line + "\r\n" + nextLine.substring(1);
            continue;
          }
          eq = line.indexOf('=');
          // Requires a non-empty name; lines with no '=' or starting with '=' are dropped, and the
          // split is at the first '=' so values may contain '='.
          if (eq > 0) {
            String name  = line.substring(0, eq);
            String value = line.substring(eq+1);
            if (name.equals("label"))
              label = (label == null ? "" : label+"\n") + value;
            else if (name.equals("voiplabel")) {
              if (labels == null) labels = new Vector();
              // Loop through and discard duplicate entries
              StringTokenizer st = new StringTokenizer(value, "\r\n");
              while (st.hasMoreTokens()) {
                String t = st.nextToken();
                if (!labels.contains(t)) labels.addElement(t);
              }
            }
            else
              m_ini.put(name, mapToMemoryFormat(name, value));
          }
          line = nextLine;
        }
        if (labels != null) {
          StringBuffer s = new StringBuffer();
          for (int i = 0; i < labels.size(); i++)
            s.append((s.length() == 0 ? "" : "\r\n") + labels.elementAt(i));
          m_ini.put("voiplabel", s.toString());
        }
        m_ini.put("label", label);
      }
      catch (Throwable t) { bRead = false; }
      finally {
        // br or in is still null when opening failed, and the exception from closing it is
        // swallowed.
        try { br.close(); }
        catch (Exception e) { }
        try { in.close(); }
        catch (Exception e) { }
      }
    }
    // For each plugin field named "<plugin name>.<rest>" that has no value, copies the value
    // stored under "<rest>"; e.g. plugin "voip" with field "voip.start" takes the value of
    // "start".
    IPlugin[] p = Boot.getPlugins().getPlugins();
    // loop to check if plugins want to map any fields to new names
    for (int i = 0; p != null && i < p.length; i++) {
      String s = p[i].getName();
      AppletConfigField[] af = p[i].getAppletConfigFields();
      for (int j = 0; af != null && j < af.length; j++) {
        String name = af[j].iname;
        if (name.startsWith(s+"."))
          if (m_ini.get(name) == null) {
            String value = (String)m_ini.get(name.substring(s.length()+1));
            if (value != null) m_ini.put(name, value);
          }
      }
    }
    // Defaults are added after the plugin mapping so mapped values are not replaced by defaults.
    if (useDefaults) addDefaults();
    return bRead;
  }

  private char[] streamToUnicode(InputStream is) throws IOException {
    StringBuffer s = new StringBuffer();
    int one, two;
    // The first two bytes are taken as a byte-order mark and discarded; only FF FE selects
    // little-endian, anything else is read as big-endian.
    boolean littleEndian = (((is.read() & 0xff) | ((is.read() & 0xff)<<8)) == 0xFEFF);
    // A trailing odd byte is dropped because both reads must succeed.
    while ( ((one = is.read()) != -1) && ((two = is.read()) != -1) ) {
      // E.g. bytes 0x41 0x00 give 'A' when little-endian and 0x4100 when big-endian.
      s.append(littleEndian ? (char)((one&0xff) | ((two&0xff)<<8)) :
                              (char)((two&0xff) | ((one&0xff)<<8)));
    }
    return s.toString().toCharArray();
  }

  public boolean save() {
    if (m_file != null) {
      StringBuffer s = new StringBuffer();
      String key, value;
      // Entries come out in Hashtable order, not sorted or in field order.
      Enumeration e = m_ini == null ? null : m_ini.keys();
      while (e != null && e.hasMoreElements()) {
        key    = (String)e.nextElement();
        value  = (String)m_ini.get(key);
        // List values are turned back to comma form first; any remaining CR/LF split the value
        // into tokens, and StringTokenizer drops empty tokens, so blank lines in a value are not
        // written.
        StringTokenizer t = new StringTokenizer(mapToFileFormat(key, value), "\r\n");
        s.append(key+"=");
        // continuation lines are prefixed with " +"
        boolean firstTime = true;
        while (t.hasMoreTokens()) {
          // Matches the " +" prefix that load strips with substring(2).
          if (!firstTime) s.append("\r\n +");
          s.append(t.nextToken());
          firstTime = false;
        }
        s.append("\r\n");
      }
      // load reads this line back as an ordinary EOF entry.
      s.append("EOF=yes");
      // The existing file is removed before writing, so if writing then fails it is already gone.
      if (m_file.exists()) m_file.delete();
      Writer fw = null;
      try {
        // Java's "Unicode" charset writes big-endian UTF-16 with a FE FF mark, which
        // streamToUnicode reads as big-endian and skips.
        fw = new OutputStreamWriter(new FileOutputStream(m_file), "Unicode");
        fw.write(s.toString());
      } catch (Exception ex) {
        Boot.appLog("AppletConfig.save writing file "+m_file+
                    " e:"+ex.getMessage());
        return false;
      }
      finally {
        try { fw.close(); } catch (Exception e2) {}
      }
    }
    else {
      Boot.appLog("AppletConfig.save m_file is null");
      return false;
    }
    return true;
  }

  /**
   * Replaces each '$' with "`$`"; off moves past the inserted text so the new '$' is not scanned
   * again, e.g. "a$b" becomes "a`$`b" with off going from 1 to 4.
   */
  private static String escapeDollars(String s) {
    int off = 0;
    while (off < s.length()) {
      off = s.indexOf('$', off);
      if (off < 0) break;
      s = s.substring(0, off) + "`$`" + s.substring(off+1);
      off += 3;
    }
    return s;
  }

  /**
   * Builds two parallel vectors where index i of the first is a placeholder name and index i of
   * the second its substitution; it expects every field to have a value, as after load(true).
   */
  public MyVector[] getHTMLFields() {
    AppletConfigField[] af = getFields();
    MyVector v = new MyVector();
    MyVector vsubst = new MyVector();
    for (int i = 0; i < af.length; i++) {
      String name = af[i].iname;
      v.add(name.toUpperCase());
      String value = (String)m_ini.get(name);
      vsubst.add(escapeDollars(value));
      // Fields of datatype 3 are the yes/no fields (see isFieldBoolean) and also get a NAMECHECKED
      // entry that is " checked" when the value is "yes" in any case.
      if (af[i].datatype == 3) {
        v.add(name.toUpperCase()+"CHECKED");
        vsubst.add("yes".equals(value.toLowerCase()) ? " checked" : "");
      }
    }
    // Each built-in and plugin tab gets a SELECTED entry, and only the one equal to finishtab is "
    // selected"; e.g. "graph" marks FINISHTAB.GRAPHSELECTED only.
    String ft = get("finishtab");
    v.add("FINISHTAB.GRAPHSELECTED");
    vsubst.add("graph".equals(ft) ? " selected" : "");
    v.add("FINISHTAB.SUMMARYSELECTED");
    vsubst.add("summary".equals(ft) ? " selected" : "");
    v.add("FINISHTAB.ADVANCEDSELECTED");
    vsubst.add("advanced".equals(ft) ? " selected" : "");
    IPlugin[] p = Boot.getPlugins().getPlugins();
    for (int i = 0; p != null && i < p.length; i++) {
      String[] appletTabs = p[i].getAppletTabs();
      for (int j = 0; appletTabs != null && j < appletTabs.length; j++) {
        v.add("FINISHTAB."+appletTabs[j].toUpperCase()+"SELECTED");
        vsubst.add(appletTabs[j].equals(ft) ? " selected" : "");
      }
      String[][] fr = p[i].getAppletConfigFindReplace(this);
      // Plugin find/replace pairs come from fr[0] (names) and fr[1] (values), taken up to the
      // shorter of the two.
      if (fr != null && fr.length >= 2 && fr[0] != null && fr[1] != null)
        for (int j = 0; j < Math.min(fr[0].length, fr[1].length); j++) {
          v.add(fr[0][j]);
          vsubst.add(fr[1][j]);
        }
    }
    return new MyVector[] { v, vsubst };
  }

  /**
   * Walks subdirectories recursively, skipping names starting with "." and updating every ".bin"
   * file except upload, data and speedkey, compared case-insensitively.
   */
  private static void getFileList(File dir) {
    String[] files = dir.exists() && dir.isDirectory() ? dir.list() : null;
    for (int i = 0; files != null && i < files.length; i++) {
      if (files[i] == null || files[i].startsWith(".")) continue;
      File f = new File(dir, files[i]);
      if (f.isDirectory()) getFileList(f);
      else if (files[i].toLowerCase().endsWith(".bin")       &&
               !files[i].toLowerCase().equals("upload.bin")  &&
               !files[i].toLowerCase().equals("data.bin")    &&
               !files[i].toLowerCase().equals("speedkey.bin"))
        updateBinFile(f);
    }
  }

  private static void updateBinFile(File f) {
    // Loading with defaults and then saving rewrites the file with any newly added fields filled
    // in. A file there that could not be read is left as it is.
    AppletConfig appSaver = new AppletConfig(f);
    // A missing file fails to load but is then created holding only the defaults.
    if (appSaver.load(true) || !f.exists()) // cause config file to be loaded
      appSaver.save();
  }

  public static void init() {
    // Initialise the default config
    updateBinFile(new File(Boot.wwwDir(), "default.bin"));
    // Initialise all other configurations found
    getFileList(Boot.wwwDir());
  }

  /**
   * Returns the first match in getFields order, so a global field hides a plugin field of the same
   * name.
   */
  private static AppletConfigField getField(String name) {
    AppletConfigField[] af = getFields();
    for (int i = 0; i < af.length; i++)
      if (af[i].iname.equals(name)) return af[i];
    return null;
  }

  /**
   * Exact, case-sensitive match against the names listed by getConfigs.
   */
  public static boolean isValidConfig(String test) {
    if (test == null) return false;
    String[] configs = getConfigs();
    for (int i = 0; i < configs.length; i++)
      if (test.equals(configs[i])) return true;
    return false;
  }

  public static boolean isFieldBoolean(String name) {
    AppletConfigField a = getField(name);
    if (a != null && a.datatype == 3) return true;
    return false;
  }

  // Multi-value fields are kept comma-separated in the file and
  // newline-separated in memory
    private static String mapToFileFormat(String name, String value) {
      // E.g. "a\r\nb" becomes "a,b"; CRLF is replaced before the lone characters so it yields one
      // comma, not two.
      if (value == null) return value;
      if ("bps2c".equals(name)  ||
          "jitter2c".equals(name) ||
          "loss2c".equals(name)   ||
          "showextra".equals(name) ||
          "conclusions".equals(name) ||
          "conclusions_novoip".equals(name) ||
          "showstats".equals(name) ||
          "showstats_novoip".equals(name))
        return U.replace(U.replace(U.replace(
                            value, "\r\n", ","), "\n", ","), "\r", ","
               );
      return value;
    }

    private static String mapToMemoryFormat(String name, String value) {
      if (value == null) return value;
      if ("bps2c".equals(name)  ||
          "jitter2c".equals(name) ||
          "loss2c".equals(name)   ||
          "showextra".equals(name) ||
          "conclusions".equals(name) ||
          "conclusions_novoip".equals(name) ||
          "showstats".equals(name)  ||
          "showstats_novoip".equals(name))
        return value.replace(',', '\n');
      return value;
    }

  private static File getConfigFile(String config) {
    // The name is not checked here; callers use isInConfigDir before writing or deleting.
    return new File(Boot.wwwDir(), config+".bin");
  }

  /**
   * Canonical paths resolve ".." and links, and the added separator stops a sibling such as "www2"
   * matching a base "www"; e.g. config "../x" is rejected, and an IOException also counts as
   * outside.
   */
  private static boolean isInConfigDir(File f) {
    try {
      String base = Boot.wwwDir().getCanonicalPath();
      if (!base.endsWith(File.separator)) base = base + File.separator;
      return f.getCanonicalPath().startsWith(base);
    }
    catch (IOException e) {
      return false;
    }
  }

  // Returns a list of currently active configurations
  public static String[] getConfigs() {
    MyVector mv = new MyVector();
    String[] files = Boot.wwwDir().list();
    for (int i = 0; files != null && i < files.length; i++) {
      if (files[i].endsWith(".bin") && !"upload.bin".equals(files[i]) &&
          !"data.bin".equals(files[i]) && !"speedkey.bin".equals(files[i]))
        mv.addElement(files[i].substring(0, files[i].length()-4));
    }
    return mv.toStrings();
  }

  /**
   * Overwrites newConfig if it exists; a null baseConfig means default.bin. Returns null on
   * success, otherwise a message for the user.
   */
  public static String copyConfig(String newConfig, String baseConfig) {
    File config = baseConfig == null ? getConfigFile("default") : getConfigFile(baseConfig);
    File newconfig = getConfigFile(newConfig);
    if (!isInConfigDir(newconfig) || (config != null && !isInConfigDir(config)))
      return "Invalid configuration name";
    if (config != null && !config.exists())
      return "Could not find a configuration with name '"+baseConfig+
             "' on which to base the new configuration";
    if (config != null) {
      // Copy from base config
      if (!IO.writeFile(newconfig.toString(), IO.readFile(config.toString())))
        return "Could not write the new configuration file to disk";
    }
    else {
      // Base on default wording
      AppletConfig cfg = new AppletConfig(new File(Boot.wwwDir(), newConfig+".bin"));
      cfg.addDefaults();
      cfg.save();
    }
    return null;
  }

  /**
   * Unlike copyConfig, refuses an existing name, and a null baseConfig builds the file from
   * getFields defaults rather than from default.bin. Returns null on success, otherwise a message
   * for the user.
   */
  public static String addConfig(String newConfig, String baseConfig) {
    File config = baseConfig == null ? null : getConfigFile(baseConfig);
    File newconfig = getConfigFile(newConfig);
    if (!isInConfigDir(newconfig) || (config != null && !isInConfigDir(config)))
      return "Invalid configuration name";
    if (newconfig.exists())
      return "A configuration with the name you specified already exists";
    if (config != null && !config.exists())
      return "Could not find a configuration with name '"+baseConfig+
             "' on which to base the new configuration";
    if (config != null) {
      // Copy from base config
      if (!IO.writeFile(newconfig.toString(), IO.readFile(config.toString())))
        return "Could not write the new configuration file to disk";
    }
    else {
      // Base on default wording
      AppletConfig cfg = new AppletConfig(new File(Boot.wwwDir(), newConfig+".bin"));
      cfg.addDefaults();
      cfg.save();
    }
    return null;
  }

  /**
   * Does nothing when the name resolves outside the web directory or the file does not exist.
   */
  public static void deleteConfig(String file) {
    File f = getConfigFile(file);
    if (isInConfigDir(f) && f.exists()) f.delete();
  }

  /**
   * Global fields come first, then each plugin's fields in plugin order, which is the order
   * getField searches.
   */
  public static AppletConfigField[] getFields() {
    AppletConfigField[] ret = (AppletConfigField[])
                                  U.addToArray(new AppletConfigField[0], g_globalFields);
    IPlugin[] p = Boot.getPlugins().getPlugins();
    for (int i = 0; p != null && i < p.length; i++) {
      AppletConfigField[] a = p[i].getAppletConfigFields();
      if (a != null)
        ret = (AppletConfigField[])U.addToArray(ret, a);
    }
    return ret;
  }

  /**
   * Each field's default is what addDefaults stores; datatype 3 marks the yes/no fields used by
   * isFieldBoolean and getHTMLFields.
   */
  private static AppletConfigField[] g_globalFields = new AppletConfigField[] {
    new AppletConfigField("analysislink", (byte) 2, "<b>Results analysis for: %0</b>", false),
    new AppletConfigField("analysislinkjoin", (byte) 2, "%0 test", false),
    new AppletConfigField("autostart", (byte) 3, "no", false),
    new AppletConfigField("???", (byte) 2, "???", false),
    new AppletConfigField("adv_sid", (byte) 2, "Server ID #", false),
    new AppletConfigField("advancedstats", (byte) 2, "Advanced Statistics", false),
    new AppletConfigField("auditreport", (byte) 2, "<a href=auditreport>Test audit report</a>", false),
    new AppletConfigField("summary.auditheading", (byte) 2, "Audit report for:", false),
    new AppletConfigField("backgroundoverlay", (byte) 2, "", false),
    new AppletConfigField("bitsps", (byte) 2, "bps", false),
    new AppletConfigField("bytes", (byte) 2, "Bytes", false),
    new AppletConfigField("bytesps", (byte) 2, "Bps", false),
    new AppletConfigField("connectionsummary", (byte) 2, "Connection Summary", false),
    new AppletConfigField("conclusionsauditreport", (byte) 3, "yes", false),
    new AppletConfigField("conclusionsanalysisportal", (byte) 3, "yes", false),
    new AppletConfigField("errorslogged", (byte) 2, "Errors logged to Java console", false),
    new AppletConfigField("finishtab", (byte) 2, "summary", false),
    new AppletConfigField("fontsize", (byte) 1, "12", false),
    new AppletConfigField("graph_clickdetail", (byte) 2, "Click here for detailed analysis", false),
    new AppletConfigField("graph_plot", (byte) 2, "Plot:", false),
    new AppletConfigField("graph_samples", (byte) 2, "Samples", false),
    new AppletConfigField("graph_time", (byte) 2, "Time", false),
    new AppletConfigField("hideonetab", (byte) 3, "no", false),
    new AppletConfigField("hitmaxtests", (byte) 2, "You have hit the maximum permitted tests for this period. Please try later.", false),
    new AppletConfigField("hours", (byte) 2, "hours", false),
    new AppletConfigField("javaupdate", (byte) 2, "(click to upgrade)", false),
    new AppletConfigField("html5bcsnotpostingupdates", (byte) 2, "An error has occurred. Click here for help.", false),
    new AppletConfigField("html5testtakingtoolong", (byte) 2, "An error has occurred. Click here for help.", false),
    new AppletConfigField("html5testcompletednoupdates", (byte) 2, "An error has occurred. Click here for help.", false),
    new AppletConfigField("js", (byte) 2, "", false),
    new AppletConfigField("k", (byte) 2, "k", false),
    new AppletConfigField("loadanimation", (byte) 3, "yes", false),
    new AppletConfigField("m", (byte) 2, "M", false),
    new AppletConfigField("maxuses", (byte) 2, "0", false),
    new AppletConfigField("maxusesdays", (byte) 2, "0", false),
    new AppletConfigField("minutes", (byte) 2, "min", false),
    new AppletConfigField("ms", (byte) 2, "ms", false),
    new AppletConfigField("mssid", (byte) 2, "Test result #%0", false),
    new AppletConfigField("mssidlink", (byte) 3, "yes", false),
    new AppletConfigField("popupwindows", (byte) 3, "no", false),
    new AppletConfigField("refresh", (byte) 2, "Error: Applet version in web browser does not match applet version on server.\r\n     %0 - in web browser\r\n     %1 - on server\r\n Cause: Web browser or proxy server is caching an old applet!\r\n Solution: Force a browser/proxy reload/refresh:\r\n     CTRL+Refresh - Internet Explorer\r\n     SHIFT+Reload - Netscape\r\n Or if problems persist, exit your web browser and try again", false),
    new AppletConfigField("reporturl", (byte) 2, "", false),
    new AppletConfigField("seconds", (byte) 2, "sec", false),
    new AppletConfigField("serverbusy", (byte) 2, "Server is busy, waiting to start:", false),
    new AppletConfigField("showstats", (byte) 2, "", false),
    new AppletConfigField("showadvancedtab", (byte) 3, "yes", false),
    new AppletConfigField("showgraphtab", (byte) 3, "yes", false),
    new AppletConfigField("showsummarytab", (byte) 3, "yes", false),
    new AppletConfigField("showtextwindow", (byte) 2, "View text", false),
    new AppletConfigField("sid", (byte) 2, "", false),
    new AppletConfigField("sidok", (byte) 2, "OK", false),
    new AppletConfigField("start", (byte) 2, "Click to start test", false),
    new AppletConfigField("submit.color", (byte) 2, "", false),
    new AppletConfigField("submit.ebody", (byte) 2, "", false),
    new AppletConfigField("submit.text", (byte) 2, "", false),
    new AppletConfigField("submit.url", (byte) 2, "", false),
    new AppletConfigField("subsecond", (byte) 2, "<1 sec", false),
    new AppletConfigField("summbackgroundoverlay", (byte) 2, "", false),
    new AppletConfigField("testspecid", (byte) 2, "0", false),
    new AppletConfigField("working", (byte) 2, "Working...", false)
  };

}
