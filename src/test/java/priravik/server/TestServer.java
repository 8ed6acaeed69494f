package priravik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * Test helper: runs the server as its users do (README): a copy of app/ as the run folder,
 * `priravik.server.Boot -nogui -nojvmcheck` started there in its own JVM, on a free port of
 * this machine, and stopped through its shutdown file.
 */
public class TestServer implements AutoCloseable
{
  public final File dir;
  public final int port;
  private Process m_proc;
  private String m_cookie;
  /** Options for the server's JVM (e.g. -Djdk.net.hosts.file=...), given before the class. */
  public final List<String> jvmOptions = new ArrayList<>();
  /** The local address requests come from (null: any), e.g. another loopback address. */
  public java.net.InetAddress from;

  /** A fresh run folder under target/runs, holding a copy of app/ with the port in local.ini. */
  public TestServer(String name) throws IOException
  {
    this(new File("target/runs/" + name + "-" + System.nanoTime()).getAbsoluteFile());
    copyTree(new File("app").toPath(), dir.toPath());
    setIni("ServerPort", "" + port);
    setIni("ServerAutoSearchPort", "no");
  }

  /** An existing run folder: it keeps its settings (a restart). */
  public TestServer(File existing) throws IOException
  {
    dir = existing;
    dir.mkdirs();
    String p = readIni("ServerPort");
    port = (p != null ? Integer.parseInt(p) : freePort());
  }

  public static int freePort() throws IOException
  {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  public String readIni(String key) throws IOException
  {
    File f = new File(dir, "local.ini");
    if (!f.exists())
      return null;
    for (String l : Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1))
      if (l.startsWith(key + "="))
        return l.substring(key.length() + 1).trim();
    return null;
  }

