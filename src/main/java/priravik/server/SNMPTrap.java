/*
 * Sends an SNMPv1 trap carrying a subject and a fixed body text to one or more hosts, and offers
 * static helpers that find, fill, list, save and delete text templates. The constructor parses the
 * ';'-separated target list and the dotted enterprise OID, stores the trap codes, then starts a
 * thread whose run builds the packet once and sends it by UDP to each target. buildPacket nests
 * the preamble (version, community) and the trap PDU, and the PDU holds the varbind list from
 * buildPduBody, so doAction must set m_sBody before buildPacket runs. Template lookups read
 * "<name>.txt" from the emails directory first, then from each plugin's "snmp" subdirectory.
 */
package priravik.server;

import com.pelvetro.io.IO;
import com.pelvetro.snmp.SnmpTrapAction;
import com.pelvetro.util.IMyTimer;
import com.pelvetro.util.MyTimer;
import com.pelvetro.util.MyVector;
import com.pelvetro.util.U;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Runnable so the send happens on its own thread started by the constructor; IMyTimer so the
 * MyTimer created in run can report back through timerExpired.
 */
public class SNMPTrap implements Runnable, IMyTimer {

  /**
   * Created at the start of run and killed once doAction returns.
   */
  private MyTimer m_timer;

  /**
   * One entry per ';'-separated token of the constructor's target string.
   */
  private String[]  m_sSendTo;
  private String    m_sSubject;
  private String    m_sBody;
  private int       m_nGeneric;
  private int       m_nSpecific;
  /**
   * Enterprise OID arcs; an empty array when no enterprise string was given.
   */
  private int[]     m_Enterprise;

  /**
   * 162 is the standard SNMP trap port; every target gets this same port.
   */
  private int SnmpTrapPort = 162;

  /**
   * Names of the two varbinds; subject and body differ only in the last arc.
   */
  private int[] OidSubject = { 1, 3, 6, 1, 4, 1, 1130, 1, 1 };
  private int[] OidBody    = { 1, 3, 6, 1, 4, 1, 1130, 1, 2 };

  public SNMPTrap (String sSendTo, String sEnterprise, int nGeneric, int nSpecific, String sSubject) {
    m_sSendTo  = getSendTo(sSendTo);
    m_Enterprise = getEnterprise(sEnterprise);
    m_nGeneric = nGeneric;
    m_nSpecific = nSpecific;
    m_sSubject = sSubject;

    new Thread(this, "MCS-SNMPTrap-" + sSendTo).start ();
  }

  /**
   * The preamble and PDU go into a temporary buffer, then that whole content is wrapped as one
   * 0x30 sequence, the outer SNMP message; the StringBuffers only carry bytes until
   * SnmpTrapAction.getBytes converts them.
   */
  private byte[] buildPacket() {
    StringBuffer sbData = new StringBuffer();
    StringBuffer sbTmp = new StringBuffer();

    SnmpTrapAction.addField(sbTmp, buildPreamble());
    SnmpTrapAction.addField(sbTmp, buildPDU());
    SnmpTrapAction.addField(sbData, 0x30, SnmpTrapAction.getBytes(sbTmp.toString())); // sequence: (the entire SNMP message)

    return SnmpTrapAction.getBytes(sbData.toString());
  }

  /**
   * 0xA4 is the SNMPv1 Trap-PDU tag. Receivers read these fields by position, so the order
   * enterprise, agent address, generic, specific, time stamp, varbinds must stay. getLocalIP
   * yields null when the local address is not four dotted parts.
   */
  private byte[] buildPDU() {
    StringBuffer sb = new StringBuffer();
    SnmpTrapAction.addField(sb, 0x6, m_Enterprise);    // enterprise OID
    SnmpTrapAction.addField(sb, 0x40, getLocalIP());   // agent addr - IP address of agent (4 octets)
    SnmpTrapAction.addField(sb, 0x2, m_nGeneric);      // generic trap: 1-byte (0-6 integer)
    SnmpTrapAction.addField(sb, 0x2, m_nSpecific);     // specific trap code
    SnmpTrapAction.addField(sb, 0x43, 0);              // time stamp = 0
    SnmpTrapAction.addField(sb, 0x30, buildPduBody()); // sequence: (varbindlist)

    return SnmpTrapAction.makeField(0xA4, SnmpTrapAction.getBytes(sb.toString()));
  }

