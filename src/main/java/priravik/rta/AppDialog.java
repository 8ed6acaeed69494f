/*
 * Shows a non-modal status window with the agent's server, connection status and error, current
 * task, test count, start time and recent log lines, all read from Boot's static state. The
 * constructor builds the layout, fills it once and shows it. updateData() queues fill() on the
 * Swing event thread, so callers on other threads never touch the components directly. Closing the
 * window calls Boot.stop() instead of disposing it.
 */
package priravik.rta;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The agent's status window, shown when its signature says gui=y. Boot calls updateData()
 * whenever the status changes; closing the window stops the agent.
 */
public class AppDialog extends JDialog {
   private JLabel    m_server = new JLabel();
   private JLabel    m_status = new JLabel();
   private JLabel    m_error = new JLabel();
   private JLabel    m_task = new JLabel();
   private JLabel    m_tests = new JLabel();
   private JLabel    m_start = new JLabel();
   private JTextArea m_log = new JTextArea(12, 60);

   public AppDialog() {
      super((Frame) null, Boot.appName(), false);
      // The window stays open until Boot.stop(), running on the shutdown thread, hides and
      // disposes it.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            Boot.stop();
         }
      });

      // Zero rows with two columns grows the grid by one row per label and value pair, so each
      // pair needs two adds in this order.
      JPanel info = new JPanel(new GridLayout(0, 2, 8, 2));
      info.add(new JLabel("Server:"));
      info.add(m_server);
      info.add(new JLabel("Status:"));
      info.add(m_status);
      info.add(new JLabel("Error:"));
      info.add(m_error);
      info.add(new JLabel("Current task:"));
      info.add(m_task);
      info.add(new JLabel("Tests performed:"));
      info.add(m_tests);
      info.add(new JLabel("Running since:"));
      info.add(m_start);
      info.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
      m_log.setEditable(false);

      getContentPane().add(info, BorderLayout.NORTH);
      getContentPane().add(new JScrollPane(m_log), BorderLayout.CENTER);
      fill();
      pack();
      setLocationRelativeTo(null);
      setVisible(true);
   }

   public void updateData() {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            fill();
         }
      });
   }

   private void fill() {
      ServerStatusThread sst = Boot.getServerStatusThread();
      m_server.setText(Boot.getServerAddress());
      // Boot creates the status thread only when both an instance ID and a server address were
      // signed; without it these fields stay blank.
      m_status.setText(sst == null ? "" : sst.getStatus());
      m_error.setText(sst == null ? "" : sst.getError());
      m_task.setText(Boot.getCurrentTask());
      m_tests.setText("" + Boot.getNumTestsPerformed());
      m_start.setText(new Date(Boot.getStartTime()).toString());

      String[] lines = Boot.getCachedLogLines();
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < lines.length; i++)
         sb.append(lines[i]).append('\n');
      m_log.setText(sb.toString());
      // Placing the caret at the end scrolls the log to its newest line.
      m_log.setCaretPosition(sb.length());
   }
}
