package priravik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

/**
 * Alerts: an SMTP sink (GreenMail) and an SNMP manager (a UDP socket on port 162 of a loopback
 * address of its own: SNMPTrap always sends to port 162) on this machine receive what the server
 * sends when a stored result meets an alert's rule, or when an agent instance stops reporting.
 */
class AlertsTest
{
  private GreenMail m_smtp;
  private DatagramSocket m_snmp;
  private String m_snmpHost;

  @BeforeEach
  void sinks() throws Exception
  {
    m_smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
    m_smtp.start();
    Random r = new Random();
    for (int i = 0; m_snmp == null; i++) {
      m_snmpHost = "127." + (1 + r.nextInt(250)) + "." + r.nextInt(256) + "." + (1 + r.nextInt(250));
      try {
        m_snmp = new DatagramSocket(new InetSocketAddress(m_snmpHost, 162));
      } catch (SocketException e) {
        if (i > 20)
          throw e;
      }
    }
    m_snmp.setSoTimeout(60000);
  }

  @AfterEach
  void stopSinks()
  {
    m_smtp.stop();
    m_snmp.close();
  }

  /** Logs on as admin and sets the SMTP sink as mail server on the server configuration page. */
  private void setMailServer(TestServer s) throws Exception
  {
    assertEquals(302, s.login().post("/myspeed/admin/serverconfig", "httpport=" + s.port + "&emailserver=127.0.0.1:"
        + m_smtp.getSmtp().getPort() + "&emailfrom=mcs@localhost").code);
  }

  private static String url(String s) throws Exception
  {
    return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
  }

  private byte[] receiveTrap() throws Exception
  {
    DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
    m_snmp.receive(p);
    return java.util.Arrays.copyOf(p.getData(), p.getLength());
  }

  /** The SNMP v1 frame: community public, a Trap-PDU from enterprise 1.3.6.1.4.1.1130 with the given generic/specific trap. */
  private static void assertTrap(byte[] b, int generic, int specific, String text)
  {
    String s = new String(b, StandardCharsets.ISO_8859_1);
    assertEquals(0x30, b[0]);
    assertTrue(s.contains("\u0002\u0001\u0000\u0004\u0006public\u00a4"), "version 1, community public, Trap-PDU");
    assertTrue(s.contains("\u0006\u0007\u002b\u0006\u0001\u0004\u0001\u0088\u006a\u0040"), "enterprise OID, agent address");
    assertTrue(s.contains("\u0002\u0001" + (char) generic + "\u0002\u0001" + (char) specific + "\u0043\u0001\u0000"), "generic, specific, time stamp");
    assertTrue(s.contains(text), s);
  }