  /**
   * Both values are encoded as octet strings (0x4); m_sBody must already be set by doAction.
   */
  private byte[] buildPduBody() {
    StringBuffer sb = new StringBuffer();
    SnmpTrapAction.addVarBind(sb, OidSubject, 0x4, SnmpTrapAction.getBytes(m_sSubject));
    SnmpTrapAction.addVarBind(sb, OidBody, 0x4, SnmpTrapAction.getBytes(m_sBody));
    return SnmpTrapAction.getBytes(sb.toString());

  }

  /**
   * Build the SNMPv1 message preamble.
   */
  private byte[] buildPreamble(){
    // buildPacket places these two fields before the PDU.
    StringBuffer sb = new StringBuffer();

    /*
     * The Version field is of ASN.1 type INTEGER with a value of 0 for version 1 of SNMP i.e. 0x0 indicating SNMPv1.
     */
    SnmpTrapAction.addField(sb, 0x2, 0); // version: 0 or SNMPv1

    // community: public
    SnmpTrapAction.addField(sb, 0x4, SnmpTrapAction.getBytes("public"));

    return SnmpTrapAction.getBytes(sb.toString());
  }

  /**
   * The packet is built once and its bytes reused for every target. A target that fails to resolve
   * or to get a socket is logged and skipped, and the loop goes on to the next; bContinue gates
   * the send. The socket is closed after each send attempt, including when send threw, since
   * IOException is caught first.
   */
  private void doAction(){
    m_sBody = getBody();

    trace("m_sSubject = '" + m_sSubject + "'");
    for (int i = 0; m_sSendTo.length > i; i ++)
      trace("m_sSendTo          = '" + m_sSendTo[i] + "'");
    trace("m_nGeneric         = " + m_nGeneric);
    trace("m_nSpecific        = " + m_nSpecific);
    trace("m_sBody            = '" + m_sBody + "'");
    byte data[] = buildPacket();
    for (int i = 0; m_sSendTo.length > i; i ++){
      String sIP = m_sSendTo[i];
      int    port = SnmpTrapPort;
      InetAddress address = null;
      DatagramSocket socket = null;
      boolean bContinue = false;
      try {
        address = InetAddress.getByName(sIP);
        socket = new DatagramSocket();
        // The port logged here is the socket's local port, not the destination port.
        trace("SNMPTrap send to " + address.getHostName() + "/" + address.getHostAddress() + " port " + socket.getLocalPort());
        bContinue = true;
      } catch (UnknownHostException uhe) {
        trace("Unable to resolve '" + sIP + "' unknown host");
      } catch (SocketException se) {
        trace("SocketException creating socket: " + se.getMessage());
      }

      if (bContinue) {
        trace("Trap sent to port " + port+"...");
        DatagramPacket packet;
        try {
          packet = new DatagramPacket(data, data.length, address, port);
          socket.send(packet);
        } catch (IOException e) {
          trace("IOException on send: " + e.getMessage());
        }
        socket.close();
      }
    }
  }

  /**
   * Fixed text; no template is used for the trap body.
   */
  private String getBody(){
    StringBuffer sbBody = new StringBuffer();
    sbBody.append("=============================================\n");
    sbBody.append(" Critical Threshold Violations\n");
    sbBody.append("=============================================\n");
    sbBody.append("\n");
    return sbBody.toString();
  }

  /**
   * Splits on dots, so "1.3.6.1.4.1.9" gives seven ints and consecutive dots are skipped. Null or
   * empty gives an empty array. A non-numeric part throws NumberFormatException out of the
   * constructor.
   */
  private int[] getEnterprise(String sEnterprise) {
    int[] nOID = new int[0];
    if (sEnterprise != null && sEnterprise.length() > 0) {
      StringTokenizer st = new StringTokenizer(sEnterprise, ".");

      nOID = new int[st.countTokens()];

      for (int i = 0; nOID.length > i; i ++)
        if (st.hasMoreTokens()) {
          nOID[i] = Integer.parseInt(st.nextToken());
        }
        else
          break;
    }

    return nOID;
  }

