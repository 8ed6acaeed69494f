package priravik.server;

import com.pelvetro.io.IO;
import com.pelvetro.ip.IP;
import com.pelvetro.util.OS;
import com.pelvetro.util.U;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import priravik.install.Install;

public class PriraVik implements Runnable
{
private static Object g_lock = new Object();
private static final SecureRandom g_uidRandom = new SecureRandom();

// A class that represents a web server instance
public static final int RL_STOPPED = 0;		// not running
public static final int RL_STARTING = 1;	// before ServerSocket creation
public static final int RL_STARTED = 2;		// acceptor thread runs

private Thread m_thread;					// acceptor thread
private Thread m_hkthread;					// housekeeper thread
private Thread m_sslthread;					// ssl thread
private ServerSocket m_socket;				// acceptor socket
private SSLServerSocket m_sslServerSocket;	// ssl socket
private int m_nRunLevel;					// current runlevel
private String m_statusMessage;
private String m_bindip;					// IP address we listen on
private int m_bindport;						// TCP port we listen on
private String m_error;						// error state
private int m_nPages;						// number of pages fetched
private int m_nTests;						// number of speed tests
private int m_nTestsInterval;				// number of speed tests since last interval
private int m_nLastTestsInterval;  			// number of speed tests during the previous interval
private long m_lInterval;					// the last interval number
private int m_nPeakTestsInterval;           // number of speed tests the peak number
private long m_lStart;						// when server was started
private Tickets m_tickets;					// XML download tickets
private Tickets m_raTickets;				// RA controlled tickets
private int m_nClients = 0;					// number of connected clients
private int m_nPeakClients = 0;				// peak number of connected clients
private Hashtable m_sessions;				// online sessions

private boolean m_bServerUp;				// true=able to serve pages
private boolean m_bSslServerUp = false;		// true=https server up

private Hashtable m_failedLogins;			// key=username, value=array of dates of last invalid attempts

private Hashtable m_ipToHits = new Hashtable(); //  may site permitted hits 

private Vector m_dashboard = new Vector();
private int[] m_iPost = new int[24];

//--------------------------------------------------------------------------------------------------
public PriraVik()
{
	m_tickets = new Tickets(false);
	m_raTickets = new Tickets(true);
	m_sessions = new Hashtable();
	m_failedLogins = new Hashtable();
}

//--------------------------------------------------------------------------------------------------
// build the SSL context from the configured key store
private SSLContext createSSLContext()
	{
	try
		{
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(getSSLFile().toString()))
			{
			keyStore.load(in, HttpsINI.SSLPassword().toCharArray());
			}
		// init keymanagerfactory
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

		keyManagerFactory.init(keyStore, HttpsINI.SSLPassword().toCharArray());
		KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
		
		// default trust managers (system trust store)
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init((KeyStore) null);
		TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
		    
		// init sslcontext
		SSLContext sslContext = null;
		
		try  // prefer TLSv1.2
			{
			sslContext =  SSLContext.getInstance("TLSv1.2");
			}
		catch (NoSuchAlgorithmException e1)  // fall back to TLSv1.1
			{
			try
				{
				sslContext =  SSLContext.getInstance("TLSv1.1");
				}
			catch (Exception e2)
				{
				Boot.appLog("PriraVik.createSSLContext TLSv1.1 exception:" + e2.getMessage(), 2801, 10);
				return null;
				}
			}
		sslContext.init(keyManagers, trustManagers, new SecureRandom());
		return sslContext;
		}
	catch (Exception e)
		{
		Boot.appLog("PriraVik.createSSLContext exception:" + e.getMessage(), 2802, 10);
		return null;
		}
	}

//-------------------------------------------------------------------------------------------------	
private File getSSLFile()
	{
	return new File(Boot.dataDir(),HttpsINI.SSLKeyStoreFileName());
	}

