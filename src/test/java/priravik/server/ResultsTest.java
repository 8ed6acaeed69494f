/*
 * Each test makes a run folder through TestServer, starts the server in its own JVM, posts probe
 * results to /myspeed/PriraVik/report, and checks the stored record through the db/report page and
 * the dated files under db/. Bodies come from result(), wrapped by cprs() where the compressed
 * form is tested. report() polls, because a result is saved on a thread of its own. Restarts reuse
 * the folder through TestServer(File), so the second process reads back what the first wrote. The
 * try-with-resources close kills any process that stop() did not end.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.pelvetro.util.U;

/** Plugins hot-load; results posted as the agent posts them are stored, shown, read back, forwarded and cleaned up. */
class ResultsTest
{
  private static String result(int port, long ms, String console)
  {
    return "&testto=127.0.0.1:" + port + "&probe.connecttime=" + ms + "&probe.port=" + port
        + "&detail.console=" + URLEncoder.encode(console, StandardCharsets.UTF_8)
        + "&sid=tester&src=ra&plugin=probe";
  }

  /** The body as the agent sends it (AgentTest.doReportMSS): "!!cprs" then the zlib data. */
  private static byte[] cprs(String s)
  {
    // ISO-8859-1 turns each char below 256 into one byte, so the URL-encoded ASCII text goes into
    // the compressed data unchanged.
    byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The marker goes first and stays uncompressed; the other tests post plain form bodies without
    // it.
    out.writeBytes("!!cprs".getBytes(StandardCharsets.ISO_8859_1));
    out.writeBytes(U.compress(b, 0, b.length));
    return out.toByteArray();
  }

