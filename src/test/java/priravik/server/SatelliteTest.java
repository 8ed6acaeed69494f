package priravik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Satellite mode: a second server (satellite.id and the satellite.ini downloaded from the master's
 * page in its folder) checks in with the master, takes its options and plugins, and stops when
 * deleted there.
 */
class SatelliteTest
{
  @Test
  void satelliteChecksInTakesOptionsAndPluginAndStopsWhenDeleted() throws Exception
  {
    try (TestServer master = new TestServer("satmaster"); TestServer sat = new TestServer("satellite")) {
      File plugin = master.installProbePlugin();
      master.start();
      String id = addSatellite(master, "Branch");
      // A setting of the master's configuration page that the satellite should take over
      master.post("/myspeed/admin/serverconfig", "httpport=" + master.port + "&rootredirect=/frommaster.html");

      TestServer.Reply ini = master.get("/myspeed/admin/satellites?download=" + id);
      assertEquals("host=127.0.0.1:" + master.port + "\r\nssid=" + id + "\r\n", ini.body());
      Files.write(new File(sat.dir, "satellite.ini").toPath(), ini.data);
      new File(sat.dir, "satellite.id").createNewFile();
      sat.start();

      // Its second check-in (60 s on) reports the plugin it fetched and gets the options
      TestServer.waitFor("the plugin reported", 150000,
          () -> master.get("/myspeed/admin/satellites").body().contains("Probe Running"));
      assertArrayEquals(Files.readAllBytes(plugin.toPath()),
          Files.readAllBytes(new File(sat.dir, "plugins/probe.mcsplugin").toPath()));
      assertTrue(master.get("/myspeed/admin/satellites").body().contains("127.0.0.1:" + sat.port));
      TestServer.waitFor("the master's options", 30000, () -> "/frommaster.html".equals(sat.get("/").header("Location")));
      assertEquals("" + sat.port, sat.readIni("ServerPort"));

      master.post("/myspeed/admin/satellites", "action=delete&id=" + id);
      TestServer.waitFor("the satellite to stop", 90000, () -> !sat.isRunning());
      assertTrue(new File(sat.dir, "satellite.ini").exists());
      assertFalse(master.get("/myspeed/admin/satellites").body().contains(id));
      assertEquals(0, master.stop());
    }
  }

  @Test
  void checkInRules() throws Exception
  {
    try (TestServer master = new TestServer("satrules")) {
      master.start();
      String id = addSatellite(master, "Rules");
      String url = "/myspeed/satellite/checkin?ssid=" + id;

      // Unknown ssid: uninstall
      assertEquals("uninstall", master.post("/myspeed/satellite/checkin?ssid=1", "ssid=1").body().trim());

      // No options before the satellite reports its port (setConfig sets the port); the '+' of
      // Base64 survives the form body ("up~~~" encodes to "dXB+fn4=")
      String body = master.post(url, "ssid=" + id + "&status=\\" + TestServer.base64("up~~~")
          + "&serverurl=\\" + TestServer.base64("-") + "&BINDPORT=\\" + TestServer.base64("0")).body();
      assertFalse(body.contains("options="));
      assertTrue(body.contains("plugins="));
      assertTrue(master.get("/myspeed/admin/satellites").body().contains("up~~~"));

      // Its options keep its own port; "any/all" is the address it calls from
      body = master.post(url, "ssid=" + id + "&status=\\" + TestServer.base64("up")
          + "&serverurl=\\" + TestServer.base64("any/all:8123") + "&BINDPORT=\\" + TestServer.base64("8123")).body();
      Matcher m = Pattern.compile("options=(\\S+)").matcher(body);
      assertTrue(m.find(), body);
      assertTrue(new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8).contains("httpport=8123\r\n"));
      assertTrue(master.get("/myspeed/admin/satellites").body().contains("127.0.0.1:8123"));

      // Refused while the satellite user lacks the satellite permission (a password keeps the
      // user's permissions over the reload: User.fromString drops users without one)
      master.post("/myspeed/admin/users", "username=satellite&password=x&action=save&auth1=yes");
      assertEquals(403, master.post(url, "ssid=" + id).code);
      assertEquals(0, master.stop());
    }
  }

  private static String addSatellite(TestServer master, String name) throws Exception
  {
    Matcher m = Pattern.compile("download=(\\d+)").matcher(
        master.login().post("/myspeed/admin/satellites", "action=add&name=" + name).body());
    assertTrue(m.find());
    return m.group(1);
  }

}
