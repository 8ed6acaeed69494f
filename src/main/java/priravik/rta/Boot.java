package priravik.rta;

import com.pelvetro.util.OS;
import com.pelvetro.util.U;
import comx.visualware.win32.Win32;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import priravik.nt.NT;
import priravik.server.ConsoleLogger;

public class Boot
{
	private static int g_nVersion = -1;
	private static ConsoleLogger	g_consoleLogger;
	private static Console			g_consoleListener;
	private static Agent			g_agent = new Agent();
	private static RTAPlugins		g_plugins = new RTAPlugins();
	private static String			g_computerId;
	private static String			g_instid;
	private static String			g_serverAddress;
	private static String			g_friendlyName;
	private static ServerStatusThread g_thread;
	private static boolean			g_bService;
	private static boolean			g_bTryRunAsService;
	private static boolean			g_bShowGUI;
	private static boolean			g_bUnlicensed;
	private static boolean			g_bOnLocalServer;
	private static int				g_nTests = 0;
	private static long				g_lStart;
	private static String			g_currentTask;
	private static int				g_nConnectInterval;
	private static AppDialog		g_appDialog;
	private static ShutdownThread	g_shutdown;
	private static boolean			g_bUpgrading = false;
    private static ShutdownManager	g_shutdownmgr;
    private static Hashtable m_serverOptions;

// ------------------------------------------------------------------------
// MAIN
// ------------------------------------------------------------------------
	public static void main(String[] args)
	{
		// Set Swing Look and Feel native to the platform we're on
		try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
		catch (Exception e)  { e.printStackTrace(); }

		// Get signed info
		boolean bInit = false;

		if (!(bInit = readSignedInfo()) )
		{
			// Ask for the signature, then try reading it again
			new GetSignatureDialog();
			bInit = readSignedInfo();

			// Tell the user how registration went
			if (bInit == false)
			{
				JOptionPane.showMessageDialog(null, 
					"Could not connect to the MyConnection Server.\nThis could be due to interference by proxy servers.",
					appName(), JOptionPane.ERROR_MESSAGE);
			}
			else
			{
				if (g_bShowGUI == false)
					JOptionPane.showMessageDialog(null, 
						"This remote agent has been successfully registered with the server and\n"+
						"will now begin running tasks in the background.",
						appName(), JOptionPane.INFORMATION_MESSAGE);
			}
		}

		// If signature available, process it
		if (bInit == true)
		{
			// When running as a service or on a non-Windows platform, log to a file
			if (g_bTryRunAsService == true || !isWindows())
			{
				// Also start anyway a console listener and its associated logger
				g_consoleLogger = new ConsoleLogger();

				// Set the directory where the log file should be opened
				g_consoleLogger.setLoggingDirectory(installDir().getPath());

				// Set logging type
				g_consoleLogger.setLoggingType(ConsoleLogger.LOG_DAILY);

				// Set size limit to 50MB
				g_consoleLogger.setMaximumLogSize(50 * 1024 * 1024);

				// Set number of maximum log backups before overwritting backups
				g_consoleLogger.setMaximumNumberOfLogs(7);

				// Start logging
				g_consoleLogger.startLogging();
			}

			g_consoleListener = new Console();

			appLog("Starting RA, instance ID=#" + g_instid + ", installdir="+installDir()+
				", version=" + getVersion()+
				", os=" + System.getProperty("os.name") + " " 
				+ System.getProperty("os.version") + 
				", java=" + System.getProperty("java.vendor") + " " +
				System.getProperty("java.version"), 1701, 10);
			appLog("Maximum memory " + Runtime.getRuntime().maxMemory()/1024 + "k, " +
				"total memory " + Runtime.getRuntime().totalMemory()/1024 + "k", 1702, 10);

			// See if we were started as a Windows service and if so try running as a service
			{
				String svc = svcName();
				appLog("Checking RA service '" + svc + "'", 1703, 10);
				if (g_bTryRunAsService && NT.svcStatus(svc)!=0 && NT.svcRun(svc))
				{
					appLog("Finished run for service '" + svc + "'", 1704, 10);
					NT.log("+ntsvc run");
					System.exit(0);
				}
			}

			start(false);
		}

	}