  /** Sets a key of the run folder's local.ini (while the server is stopped). */
  public void setIni(String key, String value) throws IOException
  {
    File f = new File(dir, "local.ini");
    List<String> out = new ArrayList<>();
    if (f.exists())
      for (String l : Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1))
        if (!l.startsWith(key + "="))
          out.add(l);
    out.add(key + "=" + value);
    Files.write(f.toPath(), out, StandardCharsets.ISO_8859_1);
  }

  /** Starts the server and waits until it answers on its port. */
  public TestServer start(String... extraArgs) throws Exception
  {
    m_proc = launch(extraArgs);
    long end = System.currentTimeMillis() + 60000;
    while (System.currentTimeMillis() < end) {
      if (!m_proc.isAlive())
        throw new IllegalStateException("server exited " + m_proc.exitValue() + ": " + output());
      try (Socket s = new Socket("127.0.0.1", port)) {
        return this;
      } catch (IOException e) {
        Thread.sleep(200);
      }
    }
    throw new IllegalStateException("server did not listen on " + port + ": " + output());
  }

  /** Starts another JVM of the server in this folder without waiting (e.g. a second instance). */
  public Process launch(String... extraArgs) throws IOException
  {
    List<String> cmd = new ArrayList<>(List.of(
        new File(System.getProperty("java.home"), "bin/java").toString(),
        "-Duser.home=" + dir, "-cp", System.getProperty("server.classpath"),
        "priravik.server.Boot", "-nogui", "-nojvmcheck"));
    cmd.addAll(1, jvmOptions);
    cmd.addAll(List.of(extraArgs));
    return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "out.txt"))).start();
  }

  public String output() throws IOException
  {
    File f = new File(dir, "out.txt");
    return f.exists() ? Files.readString(f.toPath(), StandardCharsets.ISO_8859_1) : "";
  }

  /** The server's console log (ConsoleLogger writes it to logs/console*.LOG). */
  public String consoleLog() throws IOException
  {
    return log("console");
  }

  /** The log files logs/<prefix>* of the run folder, one after another. */
  public String log(String prefix) throws IOException
  {
    StringBuilder sb = new StringBuilder();
    File[] fs = new File(dir, "logs").listFiles((d, n) -> n.startsWith(prefix));
    if (fs != null)
      for (File f : fs)
        sb.append(Files.readString(f.toPath(), StandardCharsets.ISO_8859_1));
    return sb.toString();
  }

  /** Stops the server through its shutdown file and waits for the process to end. */
  public int stop() throws Exception
  {
    if (m_proc == null)
      return -1;
    Files.writeString(new File(dir, ShutdownManager.filename()).toPath(), "");
    if (!m_proc.waitFor(40, java.util.concurrent.TimeUnit.SECONDS))
      m_proc.destroyForcibly().waitFor();
    int rc = m_proc.exitValue();
    m_proc = null;
    return rc;
  }

  public boolean isRunning()
  {
    return m_proc != null && m_proc.isAlive();
  }

  @Override
  public void close() throws Exception
  {
    if (m_proc != null && m_proc.isAlive())
      m_proc.destroyForcibly().waitFor();
  }

  // ---- HTTP ----

  /** A reply: status code, header block and body. */
  public static class Reply
  {
    public int code;
    public String headers;
    public byte[] data;

    public String body()
    {
      return new String(data, StandardCharsets.ISO_8859_1);
    }

    public String header(String name)
    {
      for (String l : headers.split("\r\n"))
        if (l.toLowerCase().startsWith(name.toLowerCase() + ":"))
          return l.substring(name.length() + 1).trim();
      return null;
    }
  }

  /** Logs on as the admin (the server's first user, admin/admin123). */
  public TestServer login() throws IOException
  {
    Reply r = post("/myspeed/login", "username=admin&password=admin123");
    assertEquals(302, r.code, r.body());
    return this;
  }

  /** The report page of a stored result once it is there (results are saved on a thread of their own), or the last reply after 60 s. */
  public Reply report(String id) throws Exception
  {
    long end = System.currentTimeMillis() + 60000;
    Reply r;
    while ((r = get("/myspeed/db/report?id=" + id)).code != 200 && System.currentTimeMillis() < end)
      Thread.sleep(300);
    return r;
  }

  /** A page that must answer 200: GET, or POST of the form body when there is one. */
  public String page(String path, String body) throws IOException
  {
    Reply r = body == null ? get(path) : post(path, body);
    assertEquals(200, r.code, r.body());
    return r.body();
  }

  public Reply get(String path) throws IOException
  {
    return request("GET", path, null);
  }

  public Reply post(String path, String body) throws IOException
  {
    return request("POST", path, body.getBytes(StandardCharsets.ISO_8859_1));
  }

  /** One request on its own connection; keeps the server's uid cookie like a browser. */
  public Reply request(String method, String path, byte[] body) throws IOException
  {
    try (Socket s = new Socket(java.net.InetAddress.getByName("127.0.0.1"), port, from, 0)) {
      s.setSoTimeout(30000);
      StringBuilder req = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port
          + "\r\nConnection: close\r\n");
      if (m_cookie != null)
        req.append("Cookie: ").append(m_cookie).append("\r\n");
      if (body != null)
        req.append("Content-Type: application/x-www-form-urlencoded\r\nContent-Length: ")
            .append(body.length).append("\r\n");
      req.append("\r\n");
      OutputStream out = s.getOutputStream();
      out.write(req.toString().getBytes(StandardCharsets.ISO_8859_1));
      if (body != null)
        out.write(body);
      out.flush();
      return read(s.getInputStream());
    }
  }

  private Reply read(InputStream in) throws IOException
  {
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    in.transferTo(all);
    byte[] b = all.toByteArray();
    String text = new String(b, StandardCharsets.ISO_8859_1);
    int end = text.indexOf("\r\n\r\n");
    Reply r = new Reply();
    r.headers = end < 0 ? text : text.substring(0, end);
    r.code = r.headers.startsWith("HTTP/") ? Integer.parseInt(r.headers.split(" ")[1]) : 0; // 0: closed with no reply
    byte[] data = end < 0 ? new byte[0] : java.util.Arrays.copyOfRange(b, end + 4, b.length);
    String len = r.header("Content-Length");
    if (len != null && Integer.parseInt(len) < data.length)
      data = java.util.Arrays.copyOf(data, Integer.parseInt(len));
    r.data = data;
    String c = r.header("Set-Cookie");
    if (c != null && c.startsWith("uid="))
      m_cookie = c.split(";")[0];
    return r;
  }

  /** Waits until done is true, checking every half second; fails after ms. */
  public static void waitFor(String what, long ms, Callable<Boolean> done) throws Exception
  {
    long end = System.currentTimeMillis() + ms;
    while (!done.call()) {
      assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
      Thread.sleep(500);
    }
  }

  /** Base64 of the text's UTF-8 bytes, as the server's files and forms carry names. */
  public static String base64(String s)
  {
    return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }

  // ---- files ----

  /** A JKS key store data/<name> of the run folder with one RSA key (alias mcs) for cn. */
  public void makeKeystore(String name, String pass, String cn) throws Exception
  {
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").toString(),
        "-genkeypair", "-storetype", "JKS", "-keystore", new File(dir, "data/" + name).toString(),
        "-storepass", pass, "-keypass", pass, "-alias", "mcs", "-dname", "CN=" + cn,
        "-keyalg", "RSA", "-validity", "2").redirectErrorStream(true).start();
    p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor());
  }

  public static void copyTree(Path from, Path to) throws IOException
  {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path p : (Iterable<Path>) s::iterator) {
        Path t = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p))
          Files.createDirectories(t);
        else
          Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /**
   * Builds plugins/probe.mcsplugin in the run folder from the compiled test plugin (the server's
   * classpath has no test classes, so it loads through PluginClassLoader): a zip holding
   * mssplugins/probe/*.class and rta.jar, which holds the agent part rtaplugins/probe/*.class.
   * The server picks it up at start, or within 10 s while running (the plugins watcher).
   */
  public File installProbePlugin() throws IOException
  {
    File classes;
    try {
      classes = new File(TestServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    } catch (java.net.URISyntaxException e) {
      throw new IOException(e);
    }
    ByteArrayOutputStream rta = new ByteArrayOutputStream();
    try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(rta)) {
      addClasses(z, classes, "rtaplugins/probe/");
    }
    File plugins = new File(dir, "plugins");
    plugins.mkdirs();
    File tmp = new File(plugins, "probe.tmp");
    try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(tmp))) {
      addClasses(z, classes, "mssplugins/probe/");
      z.putNextEntry(new java.util.zip.ZipEntry("rta.jar"));
      z.write(rta.toByteArray());
      z.closeEntry();
    }
    File f = new File(plugins, "probe.mcsplugin");
    Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return f;
  }

  private static void addClasses(java.util.zip.ZipOutputStream z, File classes, String pkgDir) throws IOException
  {
    File[] files = new File(classes, pkgDir).listFiles((d, n) -> n.endsWith(".class"));
    if (files == null || files.length == 0)
      throw new IOException("no compiled classes in " + new File(classes, pkgDir));
    for (File c : files) {
      z.putNextEntry(new java.util.zip.ZipEntry(pkgDir + c.getName()));
      z.write(Files.readAllBytes(c.toPath()));
      z.closeEntry();
    }
  }
}
