/*
 * Each test runs a server in a run folder of its own and reads what it answers: the admin
 * licensing page, the reply of the ticket/ra request and the root page. One test starts on a fresh
 * folder with a key file the licence service refuses, one seeds the first-start record thirty days
 * back so the trial has run out, and one appends a redirect setting to settings.db while the
 * server runs and polls until the root page follows it.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

/** The trial counted from the first start, the licence server refusing keys, and a settings store reloaded from disk. */
class LicenceAndSettingsTest
{
  /**
   * The licensing page is an admin page, so each call logs on first and returns the page body.
   */
  private static String licensing(TestServer s) throws Exception
  {
    return s.login().get("/myspeed/admin/serverlicensing").body();
  }

  @Test
  void freshTrialRunsAndARefusedKeyFileStays() throws Exception
  {
    try (TestServer s = new TestServer("trial")) {
      Files.writeString(new File(s.dir, "license.txt").toPath(), "MCS-V10R10F255-ABCDEFGHIJKLMNOPQ");
      s.start();
      assertTrue(licensing(s).contains("Trial days remaining: 30"));
      // While the trial runs the ticket reply does not start with MAX, unlike the expired case
      // below.
      assertFalse(s.get("/myspeed/PriraVik/ticket/ra").body().startsWith("MAX"));
      // A refused key leaves license.txt in place.
      assertTrue(new File(s.dir, "license.txt").exists());
      assertTrue(s.consoleLog().contains("License key result: The license key could not be activated"));
      s.stop();
    }
  }

  @Test
  void trialExpiresThirtyDaysAfterTheFirstStart() throws Exception
  {
    try (TestServer s = new TestServer("expired")) {
      // The first start is set thirty days before today in UTC, so a 30-day trial counted from it
      // has no days left.
      Files.writeString(new File(s.dir, "lh-mcs.txt").toPath(),
          "first=" + LocalDate.now(ZoneOffset.UTC).minusDays(30) + "\n");
      s.start();
      assertTrue(licensing(s).contains("Your trial has expired"));
      assertTrue(s.get("/myspeed/PriraVik/ticket/ra").body().startsWith("MAX"));
      s.stop();
    }
  }

  @Test
  void settingsChangedOnDiskAreTakenWithoutRestart() throws Exception
  {
    try (TestServer s = new TestServer("settings")) {
      s.start();
      assertNotEquals(302, s.get("/").code);
      File f = new File(s.dir, "settings.db");
      Files.writeString(f.toPath(), Files.readString(f.toPath()) + "\nRootPageRedirect=/myspeed/login\n");
      // The store is reread from disk without a restart, so this polls every 500 ms for up to 20
      // s; on the deadline the loop ends and the asserts report the miss.
      long end = System.currentTimeMillis() + 20000;
      TestServer.Reply r;
      while ((r = s.get("/")).code != 302 && System.currentTimeMillis() < end)
        Thread.sleep(500);
      assertEquals(302, r.code);
      assertTrue(r.header("Location").endsWith("/myspeed/login"));
      s.stop();
    }
  }
}
