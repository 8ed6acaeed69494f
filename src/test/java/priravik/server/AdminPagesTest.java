/*
 * Drives the admin pages through TestServer the way an admin would, one change after another, and
 * then checks that each change is still there after the server restarts. restart stops the running
 * server, which must exit with 0, and starts and logs in a new one in the same run folder. The old
 * server is still closed by its own try block afterwards. The pages covered are ACTs and ACT
 * groups, test specifications, applet configurations, HTTPS settings, plugins and clearing the
 * database. Several tests also look at the files in the run folder.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The management pages of issue 14, used as an admin does: each change made on its page is
 * still there after a restart of the server.
 */
class AdminPagesTest
{
  /** Stops the server and starts a new one in the same run folder, logged in again. */
  private static TestServer restart(TestServer s) throws Exception
  {
    assertEquals(0, s.stop());
    // The new server reads the same folder, so anything it shows must have been saved to disk.
    return new TestServer(s.dir).start().login();
  }

  @Test
  void actCheckedInIsPermittedEditedGroupedAndKeptOverARestart() throws Exception
  {
    String acts = "/myspeed/admin/acts";
    try (TestServer s = new TestServer("acts").start().login()) {
      // "Lab%2C+floor+2" decodes to "Lab, floor 2", which the page shows after the restart.
      String checkin = "/myspeed/rta/accessctconfig?boarduid=ACT7&vip=127.0.0.1&locn=Lab%2C+floor+2&server=0&uptime=5&fwv=-1&localid=box";
      // An ACT that is not yet permitted gets "-" for its instance and 0 as its task hash.
      assertEquals("instanceid=-\r\ntaskhash=0\r\n", s.get(checkin).body());
      // The check-in saves the ACT on its own thread; the page edits a copy read from that file
      long end = System.currentTimeMillis() + 10000;
      // Waits up to 10 seconds for act-ACT7.db, because the check-in answers before the save on
      // the other thread is done.
      while (!new File(s.dir, "acts/act-ACT7.db").exists() && System.currentTimeMillis() < end)
        Thread.sleep(100);
      String body = s.page(acts, null);
      assertTrue(body.contains("1 ACTs: 1 connected in the last 24 hours, 0 never connected."), body);
      assertTrue(body.contains("AwaitingPermit"), body);
      // negotiatemtu is left out of the form, as a browser does for an unticked box, so after the
      // restart it shows unchecked.
      body = s.page(acts, "action=save&id=ACT7&name=Front+desk&location=Lab%2C+floor+2&mtu=1400&nqc=yes&webconfig=yes&agentid="
          + AgentPages.agentId(s, "Local Tasks"));
      assertTrue(body.contains("The ACT ACT7 has been saved."), body);
      // An agent is set, but the ACT gets its instance only once permitted
      assertEquals("instanceid=-\r\ntaskhash=0\r\n", s.get(checkin).body());
      assertTrue(s.page(acts, "action=permit&id=ACT7").contains("The ACT ACT7 has been saved."));
      // Once permitted, the check-in gets a numeric instance id.
      assertTrue(s.get(checkin).body().matches("instanceid=\\d+\r\ntaskhash=0\r\n"));
      assertTrue(s.page(acts, "action=addgroup&group=Branch").contains("The ACT groups have been saved."));
      assertTrue(s.page(acts, "action=assign&group=Branch&user=admin").contains("The ACT groups have been saved."));

      try (TestServer t = restart(s)) {
        body = t.page(acts + "?id=ACT7", null);
        assertTrue(body.contains("<td>Front desk</td><td>Permitted</td>"), body);
        assertTrue(body.contains("name=\"mtu\" size=\"40\" value=\"1400\""), body);
        assertTrue(body.contains("name=\"location\" size=\"40\" value=\"Lab, floor 2\""), body);
        assertTrue(body.contains("name=\"nqc\" value=\"yes\" checked"), body);
        assertTrue(body.contains("name=\"negotiatemtu\" value=\"yes\">"), body); // unticked, so off
        assertTrue(body.contains("<tr><td>Branch</td><td>admin</td>"), body);
        assertTrue(t.page(acts, "action=deny&id=ACT7").contains("has been saved."));
        // A denied ACT's check-in is answered with the bare text "accessdenied".
        assertEquals("accessdenied", t.get(checkin).body());
        assertTrue(t.page(acts, "action=delete&id=ACT7").contains("The ACT ACT7 has been deleted."));
        // Deleting the ACT also removes its file.
        assertFalse(new File(t.dir, "acts/act-ACT7.db").exists());
        assertTrue(t.page(acts, null).contains("0 ACTs"));
        t.stop();
      }
    }
  }

