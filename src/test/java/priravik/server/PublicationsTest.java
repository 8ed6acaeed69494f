/*
 * Each test starts a server, logs on and drives the publications admin page, mostly through
 * create, which posts the form and then polls the progress view. Results are checked both on disk
 * under www/publish and over HTTP: a page written, served, kept over a restart and deleted; a
 * failed save shown and then cleared by the next create; pages of signed applets rewritten at
 * start; and a remote agent page whose creation stores an agent with a list test.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Publications made, followed and deleted on the admin page, their pages served from www/publish. */
class PublicationsTest
{
  private static final String PAGE = "/myspeed/admin/publications";

  /** Posts the create form, then follows the progress page until the job is complete. */
  private static String create(TestServer s, String fields) throws Exception
  {
    // A successful create answers with a 302 redirect; the job then runs while the page reports
    // it.
    assertEquals(302, s.post(PAGE, "action=create&" + fields).code);
    // Polls every 200 ms for up to 30 s; the last body is returned even past the deadline, so
    // callers check its text themselves.
    long end = System.currentTimeMillis() + 30000;
    String body;
    while ((body = s.get(PAGE + "?progress=yes").body()).contains("is being created")
        && System.currentTimeMillis() < end)
      Thread.sleep(200);
    return body;
  }

  @Test
  void pageIsWrittenServedKeptOverARestartAndDeleted() throws Exception
  {
    try (TestServer s = new TestServer("publish")) {
      s.start();
      s.login();
      // The url /publish/speed is written under www/publish, giving
      // www/publish/publish/speed.html, and served at /publish/speed.
      String body = create(s, "type=applet&url=%2Fpublish%2Fspeed&pagename=Speed+Test&template0=basic&testspecid=-2");
      assertTrue(body.contains("has been created, its page is"), body);
      assertTrue(new File(s.dir, "www/publish/publish/speed.html").isFile());
      TestServer.Reply r = s.get("/publish/speed");
      assertEquals(200, r.code);
      assertTrue(r.body().contains("<param name=\"config\" value=\"speed_test\">"), r.body());
      s.stop();

      // The same run folder is started again, so the page and the listing must come from what was
      // stored.
      s.start();
      s.login();
      assertEquals(200, s.get("/publish/speed").code);
      // The hidden pubid field of the listed publication is what the delete action takes.
      Matcher m = Pattern.compile("name=\"pubid\" value=\"([^\"]+)\"").matcher(s.get(PAGE).body());
      assertTrue(m.find(), "the publication is listed after the restart");
      body = s.post(PAGE, "action=delete&pubid=" + m.group(1)).body();
      assertTrue(body.contains("The publication has been deleted."), body);
      assertFalse(new File(s.dir, "www/publish/publish/speed.html").exists());
      assertEquals(404, s.get("/publish/speed").code);
      s.stop();
    }
  }

  @Test
  void aFailedSaveIsShownAndClearedByTheNextCreate() throws Exception
  {
    try (TestServer s = new TestServer("publish-error")) {
      File db = new File(s.dir, "publications.db");
      // A directory where the store file belongs makes saving the publication fail.
      assertTrue(db.mkdir()); // the store cannot be written
      s.start();
      s.login();
      String body = create(s, "type=applet&url=a&pagename=a");
      assertTrue(body.contains("could not be created: Could not save the publication"), body);
      // When the save fails no page is written.
      assertFalse(new File(s.dir, "www/publish/a.html").exists());
      // With the directory gone the next create can save, and its message replaces the earlier
      // error.
      assertTrue(db.delete());
      body = create(s, "type=applet&url=b&pagename=b");
      assertTrue(body.contains("has been created, its page is"), body);
      assertEquals(200, s.get("/b").code);
      s.stop();
    }
  }

  @Test
  void signedAppletUpgradeAtStartSetsThePermissionsOfEachPage() throws Exception
  {
    try (TestServer s = new TestServer("publish-signed")) {
      // With SuspendHtmlUpgrade set to no the upgrade of published pages runs at start.
      s.setIni("SuspendHtmlUpgrade", "no");
      File dir = new File(s.dir, "www/publish");
      dir.mkdirs();
      String applet = "<applet code=\"x\" archive=\"/myspeed/myspeed_s_8.jar,/myspeed/plugins_s_8.jar\">";
      String sandbox = "<param name=\"permissions\" value=\"sandbox\"></param>";
      // a.html carries the sandbox permissions param and b.html has none: after start a.html holds
      // all-permissions, while b.html gets the sandbox param right after its applet tag.
      Files.writeString(new File(dir, "a.html").toPath(), "<html>" + applet + sandbox + "</applet></html>");
      Files.writeString(new File(dir, "b.html").toPath(), "<html>" + applet + "</applet></html>");
      s.start();
      assertTrue(Files.readString(new File(dir, "a.html").toPath()).contains("value=\"all-permissions\""));
      assertTrue(Files.readString(new File(dir, "b.html").toPath()).contains(applet + sandbox));
      s.stop();
    }
  }

  @Test
  void remoteAgentListPageGetsAListTestAndADefaultAgentName() throws Exception
  {
    try (TestServer s = new TestServer("publish-ra")) {
      s.start();
      s.login();
      // A blank page name, a list test of 3 runs with a pause of 5.
      create(s, "type=ra&url=ra&pagename=&doprompt=yes&prompt=Name&testtype=list&numtests=3&listpause=5");
      String[] f = null;
      // A line of agents.db with more than 7 fields whose Base64 name in field 1 starts with
      // "Agent-" is taken; splitting with -1 keeps empty trailing fields, and the last match wins.
      for (String l : Files.readAllLines(new File(s.dir, "agents.db").toPath()))
        if (l.split(",").length > 7 && new String(Base64.getDecoder().decode(l.split(",")[1])).startsWith("Agent-"))
          f = l.split(",", -1);
      assertNotNull(f, "an agent named by default for a blank page name");
      // Field 7 is the Base64 test spec; its parts split on "|" carry the test kind at index 3,
      // "2" for a list test.
      String[] test = new String(Base64.getDecoder().decode(f[7])).split("\\|");
      assertEquals("2", test[3], "a list test, not an endless one");
      s.stop();
    }
  }
}
