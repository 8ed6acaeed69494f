package priravik.server;

import com.pelvetro.crypt.SHA;
import com.pelvetro.util.Base64VW;
import com.pelvetro.util.U;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.SSLSocket;

/**
* <p> MySpeedClient serves the web requests of one client connection (plain
* or https) of the server: pages, files, sessions, administration, tickets,
* plugins and the websocket test. Each route is one branch of doRequest.
*/
public class MySpeedClient implements java.lang.Runnable
{
	// Key suffix of the websocket handshake (RFC 6455)
	private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	private static final int MAX_LINE = 128*1024; // Longest request or header line

	// User authorisation bits offered on the users page
	private static final int AUTH_FLAGS[] = {User.AUTH_LOGIN,User.AUTH_GENERAL,
		User.AUTH_MAINMENU,User.AUTH_ADMIN_ALL,User.AUTH_DATABASE,
		User.AUTH_DATABASEIPS,User.AUTH_TESTING,User.AUTH_RA,User.AUTH_ACCESSCT,
		User.AUTH_SATELLITE,User.AUTH_MIRROR,User.AUTH_ADMIN_MODIFYUSER,
		User.AUTH_ADMIN_MODIFYACT,User.AUTH_ADMIN_MODIFYREMOTES,
		User.AUTH_ADMIN_MODIFYGENERAL,User.AUTH_ADMIN_MODIFYALERTS,
		User.AUTH_ADMIN_PUBLISH};
	private static final String AUTH_NAMES[] = {"Login page","General view",
		"Main menu","Administer everything","Database","Full IP addresses in the database",
		"Testing","Remote agents","Access control","Satellite","Mirroring",
		"Modify users","Modify access control","Modify remote agents",
		"Modify general settings","Modify alerts","Publish"};

	//===================================
	// Instance Fields
	//===================================
	private PriraVik m_server;
	private Socket m_socket; 
	private boolean m_bSSL; 		// Connection is https
	private Thread m_thread; 		// Thread we are associated with
	private BufferedInputStream m_in; // Byte input stream
	private OutputStream m_out; 	// Byte output stream
	private int m_nInput; 			// Number of bytes of the request
	private int m_nOutput; 		// Number of bytes returned to client
	private String m_ip; 			// IP address of user

	private String m_getArgs; 	// Arguments following ? for GET request
	private Vector m_header; 		// All header information

	private boolean m_bSetSessionCookie; // Set the session cookie
	private long m_lUID; 			// Session cookie ID
	private ServerSession m_session; // Session of this request
	private User m_user; 			// User of this request (null if no users)
	private int m_nPermission; 	// ACL permission of this request
	private boolean m_bClientAdded; // Counted by server.addClient
	private boolean m_bWebSocket; 	// Socket handed to a WebSocketProcessor

	//===================================
	public MySpeedClient(PriraVik server, Socket socket)
	//===================================
	{
		m_server = server;
		m_socket = socket;
		m_bSSL = (socket instanceof SSLSocket);
		// Set send and receive buffers to 32K
		Boot.setSendBufferSize(m_socket,32*1024);
		Boot.setReceiveBufferSize(m_socket,32*1024);
		m_ip = m_socket.getInetAddress().getHostAddress();
		// Send this client to the thread pool for execution
		try 
		{
			Boot.getThreadPool().execute(this);
		}
		catch (RejectedExecutionException e) {
			try {
				Boot.appLog("MySpeedClient Unable to process request from "+m_ip+
					" - server is too busy"+
					"(limit="+INI.getServerMaxClientThreads()+"). "+
					"Connection rejected.", 2901, 10);
				m_socket.close();
			}
			catch (Exception e2) {
				// Ignore exception
			}
		}
	}

	public void run()
	//===================================
	{
		try 
		{
			m_server.addClient(this);
			m_bClientAdded = true;
			m_in = new BufferedInputStream(m_socket.getInputStream()); 
			m_socket.setSoTimeout(30*1000); // 30 seconds
			m_out = new BufferedOutputStream(m_socket.getOutputStream()); 
			m_thread = Thread.currentThread();
			processRequests();
		}
		catch (Exception e) 
		{
			// Timeouts and disconnects merely terminate this client
			if (!(e instanceof SocketTimeoutException) &&
				!(e instanceof NoSuchElementException) &&
				!(e instanceof EOFException)) 
			{
				Boot.appLog("MySpeedClient.run exception:"+e.getMessage(),2902,10);
			}
		}
		finally 
		{
			// A websocket keeps the socket: its WebSocketProcessor closes it
			if (!m_bWebSocket)
			{
				closeSocketAndRemoveClient();
			}
		} 
	} 

	//===================================
	public void closeSocketAndRemoveClient() 
	//===================================
	{
		try {
			m_socket.close();
		}
		catch (Exception e) {
			// Ignore
		}
		synchronized (this)
		{
			if (m_bClientAdded)
			{
				m_bClientAdded = false;
				m_server.removeClient(this);
			}
		}
	}

