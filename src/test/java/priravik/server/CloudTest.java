package priravik.server;

import static org.junit.jupiter.api.Assertions.*;

import com.pelvetro.crypt.SHA;
import com.pelvetro.lm.LHelp;
import com.pelvetro.util.ED;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A customer server and a cloud controller on this machine. The controller runs in this JVM
 * (Boot.main in its own run folder) and, as no trial has licence value 'G', its listener and
 * relay are started here directly, past CloudManager.start's check, and Boot is given this
 * manager and a licence answering 'G' (past Boot.getCloudManager's check). The customer is a server
 * of its own whose JVM resolves the controller's host name, cloud.example, to a loopback
 * address through a hosts file (-Djdk.net.hosts.file). The controller listens on port 80 of
 * that address, as its code says: binding it needs root (or CAP_NET_BIND_SERVICE).
 */
class CloudTest
{
  static final String CLOUD = "127.0.0.13";  // the controller's address, loopback
  static final String VIP = "127.13.0.0";     // the one vip of cloud.db (never called)
  static final String RIP = "127.0.0.14";     // the real ACT behind it, loopback

  static TestServer controller, customer;
  static CloudManager cm;
  static String agentId, unid;

  @BeforeAll
  static void startBoth() throws Exception
  {
    // The customer: an agent with a test for the cloud's pseudo-board VNQ<its account> (below)
    customer = new TestServer("cloudcustomer");
    File hosts = new File(customer.dir, "hosts");
    write(hosts, CLOUD + " cloud.example\n127.0.0.1 localhost\n");
    customer.jvmOptions.add("-Djdk.net.hosts.file=" + hosts);
    customer.installProbePlugin();
    customer.start();
    customer.login();
    agentId = AgentPages.createAgentWithProbeTest(customer, "Cloud", 30);
    customer.stop();
    customer.setIni("ServerAddress", "127.0.0.1");

    // The controller: one location with one real ACT (RIP) behind vip 127.13.0.0, not yet checked in
    controller = new TestServer("cloudcontroller");
    controller.setIni("CloudServerAddress", CLOUD);
    write(new File(controller.dir, "cloud.db"), "# locations\n" +
        "loc=Testville,lat=51.5,long=-0.1,vip=127.13.0.,rip=" + RIP + ",cnt=1,loc1x=1,loc1y=2,loc2x=3,loc2y=4\n");
    System.setProperty("jexepack.exe", new File(controller.dir, "x.exe").toString());
    System.setProperty("user.home", controller.dir.toString());
    Boot.main(new String[] {"-nogui", "-nojvmcheck"});
    cm = new CloudManager();
    set(CloudManager.class, "g_cloads", new CloudLoads());
    call("load", cm);
    set(Boot.class, "g_cloudmanager", cm);
    set(Boot.class, "g_lh", new LHelp(controller.dir, "MCS", "MCS", 0, 0) {
      public int get(char c) { return c == 'G' ? 1 : super.get(c); }
    });
    Thread t = new Thread(cm::crun, "MSS-CloudManager");
    t.setDaemon(true);
    t.start();
    for (int i = 0; !listening(); i++) {
      assertTrue(i < 50, "the controller does not listen on " + CLOUD + ":80");
      Thread.sleep(100);
    }
    // Its account at Testville is its unid (the host id) + group 000; its ACT is kept where ACTs reads them
    unid = Boot.getLH().sSysIdHashHostid();
    write(new File(customer.dir, "acts/act-VNQ" + unid + "000.db"), "id=VNQ" + unid + "000,status=1,rtaid=" + agentId); // permitted
    customer.start();
  }

  @AfterAll
  static void stopBoth() throws Exception
  {
    if (customer != null) {
      customer.stop();
      customer.close();
    }
  }

  @Test
  void customerEchoIsCalledBackAndMatchesItsAddress() throws Exception
  {
    waitFor(controller, "CloudCalling client at 127.0.0.1 port " + customer.port + " has set external address");
    waitFor(customer, "CloudRegister.sendCloudEcho 200 response matching");
    assertEquals("127.0.0.1", customer.readIni("CloudCommunicationAddress"));
  }

  @Test
  void customerSendsItsPublicAddressesAndAnswersTheEchoOfItsKeyOnly() throws Exception
  {
    String addr = publicAddress();
    Assumptions.assumeTrue(addr != null, "this machine has no public IPv4 address: the customer sends no list");
    String log = waitFor(controller, "CloudClient.doEchoList kvl=");
    assertTrue(log.contains("CloudClient.doEchoList single=" + addr) ||
        log.contains("CloudClient.doEchoList multiple=" + addr), log);
    Matcher m = Pattern.compile("CloudClient.doEchoList kvl=.*\\bk=([0-9a-f]+)").matcher(log);
    assertTrue(m.find(), log);
    // The customer listens on loopback only: the echo of its key there, then of another key
    String l = "/myspeed/cloud/echolist?l=" + ED.encode("127.0.0.1") + "&p=" + customer.port;
    assertEquals("200", cloud(l + "&k=" + m.group(1)));
    waitFor(controller, "CloudClient.doSendEchoIp 200 response from 127.0.0.1");
    assertEquals("200", cloud(l + "&k=0" + m.group(1)));
    waitFor(controller, "CloudClient.doSendEchoIp response=501");
  }

  @Test
  void echoListAnswersWhenAListedServerNeverReplies() throws Exception
  {
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      String l = "/myspeed/cloud/echolist?l=" + ED.encode("127.0.0.1") + "&p=" + silent.getLocalPort() + "&k=1";
      assertEquals("200", assertTimeoutPreemptively(Duration.ofSeconds(20), () -> cloud(l)));
    }
  }

  @Test
  void customerPageListsTheLocationsAndAddMakesTheAccount() throws Exception
  {
    String page = addTestville();
    assertTrue(page.contains("<tr><td>Testville</td><td>51.5</td><td>-0.1</td><td>no</td><td>no</td>"), page);
    assertTrue(page.contains("Cloud licences available: 0; locations in use today: 0;"), page);
    // 551 once the other test has made it
    assertTrue(page.contains("Add Testville: the controller answered 200 (account created).") ||
        page.contains("Add Testville: the controller answered 551"), page);
    assertEquals(VIP, new CloudACT(unid + "000").getVIP());
  }

  @Test
  void relayPullsTheCustomersTasksForTheActAtTheRipAndDropsThemOnRelease() throws Exception
  {
    addTestville();
    // The ACT at the rip checks in to the controller (no vip: the caller's address is taken),
    // which records it, so the relay finds it behind the vip and checks in to the customer
    TestServer act = new TestServer(controller.dir);
    act.from = InetAddress.getByName(RIP);
    assertTrue(act.get("/myspeed/rta/accessctconfig?boarduid=ACT1").body().startsWith("instanceid=" + VIP + "\r\n"));
    call("readCloudACTs", null);
    String tasks = (String) CloudManager.getCloudLoads().getCloudLoad(VIP).getTasksHM().get("127.0.0.1");
    assertNotNull(tasks);
    assertTrue(tasks.matches(agentId + ",[^,]+,n,;v2\\|12\\|[^;]*\\|probe\\|[^;]*;,;,30"), tasks);

    // Its poll and next check-in: the merged workorder (the customer's task, keyed by its
    // address) and its hash
    String work = act.get("/myspeed/rta/tasks?instanceid=" + VIP).body();
    assertTrue(work.matches("tasks=0,[^,]+,n,;v2\\|14\\|[^|]*\\|2\\|127\\.0\\.0\\.1\\|[^;]*;,[^,]*,15\r\n"), work);
    assertEquals("instanceid=" + VIP + "\r\ntaskhash=" + SHA.compute(work.substring(6).trim()) + "\r\n",
        act.get("/myspeed/rta/accessctconfig?boarduid=ACT1").body());

    // The customer gives the location up (/cloud/delme): the next pass empties the load
    assertEquals("200", cloud("/myspeed/cloud/delme?unid=" + unid + "&locn=Testville&ip=127.0.0.1"));
    call("readCloudACTs", null);
    assertNull(CloudManager.getCloudLoads().getCloudLoad(VIP).getTasksHM().get("127.0.0.1"));
    assertFalse(new File(controller.dir, "cacts/cact-" + unid + "000.db").exists());
  }

  @Test
  void controllerAnswersWrongRequestsWithTheirCodes() throws Exception
  {
    assertEquals("501", cloud("/myspeed/cloud/echo?i=" + ED.encode("127.0.0.1")));
    // An account request without its address (the caller's is taken)
    assertEquals("550", cloud("/myspeed/cloud/delme?unid=u1"));
    assertEquals("552", cloud("/myspeed/cloud/delme?unid=u9&locn=Testville"));
    // The customer's callbacks
    assertEquals("501", customer.get("/myspeed/cloud/echoip?k=").body());
    assertEquals("501", customer.get("/myspeed/cloud/calling?p=" + customer.port).body());
  }

  // ---- helpers ----

  /** The customer's cloud page once it has the controller's locations, after Add Testville. */
  static String addTestville() throws Exception
  {
    waitFor(customer, "CloudRegister.loadLocations 1 loaded");
    customer.login();
    return customer.page("/myspeed/admin/cloud", "action=add&locn=Testville");
  }

  static void set(Class<?> c, String name, Object value) throws Exception
  {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }

  static void call(String name, Object on) throws Exception
  {
    Method m = CloudManager.class.getDeclaredMethod(name);
    m.setAccessible(true);
    m.invoke(on);
  }

  static boolean listening()
  {
    try (Socket s = new Socket(CLOUD, 80)) {
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** A request to the controller's listener; the body. */
  static String cloud(String path) throws Exception
  {
    try (InputStream in = new URL("http", CLOUD, 80, path).openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
    }
  }

  /** The server's console log once it holds the text, or fails after 30 s. */
  static String waitFor(TestServer s, String text) throws Exception
  {
    long end = System.currentTimeMillis() + 30000;
    String log = "";
    while (System.currentTimeMillis() < end) {
      log = s.consoleLog();
      if (log.contains(text))
        return log;
      Thread.sleep(300);
    }
    fail("no \"" + text + "\" in the log of " + s.dir + ":\n" + log);
    return null;
  }

  /** An IPv4 address of this machine that is neither loopback nor private (RFC 1918). */
  static String publicAddress() throws Exception
  {
    for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
      for (InetAddress a : Collections.list(ni.getInetAddresses())) {
        String s = a.getHostAddress();
        if (a instanceof Inet4Address && !a.isLoopbackAddress() && !s.startsWith("0.") &&
            !s.startsWith("10.") && !s.startsWith("192.168.") && !s.matches("172\\.(1[6-9]|2\\d|3[01])\\..*"))
          return s;
      }
    return null;
  }

  static void write(File f, String text) throws Exception
  {
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), text, StandardCharsets.ISO_8859_1);
  }
}