	// ------------------------------------------------------------------------
	// Return Logging Status
	// ------------------------------------------------------------------------
	public static String[] getCachedLogLines() {
		return g_consoleListener.getLogLines();
	}


	//***************************************************************************
	// APPLICATION LOGGING
	//***************************************************************************
	public static void appLog(final String text) {
		System.out.println(new Date().toGMTString() + ":RTA: " + text);
	}

	private static Hashtable g_raloght = new Hashtable();
	
	/**
	 * Application logging 
	 * @param text string to log
	 * @param logId identifier for the type of logging as an integer
	 * @param interval interval in minutes for log repeats
	 */
	public static void appLog(final String text, final int logId, long interval) {
		interval = interval * 60L;
		interval = interval * 1000L;

		long t = 0;
		if (g_raloght.get(logId) == null) {
			appLog(text);
			g_raloght.put(logId, System.currentTimeMillis() + "");
		} else {
			try {
				t = Long.parseLong((String) g_raloght.get(logId));
			} catch (Exception e) {
			}

			if (System.currentTimeMillis() > t + interval) {
				appLog(text);
				g_raloght.remove(logId);
				g_raloght.put(logId, System.currentTimeMillis() + "");
			}
		}
	}
    
	
	// OS INFO
	// ------------------------------------------------------------------------
	public static boolean isWindows()
	{
		return (System.getProperty("os.name", "Unknown").toLowerCase().indexOf("windows") >= 0 ? true : false );
	}
	public static boolean isMacOS()
	{
		return (System.getProperty("os.name", "Unknown").toLowerCase().indexOf("mac") >= 0 ? true : false );
	}

	// ------------------------------------------------------------------------
	// SIGNED DATA ACCESSORS
	// ------------------------------------------------------------------------
	// Reads in raw signed-info
	private static boolean readSignedInfo()
	{
		// A version number is substituded into the *.exe at the 
		//  time of packing the installer for distribution
		// It is inserted after the control text pattern 'XXXXYYYY' where 0000 represents four digits
		//  of the version number
		String spath;
		if ((spath = System.getProperty("jexepack.exe")) != null)
		{
			byte[] ver = U.readFile(spath);
			// Convert the file contents to a string for MANY calls
			String s = ver == null ? null : new String(ver);
			// Length of the file contents, if any were read
			int len = ver == null ? 0 : ver.length;

			// A pointer to track our progress parsing backwards through this string
			//  tracked by the index of the last pattern successfully found
			// Begin search at end, with current length
			int nAt = len;

			// Continue while searching
			while ((nAt = (s == null ? -1 : s.lastIndexOf("YYYY", nAt))) > 0)
			{
				// Found XXXXYYYY?
				if (nAt > 8)
				{
					if (s.substring(nAt-8, nAt-4).equals("XXXX"))
					{
						// From the four digits before that, collect the version number
						try
						{
							g_nVersion = Integer.parseInt(s.substring(nAt-4, nAt));
							// Quit the loop successfully
							break;
						}
						catch (Exception e) { /* Oh well. */ break; }
					}
				}
				// Continue search back four bytes from our last position
				nAt -= 4;
			}
		}

		byte[] data = null;

		// See if file sig.ini was written
		data = U.readFile((new File(installDir(), "sig.ini")).toString());

		// Else try message appended to our application
		if (data == null)
		{
			// Read our executable
			byte[] exe = U.readFile((new File(installDir(), "rta.exe")).toString());
			// Convert to string
			String s = (exe == null ? null : new String(exe));
			// Find control tags marking the start of our signature
			int n = (s == null ? -1 : s.lastIndexOf(new String(new byte[] { 
				',', 'C', 'W', '\"',
				0x17, 0x1a, 'M', 'S', 0x5b, 0x13, 'Y', '6', '@', 'L', 'A', 'c' 
			})));

			// Found?
			if (n >= 0)
			{
				data = s.substring(n+16).getBytes();
			}
		}

		// If nothing was found
		if ((data==null) && (!isWindows() && !isMacOS()))
		{
			// Just tell the user this has been installed
			appLog("Your remote agent has been installed. To " +
				"provide its work order, please now download the Windows rta.exe and place it in " +
				"this agent's installation directory.", 1705, 10);
			return false;
		}

		if (data == null)
		{
			appLog("This remote agent does not appear to be valid. " +
				"Please re-download it and try again.", 1706, 10);
			return false;
		}

		setSignedInfo((data == null ? null : new String(data)));
		return true;
	}