	//===================================
	// Name of the logged on user, null if not logged on (public user)
	public String getLoginName()
	//===================================
	{
		return (m_user == null || m_user.isPublic()) ? null : m_user.getUsername();
	}

	//===================================
	private void processRequests() throws IOException
	//===================================
	{
		boolean bFirstPass = true; // First pass flag
		boolean bKeepAlive = true;
		do 
		{
			bKeepAlive = false; 
			long beginTiming = System.currentTimeMillis();
			m_nInput = 0;
			m_nOutput = 0;
			String mline = doReadLine();

			if (mline != null) 
			{
				validateRequestLine(mline);

				m_header = readHeader(); // Read all header lines
				StringTokenizer st = new StringTokenizer(mline);
				String type= (st.hasMoreTokens()) ? st.nextToken().toUpperCase() : 
					null;
				String line = (st.hasMoreTokens()) ? st.nextToken() : null;
					
				if ((type == null) || (line == null)) 
				{
					break; // Malformed request line
				}
				// Assign thread name of client
				m_thread.setName("MySpeedClient("+m_ip+" "+type+" "+line+")"); 
				if (INI.isLogPreProcessRequests())
				{
					m_server.logHit(m_bSSL,getLogName(),m_ip,mline,0);
				}

				m_getArgs = ""; 		// Arguments to GET
				int n = line.indexOf('?');
				if (n > 0) 
				{
					m_getArgs = line.substring(n+1);
					line = line.substring(0,n);
				}
				KeyValueLine kvl = CloudClient.makeSafe(CloudClient.httpDecode(
					new KeyValueLine(m_getArgs,"&"))); 

				byte[] abBody = getOptionalBody(); // Body part if any
				String sBody = (abBody == null) ? null : new String(abBody); 

				// Strip script characters from the body of all except POST requests
				if (!type.equals("POST") && sBody != null)
				{
					sBody = CloudClient.removeJavaScript(sBody);
				}
				// Form fields of a POST join the arguments
				if (type.equals("POST") && sBody != null && isFormBody())
				{
					KeyValueLine kvb = CloudClient.makeSafe(CloudClient.httpDecode(
						new KeyValueLine(sBody,"&")));
					for (Enumeration e = kvb.keys(); e.hasMoreElements();)
					{
						String sKey = (String) e.nextElement();
						kvl.set(sKey,kvb.get(sKey));
					}
				}

				bKeepAlive = "Keep-Alive".equalsIgnoreCase(getHeaderValue(
					"Connection")); 

				Vector vResponseHeader = new Vector(); 
				CloudClient.addHeaderValue(vResponseHeader, "Server", Boot.appSupplier()+" "+
					Boot.appNameVer()); 
				CloudClient.addHeaderValue(vResponseHeader, "Date", CloudClient.toGMT(new Date()));

				startSession();

				if ((!type.equals("GET")) && (!type.equals("POST")))
				{
					// Anything but GET and POST is forbidden and ends the connection
					sendForbidden(vResponseHeader);
					bKeepAlive = false;
				}
				else
				{
					if (bKeepAlive) 
					{
						CloudClient.addHeaderValue(vResponseHeader, "Connection", "Keep-Alive"); 
					}
					doRequest(type,line,kvl,sBody,vResponseHeader);
				}
				flushOutput(); // Force output stream to send all data
				m_server.hitPage();

				m_server.logHit(m_bSSL,getLogName(),m_ip,getHeaderValue("Referer"),
					mline,m_nInput,m_nOutput,!bFirstPass,
					System.currentTimeMillis()-beginTiming,
					type.equals("POST") ? sBody : null);
			}
			bFirstPass = false; 	// After first, we are at second and beyond
			m_thread.setName("MySpeedClient("+m_ip+" [Keep-alive wait])"); 
		} while (bKeepAlive && !m_bWebSocket);
	}

	//===================================
	// Routes one request; returns the response code sent
	private int doRequest(String type,String line,KeyValueLine kvl,
		String sBody,Vector vHdr) throws IOException
	//===================================
	{
		String webdir = CloudClient.webDir();

		// Access control by address and URL
		ACL acl = Boot.getACL(false);
		m_nPermission = (acl == null) ? ACLItem.PERMISSION_ALLOW : acl.getPermission(m_ip,line);
		if (m_nPermission == ACLItem.PERMISSION_DENY)
		{
			return sendForbidden(vHdr);
		}
		if ((m_nPermission == ACLItem.PERMISSION_ANYLOGON) &&
			(getLoginName() == null) && !line.equals(webdir+"/login"))
		{
			return sendLogin(vHdr,line);
		}

		if ("websocket".equalsIgnoreCase(getHeaderValue("Upgrade")))
		{
			return doWebSocket(vHdr);
		}
		else if (line.equals("/"))
		{
			return doRoot(vHdr);
		}
		else if (line.equals(webdir+"/login"))
		{
			return doLogin(vHdr,type,kvl);
		}
		else if (line.equals(webdir+"/logoff"))
		{
			return doLogoff(vHdr);
		}
		else if (line.equals(webdir+"/admin") || line.startsWith(webdir+"/admin/"))
		{
			return doAdmin(vHdr,type,line,kvl);
		}
		else if (line.equals(webdir+"/PriraVik/ticket"))
		{
			return doTicket(vHdr,kvl,false);
		}
		else if (line.equals(webdir+"/PriraVik/ticket/ra"))
		{
			return doTicket(vHdr,kvl,true);
		}
		else if (line.startsWith(webdir+"/plugin/"))
		{
			return doPlugin(vHdr,line,kvl,sBody);
		}
		return doFile(vHdr,line);
	}

