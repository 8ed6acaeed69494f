package priravik.rta;

import com.pelvetro.util.U;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Registers an agent that has no signature: asks for the server and the agent's instance ID,
 * fetches the signed agent from the server (/myspeed/rta/upgrade) and writes the signature that
 * follows its marker to sig.ini in the install directory. The constructor is modal and returns
 * once the dialog is closed; Boot then reads sig.ini.
 */
public class GetSignatureDialog extends JDialog implements ActionListener {
   // The marker the signed agent carries in front of its signature
   private static final String MARKER = new String(new byte[] {
      ',', 'C', 'W', '\"',
      0x17, 0x1a, 'M', 'S', 0x5b, 0x13, 'Y', '6', '@', 'L', 'A', 'c' });

   // Read by ErrorTextUpdater; an editor pane, because the text it sets begins with a doctype
   JEditorPane m_error = new JEditorPane("text/html", "");
   String      m_errorText;

   private JTextField m_server = new JTextField(24);
   private JTextField m_instance = new JTextField(24);
   private JButton    m_ok = new JButton("OK");

   public GetSignatureDialog() {
      super((Frame) null, Boot.appName(), true);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      m_error.setEditable(false);
      m_error.setOpaque(false);

      JPanel fields = new JPanel(new GridLayout(0, 2, 8, 4));
      fields.add(new JLabel("Server address (host[:port]):"));
      fields.add(m_server);
      fields.add(new JLabel("Instance ID:"));
      fields.add(m_instance);

      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      buttons.add(m_ok);
      m_ok.addActionListener(this);

      // The fields keep their height at the top; the error text takes the room below them
      JPanel north = new JPanel(new BorderLayout(8, 8));
      north.add(new JLabel("Enter the server and the instance ID of this remote agent:"), BorderLayout.NORTH);
      north.add(fields, BorderLayout.CENTER);

      JPanel p = new JPanel(new BorderLayout(8, 8));
      p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      p.add(north, BorderLayout.NORTH);
      p.add(m_error, BorderLayout.CENTER);
      p.add(buttons, BorderLayout.SOUTH);
      setContentPane(p);
      getRootPane().setDefaultButton(m_ok);

      pack();
      setLocationRelativeTo(null);
      setVisible(true);
   }

   public void actionPerformed(ActionEvent e) {
      final String server = m_server.getText().trim();
      final String instanceId = m_instance.getText().trim();
      setWaiting(true);
      new Thread("MCS-RTAGetSignature") {
         public void run() {
            fetch(server, instanceId);
         }
      }.start();
   }

   private void fetch(String server, String instanceId) {
      byte[] data = null;
      try { data = U.readUrl(new URL("http://" + server + Boot.webDir() + "/rta/upgrade?instanceid=" + URLEncoder.encode(instanceId))); }
      catch (Exception e) {}

      String s = data == null ? null : new String(data);
      int n = s == null ? -1 : s.lastIndexOf(MARKER);
      if (n >= 0 && U.writeFile((new File(Boot.installDir(), "sig.ini")).toString(), s.substring(n + 16).getBytes())) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               dispose();
            }
         });
         return;
      }

      m_errorText = data == null ?
         "Could not get this agent from the server. Check the server address and the instance ID." :
         n < 0 ? "The server did not send a signed agent for this instance ID." :
         "Could not write sig.ini to " + Boot.installDir().getAbsolutePath() + ".";
      SwingUtilities.invokeLater(new ErrorTextUpdater(this));
   }

   // An HTML pane knows its height only once laid out at its width: a second pass shows the
   // error text whole (ErrorTextUpdater packs after setting it)
   public void pack() {
      super.pack();
      super.pack();
   }

   void setWaiting(boolean b) {
      m_ok.setEnabled(!b);
      m_server.setEnabled(!b);
      m_instance.setEnabled(!b);
      setCursor(Cursor.getPredefinedCursor(b ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
   }
}