	// SET LAST SIGNED-INFO
	public static void setSignedInfo(String sInfo)
	{
		Hashtable h = sInfo == null ? null : U.stringToHash(sInfo, "\r\n");
		g_bTryRunAsService	= (h == null ? false :  (( isWindows() 
			&& "y".equals(h.get("service")) ? true : false ) ));
		
		g_bShowGUI			= (h == null ? false : (  (isWindows()||isMacOS() ? 
			("y".equals(h.get("gui")) ? true : false ) : false )));

		g_instid			= (h == null ? null :  (String) h.get("instanceid"));
		g_friendlyName		= (h == null ? null :  (String) h.get("friendlyname"));

		// Allow us to route to local server
		String serv = h == null ? null : (String) h.get("serveraddress");
		if (serv!=null && (serv.toLowerCase().startsWith("any/all") || serv.startsWith("0.0.0.0"))) {
			serv = "127.0.0.1" + serv.substring(7);
		}
		g_serverAddress	= serv;
		g_bOnLocalServer = (h == null ? false : ("y".equals(h.get("onlocalserver")) ? true : false));

		// Set maximum time between connections
		g_nConnectInterval = 180;
		try { g_nConnectInterval = Integer.parseInt((String) h.get("connectinterval")); }
		catch (Exception e) { /* Not integer, use default */ }
	}

	// ------------------------------------------------------------------------
	// SIMPLE FILE ACCESSORS
	// ------------------------------------------------------------------------
	public static boolean delete(String sFile)
	{
		// Return true if sFile was deleted
		File f = new File(sFile);
		return f.delete();
	}

	public static boolean exists (String sFile)
	{
		// Return true if sFile exists
		File f = new File(sFile);
		return f.exists();
	}

	// ------------------------------------------------------------------------
	// START/STOP
	// ------------------------------------------------------------------------
	public static void start(boolean bService) {
		// Set as service
		g_bService = bService;

		// Log startup
		appLog("Start RA (service=" + bService + ")", 1707, 10);

		// Record start time and current task
		g_lStart = System.currentTimeMillis();	
		g_currentTask = "Starting " + appName();

		// Make sure the cache directory exists
		cacheDir().mkdirs();

		// Open status diaog?
		if (g_bShowGUI)
			g_appDialog = new AppDialog();

		// Handle an instance ID stamp?
		if (g_instid != null && g_serverAddress != null) {
			g_thread = new ServerStatusThread(g_serverAddress, g_nConnectInterval);
			g_thread.start();
		}

		// Make sure we're the only ones running here
		if (LockFile.getLock() == false) {
			appLog("Fail to obtain lock, terminating, process already running", 1708, 10);
			System.exit(234);
			return;
		}
		appLog("Lock obtained successfully", 1709, 10);

		/************************************************
		 * RTA Shutdown Manager on Unix platforms
		 ************************************************/
        if (OS.isAnyUnix()) {
            if (exists(ShutdownManager.filename())) {
                appLog("RTA shutdown file exists, removing", 1710, 10);
                delete(ShutdownManager.filename());
            }
            
            g_shutdownmgr = new ShutdownManager();
            g_shutdownmgr.init();
        }
        
	}

