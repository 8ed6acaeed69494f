/*
 * Checks the export of stored results to a MySQL-protocol database. server() builds a run folder
 * with the probe plugin and the Connector/J jar in ext/, and createConfig() logs in and saves an
 * auto-run SQL configuration through the admin page. Posted results should then show up as rows,
 * polled with waitForRows(). One test runs a private mariadbd from startMariaDB(). The other
 * points the configuration at a port where nothing listens, then checks the sql log and that the
 * server keeps answering.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * SQL export: Connector/J in ext/, a configuration made on the admin page, results posted to a
 * running server. MariaDB runs on a temp datadir and a free loopback port of this machine.
 */
class SQLExportTest
{
  /**
   * The bracketed plugin name and the %...% placeholders are filled from each stored result. The
   * post below should insert a positive recordid, sid "sqltest" and connecttime 42.
   */
  private static final String INSERT =
      "[probe] INSERT INTO probe (recordid, sid, connecttime) VALUES (%RECORDID%, \"%SID%\", %PROBE.CONNECTTIME%)";

  @Test
  void autoRunConfigInsertsEachResultAndThePageRunsAndDeletesIt() throws Exception
  {
    Path data = Files.createTempDirectory("mdb");
    int dbPort = TestServer.freePort();
    Process db = startMariaDB(data, dbPort);
    try (TestServer s = server("sql")) {
      // An empty database name connects without selecting one. The database and table exist before
      // the server starts.
      try (Connection c = connect(dbPort, ""); Statement st = c.createStatement()) {
        st.execute("CREATE DATABASE mcs");
        st.execute("CREATE TABLE mcs.probe (recordid BIGINT, sid VARCHAR(100), connecttime INT)");
      }
      s.start();
      String page = createConfig(s, "Probe", dbPort);
      assertTrue(page.contains("The SQL configurations have been saved.") && page.contains("Probe"), page);

      assertEquals(200, s.post("/myspeed/PriraVik/report", "plugin=probe&probe.connecttime=42&probe.port=80&sid=sqltest").code);
      try (Connection c = connect(dbPort, "mcs"); Statement st = c.createStatement()) {
        // The insert runs apart from the post's reply, so the row is polled for up to 60 s.
        assertEquals(1, waitForRows(st, 1));
        ResultSet rs = st.executeQuery("SELECT recordid, sid, connecttime FROM probe");
        assertTrue(rs.next());
        assertTrue(rs.getLong(1) > 0);
        assertEquals("sqltest", rs.getString(2));
        assertEquals(42, rs.getInt(3));

        // Run sends the latest stored result once more; Delete removes the configuration
        String id = configId(page, "Probe");
        // Run sends the latest stored result again, giving a second row.
        page = s.post("/myspeed/admin/sql", "action=run&id=" + id).body();
        assertTrue(page.contains("Probe has run on result"), page);
        assertEquals(2, waitForRows(st, 2));
        page = s.post("/myspeed/admin/sql", "action=delete&id=" + id).body();
        assertFalse(page.contains(id), page);
      }
      s.stop();
    } finally {
      // Runs even when an assertion fails. waitFor lets the process end before its folder is
      // walked. Reverse path order visits children before their parents, so each directory is
      // empty when deleted.
      db.destroy();
      db.waitFor();
      try (Stream<Path> w = Files.walk(data)) {
        w.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
    }
  }

  @Test
  void databaseDownIsLoggedAndTheServerKeepsAnswering() throws Exception
  {
    try (TestServer s = server("sqldown")) {
      s.start();
      int downPort = TestServer.freePort();
      createConfig(s, "Down", downPort);
      assertEquals(200, s.post("/myspeed/PriraVik/report", "plugin=probe&probe.connecttime=7&probe.port=80&sid=down").code);
      long end = System.currentTimeMillis() + 60000;
      // Polls the sql log for up to 60 s, since the failing connection is logged only after the
      // run gives up.
      while (!s.log("sql").contains("SQLConfig run (Down)") && System.currentTimeMillis() < end)
        Thread.sleep(500);
      assertTrue(s.log("sql").contains("SQLConfig run (Down)  127.0.0.1:" + downPort + "/mcs,u=rootexception:"), s.log("sql"));
      // A failed export must not block the HTTP side.
      assertEquals(200, s.get("/myspeed/login").code);
      assertEquals(0, s.stop());
    }
  }

  /** A run folder with the probe plugin and the Connector/J jar of the test classpath in ext/. */
  private static TestServer server(String name) throws Exception
  {
    TestServer s = new TestServer(name);
    s.installProbePlugin();
    // The driver jar is found through the code source of its class on the test classpath.
    File jar = new File(com.mysql.cj.jdbc.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    new File(s.dir, "ext").mkdirs();
    // Copied into ext/ before start, so the server can load the driver.
    Files.copy(jar.toPath(), new File(s.dir, "ext/" + jar.getName()).toPath());
    return s;
  }

  /** Logs on as admin and creates an auto-run configuration on the SQL page; returns the page. */
  private static String createConfig(TestServer s, String name, int dbPort) throws Exception
  {
    // pass=x matches connect(); mariadbd runs without grant tables, so the password is not
    // checked.
    return s.login().post("/myspeed/admin/sql", "action=create&name=" + name + "&type=1&server=127.0.0.1&port=" + dbPort +
        "&dbname=mcs&user=root&pass=x&autorun=yes&commands=" + URLEncoder.encode(INSERT, StandardCharsets.UTF_8)).body();
  }

  private static String configId(String page, String name)
  {
    // Without DOTALL, "." stops at line ends, so the name and its id input must share one line of
    // the page. The lazy match takes the first id after the name.
    Matcher m = Pattern.compile(name + "</td>.*?name=\"id\" value=\"([^\"]+)\"").matcher(page);
    assertTrue(m.find(), page);
    return m.group(1);
  }

  private static int waitForRows(Statement st, int n) throws Exception
  {
    int count = 0;
    long end = System.currentTimeMillis() + 60000;
    while (count < n && System.currentTimeMillis() < end) {
      ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM probe");
      rs.next();
      count = rs.getInt(1);
      if (count < n)
        Thread.sleep(500);
    }
    // On timeout this returns a count below n, and the caller's assertEquals shows it.
    return count;
  }

  private static Connection connect(int port, String db) throws Exception
  {
    return DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + port + "/" + db, "root", "x");
  }

  /** mariadbd on an empty datadir, loopback only, no grant tables; ready once it takes a connection. */
  private static Process startMariaDB(Path data, int port) throws Exception
  {
    String exe = null;
    // PATH plus the sbin folders; the exe == null check keeps the first executable found.
    for (String dir : (System.getenv("PATH") + ":/usr/sbin:/usr/local/sbin").split(":"))
      if (exe == null && new File(dir, "mariadbd").canExecute())
        exe = new File(dir, "mariadbd").toString();
    if (exe == null)
      fail("MariaDB is not installed (mariadbd not found): apt-get install mariadb-server");
    Files.createDirectories(data.resolve("data"));
    // --no-defaults ignores option files, and --user runs the server as the current user, so no
    // root rights are needed.
    Process p = new ProcessBuilder(exe, "--no-defaults", "--datadir=" + data.resolve("data"),
        "--socket=" + data.resolve("s.sock"), "--pid-file=" + data.resolve("m.pid"), "--port=" + port,
        "--bind-address=127.0.0.1", "--skip-grant-tables", "--user=" + System.getProperty("user.name"))
        .redirectErrorStream(true).redirectOutput(data.resolve("out.txt").toFile()).start();
    long end = System.currentTimeMillis() + 60000;
    // Ready once a connection succeeds. The test fails if the process dies or 60 s pass, and shows
    // the database output from out.txt.
    while (true) {
      try {
        connect(port, "").close();
        return p;
      } catch (java.sql.SQLException e) {
        if (!p.isAlive() || System.currentTimeMillis() > end) {
          p.destroy();
          fail("MariaDB did not start: " + Files.readString(data.resolve("out.txt")));
        }
        Thread.sleep(300);
      }
    }
  }
}
