package priravik.server;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The server's status window (not created with -nogui): a Frame holding the AppPanel. The panel
 * is made in init(), not in the constructor, because it loads its images through
 * Boot.getAppImage, which needs Boot's frame to be set. Closing the window shuts the server down.
 */
public class AppFrame extends Frame {

	private AppPanel m_panel;

	public AppFrame() {

		super(Boot.appName());

		setBackground(Color.white);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				Boot.shutdown();
			}
		});
	}

	public void init() {

		m_panel = new AppPanel();
		add(m_panel);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * The panel lays itself out on its size and asks for 600x400, but its option bar (the panel's
	 * width less the 200-pixel sidebar) then wraps its last link, "About", below the window with the
	 * fonts of a Linux desktop (about 410 pixels of text from x 10); 40 more keeps it in the bar. As the
	 * preferred size it also holds when the toolkit packs the window again (insets found late).
	 */
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		return new Dimension(d.width + 40, d.height);
	}

	/**
	 * The server's threads report here from the moment Boot has the frame, which can be before
	 * init() has made the panel.
	 */
	public void updateServerStatus() {
		if (m_panel != null) {
			m_panel.updateServerStatus();
		}
	}

	public void updateLicense() {
		if (m_panel != null) {
			m_panel.updateLicense();
		}
	}
}
