package priravik.rta;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

/**
 * Copies each line the agent prints (System.out and System.err) into every buffer registered
 * with addLog, and keeps the last lines for the status window. ConsoleLogger sets new streams
 * when it starts a new log file; addLog and getLogLines put the copy back in front of them.
 */
public class Console {
   private static final int MAX_LINES = 100;

   private Vector      m_logs = new Vector();
   private Vector      m_lines = new Vector();
   private PrintStream m_out;
   private PrintStream m_err;

   public Console() {
      hook();
   }

   private synchronized void hook() {
      if (System.out != m_out)
         System.setOut(m_out = new PrintStream(new Copier(System.out), true));
      if (System.err != m_err)
         System.setErr(m_err = new PrintStream(new Copier(System.err), true));
   }

   public synchronized void addLog(StringBuffer sb) {
      hook();
      m_logs.addElement(sb);
   }

   public synchronized void removeLog(StringBuffer sb) {
      m_logs.removeElement(sb);
   }

   public synchronized String[] getLogLines() {
      hook();
      String[] lines = new String[m_lines.size()];
      m_lines.copyInto(lines);
      return lines;
   }

   private synchronized void addLine(String line) {
      for (int i = 0; i < m_logs.size(); i++)
         ((StringBuffer) m_logs.elementAt(i)).append(line).append("\r\n");
      m_lines.addElement(line);
      if (m_lines.size() > MAX_LINES)
         m_lines.removeElementAt(0);
   }

   // Writes through to the stream it replaced and hands on each completed line
   private class Copier extends OutputStream {
      private OutputStream          m_target;
      private ByteArrayOutputStream m_line = new ByteArrayOutputStream();

      Copier(OutputStream target) {
         m_target = target;
      }

      public void write(int b) throws IOException {
         write(new byte[] { (byte) b }, 0, 1);
      }

      public synchronized void write(byte[] b, int off, int len) throws IOException {
         m_target.write(b, off, len);
         for (int i = off; i < off + len; i++) {
            if (b[i] != '\n') {
               m_line.write(b[i]);
               continue;
            }
            String s = m_line.toString();
            m_line.reset();
            addLine(s.endsWith("\r") ? s.substring(0, s.length() - 1) : s);
         }
      }

      public void flush() throws IOException {
         m_target.flush();
      }
   }
}
