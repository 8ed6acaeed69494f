/*
 * Draws the server's desktop control panel and turns clicks on drawn links into actions. Each
 * paint lays out a top mast, a license box and a help box in a right sidebar, a status area and an
 * options bar by moving the Graphics origin, and it tracks the total offset so link rectangles are
 * stored in panel coordinates. Text with a small tag markup goes through drawWrappedText, which
 * records a hit region for every link word it draws. The finished set replaces the live one only
 * at the end of the paint. Mouse handlers look up those regions, and a background thread repaints
 * once a second while the server is starting or running.
 */
package priravik.server;

import com.pelvetro.awt.AboutBox;
import com.pelvetro.awt.Animation;
import com.pelvetro.awt.HitRegion;
import com.pelvetro.awt.HitRegions;
import com.pelvetro.awt.RectHitRegion;
import com.pelvetro.awt.SmoothUpdatePanel;
import com.pelvetro.lm.LiveUpdate;
import com.pelvetro.util.U;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.io.File;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Implements Runnable only for the once-a-second repaint loop that updateServerStatus starts.
 */
public class AppPanel extends SmoothUpdatePanel implements Runnable {

	private Image m_iLogo, m_iEdition, m_iStatusOK, m_iStatusBad, m_iGlobe;
	/**
	 * Filled only during smoothPaint through addHitRegion, so mouse lookups never see a half-drawn
	 * layout.
	 */
	private HitRegions m_paintingHits;
	/**
	 * Starts empty, so mouse events that arrive before the first paint match no region; after each
	 * paint it is replaced as a whole rather than edited.
	 */
	private HitRegions m_hits = new HitRegions();
	/**
	 * Sum of every translate call in the current paint; it is added to local coordinates to store
	 * hit regions, and negated at the end of paintStatus to reset the clip.
	 */
	private Point m_trans; 
	
	/**
	 * Non-null while the repaint loop should keep running; clearing it is how the loop is told to
	 * stop.
	 */
	private Thread m_updateThread;
	
	public AppPanel() {

		super();
		
		setLayout(new GridBagLayout());
		m_iLogo = Boot.getAppImage("msslogo.gif");
		m_iGlobe = Boot.getAppImage("msglobe.gif");
		m_iStatusOK = Boot.getAppImage("statusok.gif");
		m_iStatusBad = Boot.getAppImage("statusbad.gif");
		
		// updateLicense fills m_iEdition, which paintTopMast draws, so it runs before the panel
		// can be painted.
		updateLicense();
		updateServerStatus();
	}
	
	public void smoothPaint(Graphics g) {
		
		// A fresh set on each paint drops links from the previous layout, such as a Start link
		// once the server has started.
		m_paintingHits = new HitRegions();
		m_trans = new Point(0, 0);

		int width = size().width;
		int height = size().height;
		int sidebar = 200;
		int topMastHeight = 57;
		int top = topMastHeight + 1; // content starts just below the mast
		int licenseHeight = 104;
		int optionsHeight = 20;
		Color grey = new Color(192, 192, 192);
		
		paintTopMast(g, width, topMastHeight);
		g.setColor(grey);
		g.fillRect(width - sidebar - 1, top, 1, height - top);
		
		// Moves the origin to the sidebar's top-left corner, for example (400, 58) on a
		// 600-pixel-wide panel.
		translate(g, width - sidebar, top);		
		paintLicenseInfo(g, sidebar, licenseHeight);
		
		translate(g, 0, licenseHeight);
		paintHelp(g, sidebar, height - licenseHeight - top);
		// Cancels the sidebar moves but keeps the mast offset: (400, 58) plus (0, 104) plus (-400,
		// -104) leaves the origin at (0, 58) for the status area.
		translate(g, sidebar - width, -licenseHeight);
		
		// The status width leaves out the one-pixel divider, so a 600 by 400 panel gives a status
		// area of 399 by 322.
		paintStatus(g, width - sidebar - 1, height - top - optionsHeight);
		translate(g, 0, height - top - optionsHeight);
		paintOptions(g, width - sidebar, optionsHeight);
		
		// Published only after every region for this layout has been added.
		m_hits = m_paintingHits;
	}
	