	//===================================
	// Finds or creates the session of the uid cookie and the user of the request
	private void startSession()
	//===================================
	{
		m_bSetSessionCookie = false;
		long lUID = 0;
		boolean bHaveUID = false;
		try {
			lUID = Long.parseLong(CloudClient.getCookie(getHeaderValue("Cookie"),"uid"));
			bHaveUID = true;
		}
		catch (Exception e) {
			// No usable uid cookie
		}
		m_session = bHaveUID ? m_server.getSession(lUID) : null;
		if (m_session == null)
		{
			if (bHaveUID)
			{
				m_session = m_server.addSession(lUID,m_ip);
			}
			else
			{
				m_session = m_server.createSession(m_ip);
				m_bSetSessionCookie = true;
			}
		}
		m_lUID = m_session.lUID;
		m_server.updateActivity(m_session);
		m_user = findUser();
	}

	//===================================
	// The logged on user, else the ACL autologon user, else the public user
	private User findUser()
	//===================================
	{
		Users users = Boot.getUsers(false);
		if (users == null)
		{
			return null; // No users on a satellite
		}
		User u = (m_session.username == null) ? null : users.getUser(m_session.username);
		if (u == null)
		{
			ACL acl = Boot.getACL(false);
			u = (acl == null) ? null : acl.getUser(m_ip);
		}
		return (u == null) ? users.getPublicUser() : u;
	}

	//===================================
	private String getLogName()
	//===================================
	{
		String sName = getLoginName();
		return (sName == null) ? "-" : sName;
	}

	//===================================
	private int doRoot(Vector vHdr) throws IOException
	//===================================
	{
		String sRedirect = Boot.getGlobalSettings(false).getRootPageRedirect();
		if (sRedirect != null)
		{
			return sendRedirect(vHdr,sRedirect);
		}
		return doFile(vHdr,"/");
	}

	//===================================
	// Sends a file of the publish directory, else of the www directory
	private int doFile(Vector vHdr,String line) throws IOException
	//===================================
	{
		File f = findFile(Boot.publishDir(),line);
		if (f == null)
		{
			f = findFile(Boot.wwwDir(),line);
		}
		if (f == null)
		{
			return sendNotFound(vHdr);
		}
		long lModified = f.lastModified();
		CloudClient.addHeaderValue(vHdr,"Last-Modified",CloudClient.toGMT(new Date(lModified)));
		if (lModified/1000 <= CloudClient.getIfModifiedTime(m_header)/1000)
		{
			return sendHeader(304,vHdr,-1,null);
		}
		FileInputStream fin = new FileInputStream(f);
		try 
		{
			sendHeader(200,vHdr,(int) f.length(),PriraVik.mimeType(f));
			byte[] abBuf = new byte[64*1024];
			int n;
			while ((n = fin.read(abBuf)) > 0)
			{
				write(abBuf,n);
			}
		}
		finally 
		{
			fin.close();
		}
		return 200;
	}

	//===================================
	// The file of a URL path in a directory: "" or "/" gives index.html and a
	// missing name without a dot gets ".html" (as Publication.getPageFile)
	private static File findFile(File dir,String line)
	//===================================
	{
		File f = new File(dir,line);
		if (line.endsWith("/") || f.isDirectory())
		{
			f = new File(f,"index.html");
		}
		else if (!f.exists() && f.getName().indexOf('.') < 0)
		{
			f = new File(f.getParentFile(),f.getName()+".html");
		}
		return f.isFile() ? f : null;
	}

	//===================================
	private int doLogin(Vector vHdr,String type,KeyValueLine kvl) throws IOException
	//===================================
	{
		String sPage = kvl.get("page","");
		if (!isLocalPage(sPage))
		{
			sPage = "";
		}
		String sMessage = "";
		if (type.equals("POST"))
		{
			Users users = Boot.getUsers(false);
			User u = (users == null) ? null : users.getUser(kvl.get("username",""));
			if ((u != null) && u.isLockedOut())
			{
				sMessage = "This account is locked out. Please try later.";
			}
			else if ((u != null) && (u.getPasswordHash() != null) &&
				u.getPasswordHash().equals(SHA.compute(kvl.get("password",""))))
			{
				m_session = m_server.logon(m_session,null,u.getUsername(),m_ip,false);
				m_lUID = m_session.lUID;
				m_bSetSessionCookie = true; // logon gives a new uid
				m_user = u;
				if (sPage.length() == 0)
				{
					sPage = (u.getLogonPage() != null) ? u.getLogonPage() : 
						(u.isAnyAdmin() ? CloudClient.webDir()+"/admin" : "/");
				}
				return sendRedirect(vHdr,sPage);
			}
			else
			{
				m_server.addFailedLogon(u);
				sMessage = "Invalid user name or password.";
			}
		}
		return sendTemplate(vHdr,"login.html",new String[] {"PAGE","MESSAGE"},
			new String[] {sPage,sMessage},null);
	}