  @Test
  void pluginHotLoadsAndAPostedResultIsStoredShownAndReadBackAfterRestart() throws Exception
  {
    try (TestServer s = new TestServer("results")) {
      s.start();
      // The plugin is installed after start, so the running server's plugins watcher must load it.
      // Until then the report is not answered with 200, hence the retry loop below.
      s.installProbePlugin();
      byte[] body = cprs(result(s.port, 42, "probe: connected in 42 ms"));
      // The loop gives up after 30 s and keeps the last reply, so the assertion below shows that
      // reply's body if the plugin never loaded.
      long end = System.currentTimeMillis() + 30000;
      TestServer.Reply r;
      while ((r = s.request("POST", "/myspeed/PriraVik/report", body)).code != 200 && System.currentTimeMillis() < end)
        Thread.sleep(500);
      assertEquals(200, r.code, r.body());
      // The reply is testid=N with N positive and without a leading zero. In a fresh folder the
      // first record is 1, which report("1") relies on.
      assertTrue(r.body().matches("testid=[1-9][0-9]*"), r.body());

      String page = s.report("1").body();
      assertTrue(page.contains("Connect Probe result 1"), page);
      assertTrue(page.contains("<th align=\"left\">Connect Time</th><td>42 ms</td>"), page);
      assertTrue(page.contains("<pre>probe: connected in 42 ms</pre>"), page);
      assertTrue(page.contains("<td>tester</td>"), page);
      // Day files carry the UTC date in yyyyMMdd form. Taking the local date instead could name
      // the wrong file around midnight.
      String day = LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE);
      assertTrue(new File(s.dir, "db/probe-" + day + ".db").exists());
      assertTrue(new File(s.dir, "db/master-" + day + ".log.txt").exists());

      // A GET with query parameters alone stores a second result (id 2) here, without the marker,
      // the compressed body or a sid.
      assertEquals("ok", s.get("/myspeed/monitor/gotresponse?plugin=probe&probe.connecttime=7&instance=x&testspec=3").body());
      assertTrue(s.report("2").body().contains("<td>7 ms</td>"));
      // The server must end with 0 after the shutdown file; a forced kill after stop()'s 40 s wait
      // would give another code.
      assertEquals(0, s.stop());

      // Same folder, new process: record 1 must come back from disk with its console text.
      try (TestServer again = new TestServer(s.dir)) {
        again.start();
        page = again.report("1").body();
        assertTrue(page.contains("<th align=\"left\">Connect Time</th><td>42 ms</td>"), page);
        assertTrue(page.contains("<pre>probe: connected in 42 ms</pre>"), page);
        again.stop();
      }
    }
  }

  @Test
  void resultsAreReadBackWholeAfterAHeaderOnlyDayFileWithNonAsciiTextAndOutOfTimeOrder() throws Exception
  {
    try (TestServer s = new TestServer("readback")) {
      // Installed before start, so no retry loop is needed for the first post.
      s.installProbePlugin();
      // today's master file as left by a stop between its header (magic, version) and first record
      String day = LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE);
      // db/ is made by hand because this file is written before the server first runs in the
      // folder.
      new File(s.dir, "db").mkdirs();
      // Eight bytes, two big-endian ints (the header's magic and version 2) and nothing after
      // them. The server must append to this file rather than fail on it.
      Files.write(new File(s.dir, "db/master-" + day + ".log.txt").toPath(),
          java.nio.ByteBuffer.allocate(8).putInt(-1429410287).putInt(2).array());
      s.start();
      // Five seconds before now, so the second result is older than the one stored first.
      long earlier = System.currentTimeMillis() - 5000;
      // Percent-encoded UTF-8 with a two-byte character, repeated five times, makes a field whose
      // byte length differs from its character count.
      String place = "&probe.place=" + "Z%C3%BCrich ".repeat(5);
      assertEquals(200, s.post("/myspeed/PriraVik/report", result(s.port, 42, "x") + place).code);
      String page = s.report("1").body();
      assertTrue(page.contains("<th align=\"left\">Connect Time</th><td>42 ms</td>"), page);
      assertTrue(page.contains("<th align=\"left\">Port</th><td>" + s.port + "</td>"), page);
      // a result timed before the one already stored
      assertEquals(200, s.post("/myspeed/PriraVik/report", result(s.port, 12, "earlier") + "&utctime=" + earlier).code);
      assertTrue(s.report("2").body().contains("<td>12 ms</td>"));
      page = s.report("1").body();
      assertTrue(page.contains("<td>42 ms</td>"), page);
      s.stop();
    }
  }

  @Test
  void forwardedResultIsStoredUnderTheSendersIds() throws Exception
  {
    // b receives the forwarded result and runs before a starts, so the forward target already
    // listens.
    try (TestServer b = new TestServer("fwd-to"); TestServer a = new TestServer("fwd-from")) {
      b.installProbePlugin();
      b.start();
      a.installProbePlugin();
      a.setIni("ServerSerial", "-5"); // a negative serial still files under server 5, not 0
      // writeString replaces a's settings.db with the one line naming b as forward server.
      Files.writeString(new File(a.dir, "settings.db").toPath(), "DatabaseForwardServer=127.0.0.1:" + b.port + "\n");
      a.start();
      assertEquals(200, a.post("/myspeed/PriraVik/report", result(a.port, 33, "forwarded")).code);
      assertTrue(a.report("1").body().contains("<td>33 ms</td>"));

      // On b the record is filed as "1.5", the sender's record id 1 and serial 5.
      String page = b.report("1.5").body();
      assertTrue(page.contains("Connect Probe result 1.5"), page);
      assertTrue(page.contains("<td>33 ms</td>"), page);
      assertTrue(page.contains("<pre>forwarded</pre>"), page);
      // Plain id 1 does not exist on b, so the forwarded record does not take b's own numbering.
      assertEquals(404, b.get("/myspeed/db/report?id=1").code);
      a.stop();
      b.stop();
    }
  }

  @Test
  void cleanupDeletesDayFilesOlderThanTheDatabaseDays() throws Exception
  {
    try (TestServer s = new TestServer("cleanup")) {
      s.installProbePlugin();
      s.start();
      long now = System.currentTimeMillis();
      // utctime places the result ten days back (10 × 86,400,000 ms) and the next one two days
      // back, so each lands in a different day file.
      assertEquals(200, s.post("/myspeed/PriraVik/report", result(s.port, 10, "old") + "&utctime=" + (now - 10 * 86400000L)).code);
      assertEquals(200, s.post("/myspeed/PriraVik/report", result(s.port, 2, "recent") + "&utctime=" + (now - 2 * 86400000L)).code);
      assertEquals(200, s.report("1").code);
      assertEquals(200, s.report("2").code);
      s.stop();

      // Appended while the server is stopped. The leading newline keeps the key off an
      // unterminated last line. With 5 days the ten-day-old files must go and the two-day-old ones
      // stay.
      Files.writeString(new File(s.dir, "settings.db").toPath(), "\nDatabaseDays=5\n", StandardOpenOption.APPEND);
      DateTimeFormatter f = DateTimeFormatter.BASIC_ISO_DATE;
      String oldDay = LocalDate.now(ZoneOffset.UTC).minusDays(10).format(f);
      String recentDay = LocalDate.now(ZoneOffset.UTC).minusDays(2).format(f);
      File db = new File(s.dir, "db");
      assertTrue(new File(db, "master-" + oldDay + ".log.txt").exists());
      try (TestServer again = new TestServer(s.dir)) {
        again.start();
        long end = System.currentTimeMillis() + 20000;
        // start() does not wait for the cleanup, so the test polls up to 20 s for the old file to
        // disappear.
        while (new File(db, "probe-" + oldDay + ".db").exists() && System.currentTimeMillis() < end)
          Thread.sleep(300);
        assertFalse(new File(db, "probe-" + oldDay + ".db").exists(), Arrays.toString(db.list()));
        assertFalse(new File(db, "master-" + oldDay + ".log.txt").exists());
        assertTrue(new File(db, "probe-" + recentDay + ".db").exists());
        assertTrue(new File(db, "master-" + recentDay + ".log.txt").exists());
        // Record 1 lived only in the deleted day files, so its page is now 404.
        assertEquals(404, again.get("/myspeed/db/report?id=1").code);
        assertTrue(again.get("/myspeed/db/report?id=2").body().contains("<pre>recent</pre>"));
        again.stop();
      }
    }
  }

  @Test
  void resultsThatCannotBeStoredAreRefused() throws Exception
  {
    try (TestServer s = new TestServer("refused")) {
      s.start();
      // a "!!cprs" body that does not decompress
      TestServer.Reply r = s.request("POST", "/myspeed/PriraVik/report",
          "!!cprs not zlib data".getBytes(StandardCharsets.ISO_8859_1));
      // A body with the marker whose rest does not decompress is answered with 400.
      assertEquals(400, r.code);
      // a result for a plugin that is not loaded
      r = s.request("POST", "/myspeed/PriraVik/report", cprs(result(s.port, 5, "none")));
      assertEquals(400, r.code);
      assertEquals("error=unknown plugin", r.body());
      assertEquals(404, s.get("/myspeed/db/report?id=1").code);
      // Neither refused post may create a master day file.
      assertFalse(Arrays.stream(new File(s.dir, "db").list()).anyMatch(n -> n.startsWith("master-")));
      s.stop();
    }
  }
}
