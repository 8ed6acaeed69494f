/*
 * Keeps this satellite registered with a central host: a background thread starts every plugin,
 * then repeatedly posts its status to the host's check-in page and applies what comes back. The
 * reply can carry new server options, the list of plugins with their hashes, or an uninstall
 * request. Changed options are pushed into the running server, and plugins are downloaded,
 * replaced or deleted to match the list. The server is restarted whenever it is found stopped.
 * start() must precede updateStatus(), which wakes the sleeping loop so the next check-in happens
 * at once.
 */
package priravik.satellite;

import com.pelvetro.crypt.SHA;
import com.pelvetro.util.OS;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import priravik.server.Boot;
import priravik.server.IPlugin;
import priravik.server.KeyValueLine;
import priravik.server.PriraVik;
import priravik.server.Plugins;
import priravik.server.Util;

public class SatelliteServerThread implements Runnable
{
	/**
	 * Last option set accepted from a check-in, held as String keys and values; it starts empty,
	 * so any non-empty first reply counts as a change.
	 */
	private Hashtable m_options;

	/**
	 * Host and satellite id are read once at construction from the satellite options, defaulting
	 * to "localhost" and "X" when no options exist.
	 */
	private String m_host;

	private String m_id;

	//--------------
	// thread
	//--------------

	private Thread m_thread;

	/**
	 * Loop flag for run(); clearing it ends the loop after the current sleep or check-in.
	 */
	private boolean m_bRun;

	/**
	 * Stays false until one check-in completes without an exception, so getStatus can report
	 * "Initializing" rather than "No Plugins Installed".
	 */
	private boolean m_bSetPlugins;

	public SatelliteServerThread()
	{
		m_host = getSignedOption("host", "localhost");
		m_id = getSignedOption("ssid", "X");

		m_options = new Hashtable();
	}

	public void start()
	{
		// Stopping first means a second start() never leaves two check-in threads running.
		stop();

		m_bRun = true;

		m_thread = new Thread(this, "MCS-SatelliteServer");
		m_thread.start();
	}

	/**
	 * Shuts plugins down before the server, then gives the thread up to 3000 ms, polling every 50
	 * ms, to leave its loop before forcing it.
	 */
	public void stop()
	{
		m_bRun = false;

		try
		{
			// Interrupting breaks the thread out of its long sleep so it can see the cleared flag.
			m_thread.interrupt();
		}
		catch (Exception e)
		{
		}

		//----------------
		// shutdown all plugins
		//----------------

		IPlugin[] plugins = Boot.getPlugins().getPlugins();

		for (int i = 0; plugins != null && i < plugins.length; i++)
		{
			plugins[i].doShutdown();
		}

		//----------------
		// shutdown server
		//----------------

		long lStart = System.currentTimeMillis();

		PriraVik server = Boot.getServer();

		if (server != null)
		{
			server.stop();
		}

		while (m_thread != null && m_thread.isAlive() && System.currentTimeMillis() < lStart + 3000)
		{
			try
			{
				Thread.sleep(50);
			}
			catch (Exception e)
			{
			}
		}

		if (m_thread != null)
		{
			try
			{
				m_thread.stop();
			}
			catch (Exception e)
			{
			}
		}

		m_thread = null;
	}

	/**
	 * Starts all plugins once, then loops: check in, restart a stopped server, and sleep 10 s
	 * after a configuration change or 60 s otherwise.
	 */
	public void run()
	{
		m_bSetPlugins = false;

		//----------------
		// startup all plugins
		//----------------

		IPlugin[] plugins = Boot.getPlugins().getPlugins();

		for (int i = 0; plugins != null && i < plugins.length; i++)
		{
			plugins[i].doStartup();
		}

		while (m_bRun)
		{
			int nServerSleep = 1;

			if (doCheckIn())
			{
				nServerSleep = 0;
			}

			PriraVik server = Boot.getServer();

			if (server != null && server.getRunLevel() == PriraVik.RL_STOPPED)
			{
				server.start();
			}

			try
			{
				// An interrupt from updateStatus or stop is swallowed here, which ends the sleep
				// early and moves straight to the next loop test.
				Thread.sleep(nServerSleep > 0 ? 60000 : 10000);
			}
			catch (Exception e)
			{
			}
		}
	}

