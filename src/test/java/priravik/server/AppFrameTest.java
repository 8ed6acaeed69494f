package priravik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/**
 * The status window on an Xvfb display that the test starts. The X toolkit reads the display
 * from the process environment, which a running JVM cannot change, so the window runs in a
 * second JVM (main below) with DISPLAY set: it starts the server with its window as Boot.main
 * does, in a copy of app/, and clicks through AppPanel's mouse handlers.
 */
class AppFrameTest
{
  @Test
  void windowStopsAndStartsServerSetsPortAndShowsAbout() throws Exception
  {
    Process xvfb;
    try {
      // -displayfd: Xvfb takes a free display and writes its number once it accepts clients
      xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1024x768x24")
          .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    } catch (IOException e) {
      fail("Xvfb is needed for this test (apt-get install xvfb): " + e.getMessage());
      return;
    }
    try (TestServer run = new TestServer("window")) {
      String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
      assertNotNull(display, "Xvfb did not start");

      ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").toString(),
          "-cp", System.getProperty("java.class.path"), "-Djexepack.exe=" + new File(run.dir, "x.exe"), "-Duser.home=" + run.dir,
          AppFrameTest.class.getName(), "" + run.port);
      pb.environment().put("DISPLAY", ":" + display.trim());
      Process p = pb.directory(run.dir).redirectErrorStream(true)
          .redirectOutput(new File(run.dir, "out.txt")).start();
      if (!p.waitFor(150, TimeUnit.SECONDS))
        p.destroyForcibly().waitFor();
      assertEquals(0, p.exitValue(), run.output());
    } finally {
      xvfb.destroy();
    }
  }

  /** The window's JVM: exits 0 when every click did its job. */
  public static void main(String[] args)
  {
    PrintStream err = System.err; // the server's console logger takes System.err over
    try {
      int port = Integer.parseInt(args[0]);
      Boot.main(new String[] {"-nojvmcheck"});
      waitFor(() -> started(port), "server started on " + port);
      AppPanel panel = (AppPanel) Boot.getAppFrame().getComponent(0);
      int bar = panel.getHeight() - 10; // the option bar: the panel's bottom 20 pixels

      click(panel, 40, bar); // "Stop server"
      waitFor(() -> Boot.getServer().getRunLevel() == 0 && !listening(port), "stopped");
      click(panel, 40, bar); // now "Start server"
      waitFor(() -> started(port), "started again");

      click(panel, 150, bar); // "Server options"
      Dialog options = dialog("Server options");
      int port2 = TestServer.freePort();
      find(options, TextField.class, null).setText("" + port2);
      Button ok = find(options, Button.class, "OK");
      Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "OK"));
      waitFor(() -> started(port2) && !listening(port), "moved to port " + port2);

      // "About" is the bar's last link: the rightmost spot of the bar where the cursor is a hand
      int x = panel.getWidth() - 200;
      do {
        x--;
      } while (x > 0 && !overLink(panel, x, bar));
      click(panel, x, bar);
      dialog("About").dispose();

      Boot.stop();
      System.exit(0);
    } catch (Throwable t) {
      t.printStackTrace(err);
      System.exit(1);
    }
  }

  /** Press and release at (x,y), on the event thread, on the hit regions of a fresh paint. */
  static void click(AppPanel panel, int x, int y) throws Exception
  {
    EventQueue.invokeAndWait(() -> panel.paint(panel.getGraphics()));
    EventQueue.invokeLater(() -> {
      panel.mouseDown(new Event(panel, 0, Event.MOUSE_DOWN, x, y, 0, 0), x, y);
      panel.mouseUp(new Event(panel, 0, Event.MOUSE_UP, x, y, 0, 0), x, y);
    });
  }

  static boolean overLink(AppPanel panel, int x, int y) throws Exception
  {
    EventQueue.invokeAndWait(() -> panel.mouseMove(new Event(panel, 0, Event.MOUSE_MOVE, x, y, 0, 0), x, y));
    return panel.getCursor().getType() == Cursor.HAND_CURSOR;
  }

  static boolean started(int port)
  {
    return Boot.getServer().getRunLevel() == 2 && listening(port);
  }

  static boolean listening(int port)
  {
    try (Socket s = new Socket("127.0.0.1", port)) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /** The showing dialog whose title has the given text. */
  static Dialog dialog(String title) throws Exception
  {
    Dialog[] found = new Dialog[1];
    waitFor(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().contains(title))
          found[0] = (Dialog) w;
      return found[0] != null;
    }, "dialog " + title);
    return found[0];
  }

  /** The first component of the class (with the label, for a Button) inside c. */
  static <T extends Component> T find(Container c, Class<T> cls, String label)
  {
    for (Component k : c.getComponents()) {
      if (cls.isInstance(k) && (label == null || label.equals(((Button) k).getLabel())))
        return cls.cast(k);
      if (k instanceof Container) {
        T t = find((Container) k, cls, label);
        if (t != null)
          return t;
      }
    }
    return null;
  }

  static void waitFor(BooleanSupplier b, String what) throws Exception
  {
    long end = System.currentTimeMillis() + 30000;
    while (!b.getAsBoolean()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("window: not " + what);
      Thread.sleep(200);
    }
  }
}