	//===================================
	private int doLogoff(Vector vHdr) throws IOException
	//===================================
	{
		m_server.logoff(m_lUID);
		m_session.username = null;
		m_user = findUser();
		return sendRedirect(vHdr,CloudClient.webDir()+"/login");
	}

	//===================================
	// True for a page of this server to go to after the logon
	private static boolean isLocalPage(String sPage)
	//===================================
	{
		if (!sPage.startsWith("/") || sPage.startsWith("//") || CloudClient.checkRequestLine(sPage) != null)
		{
			return false;
		}
		for (int i=0; i<sPage.length(); i++)
		{
			char ch = sPage.charAt(i);
			if (!Character.isLetterOrDigit(ch) && ("/._-?=&%".indexOf(ch) < 0))
			{
				return false;
			}
		}
		return true;
	}

	//===================================
	// Not logged on: the login page, logged on: forbidden
	private int sendNotAuthorised(Vector vHdr,String line) throws IOException
	//===================================
	{
		return (getLoginName() == null) ? sendLogin(vHdr,line) : sendForbidden(vHdr);
	}

	//===================================
	private int sendLogin(Vector vHdr,String line) throws IOException
	//===================================
	{
		return sendRedirect(vHdr,CloudClient.webDir()+"/login?page="+
			URLEncoder.encode(line,"UTF-8"));
	}

	//===================================
	private int doAdmin(Vector vHdr,String type,String line,KeyValueLine kvl) 
	throws IOException
	//===================================
	{
		String admin = CloudClient.webDir()+"/admin";
		boolean bIndex = line.equals(admin) || line.equals(admin+"/");
		boolean bAllowed;
		if (bIndex)
		{
			bAllowed = (m_user != null) && m_user.isAnyAdmin();
		}
		else if (line.equals(admin+"/users"))
		{
			bAllowed = (m_user != null) && m_user.isAuthorised(User.AUTH_ADMIN_ALL|
				User.AUTH_ADMIN_MODIFYUSER);
		}
		else
		{
			bAllowed = (m_user != null) && m_user.isAuthorised(User.AUTH_ADMIN_ALL|
				User.AUTH_ADMIN_MODIFYGENERAL);
		}
		if (!bAllowed || (m_nPermission == ACLItem.PERMISSION_REPORTING))
		{
			return sendNotAuthorised(vHdr,line);
		}

		if (bIndex)
		{
			return sendTemplate(vHdr,"admin.html",new String[] {"APPNAME"},
				new String[] {Boot.appNameVer()},null);
		}
		else if (line.equals(admin+"/serverconfig"))
		{
			return doServerConfig(vHdr,type,kvl);
		}
		else if (line.equals(admin+"/serverlicensing"))
		{
			return doServerLicensing(vHdr,type,kvl);
		}
		else if (line.equals(admin+"/users"))
		{
			return doUsers(vHdr,type,kvl);
		}
		else if (line.equals(admin+"/acl"))
		{
			return doACL(vHdr,type,kvl);
		}
		return sendNotFound(vHdr);
	}

	//===================================
	private int doServerConfig(Vector vHdr,String type,KeyValueLine kvl) throws IOException
	//===================================
	{
		String sMessage = "";
		if (type.equals("POST"))
		{
			// A disabled https port field is not posted: keep the port
			if (kvl.get("sslport") == null)
			{
				kvl.set("sslport",""+INI.getSSLPort());
			}
			m_server.setConfig(kvl);
			if (m_bSSL || (m_server.getBindPort() == m_socket.getLocalPort()))
			{
				// The page is shown by a new request, once the settings are saved
				return sendRedirect(vHdr,CloudClient.webDir()+"/admin/serverconfig?saved=yes");
			}
			sMessage = "The server configuration has been saved. The web server now listens on port "+
				m_server.getBindPort()+".";
		}
		else if ("yes".equals(kvl.get("saved")))
		{
			sMessage = "The server configuration has been saved.";
		}
		Hashtable h = m_server.getConfigSubstitutions();
		String[] asFind = new String[h.size()+1];
		String[] asReplace = new String[h.size()+1];
		int i = 0;
		for (Enumeration e = h.keys(); e.hasMoreElements(); i++)
		{
			asFind[i] = (String) e.nextElement();
			asReplace[i] = (String) h.get(asFind[i]);
		}
		asFind[i] = "MESSAGE";
		asReplace[i] = sMessage;
		// Plugins add their fields as SERVERCONFIG htmlparts
		return sendTemplate(vHdr,"serverconfig.html",asFind,asReplace,
			new String[] {"SERVERCONFIG"});
	}

