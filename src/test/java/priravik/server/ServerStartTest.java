/*
 * Starts a server and checks that it writes logs and serves the login page. A second JVM launched
 * in the same folder must exit with 234 within 60 s, and stop() must return 0.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

class ServerStartTest
{
  @Test
  void startsServesRefusesSecondInstanceAndStopsOnShutdownFile() throws Exception
  {
    try (TestServer s = new TestServer("start")) {
      s.start();
      assertTrue(new File(s.dir, "logs").list().length > 0);
      assertEquals(200, s.get("/myspeed/login").code);

      Process second = s.launch();
      assertTrue(second.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
      assertEquals(234, second.exitValue());

      assertEquals(0, s.stop());
    }
  }
}
