/*
 * Runs the agent program, priravik.rta.Boot, as a separate JVM against a TestServer, and follows
 * it through the server's admin pages and reports. One test downloads the agent for an instance
 * made on the admin page, one fetches it from a remote agent publication, and one registers an
 * unsigned agent by typing into its signature dialog on an Xvfb display. startAgent sends the
 * agent's output to out.txt, which the tests poll for log lines. row scrapes the instance's row of
 * the admin page. Each test stops the agent with a shutdown file, and kills it in a finally block
 * if that fails. DialogCheck and Driver are run as their own JVMs on the X display.
 */
package priravik.rta;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import priravik.server.AgentPages;
import priravik.server.TestServer;

/** The agent program (priravik.rta.Boot) in its own JVM against a running server. */
class AgentProgramTest
{
  /**
   * The java launcher of the JVM running the tests, so child processes use the same Java.
   */
  private static final String JAVA = new File(System.getProperty("java.home"), "bin/java").toString();

  /** Started as the README says: java -cp <classes> priravik.rta.Boot in the agent's folder. */
  private static Process startAgent(File dir, String display) throws Exception
  {
    // user.home points at the agent's folder, and output and errors are merged and appended to
    // out.txt, which the tests read while the agent runs.
    ProcessBuilder pb = new ProcessBuilder(JAVA, "-Duser.home=" + dir, "-cp",
        System.getProperty("server.classpath"), "priravik.rta.Boot").directory(dir)
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "out.txt")));
    // The inherited DISPLAY is removed, so the agent has an X display only when one is passed in.
    pb.environment().remove("DISPLAY");
    if (display != null)
      pb.environment().put("DISPLAY", display);
    return pb.start();
  }

  /** The agent the server sends at path, saved as rta.exe in dir and started there. */
  private static Process startDownloadedAgent(TestServer s, File dir, String path) throws Exception
  {
    dir.mkdirs();
    // The bytes the server sends are saved as rta.exe, but the process started runs
    // priravik.rta.Boot from server.classpath, with the file only present in its folder.
    Files.write(new File(dir, "rta.exe").toPath(), s.get(path).data);
    return startAgent(dir, null);
  }

  private static String read(File f)
  {
    try {
      // ISO-8859-1 maps every byte to a character, so reading arbitrary output never fails. A
      // missing or unreadable file gives "", which keeps a polled condition false.
      return f.exists() ? Files.readString(f.toPath(), StandardCharsets.ISO_8859_1) : "";
    } catch (Exception e) {
      return "";
    }
  }

  /** The instance's row of the admin page. */
  private static String row(TestServer s, String inst)
  {
    try {
      // The second cell must equal the instance id, and ".*" takes the rest of that line only,
      // because '.' does not match a line break. For instance 17 it matches
      // "<tr><td>…</td><td>17</td>…". Any failure gives "".
      Matcher m = Pattern.compile("<tr><td>[^<]*</td><td>" + inst + "</td>.*").matcher(s.get("/myspeed/admin/agents").body());
      return m.find() ? m.group() : "";
    } catch (Exception e) {
      return "";
    }
  }

  private static void stopsOnShutdownFile(File dir, Process p) throws Exception
  {
    // Writing an empty rta.shutdown into the agent's folder must make the process exit within 30
    // seconds.
    Files.writeString(new File(dir, "rta.shutdown").toPath(), "");
    assertTrue(p.waitFor(30, TimeUnit.SECONDS), "agent still running");
  }

  @Test
  void agentRegisteredOnAdminPageRunsItsPluginTestAndATestNowThenStopsOnShutdownFile() throws Exception
  {
    try (TestServer s = new TestServer("rtaprogram")) {
      s.installProbePlugin();
      s.start().login();
      String agent = AgentPages.createAgentWithProbeTest(s, "Branch", 5);
      String inst = AgentPages.createInstance(s, agent, "Office PC");
      File dir = new File(s.dir, "agent");
      // The download link names the instance, so the started agent polls as that instance.
      Process p = startDownloadedAgent(s, dir, "/myspeed/admin/agents?action=download&instanceid=" + inst);
      try {
        // It polls, downloads the plugin's agent part, runs its test and posts the result
        assertTrue(s.report("1").body().contains("Default/Branch/Office PC"));
        // The agent's cache folder for the instance must exist, or list() gives null and the test
        // fails. Its first entry must start with "probe-".
        assertTrue(new File(dir, "MCSRACache-" + inst).list()[0].startsWith("probe-"));

        // Run now: an on-demand copy runs once and leaves the instance when completed
        Matcher m = Pattern.compile("<option value=\"(\\d+)\">Branch #1</option>").matcher(row(s, inst));
        assertTrue(m.find());
        AgentPages.post(s, "action=runnow&instanceid=" + inst + "&testid=" + m.group(1));
        // Right after runnow the row shows 1 in the cell after "no". Once the copy has run it
        // drops back to 0.
        assertTrue(row(s, inst).contains("<td>no</td><td>1</td>"));
        assertTrue(s.report("2").body().contains("Default/Branch/Office PC"));
        TestServer.waitFor("test completed", 30000, () -> row(s, inst).contains("<td>no</td><td>0</td>"));

        stopsOnShutdownFile(dir, p);
      } finally {
        // Runs whatever happened above, so a failed assertion never leaves the agent process
        // running.
        p.destroyForcibly();
      }
    }
  }

  @Test
  void agentFetchedFromARemoteAgentPublicationPollsWithItsNewInstanceAndPostsAResult() throws Exception
  {
    try (TestServer s = new TestServer("rtapublication")) {
      s.installProbePlugin();
      s.start().login();
      String agent = AgentPages.createAgentWithProbeTest(s, "Branch", 5);
      // Creates an "ra" publication served at /publish/agent that prompts for a name. The server
      // answers 302.
      assertEquals(302, s.post("/myspeed/admin/publications", "action=create&type=ra&url=%2Fpublish%2Fagent&agentid="
          + agent + "&doprompt=yes&prompt=Your+name").code);
      // The publication page is served only some time after it is created, so the test polls for
      // it.
      TestServer.waitFor("the page", 30000, () -> s.get("/publish/agent").code == 200);
      String page = s.get("/publish/agent").body();
      // Captures the form action placed just before the hidden rtaid field of this agent.
      Matcher m = Pattern.compile("action=\"([^\"]+)\">\\s*<input type=\"hidden\" name=\"rtaid\" value=\"" + agent + "\">")
          .matcher(page);
      assertTrue(m.find() && page.contains("Your name <input name=\"sid\""), page);
      // With rtaid=0 the download path answers 404, so it needs the id of a real agent.
      assertEquals(404, s.get(m.group(1) + "?rtaid=0&fixedsid=&sid=Visitor").code);
      File dir = new File(s.dir, "agent");
      // The sid given here, Visitor, becomes the last part of the path the report shows.
      Process p = startDownloadedAgent(s, dir, m.group(1) + "?rtaid=" + agent + "&fixedsid=&sid=Visitor");
      try {
        assertTrue(s.report("1").body().contains("Default/Branch/Visitor"));
        stopsOnShutdownFile(dir, p);
      } finally {
        p.destroyForcibly();
      }
    }
  }

  @Test
  void agentWithoutSignatureRegistersThroughGetSignatureDialogUnderXvfb() throws Exception
  {
    // With -displayfd 1, Xvfb writes its display number as a line on its standard output. It is
    // read once the server is made.
    Process x = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1024x768x24", "-nolisten", "tcp")
        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    try (TestServer s = new TestServer("rtasignature")) {
      String display = ":" + new BufferedReader(new InputStreamReader(x.getInputStream())).readLine().trim();
      s.start().login();
      // This agent has no test and no plugin is installed; only registration is checked.
      assertTrue(AgentPages.post(s, "action=createagent&name=Branch&interval=5").contains("has been created"));
      String inst = AgentPages.createInstance(s, AgentPages.agentId(s, "Branch"), "Office PC");
      File dir = new File(s.dir, "agent");
      dir.mkdirs();

      // After a wrong instance ID the dialog shows its error and the fields keep their height
      ProcessBuilder check = new ProcessBuilder(JAVA, "-cp", System.getProperty("server.classpath") + File.pathSeparator
          + new File(AgentProgramTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
          DialogCheck.class.getName(), "127.0.0.1:" + s.port).directory(dir).inheritIO();
      check.environment().put("DISPLAY", display);
      Process c = check.start();
      assertTrue(c.waitFor(60, TimeUnit.SECONDS));
      assertEquals(0, c.exitValue());

      Process p = startAgent(dir, display);
      try {
        // With no signature it logs so, then shows the dialog: enter the server and the instance ID
        TestServer.waitFor("no signature", 30000, () -> read(new File(dir, "out.txt")).contains("has been installed"));
        // Waits after the log line so the dialog is up before the keys are sent.
        Thread.sleep(3000);
        // Types the server address, Tab, the instance id, then Enter into the dialog.
        drive(display, "127.0.0.1:" + s.port, inst);
        // The instance id must be written into sig.ini with a CRLF line end.
        TestServer.waitFor("sig.ini", 30000, () -> read(new File(dir, "sig.ini")).contains("instanceid=" + inst + "\r\n"));
        // Close the "registered" message until the agent starts, then it polls
        TestServer.waitFor("agent start", 30000, () -> {
          try {
            drive(display, "enter");
          } catch (Exception e) {
            return false;
          }
          return read(new File(dir, "out.txt")).contains("Start RA");
        });
        // A cell ending in " GMT" appears in the row, which the test takes as the sign the
        // instance has polled.
        TestServer.waitFor("poll", 30000, () -> row(s, inst).contains(" GMT</td>"));

        stopsOnShutdownFile(dir, p);
      } finally {
        p.destroyForcibly();
      }
    } finally {
      // Stops Xvfb after the server is closed, even when a step above failed.
      x.destroy();
    }
  }

  /** Runs Driver on the display and waits for it. */
  private static void drive(String display, String... args) throws Exception
  {
    // The location these test classes were loaded from; Driver needs only its own class and AWT.
    String classes = new File(AgentProgramTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    ProcessBuilder pb = new ProcessBuilder(JAVA, "-cp", classes, Driver.class.getName());
    // The arguments follow the class name, so Driver's main receives them.
    pb.command().addAll(List.of(args));
    pb.environment().put("DISPLAY", display);
    Process d = pb.inheritIO().start();
    // Only the exit within 30 seconds is checked, not the exit code.
    assertTrue(d.waitFor(30, TimeUnit.SECONDS));
  }

  /** Shows GetSignatureDialog, enters the server and an unknown instance ID; exits 1 if a field is then shorter than it needs. */
  public static class DialogCheck
  {
    public static void main(String[] args) throws Exception
    {
      // The dialog is built on another thread, and this one scans the open windows every 200 ms
      // until a GetSignatureDialog is showing.
      new Thread(GetSignatureDialog::new).start();
      GetSignatureDialog d = null;
      while (d == null || !d.isShowing()) {
        Thread.sleep(200);
        for (java.awt.Window w : java.awt.Window.getWindows())
          if (w instanceof GetSignatureDialog)
            d = (GetSignatureDialog) w;
      }
      List<javax.swing.JTextField> fields = new java.util.ArrayList<>();
      collect(d, fields);
      // The fields are taken in the order the component tree gives them: the first gets the server
      // address, the second an unknown instance id.
      fields.get(0).setText(args[0]);
      fields.get(1).setText("999999");
      // Clicks the default button on the event dispatch thread and waits for the click to finish.
      javax.swing.SwingUtilities.invokeAndWait(d.getRootPane().getDefaultButton()::doClick);
      // Waits until the error label mentions "instance ID", then one more second before the sizes
      // are measured.
      while (d.m_error.getText().indexOf("instance ID") < 0)
        Thread.sleep(200);
      Thread.sleep(1000);
      // Any field shorter than its preferred height exits 1. Otherwise the exit is 0 only if the
      // error label has a non-zero height.
      for (javax.swing.JTextField f : fields)
        if (f.getHeight() < f.getPreferredSize().height) {
          System.out.println("field height " + f.getHeight() + " of " + f.getPreferredSize().height);
          System.exit(1);
        }
      System.exit(d.m_error.getHeight() > 0 ? 0 : 1);
    }

    /**
     * Depth first, so fields are added in the order they appear in the container tree.
     */
    private static void collect(java.awt.Container c, List<javax.swing.JTextField> out)
    {
      for (java.awt.Component k : c.getComponents())
        if (k instanceof javax.swing.JTextField)
          out.add((javax.swing.JTextField) k);
        else if (k instanceof java.awt.Container)
          collect((java.awt.Container) k, out);
    }
  }

  /** Keyboard of the X display: "enter", or the two dialog fields then Enter. */
  public static class Driver
  {
    public static void main(String[] args) throws Exception
    {
      Robot r = new Robot();
      // Waits 30 ms after each generated event.
      r.setAutoDelay(30);
      Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
      // Puts the pointer in the middle of the screen, at 512,384 on the 1024x768 screen.
      r.mouseMove(d.width / 2, d.height / 2);
      // Two arguments fill both fields; one argument, such as "enter", presses only Enter.
      if (args.length == 2) {
        type(r, args[0]);
        key(r, KeyEvent.VK_TAB);
        type(r, args[1]);
      }
      key(r, KeyEvent.VK_ENTER);
      r.waitForIdle();
    }

    private static void key(Robot r, int k)
    {
      r.keyPress(k);
      r.keyRelease(k);
    }

    private static void type(Robot r, String s)
    {
      for (char c : s.toCharArray()) {
        // A colon is typed as Shift with the semicolon key. Every other character, such as a digit
        // or a dot, is sent as its own key code without Shift.
        if (c == ':') {
          r.keyPress(KeyEvent.VK_SHIFT);
          key(r, KeyEvent.VK_SEMICOLON);
          r.keyRelease(KeyEvent.VK_SHIFT);
        } else
          key(r, KeyEvent.getExtendedKeyCodeForChar(c));
      }
    }
  }
}