	public String getOption(String sKey, String sDefVal)
	{
		String sVal = (String) m_options.get(sKey);

		return sVal == null ? sDefVal : sVal;
	}

	/**
	 * A missing key gives null and a non-numeric value fails to parse; both end in the caught
	 * exception and return the default.
	 */
	public int getOption(String sKey, int nDefVal)
	{
		try
		{
			return Integer.parseInt((String) m_options.get(sKey));
		}
		catch (Exception e)
		{
			return nDefVal;
		}
	}

	public boolean getOption(String sKey, boolean bDef)
	{
		// Only the exact value "yes" is true, so a stored "true" or "YES" reads as false.
		String sVal = this.getOption(sKey, bDef ? "yes" : "no");

		return "yes".equals(sVal);
	}

	private String getSignedOption(String sOption, String sDef)
	{
		SatelliteServerOptions satopts = Boot.getSatelliteOptions();

		return satopts == null ? sDef : satopts.getOption(sOption, sDef);
	}

	/**
	 * Returns null after logging on any failure, so callers must treat null as a failed download.
	 */
	public byte[] getUrl(String sPage)
	{
		byte[] ab = null;

		try
		{
			URL url = new URL("http://" + m_host + "/myspeed/satellite/" + sPage);

			InputStream is = url.openStream();

			ab = Util.readStreamToEnd(is);
		}
		catch (Exception e)
		{
			Boot.appLog("Error downloading URL: /" + sPage + ": " + e.toString());
		}

		return ab;
	}