  @Test
  void actGroupsFileThatCannotBeReadIsKept() throws Exception
  {
    try (TestServer s = new TestServer("actgroups")) {
      File f = new File(s.dir, "actgroups.db");
      // The groups file holds text that cannot be read as a map.
      Files.writeString(f.toPath(), "not a map");
      s.start().login();
      assertTrue(s.page("/myspeed/admin/acts", null).contains("0 ACTs"));
      assertEquals(0, s.stop());
      // After start, page use and stop, the file still holds the same text, so the server did not
      // overwrite it.
      assertEquals("not a map", Files.readString(f.toPath(), StandardCharsets.ISO_8859_1));
    }
  }

  @Test
  void testSpecMadeFromThePluginsFieldsAndADeletionAreKeptOverARestart() throws Exception
  {
    String specs = "/myspeed/admin/testspecs";
    try (TestServer s = new TestServer("testspecs")) {
      s.installProbePlugin();
      s.start().login();
      String body = s.page(specs, null);
      // The form fields come from the probe plugin's fields: host, and port with its default of
      // 80.
      assertTrue(body.contains("name=\"f.host\""), body);
      assertTrue(body.contains("name=\"f.port\" size=\"40\" value=\"80\""), body);
      body = s.page(specs, "action=create&plugin=probe&name=Probe+web&f.host=web.example&f.port=8080");
      assertTrue(body.contains("The test specifications have been saved."), body);
      // Deletes the spec with id 1. After the restart no row named "Speed and Route Test" remains,
      // and "Probe web" does.
      assertTrue(s.page(specs, "action=delete&id=1").contains("have been saved."));

      try (TestServer t = restart(s)) {
        body = t.page(specs, null);
        // Both orders of host and port are accepted, since the order the fields are printed in is
        // not fixed.
        assertTrue(body.matches("(?s).*<td>Probe web</td><td>probe \\{(host=web.example, port=8080|port=8080, host=web.example)\\}<br>.*"), body);
        assertFalse(body.contains("<td>Speed and Route Test</td>"), body);
        t.stop();
      }
    }
  }

  @Test
  void appletConfigCopiedAndEditedIsKeptOverARestart() throws Exception
  {
    String cfgs = "/myspeed/admin/appletconfigs";
    try (TestServer s = new TestServer("appletconfigs").start().login()) {
      String body = s.page(cfgs, "action=copy&newconfig=branch&config=default");
      assertTrue(body.contains("The configuration branch has been created."), body);
      // The copy starts with loadanimation ticked.
      assertTrue(body.contains("name=\"f.loadanimation\" value=\"yes\" checked>"), body);
      // As a browser posts the form: the shown HTML text back unchanged, loadanimation unticked
      body = s.page(cfgs, "action=save&config=branch&f.start=Go+now&f.autostart=yes"
          + "&f.analysislink=%3Cb%3EResults+analysis+for%3A+%250%3C%2Fb%3E");
      assertTrue(body.contains("The configuration branch has been saved."), body);

      try (TestServer t = restart(s)) {
        body = t.page(cfgs + "?config=branch", null);
        assertTrue(body.contains("name=\"f.start\" size=\"40\" value=\"Go now\""), body);
        assertTrue(body.contains("name=\"f.autostart\" value=\"yes\" checked>"), body);
        assertTrue(body.contains("name=\"f.loadanimation\" value=\"yes\">"), body);
        // The configuration is stored in www/branch.bin as UTF-16 text holding the HTML unescaped.
        String file = new String(Files.readAllBytes(new File(t.dir, "www/branch.bin").toPath()), StandardCharsets.UTF_16);
        assertTrue(file.contains("analysislink=<b>Results analysis for: %0</b>"), file);
        assertTrue(t.page(cfgs, "action=delete&config=branch").contains("has been deleted."));
        assertFalse(new File(t.dir, "www/branch.bin").exists());
        t.stop();
      }
    }
  }