	private void paintTopMast(Graphics g, int width, int height) {
		
		Color blue = new Color(14, 107, 200);
		Color red = new Color(239, 72, 17);
		Color gold = new Color(247, 192, 23); // f7c017

		// The gradient spans at least 300 pixels even on a narrow panel, and a one-pixel
		// red-to-gold stripe then marks the mast's bottom row.
		U.horzGradientFill(g, 0, 0, Math.max(width, 300), height - 2, 
							blue, Color.white);
		U.horzGradientFill(g, 0, height - 1, Math.max(width, 300), 1,
							red, gold);
 		g.drawImage(m_iLogo, 5 , 0 , null);
 		g.drawImage(m_iEdition,5 + m_iLogo.getWidth(null), 0, null);
	}
	
	private void paintLicenseInfo(Graphics g, int width, int height) {

		Color blue = new Color(14, 107, 200);
		Color red = new Color(239, 72, 17);

		g.setColor(blue);
		// A negative count means expired, and any value above 999999 is shown as a perpetual
		// license.
		int nDays = Boot.getValidDays();
		// red background for all cases except a valid registered license
		if (!Boot.isTrial() && nDays >= 0) {
			g.fillRect(0, 0, width, height);
		} else {
			// Both ends use the same colour, so this gives a flat red fill.
			U.horzGradientFill(g, 0, 0, width, height,
							   red, red);
		}
		
		g.setColor(Color.white);
		g.setFont(new Font("Helvetica", Font.BOLD, 14));
		g.drawString(Boot.appFamily() + " License", 20, 20);		
		g.setFont(new Font("Helvetica", Font.PLAIN, 10));
		g.setFont(new Font("Helvetica", Font.PLAIN, 13));
		String exp = "LICENSE EXPIRED!";
		if (nDays > 999999) {
			exp = "Perpetual license";
		} else if (nDays < 0) {
			exp = "LICENSE EXPIRED";
		} else {
			exp = "Expires in " + nDays + " days";
		}
		String s = abbr(Boot.editionText()) + "\n"
				   + exp;
		String u = "Upgrade license";
		// In a trial, this text replaces the edition and expiry lines, and the link label becomes
		// a purchase prompt.
		if (Boot.isTrial()) {
			s = Boot.appName() + " TRIAL - applet shows 'unlicensed'";
			u = "Purchase key";
		}
		// The Enter key link is an http URL, so addHitRegion files it as a "web" region and
		// mouseUp handles it in the web branch.
		String enterkey = "  -  <a href=" + getMCSServerUrl("admin/serverlicensing") + " color=#ffffff>Enter key</a>";
		drawWrappedText(g, s + "\n\n<a href=" + Boot.wLicenseUpgrade
							+ " color=#ffffff>" + u 
							+ "</a>" + enterkey, 10, 25, width - 15); 
	}

	private String abbr(String text) { // abbreviate long license description

		return U.replace(text, "Edition", "Edn");
	}
	
	public void paintHelp(Graphics g, int width, int height) {
		
		Color top = new Color(226, 237, 249);
		Color bottom = new Color(202, 222, 244);

		g.setColor(new Color(192, 192, 192));
		g.drawLine(0, 0, width, 0);
		U.gradientFill(g, 0, 1, width, height - 1, top, bottom);

		g.setColor(Color.darkGray);
		g.setFont(new Font("Helvetica", Font.BOLD, 14));
		g.drawString("Help and links", 20, 30);
		g.setFont(new Font("Helvetica", Font.PLAIN, 13));
		String sHelp = 
				"<a href=http://www.speedvendor.example/support/v10/manual.html#win color=#333333>View MCS Manual</a>" +
				"\n" +
				"<a href=http://www.speedvendor.example/support/faq.html color=#333333>Frequently asked questions</a>" +
				"\n";
		// A line factor of 1.5 puts half a line of extra space between the two help links.
		drawWrappedText(g, sHelp, 10, 45, width - 20, 1.5f);
	}
	