//--------------------------------------------------------------------------------------------------
// Start the acceptor thread (in a synchronized method so only one at a time)
// returns NULL on success or an error message on failure (without throwing)
public String start()
{				  
	String sRetVal = null;
	int cc = 0;
	
	m_bServerUp = false;
	
	// serialize the start() method in case it is called from multiple threads
	synchronized (this) 
		{
		// stop the current server
		stop();

		setRunLevel(RL_STARTING);

		// reset server stats
		m_error = null;
		m_nPages = 0;
		m_nTests = 0;
		m_nClients = 0;
		m_nPeakClients = 0;
		m_failedLogins = new Hashtable();
		
		// get start time
		m_lStart = System.currentTimeMillis();

		// get bind IP to use
		// When running as a service or headless, the configured address may not be
		// available yet during system startup, so wait for it up to a maximum time.
		m_bindip = INI.getServerAddress();
		if ((Boot.isService() || Boot.isHeadless()) && m_bindip != null && !"any/all".equals(m_bindip))
			{
			// at this point, we are starting up via headless or service
			if (!haveAddress(m_bindip)) // test to see if bindip is in network address list
				{
				Boot.appLog("Waiting for IP address " + m_bindip + " to become available...", 2803, 10);
				long lStartWait = System.currentTimeMillis();
				long lMaxWait= INI.getServerNetworkWait();
				while(!haveAddress(m_bindip) && (System.currentTimeMillis() < (lStartWait + lMaxWait)))
					{
					try { Thread.sleep(2000); } catch (Exception e) {}
					}
				
				if (!haveAddress(m_bindip)) // bindip STILL not in our network address list!!
					{
					Boot.appLog("IP address " + m_bindip + " is still not available after " + (INI.getServerNetworkWait()/1000) + " seconds. Will select a different address to bind to...", 2804, 10);
					m_bindip = null; // force selectsensible to run below.
					}
				else
					{
					Boot.appLog("IP address " + m_bindip + " is now available.", 2805, 10);
					}
				}
			}
		
		if (m_bindip == null)
			{
			m_bindip = selectSensibleAddress();
			Boot.appLog("Chosen bind address: " + m_bindip, 2806, 10);
			}
		
		// get bind port to use
		m_bindport = INI.getServerPort();

		// try to start the server
		while (cc++ < 100) 
			{
			try 
				{
				// try to start a socket on the specified port and IP address
				if (m_bindip == null)  // just in case
					{
					m_bindip = "any/all";
					}
				Boot.appLog("Attempting to start web server (ip=" + m_bindip + ", port " + m_bindport + ")...", 2807, 10);
				if ("any/all".equals(m_bindip))
					{
					m_socket = new ServerSocket(m_bindport, 50); // 50 is the default backlog
					}
				else
					{
					m_socket = new ServerSocket(m_bindport, 50, InetAddress.getByName(m_bindip)); // 50 is the default backlog
					}
				
				// we were able to start the server (at this point, server can still be unavailable, so don't 
				// let plugins go yet. the setting of serverup being true needs to be at the end.)

				// update settings with final IP address
				INI.setServerAddress(m_bindip);
				
				// start the acceptor thread
				m_thread = new Thread(this, "MSS-WebServer(" + m_bindip + "/" + m_bindport + ")");
				m_thread.start();

				// start the housekeeper thread
				m_hkthread = new Thread(this, "MSS-HouseKeeper");
				m_hkthread.start();
				
				// start the ssl server thread but only if the jks file is present
				if( getSSLFile().exists() )
					{
					m_sslthread = new Thread(this, "MSS-SSLSocket");
					m_sslthread.start();
					}	
				else	
					Boot.appLog("PriraVik https thread not started as no jks file present, name=" + getSSLFile().toString(), 2808, 10);	

				// start each plugin's server
				IPlugin[] plugins = Boot.getPlugins().getPlugins();
				for (int iplx = 0;plugins != null && iplx < plugins.length;++iplx)
					{
					try
						{
						Boot.appLog("Starting server " + plugins[iplx].getShortDisplayName(), 2809, 10);
						plugins[iplx].startServer();
						}
					catch (Exception e)
						{
						Boot.appLog("Error starting plugin server for plugin: " + plugins[iplx].getName() + ": " + e.toString(), 2810, 10);
						}
					}
					
				// at this point , server should be ready to take requests.
					
				m_bServerUp = true;
				sRetVal = null;
				break;
				} 
			catch (Exception e) 
				{
				// retry if using auto-incrementing ports
				String sRetry = e.toString();
				boolean bBindError = (e instanceof BindException)
					|| (sRetry != null && sRetry.toLowerCase().indexOf("jvm_bind") >= 0);
				if (bBindError)
					{
					if (INI.isServerAutoPort() && cc < 100 && m_bindport < 65535) 
						{
						++m_bindport;
						continue;
						}
					}

				// failed: stop the server
				stop();

				// determine the error message to leave behind
				String err1 = "Could not start server on IP " + m_bindip
						+ ", port " + m_bindport + ". (Error "
						+ e.toString() + ")";
				String err2 = "Cannot start server on IP " + m_bindip
						+ ", port " + m_bindport
						+ ". Please ensure that the address is not in use.";

				// log and store the error msg
				String error = err1;
				if (bBindError)
					error = err2;
				setRunLevel(RL_STOPPED);
				setError(error);
				Boot.appLog(error, true);
				sRetVal = error;
				break;
				} 
			}
		}
	
	return sRetVal;
	}

//--------------------------------------------------------------------------------------------------
public boolean haveAddress(String asAddress)
	{
	InetAddress[] ipList = Util.getInetAddressList();
	for (int i = 0; ipList != null && i < ipList.length; ++i)
		{
		String s = ipList[i] == null ? null : ipList[i].getHostAddress();
		if (s != null && s.toLowerCase().equals(asAddress.toLowerCase()))
			{
			return true;
			}
		}
	return false;
	}

//--------------------------------------------------------------------------------------------------
// Select a non-loopback address: the first public address, otherwise the last private
// (RFC 1918) address, otherwise a non-IPv4 address, otherwise a link-local (RFC 3927)
// address, otherwise 127.0.0.1.
public String selectSensibleAddress()
	{
	// get list of all local IP addresses on this box (including aliases)
	InetAddress[] ipList = Util.getInetAddressList();

	String private169= null;
	String privateAny = null;
	String hostname = null;
	String localhost = "127.0.0.1";

	for (int i = 0; ipList != null && i < ipList.length; ++i)
		{
		
		String sAddr = ipList[i].getHostAddress();
		if (sAddr == null || sAddr.startsWith("127.") || sAddr.startsWith("0."))
			{
			continue;
			}
		// Take our first address which isn't either RFC 3927-private or RFC 1918-private.
		if (IPToRIR.ipToNum(sAddr) > 0)
			{
			if( !isPrivateAddress(sAddr))
				{
				return sAddr;
				}
			else if (sAddr.startsWith("169.254."))
				{
				private169 = sAddr;
				}
			else
				{
				privateAny = sAddr;
				}
			}
		else
			{
			hostname = sAddr;
			}
		}
	if(privateAny != null)
		{
		return privateAny;
		}
	else if(hostname != null)
		{
		return hostname;
		}
	else if(private169 != null)
		{
		return private169;
		}
	return localhost;
	}

//----------------------
private static boolean isPrivateAddress(String ipAddr)
	{
	int iRIR = IPToRIR.getRIR(ipAddr);
	if(iRIR == -1)
		{
		//no IP range for this address, check for RFC 1918 / RFC 3927 private addresses
		if(  ipAddr.startsWith("192.168.") || 
				ipAddr.startsWith("10.") || 
				ipAddr.startsWith("169.254.") )
			{
			//Private address
			return true;
			}
		}
	else if(iRIR == 0) //private address
		{
		return true;
		}
	return false; //Public address
	}

//--------------------------------------------------------------------------------------------------
// Stop the server
public synchronized void stop() 
	{
	// let each plugin server shut down first
	IPlugin[] plugins = Boot.getPlugins().getPlugins();
	
	for (int iplx = 0;plugins != null && iplx < plugins.length;++iplx)
		{
		Boot.appLog(" Stopping server " + plugins[iplx].getShortDisplayName(), 2811, 10);
		plugins[iplx].stopServer();
		}
	
	// snapshot and clear the socket member
	ServerSocket ss = m_socket;
	
	Boot.appLog("MCS: Stopping server", 2812, 10);

	// close the original ServerSocket to abort accept() in the thread
	if (ss != null) 
		{
		try { ss.close(); } catch (Exception ignore) {}
		m_socket = null;
		}

	// snapshot and clear the sslServerSocket member
	SSLServerSocket sslss = m_sslServerSocket;
	
	// close the original SSLServerSocket to abort accept() in the thread
	if (sslss != null) 
		{
		try 
			{ 
			sslss.close(); 
			} 
		catch (Exception ignore) 
			{
			}
		m_sslServerSocket = null;
		}

	Boot.appLog("MCS: PriraVik stopped", 2813, 10);

	// wait for the original thread(s) to finish
	U.wait(m_thread); 
	Boot.appLog("MCS: PriraVik housekeeper stopped", 2814, 10);
	U.wait(m_hkthread);
	Boot.appLog("MCS: PriraVik https thread stopped", 2815, 10);
	U.wait(m_sslthread);
	
	}