	// STOP PROCESSING OF TESTS
	public static void stop() {
		appLog("Stop agent", 1711, 10);
		
		// When called from the shutdown thread, stop
		if (Thread.currentThread() == g_shutdown) {
			// Shutdown plugins
			RTAPlugin[] plugins = g_plugins == null ? null : g_plugins.getPlugins();
			for (int i = 0; plugins != null && i < plugins.length; i++) {
				try { 
					plugins[i].shutdown(); 
				}
				catch (Exception e) { 
					appLog(" rta.boot.stop exception:"+e.getMessage(), 1712, 10);
					/* Don't die */ 
				}
			}
			
			// Close GUI
			if (g_appDialog != null) {
				g_appDialog.hide();
				g_appDialog.dispose();
			}
			
			// Shutdown connection-monitoring thread
			if (g_thread != null) {
				g_thread.stop();
			}

			// If not running as a service, but as an application, don't keep the
			// JRE alive once we've been asked to exit.
			if (!g_bService) {
				U.deleteDir(cacheDir());
				System.exit(0);
			}
		}
		// Else create the shutdown thread
		else {
			if (g_shutdown == null || !g_shutdown.isAlive()) // the local agent is stopped at each restart
				g_shutdown = new ShutdownThread();
		}
		LockFile.releaseLock();			
	}

	// IS RUNNING?
	public static boolean isRunning()
	{
		return ((g_thread != null  && g_thread.isRunning() ? true : false));
	}

	////////////////////////////////////////////////////////////////////////////
	// REMOVE
	// ------------------------------------------------------------------------
	public static void uninstall()
	{
		// Remove service, reference, the works
		if (!g_bTryRunAsService || g_bOnLocalServer)
			// If application mode, just stop
			Boot.stop(); 
	
		else
		{
			// Remove entire cache directory
			U.deleteDir(cacheDir());

			// In this mode, call msrtainstall.exe -uninstall
			try { Runtime.getRuntime().exec( new String[] {
				(new File(installDir(), "msrtainstall.exe")).toString(), "-uninstall" }); }
				catch (Exception e) { }
		}
	}

	// -------------------------------------------------------------------------
	// UPGRADE
	// -------------------------------------------------------------------------
	public synchronized static void upgrade()
	{
		// If already upgrading, abort this operation
		if (g_bUpgrading)
			return;

		// Only upgrade on Windows, and not for installations on the local server
		if (!isWindows() || g_bOnLocalServer)
			return;

		// Download the upgrade installer
		byte[] data = null;
		// Read installer from mwpserver
		try { data = U.readUrl(new URL(
			"http://" + g_serverAddress + webDir() + "/rta/upgrade?instanceid=" + g_instid)); }
			catch (Exception e) { }

		if (data != null)
		{
			// Write to this user's home
			String tmpFile = (new File(System.getProperty("user.home"), "rtaupgrade.exe")).toString();
			appLog("Write upgrade file " + tmpFile, 1713, 10);
			if (U.writeFile(tmpFile, data))
			{
				g_bUpgrading = true;
				// Use win32 to start 'shell open' so we can run as administrator in
				//  Windows Vista and Windows 7
				Win32.ShellOpen((new File(installDir(), "msrtainstall.exe")).toString(),
						"-upgrade \"" + tmpFile + "\"");
			}
		}
	}

	// ------------------------------------------------------------------------
	// SERVER OPTIONS
	// ------------------------------------------------------------------------
	public static Hashtable getServerOptions()
	{
		return m_serverOptions;
	}

	public static void setServerOptions(Hashtable h)
	{
		m_serverOptions = h;
	}

	// ------------------------------------------------------------------------
	// STATIC INSTANCES FETCHERS
	// ------------------------------------------------------------------------
	public static Agent getAgent()
	{
		return g_agent;
	}
	public static RTAPlugins getPlugins()
	{
		return g_plugins;
	}

	// ------------------------------------------------------------------------
	// FILE LOCATION ACCESSORS
	// ------------------------------------------------------------------------
	public static String webDir()
	{
		return ("/myspeed");
	}

	// Returns the per-instance cache directory in the user's home
	public static File cacheDir()
	{
		return new File(System.getProperty("user.home"), "MCSRACache-" + g_instid);
	}

	// RTA Installation directory
	public static File installDir()
	{
		// See if jexepack was used, in which case the requested path
		//  was set to a property
		String spath;
		if ((spath = System.getProperty("jexepack.exe")) != null)
			return new File((new File(spath)).getParent());
		// Nothing set, probably not Jexepack, so by default we're running
		//  in the current directory
		else
			return new File(".");
	}
	