  private byte[] getLocalIP(){
    byte[] ba = null;
    int i = 0;
    try{
      StringTokenizer st;
      // local ip addr
      String s = InetAddress.getLocalHost().getHostAddress();
      i = 0;
      st = new StringTokenizer(s, " .");
      while (st.hasMoreTokens()) {
        i ++;
        st.nextToken();
      }
      if (i != 4)
        return null;
      ba = new byte[i];
      st = new StringTokenizer(s, " .");
      i = 0;
      while (i < ba.length) {
        ba[i ++] = (byte) Integer.parseInt(st.nextToken());
      }
    }catch(Exception e){
      trace("getLocalIP exception:" + e.getMessage());
    }
    return ba;
  }

  /**
   * "a;b;;c" gives ["a","b","c"]; an empty string gives a zero-length array, so doAction then
   * sends nothing.
   */
  private String[] getSendTo(String sSendTo) {
    String[] as = null;

    StringTokenizer st = new StringTokenizer(sSendTo, ";");

    as = new String[st.countTokens()];

    for (int i = 0; as.length > i; i ++) {
      as[i] = st.nextToken();
    }

    return as;
  }

  /**
   * The timer is armed for 2 minutes (120000 ms) before the send and killed after it.
   */
  public void run(){
    long lTimeout = 2 * 60 * 1000;
    m_timer = new MyTimer(this, lTimeout, "MSC-SnmpTrap-Timer-" + lTimeout + "ms");

    doAction();

    m_timer.kill();
  }

  /**
   * Only logs; it does not stop the send in progress.
   */
  public void timerExpired (MyTimer timer) {
    Boot.appLog("SNMPTrap.timerExpired()", false);
  }

  private void trace(String s)
  {Boot.appLog("SNMPTrap,trace() " + s, false);}

  ////////////////////////////////////////////////////////////////////////////////
  //
  // Static Template Methods
  //
  ////////////////////////////////////////////////////////////////////////////////

  public static String getTemplate(String templateName) {
    // The emails directory wins; otherwise plugins are tried in array order and the first file
    // found is used. Null when found nowhere. Bytes are decoded with the platform default charset.
    byte[] ba = IO.readFile(new File(Boot.emailsDir(), templateName + ".txt").toString());

    if (ba == null) {
      // then look in plugins
      IPlugin[] plugins = Boot.getPlugins().getPlugins();

      for (int k = 0; plugins != null && k < plugins.length; k ++) {
        ba = IO.readFile(new File(new File(plugins[k].getDirectory(), "snmp"), templateName + ".txt").toString());
        if(ba != null)
          break;
      }
    }

    return ba == null ? null : new String(ba);
  }