//--------------------------------------------------------------------------------------------------
// update our array of dashboard objects

//--------------------------------------------------------------------
public void updateDashboard(DashboardObject dobj)
	{
	if ( m_dashboard.size() > 24)
		{
		m_dashboard.removeElementAt(0);
		}
	m_dashboard.addElement(dobj);	
	}

//--------------------------------------------------------------------
public Vector getDashBoardVector(){return m_dashboard;}

//--------------------------------------------------------------------------------------------------
// Stuff for Dashboard display
	
//--------------------------------------------------------------------
public synchronized void incrementPostCount()
	{
	// get hour and slot after this one
	long lLocalMillis = System.currentTimeMillis();
	int nHour = new UTCDate(lLocalMillis).getHours();
	int nSlotAfter = nHour+1; if (nSlotAfter == 24) nSlotAfter = 0;

	++m_iPost[nHour];

	m_iPost[nSlotAfter] = 0;	// clear slot after current one
	}

//--------------------------------------------------------------------
public int[] getPostCount(){return m_iPost;}

//----------------------------------------------------------------------------
// return bind IP address
public String getBindAddress() { return m_bindip; }


//----------------------------------------------------------------------------
// return the number of speed tests since we started the server
public int getNumTests() { return m_nTests; }

public int getNumTestsInterval()
	{
	moveOnInterval();
	return m_nTestsInterval;
	}

public int getNumTestsLastInterval()
	{
	moveOnInterval();
	return m_nLastTestsInterval;
	}

private synchronized void moveOnInterval()
	{
	long lThisInterval = getThisInterval();
	
	if (lThisInterval != m_lInterval) // have we rolled
		{
		m_nLastTestsInterval = (lThisInterval == m_lInterval+1) ? m_nTestsInterval : 0; // if we missed an interval give a zero
		m_nTestsInterval = 0;
		m_lInterval = lThisInterval;
		}
	}

public int getNumPeakSpeedTestsInterval() { return m_nPeakTestsInterval; }

//----------------------------
private long getThisInterval()
	{
	return System.currentTimeMillis() / Boot.getGlobalSettings(false).getStatusReportInterval();
	}


//----------------------------------------------------------------------------
// remember we did a speed test
public synchronized void incrementTestsCount()
	{
	moveOnInterval();
	m_nTests++;
	m_nTestsInterval++;
	m_nPeakTestsInterval = Math.max(m_nPeakTestsInterval, m_nTestsInterval);
	}
	
//----------------------------------------------------------------------------
// return number of pages served 
public int getNumPages() { return m_nPages; }

//----------------------------------------------------------------------------
public int getBindPort() { return m_bindport; }

//----------------------------------------------------------------------------
public String getError() { return m_error; }

//----------------------------------------------------------------------------
// return server uptime in ms
public long getUptime() 
	{ 
	return System.currentTimeMillis() - m_lStart;
	}

//---------------------------------------------------------------------------
public long getBootTime() { return m_lStart; }

//---------------------------------------------------------------------------
public int getTicketWait() { return m_tickets.getWait(); }

//----------------------------------------------------------------------------
private void setError(String s) { m_error = s; }

//----------------------------------------------------------------------------
// set the current runlevel
private void setRunLevel(int level) 
	{ 
	m_nRunLevel = level;
	m_statusMessage = null;
	Boot.updateServerStatus();
	}

public int getRunLevel() 
	{ 
	return m_nRunLevel; 
	}

private void setStatusMessage(String s)
	{
	m_statusMessage = s;
	Boot.updateServerStatus();
	}

public String getStatusMessage() 
	{ 
	return m_statusMessage; 
	}

//----------------------------------------------------------------------------
// remember client connecting
public void addClient(MySpeedClient client)
	{
	++m_nClients;
	m_nPeakClients = Math.max(m_nPeakClients, m_nClients);
	}

//--------------------------------------------------------------------
// remember client disconnecting
public void removeClient(MySpeedClient client)
	{
	m_nClients = Math.max(0 , (m_nClients - 1));
	}

//----------------------------------------------------------------------------
// return number of currently connected clients in this instance only
public int getNumClients() { return m_nClients; }

//----------------------------------------------------------------------------
// return peak number of connected clients
public int getPeakNumClients() { return m_nPeakClients; }

//--------------------------------------------------------------------------------------------------
public boolean isSslServerUP()
	{
	return m_bSslServerUp;
	}
	
//--------------------------------------------------------------------------------------------------
// Reconfigure the server after something like a server port change.
// This method reads from INI.getServerAddress()
public void reconfigure() 
	{
	// restart the server if port has changed
	String s = INI.getServerAddress();
	
	if (s == null) s = "any/all";
	int n = INI.getServerPort();
	
	if ((getRunLevel() == RL_STARTED) && (!s.equals(m_bindip) || n != m_bindport)) 
		{
		stop();
		start();
		// the local agent polls the new address
		if (!Boot.isSatellite()) Boot.restartLocalRA();
		}
	
	//plugins too
	IPlugin[] plugins = Boot.getPlugins().getPlugins();
	for (int iplx = 0; plugins != null && iplx < plugins.length; ++iplx)
		{
		plugins[iplx].reconfigureServer();
		}
	}