  @Test
  void agentSilentPastItsTimeoutRaisesItsAlert() throws Exception
  {
    try (TestServer s = new TestServer("alerts-timeout")) {
      Files.writeString(new File(s.dir, "alerts.db").toPath(), "id=1,name=" + TestServer.base64("Agent silent")
          + ",type=timeout,email=ops@localhost,snmp=" + m_snmpHost + ",specific=42,\r\n");
      s.start();
      setMailServer(s);
      // The server rewrites the instances file when its own agent first checks in: append after that
      TestServer.waitFor("the local agent's first check-in", 30000, () -> s.log("www").contains("/myspeed/rta/tasks"));
      // An agent instance whose last report was an hour ago joins the instances file
      long now = System.currentTimeMillis();
      Files.writeString(new File(s.dir, "instances.db").toPath(), "inst1,rta1," + TestServer.base64("Branch office") + ",n,0,,"
          + (now - 3600000L) + ",-,127.0.0.1," + (now - 7200000L) + ",-\r\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);

      assertTrue(m_smtp.waitForIncomingEmail(60000, 1), s.output());
      MimeMessage m = m_smtp.getReceivedMessages()[0];
      assertEquals("Agent silent", m.getSubject());
      assertEquals("ops@localhost", m.getAllRecipients()[0].toString());
      String body = GreenMailUtil.getBody(m);
      assertTrue(body.contains("Alert: Agent silent") && body.contains("last reported: 60"), body);

      assertTrap(receiveTrap(), 6, 42, "Alert: Agent silent");
      assertEquals(0, s.stop());
    }
  }

  @Test
  void storedResultMeetingTheRuleSendsEmailAndTrap() throws Exception
  {
    try (TestServer s = new TestServer("alerts-result")) {
      s.installProbePlugin();
      s.start();
      setMailServer(s);
      // The e-mail template and the alert are made on the admin pages
      assertTrue(s.post("/myspeed/admin/alerttemplates", "kind=email&action=save&name=" + url("Probe slow")
          + "&text=" + url("Connect $probe.connecttime$ ms for $ALERTNAME$")).body().contains("has been saved"));
      String page = s.post("/myspeed/admin/alerts", "name=" + url("Slow probe")
          + "&type=test&field=probe.connecttime&op=gt&value=1000&email=ops@localhost&emailtemplate="
          + url("Probe slow") + "&snmp=" + m_snmpHost + "&snmptemplate=default&enterprise=1.3.6.1.4.1.1130"
          + "&generic=6&specific=7").body();
      assertTrue(page.contains("The alerts have been saved.") && page.contains("probe.connecttime gt 1000"), page);

      // A result under the threshold raises nothing, one over it the alert
      assertEquals(200, s.post("/myspeed/PriraVik/report", "plugin=probe&probe.connecttime=200&probe.port=80").code);
      assertEquals(200, s.post("/myspeed/PriraVik/report", "plugin=probe&probe.connecttime=1500&probe.port=80").code);
      assertTrue(m_smtp.waitForIncomingEmail(60000, 1), s.output());
      Thread.sleep(3000);
      MimeMessage[] mails = m_smtp.getReceivedMessages();
      assertEquals(1, mails.length);
      assertEquals("Slow probe", mails[0].getSubject());
      assertEquals("Connect 1500 ms for Slow probe", GreenMailUtil.getBody(mails[0]).trim());

      assertTrap(receiveTrap(), 6, 7, "Alert: Slow probe");
      assertEquals(0, s.stop());
    }
  }

  @Test
  void adminPagesDeleteAlertsAndTemplatesButNothingOutsideTheTemplates() throws Exception
  {
    try (TestServer s = new TestServer("alerts-pages")) {
      Files.writeString(new File(s.dir, "alerts.db").toPath(),
          "id=1,name=" + TestServer.base64("Old alert") + ",type=timeout,\r\n");
      Files.writeString(new File(s.dir, "emails/old.txt").toPath(), "old");
      File outside = new File(s.dir, "outside.txt");
      Files.writeString(outside.toPath(), "keep");
      s.start();
      assertEquals(302, s.get("/myspeed/admin/alerts").code, "login first");
      s.login();

      String page = s.get("/myspeed/admin/alerts").body();
      Matcher id = Pattern.compile("name=\"id\" value=\"([^\"]+)\"").matcher(page);
      assertTrue(page.contains("Old alert") && id.find(), page);
      page = s.post("/myspeed/admin/alerts", "action=delete&id=" + id.group(1)).body();
      assertFalse(page.contains("Old alert"), page);
      assertEquals("", Files.readString(new File(s.dir, "alerts.db").toPath()).trim());

      assertTrue(s.get("/myspeed/admin/alerttemplates?kind=email&name=old").body().contains(">old</textarea>"));
      s.post("/myspeed/admin/alerttemplates", "kind=snmp&action=delete&name=old");
      assertFalse(new File(s.dir, "emails/old.txt").exists());
      s.post("/myspeed/admin/alerttemplates", "kind=snmp&action=delete&name=../outside");
      assertTrue(outside.exists());
      assertEquals(0, s.stop());
    }
  }
}