  /**
   * Falls back to the "default" template, and returns a placeholder message when neither exists.
   * alert must be non-null, and masterFileRecord must be non-null whenever pluginTest is, because
   * the session id uses masterFileRecord.nSid.
   */
  public static String getTemplate(String templateName, Alert alert, AgentInstance agentInstance, MasterFileRecord masterFileRecord, PluginTest pluginTest) {

    String s = getTemplate(templateName);

    if (s == null)
      s = getTemplate("default");

    if(s != null)
    {
      Agent agent = agentInstance == null ? null : Boot.getAgents( false).getAgent(agentInstance.getRTAId());

      // With no agentInstance, or no agent for it, the name shown is "[Test from applet]".
      String sRTAName = agent == null ? "[Test from applet]" : agent.getFriendlyName() + " / " + agentInstance.getFriendlyName();
      long lLastTime =  agentInstance == null ? 0 : agentInstance.getLastConnectionTime();

      String sessionId = pluginTest == null ? null : pluginTest.getSourceDatabase().getMasterFile().getSessionId(masterFileRecord.nSid);

      String[] sFields = {
          "RTANAME",
          "ALERTNAME",
          "DATETIME",
          "MINSSINCELASTCONNECT",
          "SOURCEIP",
          "SID",
          "RECORDID"
      };

      String[] sValues = {
          sRTAName,
          alert.getName(),
          pluginTest != null ? new Date(pluginTest.getTime()).toLocaleString() : new Date().toLocaleString(),
          lLastTime > 0 ? "" + (System.currentTimeMillis() - agentInstance.getLastConnectionTime()) / 60000 : "-",
          masterFileRecord == null ? "-" : IPToRIR.numToIP(masterFileRecord.lLowIP, true),
          sessionId == null ? "-" : sessionId,
          masterFileRecord == null ? "-" : masterFileRecord.lRecordId + (masterFileRecord.nServerId > 0 ? "/" + masterFileRecord.nServerId : "")
      };

      IPlugin[] plugins = Boot.getPlugins().getPlugins();

      // nOffset is the next free slot. Each field of an enabled plugin adds two pairs,
      // "PLUGIN.FIELD" and bare "FIELD", with the same value, so a bare name shared by two plugins
      // appears twice.
      int nOffset = sFields.length;

      for (int k = 0; plugins != null && k < plugins.length; k ++) {
        if (!plugins[k].isEnabled())
          continue;

        String sPluginName = plugins[k].getName().toUpperCase() + ".";

        DatabaseField[] fields = plugins[k].getAllDatabaseFields();

        for (int i = 0; fields != null && i < fields.length; i ++) {

          // Grows the arrays by 10 when fewer than two free slots remain for the next pair.
          if (nOffset + 1 >= sFields.length) {
            sFields = U.resize(sFields, sFields.length + 10);
            sValues = U.resize(sValues, sFields.length + 10);
          }

          sFields[nOffset] = sPluginName + fields[i].iname.toUpperCase();
          sValues[nOffset] = fields[i].format(plugins[k].getDatabaseValueForField(fields[i], pluginTest));

          sFields[nOffset + 1] = fields[i].iname.toUpperCase();
          sValues[nOffset + 1] = sValues[nOffset];

          nOffset += 2;
        }
      }

      // Trims unused slots so replaceTemplate sees only filled pairs.
      if (sFields.length > nOffset) {
        sFields = U.resize(sFields, nOffset);
        sValues = U.resize(sValues, nOffset);
      }

      s = HTML.replaceTemplate(s, sFields, sValues, true);
    }else
    {
      s = "[Snmp template '" + templateName + "' not found]";
    }
    return s;
  }

  /**
   * Collects names from the emails directory and every plugin's "snmp" directory, then sorts them.
   */
  public static String[] getTemplateNames() {
    MyVector v = new MyVector();

    addTemplateNames(Boot.emailsDir(), v);

    // then look in plugins
    IPlugin[] plugins = Boot.getPlugins().getPlugins();

    for (int k = 0; plugins != null && k < plugins.length; k ++)
      addTemplateNames(new File(plugins[k].getDirectory(), "snmp"), v);

    return U.sort(v.toStrings());
  }

  /**
   * Takes only ".txt" files with a non-empty base name: "a.txt" (length 5) gives "a", while ".txt"
   * (length 4) is rejected. list() gives null for a missing directory, which adds nothing.
   */
  private static void addTemplateNames(File directory, MyVector v) {
    String[] s = directory.list();

    for (int i = 0; s != null && i < s.length; i ++) {
      if (s[i] == null || ".".equals(s[i]) || "..".equals(s[i]))
        continue;

      int j = s[i].length();

      if (j > 4 && s[i].endsWith(".txt"))
        v.addElement(s[i].substring(0, j - 4));
    }
  }

  /**
   * Writes only to the emails directory, under the name cleaned by toTemplateName.
   */
  public static void modifyTemplate(String sFriendlyName, String sMessage) {

    IO.writeFileLine(new File(Boot.emailsDir(), toTemplateName(sFriendlyName) + ".txt").toString(), sMessage);
  }

  /**
   * fname is used as given, with no toTemplateName call, so the caller passes the stored name.
   */
  public static void deleteTemplate(String fname) {
    IO.delete(new File(Boot.emailsDir(), fname + ".txt").toString());
  }

  /**
   * Truncates to 36 characters and turns anything other than a letter, digit, space or '-' into
   * '_': "CPU/Load: high" becomes "CPU_Load_ high". s must be non-null.
   */
  public static String toTemplateName(String s) {
    if (s.length() > 36)
      s = s.substring(0, 36);

    char[] c = s.toCharArray();

    for (int k = 0; k < c.length; k ++)
      if (!Character.isLetterOrDigit(c[k]) && c[k] != ' ' && c[k] != '-')
        c[k] = '_';

    return new String(c);
  }
}