//--------------------------------------------------------------------------------------------------
// Acceptor thread
//--------------------------------------------------------------------------------------------------
public void nrun()
{
		setRunLevel(RL_STARTING); // Note: this will signal anyone listening on the run level
	
	// If data.bin doesn't exist in www we'll create it

	if (!new File(Boot.wwwDir(), "data.bin").exists())
	{
		setStatusMessage("Creating data.bin compressed download file...");
		Boot.appLog("DATA: Creating data.bin compressed download file", 2816, 10);
		MakeDataBin.makeDataBin();
		Boot.appLog("DATA: ...done", 2817, 10);
		setStatusMessage(null);					
	} // anyway, it should exist now
							
	// wait for acceptable status to begin running
	while (!m_bServerUp)
		{
		try { Thread.sleep(500); } catch (Exception e) {}
		}
	
	// remember the local port the ServerSocket is currently using to accept
	int nLocalPort = m_socket.getLocalPort();
	String bindip = m_socket.getInetAddress().getHostAddress();
	String sServerAddress = bindip+":"+nLocalPort;

	Boot.appLog(Boot.appFamily() + " Web Server started (ip=" + bindip + ", port=" + nLocalPort + ")", 2818, 10);
	
	IO.writeFileLine(Install.SERVICEADDR_FILE.toString(),sServerAddress);
	if ("0.0.0.0".equals(bindip))
		{
		Boot.appLog("You can now browse to any IP address on this system, port " + nLocalPort + " to begin performing connection tests", true);
		}
	else
		{
		Boot.appLog("You can now browse to http://" + sServerAddress + " to begin performing connection tests", true);
		}
	
	// we are off and running!
	setRunLevel(RL_STARTED);

	// run until the socket is closed
	try
		{ 
		for (;;)
			{
			new MySpeedClient(this, m_socket.accept());  
			}
		}
	catch (Throwable e)
		{
		Boot.appLog(Boot.appFamily() + " WebServer Exception: " + e.getMessage(), false); // this prints out every time on shut down.
		}
	// finally shut down
	finally
		{
		m_thread = null;
		m_hkthread = null;
		m_sslthread = null;
		setRunLevel(RL_STOPPED);
		Boot.appLog(Boot.appFamily() + " Web Server stopped", true);
		}
}

//-------------------------------------------------------------------------------------------------------------
public void hkrun()
	{
	while (m_hkthread != null)
		{
		// sleep for cleaning interval
		long ms = INI.getSessionsCleanMins() * 60000L;
		try { Thread.sleep(ms); } catch (Exception e) {}

		// remove expired sessions
		cleanSessions();
		}
	}

//-------------------------------------------------------------------------------------------------------------
public void sslrun()
	{
	while (m_sslthread != null)
		{
		SSLContext sslContext = createSSLContext();  // does not throw
		try {
			SSLServerSocketFactory sslServerSocketFactory = sslContext.getServerSocketFactory();
			InetAddress bindIPAddr = "any/all".equals(INI.getServerAddress()) ? null : InetAddress.getByName(INI.getServerAddress()); // null binds all addresses
			m_sslServerSocket = (SSLServerSocket)sslServerSocketFactory.createServerSocket(INI.getSSLPort(),0, bindIPAddr);
			Boot.appLog("You can now browse to " + INI.getServerAddress() + ":" + INI.getSSLPort() + " to begin performing https connection tests", 2819, 10);
			m_bSslServerUp = true;
			for (;;)
				{
				SSLSocket sss = (SSLSocket) m_sslServerSocket.accept();
				
				// only allow TLS 1.1 and later
				List<String> enabledProtocol = new ArrayList<String>();
				
				String[] enabledProtocols = sss.getEnabledProtocols();
				for(String protocol :enabledProtocols){
				
				if(protocol.contains("v1.1") || protocol.contains("v1.2") || protocol.contains("v1.3")){ 
					enabledProtocol.add(protocol);
					}
				}
				sss.setEnabledProtocols(enabledProtocol.toArray(new String[0]));
				
				new MySpeedClient(this, sss);
				}
			}
		catch (Exception e) 
			{
			Boot.appLog("PriraVik https thread exception:" + e.getMessage(), 2820, 10);
			m_bSslServerUp = false;
			if (m_sslthread != null)
				{
				Boot.appLog("PriraVik https thread restarting", 2821, 10);
				try { Thread.sleep(2000); } catch (Exception e2) {}
				}
			}
		}
	}

//--------------------------------------------------------------------------------------------------
public void run()
	{
	if (Thread.currentThread() == m_thread)
		{
		try { nrun(); } catch (Exception e) 
			{
			Boot.appLog("PriraVik nrun exception:" + e.getMessage(), 2822, 10);
			}
		m_thread = null;
		}
	else if (Thread.currentThread() == m_hkthread)
		{
		try { hkrun(); } catch (Exception e) 
			{
			Boot.appLog("PriraVik hkrun exception:" + e.getMessage(), 2823, 10);
			}
		m_hkthread = null;
		}
	else if (Thread.currentThread() == m_sslthread)
		{
		try { sslrun(); } catch (Exception e) 
			{
			Boot.appLog("PriraVik https exception:" + e.getMessage(), 2824, 10);
			}
		m_sslthread = null;
		}
	}
	
//--------------------------------------------------------------------------------------------------
public static void logToFile(File file, String str)
	{
	synchronized (g_lock)
		{
		FileOutputStream fos = null;
		try
			{
			fos = new FileOutputStream(file.toString(), true);
			fos.write(U.stob(str + "\r\n"));
			fos.close();
			}
		catch (Exception ignore) {}
		finally { try { fos.close(); } catch (Exception x) {} }
		}
	}

//--------------------------------------------------------------------------------------------------
// Get a MIME type string from a file's extension. Unknown types become "content/unknown".
//--------------------------------------------------------------------------------------------------
public static String mimeType(File f)
{
	String sTmp = f.toString();
	sTmp = sTmp.substring(sTmp.lastIndexOf('.') + 1).toLowerCase();
	if (sTmp.equals("html")) return "text/html";
	else if (sTmp.equals("htm")) return "text/html";
	else if (sTmp.equals("css")) return "text/css";
	else if (sTmp.equals("js")) return "text/javascript";
	else if (sTmp.equals("txt")) return "text/plain";
	else if (sTmp.equals("gif")) return "image/gif";
	else if (sTmp.equals("jpg")) return "image/jpeg";
	else if(sTmp.equals("class")) return "application/octet-stream";
	else if(sTmp.equals("exe")) return "application/octet-stream";
	else if(sTmp.equals("bff")) 
		{
		return "application/octet-stream";
		}
	else return "content/unknown";
}

//--------------------------------------------------------------------------------------------------
// remember we did an HTTP fetch
public void hitPage()
{
	Boot.networkActivity();
	++m_nPages;
}