	//===================================
	private int doServerLicensing(Vector vHdr,String type,KeyValueLine kvl) throws IOException
	//===================================
	{
		String sMessage = "";
		if (type.equals("POST"))
		{
			String sKey = kvl.get("key","").trim();
			String sWhich = kvl.get("which","1");
			String sError;
			if (sWhich.equals("2"))
			{
				sError = Boot.activateLicense2(sKey);
			}
			else if (sWhich.equals("3"))
			{
				sError = Boot.activateLicense3(sKey);
				if (sError == null)
				{
					Boot.checkNewCloudKey(sKey);
				}
			}
			else
			{
				sError = Boot.activateLicense1(sKey);
			}
			sMessage = (sError == null) ? "The license key has been accepted." : sError;
		}
		String sStatus;
		if (Boot.isTrial())
		{
			sStatus = Boot.isExpired() ? "Your trial has expired. To perform further tests, purchase a license key." :
				"Trial days remaining: "+Boot.getTrialDays();
		}
		else
		{
			sStatus = getKeyStatus(true,Boot.getValidDays());
		}
		return sendTemplate(vHdr,"serverlicensing.html",
			new String[] {"EDITION","LICENSESTATUS","LICENSE2","LICENSE3","MESSAGE"},
			new String[] {Boot.editionText(),sStatus,
				getKeyStatus(Boot.hasLicense2(),Boot.getValidDays2()),
				getKeyStatus(Boot.hasLicense3(),Boot.getValidDays3()),sMessage},null);
	}

	//===================================
	private static String getKeyStatus(boolean bHasKey,int nDays)
	//===================================
	{
		// Day counts above 999999 mean perpetual, and negative counts mean expired
		if (!bHasKey)
		{
			return "No key";
		}
		else if (nDays > 999999)
		{
			return "Perpetual license";
		}
		else if (nDays < 0)
		{
			return "LICENSE EXPIRED";
		}
		return "Expires in "+nDays+" days";
	}

	//===================================
	private int doUsers(Vector vHdr,String type,KeyValueLine kvl) throws IOException
	//===================================
	{
		String sMessage = "";
		String sName = kvl.get("username","").trim();
		if (!isValidUsername(sName))
		{
			sName = "";
		}
		if (type.equals("POST"))
		{
			Users edit = Boot.getUsers(true);
			User u = (sName.length() == 0) ? null : edit.getUser(sName);
			String sPass = kvl.get("password","");
			boolean bSave = false;
			if (sName.length() == 0)
			{
				sMessage = "Please enter a user name of letters, digits, '.', '_', '@' or '-'.";
			}
			else if ("delete".equals(kvl.get("action")))
			{
				if (u == null)
				{
					sMessage = "There is no user "+sName+".";
				}
				else if (u.isMasterAdmin() || u.isPublic() || u.isSatellite())
				{
					sMessage = "The user "+sName+" cannot be deleted.";
				}
				else
				{
					edit.deleteUser(sName);
					bSave = true;
					sMessage = "The user "+sName+" has been deleted.";
				}
			}
			else if ((u == null) && (sPass.length() == 0))
			{
				sMessage = "Please enter a password for the new user.";
			}
			else
			{
				if (u == null)
				{
					u = edit.addUser(sName,SHA.compute(sPass));
				}
				else if (sPass.length() > 0)
				{
					u.setPasswordHash(SHA.compute(sPass));
				}
				// The master admin keeps every permission
				for (int i=0; !u.isMasterAdmin() && i<AUTH_FLAGS.length; i++)
				{
					u.setAuthorised(AUTH_FLAGS[i],"yes".equals(kvl.get("auth"+
						Integer.toHexString(AUTH_FLAGS[i]))));
				}
				u.setMaxLoginAttempts(Util.parseInt(kvl.get("maxfails"),0));
				u.setLockoutTime(Util.parseInt(kvl.get("locktime"),0));
				String sLogonPage = kvl.get("logonpage","").trim();
				u.setLogonPage((sLogonPage.length() == 0) ? null : sLogonPage);
				edit.updateUser(sName,u);
				bSave = true;
				sMessage = "The user "+sName+" has been saved.";
			}
			if (bSave && (edit.save(null,null,null,10000L).status != 1))
			{
				sMessage = "The users could not be saved.";
			}
		}
		Users users = Boot.getUsers(false);
		User u = (sName.length() == 0) ? null : users.getUser(sName);
		return sendTemplate(vHdr,"users.html",
			new String[] {"USERROWS","USERNAME","AUTHBOXES","MAXFAILS","LOCKTIME","LOGONPAGE","MESSAGE"},
			new String[] {getUserRows(users),sName,getAuthBoxes(u),
				(u == null) ? "0" : ""+u.getMaxLoginAttempts(),
				(u == null) ? "0" : ""+u.getLockoutTime(),
				(u == null || u.getLogonPage() == null) ? "" : u.getLogonPage(),sMessage},null);
	}

	//===================================
	private static boolean isValidUsername(String sName)
	//===================================
	{
		for (int i=0; i<sName.length(); i++)
		{
			char ch = sName.charAt(i);
			if (!Character.isLetterOrDigit(ch) && ("._@-".indexOf(ch) < 0))
			{
				return false;
			}
		}
		return sName.length() > 0;
	}