	public void paintStatus(Graphics g, int width, int height) {
		
		PriraVik server = Boot.getServer();		
		// When there is no server object the panel shows the stopped icon and text.
		int runlevel = server == null ? PriraVik.RL_STOPPED : server.getRunLevel();
		
		// The clip keeps the large globe inside the status area; the image is placed 35 pixels
		// right of and 45 below the area's bottom-right corner, so part of it is cut off.
		g.setClip(0, 0, width, height);
		g.drawImage(m_iGlobe, width + 35 - m_iGlobe.getWidth(null), // nudge globe down and right
				height + 45 - m_iGlobe.getHeight(null), null);

		g.setFont(new Font("Helvetica", Font.BOLD, 16));
		FontMetrics fm = g.getFontMetrics();
		
		int left = 20;
		int y = 50;

		
		final int sm = 20;
		final int lg = 40;
		// Never below 150; a 399-pixel-wide area gives 399 - 120 = 279.
		final int width2 = Math.max(150, width - sm - sm - lg - lg);
		final int lineHeight = fm.getHeight();

		g.drawString("Status:", left, y);
		int x = left + fm.stringWidth("Status:");
		x += 40;
		// The icon's top is aligned with the text ascent, so it sits on the same row as "Status:".
		g.drawImage(runlevel == PriraVik.RL_STARTED ? m_iStatusOK : m_iStatusBad, x, y - fm.getAscent(), null);
		g.setColor(Color.darkGray);
		// Moves past the icon, using the font height plus 10 pixels as its width.
		x += fm.getHeight();
		x += 10;
		
		int left2 = x;
		
		// run levels: 1 = starting, 2 = started, otherwise stopped
		String sv = null;
		switch (runlevel) {
		case PriraVik.RL_STARTING:
			sv = "Server starting...";
			break;
		case PriraVik.RL_STARTED:
			sv = "Server started";
			break;
		default:
			sv = "Server stopped";
			break;
		}
		g.drawString(sv, left2, y);
		
		left2 += lg;
		g.setFont(new Font("Helvetica", Font.BOLD, 13));
		g.setFont(new Font("Helvetica", Font.PLAIN, 13));
		fm = g.getFontMetrics();
		
		
		if (runlevel == PriraVik.RL_STARTED) {
			sv = "Running on " + server.getBindAddress() + ", port " + server.getBindPort() + "\n";
			// The returned height is added to y so the next block starts below the text just
			// drawn.
			y += drawWrappedText(g, sv, x, y, Math.max(80, width));
		}

		g.setFont(new Font("Helvetica", Font.PLAIN, 13));
		fm = g.getFontMetrics();

		if (runlevel == PriraVik.RL_STARTED) {
			sv = "<b><a href=" + getMCSServerUrl("admin") + ">Click here to view your server</a></b>";
			y += drawWrappedText(g, sv, lg, y, width2, 1.5f);
		}
		
		LiveUpdate lu = Boot.getLiveUpdate();
		y += lineHeight / 2;
		// Empty text still moves y down one line, because drawWrappedText counts the first line
		// before it draws anything.
		y += drawWrappedText(g, Boot.isApplicable(lu) ? lu.get("guitext", "A new version of " + Boot.appName() + " is available!") : "", lg, y, width2, 1.0f);
		y += lineHeight / 2;

		StringBuffer s = new StringBuffer();
		
		// The body depends on the run level: started shows the counters, starting shows the
		// progress message, and any other level shows the last error or a start link, followed by
		// a configuration link.
		if (runlevel == PriraVik.RL_STARTED) {
			long ut = server.getUptime();
			int nt = server.getNumTests();
			
			s.append("Uptime: ").append(U.toTimeInterval(ut)).append('\n');
			s.append("Tests since boot: ").append(nt).append(" ").append(getTestRate(nt, ut)).append('\n');
			s.append("Pages served since boot: ").append(server.getNumPages()).append('\n');
		} else if (runlevel == PriraVik.RL_STARTING) {
			String sStat = server == null ? null : server.getStatusMessage();
			if (sStat != null) {
				s.append("<font color=#444444>").append(sStat).append("</font>\n\n");
			}
		} else {
			String sError = server == null ? null : server.getError();
			if (sError != null) {
				s.append("<font color=#ff0000>" + "Error: " + sError).append("</font>").append("\n\n"); 
			} else {
				s.append("- <a href=start>Click here to start your server</a>").append('\n'); 
			}
			s.append("- <a href=options>Click here to set your server configuration</a>").append('\n');
		}
		
		// The trial notice is added at every run level; a negative day count switches it to the
		// expired message with a purchase link.
		if (Boot.isTrial()) {
			int days = Boot.getTrialDays();
			if (days < 0) {
				s.append("<font color=#ef4011><b>Your trial has expired</b>. To perform further tests, <a href=" + Boot.wLicenseUpgrade + ">purchase " + Boot.appName() + "</a>.</font>");
			} else {
				s.append("<font color=#ef4011><b>Trial days remaining: " + days + "</b></font>");
			}
		}
		y += drawWrappedText(g, s.toString(), lg, y, Math.max(150, width - 50), 1.5f);

		Font fNormal = g.getFont();			
		g.setFont(new Font("Helvetica", Font.PLAIN, 9));
		fm = g.getFontMetrics();			
		sv = Boot.appNameVerBuild();
		// Right-aligned 5 pixels from the edge, with the baseline raised by the descent plus one
		// so descenders stay inside the area.
		g.drawString(sv, width - fm.stringWidth(sv) - 5, height - fm.getDescent() - 1);			
		g.setFont(fNormal);
		
		// Here m_trans is (0, 58), so the clip starts at (0, -58) in translated coordinates, which
		// is the panel's own top-left corner; the whole panel is drawable again for the options
		// bar.
		g.setClip(-m_trans.x, -m_trans.y, size().width, size().height);
	}
	