//--------------------------------------------------------------------------------------------------
public String nextTicket(String ip, boolean bRAControl)
	{
	String ticket = (bRAControl ? m_raTickets : m_tickets).getNextTicket(ip);
	if (ticket != null && !ticket.startsWith("MAX"))
		{
		bumpHits(ip);
		}
	return ticket;
	}

public synchronized void bumpHits(String ip)
	{
	HitLog hits = (HitLog)m_ipToHits.get(ip);
	if (hits != null)
		{
		hits.hit();
		}
	}

//---------------------------------------------------------------
public synchronized boolean isPermittedMaySite(String ip)
	{

	HitLog hits =  (HitLog)m_ipToHits.get(ip);
	if (hits == null) // if we never hit this then its uncontrolled
		return true;
	int nMaxHits = hits.getMaxHits();
	long lPeriod = hits.getAllowPeriod();
    if( nMaxHits > 0 && lPeriod > 0 )
        {
        long lSince = System.currentTimeMillis() - lPeriod;
        if( hits.getHitsSince(lSince) >= nMaxHits ) 
            {
    		Boot.appLog("isPermittedMaySite " + ip + " atlimit period=" + lPeriod + " maxhits=" + nMaxHits, 2825, 10);           
            return false;
            }
        }
    return true;
	}
	
	//---------------------------------------------------------------
public synchronized boolean isPermittedTicket(String ip, int nMaxHits, int nDays)
	{

	HitLog hits =  (HitLog)m_ipToHits.get(ip);
	if (hits == null)
		{
		hits = new HitLog();
		m_ipToHits.put(ip, hits);
		}
	
	long lPeriod = 0;
	
	if ((nMaxHits > 0 ) && (nDays > 0))
		{
		lPeriod = (long)nDays * 1000* 60 * 60 * 24;
		}
	else		// no per computer limits, so the global limits are used if set
		{
		nMaxHits = 0;
		}
		
	GlobalSettings gs = Boot.getGlobalSettings(false);
	long lPeriod2 = (long) gs.getTestLimitPeriod() * 60 * 1000;
	int nMaxHits2 = gs.getTestLimitNumber();
	
	// fall back to the global limits where no per computer limit is set
	
    if( nMaxHits2 > 0 && lPeriod2 > 0)
	    {
		nMaxHits = nMaxHits > 0 ? nMaxHits : nMaxHits2;
        lPeriod = lPeriod > 0 ? lPeriod : lPeriod2;
	    }
    
    if( (lPeriod > 0) && (nMaxHits > 0))
            {
            hits.store(nMaxHits, lPeriod);
            long lSince = System.currentTimeMillis() - lPeriod;
            int nHitsSince = hits.getHitsSince(lSince);
            if( nHitsSince >= nMaxHits  ) 
                {
                Boot.appLog("isPermittedTicket atlimit " + ip + " period=" + lPeriod + " hitssince=" +  nHitsSince + " maxhits=" + nMaxHits, 2826, 10);
                
                return false;
                }
            }
		return true;
	}

//--------------------------------------------------------------------------------------------------
public void logHit(	boolean bSSL, String user, String ip, String request, long elapsedms)
	{
	if (request.startsWith("GET /myspeed/plugin/firewall/openport")
		|| request.startsWith("GET /myspeed/plugin/conference/openport")
		|| request.startsWith("GET /myspeed/plugin/conference/killport"))
		{
		return;
		} 
	String sDate = new Date().toGMTString();
	logToFile(getWwwLogFile(),  user + "\t" + "<pre>" + "\t" + ip + "\t" + sDate
		+ "\t" + request + "\t" + (bSSL ? "s" : "h") + "\t" + elapsedms);
	}

//--------------------------------------------------------------------------------------------------
// log an HTTP transaction
public void logHit(
	boolean bSSL,
	String user,
	String ip,
	String referer,
	String request,
	int requestLen,
	int replyLen,
	boolean bRetransmit,
	long elapsedms,
	String sPostData)
	{
	if (request.startsWith("GET /myspeed/plugin/firewall/openport")
		|| request.startsWith("GET /myspeed/plugin/conference/openport")
		|| request.startsWith("GET /myspeed/plugin/conference/killport"))
		{
		return;
		} 
	String sDate = new Date().toGMTString();
	logToFile(getWwwLogFile(),  user + "\t" + ip + "\t" + sDate
		+ "\t" + referer + "\t" + request + "\t" +  requestLen + "\t" + replyLen + "\t" + (bRetransmit ? "K" : "N") + "\t" + elapsedms + "\t" + (bSSL ? "s" : "h") + (sPostData == null ? "" : ("\t" + sPostData.length())));
	}

//--------------------------------------------------------------------------------------------------
// log an hack attempt
public void logHack(	boolean bSSL, String user, String ip, String msg)
	{
	String sDate = new Date().toGMTString();
	logToFile(getHackLogFile(),  user + "\t" + sDate + "\t" + ip + "\t" + msg + "\t" + (bSSL ? "s" : "h"));
	}

//-------------------------------------------------------------------------------------------------------------
private File getHackLogFile()
	{
	return new File(Boot.logsDir(), Boot.getLogsFileManager().getHackName());
	}

//----------------------------------------------
private File getWwwLogFile()
	{
	return new File(Boot.logsDir(), Boot.getLogsFileManager().getWwwName());
	}

//-------------------------------------------------------------------------------------------------------------
// Log a list of the currently active sessions
//-------------------------------------------------------------------------------------------------------------
public void listSessions()
	{
	Enumeration htEnum = m_sessions.keys();
	int cc = 0;
	StringBuffer sbPids = new StringBuffer();
	while (htEnum.hasMoreElements())
		{
		Long lUID = (Long) htEnum.nextElement();
		ServerSession sess = (ServerSession) m_sessions.get(lUID);
		sbPids.append((cc++ == 0 ? "" : "|")  
			+ "u=" + lUID + ",ip=" + sess.ip);
		}
	Boot.appLog("listSessions " + sbPids.toString(), 2827, 10);
	}