	//===================================
	// Table rows of all users
	private static String getUserRows(Users users) throws IOException
	//===================================
	{
		StringBuffer sb = new StringBuffer();
		User[] au = users.getUsers();
		for (int i=0; au != null && i<au.length; i++)
		{
			String sName = au[i].getUsername();
			sb.append("<tr><td><a href=\""+CloudClient.webDir()+"/admin/users?username="+
				URLEncoder.encode(sName,"UTF-8")+"\">"+HTML.xsssafe(sName,"fv")+"</a></td>");
			sb.append("<td>"+Integer.toHexString(au[i].getAuthMask())+"</td>");
			sb.append("<td>"+(au[i].isAnyAdmin() ? "yes" : "no")+"</td>");
			sb.append("<td>"+(au[i].isLockedOut() ? "yes" : "no")+"</td></tr>\r\n");
		}
		return sb.toString();
	}

	//===================================
	// Check boxes of the authorisation bits, ticked as the user has them
	private static String getAuthBoxes(User u)
	//===================================
	{
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<AUTH_FLAGS.length; i++)
		{
			sb.append("<label><input type=\"checkbox\" name=\"auth"+
				Integer.toHexString(AUTH_FLAGS[i])+"\" value=\"yes\""+
				((u != null && u.isAuthorised(AUTH_FLAGS[i])) ? " checked" : "")+"> "+
				AUTH_NAMES[i]+"</label><br>\r\n");
		}
		return sb.toString();
	}

	//===================================
	private int doACL(Vector vHdr,String type,KeyValueLine kvl) throws IOException
	//===================================
	{
		String sMessage = "";
		String sList = null;
		if (type.equals("POST"))
		{
			sList = kvl.get("acl","");
			Vector v = new Vector();
			StringBuffer sbBad = new StringBuffer();
			StringTokenizer st = new StringTokenizer(sList,"\r\n");
			for (int nLine=1; st.hasMoreTokens(); nLine++)
			{
				String s = st.nextToken().trim();
				ACLItem item = (s.length() == 0) ? null : ACLItem.fromWebString(s);
				if (item != null)
				{
					v.addElement(item);
				}
				else if (s.length() > 0)
				{
					sbBad.append(((sbBad.length() == 0) ? "" : ", ")+nLine);
				}
			}
			if (sbBad.length() > 0)
			{
				sMessage = "Not saved: these lines are not valid: "+sbBad;
			}
			else
			{
				ACL edit = Boot.getACL(true);
				edit.setACL(v);
				sMessage = (edit.save(null,null,null,10000L).status == 1) ? 
					"The access control list has been saved." : 
					"The access control list could not be saved.";
				sList = null;
			}
		}
		if (sList == null)
		{
			sList = getACLText(Boot.getACL(false));
		}
		return sendTemplate(vHdr,"acl.html",new String[] {"ACL","MESSAGE"},
			new String[] {sList,sMessage},null);
	}

	//===================================
	// The ACL entries in the form ACLItem.fromWebString reads, one a line
	private static String getACLText(ACL acl)
	//===================================
	{
		StringBuffer sb = new StringBuffer();
		Vector v = acl.getList();
		for (int i=0; i<v.size(); i++)
		{
			ACLItem item = (ACLItem) v.elementAt(i);
			sb.append(ACLItem.permissionToChar(item.nPermission)+","+
				IPToRIR.numToIP(item.lStartIP,true)+
				((item.lEndIP == item.lStartIP) ? "" : "-"+IPToRIR.numToIP(item.lEndIP,true))+","+
				((item.url == null) ? "-" : item.url)+","+
				((item.username == null) ? "-" : item.username)+","+
				item.comment+"\r\n");
		}
		return sb.toString();
	}

	//===================================
	// A ticket "<id>,<waitms>" or "MAX,<text>"
	private int doTicket(Vector vHdr,KeyValueLine kvl,boolean bRA) throws IOException
	//===================================
	{
		String sTicket;
		if (Boot.isExpired())
		{
			sTicket = Boot.isTrial() ? "MAX,Your trial has expired. To perform further tests, purchase "+
				Boot.appName()+"." : "MAX,The "+Boot.appName()+" license has expired.";
		}
		else if (bRA)
		{
			sTicket = m_server.nextTicket(m_ip,true);
		}
		else
		{
			// Per computer limits of the client configuration
			String sConfig = kvl.get("config");
			AppletConfig config = new AppletConfig(new File(Boot.wwwDir(),
				(AppletConfig.isValidConfig(sConfig) ? sConfig : "default")+".bin"));
			config.load(true);
			if (m_server.isPermittedTicket(m_ip,Util.parseInt(config.get("maxuses"),0),
				Util.parseInt(config.get("maxusesdays"),0)))
			{
				sTicket = m_server.nextTicket(m_ip,false);
			}
			else
			{
				sTicket = "MAX,"+config.get("hitmaxtests");
			}
		}
		return sendHeaderBody(200,vHdr,"text/plain",sTicket);
	}

	//===================================
	// /myspeed/plugin/<name>/... is answered by the plugin
	private int doPlugin(Vector vHdr,String line,KeyValueLine kvl,String sBody) 
	throws IOException
	//===================================
	{
		String sName = line.substring((CloudClient.webDir()+"/plugin/").length());
		int n = sName.indexOf('/');
		if (n >= 0)
		{
			sName = sName.substring(0,n);
		}
		IPlugin plugin = Boot.getPlugins().getPlugin(sName);
		Vector vNames = new Vector();
		Vector vValues = new Vector();
		addParms(m_getArgs,vNames,vValues);
		if (sBody != null && isFormBody())
		{
			addParms(sBody,vNames,vValues);
		}
		HttpResponse r = (plugin == null || !plugin.isEnabled()) ? null : 
			plugin.getHttpResponse(this,line,kvl,vNames,vValues,m_bSSL);
		if (r == null)
		{
			return sendNotFound(vHdr);
		}
		for (int i=0; r.vHeaders != null && i<r.vHeaders.size(); i++)
		{
			vHdr.addElement(r.vHeaders.elementAt(i));
		}
		return sendHeaderBody(r.nCode,vHdr,r.sContentType,
			(r.abData == null) ? new byte[0] : r.abData);
	}

	//===================================
	// Decoded names and values of "a=1&b=2", in order
	private static void addParms(String s,Vector vNames,Vector vValues)
	//===================================
	{
		StringTokenizer st = new StringTokenizer(s,"&");
		while (st.hasMoreTokens())
		{
			String sPair = st.nextToken();
			int n = sPair.indexOf('=');
			vNames.addElement(CloudClient.httpDecode((n < 0) ? sPair : sPair.substring(0,n)));
			vValues.addElement((n < 0) ? "" : CloudClient.httpDecode(sPair.substring(n+1)));
		}
	}

	//===================================
	// RFC 6455 handshake, then the socket belongs to a WebSocketProcessor
	private int doWebSocket(Vector vHdr) throws IOException
	//===================================
	{
		String sKey = getHeaderValue("Sec-WebSocket-Key");
		if ((sKey == null) || !Boot.isWebSocketAllowed())
		{
			return sendForbidden(vHdr);
		}
		String sAccept;
		try {
			sAccept = Base64VW.encode(MessageDigest.getInstance("SHA-1").digest(
				U.stob(sKey+WEBSOCKET_GUID)));
		}
		catch (Exception e) {
			throw new IOException("WebSocket digest:"+e.getMessage());
		}
		println("HTTP/1.1 101 Switching Protocols");
		println("Upgrade: websocket");
		println("Connection: Upgrade");
		println("Sec-WebSocket-Accept: "+sAccept);
		println("");
		flushOutput();
		m_bWebSocket = true;
		new WebSocketProcessor(this,m_in,m_socket.getOutputStream());
		return 101;
	}

	//===================================
	public String getHeaderValue(String sKey)
	//===================================
	{
		return CloudClient.getHeaderValue(m_header,sKey);
	}

	//===================================
	private boolean isFormBody()
	//===================================
	{
		String s = getHeaderValue("Content-Type");
		return (s == null) || s.toLowerCase().startsWith("application/x-www-form-urlencoded");
	}

	//===================================
	private int sendHeader(int resp,Vector vHeader,int iLen,String sContentType) 
	throws IOException
	//===================================
	{
		println("HTTP/1.0 "+resp+" "+CloudClient.resText(resp));

		// Add charset to HTML content type
		if ((sContentType != null) && (sContentType.trim().
			toLowerCase().equals("text/html")))
		{
			sContentType = "text/html; charset="+ "UTF-8";
		}
		if (sContentType != null)
		{
			CloudClient.addHeaderValue(vHeader,"Content-Type",sContentType);
		}
		// Content length only when known
		if ((iLen >= 0)) 
			CloudClient.addHeaderValue(vHeader,"Content-Length",Integer.toString(iLen));

		if ((resp != 404) && (m_bSetSessionCookie))
		{
			CloudClient.addHeaderValue(vHeader,"Set-Cookie","uid="+m_lUID+"; path=/"+
				((Boot.getGlobalSettings(false).isCookieSetSecure())?";secure":"")+
				";HttpOnly");
		}
		// Headers of headersm.txt and headers.txt (none on a satellite)
		Vector vExtra = Boot.getMySpeedClientHeaders();
		for (int i=0; vExtra != null && i<vExtra.size(); i++)
		{
			String sLine = vExtra.elementAt(i).toString();
			if (sLine.trim().length() > 0)
			{
				vHeader.addElement(sLine);
			}
		}

		int sMax = vHeader.size();
		for (int i=0; i<sMax; i++) 
		{
			println(vHeader.elementAt(i).toString());
		}
		println(""); // Blank line ends the header
		return resp;
	}

	//===================================
	private int sendHeaderBody(int iResp,Vector vHdr,String sContentType,byte[] abData) 
	throws IOException
	//===================================
	{
		int iHdrResp = sendHeader(iResp,vHdr,abData.length,sContentType);
		write(abData,abData.length);
		return iHdrResp;
	}

	//===================================
	private int sendHeaderBody(int iResp,Vector vHdr,String sContentType,String sData) 
	throws IOException
	//===================================
	{
		return sendHeaderBody(iResp,vHdr,sContentType,sData.getBytes("UTF-8"));
	}

	//===================================
	// A page of www/templates filled by HTML.getTemplate
	private int sendTemplate(Vector vHdr,String sTemplate,String[] asFind,
		String[] asReplace,String[] asParts) throws IOException
	//===================================
	{
		String sPage = HTML.getTemplate(this,sTemplate,asFind,asReplace,asParts);
		if (sPage == null)
		{
			return sendHeaderBody(500,vHdr,"text/html",CloudClient.ehtml(500));
		}
		return sendHeaderBody(200,vHdr,"text/html",sPage);
	}

	//===================================
	private int sendRedirect(Vector vHdr,String sUrl) throws IOException
	//===================================
	{
		CloudClient.addHeaderValue(vHdr,"Location",sUrl);
		return sendHeaderBody(302,vHdr,"text/html","<html><body><a href=\""+
			HTML.xsssafe(sUrl,"fv")+"\">"+HTML.xsssafe(sUrl,"fv")+"</a></body></html>");
	}

	//===================================
	private int sendForbidden(Vector vHdr) throws IOException
	//===================================
	{
		return sendHeaderBody(403,vHdr,"text/html",CloudClient.ehtml(403));
	}

	//===================================
	private int sendNotFound(Vector vHdr) throws IOException
	//===================================
	{
		return sendHeaderBody(404,vHdr,"text/html",CloudClient.ehtml(404));
	}

	//===================================
	private void println(String sLine) throws IOException
	//===================================
	{
		byte[] ab = U.stob(sLine+"\r\n");
		write(ab,ab.length);
	}

	//===================================
	private void write(byte[] abData, int iLen) throws IOException
	//===================================
	{
		m_out.write(abData,0,iLen);
		m_nOutput += iLen;
	}

	//===================================
	public void flushOutput()
	//===================================
	{
		try 
		{
			m_out.flush();
		}
		catch (Exception e) {
			// Suspect a segmented pipe
		}
	}

	//===================================
	private void validateRequestLine(String sRequestLine) throws IOException
	//===================================
	{
		String sWhy = CloudClient.checkRequestLine(sRequestLine);
		if (sWhy != null)
		{
			throwHackException(sWhy,sRequestLine);
		}
	}

	//===================================
	private void throwHackException(String sWhy, String sLine) throws IOException
	//===================================
	{
		m_server.logHack(m_bSSL,getLogName(),m_ip,sWhy+" "+sLine);
		throw new IOException(sWhy);
	}

	//===================================
	/**
	* Reads all header lines but doesn't return blank line.
	*/
	private Vector readHeader() throws IOException
	//===================================
	{
		Vector vRslt = new Vector();
		String sValue = null;
		int hdrCnt = 0;
		while ((sValue = doReadLine()) != null)
		{
			if (sValue.equals("")) break;
			if (hdrCnt < 10000) // Guard against endless headers
			{
				vRslt.addElement(sValue);
			}
			else
			{
				throwHackException("NumHeadLines","");
			}
			hdrCnt++;
		}
		return vRslt;
	}

	//===================================
	// A line ended by LF, CR or CR LF, one char per byte
	private String doReadLine() throws IOException
	//===================================
	{
		StringBuffer sb = new StringBuffer();
		while (true)
		{
			int c = m_in.read();
			if (c < 0)
			{
				throw new EOFException();
			}
			m_nInput++;
			if (c == 10)
			{
				return sb.toString();
			}
			if (c == 13)
			{
				// Eat the LF that follows a CR
				m_in.mark(1);
				if (m_in.read() == 10)
				{
					m_nInput++;
				}
				else
				{
					m_in.reset();
				}
				return sb.toString();
			}
			if (sb.length() >= MAX_LINE)
			{
				throwHackException("MaxBuf(limit="+MAX_LINE+")",sb.substring(0,200));
			}
			sb.append((char) c);
		}
	}

	//===================================
	private byte [] getOptionalBody() throws IOException
	//===================================
	{
		String sCL = getHeaderValue("Content-length");
		if (sCL == null)
		{
			return null; // Optional body is not present
		}
		int iMax = Integer.parseInt(sCL);
		if (iMax > 20*1024*1024)
		{
			throwHackException("ContentLengthTooLarge",sCL);
		}
		byte [] byBody = new byte[Math.max(0,iMax)];
		int iOffset = 0;
		while (iOffset < byBody.length)
		{
			int iBlk = m_in.read(byBody,iOffset,byBody.length-iOffset);
			if (iBlk < 0)
			{
				throw new EOFException();
			}
			iOffset += iBlk;
		}
		m_nInput += iOffset;
		// Test if contents compress
		if (CloudClient.isCprs(byBody))
		{
			byBody = CloudClient.decompressCprs(byBody);
		}
		return byBody;
	}
}