	/**
	 * Reports a change when a new key is absent from or differs from the old set, or when an old
	 * key is missing from the new set; e.g. old {a=1,b=2} and new {a=1} leave "b" in vKeys and
	 * return true.
	 */
	private boolean haveOptionsChanged(Hashtable newoptions)
	{
		if (m_options == null)
		{
			return true;
		}

		Vector vKeys = new Vector();

		Enumeration e = m_options.keys();

		while (e.hasMoreElements())
		{
			vKeys.addElement(e.nextElement());
		}

		e = newoptions.keys();

		while (e.hasMoreElements())
		{
			String sKey = (String) e.nextElement();

			if (!newoptions.get(sKey).equals(m_options.get(sKey)))
			{
				return true;
			}

			vKeys.remove(sKey);
		}

		if (vKeys.size() > 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Pushes a changed option set into the server and reconfigures it; the true result makes run()
	 * check in again after 10 s instead of 60 s.
	 */
	private boolean setOptions(Hashtable options)
	{
		if (options != null && this.haveOptionsChanged(options))
		{
			m_options = options;

			PriraVik server = Boot.getServer();

			if (server != null)
			{
				server.setConfig(new KeyValueLine(options));
				server.reconfigure();
			}

			return true;
		}

		return false;
	}

	/**
	 * Builds one "<short name> Running" line per plugin, joined by newlines with trailing newlines
	 * stripped; two plugins A and B give "A Running\nB Running".
	 */
	private String getStatus()
	{
		StringBuffer sb = new StringBuffer();

		IPlugin[] plugins = Boot.getPlugins().getPlugins();

		if (plugins == null || plugins.length == 0)
		{
			return m_bSetPlugins ? "No Plugins Installed" : "Initializing";
		}

		for (int i = 0; plugins != null && i < plugins.length; i++)
		{
			String s = plugins[i].getShortDisplayName() + " Running";

			if (!s.endsWith("\n"))
			{
				s += "\n";
			}

			sb.append(s);
		}

		String s = sb.toString();

		while (s.endsWith("\n"))
		{
			s = s.substring(0, s.length() - 1);
		}

		return s;
	}

	public void updateStatus()
	{
		try
		{
			m_thread.interrupt();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Posts the status form to the check-in page and reads the reply line by line as key=value
	 * pairs. Any exception is logged and yields false, so the caller waits the full 60 s.
	 */
	private boolean doCheckIn()
	{
		boolean bConfigChanged = false;

		DataInputStream dis = null;

		String sTest = null;

		try
		{
			URL url = new URL("http://" + m_host + "/myspeed/satellite/checkin?ssid=" + m_id);

			URLConnection con = url.openConnection();

			con.setDoOutput(true);
			con.setDoInput(true);

			OutputStream os = con.getOutputStream();

			//-----------------
			// build out steam
			//-----------------

			PriraVik server = Boot.getServer();

			String sIP = server == null ? null : server.getBindAddress();
			int nPort = server == null ? -1 : server.getBindPort();

			if ((sIP != null) && (nPort > 0) && (nPort != 80))
			{
				sIP = sIP + ":" + nPort;
			}

			StringBuffer sbOut = new StringBuffer();

			sbOut.append("ssid=" + m_id + "&status=\\" + Util.enc(getStatus()) + "&serverurl=\\" + Util.enc(sIP == null ? "-" : sIP));

			Hashtable tSubs = server == null ? null : server.getConfigSubstitutions();
			Enumeration enSubs = tSubs == null ? null : tSubs.keys();

			while (enSubs != null && enSubs.hasMoreElements())
			{
				String sKey = (String) enSubs.nextElement();

				// Every server config substitution is sent as an extra field so the host sees the
				// values this satellite currently uses.
				sbOut.append("&" + sKey + "=\\" + Util.enc("" + tSubs.get(sKey)));
			}

			sTest = sbOut.toString();

			os.write(sTest.getBytes());

			//-----------------
			// parse return stream
			//-----------------

			dis = new DataInputStream(con.getInputStream());

			Hashtable tResult = new Hashtable();

			String sLine = null;

			while ((sLine = dis.readLine()) != null)
			{
				// An "uninstall" line is acted on at once and reading continues, so options and
				// plugins in the same reply are still applied.
				if ("uninstall".equals(sLine))
				{
					System.out.println("Server requested uninstall");

					doUninstall();
					continue;
				}

				int nPos = sLine.indexOf('=');

				// Requiring nPos > 0 drops lines without '=' and lines starting with '=', which
				// would give an empty key.
				if (nPos > 0)
				{
					tResult.put(sLine.substring(0, nPos), sLine.substring(nPos + 1));
				}
			}

			try
			{
				dis.close();
			}
			catch (Exception e)
			{
			}

			String sOptions = (String) tResult.get("options");

			if (sOptions != null)
			{
				sTest = Util.dec(sOptions);

				if (sTest != null)
				{
					// The decoded options text holds one key=value pair per "\r\n"-separated line.
					Hashtable tOpt = Util.stringToHashTable(sTest, "\r\n", "=");

					bConfigChanged |= setOptions(tOpt);
				}
			}

			String sPlugins = (String) tResult.get("plugins");

			if (sPlugins != null)
			{
				setPlugins(sPlugins);
			}

			m_bSetPlugins = true;
		}
		catch (Exception e)
		{
			Boot.appLog("Error checking in to server: " + e);

			e.printStackTrace();
		}
		finally
		{
			try
			{
				dis.close();
			}
			catch (Exception e)
			{
			}
		}

		return bConfigChanged;
	}

	/**
	 * On Windows this runs the installer executable from the program directory with "-delete"; on
	 * other systems it only shuts the program down.
	 */
	public static void doUninstall()
	{
		if (OS.isWindows())
		{
	        try
			{
				Runtime.getRuntime().exec(new String[]{ new File(Boot.exeDir(), "mcsssinstall.exe").toString(), "-delete" });
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			Boot.shutdown();
		}
	}

	/**
	 * Syncs installed plugins to a tab- or comma-separated list of name=hash entries such as
	 * "a=h1,b=h2", returning true if anything was added, replaced or removed.
	 */
	public boolean setPlugins(String sPlugins)
	{
		boolean bChanged = false;

		Plugins plugins = Boot.getPlugins();

		StringTokenizer st = new StringTokenizer(sPlugins, "\t,");

		String[] asPluginNames = new String[st.countTokens()];
		String[] asPluginHashes = new String[st.countTokens()];

		for (int i = 0; i < asPluginNames.length; i++)
		{
			String s = st.nextToken();

			int n = s.indexOf('=');

			// Tokens with no '=' after the first character leave null entries, which the next loop
			// skips.
			if (n > 0)
			{
				asPluginNames[i] = s.substring(0, n);
				asPluginHashes[i] = s.substring(n + 1);
			}
		}

		for (int i = 0; i < asPluginNames.length; i++)
		{
			if (asPluginNames[i] == null || "".equals(asPluginNames[i]))
			{
				continue;
			}

			IPlugin plugin = plugins.getPlugin(asPluginNames[i]);

			//----------------
			// add or update plugin
			//----------------

			if (plugin == null || !asPluginHashes[i].equals(plugin.getHash()))
			{
				// A plugin that is missing or has a different hash is deleted and fetched again,
				// and all plugins are reloaded before the result is checked and logged.
				plugins.deletePlugin(asPluginNames[i]);
				this.addPlugin(asPluginNames[i], asPluginHashes[i]);

				Boot.getPlugins().reloadPlugins(true);

				IPlugin newplugin = plugins.getPlugin(asPluginNames[i]);

				bChanged = true;

				if (newplugin == null)
				{
					Boot.appLog("Refreshed plugin: failure, plugin=" + asPluginNames[i]);
				}
				else
				{
					Boot.appLog("Refreshed plugin: success, plugin=" + newplugin.getName() + ", hash=" + newplugin.getHash());
				}
			}
		}

		IPlugin[] aplugins = plugins.getPlugins();

		for (int i = 0; i < aplugins.length; i++)
		{
			boolean bFound = false;

			String sName = aplugins[i].getName();

			for (int n = 0; n < asPluginNames.length; n++)
			{
				if (sName.equals(asPluginNames[n]))
				{
					bFound = true;

					break;
				}
			}

			// Installed plugins absent from the host's list are removed, so an empty list removes
			// every plugin.
			if (!bFound)
			{
				plugins.deletePlugin(sName);
				bChanged = true;
			}
		}

		return bChanged;
	}

	private void addPlugin(String sName, String sHash)
	{
		File file = new File(Boot.pluginsDir(), sName + ".mcsplugin");

		if (!isInPluginsDir(file))
		{
			Boot.appLog("ERROR: Cannot add plugin: " + sName + " (#" + sHash + ") - invalid plugin name");

			return;
		}

		if (!file.exists())
		{
			downloadPlugin(sName, sHash, file);
		}

		if (!file.exists())
		{
			Boot.appLog("ERROR: Cannot add plugin: " + sName + " (#" + sHash + ") - could not download the Jar file");
		}
	}

	private static boolean isInPluginsDir(File file)
	{
		try
		{
			String sBase = new File(Boot.pluginsDir(), ".").getCanonicalPath();
			String sPath = file.getCanonicalPath();

			// Canonical paths resolve ".." and links; the trailing separator stops a sibling such
			// as "/p2" from passing as inside "/p". Any error counts as outside.
			return sPath.startsWith(sBase.endsWith(File.separator) ? sBase : sBase + File.separator);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private void downloadPlugin(String sName, String sHash, File file)
	{
		byte[] abPlugin = this.getUrl("plugin?plugin=" + sName);

		// Only the plugin of the listed hash (its SHA, as IPlugin.getHash computes it) is saved
		if (abPlugin != null && sHash.equals(SHA.compute(new String(abPlugin, StandardCharsets.ISO_8859_1))))
		{
			// mkdirs creates the parent directories along with a directory at the file's own path;
			// delete removes that last directory so the file can be written there.
			file.mkdirs();
			file.delete();

			FileOutputStream fos = null;

			try
			{
				Boot.appLog("downloadPlugin " + sName);

				fos = new FileOutputStream(file);

				fos.write(abPlugin);
			}
			catch (Exception e)
			{
				Boot.appLog("Error writing plugin file: " + file + ": " + e.toString());
			}
			finally
			{
				try
				{
					fos.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