	private String getTestRate(int n, long ut) {
		
		// Turns milliseconds into whole minutes rounded down, plus one: 150000 ms becomes 3, and
		// 10 tests give "approx 3 tests/minute". If there are fewer tests than minutes, no rate is
		// shown at all rather than 0.
		ut += 60000L;
		ut /= 60000L;
		
		if (n == 0 || ut == 0) {
			return "";
		} else if (n >= ut) {
			n /= ut;
			return "(approx " + n + " test" + (n == 1 ? "" : "s") + "/minute)";
		} else {
			return "";
		}
	}
	
	private String getMCSServerUrl(String path) {
		
		PriraVik server = Boot.getServer();
		String addr = server.getBindAddress();
		int port = server.getBindPort();
		if ("any/all".equals(addr) || addr == null) {
			addr = "127.0.0.1";
			try {
				addr = InetAddress.getLocalHost().getHostAddress();
			} catch (Exception e) {
			}
		}
		return "http://" + (port == 80 ? addr : addr + ":" + port)
						+ "/myspeed/" + path;
	}
	
	public void paintOptions(Graphics g, int width, int height) {
		
		PriraVik server = Boot.getServer();		
		int runlevel = server == null ? PriraVik.RL_STOPPED : server.getRunLevel();
		boolean bRunning = runlevel == PriraVik.RL_STARTED;
		boolean bStarting = runlevel == PriraVik.RL_STARTING;
	
		Color option = new Color(253, 205, 0);
		Color option2 = new Color(51, 51, 51);
		
		g.setColor(option2);
		g.fillRect(0, 0, width, height);
		g.setColor(option);
		
		// While the server is starting, the label has no anchor and is drawn grey, so it gets no
		// hit region and cannot be clicked.
		String s = bStarting ? "" : ("<a href=" + (bRunning ? "stop" : "start") + ">");
		s += "<font color=#" + (bStarting ? "cccccc" : "fdcd00") + ">"
				+ (bRunning ? "Stop" : "Start") + " server</font>" + (bStarting ? "" : "</a>");
		// The hrefs "options" and "about" name hit-region kinds directly, while the supplier home
		// link is an http URL and becomes a "web" region.
		s += "  |  <a href=options color=#fdcd00>Server options</a>  |  <a href=" + Boot.wSupplierHome + " color=#fdcd00>" + Boot.appSupplier() + " home</a>  |  <a href=about color=#fdcd00>About</a>";
		drawWrappedText(g, s, 10, 0, width);
	}
	
	private int drawWrappedText(Graphics g, String sText, int x, int y, int maxWidth) {
		return drawWrappedText(g, sText, x, y, maxWidth, 1.0f); 
	}