//-------------------------------------------------------------------------------------------------------------
// Clean out expired sessions
//-------------------------------------------------------------------------------------------------------------
private void cleanSessions()
	{
	long lNow = System.currentTimeMillis();
	Users users = Boot.getUsers(false);
	
	// global idle timeout, used when the session has no user
	long globalTimeout = Boot.getGlobalSettings(false).getServerSessionIdleTime();
	
	int nBytes = 0;
	int cCleaned = 0;
	int cTotal = m_sessions.size();
	Enumeration htEnum = m_sessions.keys();
	while (htEnum.hasMoreElements())
		{
		Long lUID = (Long) htEnum.nextElement();
		ServerSession sess = (ServerSession) m_sessions.get(lUID);
		User u = (sess != null && sess.username != null && users != null) ?  users.getUser(sess.username) : null;
		nBytes += sess == null ? 0 : sess.getBytes();
		
		long userTimeout = u == null ? globalTimeout : u.getSessionIdleTime(); 
		
		// a timeout of 0 means the session never expires here
		if ((userTimeout > 0) && sess != null && ((sess.lLastActivity + userTimeout) < System.currentTimeMillis()))
			{
			if (sess != null && sess.data != null)
				{
				sess.data.clear(); // done its job
				}
			m_sessions.remove(lUID);
			++cCleaned;
			}
		}
	if (cCleaned > 0)
		{
		Boot.appLog("mss orig entries=" + cTotal + " bytes=" + nBytes + " rmvd=" + cCleaned + " in " + (System.currentTimeMillis() - lNow), 2828, 60);
		}
	}

//-------------------------------------------------------------------------------------------------------------
// Change the user name of a session
//-------------------------------------------------------------------------------------------------------------
public void getSessionChangeUser(long lUID, String un)
	{
	ServerSession sess = (ServerSession) m_sessions.get(new Long(lUID));
	if (sess != null && un != null)
		{
		sess.username = un;
		m_sessions.put(new Long(lUID), sess);
		}
	}

//-------------------------------------------------------------------------------------------------------------
// Get a ServerSession
//-------------------------------------------------------------------------------------------------------------
public ServerSession getSession(long lUID)
	{
	return (ServerSession) m_sessions.get(new Long(lUID));
	}

//-------------------------------------------------------------------------------------------------------------
// Create a new ServerSession
//-------------------------------------------------------------------------------------------------------------
public ServerSession createSession(String ip)
	{
	long lUID = INI.isAbsentUIDUseIpAsLong()? IP.toNum(ip) : g_uidRandom.nextLong();
	return addSession(lUID,ip);
	}

//-------------------------------------------------------------------------------------------------------------
// Update activity
//-------------------------------------------------------------------------------------------------------------
public void updateActivity(ServerSession sess)
	{
	sess.lLastActivity = System.currentTimeMillis(); // now
	m_sessions.put(sess.lUID, sess);
	}

//-------------------------------------------------------------------------------------------------------------
// Add a new ServerSession (with caller-supplied UID)
//-------------------------------------------------------------------------------------------------------------
public ServerSession addSession(long lUID, String ip)
	{
	// create new server session bean
	ServerSession sess = new ServerSession();

	// set up session
	sess.lUID = lUID;
	sess.ip = ip;
	sess.lLastActivity = System.currentTimeMillis(); // now
	if (sess.data != null) sess.data.clear(); // done its job

	// add to sessions list
	m_sessions.put(new Long(lUID), sess);

	// done!
	return sess;
	}

//----------------------------------------------------------------------------
// Logon to the given session, optionally keeping existing data
//----------------------------------------------------------------------------
public ServerSession logon(ServerSession sess, String uid, String un, String ip, boolean bKeepData)
	{
	ServerSession nsess = null;
	if (bKeepData)
		{
		nsess = getSession(sess.lUID);
		}
	else
		{
		logoff(sess.lUID); // logoff old one first
		}

	// create a session if needed
	if (nsess == null) nsess = createSession(ip);

	// set session fields
	nsess.lLogonTime = System.currentTimeMillis();
	nsess.username = un;
	if (sess.data != null) 
		{
		for (Enumeration e = sess.data.keys();e.hasMoreElements();)
			{
			String key = (String) e.nextElement();
			if (key.startsWith("login"))
				{
				nsess.data.put(key, sess.data.get(key));
				}
			}
		}
	if (uid != null) nsess.data.put("host", uid);
	

	// reset failed logons
	m_failedLogins.remove(un);

	// success!
	return nsess;
	}

//--------------------------------------------------------------------------------------------------
public void logoff(long lUID)
	{
	m_sessions.remove(new Long(lUID));
	}

//----------------------------------------------------------------------------
// Record an invalid logon attempt for the given user
//----------------------------------------------------------------------------
public synchronized void addFailedLogon(User u)
	{
	// ignore if anonymous user
	String un = u == null ? null : u.getUsername();
	if (un == null || u.isLockedOut()) return;

	// get parms
	int nAttempts = Math.min(u.getMaxLoginAttempts(), 100);
	int nPeriod = u.getLockoutTime();

	// ignore if nothing in effect
	if (nAttempts <= 0 || nPeriod <= 0) return;

	// get the array of failures for this user
	int[] aFails = (int[]) m_failedLogins.get(un);
	if (aFails == null || aFails.length != nAttempts)
		{
		aFails = new int[nAttempts];
		m_failedLogins.put(un, aFails);
		}

	// remember this one without losing the Nth last
	for (int cc = aFails.length-1;cc > 0;--cc)
		{
		aFails[cc] = aFails[cc-1];
		}
	aFails[0] = (int)(System.currentTimeMillis()/1000);

	// if there was a failure for each of the last N times, lock-out the user
	if (aFails[aFails.length - 1] > 0)
		{
		Users users = Boot.getUsers(true);
		User xu = users.getUser(un);
		if (xu != null) xu.lockOut();
		users.save(null, null, null);
		}
	}

