package priravik.server;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;

/**
 * The "Server options" dialog of the status window: edits the web server's bind address (any/all
 * or one of this machine's addresses) and port in local.ini, then lets the server apply them
 * (reconfigure() restarts a running server on a change; a stopped one uses them at its next
 * start).
 */
public class ServerPreferences extends Dialog implements ActionListener {

	private Choice    m_address = new Choice();
	private TextField m_port = new TextField(6);
	private Button    m_ok = new Button("OK");
	private Button    m_cancel = new Button("Cancel");
	private boolean   m_bOK = false;

	private ServerPreferences() {

		super(Boot.getAppFrame(), Boot.appName() + " - Server options", true);

		String s = INI.getServerAddress();
		s = s == null ? "any/all" : s;
		m_address.add("any/all");
		InetAddress[] localIPs = Util.getInetAddressList();
		for (int i = 0; localIPs != null && i < localIPs.length; ++i) {
			String sLocalIP = localIPs[i].getHostAddress();
			if (sLocalIP != null) {
				m_address.add(sLocalIP);
			}
		}
		// an address set in local.ini that this machine no longer has stays selectable
		m_address.select(s);
		if (!s.equals(m_address.getSelectedItem())) {
			m_address.add(s);
			m_address.select(s);
		}
		m_port.setText("" + INI.getServerPort());

		Panel fields = new Panel(new GridLayout(0, 2, 8, 4));
		fields.add(new Label("Bind address:"));
		fields.add(m_address);
		fields.add(new Label("Port:"));
		fields.add(m_port);

		Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(m_ok);
		buttons.add(m_cancel);
		m_ok.addActionListener(this);
		m_cancel.addActionListener(this);

		setLayout(new BorderLayout(8, 8));
		add(fields, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
	}

	public void actionPerformed(ActionEvent e) {
		m_bOK = e.getSource() == m_ok;
		dispose();
	}

	/**
	 * Shows the dialog and returns once it is closed. On OK the settings are saved and applied;
	 * a port that is not a number keeps the current one.
	 */
	public static void go() {

		ServerPreferences sp = new ServerPreferences();
		sp.pack();
		sp.setLocationRelativeTo(Boot.getAppFrame());
		sp.setVisible(true);

		if (sp.m_bOK) {
			INI.setServerAddress(sp.m_address.getSelectedItem());
			INI.setServerPort(Util.parseInt(sp.m_port.getText(), INI.getServerPort()));
			Boot.getServer().reconfigure();
		}
	}
}