	private int drawWrappedText(Graphics g, String sText, int x, int y, int maxWidth, float lineFactor) {
		
		// A width of zero or less draws nothing and reports a height of zero.
		if (maxWidth <= 0) {
			return 0;
		} else {
			int startx = x;
			int starty = y;

			FontMetrics fm = g.getFontMetrics();
			Font font = g.getFont();
			
			int lineHeight = fm.getHeight();
			// drawString places text by its baseline, so the first line's height is added before
			// drawing, and that line is counted in the returned height.
			y += lineHeight;
			Color c = g.getColor();
			
			String linkableText = null;
			String tag = null;
			// Delimiters come back as tokens, so spaces and newlines are measured and drawn, and
			// each "<" starts the collection of a tag.
			StringTokenizer st = new StringTokenizer(sText, "\n <>", true);
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				int nWidth = 0;
				boolean bDraw = true;
				if (s.equals("<")) {
					bDraw = false;
					tag = "";
					// Collects tokens up to the next ">" into tag. The first word is the tag name,
					// and later words with "=" and text on both sides become attributes: "a
					// href=start color=#fdcd00" gives name a, href start. Values cannot contain
					// spaces.
					while (st.hasMoreTokens()) {
						String t = st.nextToken();
						if (">".equals(t)) {
							StringTokenizer st2 = new StringTokenizer(tag, " ");
							String t2 = st2.nextToken();
							Hashtable ht = new Hashtable();
							while (st2.hasMoreElements()) {
								String z = st2.nextToken();
								int nEq = z.indexOf('=');
								if (nEq > 0 && nEq < z.length() - 1) {
									ht.put(z.substring(0, nEq), z.substring(nEq + 1));
								}
							}
							if ("a".equals(t2)) {
								// Saves the current colour so "</a>" can restore it; a link with
								// no color attribute is drawn blue.
								c = g.getColor();
								linkableText = (String) ht.get("href");
								Color c2 = toColour((String) ht.get("color"));
								g.setColor(c2 == null ? Color.blue : c2);
								tag = null;
								break;
							} else if ("b".equals(t2)) { // implement bold
								// Bold and unbold are built from the font captured when the call
								// began, so "</b>" returns to that font's style.
								g.setFont(new Font(font.getName(), Font.BOLD | font.getStyle(), font.getSize()));
								fm = g.getFontMetrics();
								tag = null;
								break;
							} else if ("/b".equals(t2)) {
								g.setFont(new Font(font.getName(), font.getStyle() & ~Font.BOLD, font.getSize()));
								fm = g.getFontMetrics();
								tag = null;
								break;
							} else if ("lt".equals(t2)) { // <
								s = "<";
								bDraw = true;
								tag = null;
								break;
							} else if ("gt".equals(t2)) { // >
								s = ">";
								bDraw = true;
								tag = null;
								break;
							} else if ("/a".equals(t2)) {
								g.setColor(c);
								tag = linkableText = null;
								break;
							} else if ("font".equals(t2)) {
								// Inside a link the saved colour from before the link is kept, so
								// "</a>" still restores it.
								if (linkableText == null) {
									c = g.getColor();
								}
								g.setColor(toColour((String) ht.get("color")));
								break;
							} else if ("/font".equals(t2)) {
								// Inside a link this goes back to blue, even when the link set its
								// own colour.
								g.setColor(linkableText == null ? c : Color.blue);
								break;
							}
							// unknown tags are skipped
							break;
						}
						tag += t;
					}
				}
				
				if (bDraw) {
					// A newline resets x, moves down by lineHeight times lineFactor, and then
					// draws as an empty string.
					if (s.equals("\n")) {
						x = startx;
						y += lineHeight * lineFactor;
						s = "";
					}
					nWidth = fm.stringWidth(s);
					// The right end is compared with maxWidth itself, not with startx plus
					// maxWidth, so maxWidth acts as a right edge in the current origin. A space
					// that wraps gets zero width so the new line is not indented.
					if (nWidth + x > maxWidth) {
						nWidth = s.equals(" ") ? 0 : nWidth;
						x = startx;
						y += lineHeight * lineFactor;
					}
					g.drawString(s, x, y);
					// Spaces inside a link get regions too, so a link of several words is
					// clickable across its whole length.
					if (linkableText != null && nWidth > 0) {
						g.drawLine(x, y + 1, x + nWidth, y + 1);
						addHitRegion(x, y - fm.getAscent(), nWidth, fm.getHeight(), linkableText);
					}
					x += nWidth;
				}
			}
			// Height used, from the starting y down to the last baseline, with the first line
			// included.
			return y - starty;
		}
	}
	
	private Color toColour(String s) {
		// Color.decode reads forms such as "#rrggbb" and throws NumberFormatException on text it
		// cannot parse.
		return s == null ? null : Color.decode(s);
	}

	private void translate(Graphics g, int dx, int dy) {
		g.translate(dx, dy);
		// Keeps m_trans in step with the Graphics origin so hit regions can be stored in panel
		// coordinates.
		m_trans.translate(dx, dy);
	}
	
	private void addHitRegion(int x, int y, int width, int height, String what) {
		String where = null;
		if (what.startsWith("http://")) {
			where = what;
			what = "web";
		} else if (what.startsWith("help://")) {
			where = what.substring(7);
			what = "help";
		}
		addHitRegion(x, y, width, height, what, where);
	}
	
	private void addHitRegion(int x, int y, int width, int height, String what, String where) {
		// Adding m_trans stores the rectangle in panel coordinates, the same ones mouse events
		// report.
		m_paintingHits.add(new RectHitRegion(what, where, 
						         x + m_trans.x, y + m_trans.y, 
								 x + width + m_trans.x, y + height + m_trans.y));
	}	
	
	public boolean mouseMove(Event e, int x, int y) {
		
		HitRegion hr = m_hits.find(x, y);
		// Shows the hand cursor over any link region and the default cursor everywhere else.
		setCursor(new Cursor(hr == null ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
		return true;
	}
	
	private Point m_down;
	
	public boolean mouseDown(Event e, int x, int y) {
		
		// Remembered so that mouseUp acts only when press and release fall in the same region;
		// dragging off a link cancels the click.
		m_down = new Point(x, y);
		return true;
	}
	
	public boolean mouseUp(Event e, int x, int y) {
		
		HitRegion hr = m_hits.find(x, y);
		HitRegion hrDown = m_down == null ? null : m_hits.find(m_down.x, m_down.y);
		
		if (hr != null && hr == hrDown) {
			if (hr.isa("start")) {
				Boot.getServer().start();
			} else if (hr.isa("stop")) {
				Boot.getServer().stop();
			} else if (hr.isa("web")) {
				Boot.goWebPage((String) hr.where());
			} else if (hr.isa("options")) {
				ServerPreferences.go();
			} else if (hr.isa("enterlicense")) {
				Boot.doEditLicenseKey();
			} else if (hr.isa("about")) {
				final String SPINNER_GIF = "logospin.gif";
				final String SPINNER_CREDIT = "2020";
				new AboutBox(Boot.getAppFrame(), new Animation(new File(Boot.imagesDir(), SPINNER_GIF).toString(), 35, 36), 
								Boot.appNameVerBuild(), Boot.getLH(), SPINNER_CREDIT, e.metaDown()).go();
			}
		}
		return true;
	}
	
	public synchronized void updateServerStatus() {
		
		PriraVik server = Boot.getServer();
		// Starting or any higher run level counts as active.
		boolean b = server != null && server.getRunLevel() >= PriraVik.RL_STARTING;
		
		if (!b) {
			// Clearing the field makes run() leave its loop after the current sleep, within about
			// a second.
			m_updateThread = null;
		} else {
			// An existing loop thread is reused rather than a second one being started.
			if (m_updateThread == null) {
				m_updateThread = new Thread(this, "MSS-ServerGUIUpdater");
				m_updateThread.start();
			}
		}
		
		repaint();
	}
	
	public void updateLicense() {
		
		m_iEdition = Boot.getAppImage(Boot.editionImageName());
		repaint();
	}
	
	public void run() {
		
		// The field is read again after each one-second sleep, and any exception from the sleep,
		// an interrupt included, is ignored.
		while (m_updateThread != null) {
			// Skips repainting while the panel is hidden but keeps looping.
			if (isVisible()) {
				repaint();
			}
			
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}
	}
	
	public Dimension preferredSize() {
		// The preferred size is the same fixed 600 by 400 as the minimum.
		return minimumSize();
	}
	
	public Dimension minimumSize() {
		return new Dimension(600, 400);
	}
}