//--------------------------------------------------------------------------------------------------
public Hashtable getConfigSubstitutions()
	{
	int numSites = Boot.getLicenseNumSites();

	GlobalSettings gs = Boot.getGlobalSettings(false);

	int unitsPer = 1;
	int minutesPeriod =  gs.getTestLimitPeriod();
	if (minutesPeriod % 1440 == 0)
		{
		unitsPer = 1440;
		}
	else if (minutesPeriod % 60 == 0)
		{
		unitsPer = 60;
		}

	String configPageRedirect = gs.getRootPageRedirect();
	Hashtable<String,String> h = new Hashtable<String,String>();
	h.put("TZONESELECTION", getTimezoneSelector());
	h.put("IPSELECT", getIPSelector());
	h.put("EXTIPSELECT", getExtIPSelector());
	h.put("EXTPORT", "" + INI.getCloudCommunicationPort());
	h.put("BINDPORT", "" + getBindPort());
	h.put("SSLPORT",""+INI.getSSLPort());
	h.put("SSLPORTDISABLED",m_sslthread == null ? "disabled" : "");
	h.put("MAXTHREADS", "" + INI.getServerMaxClientThreads());
	h.put("SEARCHPORTSCHECKED", INI.isServerAutoPort() ? "checked" : "");
	h.put("ROOTREDIRECT", configPageRedirect == null ? "" : configPageRedirect.trim());
	h.put("ENFORCEDELAYCHECKED", gs.isServerDelayEnabled() ? "checked" : "");
	h.put("THROTTLEDELAY", "" + gs.getServerDelay());
	h.put("MAXIMUMDELAY", "" + gs.getMaximumDelay());
	h.put("ENFORCERADELAYCHECKED", gs.isServerRADelayEnabled() ? "checked" : "");
	h.put("THROTTLERADELAY", "" + gs.getServerRADelay());
	h.put("LIMITUSERSCHECKED", gs.getTestLimitNumber() > 0 && gs.getTestLimitPeriod() > 0 ? "checked" : "");
	h.put("LIMITNUMTESTS", "" + gs.getTestLimitNumber());
	h.put("LIMITNUMTIME", "" + (minutesPeriod / unitsPer));
	h.put("MINUTESSELECTED", unitsPer == 1 ? "selected" : "");
	h.put("HOURSSELECTED", unitsPer == 60 ? "selected" : "");
	h.put("DAYSSELECTED", unitsPer == 1440 ? "selected" : "");
	h.put("PERMITTEDDOMAINSNUM", "" + numSites);
	h.put("PERMITTEDDOMAINS", "" + U.replace(gs.getCodebaseDomains(), "+", "\r\n"));
	h.put("IFORWARDDOMAINS", "" + U.replace(gs.getIForwardDomains(), "+", "\r\n"));
	h.put("EMAILSERVER", gs.getAlertMailServer());
	h.put("EMAILSECURECHECKED", gs.isAlertMailServerSecure() ? "checked" : "");
	h.put("EMAILUSERNAME", gs.getAlertMailUser());
	h.put("EMAILPASSWORD", gs.getAlertMailPassword());
	h.put("EMAILFROM", gs.getAlertMailFrom());

	// windows-specific bits
	h.put("WINDOWSCOMMENTSTART", OS.isWindows() ? "<!--" : "");
	h.put("WINDOWSCOMMENTEND", OS.isWindows() ? "-->" : "");

	// allow plugins to add server config substitutions
	IPlugin[] plugins = Boot.getPlugins().getPlugins();
	for (int iplx = 0;plugins != null && iplx < plugins.length;++iplx)
		{
		String[][] saa = plugins[iplx].isEnabled() ? plugins[iplx].getServerConfig() : null;
		if (saa != null && saa.length == 2)
			{
			// check consistency of key/value arrays then insert all KV pairs to the substitutions
			if (saa[0].length == saa[1].length)
				{
				for (int cc2 = 0;cc2 < saa[0].length;++cc2)
					{
					h.put(saa[0][cc2], saa[1][cc2]);
					}
				}
			else
				{
				Boot.appLog("mss.getConfigSubstitutions plugin error: '" + plugins[iplx].getName() + "' returned invalid substitutions for Server Config page", 2829, 10);
				}
			}
		}

	return h;
	}

//----------------------------------------------------------------------
// Create a <select> box for selecting a timezone
//----------------------------------------------------------------------
private String getTimezoneSelector()
{
String sRet = "<select name=\"timezone\">\r\n";

// first check to see if the user has already picked a TZ
String sDbtimezone  = Boot.getGlobalSettings(false).getDBTimeZone();
int nDbTimeZone = -1;
try {	nDbTimeZone = Integer.parseInt(sDbtimezone);} catch (Exception ignore){} 
String[] availIds = TimeZone.getAvailableIDs();

// create first option entry in the selection, "Local Server Time"

sRet = sRet + "\t<option value=\"" + "LOCAL_SERVER_TIME" + "\" " 
		+ (sDbtimezone.equals("LOCAL_SERVER_TIME") || nDbTimeZone == -1? "selected" : "") 
		+ ">" + "Local server time" + "</option>\r\n";

final int msHr = 60*60*1000, msMin = 60*1000;

Vector f = new Vector();

for(int idx = 0; idx < availIds.length; idx++)
	{
	TimeZone t = TimeZone.getTimeZone(availIds[idx]);

	int mstz = t.getRawOffset();
	String sign = mstz < 0 ? "-" : "+";
	int hr = Math.abs(mstz)/msHr;
	int min = (Math.abs(mstz)-msHr*hr)/msMin;

	String sGMTOffset = "GMT" + sign + (hr < 10 ? "0" : "") + hr + ":" + (min < 10 ? "0" : "") + min; 
	
	if(!f.contains(sGMTOffset))
		{
		f.add(sGMTOffset);

		sRet = sRet + "\t<option value=\"" + mstz + "\" " 
		+ (nDbTimeZone == mstz ? "selected" : "") 
		+ ">" + sGMTOffset + "</option>\r\n";
		}
	}
sRet = sRet + "</select>\r\n";
return sRet;
}

//--------------------------------------------------------------------------------------------------
private String getExtIPSelector()
	{
	StringBuffer sbOut = new StringBuffer();
	
	sbOut.append("<select name=\"extaddress\" id=extaddress size=\"1\" onChange=\"switchExtCustomIp(this.value)\">");
	
	try 
		{
		boolean bFound = false;
		String sSavedAdd = INI.getCloudCommunicationAddressOnly();
		String sAddInDb = sSavedAdd==null ? "":sSavedAdd;
		    
		InetAddress[] localIPs = Util.getInetAddressList();
		if (sAddInDb.length() < 1)
			{
			sbOut.append("<option selected> </option>"); 
			}
		else
			{
			for (int i = 0; localIPs != null && i < localIPs.length; ++i) 
				{
				String sLocalIP = localIPs[i].getHostAddress();
				if( sLocalIP != null && sAddInDb.equals(sLocalIP) )
					{
					bFound = true;
					}
				}
			if( !bFound && sAddInDb.length() > 0 )
				{
				sbOut.append("<option selected>" + sAddInDb + "</option>"); 
				}
			}

		sbOut.append("<option>custom</option>"); 

		for (int i = 0; localIPs != null && i < localIPs.length; ++i) 
			{
			String sLocalIP = localIPs[i].getHostAddress();
			if (sLocalIP != null)
				sbOut.append("<option"+(sLocalIP.equals(sAddInDb)?" selected":"")+">" + sLocalIP + "</option>");
			}

		} 
	catch (Exception e) {}
	sbOut.append("</select>");

	return sbOut.toString();
	}


