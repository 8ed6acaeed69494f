/*
 * Runs the server from TestServer on a free port and checks one job per test through real sockets,
 * as a browser would: static files, logon and lockout, moving the HTTP port, refused licence keys,
 * user permissions, the access control list, tickets and their spacing, and HTTPS. Each test works
 * in its own directory. It writes any files the server must read before start(), then judges
 * replies by status code, header or body text, and stops inside try-with-resources. raw() sends
 * bytes exactly as given for requests an HTTP client would not form. sendFrame and readFrame speak
 * just enough websocket framing to drive WebSocketProcessor over a loopback socket pair.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

/** Issue 4, the web server: each job through the running server on a free port, as a browser does. */
class WebServerTest
{
  /**
   * Must match, word for word, the reason the licensing page puts inside a <p> for each refused
   * key.
   */
  static final String REFUSED = "The license key could not be activated: the license server is not available.";

  static TestServer.Reply login(TestServer s, String user, String pass) throws Exception
  {
    // Values go into the form body unencoded, so user and pass must hold no '&', '=' or '%'. A
    // good logon comes back as 302 and a bad one as a 200 page naming the error.
    return s.post("/myspeed/login", "username=" + user + "&password=" + pass);
  }

  /** A request written as given on its own connection; the whole reply as text ("" if the server just closes). */
  static String raw(int port, String request) throws Exception
  {
    try (Socket so = new Socket("127.0.0.1", port)) {
      // Without this, a server that neither answers nor closes would block readAllBytes for ever;
      // here it fails after 30 s.
      so.setSoTimeout(30000);
      // ISO-8859-1 maps each char to a single byte, so the request goes out exactly as written.
      so.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
      // Reads to end of stream, so this returns only once the server closes the connection.
      return new String(so.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }
  }

  @Test
  void servesStaticFilesPublishDirFirstThenWww() throws Exception
  {
    try (TestServer s = new TestServer("web-static")) {
      // Creating publish under www lets a.txt exist twice; which copy comes back shows the lookup
      // order.
      new File(s.dir, "www/publish").mkdirs();
      Files.writeString(new File(s.dir, "www/a.txt").toPath(), "from www");
      Files.writeString(new File(s.dir, "www/publish/a.txt").toPath(), "from publish");
      Files.writeString(new File(s.dir, "www/b.txt").toPath(), "www only");
      s.start();

      TestServer.Reply r = s.get("/b.txt");
      assertEquals(200, r.code);
      assertEquals("text/plain", r.header("Content-Type"));
      assertEquals("www only", r.body());
      // a.txt is in both directories, and the publish copy wins.
      assertEquals("from publish", s.get("/a.txt").body());
      assertEquals(404, s.get("/missing.txt").code);
      assertEquals("", raw(s.port, "GET /../local.ini HTTP/1.0\r\n")); // refused as an attack: no reply
      s.stop();
    }
  }

  @Test
  void adminLogsInIsRefusedWithWrongPasswordAndLockedOutAfterTheSetTries() throws Exception
  {
    try (TestServer s = new TestServer("web-login")) {
      s.start();
      // A page needing a logon sends to the login page, which comes back to it
      TestServer.Reply r = s.get("/myspeed/admin/users");
      // The wanted path comes back URL-encoded in the page parameter, each '/' as %2F.
      assertEquals("/myspeed/login?page=%2Fmyspeed%2Fadmin%2Fusers", r.header("Location"));
      // Posting page with good credentials makes the 302 return to that page instead of the
      // default /myspeed/admin.
      r = s.post("/myspeed/login", "username=admin&password=admin123&page=%2Fmyspeed%2Fadmin%2Fusers");
      assertEquals("/myspeed/admin/users", r.header("Location"));

      // Lock out after 3 failures, for 5 minutes
      assertTrue(s.post("/myspeed/admin/users", "username=admin&maxfails=3&locktime=5&action=save").body()
          .contains("The user admin has been saved."));
      // Logging off leaves the following logon attempts without a session.
      s.get("/myspeed/logoff");

      // Two wrong passwords, one fewer than maxfails=3.
      for (int i = 0; i < 2; i++)
        assertTrue(login(s, "admin", "wrong").body().contains("Invalid user name or password."));
      assertEquals(302, login(s, "admin", "admin123").code); // 2 failures do not lock, and a logon clears them
      s.get("/myspeed/logoff");

      // The third failure reaches maxfails, which writes a lock time for the account.
      for (int i = 0; i < 3; i++)
        assertTrue(login(s, "admin", "wrong").body().contains("Invalid user name or password."));
      File users = new File(s.dir, "users.db"); // the lock is saved in the background
      // Polls users.db every 100 ms, up to 100 times (about 10 s), until the admin line shows a
      // lockuntil beginning with a non-zero digit. (?s) lets .* cross lines before admin=, while
      // [^\n]* keeps the match on that one line.
      for (int i = 0; i < 100 && !Files.readString(users.toPath()).matches("(?s).*admin=[^\n]*lockuntil=[1-9].*"); i++)
        Thread.sleep(100);
      Thread.sleep(300);
      r = login(s, "admin", "admin123");
      // A locked account gets the login page again (200, not a redirect), even with the right
      // password.
      assertEquals(200, r.code);
      assertTrue(r.body().contains("This account is locked out."));
      // That refused logon made no session, so the admin page still redirects.
      assertEquals(302, s.get("/myspeed/admin").code);
      s.stop();
    }
  }

  @Test
  void portChangedOnTheConfigurationPageMovesTheServer() throws Exception
  {
    try (TestServer s = new TestServer("web-port")) {
      // The probe test connects to the server's HTTP port by default, so its report shows whether
      // the agent reached the server after the move.
      s.installProbePlugin();
      s.start();
      s.login();
      AgentPages.addProbeTest(s, AgentPages.agentId(s, "Local Tasks"));
      // The form field carries the port the server listens on now.
      assertTrue(s.get("/myspeed/admin/serverconfig").body().contains("name=\"httpport\" size=\"6\" value=\"" + s.port + "\""));
      int newPort = TestServer.freePort();
      TestServer.Reply r = s.post("/myspeed/admin/serverconfig",
          "httpaddress=127.0.0.1&httpport=" + newPort + "&maxthreads=500&timezone=LOCAL_SERVER_TIME");
      assertTrue(r.body().contains("now listens on port " + newPort));

      TestServer moved = new TestServer(s.dir); // reads the port the page saved in local.ini
      assertEquals(newPort, moved.port);
      moved.login();
      assertTrue(moved.get("/myspeed/admin/serverconfig").body().contains("value=\"" + newPort + "\""));
      // Once the server has moved, nothing listens on the old port, so the connect is refused.
      assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", s.port).close());
      // The server's own agent follows it to the new port and runs its test there
      assertTrue(moved.report("1").body().contains("Default/Local Tasks/Local Server"));
      s.stop();
    }
  }

  @Test
  void licenceKeysAreRefusedAndTheTrialHasNoWebSocket() throws Exception
  {
    try (TestServer s = new TestServer("web-licence")) {
      s.start();
      s.login();
      // One key per licence slot: which=1 sends keys[0], 2 sends keys[1], 3 sends keys[2].
      String[] keys = {"MCS-V10E3-ABCD1234", "MCSO-V10E3-ABCD1234", "ICC-V10E3-ABCD1234"};
      for (int which = 1; which <= 3; which++) {
        String page = s.post("/myspeed/admin/serverlicensing", "which=" + which + "&key=" + keys[which - 1]).body();
        // Passing the page as the message shows what came back when the text is missing.
        assertTrue(page.contains("<p>" + REFUSED + "</p>"), page);
        // The server stays on the trial: the trial line is shown and no expiry line appears.
        assertTrue(page.contains("Trial days remaining: "));
        assertFalse(page.contains("Expires in"));
      }
      // The websocket test needs the licence value 'W', which the trial lacks
      String reply = raw(s.port, "GET /myspeed/ws HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\n"
          + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n");
      // The upgrade is refused with 403 and the reply is HTTP/1.0, although the request used 1.1.
      assertTrue(reply.startsWith("HTTP/1.0 403 "), reply);
      s.stop();
    }
  }

  @Test
  void addedUserLogsInWithTheGivenPermissions() throws Exception
  {
    try (TestServer s = new TestServer("web-users")) {
      s.start();
      s.login();
      // Login page, general view and "modify general settings" (0x4000)
      assertTrue(s.post("/myspeed/admin/users", "username=bob&password=pw1&auth1=yes&auth2=yes&auth4000=yes"
          + "&maxfails=0&locktime=0&logonpage=&action=save").body().contains("The user bob has been saved."));
      // Admin logs off so the next logon makes a session for bob alone.
      s.get("/myspeed/logoff");

      // bob has an empty logonpage, so the logon sends him to /myspeed/admin.
      assertEquals("/myspeed/admin", login(s, "bob", "pw1").header("Location"));
      assertTrue(s.get("/myspeed/admin").body().contains("Logged in as <b>bob</b>"));
      assertEquals(200, s.get("/myspeed/admin/serverconfig").code);
      // bob was given no user-administration permission, so this page answers 403 instead of
      // redirecting.
      assertEquals(403, s.get("/myspeed/admin/users").code);
      s.stop();
    }
  }

  @Test
  void accessControlListDeniesAndAsksForALogon() throws Exception
  {
    try (TestServer s = new TestServer("web-acl")) {
      Files.writeString(new File(s.dir, "www/a.txt").toPath(), "a");
      new File(s.dir, "www/log").mkdir();
      Files.writeString(new File(s.dir, "www/log/today.log").toPath(), "a");
      s.start();
      s.login();
      // Each ACL line holds a type, an address, a path pattern, a '-' field and a message. Lines
      // are CRLF-separated, and the whole list is URL-encoded as one form value. Here the d rows
      // answer 403 and the u row asks for a logon.
      String acl = java.net.URLEncoder.encode("d,127.0.0.1,/a.txt,-,no a\r\nu,127.0.0.1,/myspeed/PriraVik/*,-,logon"
          + "\r\nd,127.0.0.1,*log,-,no logs", "UTF-8");
      assertTrue(s.post("/myspeed/admin/acl", "acl=" + acl).body().contains("The access control list has been saved."));
      assertEquals(403, s.get("/a.txt").code);
      assertEquals(403, s.get("/log/today.log").code); // "log" ends the URL, and is also found earlier
      // The u row lets a logged-on user through.
      assertEquals(200, s.get("/myspeed/PriraVik/ticket").code); // logged on as admin
      s.get("/myspeed/logoff");
      // Once logged off, the same u row redirects to login, carrying the page to return to.
      assertEquals("/myspeed/login?page=%2Fmyspeed%2FPriraVik%2Fticket", s.get("/myspeed/PriraVik/ticket").header("Location"));
      s.stop();
    }
  }

  @Test
  void agentGetsATicket() throws Exception
  {
    try (TestServer s = new TestServer("web-ticket")) {
      s.start();
      // An agent asks on the ra path with t=100; a browser asks on the bare path.
      TestServer.Reply r = s.get("/myspeed/PriraVik/ticket/ra?t=100");
      assertEquals(200, r.code);
      // A ticket is 40 hex digits, a comma, then a number.
      assertTrue(r.body().matches("[0-9a-f]{40},[0-9]+"), r.body());
      String browser = s.get("/myspeed/PriraVik/ticket").body();
      assertTrue(browser.matches("[0-9a-f]{40},[0-9]+"), browser);
      // Two requests get different ticket ids.
      assertNotEquals(r.body().split(",")[0], browser.split(",")[0]);
      s.stop();
    }
  }

  @Test
  void refusedTicketsDoNotPushBackTheNextOne() throws Exception
  {
    try (TestServer s = new TestServer("web-ticket-delay")) {
      // A ticket each 2 s, none more than 2 s ahead
      Files.writeString(new File(s.dir, "settings.db").toPath(), "ServerDelayEnabled=yes\nServerDelay=2000\nMaximumDelay=2\n");
      s.start();
      for (int i = 0; i < 3; i++) // the first two are given
        s.get("/myspeed/PriraVik/ticket");
      // The fourth request is refused as well, answered with MAX instead of a ticket.
      assertTrue(s.get("/myspeed/PriraVik/ticket").body().startsWith("MAX,"));
      // The next free slot is 4 s after the first ticket, so it has passed by 4.5 s. Had each
      // refusal moved the slot 2 s later, it would lie 4 s ahead and be refused again.
      Thread.sleep(4500);
      String ticket = s.get("/myspeed/PriraVik/ticket").body();
      assertTrue(ticket.matches("[0-9a-f]{40},[0-9]+"), ticket);
      s.stop();
    }
  }

  // ---- behind the licence check: the websocket speed test itself ----

  static void sendFrame(OutputStream out, byte[] payload) throws Exception
  {
    // Payload byte i is XORed with mask[i % 4]; the server undoes this with the same four bytes.
    byte[] mask = {1, 2, 3, 4}; // a browser masks what it sends
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // 0x81 sets FIN with opcode 1, a text frame.
    b.write(0x81);
    // 0x80 sets the mask bit; the low 7 bits carry lengths of 0 to 125 directly.
    b.write(0x80 | payload.length); // payloads here are below 126
    b.write(mask);
    for (int i = 0; i < payload.length; i++)
      b.write(payload[i] ^ mask[i % 4]);
    out.write(b.toByteArray());
    out.flush();
  }

  static byte[] readFrame(DataInputStream in) throws Exception
  {
    // The first byte (FIN and opcode) is read and ignored.
    in.readUnsignedByte();
    // The low 7 bits give the length: 126 means a 16-bit length follows, 127 a 64-bit one. No mask
    // key is read, so server frames are taken as unmasked.
    int len = in.readUnsignedByte() & 0x7f;
    if (len == 126)
      len = in.readUnsignedShort();
    else if (len == 127)
      len = (int) in.readLong();
    byte[] b = new byte[len];
    in.readFully(b);
    return b;
  }

  @Test
  void webSocketProcessorRunsTheDownloadThenTheUpload() throws Exception
  {
    // A loopback socket pair hands the processor a connection as if already upgraded, with no HTTP
    // server involved.
    try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        Socket client = new Socket("127.0.0.1", ss.getLocalPort());
        Socket server = ss.accept()) {
      client.setSoTimeout(30000);
      // The upgraded connection: only the end of the test calls back the MySpeedClient
      new WebSocketProcessor(null, server.getInputStream(), server.getOutputStream());
      OutputStream out = client.getOutputStream();
      DataInputStream in = new DataInputStream(client.getInputStream());

      // Download: frames of b random bytes and CRLF for s ms, then *stop*
      sendFrame(out, "*Download*b=1000&s=1000&i=0&pad=xxxxxxxx".getBytes(StandardCharsets.US_ASCII));
      // With b=1000, each data frame is 1000 bytes plus CRLF, 1002 in all. The first frame of any
      // other length ends the loop and must be *stop* with CRLF.
      int frames = 0;
      byte[] f;
      while ((f = readFrame(in)).length == 1002)
        frames++;
      assertTrue(frames > 0);
      assertEquals("*stop*\r\n", new String(f, StandardCharsets.US_ASCII));

      // Upload: a 10-byte frame starts it, a 6-byte frame ends it; the reply counts the frames and their bytes
      sendFrame(out, new byte[10]);
      // Three 100-byte frames.
      for (int i = 0; i < 3; i++)
        sendFrame(out, new byte[100]);
      // a 200-byte frame (16-bit length, zero mask) whose first two bytes come alone
      out.write(new byte[] {(byte) 0x81, (byte) 0xfe});
      // Flushing, then sleeping 200 ms, makes the header arrive in pieces, so the processor must
      // wait for the rest of the frame.
      out.flush();
      Thread.sleep(200);
      // Length bytes 0 and 200 give 200, and a mask of four zero bytes leaves the payload
      // unchanged.
      out.write(new byte[] {0, (byte) 200, 0, 0, 0, 0});
      out.write(new byte[200]);
      // The 6-byte frame ends the upload.
      sendFrame(out, new byte[6]);
      String result = new String(readFrame(in), StandardCharsets.US_ASCII);
      // b counts whole frames on the wire, headers included, for the five frames before the 6-byte
      // end: 16 (10+6) + 3×106 + 208 (200+8) = 542, and c=5 counts those same frames.
      assertTrue(result.matches("\\*upload\\*,t=[0-9]+,b=542,c=5\r\n"), result);
    }
  }

  @Test
  void httpsAnswersWhenTheKeystoreIsInData() throws Exception
  {
    try (TestServer s = new TestServer("web-https")) {
      int sslPort = TestServer.freePort();
      // Set in the ini before start so the HTTPS listener opens on this port.
      s.setIni("SSLPort", "" + sslPort);
      // A keystore holding a certificate for localhost, with the password given.
      s.makeKeystore("pelvetro.jks", "password", "localhost");
      s.start();

      SSLContext ctx = SSLContext.getInstance("TLS");
      // Accepts any certificate, so the one from makeKeystore needs no trust-store entry.
      ctx.init(null, new TrustManager[] {new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] c, String a) {}
        public void checkServerTrusted(X509Certificate[] c, String a) {}
        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
      }}, null);
      String reply = null;
      for (int i = 0; i < 50 && reply == null; i++) { // the https thread starts after the web server
        try (Socket so = ctx.getSocketFactory().createSocket("127.0.0.1", sslPort)) {
          so.setSoTimeout(30000);
          so.getOutputStream().write("GET /myspeed/login HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
          InputStream in = so.getInputStream();
          reply = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (ConnectException e) {
          // A refused connect means the listener is not up yet: retry every 200 ms, up to 50
          // times, about 10 s.
          Thread.sleep(200);
        }
      }
      // Null means every attempt was refused.
      assertNotNull(reply);
      assertTrue(reply.startsWith("HTTP/1.0 200 "), reply);
      assertTrue(reply.contains("<h1>Log In</h1>"));
      s.stop();
    }
  }
}