  @Test
  void httpsSettingsStartTheHttpsServerAfterARestart() throws Exception
  {
    try (TestServer s = new TestServer("https")) {
      // SSLPort is set in the ini file to a free port. The key store is made with its password and
      // host name before the first start.
      s.setIni("SSLPort", "" + TestServer.freePort());
      s.makeKeystore("site.jks", "secret123", "mcs.example");
      s.start().login();
      assertTrue(s.page("/myspeed/admin/https", null).contains("HTTPS server: not running"));
      String body = s.page("/myspeed/admin/https", "certfqdn=mcs.example&keystore=site.jks&password=secret123");
      assertTrue(body.contains("The HTTPS settings have been saved."), body);

      try (TestServer t = restart(s)) {
        // After the restart, polls every 300 ms for up to 15 seconds until the page reports the
        // HTTPS server running.
        long end = System.currentTimeMillis() + 15000;
        while (!(body = t.page("/myspeed/admin/https", null)).contains("HTTPS server: running")
            && System.currentTimeMillis() < end)
          Thread.sleep(300);
        assertTrue(body.contains("HTTPS server: running, key store file: present"), body);
        assertTrue(body.contains("name=\"certfqdn\" size=\"40\" value=\"mcs.example\""), body);
        t.stop();
      }
    }
  }

  @Test
  void pluginsWithinATrialLicenceStayAllEnabled() throws Exception
  {
    String plugins = "/myspeed/admin/plugins";
    try (TestServer s = new TestServer("plugins")) {
      s.installProbePlugin();
      s.start().login();
      String body = s.page(plugins, null);
      assertTrue(body.contains("The license enables every plugin."), body);
      assertTrue(body.contains("<tr><td>probe</td><td>Connect Probe</td><td>1</td><td>yes</td><td>yes</td><td>yes</td></tr>"), body);
      // The trial licence enables every plugin: narrowing the list is refused
      body = s.page(plugins, "p-99=");
      assertTrue(body.contains("there is nothing to choose"), body);

      try (TestServer t = restart(s)) {
        body = t.page(plugins, null);
        assertTrue(body.contains("<td>Connect Probe</td><td>1</td><td>yes</td><td>yes</td><td>yes</td>"), body);
        assertTrue(body.contains("name=\"p-99\" value=\"yes\" checked>"), body);
        t.stop();
      }
    }
  }

  @Test
  void clearedDatabaseStaysEmptyAfterARestart() throws Exception
  {
    String db = "/myspeed/admin/database";
    try (TestServer s = new TestServer("database")) {
      s.installProbePlugin();
      s.start().login();
      // Posts one probe result directly to the report path, with the plugin's fields, a sid and
      // the source "ra".
      assertEquals(200, s.post("/myspeed/PriraVik/report",
          "&testto=127.0.0.1:80&probe.connecttime=42&probe.port=80&sid=tester&src=ra&plugin=probe").code);
      assertEquals(200, s.report("1").code);
      assertTrue(s.page(db, null).contains("Latest result: 1 ("));
      assertTrue(s.page(db, "action=cleanup").contains("clean-up"));
      // Without confirm=yes, clear deletes nothing, and the result is still served.
      assertTrue(s.page(db, "action=clear").contains("Nothing has been deleted"));
      assertEquals(200, s.get("/myspeed/db/report?id=1").code);
      assertTrue(s.page(db, "action=clear&confirm=yes").contains("The database has been cleared."));
      // After the confirmed clear, result 1 gives 404, and still does after the restart.
      assertEquals(404, s.get("/myspeed/db/report?id=1").code);

      try (TestServer t = restart(s)) {
        assertEquals(404, t.get("/myspeed/db/report?id=1").code);
        assertTrue(t.page(db, null).contains("Latest result: none."));
        t.stop();
      }
    }
  }
}