//--------------------------------------------------------------------------------------------------
private String getIPSelector()
	{
	StringBuffer sbOut = new StringBuffer("<select name=\"httpaddress\" size=\"1\">");
	try 
		{
		String s = INI.getServerAddress();
		s = s == null ? "any/all" : s;
		sbOut.append("<option"+("any/all".equals(s)?" selected":"")+">any/all</option>");
		InetAddress[] localIPs = Util.getInetAddressList();
		for (int i = 0; localIPs != null && i < localIPs.length; ++i) {
			String sLocalIP = localIPs[i].getHostAddress();
			if (sLocalIP != null)
				sbOut.append("<option"+(sLocalIP.equals(s)?" selected":"")+">" + sLocalIP + "</option>");
			}
		} catch (Exception e) {}
	sbOut.append("</select>");
	return sbOut.toString();
	}

//--------------------------------------------------------------------------------------------------
public void setConfig(KeyValueLine kv)
	{
	GlobalSettings gs = Boot.getGlobalSettings(true);

	String sHttpAddress = kv.get("httpaddress");
	if (sHttpAddress != null) INI.setServerAddress(sHttpAddress);
	int newport = (int) kv.get("httpport", 80L);
	INI.setServerPort(Math.max(1, Math.min(65535, newport)));
	INI.setServerAutoPort("yes".equals(kv.get("searchports")));
	INI.setSSLPort(Math.max(1, Math.min(65535, (int) kv.get("sslport", 443L))));
	
	String sCcAdd = kv.get("extaddress");
	String sCustom = kv.get("customip");
	int extport = 80;
	try { extport = Integer.parseInt(kv.get("extport")); } catch (Exception ignore2) { }
	if(sCcAdd != null)
		{
		String sCcToCome = sCcAdd;
		
		if( sCcAdd.equals("custom") && sCustom != null && sCustom.length() > 0 )
			{
			sCcToCome = sCustom;
			}
		
		if(sCcToCome != null && sCcToCome.length() > 0)
			{
			String savedCca = INI.getCloudCommunicationAddressOnly();
			
			if(IP.isNum(sCcToCome) // acceptable IP address?
					&& ((savedCca == null) // is there no address in ini
						||	!INI.getCloudCommunicationAddressOnly().equals(sCcToCome) // does it differ from the saved address?
						||  INI.getCloudCommunicationPort() != extport))
				{
				Boot.appLog("mss setconfig cca set "+sCcToCome + ":" + extport);
				INI.setCloudCommunicationPort(extport);
				INI.setCloudCommunicationAddress(sCcToCome);
				INI.save();
				CloudRegister.sendCloudEcho(); // will fetch the currently set address, so it needs to be set
				}
			}
		}

	// accept config items
	int ip = INI.getServerMaxClientThreads();
	int np = Math.max(50, Math.min(100000, (int) kv.get("maxthreads", 400L)));
	if (ip != np) 
		{
		Boot.getThreadPool().setMaximumPoolSize(np);
		INI.setServerMaxClientThreads(np);
		}
	sHttpAddress = kv.get("rootredirect");
	gs.setRootPageRedirect(sHttpAddress == null || sHttpAddress.trim().length() == 0 ? null : sHttpAddress); 
	boolean anotherbool =  "yes".equals(kv.get("enforcedelay"));
	
	gs.setServerDelayEnabled(anotherbool);
	
	if(anotherbool)
		{
		gs.setServerDelay((int) kv.get("throttledelay", 500L));
		gs.setMaximumDelay((int) kv.get("maximumdelay", 300L));
		}
		
	anotherbool =  "yes".equals(kv.get("enforceradelay"));
	gs.setServerRADelayEnabled(anotherbool);
	
	if(anotherbool)
		{
		gs.setServerRADelay((int) kv.get("throttleradelay", 500L));
		}
			
	if ("yes".equals(kv.get("limitusers")))
		{
		String sOptionUnitsMult = kv.get("limitnumperiod");
		int unitsper = 1;
		if ("hours".equals(sOptionUnitsMult)) unitsper = 60;
		if ("days".equals(sOptionUnitsMult)) unitsper = 60 * 24;
		gs.setTestLimitNumber((int) kv.get("limitnumtests", 10L));
		gs.setTestLimitPeriod((int) kv.get("limitnumtime", 7L) * unitsper);
		}
	else
		{
		gs.setTestLimitNumber(0); // this marks the global ticket limits as not in use.
		}
		
	gs.setCodebaseDomains(lineSepToPlus(kv.get("domains", "")));
	gs.setIForwardDomains(lineSepToPlus(kv.get("iforwarddomains", "")));
	
	// Email
	gs.setAlertMailFrom(kv.get("emailfrom", ""));
	gs.setAlertMailServer(kv.get("emailserver", ""));
	gs.setAlertMailServerSecure("yes".equals(kv.get("emailsecure", "no")));
	gs.setAlertMailUser(kv.get("emailusername", ""));
	gs.setAlertMailPassword(kv.get("emailpassword", ""));
	
	gs.setDBTimeZone(kv.get("timezone", ""));

	// allow plugins to set server config fields
	IPlugin[] plugins = Boot.getPlugins().getPlugins();
	for (int iplx = 0;plugins != null && iplx < plugins.length;++iplx)
		{
		if (plugins[iplx].isEnabled()) plugins[iplx].setServerConfig(kv);
		}
	
	INI.save();
	gs.save(null, null, null);
	reconfigure(); // change our listening socket address if needed
	}
	
    public static String lineSepToPlus(String sDomains)
        {
        String s;
        s = sDomains == null ?  null : U.replace(sDomains, "\r\n", "+");
        s = s == null ?  null : U.replace(s, "\r", "+");
        s = s == null ?  null : U.replace(s, "\n", "+");
        return s;
        }
    
}
//-----------------------------------------------------------------------------------------------------------------------