	// Resources directory
	public static File resDir()
	{
		// See if jexepack was used, in which case the requested path
		//  was set to a property
		String spath;
		if ((spath = System.getProperty("jexepack.resdir")) != null)
			return new File(spath);
		// Nothing set, probably not Jexepack, so by default we're running
		//  in the current directory
		else
			return new File(".");
	}

	// ------------------------------------------------------------------------
	// LOCAL ACCESSORS
	// ------------------------------------------------------------------------
	public static Console getConsoleListener()
	{
		return g_consoleListener;
	}

	// MISC
	public static String getComputerId()
	{
		// Create a hash based upon machine identifiers
		if (g_computerId == null)
		{
			String s = "aw;ircno i" + Win32.getEID() + "pelvetro" + 
				Win32.dsn('C') + "dfsgawt";
			g_computerId = U.sha(s);
		}

		return g_computerId;
	}

	// Machine name
	public static String getMachineName()
	{
		try { return InetAddress.getLocalHost().getHostName(); }
		catch (Exception e) { return null; }
	}

	// Application name for this platform
	public static String appName()
	{
		return isBroadView() ? "OfficeSuite Readiness Assessment" :
			"Pelvetro MyConnection Server RA";
	}

	// Service name for the service on Win32
	private static String svcName()
	{
		return "mcsra-" + getInstanceId();
	}

	// Returns internal version number or a negative number if unknown
	public static int getVersion() { return g_nVersion; }

	// Are we in BroadView mode?
	public static boolean isBroadView()
	{
		return (new File(resDir(), "broadview.txt")).exists();
	}

	// Are we in Star2Star mode?
	public static boolean isStar2Star()
	{
		return (new File(resDir(), "star2star.txt")).exists();
	}

	// Is this application running as a service or application?
	public static boolean isService()
	{
		return g_bService || !isWindows() ? true : false;
	}

	// Are we running on the local server?
	public static boolean isOnLocalServer()
	{
		return g_bOnLocalServer;
	}

	// Returns instance ID
	public static String getInstanceId()
	{
		return g_instid;
	}

	// Friendly name
	public static String getFriendlyName()
	{
		return g_friendlyName;
	}

	// Server address
	public static String getServerAddress()
	{
		return g_serverAddress;
	}

	// -- Returns a reference to the object which maintains and reports the status of
	//  our connection to the server in a separate thread
	public static ServerStatusThread getServerStatusThread()
	{
		return g_thread;
	}

	// Start time
	public static long getStartTime()
	{
		return g_lStart;
	}

	// Number of tests performed
	public static int getNumTestsPerformed()
	{
		return g_nTests;
	}

	// What is RTA currently working on, e.g., why isn't it running?
	public static String getCurrentTask()
	{
		return g_currentTask;
	}

	// Is RA unlicensed?
	public static boolean isUnlicensed()
	{
		return g_bUnlicensed;
	}

	// Set current task message
	public static void setCurrentTask(String s)
	{
		g_currentTask = s;
		updateDialog();
	}

	// Increment number of tests performed
	public static void performedTest()
	{
		g_nTests++;
		updateDialog();
	}

	// Set unlicensed flag
	public static void setUnlicensed(boolean b)
	{
		g_bUnlicensed = b;
	}

	// STOP AND EXIT
	public static void shutdown()
	{
		stop();
		U.wait(g_shutdown); // the stop itself runs on the shutdown thread
		System.exit(0);
	}
	
	/*****************
	 * Log identifier bases
	 *****************/
    public static final int RASST   = 1200;
    public static final int RAU    = 1300;
    public static final int RASM   = 1400;
    public static final int RARTAP = 1500;
    public static final int RAAT = 1600;
    public static final int RAB = 1700;
    public static final int RAATI = 1800;  
	

	// ------------------------------------------------------------------------
	// UPDATE GUI IF PRESENT, USED BY EXTERNAL ROUTINES WHICH WANT US TO SHOW
	//  NEW STATUS DATA
	// ------------------------------------------------------------------------
	public static void updateDialog()
	{
		if (g_appDialog != null)
			g_appDialog.updateData();
	}
}
