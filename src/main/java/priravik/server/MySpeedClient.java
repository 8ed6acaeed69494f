/*
 * Serves one accepted socket on a pool thread. The constructor hands the client to Boot's thread
 * pool; run opens buffered streams with a 30 s read timeout, and processRequests reads requests in
 * a keep-alive loop. Each request is read by doReadLine, readHeader and getOptionalBody, then
 * startSession ties it to a uid cookie, session and user, and doRequest applies the ACL and routes
 * the path to a handler that answers through sendHeader and write. Admin handlers change a copy of
 * a settings store taken with a true argument, save it, then build the page from the live store. A
 * websocket upgrade ends the loop and leaves the socket open for a WebSocketProcessor.
 */
package priravik.server;

import com.pelvetro.crypt.SHA;
import com.pelvetro.util.Base64VW;
import com.pelvetro.util.ED;
import com.pelvetro.util.MyVector;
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
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeSet;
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
	/**
	 * doReadLine throws through throwHackException once a line reaches this many chars (131072)
	 * without an end, which also ends the connection.
	 */
	private static final int MAX_LINE = 128*1024; // Longest request or header line

	// User authorisation bits offered on the users page
	private static final int AUTH_FLAGS[] = {User.AUTH_LOGIN,User.AUTH_GENERAL,
		User.AUTH_MAINMENU,User.AUTH_ADMIN_ALL,User.AUTH_DATABASE,
		User.AUTH_DATABASEIPS,User.AUTH_TESTING,User.AUTH_RA,User.AUTH_ACCESSCT,
		User.AUTH_SATELLITE,User.AUTH_MIRROR,User.AUTH_ADMIN_MODIFYUSER,
		User.AUTH_ADMIN_MODIFYACT,User.AUTH_ADMIN_MODIFYREMOTES,
		User.AUTH_ADMIN_MODIFYGENERAL,User.AUTH_ADMIN_MODIFYALERTS,
		User.AUTH_ADMIN_PUBLISH};
	/**
	 * Parallel to AUTH_FLAGS: entry i labels AUTH_FLAGS[i] in getAuthBoxes, so both arrays must
	 * keep the same length and order.
	 */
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
	/**
	 * Reset for each request; doReadLine counts every byte of the request line and headers, and
	 * getOptionalBody adds the raw body length. Passed to logHit.
	 */
	private int m_nInput; 			// Number of bytes of the request
	/**
	 * Reset for each request and counted by write for every header and body byte, then passed to
	 * logHit.
	 */
	private int m_nOutput; 		// Number of bytes returned to client
	/**
	 * Textual peer address; it is also the key for new sessions, ACL lookups, ticket limits, cloud
	 * rip lookups and log lines.
	 */
	private String m_ip; 			// IP address of user

	/**
	 * The raw, undecoded query string; doPlugin and the monitor branch of doResults parse it again
	 * themselves, and doReport puts it back into the login return path.
	 */
	private String m_getArgs; 	// Arguments following ? for GET request
	/**
	 * Header lines of the current request without the closing blank line; read through
	 * getHeaderValue.
	 */
	private Vector m_header; 		// All header information

	/**
	 * Set when a new session is created or a logon gives a new uid; sendHeader then adds
	 * Set-Cookie to every response but a 404.
	 */
	private boolean m_bSetSessionCookie; // Set the session cookie
	/**
	 * Copied from the session after startSession and again after a logon; it is the value written
	 * into the Set-Cookie header.
	 */
	private long m_lUID; 			// Session cookie ID
	private ServerSession m_session; // Session of this request
	/**
	 * Set by findUser, which falls back to the public user whenever a Users store exists, so it is
	 * null only when Boot has no Users store.
	 */
	private User m_user; 			// User of this request (null if no users)
	/**
	 * Set by doRequest from the ACL before routing; doAdmin refuses every admin page when it is
	 * PERMISSION_REPORTING.
	 */
	private int m_nPermission; 	// ACL permission of this request
	/**
	 * Makes removeClient run at most once: it is tested and cleared under the instance lock in
	 * closeSocketAndRemoveClient.
	 */
	private boolean m_bClientAdded; // Counted by server.addClient
	/**
	 * Set by doWebSocket after the 101 reply; it stops the keep-alive loop and makes run leave the
	 * socket open.
	 */
	private boolean m_bWebSocket; 	// Socket handed to a WebSocketProcessor

	//===================================
	public MySpeedClient(PriraVik server, Socket socket)
	//===================================
	{
		m_server = server;
		m_socket = socket;
		// An SSLSocket marks the connection as https; the flag goes to logHit, logHack and
		// plugins.
		m_bSSL = (socket instanceof SSLSocket);
		// Set send and receive buffers to 32K
		Boot.setSendBufferSize(m_socket,32*1024);
		Boot.setReceiveBufferSize(m_socket,32*1024);
		// Read before the pool call so that the rejection log line can name the address.
		m_ip = m_socket.getInetAddress().getHostAddress();
		// Send this client to the thread pool for execution
		try 
		{
			// The pool runs run() on one of its threads; the constructor returns at once.
			Boot.getThreadPool().execute(this);
		}
		catch (RejectedExecutionException e) {
			try {
				// A full pool rejects the task: the connection is closed with no reply and is
				// never counted as a client.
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

	/**
	 * Registers the client, opens the streams and serves requests until the connection ends; any
	 * exception ends only this connection.
	 */
	public void run()
	//===================================
	{
		try 
		{
			// Counted before anything else can fail, with the flag set right after, so the finally
			// block removes the client only if it was added.
			m_server.addClient(this);
			m_bClientAdded = true;
			m_in = new BufferedInputStream(m_socket.getInputStream()); 
			// A read that waits over 30 s throws SocketTimeoutException, which ends an idle
			// keep-alive connection without a log line.
			m_socket.setSoTimeout(30*1000); // 30 seconds
			m_out = new BufferedOutputStream(m_socket.getOutputStream()); 
			// Kept so that processRequests can rename the pool thread after the current request.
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
				// Other failures, such as the IOException from throwHackException or a bad
				// Content-length, are logged with code 2902.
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
		// May run more than once; only the first call after addClient removes the client, a later
		// call just closes the socket again.
		try {
			m_socket.close();
		}
		catch (Exception e) {
			// Ignore
		}
		// Check and clear are under the lock so that two concurrent calls call removeClient only
		// once.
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
		// A public user counts as not logged on, so the ANYLOGON check and sendNotAuthorised send
		// it to the login page.
		return (m_user == null || m_user.isPublic()) ? null : m_user.getUsername();
	}

	//===================================
	private void processRequests() throws IOException
	//===================================
	{
		// Requests after the first on the same connection are passed to logHit with !bFirstPass
		// true.
		boolean bFirstPass = true; // First pass flag
		boolean bKeepAlive = true;
		do 
		{
			// Cleared at the start of each pass so that only a Keep-Alive request header keeps the
			// connection for another request.
			bKeepAlive = false; 
			// Start time for the duration passed to logHit.
			long beginTiming = System.currentTimeMillis();
			m_nInput = 0;
			m_nOutput = 0;
			// Blocks for the next request line; a closed stream throws EOFException and a silent
			// peer SocketTimeoutException, both ending the connection quietly in run.
			String mline = doReadLine();

			if (mline != null) 
			{
				// A request line that checkRequestLine rejects is logged as a hack and its
				// IOException ends the connection before any header is read.
				validateRequestLine(mline);

				m_header = readHeader(); // Read all header lines
				StringTokenizer st = new StringTokenizer(mline);
				// The method is upper-cased so 'get' and 'GET' route alike; the second token is
				// the path with its query, and any later token such as the HTTP version is
				// ignored.
				String type= (st.hasMoreTokens()) ? st.nextToken().toUpperCase() : 
					null;
				String line = (st.hasMoreTokens()) ? st.nextToken() : null;
					
				// A request line with fewer than two tokens leaves the loop with no reply, closing
				// the connection.
				if ((type == null) || (line == null)) 
				{
					break; // Malformed request line
				}
				// Assign thread name of client
				m_thread.setName("MySpeedClient("+m_ip+" "+type+" "+line+")"); 
				// An optional extra hit log line, written with size 0 before the request is
				// served.
				if (INI.isLogPreProcessRequests())
				{
					m_server.logHit(m_bSSL,getLogName(),m_ip,mline,0);
				}

				m_getArgs = ""; 		// Arguments to GET
				// n > 0 rather than >= 0, so a '?' at index 0 stays in the path. Example: '/a?x=1'
				// gives path '/a' and arguments 'x=1'.
				int n = line.indexOf('?');
				if (n > 0) 
				{
					m_getArgs = line.substring(n+1);
					line = line.substring(0,n);
				}
				// The query arguments are URL-decoded and their angle brackets escaped by getArgs.
				KeyValueLine kvl = getArgs(m_getArgs); 

				// Read before routing so that the stream sits at the next request for keep-alive,
				// even when the handler ignores the body.
				byte[] abBody = getOptionalBody(); // Body part if any
				// Turned into text with the platform default charset.
				String sBody = (abBody == null) ? null : new String(abBody); 

				// Strip script characters from the body of all except POST requests
				if (!type.equals("POST") && sBody != null)
				{
					sBody = CloudClient.removeJavaScript(sBody);
				}
				// Form fields of a POST join the arguments
				if (type.equals("POST") && sBody != null && isFormBody())
				{
					// A form body is parsed as the query is, decoded and escaped, and each of its
					// fields is set into kvl after the query fields.
					KeyValueLine kvb = getArgs(sBody);
					for (Enumeration e = kvb.keys(); e.hasMoreElements();)
					{
						String sKey = (String) e.nextElement();
						kvl.set(sKey,kvb.get(sKey));
					}
				}

				// Keep-alive only on an explicit 'Connection: Keep-Alive' header, in any case; a
				// request without it gets one response and the connection closes.
				bKeepAlive = "Keep-Alive".equalsIgnoreCase(getHeaderValue(
					"Connection")); 

				// Collects the response headers; handlers add to it and sendHeader writes it after
				// the status line.
				Vector vResponseHeader = new Vector(); 
				CloudClient.addHeaderValue(vResponseHeader, "Server", Boot.appSupplier()+" "+
					Boot.appNameVer()); 
				CloudClient.addHeaderValue(vResponseHeader, "Date", CloudClient.toGMT(new Date()));

				// Runs before the method check, so every request, a forbidden one too, gets a
				// session and possibly a uid cookie.
				startSession();

				if ((!type.equals("GET")) && (!type.equals("POST")))
				{
					// Anything but GET and POST is forbidden and ends the connection
					sendForbidden(vResponseHeader);
					bKeepAlive = false;
				}
				else
				{
					// The reply announces Keep-Alive only when the client asked for it.
					if (bKeepAlive) 
					{
						CloudClient.addHeaderValue(vResponseHeader, "Connection", "Keep-Alive"); 
					}
					// The response code doRequest returns is not used here.
					doRequest(type,line,kvl,sBody,vResponseHeader);
				}
				flushOutput(); // Force output stream to send all data
				// Counted for every request that was read, whatever its response.
				m_server.hitPage();

				// The POST body is passed for logging; other methods log none.
				m_server.logHit(m_bSSL,getLogName(),m_ip,getHeaderValue("Referer"),
					mline,m_nInput,m_nOutput,!bFirstPass,
					System.currentTimeMillis()-beginTiming,
					type.equals("POST") ? sBody : null);
			}
			bFirstPass = false; 	// After first, we are at second and beyond
			// The thread name shows the connection waiting for its next request until the loop
			// ends.
			m_thread.setName("MySpeedClient("+m_ip+" [Keep-alive wait])"); 
		} while (bKeepAlive && !m_bWebSocket);
	}

	//===================================
	// Routes one request; returns the response code sent
	private int doRequest(String type,String line,KeyValueLine kvl,
		String sBody,Vector vHdr) throws IOException
	//===================================
	{
		// The web root prefix; every route below except '/' and plain files lies under it.
		String webdir = CloudClient.webDir();

		// Access control by address and URL
		ACL acl = Boot.getACL(false);
		// With no ACL store every address and URL is allowed.
		m_nPermission = (acl == null) ? ACLItem.PERMISSION_ALLOW : acl.getPermission(m_ip,line);
		if (m_nPermission == ACLItem.PERMISSION_DENY)
		{
			// DENY stops the request here, before the websocket upgrade and every route.
			return sendForbidden(vHdr);
		}
		// ANYLOGON admits only logged-on users; the login page itself stays reachable, or the
		// redirect would send the browser back to a page that redirects again.
		if ((m_nPermission == ACLItem.PERMISSION_ANYLOGON) &&
			(getLoginName() == null) && !line.equals(webdir+"/login"))
		{
			// The redirect carries the requested path, so that doLogin can return there after the
			// logon.
			return sendLogin(vHdr,line);
		}

		// Checked before the paths: an 'Upgrade: websocket' header on any allowed path starts the
		// websocket, whatever the URL.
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
			// Both '/admin' and anything under '/admin/' go to doAdmin, which checks the
			// permission of each page.
			return doAdmin(vHdr,type,line,kvl);
		}
		else if (line.equals(webdir+"/PriraVik/ticket"))
		{
			// The plain form hands out test tickets limited per computer by the client
			// configuration.
			return doTicket(vHdr,kvl,false);
		}
		else if (line.equals(webdir+"/PriraVik/ticket/ra"))
		{
			// The /ra form hands out remote agent tickets without the per-computer limits.
			return doTicket(vHdr,kvl,true);
		}
		else if (line.startsWith(webdir+"/rta/") || line.equals(webdir+"/PriraVik/mss") ||
			line.equals(webdir+"/PriraVik/rtapass"))
		{
			// The remote agent requests, the server options and the RTA password lookup share one
			// handler that tells them apart by path.
			return doAgentProtocol(vHdr,line,kvl);
		}
		else if (line.equals(webdir+"/PriraVik/report") || line.equals(webdir+"/PriraVik/reportintermediate") ||
			line.equals(webdir+"/monitor/gotresponse") || line.equals(webdir+"/db/report"))
		{
			// Result uploads and the stored result view share doResults, which tells them apart by
			// path.
			return doResults(vHdr,type,line,kvl,sBody);
		}
		else if (line.equals(webdir+"/satellite/checkin") || line.equals(webdir+"/satellite/plugin"))
		{
			return doSatellite(vHdr,line,kvl,sBody);
		}
		else if (line.equals(webdir+"/cloud/calling") || line.equals(webdir+"/cloud/echoip"))
		{
			return doCloud(vHdr,line,kvl);
		}
		else if (line.startsWith(webdir+"/plugin/"))
		{
			return doPlugin(vHdr,line,kvl,sBody);
		}
		// Anything unmatched is served as a file, so an unknown path ends in doFile and, when no
		// file matches, a 404.
		return doFile(vHdr,line);
	}

	//===================================
	// Finds or creates the session of the uid cookie and the user of the request
	private void startSession()
	//===================================
	{
		// Reset for each request: only a new session here or a logon sets it again.
		m_bSetSessionCookie = false;
		long lUID = 0;
		boolean bHaveUID = false;
		try {
			// A missing or non-numeric uid cookie makes parseLong throw and leaves bHaveUID false.
			lUID = Long.parseLong(CloudClient.getCookie(getHeaderValue("Cookie"),"uid"));
			bHaveUID = true;
		}
		catch (Exception e) {
			// No usable uid cookie
		}
		m_session = bHaveUID ? m_server.getSession(lUID) : null;
		if (m_session == null)
		{
			// A uid the server no longer knows is recreated under the same id, so the browser
			// keeps its cookie and no Set-Cookie is sent.
			if (bHaveUID)
			{
				m_session = m_server.addSession(lUID,m_ip);
			}
			else
			{
				// No usable cookie: a fresh session, whose uid is sent back in Set-Cookie.
				m_session = m_server.createSession(m_ip);
				m_bSetSessionCookie = true;
			}
		}
		m_lUID = m_session.lUID;
		m_server.updateActivity(m_session);
		// The user is looked up again on every request, since the session's username can change
		// between requests.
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
		// A logged-on name that no longer exists gives null and falls through to the ACL user for
		// the address.
		User u = (m_session.username == null) ? null : users.getUser(m_session.username);
		if (u == null)
		{
			ACL acl = Boot.getACL(false);
			// The ACL can name a user for the client address; null when it names none.
			u = (acl == null) ? null : acl.getUser(m_ip);
		}
		// Never null while a Users store exists, so the null checks on m_user elsewhere matter
		// only when Boot has no Users store.
		return (u == null) ? users.getPublicUser() : u;
	}

	//===================================
	private String getLogName()
	//===================================
	{
		// '-' stands for anyone not logged on in the hit and hack logs.
		String sName = getLoginName();
		return (sName == null) ? "-" : sName;
	}

	//===================================
	private int doRoot(Vector vHdr) throws IOException
	//===================================
	{
		// A configured redirect replaces the root page; otherwise '/' is served as index.html
		// through findFile.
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
		// The publish folder is searched first, so a published page hides a www file of the same
		// path.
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
		// Compared in whole seconds because HTTP dates carry none: a file modified at 10.900 s
		// against an If-Modified-Since of 10 s gives 10 <= 10 and a 304.
		if (lModified/1000 <= CloudClient.getIfModifiedTime(m_header)/1000)
		{
			// Length -1 and a null type: the 304 has no Content-Length, no Content-Type and no
			// body.
			return sendHeader(304,vHdr,-1,null);
		}
		FileInputStream fin = new FileInputStream(f);
		try 
		{
			// The file length is narrowed to int for the Content-Length header; the file is then
			// copied in 64 KB blocks.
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
		// Example: '/docs/' gives dir/docs/index.html, '/about' with no such file gives
		// dir/about.html, and '/a.css' stays as it is.
		File f = new File(dir,line);
		if (line.endsWith("/") || f.isDirectory())
		{
			f = new File(f,"index.html");
		}
		else if (!f.exists() && f.getName().indexOf('.') < 0)
		{
			f = new File(f.getParentFile(),f.getName()+".html");
		}
		// Null for anything that is not a plain file, such as a missing page.
		return f.isFile() ? f : null;
	}

	//===================================
	private int doLogin(Vector vHdr,String type,KeyValueLine kvl) throws IOException
	//===================================
	{
		// The page to return to after the logon; anything isLocalPage rejects is dropped, so the
		// redirect stays on this server.
		String sPage = kvl.get("page","");
		if (!isLocalPage(sPage))
		{
			sPage = "";
		}
		String sMessage = "";
		// A GET only shows the form; a POST tries the logon.
		if (type.equals("POST"))
		{
			Users users = Boot.getUsers(false);
			// An unknown user name gives u null, which ends in the failure branch below.
			User u = (users == null) ? null : users.getUser(kvl.get("username",""));
			// A locked-out account is refused before its password is tested, and no further
			// failure is counted for it.
			if ((u != null) && u.isLockedOut())
			{
				sMessage = "This account is locked out. Please try later.";
			}
			else if ((u != null) && (u.getPasswordHash() != null) &&
				u.getPasswordHash().equals(SHA.compute(kvl.get("password",""))))
			{
				// logon gives the session a new uid, so m_lUID follows it and the cookie is sent
				// again.
				m_session = m_server.logon(m_session,null,u.getUsername(),m_ip,false);
				m_lUID = m_session.lUID;
				m_bSetSessionCookie = true; // logon gives a new uid
				m_user = u;
				// With no page requested, the user's own logon page is used, then the admin index
				// for any admin, else the root page.
				if (sPage.length() == 0)
				{
					sPage = (u.getLogonPage() != null) ? u.getLogonPage() : 
						(u.isAnyAdmin() ? CloudClient.webDir()+"/admin" : "/");
				}
				return sendRedirect(vHdr,sPage);
			}
			else
			{
				// Called with u null too when the name is unknown.
				m_server.addFailedLogon(u);
				sMessage = "Invalid user name or password.";
			}
		}
		// PAGE is either empty or a path that passed isLocalPage.
		return sendTemplate(vHdr,"login.html",new String[] {"PAGE","MESSAGE"},
			new String[] {sPage,sMessage},null);
	}

	//===================================
	private int doLogoff(Vector vHdr) throws IOException
	//===================================
	{
		// Ends the server's session for the uid, then clears the name on this request's session,
		// so findUser gives the ACL or the public user.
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
			// Every char must be a letter, a digit or one of / . _ - ? = & %, which rules out
			// quotes, spaces and angle brackets.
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
		// The path goes in URL-encoded as the page argument; doLogin decodes it through getArgs
		// and checks it with isLocalPage.
		return sendRedirect(vHdr,CloudClient.webDir()+"/login?page="+
			URLEncoder.encode(line,StandardCharsets.UTF_8));
	}

	//===================================
	private int doAdmin(Vector vHdr,String type,String line,KeyValueLine kvl) 
	throws IOException
	//===================================
	{
		String admin = CloudClient.webDir()+"/admin";
		// Both '/admin' and '/admin/' are the index page.
		boolean bIndex = line.equals(admin) || line.equals(admin+"/");
		// The permission a page needs, besides AUTH_ADMIN_ALL
		int nAuth = User.AUTH_ADMIN_MODIFYGENERAL;
		// Pages not named below need AUTH_ADMIN_MODIFYGENERAL. Example: '/admin/sql' needs
		// AUTH_ADMIN_ALL or AUTH_ADMIN_MODIFYGENERAL.
		if (line.equals(admin+"/users"))
		{
			nAuth = User.AUTH_ADMIN_MODIFYUSER;
		}
		else if (line.equals(admin+"/alerts") || line.equals(admin+"/alerttemplates"))
		{
			nAuth = User.AUTH_ADMIN_MODIFYALERTS;
		}
		else if (line.equals(admin+"/publications"))
		{
			nAuth = User.AUTH_ADMIN_PUBLISH;
		}
		else if (line.equals(admin+"/agents"))
		{
			nAuth = User.AUTH_ADMIN_MODIFYREMOTES;
		}
		else if (line.equals(admin+"/acts"))
		{
			nAuth = User.AUTH_ADMIN_MODIFYACT;
		}
		// The index is open to any admin; another page needs AUTH_ADMIN_ALL or its own bit, since
		// isAuthorised accepts any one bit of the mask.
		boolean bAllowed = bIndex ? ((m_user != null) && m_user.isAnyAdmin()) :
			isAuthorised(User.AUTH_ADMIN_ALL|nAuth);
		// A REPORTING ACL entry blocks every admin page, even for an admin.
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
		else if (line.equals(admin+"/agents"))
		{
			return doAgents(vHdr,type,kvl);
		}
		else if (line.equals(admin+"/publications"))
		{
			return doPublications(vHdr,type,kvl);
		}
		else if (line.equals(admin+"/alerts"))
		{
			return doAlerts(vHdr,type,kvl);
		}
		else if (line.equals(admin+"/alerttemplates"))
		{
			return doAlertTemplates(vHdr,type,kvl);
		}
		else if (line.equals(admin+"/sql"))
		{
			return doSQL(vHdr,type,kvl);
		}
		else if (line.equals(admin+"/satellites"))
		{
			return doSatellites(vHdr,type,kvl);
		}
		else if (line.equals(admin+"/acts"))
		{
			return doACTs(vHdr,type,kvl);
		}
		else if (line.equals(admin+"/testspecs"))
		{
			return doTestSpecs(vHdr,type,kvl);
		}
		else if (line.equals(admin+"/appletconfigs"))
		{
			return doAppletConfigs(vHdr,type,kvl);
		}
		else if (line.equals(admin+"/https"))
		{
			return doHttps(vHdr,type,kvl);
		}
		else if (line.equals(admin+"/plugins"))
		{
			return doPlugins(vHdr,type,kvl);
		}
		else if (line.equals(admin+"/database"))
		{
			return doDatabase(vHdr,type,kvl);
		}
		else if (line.equals(admin+"/cloud"))
		{
			return doCloudLocations(vHdr,type,kvl);
		}
		// A path under /admin that names no page gives 404, after the permission check.
		return sendNotFound(vHdr);
	}

	//===================================
	// True if the user of the request holds one of the authorisation bits
	private boolean isAuthorised(int nAuth)
	//===================================
	{
		return (m_user != null) && m_user.isAuthorised(nAuth);
	}

	//===================================
	// Pieces of the admin pages (HTML): rows, forms, links and option lists.
	// A value shown in them is escaped with fv.
	//===================================

	//===================================
	// One table row of cells
	private static String getRow(String[] asCells)
	//===================================
	{
		// Cells are HTML as given: callers escape values with fv before passing them.
		StringBuffer sb = new StringBuffer("<tr>");
		for (int i=0; i<asCells.length; i++)
		{
			sb.append("<td>"+asCells[i]+"</td>");
		}
		return sb.append("</tr>\r\n").toString();
	}

	//===================================
	// The start of a form posting action=sAction and the hidden fields (name, value, ...)
	// to an admin page
	private static String getFormStart(String sPage,String sAction,String[] asHidden)
	//===================================
	{
		// sAction and the hidden field names are written unescaped, so callers pass fixed names;
		// only the hidden values go through fv.
		StringBuffer sb = new StringBuffer("<form method=\"post\" action=\""+CloudClient.webDir()+
			"/admin/"+sPage+"\"><input type=\"hidden\" name=\"action\" value=\""+sAction+"\">");
		// Entries are read in pairs; an odd last entry is ignored. Example: {"id","7"} gives one
		// hidden field id=7.
		for (int i=0; i+1<asHidden.length; i+=2)
		{
			sb.append("<input type=\"hidden\" name=\""+asHidden[i]+"\" value=\""+fv(asHidden[i+1])+"\">");
		}
		return sb.toString();
	}

	//===================================
	// A form of one button
	private static String getButton(String sPage,String sAction,String sLabel,String[] asHidden)
	//===================================
	{
		return getFormStart(sPage,sAction,asHidden)+"<input type=\"submit\" value=\""+sLabel+"\"></form>";
	}

	//===================================
	// A settings form: the rows of getFieldRow in a table, then its button
	private static String getForm(String sPage,String sAction,String[] asHidden,String sRows,String sLabel)
	//===================================
	{
		return getFormStart(sPage,sAction,asHidden)+"\r\n<table>\r\n"+sRows+
			"</table>\r\n<p><input type=\"submit\" value=\""+sLabel+"\"></p></form>\r\n";
	}

	//===================================
	// A link to an admin page with the arguments (name, value, ...)
	private static String getLink(String sPage,String[] asArgs,String sText)
	//===================================
	{
		StringBuffer sb = new StringBuffer("<a href=\""+CloudClient.webDir()+"/admin/"+sPage);
		for (int i=0; i+1<asArgs.length; i+=2)
		{
			// The first pair starts the query with '?', later ones are joined with '&amp;' as HTML
			// needs; values are URL-encoded, names are not. Example: {"kind","snmp","name","a b"}
			// gives ?kind=snmp&amp;name=a+b.
			sb.append(((i == 0) ? "?" : "&amp;")+asArgs[i]+"="+URLEncoder.encode(asArgs[i+1],StandardCharsets.UTF_8));
		}
		return sb.append("\">"+fv(sText)+"</a>").toString();
	}

	//===================================
	// A row of a settings form. sType "text", "area", "check" or "select"; sValue is HTML:
	// the escaped value (a $NAME$ marker for a template), " checked" or "", or the options
	private static String getFieldRow(String sLabel,String sName,String sType,String sValue)
	//===================================
	{
		// Only the label is escaped here; sName and sValue go into the markup as they are.
		String sInput;
		if (sType.equals("check"))
		{
			// A checkbox posts 'yes' only when ticked, which the handlers test with "yes".equals.
			sInput = "<input type=\"checkbox\" name=\""+sName+"\" value=\"yes\""+sValue+">";
		}
		else if (sType.equals("select"))
		{
			sInput = "<select name=\""+sName+"\">"+sValue+"</select>";
		}
		else if (sType.equals("area"))
		{
			sInput = "<textarea name=\""+sName+"\" rows=\"4\" cols=\"60\">"+sValue+"</textarea>";
		}
		else
		{
			// Any other type, 'text' included, becomes a one-line input.
			sInput = "<input name=\""+sName+"\" size=\"40\" value=\""+sValue+"\">";
		}
		return getRow(new String[] {fv(sLabel),sInput});
	}

	//===================================
	// One option of a select list
	private static String getOption(String sValue,String sName,boolean bSelected)
	//===================================
	{
		return "<option value=\""+fv(sValue)+"\""+(bSelected ? " selected" : "")+">"+fv(sName)+"</option>";
	}

	//===================================
	// Options of a select list (values, names), the one whose value is sSelected selected
	private static String getOptions(String[] asValues,String[] asNames,String sSelected)
	//===================================
	{
		StringBuffer sb = new StringBuffer();
		for (int i=0; asValues != null && i<asValues.length; i++)
		{
			// asNames must be at least as long as asValues; a null sSelected selects nothing,
			// since equals(null) is false.
			sb.append(getOption(asValues[i],asNames[i],asValues[i].equals(sSelected)));
		}
		return sb.toString();
	}

	//===================================
	private static String fv(String s)
	//===================================
	{
		// Null gives an empty string, so callers can pass unset values directly.
		return (s == null) ? "" : HTML.xsssafe(s,"fv");
	}

	//===================================
	private static String checked(boolean b)
	//===================================
	{
		return b ? " checked" : "";
	}

	//===================================
	// A text field: null when empty
	private static String getText(KeyValueLine kvl,String sKey)
	//===================================
	{
		// A missing field counts as empty. Example: '  ' gives null and ' a ' gives 'a'.
		String s = kvl.get(sKey,"").trim();
		return (s.length() == 0) ? null : s;
	}

	//===================================
	// Saves the edited copy of a settings store, waiting for it up to 10 s; true once saved
	private static boolean save(ISharedConfig edit)
	//===================================
	{
		// True only when the save ended and succeeded within 10 s; a slower save gives status 0
		// here and false, though it may still finish in the background.
		return edit.save(null,null,null,10000L).status == 1;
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
			// setConfig applies and stores the posted settings, the http port included.
			m_server.setConfig(kvl);
			// Over https, or when the http port still equals the port this request came in on, a
			// redirect reloads the page; after a port change over http the page is sent on this
			// connection, naming the new port.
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
		// Template markers and values of the current settings; one extra slot at the end holds
		// MESSAGE.
		Hashtable h = m_server.getConfigSubstitutions();
		String[] asFind = new String[h.size()+1];
		String[] asReplace = new String[h.size()+1];
		int i = 0;
		// i ends at h.size(), the spare last slot.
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
			// 'which' chooses the key slot: '2' and '3' the second and third licence, anything
			// else the first.
			String sWhich = kvl.get("which","1");
			String sError;
			if (sWhich.equals("2"))
			{
				sError = Boot.activateLicense2(sKey);
			}
			else if (sWhich.equals("3"))
			{
				sError = Boot.activateLicense3(sKey);
				// Only an accepted third key is also passed to checkNewCloudKey.
				if (sError == null)
				{
					Boot.checkNewCloudKey(sKey);
				}
			}
			else
			{
				sError = Boot.activateLicense1(sKey);
			}
			// Each activate call returns null when the key is accepted, else the error text shown.
			sMessage = (sError == null) ? "The license key has been accepted." : sError;
		}
		String sStatus;
		// A trial shows its remaining days or its expiry; a licensed server shows the first key's
		// status.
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
		// Example: 30 gives 'Expires in 30 days', 1000000 'Perpetual license' and -1 'LICENSE
		// EXPIRED'.
		return "Expires in "+nDays+" days";
	}

	//===================================
	private int doUsers(Vector vHdr,String type,KeyValueLine kvl) throws IOException
	//===================================
	{
		String sMessage = "";
		// A name with any char outside isValidUsername's set becomes '', so neither the edit nor
		// the page uses it.
		String sName = kvl.get("username","").trim();
		if (!isValidUsername(sName))
		{
			sName = "";
		}
		if (type.equals("POST"))
		{
			// Changes go to a copy of the Users store; the page is then built from the live store,
			// which the save reloads.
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
					// The master admin, the public user (findUser's fallback) and the satellite
					// user (checked by doSatellite) cannot be deleted.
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
				// A new user needs a password; an existing user keeps its hash when the field is
				// empty.
				sMessage = "Please enter a password for the new user.";
			}
			else
			{
				if (u == null)
				{
					// Only the SHA hash is stored, the same hash doLogin compares against.
					u = edit.addUser(sName,SHA.compute(sPass));
				}
				else if (sPass.length() > 0)
				{
					u.setPasswordHash(SHA.compute(sPass));
				}
				// The master admin keeps every permission
				for (int i=0; !u.isMasterAdmin() && i<AUTH_FLAGS.length; i++)
				{
					// Each box is named 'auth' plus the bit in hex, as getAuthBoxes writes it; an
					// unticked box is not posted and clears the bit. Example: bit 0x10 is read
					// from field 'auth10'.
					u.setAuthorised(AUTH_FLAGS[i],"yes".equals(kvl.get("auth"+
						Integer.toHexString(AUTH_FLAGS[i]))));
				}
				// A missing or non-numeric number gives 0.
				u.setMaxLoginAttempts(Util.parseInt(kvl.get("maxfails"),0));
				u.setLockoutTime(Util.parseInt(kvl.get("locktime"),0));
				u.setLogonPage(getText(kvl,"logonpage"));
				edit.updateUser(sName,u);
				bSave = true;
				sMessage = "The user "+sName+" has been saved.";
			}
			// Saved only when something changed; a failed save replaces the success message.
			if (bSave && !save(edit))
			{
				sMessage = "The users could not be saved.";
			}
		}
		// The live store, reloaded after the save, so the page shows what was stored.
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
		// Letters, digits and . _ @ - only; an empty name fails the length check at the end.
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
	private static String getUserRows(Users users)
	//===================================
	{
		StringBuffer sb = new StringBuffer();
		User[] au = users.getUsers();
		for (int i=0; au != null && i<au.length; i++)
		{
			String sName = au[i].getUsername();
			// The mask is shown in hex, the same form the auth field names use.
			sb.append(getRow(new String[] {getLink("users",new String[] {"username",sName},sName),
				Integer.toHexString(au[i].getAuthMask()),au[i].isAnyAdmin() ? "yes" : "no",
				au[i].isLockedOut() ? "yes" : "no"}));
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
			// The names match the fields doUsers reads; with u null every box is unticked, as for
			// a new user.
			sb.append("<label><input type=\"checkbox\" name=\"auth"+
				Integer.toHexString(AUTH_FLAGS[i])+"\" value=\"yes\""+
				checked(u != null && u.isAuthorised(AUTH_FLAGS[i]))+"> "+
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
			// One ACL entry per line; when any line is wrong the posted text is shown again, so
			// nothing typed is lost.
			sList = kvl.get("acl","");
			Vector v = new Vector();
			StringBuffer sbBad = new StringBuffer();
			StringTokenizer st = new StringTokenizer(sList,"\r\n");
			// StringTokenizer skips blank lines, so they are not counted and a reported number
			// counts only lines holding text. Example: 'a', blank, 'bad' reports 2.
			for (int nLine=1; st.hasMoreTokens(); nLine++)
			{
				String s = st.nextToken().trim();
				// A line of spaces only is ignored; any other line fromWebString rejects is
				// reported.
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
			// One bad line saves nothing: the list is replaced as a whole or not at all.
			if (sbBad.length() > 0)
			{
				sMessage = "Not saved: these lines are not valid: "+sbBad;
			}
			else
			{
				ACL edit = Boot.getACL(true);
				edit.setACL(v);
				sMessage = save(edit) ? 
					"The access control list has been saved." : 
					"The access control list could not be saved.";
				// Cleared so that the page shows the list as stored rather than as typed.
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
	// Alert definitions (alerts.db): list, add, delete
	private int doAlerts(Vector vHdr,String type,KeyValueLine kvl) throws IOException
	//===================================
	{
		String sMessage = "";
		if (type.equals("POST"))
		{
			Alerts edit = Boot.getAlerts(true);
			Alert a = null;
			if ("delete".equals(kvl.get("action")))
			{
				// The store is saved after the delete whatever the id.
				edit.deleteAlert(kvl.get("id",""));
			}
			else
			{
				// One line of alerts.db as Alert.toString writes it; an empty
				// field is left out so that its default applies
				String sName = kvl.get("name","").trim();
				// A new id each time, so every POST adds an alert rather than editing one; name
				// and value go through Util.enc, the other fields through getAlertPiece.
				a = (sName.length() == 0) ? null : Alert.fromString("id="+Util.makeNewId()+
					",name="+Util.enc(sName)+",value="+Util.enc(kvl.get("value","").trim())+
					getAlertPiece(kvl,"type",false)+getAlertPiece(kvl,"field",false)+
					getAlertPiece(kvl,"op",false)+getAlertPiece(kvl,"email",true)+
					getAlertPiece(kvl,"emailtemplate",false)+getAlertPiece(kvl,"snmp",true)+
					getAlertPiece(kvl,"snmptemplate",false)+getAlertPiece(kvl,"enterprise",false)+
					getAlertPiece(kvl,"generic",false)+getAlertPiece(kvl,"specific",false));
				// An empty name gives a null alert, which is not added.
				if (a == null)
				{
					sMessage = "Please enter a name for the alert.";
				}
				else
				{
					edit.addAlert(a);
				}
			}
			// No save after an error message, so a missing name changes nothing.
			if (sMessage.length() == 0)
			{
				sMessage = save(edit) ? "The alerts have been saved." : "The alerts could not be saved.";
			}
		}
		String[] asEmail = Email.getTemplateNames();
		String[] asSnmp = SNMPTrap.getTemplateNames();
		// 'default' is preselected in both template lists.
		return sendTemplate(vHdr,"alerts.html",
			new String[] {"ALERTROWS","EMAILTEMPLATES","SNMPTEMPLATES","MESSAGE"},
			new String[] {getAlertRows(Boot.getAlerts(false)),getOptions(asEmail,asEmail,"default"),
				getOptions(asSnmp,asSnmp,"default"),sMessage},null);
	}

	//===================================
	// ",key=value" of an alerts.db line, or "" for an empty value. A comma
	// would end the value there: it becomes ';', as do the spaces of a list
	private static String getAlertPiece(KeyValueLine kvl,String sKey,boolean bList)
	//===================================
	{
		String s = U.replace(kvl.get(sKey,"").trim(),",",";");
		s = bList ? U.replace(s," ",";") : s;
		// Example: email 'a@x, b@y' gives ',email=a@x;;b@y', and an empty field gives ''.
		return (s.length() == 0) ? "" : ","+sKey+"="+s;
	}

	//===================================
	// Table rows of all alerts, each with a delete button
	private static String getAlertRows(Alerts alerts)
	//===================================
	{
		StringBuffer sb = new StringBuffer();
		Alert[] aa = alerts.getAlerts();
		for (int i=0; aa != null && i<aa.length; i++)
		{
			// The alert's own line is parsed back into fields for display.
			KeyValueLine kv = new KeyValueLine(aa[i].toString(),",");
			String sType = kv.get("type","");
			// The value is encoded in the line and decoded here; a null result is shown as empty.
			String sValue = Util.dec(kv.get("value",""));
			sb.append(getRow(new String[] {fv(aa[i].getName()),fv(sType),
				aa[i].isTimeoutAlert() ? "-" : fv(kv.get("field","")+" "+kv.get("op","")+" "+
					(sValue == null ? "" : sValue)),
				fv(kv.get("email","")+" ("+kv.get("emailtemplate","")+")"),
				fv(kv.get("snmp","")+" ("+kv.get("snmptemplate","")+") "+kv.get("enterprise","")+" "+
					kv.get("generic","")+"/"+kv.get("specific","")),
				getButton("alerts","delete","Delete",new String[] {"id",aa[i].getAlertId()})}));
		}
		return sb.toString();
	}

	//===================================
	// E-mail and SNMP templates (Email, SNMPTrap): list, show, save, delete
	private int doAlertTemplates(Vector vHdr,String type,KeyValueLine kvl) throws IOException
	//===================================
	{
		String sMessage = "";
		// Any kind but 'snmp' means e-mail templates.
		boolean bSnmp = "snmp".equals(kvl.get("kind"));
		String sName = kvl.get("name","").trim();
		String sText = "";
		// Only listed templates are read or deleted (a name never leads
		// outside the template directories)
		boolean bListed = Arrays.asList(bSnmp ? SNMPTrap.getTemplateNames() : 
			Email.getTemplateNames()).contains(sName);
		if (type.equals("POST") && "delete".equals(kvl.get("action")))
		{
			if (bListed && bSnmp)
			{
				SNMPTrap.deleteTemplate(sName);
			}
			else if (bListed)
			{
				Email.deleteTemplate(sName);
			}
			// Deleting a name that is not listed does nothing but report it.
			sMessage = bListed ? "The template "+sName+" has been deleted." : 
				"There is no template "+sName+".";
			sName = "";
		}
		else if (type.equals("POST") && sName.length() > 0)
		{
			// A save takes any non-empty name, listed or not; toTemplateName gives the name it was
			// stored under, which the page then shows.
			sText = kvl.get("text","");
			if (bSnmp)
			{
				SNMPTrap.modifyTemplate(sName,sText);
				sName = SNMPTrap.toTemplateName(sName);
			}
			else
			{
				Email.modifyTemplate(sName,sText);
				sName = Email.toTemplateName(sName);
			}
			sMessage = "The template "+sName+" has been saved.";
		}
		else if (bListed)
		{
			// A GET of a listed name loads its text into the editor.
			String s = bSnmp ? SNMPTrap.getTemplate(sName) : Email.getTemplate(sName);
			sText = (s == null) ? "" : s;
		}
		// EMAILSELECTED and SNMPSELECTED preselect the kind in the form.
		return sendTemplate(vHdr,"alerttemplates.html",
			new String[] {"EMAILLIST","SNMPLIST","EMAILSELECTED","SNMPSELECTED","NAME","TEXT","MESSAGE"},
			new String[] {getTemplateLinks("email",Email.getTemplateNames()),
				getTemplateLinks("snmp",SNMPTrap.getTemplateNames()),
				bSnmp ? "" : "selected",bSnmp ? "selected" : "",sName,sText,sMessage},null);
	}

	//===================================
	// List items linking to each template
	private static String getTemplateLinks(String sKind,String[] asNames)
	//===================================
	{
		StringBuffer sb = new StringBuffer();
		for (int i=0; asNames != null && i<asNames.length; i++)
		{
			sb.append("<li>"+getLink("alerttemplates",new String[] {"kind",sKind,"name",asNames[i]},
				asNames[i])+"</li>\r\n");
		}
		return sb.toString();
	}

	//===================================
	// Publications: create one with the web publish job of the live store
	// (which runs on its own thread and is followed with ?progress=yes), delete one
	private int doPublications(Vector vHdr,String type,KeyValueLine kvl) throws IOException
	//===================================
	{
		String sMessage = "";
		String sRefresh = "";
		Publications pubs = Boot.getPublications(false);
		if (type.equals("POST") && "create".equals(kvl.get("action")))
		{
			// False while another creation is still running; on success the browser is sent to the
			// progress view.
			if (pubs.createPublicationFromWeb(kvl,kvl.get("url"),"yes".equals(kvl.get("redirect")),
				"yes".equals(kvl.get("copy")),kvl.get("filesource"),
				"yes".equals(kvl.get("convert")),kvl.get("sappletconfig")))
			{
				return sendRedirect(vHdr,CloudClient.webDir()+"/admin/publications?progress=yes");
			}
			sMessage = "Another publication is being created. Please try again when it is complete.";
		}
		else if (type.equals("POST") && "delete".equals(kvl.get("action")))
		{
			String sId = kvl.get("pubid","");
			// Deletion works on a copy that is then saved; deletePublication tells whether the
			// page file went too.
			Publications edit = Boot.getPublications(true);
			if (edit.getPublication(sId) == null)
			{
				sMessage = "There is no publication "+sId+".";
			}
			else
			{
				boolean bPage = edit.deletePublication(sId);
				// A failed save wins over the page file outcome in the message.
				sMessage = !save(edit) ?
					"The publications could not be saved." : bPage ?
					"The publication has been deleted." :
					"The publication has been deleted, but its page file could not be deleted.";
			}
		}
		else if ("yes".equals(kvl.get("progress")))
		{
			// While creation runs the page refreshes itself every 2 s through the meta tag until
			// isCreateComplete.
			if (!pubs.isCreateComplete())
			{
				sMessage = "The publication is being created...";
				sRefresh = "<meta http-equiv=\"refresh\" content=\"2\">";
			}
			else if (pubs.getCreateError() != null)
			{
				sMessage = "The publication could not be created: "+pubs.getCreateError();
			}
			else
			{
				File f = pubs.getCreatePageFile();
				sMessage = "The publication "+pubs.getCreatePubId()+" has been created"+
					((f != null && f.isFile()) ? ", its page is "+f+"." : ", with no page file.");
			}
		}
		StringBuffer sbSpecs = new StringBuffer();
		// The test specifications are offered as options in the creation form.
		TestSpec[] ats = Boot.getTestSpecs(false).getTestSpecs(false,false);
		for (int i=0; ats != null && i<ats.length; i++)
		{
			sbSpecs.append(getOption(""+ats[i].getTestSpecId(),ats[i].getFriendlyName(),false));
		}
		return sendTemplate(vHdr,"publications.html",
			new String[] {"REFRESH","MESSAGE","PUBROWS","TESTSPECS"},
			new String[] {sRefresh,sMessage,getPublicationRows(pubs),sbSpecs.toString()},null);
	}

	//===================================
	// Table rows of all publications, each with its delete button
	private static String getPublicationRows(Publications pubs)
	//===================================
	{
		StringBuffer sb = new StringBuffer();
		Publication[] ap = pubs.getPublications();
		for (int i=0; i<ap.length; i++)
		{
			String sUrl = ap[i].getUrl();
			File f = ap[i].getPageFile();
			// A URL not starting with '/' gets one in the link, so a stored 'a.html' links to
			// '/a.html'.
			sb.append(getRow(new String[] {fv(ap[i].getName()),
				(ap[i].getType() == Publication.TYPE_RA) ? "Remote agent" : "Applet",
				(sUrl == null) ? "-" : "<a href=\""+fv((sUrl.startsWith("/") ? "" : "/")+sUrl)+"\">"+fv(sUrl)+"</a>",
				(f != null && f.isFile()) ? fv(f.toString()) : "-",
				getButton("publications","delete","Delete",new String[] {"pubid",ap[i].getPublicationId()})}));
		}
		return sb.toString();
	}

	//===================================
	// SQL export configurations: create, delete, run on the latest stored result
	private int doSQL(Vector vHdr,String type,KeyValueLine kvl) throws IOException
	//===================================
	{
		String sMessage = "";
		String sAction = kvl.get("action","");
		String sId = kvl.get("id","");
		// 'run' uses the live configurations; any other POST edits a copy and saves it.
		if (type.equals("POST") && sAction.equals("run"))
		{
			SQLConfig c = Boot.getSQLConfigs(false).getSQLConfig(sId);
			Database db = Boot.getDatabase();
			// Runs on the newest record of the master file, rebuilt into its plugin test.
			MasterFileRecord r = (db == null) ? null : db.getMasterFile().getLatestRecord();
			PluginTest t = (r == null) ? null : PluginTest.fromMasterFileRecord(r,db);
			if (c == null)
			{
				sMessage = "There is no such configuration.";
			}
			else if (t == null)
			{
				sMessage = "There is no stored result to export.";
			}
			else
			{
				// The outcome is not returned here, so the message points to the sql log.
				c.run(db,r,t,null);
				sMessage = c.getFriendlyName()+" has run on result "+r.lRecordId+
					": the sql log in the logs folder tells how it went.";
			}
		}
		else if (type.equals("POST"))
		{
			SQLConfigs edit = Boot.getSQLConfigs(true);
			if (sAction.equals("delete"))
			{
				if (!edit.deleteSQLConfig(sId))
				{
					sMessage = "There is no such configuration.";
				}
			}
			else
			{
				// Any other action creates a new configuration; a blank name reaches
				// createSQLConfig as null.
				SQLConfig c = edit.createSQLConfig(getText(kvl,"name"));
				c.setDescription(getText(kvl,"desc"));
				// A missing type means MySQL and a missing port 3306.
				c.setType(Util.parseInt(kvl.get("type"),SQLConfig.SQL_TYPE_MYSQL));
				c.setServer(kvl.get("server","").trim());
				c.setPort(Util.parseInt(kvl.get("port"),3306));
				c.setDatabaseName(kvl.get("dbname","").trim());
				c.setUsername(kvl.get("user","").trim());
				// The password is kept as typed, without trimming.
				c.setPassword(kvl.get("pass",""));
				c.setTrustedConnection("yes".equals(kvl.get("trusted")));
				c.setSSL("yes".equals(kvl.get("ssl")));
				c.setAutoRun("yes".equals(kvl.get("autorun")));
				c.setSatelliteUpdate("yes".equals(kvl.get("satupd")));
				c.setCommands(kvl.get("commands",""));
			}
			if (sMessage.length() == 0)
			{
				sMessage = save(edit) ? "The SQL configurations have been saved." : 
					"The SQL configurations could not be saved.";
			}
		}
		return sendTemplate(vHdr,"sql.html",new String[] {"SQLROWS","MESSAGE"},
			new String[] {getSQLRows(Boot.getSQLConfigs(false)),sMessage},null);
	}

	//===================================
	// Table rows of all SQL configurations, each with its run and delete buttons
	private static String getSQLRows(SQLConfigs configs)
	//===================================
	{
		StringBuffer sb = new StringBuffer();
		SQLConfig[] ac = configs.getSQLConfigs();
		for (int i=0; ac != null && i<ac.length; i++)
		{
			String[] asId = new String[] {"id",ac[i].getSQLConfigId()};
			// Any type but MSSQL is shown as MySQL.
			sb.append(getRow(new String[] {fv(ac[i].getFriendlyName()),
				(ac[i].getType() == SQLConfig.SQL_TYPE_MSSQL) ? "MS SQL Server" : "MySQL",
				fv(ac[i].getServer()+":"+ac[i].getPort()+"/"+ac[i].getDatabaseName()),
				fv(ac[i].isTrustedConnection() ? "(trusted)" : ac[i].getUsername()),
				ac[i].isAutoRun() ? "yes" : "no","<pre>"+fv(ac[i].getCommands())+"</pre>",
				getButton("sql","run","Run",asId)+getButton("sql","delete","Delete",asId)}));
		}
		return sb.toString();
	}

	//===================================
	// ACT devices: list with their activity, permit, deny, delete and edit (a clone saved);
	// ACT groups: add and remove, assign and release a user
	private int doACTs(Vector vHdr,String type,KeyValueLine kvl) throws IOException
	//===================================
	{
		ACTs acts = Boot.getACTs();
		String sId = kvl.get("id","");
		// The action runs first, so the list below shows its effect.
		String sMessage = type.equals("POST") ? doACTsAction(kvl.get("action",""),sId,kvl,acts) : "";
		// an[0] is the total, an[1] those connected in the last 24 hours and an[2] those never
		// connected, as the ACTIVITY text reads them.
		int[] an = acts.getACTActivity();
		StringBuffer sbRows = new StringBuffer();
		ACT[] aa = acts.getACTs();
		for (int i=0; aa != null && i<aa.length; i++)
		{
			String[] asId = new String[] {"id",aa[i].getId()};
			sbRows.append(getRow(new String[] {getLink("acts",asId,aa[i].getId()),fv(aa[i].getName()),
				ACT.sStateString(aa[i].getACTStatus()),fv(aa[i].getIP()),fv(aa[i].getLocation()),
				fv(aa[i].getGroup()),fv(aa[i].getAgentIdAsString()),aa[i].getCurrentFirmwareReleaseAsString(),
				(aa[i].getLastConnect() == 0) ? "never" : CloudClient.toGMT(new Date(aa[i].getLastConnect())),
				aa[i].getUptime()+" s",getButton("acts","permit","Permit",asId)+
				getButton("acts","deny","Deny",asId)+getButton("acts","delete","Delete",asId)}));
		}
		// The ACT named by id, if any, gets its settings form on the page.
		ACT act = acts.getACT(sId,false);
		HashMap hGroups = Boot.getACTGroups().getACTGroupHM();
		// The group names as a String array, in the map's key order.
		String[] asGroups = (String[]) Util.renderVector(new Vector(hGroups.keySet()),String.class);
		StringBuffer sbGroups = new StringBuffer();
		for (int i=0; i<asGroups.length; i++)
		{
			String sUser = ((ACTGroupObject) hGroups.get(asGroups[i])).username;
			String[] asGroup = new String[] {"group",asGroups[i]};
			// A '-' user means no user is assigned and shows as empty.
			sbGroups.append(getRow(new String[] {fv(asGroups[i]),"-".equals(sUser) ? "" : fv(sUser),
				getButton("acts","removegroup","Remove",asGroup)+getButton("acts","release","Release the user",asGroup)}));
		}
		User[] au = Boot.getUsers(false).getUsers();
		// A null user list gives an empty array.
		String[] asUsers = new String[(au == null) ? 0 : au.length];
		for (int i=0; i<asUsers.length; i++)
		{
			asUsers[i] = au[i].getUsername();
		}
		return sendTemplate(vHdr,"acts.html",
			new String[] {"ACTIVITY","ACTROWS","EDIT","GROUPROWS","GROUPOPTIONS","USEROPTIONS","MESSAGE"},
			new String[] {an[0]+" ACTs: "+an[1]+" connected in the last 24 hours, "+an[2]+" never connected.",
				sbRows.toString(),(act == null) ? "" : getACTForm(act,asGroups),sbGroups.toString(),
				getOptions(asGroups,asGroups,null),getOptions(asUsers,asUsers,null),sMessage},null);
	}

	//===================================
	// One change of the ACTs page; returns the message to show
	private String doACTsAction(String sAction,String sId,KeyValueLine kvl,ACTs acts)
	//===================================
	{
		String sGroup = kvl.get("group","").trim();
		String sUser = kvl.get("user","").trim();
		if (sAction.equals("addgroup") || sAction.equals("removegroup") ||
			sAction.equals("assign") || sAction.equals("release"))
		{
			// Group changes edit a clone of the group store, which is saved at the end.
			ACTGroups edit = (ACTGroups) Boot.getACTGroups().doClone();
			if (sAction.equals("addgroup"))
			{
				if (sGroup.length() == 0)
				{
					return "Please enter a group name.";
				}
				// '-' stands for no user, as the group rows show it.
				edit.addGroupAndUser(sGroup,(sUser.length() == 0) ? "-" : sUser);
			}
			else if (!edit.isGroupPresent(sGroup))
			{
				return "There is no group "+sGroup+".";
			}
			else if (sAction.equals("removegroup"))
			{
				edit.removeGroup(sGroup);
			}
			else if (sAction.equals("release"))
			{
				edit.releaseUserFromGroup(sGroup);
			}
			else if (Boot.getUsers(false).getUser(sUser) == null)
			{
				// Assign needs an existing user name.
				return "Please choose a user.";
			}
			else
			{
				edit.assignUserToGroup(sGroup,sUser);
			}
			return save(edit) ? "The ACT groups have been saved." : "The ACT groups could not be saved.";
		}
		ACT act = acts.getACT(sId,false);
		if (act == null)
		{
			return "There is no ACT "+sId+".";
		}
		// Delete works on the live ACT and store, with no save here.
		if (sAction.equals("delete"))
		{
			act.delete();
			acts.delete(sId);
			return "The ACT "+sId+" has been deleted.";
		}
		// Permit, deny and save change a copy taken with getACT(id, true), which is then saved.
		ACT edit = acts.getACT(sId,true);
		if (sAction.equals("permit") || sAction.equals("deny"))
		{
			edit.setACTStatus(sAction.equals("permit") ? ACT.STATUS_PERMITTED : ACT.STATUS_REJECTED,3);
		}
		else if (sAction.equals("save"))
		{
			String sAgent = getText(kvl,"agentid");
			String sPass = getText(kvl,"satellitepassword");
			edit.setName(getText(kvl,"name"),3);
			edit.setGroup(getText(kvl,"group"),3);
			edit.setLocation(getText(kvl,"location"),3);
			edit.setAgentId(sAgent,3);
			// An agent counts as assigned exactly when an agent id was chosen; the '[Not
			// assigned]' option posts '' and getText turns it into null.
			edit.setAgentsAssigned(sAgent != null,3);
			// Each number keeps the ACT's current value when missing or not a number.
			edit.setServerLevel(Util.parseInt(kvl.get("server"),edit.getServerLevel()),3);
			edit.setTargetFirmwareRelease(Util.parseInt(kvl.get("tgtfirmware"),edit.getTargetFirmwareRelease()),3);
			edit.setNetQCheck("yes".equals(kvl.get("nqc")),3);
			edit.setHBSSConfigName(getText(kvl,"hbsscfg"));
			edit.setTXWindow(Util.parseInt(kvl.get("txwin"),edit.getTXWindow()));
			edit.setRXWindow(Util.parseInt(kvl.get("rxwin"),edit.getRXWindow()));
			edit.setMTU(Util.parseInt(kvl.get("mtu"),edit.getMTU()));
			edit.setNegotiateMTU("yes".equals(kvl.get("negotiatemtu")));
			edit.setWaitFor(Util.parseInt(kvl.get("waitfor"),edit.getWaitFor()));
			edit.setTestDelay(Util.parseInt(kvl.get("testdelay"),edit.getTestDelay()));
			edit.setMaxTestDelay(Util.parseInt(kvl.get("maxtestdelay"),edit.getMaxTestDelay()));
			edit.setMonitorNet("yes".equals(kvl.get("netmonitor")));
			edit.setWebConfig("yes".equals(kvl.get("webconfig")),3);
			edit.setTargetMcs(getText(kvl,"targetmcs"),3);
			edit.setSatellitePasswordBoolean("yes".equals(kvl.get("bsatellitepassword")),3);
			// An empty password field keeps the stored satellite password.
			if (sPass != null)
			{
				edit.setSatellitePassword(sPass);
			}
			edit.setResetWorkorder("yes".equals(kvl.get("resetworkorder")),3);
			edit.setResetDevice("yes".equals(kvl.get("resetdevice")),3);
			edit.setResetDeviceSync("yes".equals(kvl.get("resetdevicesync")),3);
		}
		else
		{
			// An unknown action changes nothing and shows no message.
			return "";
		}
		return save(edit) ? "The ACT "+sId+" has been saved." : "The ACT "+sId+" could not be saved.";
	}

	//===================================
	// The settings form of one ACT
	private static String getACTForm(ACT act,String[] asGroups)
	//===================================
	{
		Agent[] aa = Boot.getAgents(false).getAgents();
		// One more slot than there are agents: index 0 is the '' value, shown as '[Not assigned]'.
		String[] asAgents = new String[(aa == null) ? 1 : aa.length+1];
		String[] asAgentNames = new String[asAgents.length];
		asAgents[0] = "";
		asAgentNames[0] = "[Not assigned]";
		for (int i=1; i<asAgents.length; i++)
		{
			asAgents[i] = aa[i-1].getAgentId();
			asAgentNames[i] = aa[i-1].getFriendlyName();
		}
		// Server levels 0, 1 and 2, shown as Disabled, Satellite and Server.
		String[] asLevels = new String[] {"0","1","2"};
		// The group list starts with '' shown as 'Default'; text values go through fv, numbers are
		// put in as they are.
		return "<h2>ACT "+fv(act.getId())+"</h2>\r\n"+getForm("acts","save",new String[] {"id",act.getId()},
			getFieldRow("Name","name","text",fv(act.getName()))+
			getFieldRow("Group","group","select",getOptions((String[]) U.addToArray(new String[] {""},asGroups),
				(String[]) U.addToArray(new String[] {"Default"},asGroups),act.getGroup()))+
			getFieldRow("Location","location","text",fv(act.getLocation()))+
			getFieldRow("Remote agent","agentid","select",getOptions(asAgents,asAgentNames,
				(act.getAgentId() == null) ? "" : act.getAgentId()))+
			getFieldRow("Server level","server","select",getOptions(asLevels,
				new String[] {"Disabled","Satellite","Server"},""+act.getServerLevel()))+
			getFieldRow("Target firmware (0 = latest)","tgtfirmware","text",""+act.getTargetFirmwareRelease())+
			getFieldRow("NetQCheck","nqc","check",checked(act.getNetQCheck()))+
			getFieldRow("HBSS configuration","hbsscfg","text",fv(act.getHBSSConfigName()))+
			getFieldRow("TX window","txwin","text",""+act.getTXWindow())+
			getFieldRow("RX window","rxwin","text",""+act.getRXWindow())+
			getFieldRow("MTU","mtu","text",""+act.getMTU())+
			getFieldRow("Negotiate MTU","negotiatemtu","check",checked(act.isNegotiateMTU()))+
			getFieldRow("Licence wait (s)","waitfor","text",""+act.getWaitFor())+
			getFieldRow("Test delay (s)","testdelay","text",""+act.getTestDelay())+
			getFieldRow("Maximum test delay (s)","maxtestdelay","text",""+act.getMaxTestDelay())+
			getFieldRow("Monitor the network","netmonitor","check",checked(act.isMonitorNet()))+
			getFieldRow("Web configuration","webconfig","check",checked(act.isWebConfig()))+
			getFieldRow("Target server","targetmcs","text",fv(act.getTargetMcs()))+
			getFieldRow("Satellite password","bsatellitepassword","check",checked(act.isSatellitePasswordBoolean()))+
			getFieldRow("New satellite password","satellitepassword","text","")+
			getFieldRow("Reset the work order","resetworkorder","check",checked(act.isResetWorkerOrder()))+
			getFieldRow("Reset the device","resetdevice","check",checked(act.isResetDevice()))+
			getFieldRow("Reset the device sync","resetdevicesync","check",checked(act.isResetDeviceSync())),
			"Save");
	}

	//===================================
	// Test specifications: list, create one from a plugin's test specification fields, delete
	private int doTestSpecs(Vector vHdr,String type,KeyValueLine kvl) throws IOException
	//===================================
	{
		String sMessage = "";
		String sAction = kvl.get("action","");
		if (type.equals("POST") && (sAction.equals("create") || sAction.equals("delete")))
		{
			TestSpecs edit = Boot.getTestSpecs(true);
			IPlugin plugin = Boot.getPlugins().getPlugin(kvl.get("plugin",""));
			String sName = kvl.get("name","").trim();
			if (sAction.equals("delete"))
			{
				// A missing or bad id parses as 0.
				if (!edit.removeTestSpec(Util.parseInt(kvl.get("id"),0)))
				{
					sMessage = "There is no such test specification.";
				}
			}
			else if ((plugin == null) || (sName.length() == 0))
			{
				// An unknown plugin gives the same message as a missing name.
				sMessage = "Please enter a name for the test specification.";
			}
			else
			{
				// Each named field of the plugin takes its posted 'f.<name>' value, or its default
				// when not posted.
				Hashtable h = new Hashtable();
				TestSpecConfigField[] af = plugin.getTestSpecConfigFields();
				for (int i=0; af != null && i<af.length; i++)
				{
					if (af[i].getName() != null)
					{
						String sDef = (af[i].getDefaultValue() == null) ? "" : af[i].getDefaultValue();
						h.put(af[i].getName(),kvl.get("f."+af[i].getName(),sDef));
					}
				}
				TestSpec ts = new TestSpec(sName,false,false);
				ts.setPluginNames(new String[] {plugin.getName()});
				ts.setOptions(plugin.getName(),h);
				edit.addEntry(ts);
			}
			if (sMessage.length() == 0)
			{
				sMessage = save(edit) ? "The test specifications have been saved." : 
					"The test specifications could not be saved.";
			}
		}
		StringBuffer sbRows = new StringBuffer();
		TestSpec[] ats = Boot.getTestSpecs(false).getTestSpecs(false,false);
		for (int i=0; ats != null && i<ats.length; i++)
		{
			StringBuffer sbPlugins = new StringBuffer();
			String[] asPlugins = ats[i].getPluginNames();
			for (int j=0; asPlugins != null && j<asPlugins.length; j++)
			{
				Hashtable h = ats[i].getOptionsFor(asPlugins[j]);
				// A plugin's options are shown as the Hashtable's text.
				sbPlugins.append(fv(asPlugins[j])+((h == null || h.isEmpty()) ? "" : " "+fv(h.toString()))+"<br>");
			}
			sbRows.append(getRow(new String[] {""+ats[i].getTestSpecId(),fv(ats[i].getFriendlyName()),
				sbPlugins.toString(),getButton("testspecs","delete","Delete",
				new String[] {"id",""+ats[i].getTestSpecId()})}));
		}
		StringBuffer sbForms = new StringBuffer();
		IPlugin[] ap = Boot.getPlugins().getPlugins();
		for (int i=0; ap != null && i<ap.length; i++)
		{
			// Only enabled plugins get a creation form.
			if (!ap[i].isEnabled())
			{
				continue;
			}
			StringBuffer sbFields = new StringBuffer(getFieldRow("Name","name","text",""));
			TestSpecConfigField[] af = ap[i].getTestSpecConfigFields();
			for (int j=0; af != null && j<af.length; j++)
			{
				if (af[j].getName() != null)
				{
					// The 'f.' prefix keeps field names apart from name, plugin and action in the
					// posted form.
					sbFields.append(getFieldRow(af[j].getName(),"f."+af[j].getName(),"text",fv(af[j].getDefaultValue())));
				}
			}
			sbForms.append("<h3>"+fv(ap[i].getDisplayName())+"</h3>\r\n"+getForm("testspecs","create",
				new String[] {"plugin",ap[i].getName()},sbFields.toString(),"Create"));
		}
		return sendTemplate(vHdr,"testspecs.html",new String[] {"SPECROWS","CREATEFORMS","MESSAGE"},
			new String[] {sbRows.toString(),sbForms.toString(),sMessage},null);
	}

	//===================================
	// Applet configurations: list, copy, delete, edit the fields of one
	private int doAppletConfigs(Vector vHdr,String type,KeyValueLine kvl) throws IOException
	//===================================
	{
		String sMessage = "";
		String sAction = kvl.get("action","");
		String sConfig = kvl.get("config","");
		// A name AppletConfig rejects counts as none, before it is used in a file name.
		if (!AppletConfig.isValidConfig(sConfig))
		{
			sConfig = "";
		}
		if (type.equals("POST") && sAction.equals("copy"))
		{
			String sNew = kvl.get("newconfig","").trim();
			// copyConfig returns null when done, else the error; with no configuration chosen it
			// copies from null.
			String sError = (sNew.length() == 0) ? "Please enter a name for the new configuration." :
				AppletConfig.copyConfig(sNew,(sConfig.length() == 0) ? null : sConfig);
			sMessage = (sError == null) ? "The configuration "+sNew+" has been created." : sError;
			// After a successful copy the new configuration is opened for editing.
			sConfig = (sError == null) ? sNew : sConfig;
		}
		else if (type.equals("POST") && sAction.equals("delete") && (sConfig.length() > 0))
		{
			AppletConfig.deleteConfig(sConfig);
			sMessage = "The configuration "+sConfig+" has been deleted.";
			sConfig = "";
		}
		AppletConfig cfg = null;
		if (sConfig.length() > 0)
		{
			// The chosen configuration is read from www/<name>.bin.
			cfg = new AppletConfig(new File(Boot.wwwDir(),sConfig+".bin"));
			cfg.load(true);
		}
		AppletConfigField[] af = AppletConfig.getFields();
		if (type.equals("POST") && sAction.equals("save") && (cfg != null))
		{
			for (int i=0; i<af.length; i++)
			{
				String sName = af[i].iname;
				// A boolean field reads 'no' when its box is absent; a missing text field is null
				// and left as it was.
				String s = AppletConfig.isFieldBoolean(sName) ? 
					("yes".equals(kvl.get("f."+sName)) ? "yes" : "no") : kvl.get("f."+sName);
				// A field is set only when changed: the posted text has its < > escaped
				String sOld = HTML.xsssafe(cfg.get(sName),"txt");
				if ((s != null) && !s.equals(sOld))
				{
					cfg.set(sName,s);
				}
			}
			sMessage = cfg.save() ? "The configuration "+sConfig+" has been saved." :
				"The configuration "+sConfig+" could not be saved.";
		}
		String[] asConfigs = AppletConfig.getConfigs();
		StringBuffer sbRows = new StringBuffer();
		for (int i=0; i<asConfigs.length; i++)
		{
			String[] asConfig = new String[] {"config",asConfigs[i]};
			sbRows.append(getRow(new String[] {getLink("appletconfigs",asConfig,asConfigs[i]),
				getButton("appletconfigs","delete","Delete",asConfig)}));
		}
		// FIELDS (index 3) starts empty and is filled only when a configuration is open.
		Vector vFind = new Vector(Arrays.asList(new String[] {"CONFIGROWS","CONFIGOPTIONS","MESSAGE","FIELDS"}));
		Vector vReplace = new Vector(Arrays.asList(new String[] {sbRows.toString(),
			getOptions(asConfigs,asConfigs,(sConfig.length() == 0) ? "default" : sConfig),sMessage,""}));
		if (cfg != null)
		{
			// The rows carry $NAME$ markers, filled after them by the config's getHTMLFields
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<af.length; i++)
			{
				// Example: field 'color' gives the marker $COLOR(t:fv)$, or $COLORCHECKED$ for a
				// boolean, filled from getHTMLFields.
				String sMarker = af[i].iname.toUpperCase();
				String sValue = cfg.get(af[i].iname);
				// A value that holds a line break gets a textarea instead of a one-line field.
				sb.append(AppletConfig.isFieldBoolean(af[i].iname) ? 
					getFieldRow(af[i].iname,"f."+af[i].iname,"check","$"+sMarker+"CHECKED$") :
					getFieldRow(af[i].iname,"f."+af[i].iname,(sValue != null && sValue.indexOf('\n') >= 0) ? 
						"area" : "text","$"+sMarker+"(t:fv)$"));
			}
			vReplace.setElementAt("<h2>"+fv(sConfig)+"</h2>\r\n"+getForm("appletconfigs","save",
				new String[] {"config",sConfig},sb.toString(),"Save"),3);
			MyVector[] amv = cfg.getHTMLFields();
			// getHTMLFields gives the markers in amv[0] and their values in amv[1], appended after
			// the page's own markers.
			vFind.addAll(amv[0]);
			vReplace.addAll(amv[1]);
		}
		return sendTemplate(vHdr,"appletconfigs.html",(String[]) Util.renderVector(vFind,String.class),
			(String[]) Util.renderVector(vReplace,String.class),null);
	}

	//===================================
	// HTTPS settings of data/https.ini: certificate name, key store file and its password
	private int doHttps(Vector vHdr,String type,KeyValueLine kvl) throws IOException
	//===================================
	{
		String sMessage = "";
		if (type.equals("POST"))
		{
			// The FQDN is always set, to '' when blank; the key store and password change only
			// when given.
			HttpsINI.setCertFQDN(kvl.get("certfqdn","").trim());
			String sKeyStore = getText(kvl,"keystore");
			if (sKeyStore != null)
			{
				HttpsINI.setSSLKeyStoreFileName(sKeyStore);
			}
			if (kvl.get("password","").length() > 0)
			{
				HttpsINI.setSSLPassword(kvl.get("password"));
			}
			sMessage = "The HTTPS settings have been saved. The HTTPS server uses them from its next start.";
		}
		// The key store file is looked for in the data folder.
		File f = new File(Boot.dataDir(),HttpsINI.SSLKeyStoreFileName());
		return sendTemplate(vHdr,"https.html",
			new String[] {"CERTFQDN","KEYSTORE","KEYSTORESTATUS","SSLPORT","SSLSTATUS","MESSAGE"},
			new String[] {(HttpsINI.getCertFQDN() == null) ? "" : HttpsINI.getCertFQDN(),
				HttpsINI.SSLKeyStoreFileName(),f.isFile() ? "present" : "not present: the HTTPS server does not start",
				""+INI.getSSLPort(),m_server.isSslServerUP() ? "running" : "not running",sMessage},null);
	}

	//===================================
	// Plugins: the licence's plugin count and the plugins enabled within it
	private int doPlugins(Vector vHdr,String type,KeyValueLine kvl) throws IOException
	//===================================
	{
		String sMessage = "";
		int[] anChoices = Boot.getAllLicensablePlugins(false);
		int nLicensed = Boot.getLicenseNumPlugins();
		int nFree = Boot.getLicenseNumFreeChoicePlugins();
		// As Boot.getLicenseEnabledPlugins: the enabled list counts only below these numbers
		boolean bAll = (nLicensed >= anChoices.length) || (nLicensed >= 9999);
		if (type.equals("POST"))
		{
			Vector v = new Vector();
			// Each checkbox is 'p' plus the plugin's choice number.
			for (int i=0; i<anChoices.length; i++)
			{
				if ("yes".equals(kvl.get("p"+anChoices[i])))
				{
					v.addElement(""+anChoices[i]);
				}
			}
			// Choosing applies only while 0 < nLicensed < the number of choices and below 9999;
			// otherwise nothing is saved.
			if (bAll || (nLicensed <= 0))
			{
				sMessage = bAll ? "The license enables every plugin: there is nothing to choose." :
					"The license enables no plugins.";
			}
			else if (v.size() > nFree)
			{
				// More ticks than free choices saves nothing. Example: 2 free choices and 3 ticks.
				sMessage = "The license allows "+nFree+" plugins of your choice.";
			}
			else
			{
				GlobalSettings gs = Boot.getGlobalSettings(true);
				// The ticked numbers are joined with commas and parsed back into an int array.
				gs.setEnabledPlugins(Util.toIntArray(String.join(",",v),","));
				if (save(gs))
				{
					// The plugins are updated only after the save succeeded.
					Boot.getPlugins().updateEnabledPlugins();
					sMessage = "The enabled plugins have been saved.";
				}
				else
				{
					sMessage = "The enabled plugins could not be saved.";
				}
			}
		}
		int[] anEnabled = Boot.getGlobalSettings(false).getEnabledPlugins();
		IPlugin[] ap = Boot.getPlugins().getPlugins();
		StringBuffer sbChoices = new StringBuffer();
		for (int i=0; i<anChoices.length; i++)
		{
			// The monitor choice stands for all monitor plugins; any other takes the display name
			// of the plugin with that database mask, or null when none has it.
			String sName = (anChoices[i] == Plugins.MONITOR_PLUGINS) ? "All monitor plugins (one choice)" : null;
			for (int j=0; sName == null && ap != null && j<ap.length; j++)
			{
				sName = (ap[j].getDatabaseMask() == anChoices[i]) ? ap[j].getDisplayName() : null;
			}
			// With every plugin licensed each box shows ticked.
			boolean bOn = bAll;
			for (int j=0; anEnabled != null && j<anEnabled.length; j++)
			{
				bOn |= (anEnabled[j] == anChoices[i]);
			}
			sbChoices.append(getFieldRow(sName,"p"+anChoices[i],"check",checked(bOn)));
		}
		StringBuffer sbRows = new StringBuffer();
		for (int i=0; ap != null && i<ap.length; i++)
		{
			sbRows.append(getRow(new String[] {fv(ap[i].getName()),fv(ap[i].getDisplayName()),
				""+ap[i].getBuildNumber(),ap[i].isPNumberRequired() ? "yes" : "no",
				ap[i].isEnabled() ? "yes" : "no",ap[i].isLoaded() ? "yes" : "no"}));
		}
		return sendTemplate(vHdr,"plugins.html",new String[] {"LICENSE","PLUGINROWS","CHOICEROWS","MESSAGE"},
			new String[] {bAll ? "The license enables every plugin." : (nLicensed <= 0) ? 
				"The license enables no plugins." : "The license enables "+nLicensed+" plugins, "+nFree+
				" of your choice"+((Boot.getLicenseFixedPlugin() > 0) ? " and one fixed plugin." : "."),
				sbRows.toString(),sbChoices.toString(),sMessage},null);
	}

	//===================================
	// Database upkeep: clean up now, clear the database once confirmed
	private int doDatabase(Vector vHdr,String type,KeyValueLine kvl) throws IOException
	//===================================
	{
		Database db = Boot.getDatabase();
		if (db == null)
		{
			return sendNotFound(vHdr);
		}
		String sMessage = "";
		String sAction = kvl.get("action","");
		if (type.equals("POST") && sAction.equals("cleanup"))
		{
			// The message is picked before cleanupNow, so a clean-up already running is reported
			// as such.
			sMessage = db.isCleaningUp() ? "A clean-up is running already." :
				"A clean-up has started: the application log tells what it deletes.";
			db.cleanupNow();
		}
		else if (type.equals("POST") && sAction.equals("clear"))
		{
			// Clearing needs the confirm box; without it nothing is deleted.
			if ("yes".equals(kvl.get("confirm")))
			{
				db.clearDatabase_WARNING_DELETES_FOREVER();
				sMessage = "The database has been cleared.";
			}
			else
			{
				sMessage = "Nothing has been deleted: please tick the box to confirm.";
			}
		}
		MasterFileRecord r = db.getMasterFile().getLatestRecord();
		GlobalSettings gs = Boot.getGlobalSettings(false);
		return sendTemplate(vHdr,"database.html",
			new String[] {"LATEST","DAYS","DETAILDAYS","CONSOLIDATIONDAYS","CLEANING","MESSAGE"},
			new String[] {(r == null) ? "none" : r.lRecordId+" ("+CloudClient.toGMT(new Date(r.lTime))+")",
				""+gs.getDatabaseDays(),""+gs.getDatabaseDetailDays(),""+gs.getDatabaseConsolidationDays(),
				db.isCleaningUp() ? "yes" : "no",sMessage},null);
	}

	//===================================
	// The remote agents' requests: the task poll, logout, test completed, the plugin and
	// signed agent downloads, the ACT check-in, the agent of a publication's page, the server
	// options and the RTA password
	private int doAgentProtocol(Vector vHdr,String line,KeyValueLine kvl) throws IOException
	//===================================
	{
		String webdir = CloudClient.webDir();
		AgentInstances instances = Boot.getAgentInstances();
		// The instance named by instanceid, or null when it is unknown or there are no instances.
		AgentInstance ai = (instances == null) ? null : instances.getInstance(kvl.get("instanceid",""));
		CloudLoad cload = getCloudLoad();
		if (line.equals(webdir+"/rta/tasks"))
		{
			// A cloud rip gets its vip's work order; any other caller gets getAgentTasks' answer.
			return sendHeaderBody(200,vHdr,"text/plain",(cload == null) ? getAgentTasks(instances,ai,kvl) :
				"tasks="+cload.getWorkorder(m_ip,true)+"\r\n");
		}
		else if (line.equals(webdir+"/rta/logout"))
		{
			CATLicenses cat = Boot.getCatLicenses();
			if (ai != null)
			{
				// Marks the instance disconnected and lets the CAT licences recount.
				ai.disconnected(false);
				if (cat != null)
				{
					cat.refresh();
				}
			}
			return sendHeaderBody(200,vHdr,"text/plain","");
		}
		else if (line.equals(webdir+"/rta/testcompleted"))
		{
			// A finished on-demand test leaves the instance, with those before it
			if ((ai != null) && ai.setTestCompleted(kvl.get("testid","")))
			{
				// A 1 ms wait: the save is started and finishes in the background.
				instances.save(null,null,null,1L);
			}
			return sendHeaderBody(200,vHdr,"text/plain","");
		}
		else if (line.equals(webdir+"/rta/plugin"))
		{
			// The agent part of a plugin is the rta.jar in the plugin's folder
			IPlugin plugin = Boot.getPlugins().getPlugin(kvl.get("plugin",""));
			// Only an enabled plugin's rta.jar is sent; a missing file gives 404.
			byte[] ab = (plugin == null || !plugin.isEnabled()) ? null :
				Util.readFile(new File(plugin.getDirectory(),"rta.jar").toString());
			return (ab == null) ? sendNotFound(vHdr) :
				sendHeaderBody(200,vHdr,"application/java-archive",ab);
		}
		else if (line.equals(webdir+"/rta/upgrade"))
		{
			// Only a known instance gets its signed agent.
			return (ai == null) ? sendForbidden(vHdr) : sendSignedAgent(vHdr,ai);
		}
		else if (line.equals(webdir+"/rta/accessctconfig"))
		{
			String sConfig = getAccessCTConfig(instances,kvl); // records the ACT, a rip's too
			// For a rip the reply names its vip as the instance id and hashes its work order.
			return sendHeaderBody(200,vHdr,"text/plain",(cload == null) ? sConfig :
				"instanceid="+cload.getVIP()+"\r\ntaskhash="+SHA.compute(cload.getWorkorder(m_ip,true))+"\r\n");
		}
		else if (line.equals(webdir+"/rta/download"))
		{
			// A remote agent publication's page (template_ra.html): a new instance of its agent,
			// named by the visitor's answer or the page's fixed session name, and its signed agent
			Agent agent = Boot.getAgents(false).getAgent(kvl.get("rtaid",""));
			String sName = kvl.get("sid","").trim();
			// The visitor's session name wins over the page's fixed one; an unknown agent gives
			// 404.
			ai = (agent == null) ? null : instances.createInstance(agent,
				(sName.length() == 0) ? kvl.get("fixedsid","") : sName,AgentInstance.TYPE_RA,null);
			// The new instance is saved before its agent is sent; a failed save gives 500.
			return (ai == null) ? sendNotFound(vHdr) : save(instances) ? sendSignedAgent(vHdr,ai) :
				sendHeaderBody(500,vHdr,"text/plain","error=not saved");
		}
		else if (line.equals(webdir+"/PriraVik/mss"))
		{
			return sendHeaderBody(200,vHdr,"text/plain",getAgentServerOptions());
		}
		else if (line.equals(webdir+"/PriraVik/rtapass"))
		{
			// The SHA of the RTA password, an empty line when there is none
			String sPass = Boot.getGlobalSettings(false).getNOCRTAPass();
			// A '-' or missing password gives an empty line.
			return sendHeaderBody(200,vHdr,"text/plain",
				(("-".equals(sPass) || sPass == null) ? "" : SHA.compute(sPass))+"\r\n");
		}
		return sendNotFound(vHdr);
	}

	//===================================
	// The load of the vip behind a real ACT of the cloud: when this server runs the cloud
	// manager (licence value 'G') and the caller's address is a rip; else null
	private CloudLoad getCloudLoad()
	//===================================
	{
		CloudManager cm = Boot.getCloudManager();
		return (cm == null || !CloudManager.isCloudEntity(m_ip)) ? null : cm.getCloudByRip(m_ip);
	}

	//===================================
	// The answer to an agent's poll: accessdenied, uninstall, unlicensed, upgrade, or its
	// tasks and the plugin list
	private String getAgentTasks(AgentInstances instances,AgentInstance ai,KeyValueLine kvl)
	//===================================
	{
		Agents agents = Boot.getAgents(false);
		// An unknown instance or agent is denied.
		Agent agent = (ai == null || agents == null) ? null : agents.getAgent(ai.getRTAId());
		if (agent == null)
		{
			return "accessdenied";
		}
		// Read before connected, which deletes an instance marked to uninstall.
		boolean bUninstall = ai.isUninstall();
		ai.connected(m_ip,true,System.currentTimeMillis()); // deletes an instance to uninstall
		if (bUninstall)
		{
			return "uninstall";
		}
		String sMachine = kvl.get("machinename");
		// A changed machine name is stored and saved in the background.
		if ((sMachine != null) && !sMachine.equals(ai.getMachineName()))
		{
			ai.setMachineName(sMachine);
			instances.save(null,null,null,1L);
		}
		CATLicenses cat = Boot.getCatLicenses();
		// Unlicensed when remote agents are not licensed, there is no CAT licence store, or the
		// instance has fewer granted licences than it needs.
		if (!Boot.isLicenseRemoteAgents() || (cat == null) ||
			(cat.getGrantedLicensesFor(ai) < CATLicenses.getNumLicensesRequired(ai)))
		{
			return "unlicensed";
		}
		int nVersion = Util.parseInt(kvl.get("version"),-1);
		// Only an agent reporting a version older than the binary is told to upgrade; a missing
		// version gives -1 and skips this.
		if ((nVersion >= 0) && (agents.getBinaryVersion() > nVersion))
		{
			return "upgrade";
		}
		return "tasks="+getTaskList(agent,ai)+"\r\nplugins="+getPluginHashes(true)+"\r\n";
	}

	//===================================
	// "<agent id>,<enc name>,n,<tasks>,;,<connect interval>"; the tasks are ";" and each
	// task followed by ";"
	private static String getTaskList(Agent agent,AgentInstance ai)
	//===================================
	{
		ACTs acts = Boot.getACTs();
		// The ACT of an ACT instance is passed to each test's web string.
		ACT act = (acts == null || ai.getActId() == null) ? null : acts.getACT(ai.getActId(),false);
		// Starts with ';' and each task adds itself and ';'. Example: tasks A and B with interval
		// 300 give 'id,name,n,;A;B;,;,300'.
		StringBuffer sb = new StringBuffer(";");
		AgentTest[] at = ai.getAllTests();
		for (int i=0; at != null && i<at.length; i++)
		{
			String s = at[i].toWebString(act,false);
			// A test whose web string is null is left out.
			if (s != null)
			{
				sb.append(s).append(";");
			}
		}
		return agent.getAgentId()+","+Util.enc(agent.getFriendlyName())+",n,"+sb+",;,"+
			agent.getConnectInterval();
	}

	//===================================
	// "name=hash,..." of the enabled plugins, for agents only those with an agent part
	private static String getPluginHashes(boolean bAgentPart)
	//===================================
	{
		StringBuffer sb = new StringBuffer();
		IPlugin[] ap = Boot.getPlugins().getPlugins();
		for (int i=0; ap != null && i<ap.length; i++)
		{
			String sHash = ap[i].isEnabled() ? ap[i].getHash() : null;
			// A disabled plugin or one with no hash is left out; for agents, so is one without an
			// rta.jar.
			if ((sHash != null) && (!bAgentPart || new File(ap[i].getDirectory(),"rta.jar").isFile()))
			{
				sb.append((sb.length() == 0) ? "" : ",").append(ap[i].getName()+"="+sHash);
			}
		}
		return sb.toString();
	}

	//===================================
	// The agent executable signed for an instance, to reach this server at the address the
	// request came to
	private int sendSignedAgent(Vector vHdr,AgentInstance ai) throws IOException
	//===================================
	{
		// The Host header names the address the client reached, so the agent calls back there;
		// without it the bind address and port are used.
		String sAddress = getHeaderValue("Host");
		if (sAddress == null)
		{
			sAddress = m_server.getBindAddress()+":"+m_server.getBindPort();
		}
		CloudClient.addHeaderValue(vHdr,"Content-Disposition","attachment; filename=\"rta.exe\"");
		return sendHeaderBody(200,vHdr,"application/octet-stream",ai.getSignedExe(sAddress));
	}

	//===================================
	// ACT check-in: records the ACT (created at its first check-in) and answers its agent
	// instance, made once it is permitted and an agent is assigned, and the hash of its tasks
	// ("0" for none)
	private String getAccessCTConfig(AgentInstances instances,KeyValueLine kvl)
	//===================================
	{
		ACTs acts = Boot.getACTs();
		String sId = kvl.get("boarduid","");
		if ((acts == null) || (sId.length() == 0))
		{
			return "accessdenied";
		}
		ACT act = acts.getACT(sId,false);
		boolean bNew = (act == null);
		if (bNew)
		{
			// An unknown board id creates the ACT; bNew also picks the longer save wait below.
			act = acts.createACT(sId);
		}
		// A rejected ACT is refused before any of its data is updated.
		if ((act.getACTStatus() == ACT.STATUS_REJECTED) || 
			(act.getACTStatus() == ACT.STATUS_REJECTEDFOREVER))
		{
			return "accessdenied";
		}
		// The reported vip is stored as the address, else the socket address.
		act.setIP(kvl.get("vip",m_ip),1);
		act.setLocation(kvl.get("locn"),1);
		act.setServerLevel(Util.parseInt(kvl.get("server"),0),1);
		act.setUptime(Util.parseLong(kvl.get("uptime"),0));
		// A missing firmware version is stored as -1.
		act.setCurrentFirmwareRelease(Util.parseInt(kvl.get("fwv"),-1),1);
		act.setInternalName(kvl.get("localid"));
		act.connected(System.currentTimeMillis());
		boolean bPermitted = (act.getACTStatus() == ACT.STATUS_PERMITTED);
		// Agent and instance are looked up only for a permitted ACT.
		Agent agent = (!bPermitted || act.getAgentId() == null) ? null : Boot.getAgents(false).getAgent(act.getAgentId());
		AgentInstance ai = (!bPermitted || act.getInstanceId() == null) ? null : instances.getInstance(act.getInstanceId());
		// An agent is assigned but there is no instance yet: one is created for the ACT and each
		// side stores the other's id.
		if ((ai == null) && (agent != null))
		{
			ai = instances.createInstance(agent,sId,AgentInstance.TYPE_ACCESSCT,null);
			ai.setActId(sId);
			act.setInstanceId(ai.getInstanceId(),1);
			instances.save(null,null,null,1L);
		}
		AgentTest[] at = (ai == null) ? null : ai.getAllTests();
		// '0' when there is no agent or no test; otherwise the SHA of the same task list
		// getAgentTasks sends.
		String sHash = (agent == null || at == null || at.length == 0) ? "0" : 
			SHA.compute(getTaskList(agent,ai));
		act.setLastTaskHash(sHash,1);
		act.save(null,null,null,bNew ? 10000L : 1L); // a new ACT's file must exist before a copy is taken
		return "instanceid="+((ai == null) ? "-" : ai.getInstanceId())+"\r\ntaskhash="+sHash+"\r\n";
	}

	//===================================
	// The server options agents read before a test (/PriraVik/mss): the plugins' defaults
	// as <plugin>.<name>, then mss.appletversion, mss.plugins and mss.clientip
	private String getAgentServerOptions()
	//===================================
	{
		StringBuffer sb = new StringBuffer("# "+Boot.appNameVer()+"\r\n");
		StringBuffer sbNames = new StringBuffer();
		IPlugin[] ap = Boot.getPlugins().getPlugins();
		for (int i=0; ap != null && i<ap.length; i++)
		{
			if (!ap[i].isEnabled())
			{
				continue;
			}
			String sName = ap[i].getName();
			sbNames.append((sbNames.length() == 0) ? "" : ",").append(sName);
			Object[][] m = ap[i].getMSSOptions();
			// m holds the names in m[0] and the values in m[1]; a pair with a null is skipped.
			for (int j=0; m != null && j<m[0].length; j++)
			{
				if ((m[0][j] != null) && (m[1][j] != null))
				{
					String s = (String) m[0][j];
					// A name not already prefixed gets '<plugin>.'. Example: plugin 'voip' and
					// option 'port' give 'voip.port=<value>'.
					sb.append((s.startsWith(sName+".") ? s : sName+"."+s)+"="+m[1][j]+"\r\n");
				}
			}
		}
		sb.append("mss.appletversion="+Boot.appletNameVer()+"\r\n");
		sb.append("mss.plugins="+sbNames+"\r\n");
		sb.append("mss.clientip="+m_ip+"\r\n");
		return sb.toString();
	}

	//===================================
	// Remote agents: agents and their tests, instances with their signed agent, run a test
	// now, uninstall and delete
	private int doAgents(Vector vHdr,String type,KeyValueLine kvl) throws IOException
	//===================================
	{
		String sAction = kvl.get("action","");
		AgentInstances instances = Boot.getAgentInstances();
		AgentInstance ai = instances.getInstance(kvl.get("instanceid",""));
		// The download is handled for any method, before any action runs.
		if (sAction.equals("download") && (ai != null))
		{
			return sendSignedAgent(vHdr,ai);
		}
		String sMessage = type.equals("POST") ? doAgentsAction(sAction,kvl,instances,ai) : "";
		StringBuffer sbAgents = new StringBuffer();
		Agent[] aa = Boot.getAgents(false).getAgents();
		for (int i=0; aa != null && i<aa.length; i++)
		{
			sbAgents.append(getOption(aa[i].getAgentId(),aa[i].getFriendlyName(),false));
		}
		StringBuffer sbPlugins = new StringBuffer();
		IPlugin[] ap = Boot.getPlugins().getPlugins();
		for (int i=0; ap != null && i<ap.length; i++)
		{
			if (ap[i].isEnabled())
			{
				sbPlugins.append(getOption(ap[i].getName(),ap[i].getName(),false));
			}
		}
		return sendTemplate(vHdr,"agents.html",
			new String[] {"AGENTROWS","INSTANCEROWS","AGENTOPTIONS","PLUGINOPTIONS","MESSAGE"},
			new String[] {getAgentRows(aa),getInstanceRows(instances),sbAgents.toString(),
				sbPlugins.toString(),sMessage},null);
	}

	//===================================
	// One change of the agents page; returns the message to show
	private String doAgentsAction(String sAction,KeyValueLine kvl,AgentInstances instances,
		AgentInstance ai)
	//===================================
	{
		String sAgentId = kvl.get("agentid","");
		String sName = kvl.get("name","").trim();
		if (sAction.equals("createagent") || sAction.equals("addtest") || sAction.equals("deleteagent"))
		{
			// Agent changes edit a copy of the Agents store, saved at the end.
			Agents edit = Boot.getAgents(true);
			Agent agent = edit.getAgent(sAgentId);
			String sDone;
			if (sAction.equals("createagent"))
			{
				if (sName.length() == 0)
				{
					return "Please enter a name for the agent.";
				}
				// The connect interval defaults to 300 when missing.
				agent = edit.createAgent(sName,null,false,"yes".equals(kvl.get("service")),
					Util.parseInt(kvl.get("interval"),300),"yes".equals(kvl.get("gui")));
				sDone = "The agent "+sName+" has been created.";
			}
			else if (agent == null)
			{
				return "Please choose an agent.";
			}
			else if (sAction.equals("deleteagent"))
			{
				edit.deleteAgent(sAgentId);
				sDone = "The agent "+agent.getFriendlyName()+" and its instances have been deleted.";
			}
			else
			{
				IPlugin plugin = Boot.getPlugins().getPlugin(kvl.get("plugin",""));
				if (plugin == null)
				{
					return "Please choose a plugin.";
				}
				// The test's own spec, named as AgentTest names the specs of converted tests
				TestSpecs specs = Boot.getTestSpecs(true);
				AgentTest[] at = agent.getTests();
				// Example: an agent 'Office' with two tests gets the spec 'Office #3' for its
				// third.
				TestSpec ts = new TestSpec(agent.getFriendlyName()+" #"+
					((at == null) ? 1 : at.length+1),false,false);
				ts.setPluginNames(new String[] {plugin.getName()});
				// The spec is saved first, since the test refers to it by id; a failed save leaves
				// the agent unchanged.
				specs.addEntry(ts);
				if (!save(specs))
				{
					return "The test specifications could not be saved.";
				}
				AgentTest test = agent.createTest(Util.parseInt(kvl.get("testtype"),
					AgentTest.TEST_TYPE_CONTINUOUS_TEST),ts.getTestSpecId());
				test.setURL(getText(kvl,"url"));
				// The delay is posted in seconds, 3600 by default, and stored in ms.
				test.setDelay(1000L*Util.parseInt(kvl.get("delay"),3600));
				test.setNumTests(Util.parseInt(kvl.get("numtests"),1));
				sDone = "The test has been added to "+agent.getFriendlyName()+".";
			}
			return save(edit) ? sDone : "The agents could not be saved.";
		}
		String sDone;
		if (sAction.equals("createinstance"))
		{
			Agent agent = Boot.getAgents(false).getAgent(sAgentId);
			if ((agent == null) || (sName.length() == 0))
			{
				return "Please choose an agent and enter a name for the instance.";
			}
			// Instance actions change the live instance store, which is saved at the end.
			ai = instances.createInstance(agent,sName,AgentInstance.TYPE_RA,null);
			sDone = "The instance "+sName+" has been created with the instance ID "+ai.getInstanceId()+".";
		}
		else if (ai == null)
		{
			return "There is no such instance.";
		}
		else if (sAction.equals("runnow"))
		{
			// An on-demand copy of one of the agent's tests, run once at the next connection
			Agent agent = Boot.getAgents(false).getAgent(ai.getRTAId());
			AgentTest[] at = (agent == null) ? null : agent.getTests();
			AgentTest src = null;
			for (int i=0; at != null && i<at.length; i++)
			{
				// The last test whose id matches is the one copied.
				if (at[i].getTestId().equals(kvl.get("testid")))
				{
					src = at[i];
				}
			}
			if (src == null)
			{
				return "Please choose a test of the instance's agent.";
			}
			// A finite, one-run copy with a new id, sharing the source's test spec.
			AgentTest test = new AgentTest(Util.makeNewId(),AgentTest.TEST_TYPE_FINITE_TEST,1,
				src.getTestSpecId());
			test.setURL(src.getURL());
			test.setDBURL(src.getDBURL());
			test.setPassword(src.getPassword());
			test.setEnvironmentTest(src.isEnvironmentTest());
			ai.addOnDemandTest(test);
			sDone = "The test will run at the next connection of "+ai.getFriendlyName()+".";
		}
		else if (sAction.equals("uninstall"))
		{
			ai.setUninstall(true);
			sDone = ai.getFriendlyName()+" will uninstall at its next connection.";
		}
		else if (sAction.equals("deleteinstance"))
		{
			instances.deleteInstance(ai.getInstanceId());
			sDone = "The instance "+ai.getFriendlyName()+" has been deleted.";
		}
		else
		{
			return "";
		}
		return save(instances) ? sDone : "The instances could not be saved.";
	}

	//===================================
	// Table rows of the agents with their tests, each with its delete button
	private static String getAgentRows(Agent[] aa)
	//===================================
	{
		StringBuffer sb = new StringBuffer();
		for (int i=0; aa != null && i<aa.length; i++)
		{
			sb.append(getRow(new String[] {fv(aa[i].getFriendlyName()),aa[i].getAgentId(),
				""+aa[i].getConnectInterval(),getTestNames(aa[i].getTests()),
				getButton("agents","deleteagent","Delete",new String[] {"agentid",aa[i].getAgentId()})}));
		}
		return sb.toString();
	}

	//===================================
	// "<spec name> (type <n>, <target>)" of each test, one a line
	private static String getTestNames(AgentTest[] at)
	//===================================
	{
		StringBuffer sb = new StringBuffer();
		for (int i=0; at != null && i<at.length; i++)
		{
			TestSpec ts = at[i].getTestSpec();
			sb.append(fv(((ts == null) ? "-" : ts.getFriendlyName())+" (type "+
				at[i].getTestType()+", "+((at[i].getURL() == null) ? "this server" : at[i].getURL())+
				")")+"<br>");
		}
		return sb.toString();
	}

	//===================================
	// Table rows of the instances, each with its download link and its buttons
	private static String getInstanceRows(AgentInstances instances)
	//===================================
	{
		StringBuffer sb = new StringBuffer();
		AgentInstance[] ai = instances.getAgentInstances();
		for (int i=0; ai != null && i<ai.length; i++)
		{
			String[] asId = new String[] {"instanceid",ai[i].getInstanceId()};
			Agent agent = Boot.getAgents(false).getAgent(ai[i].getRTAId());
			AgentTest[] at = (agent == null) ? null : agent.getTests();
			StringBuffer sbTests = new StringBuffer();
			for (int j=0; at != null && j<at.length; j++)
			{
				TestSpec ts = at[j].getTestSpec();
				sbTests.append(getOption(at[j].getTestId(),(ts == null) ? at[j].getTestId() : ts.getFriendlyName(),false));
			}
			// 0 or less is shown as not connected.
			long lLast = ai[i].getLastConnectionTime();
			sb.append(getRow(new String[] {fv(ai[i].getFriendlyName()),ai[i].getInstanceId(),
				(agent == null) ? "-" : fv(agent.getFriendlyName()),
				(ai[i].getMachineName() == null) ? "-" : fv(ai[i].getMachineName()),
				(lLast > 0) ? CloudClient.toGMT(new Date(lLast)) : "not connected",
				ai[i].isUninstall() ? "yes" : "no",""+ai[i].getOnDemandTests().size(),
				getLink("agents",new String[] {"action","download","instanceid",ai[i].getInstanceId()},"rta.exe"),
				getFormStart("agents","runnow",asId)+"<select name=\"testid\">"+sbTests+
				"</select> <input type=\"submit\" value=\"Run now\"></form>"+
				getButton("agents","uninstall","Uninstall",asId)+getButton("agents","deleteinstance","Delete",asId)}));
		}
		return sb.toString();
	}

	//===================================
	// Cloud locations: the controller's locations (CloudRegister) with the cloud licence
	// counts; Add asks the controller for a virtual ACT at a location (/cloud/addme, sent
	// with the parameters of CloudRegister.sendCloudDelMe) and shows its reply
	private int doCloudLocations(Vector vHdr,String type,KeyValueLine kvl) throws IOException
	//===================================
	{
		String sMessage = "";
		String sLocn = getText(kvl,"locn");
		if (type.equals("POST") && (sLocn != null))
		{
			String sAddress = INI.getCloudCommunicationAddress(); // unset: the controller takes the caller's
			// A plain http request to the controller on port 80, made while this request waits for
			// its answer.
			byte[] ab = U.readUrl(new URL("http","cloud.example",80,"/myspeed/cloud/addme?unid="+
				Boot.getLH().sSysIdHashHostid()+((sAddress == null) ? "" : "&ip="+sAddress)+"&port="+
				INI.getCloudCommunicationPort()+"&locn="+URLEncoder.encode(sLocn,StandardCharsets.UTF_8)));
			// A null from readUrl is shown as 'no reply'.
			String sReply = (ab == null) ? "no reply" : new String(ab,StandardCharsets.ISO_8859_1).trim();
			// Replies 200, 551 and 550 get a note; any other reply is shown as it is.
			sMessage = "Add "+sLocn+": the controller answered "+sReply+(sReply.equals("200") ?
				" (account created)." : sReply.equals("551") ? " (account exists, address updated)." :
				sReply.equals("550") ? " (wrong parameters)." : ".");
			Boot.appLog("MySpeedClient.doCloudLocations "+sMessage,2906,10);
		}
		CloudLicenses cl = Boot.getCloudLicenses();
		Hashtable ht = CloudRegister.getCloudLocations();
		StringBuffer sb = new StringBuffer();
		// Locations are listed in sorted order.
		for (Object o : new TreeSet(ht.keySet()))
		{
			String sLoc = (String) o;
			KeyValueLine kv = new KeyValueLine((String) ht.get(sLoc),",");
			sb.append(getRow(new String[] {fv(sLoc),fv(kv.get("lat")),fv(kv.get("long")),
				(kv.get("disable") == null) ? "no" : "yes",cl.isLocationPermitted(sLoc) ? "yes" : "no",
				getButton("cloud","add","Add",new String[] {"locn",sLoc})}));
		}
		return sendTemplate(vHdr,"cloud.html",new String[] {"LOCATIONROWS","AVAILABLE","INUSE","DAYS","MESSAGE"},
			new String[] {sb.toString(),""+cl.getNumLicensesAvailable(),""+cl.getInUseToday(),
				""+cl.getExpireInNDays(),sMessage},null);
	}

	//===================================
	// The cloud controller's calls back (CloudClient.doSendEchoIp, CloudCalling): echoip
	// answers 200 to the key this server sent with its address list (CloudRegister);
	// calling gives the address the controller reached this server at, kept as its
	// external address
	private int doCloud(Vector vHdr,String line,KeyValueLine kvl) throws IOException
	//===================================
	{
		// '501' unless the check below passes; the HTTP status is 200 either way, with the result
		// in the body.
		String rslt = "501";
		if (line.equals(CloudClient.webDir()+"/cloud/echoip"))
		{
			// No key is set until a list was sent
			if ((Boot.getCloudEchoKey().length() > 0) && Boot.getCloudEchoKey().equals(kvl.get("k",null)))
			{
				rslt = "200";
			}
		}
		else if (kvl.get("i",null) != null)
		{
			// The address arrives encoded and is decoded before it is stored.
			INI.setCloudCommunicationAddress(ED.decode(kvl.get("i",null)));
			rslt = "200";
		}
		Boot.appLog("MySpeedClient.doCloud "+line+" from "+m_ip+" rslt="+rslt,2905,10);
		return sendHeaderBody(200,vHdr,"text/plain",rslt);
	}

	//===================================
	// Satellite servers: list with status, add, delete, download satellite.ini
	private int doSatellites(Vector vHdr,String type,KeyValueLine kvl) throws IOException
	//===================================
	{
		String sMessage = "";
		String sDownload = kvl.get("download");
		// A download argument sends satellite.ini for that satellite instead of the page.
		if (sDownload != null)
		{
			SatelliteServer ss = Boot.getSatelliteServers(false).getSatelliteServer(sDownload);
			if (ss == null)
			{
				return sendNotFound(vHdr);
			}
			// The satellite calls this server at the host the browser used, on its http port
			String sHost = getHeaderValue("Host");
			if (sHost == null)
			{
				sHost = m_socket.getLocalAddress().getHostAddress();
			}
			// Strips a port from Host; the ']' check keeps the colons of a bare IPv6 address.
			// Example: '[::1]:8080' gives '[::1]', and '[::1]' stays as it is.
			int n = sHost.lastIndexOf(':');
			if (n > sHost.lastIndexOf(']'))
			{
				sHost = sHost.substring(0,n);
			}
			CloudClient.addHeaderValue(vHdr,"Content-Disposition","attachment; filename=\"satellite.ini\"");
			// The file gives the satellite this server's http port, not the port of the request.
			return sendHeaderBody(200,vHdr,"application/octet-stream","host="+sHost+":"+
				m_server.getBindPort()+"\r\nssid="+ss.getId()+"\r\n");
		}
		if (type.equals("POST"))
		{
			SatelliteServers edit = Boot.getSatelliteServers(true);
			boolean bSave = false;
			if ("delete".equals(kvl.get("action")))
			{
				// The id is removed from the active list even when it was not in the store.
				bSave = edit.deleteSatelliteServer(kvl.get("id",""));
				Boot.getActiveSatelliteList().remove(kvl.get("id",""));
				sMessage = bSave ? "The satellite server has been deleted." : "There is no such satellite server.";
			}
			else if (getText(kvl,"name") == null)
			{
				sMessage = "Please enter a name for the new satellite server.";
			}
			else
			{
				edit.addSatelliteServer(new SatelliteServer(Util.makeNewId(),getText(kvl,"name")));
				bSave = true;
				sMessage = "The satellite server has been added.";
			}
			if (bSave && !save(edit))
			{
				sMessage = "The satellite servers could not be saved.";
			}
		}
		StringBuffer sb = new StringBuffer();
		SatelliteServer[] as = Boot.getSatelliteServers(false).getSatelliteServers();
		for (int i=0; i<as.length; i++)
		{
			sb.append(getRow(new String[] {fv(as[i].getFriendlyName()),fv(as[i].getId()),
				fv(as[i].getServerURL()),fv(as[i].getStatus()),
				getLink("satellites",new String[] {"download",as[i].getId()},"satellite.ini"),
				getButton("satellites","delete","Delete",new String[] {"id",as[i].getId()})}));
		}
		return sendTemplate(vHdr,"satellites.html",new String[] {"SATELLITEROWS","MESSAGE"},
			new String[] {sb.toString(),sMessage},null);
	}

	//===================================
	// The satellite protocol (SatelliteServerThread), while the satellite
	// user holds AUTH_SATELLITE
	private int doSatellite(Vector vHdr,String line,KeyValueLine kvl,String sBody) throws IOException
	//===================================
	{
		Users users = Boot.getUsers(false);
		User su = (users == null) ? null : users.getSatelliteUser();
		if ((su == null) || !su.isAuthorised(User.AUTH_SATELLITE))
		{
			return sendForbidden(vHdr);
		}
		if (line.endsWith("/plugin"))
		{
			// Only an enabled plugin of this server, as the check-in lists them
			IPlugin plugin = Boot.getPlugins().getPlugin(kvl.get("plugin",""));
			byte[] ab = (plugin == null || !plugin.isEnabled()) ? null :
				Util.readFile(new File(Boot.pluginsDir(),plugin.getName()+".mcsplugin").toString());
			return (ab == null) ? sendNotFound(vHdr) : sendHeaderBody(200,vHdr,"application/octet-stream",ab);
		}
		String sId = kvl.get("ssid","");
		SatelliteServer ss = Boot.getSatelliteServers(false).getSatelliteServer(sId);
		// An unknown satellite id is told to uninstall.
		if (ss == null)
		{
			return sendHeaderBody(200,vHdr,"text/plain","uninstall\r\n");
		}
		// The values are "\"+Util.enc(value): read from the body as sent, since
		// URL-decoding turns the '+' of Base64 into ' '
		KeyValueLine kvb = new KeyValueLine((sBody == null) ? "" : sBody,"&");
		String sStatus = getSatelliteValue(kvb,"status","");
		String sURL = getSatelliteValue(kvb,"serverurl","-");
		if (sURL.startsWith("any/all"))
		{
			sURL = m_ip+sURL.substring(7); // Bound to every address: reached where it calls from
		}
		// Saved only when the status or URL changed, so a steady check-in writes nothing.
		if (!sStatus.equals(ss.getStatus()) || !sURL.equals(ss.getServerURL()))
		{
			SatelliteServers edit = Boot.getSatelliteServers(true);
			SatelliteServer ssEdit = edit.getSatelliteServer(sId);
			if (ssEdit != null)
			{
				ssEdit.setStatus(sStatus);
				ssEdit.setServerURL(sURL);
				save(edit);
			}
		}
		String sHost = "-".equals(sURL) ? m_ip : sURL;
		String sPort = "80";
		int n = sHost.lastIndexOf(':');
		if (n > 0)
		{
			sPort = sHost.substring(n+1);
			sHost = sHost.substring(0,n);
		}
		Boot.setActiveSatelliteEntry(sId,sHost,sPort,ss.getFriendlyName(),1,1);

		StringBuffer sb = new StringBuffer();
		// setConfig sets the satellite's port too: no options before it reports one
		if (Util.parseInt(getSatelliteValue(kvb,"BINDPORT","0"),0) > 0)
		{
			sb.append("options="+Util.enc(Util.hashTableToString(getSatelliteOptions(kvb),"\r\n","="))+"\r\n");
		}
		sb.append("plugins="+getPluginHashes(false)+"\r\n");
		return sendHeaderBody(200,vHdr,"text/plain",sb.toString());
	}

	//===================================
	// A check-in value "\"+Util.enc(value), or sDef
	private static String getSatelliteValue(KeyValueLine kvb,String sKey,String sDef)
	//===================================
	{
		String s = kvb.get(sKey);
		// A value without the leading backslash counts as missing and gives sDef; so does one that
		// does not decode.
		s = (s == null || !s.startsWith("\\")) ? null : Util.dec(s.substring(1));
		return (s == null) ? sDef : s;
	}

	//===================================
	// The options a satellite applies through PriraVik.setConfig: the settings
	// of this server's configuration page, but the satellite's own ports and
	// threads (from its check-in) and no e-mail account
	private static Hashtable getSatelliteOptions(KeyValueLine kvb)
	//===================================
	{
		GlobalSettings gs = Boot.getGlobalSettings(false);
		String sRedirect = gs.getRootPageRedirect();
		Hashtable h = new Hashtable();
		h.put("httpport",getSatelliteValue(kvb,"BINDPORT",""));
		h.put("sslport",getSatelliteValue(kvb,"SSLPORT",""));
		h.put("maxthreads",getSatelliteValue(kvb,"MAXTHREADS",""));
		h.put("searchports","checked".equals(getSatelliteValue(kvb,"SEARCHPORTSCHECKED","")) ? "yes" : "no");
		h.put("rootredirect",(sRedirect == null) ? "" : sRedirect.trim());
		h.put("enforcedelay",gs.isServerDelayEnabled() ? "yes" : "no");
		h.put("throttledelay",""+gs.getServerDelay());
		h.put("maximumdelay",""+gs.getMaximumDelay());
		h.put("enforceradelay",gs.isServerRADelayEnabled() ? "yes" : "no");
		h.put("throttleradelay",""+gs.getServerRADelay());
		// The limit applies only when both the number and the period are positive.
		h.put("limitusers",(gs.getTestLimitNumber() > 0 && gs.getTestLimitPeriod() > 0) ? "yes" : "no");
		h.put("limitnumtests",""+gs.getTestLimitNumber());
		h.put("limitnumtime",""+gs.getTestLimitPeriod());
		// The period is always sent as minutes.
		h.put("limitnumperiod","minutes");
		h.put("domains",gs.getCodebaseDomains());
		h.put("iforwarddomains",gs.getIForwardDomains());
		h.put("timezone",gs.getDBTimeZone());
		return h;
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
			// Remote agent tickets skip the per-computer limits.
			sTicket = m_server.nextTicket(m_ip,true);
		}
		else
		{
			// Per computer limits of the client configuration
			String sConfig = kvl.get("config");
			// A missing or invalid config name uses default.bin.
			AppletConfig config = new AppletConfig(new File(Boot.wwwDir(),
				(AppletConfig.isValidConfig(sConfig) ? sConfig : "default")+".bin"));
			config.load(true);
			// maxuses and maxusesdays count as 0 when missing.
			if (m_server.isPermittedTicket(m_ip,Util.parseInt(config.get("maxuses"),0),
				Util.parseInt(config.get("maxusesdays"),0)))
			{
				sTicket = m_server.nextTicket(m_ip,false);
			}
			else
			{
				// The refusal text comes from the configuration's hitmaxtests.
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
		// Example: '/myspeed/plugin/voip/run' gives 'voip'.
		String sName = line.substring((CloudClient.webDir()+"/plugin/").length());
		int n = sName.indexOf('/');
		if (n >= 0)
		{
			sName = sName.substring(0,n);
		}
		IPlugin plugin = Boot.getPlugins().getPlugin(sName);
		Vector vNames = new Vector();
		Vector vValues = new Vector();
		// Query then body fields, in order and with duplicates, URL-decoded but without the
		// bracket escaping of getArgs.
		addParms(m_getArgs,vNames,vValues);
		if (sBody != null && isFormBody())
		{
			addParms(sBody,vNames,vValues);
		}
		// A missing or disabled plugin, or a null response, gives 404.
		HttpResponse r = (plugin == null || !plugin.isEnabled()) ? null : 
			plugin.getHttpResponse(this,line,kvl,vNames,vValues,m_bSSL);
		if (r == null)
		{
			return sendNotFound(vHdr);
		}
		// The plugin's own headers follow those already set.
		for (int i=0; r.vHeaders != null && i<r.vHeaders.size(); i++)
		{
			vHdr.addElement(r.vHeaders.elementAt(i));
		}
		return sendHeaderBody(r.nCode,vHdr,r.sContentType,
			(r.abData == null) ? new byte[0] : r.abData);
	}

	//===================================
	// The decoded arguments of "a=1&b=2", their angle brackets escaped
	private static KeyValueLine getArgs(String s)
	//===================================
	{
		return CloudClient.makeSafe(CloudClient.httpDecode(new KeyValueLine(s,"&")));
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
			// A piece without '=' is a name with an empty value. Example: 'a=1&b' gives names a, b
			// and values '1', ''.
			int n = sPair.indexOf('=');
			vNames.addElement(CloudClient.httpDecode((n < 0) ? sPair : sPair.substring(0,n)));
			vValues.addElement((n < 0) ? "" : CloudClient.httpDecode(sPair.substring(n+1)));
		}
	}

	//===================================
	// Test results. POST /PriraVik/report[intermediate] (a "!!cprs" body is decompressed by
	// getOptionalBody) and GET /monitor/gotresponse store one result and answer "testid=<n>"
	// ("ok" for gotresponse); /db/report?id=<record>[.<server>] shows a stored result.
	private int doResults(Vector vHdr,String type,String line,KeyValueLine kvl,String sBody)
	throws IOException
	//===================================
	{
		String webdir = CloudClient.webDir();
		if (line.equals(webdir+"/db/report"))
		{
			return doReport(vHdr,kvl);
		}
		boolean bMonitor = line.equals(webdir+"/monitor/gotresponse");
		// The monitor sends its result as the query, the others as the body.
		String sRaw = bMonitor ? m_getArgs : sBody;
		Database db = Boot.getDatabase();
		if ((sRaw == null) || (db == null))
		{
			// No body, or a "!!cprs" body that did not decompress; no database on a satellite
			Boot.appLog("MySpeedClient result from "+m_ip+" not stored: "+
				((db == null) ? "no database" : "no data"),2903,10);
			return sendHeaderBody(400,vHdr,"text/plain","error=no data");
		}
		KeyValueLine kv = getArgs(sRaw);
		if (bMonitor)
		{
			// The monitor callback names its agent instance and test specification
			if ((kv.get("sid") == null) && (kv.get("instance") != null))
			{
				// Example: instance 'abc' becomes sid 'rta.abc'.
				kv.set("sid","rta."+kv.get("instance"));
			}
			if ((kv.get("testspecid") == null) && (kv.get("testspec") != null))
			{
				kv.set("testspecid",kv.get("testspec"));
			}
		}
		// A result forwarded by another server (DatabaseForwardResults) keeps the sender's
		// record id, address and lookups; its server serial (a long) becomes a positive server id,
		// so its records never mix with this server's own (server 0)
		boolean bForwarded = (kv.get("recordid") != null) && (kv.get("serverserial") != null);
		// Example: serial 5000000000 % 2147483647 = 705032706, the server id; a remainder of 0
		// becomes 1.
		int nServerId = bForwarded ?
			Math.max(1,(int) Math.abs(Util.parseLong(kv.get("serverserial"),0L) % Integer.MAX_VALUE)) : 0;
		PluginTest test = PluginTest.fromNetString(System.currentTimeMillis(),
			bForwarded ? kv.get("ip",m_ip) : m_ip,kv.get("testto"),kv,sRaw,true);
		if (test == null)
		{
			Boot.appLog("MySpeedClient result from "+m_ip+" not stored: unknown plugin "+
				kv.get("plugin"),2904,10);
			return sendHeaderBody(400,vHdr,"text/plain","error=unknown plugin");
		}
		// alIds[0] is the stored record id, used for the detail file, and alIds[1] the test id
		// sent back.
		long[] alIds = bForwarded ? test.save(db,Util.parseLong(kv.get("recordid"),0L),nServerId,
			kv.get("isp"),kv.get("hostname"),kv.get("testto"),kv.get("cc")) : test.save(db,0,0);

		// The detail.* keys go to the record's detail file, with the time to find the record by
		DetailFile df = db.getDetailFile(alIds[0],Math.max(0,nServerId));
		df.setDate(test.getTime());
		for (Enumeration e = kv.keys(); e.hasMoreElements();)
		{
			String sKey = (String) e.nextElement();
			if (sKey.startsWith("detail."))
			{
				df.setKey(sKey.substring("detail.".length()),kv.get(sKey));
			}
		}
		df.save();
		m_server.incrementTestsCount();
		m_server.incrementPostCount();
		return sendHeaderBody(200,vHdr,"text/plain",bMonitor ? "ok" : "testid="+alIds[1]);
	}

	//===================================
	// One stored result: its master record, plugin fields and detail
	private int doReport(Vector vHdr,KeyValueLine kvl) throws IOException
	//===================================
	{
		if (!isAuthorised(User.AUTH_DATABASE|User.AUTH_ADMIN_ALL))
		{
			return sendNotAuthorised(vHdr,CloudClient.webDir()+"/db/report?"+m_getArgs);
		}
		String sId = kvl.get("id","");
		int n = sId.indexOf('.');
		// Example: '123.7' gives record 123 of server 7; '123' gives server 0.
		long lRecordId = Util.parseLong((n < 0) ? sId : sId.substring(0,n),0L);
		int nServerId = (n < 0) ? 0 : Util.parseInt(sId.substring(n+1),0);
		Database db = Boot.getDatabase();
		// The detail file's date finds the day of the master file record.
		DetailFile df = ((db == null) || (lRecordId <= 0)) ? null : db.getDetailFile(lRecordId,nServerId);
		MasterFileRecord r = ((df == null) || !df.exists()) ? null :
			db.getMasterFile().getRecord(df.getDate(),lRecordId,nServerId);
		PluginTest t = (r == null) ? null : PluginTest.fromMasterFileRecord(r,db);
		IPlugin plugin = (t == null) ? null : t.getPlugin();
		if (plugin == null)
		{
			return sendNotFound(vHdr);
		}
		MasterFile mf = db.getMasterFile();
		StringBuffer sb = new StringBuffer();
		addReportRow(sb,"Time",CloudClient.toGMT(new Date(r.lTime)));
		addReportRow(sb,"Test ID",""+r.lTestId);
		// Without the IP right the address is shown as '-'.
		addReportRow(sb,"IP address",isAuthorised(User.AUTH_DATABASEIPS|User.AUTH_ADMIN_ALL) ?
			IPToRIR.numToIP(r.lLowIP,true) : "-");
		addReportRow(sb,"Host name",mf.getNodeName(r.nHostName));
		addReportRow(sb,"ISP",mf.getIspName(r.nIsp));
		addReportRow(sb,"Country",new String(r.cc));
		addReportRow(sb,"Tested to",mf.getTestTo(r.nTestTo));
		addReportRow(sb,"Session",mf.getSessionId(r.nSid));
		addReportRow(sb,"Test specification",""+r.nTestSpecId);
		DatabaseField[] fields = plugin.getAllDatabaseFields();
		for (int i=0; fields != null && i<fields.length; i++)
		{
			addReportRow(sb,fields[i].displayName,fields[i].format(plugin.getDatabaseValueForField(
				fields[i],t))+((fields[i].units == null || fields[i].units.length() == 0) ? "" : " "+fields[i].units));
		}
		Vector vKeys = new Vector();
		for (Enumeration e = df.keys(); e != null && e.hasMoreElements();)
		{
			vKeys.addElement(e.nextElement());
		}
		String[] asKeys = U.sort((String[]) Util.renderVector(vKeys,String.class));
		StringBuffer sbDetail = new StringBuffer();
		for (int i=0; asKeys != null && i<asKeys.length; i++)
		{
			// The 'd' key is not listed.
			if (!asKeys[i].equals("d"))
			{
				sbDetail.append("<h2>"+HTML.xsssafe(asKeys[i],"txt")+"</h2>\r\n<pre>"+
					HTML.xsssafe(df.getKey(asKeys[i]),"txt")+"</pre>\r\n");
			}
		}
		// A forwarded result shows as '<id>.<server>', the same form doReport's id argument reads.
		return sendTemplate(vHdr,"report.html",new String[] {"TESTNAME","RECORD","ROWS","DETAIL"},
			new String[] {plugin.getDisplayName(),r.lRecordId+((r.nServerId > 0) ? "."+r.nServerId : ""),
				sb.toString(),sbDetail.toString()},null);
	}

	//===================================
	private static void addReportRow(StringBuffer sb,String sName,String sValue)
	//===================================
	{
		// Both name and value are escaped here; a null value shows '-'.
		sb.append("<tr><th align=\"left\">"+HTML.xsssafe(sName,"txt")+"</th><td>"+
			HTML.xsssafe((sValue == null) ? "-" : sValue,"txt")+"</td></tr>\r\n");
	}

	//===================================
	// RFC 6455 handshake, then the socket belongs to a WebSocketProcessor
	private int doWebSocket(Vector vHdr) throws IOException
	//===================================
	{
		String sKey = getHeaderValue("Sec-WebSocket-Key");
		// No key, or websockets not allowed: 403, and the connection stays HTTP.
		if ((sKey == null) || !Boot.isWebSocketAllowed())
		{
			return sendForbidden(vHdr);
		}
		String sAccept;
		try {
			// The accept value is the Base64 of the SHA-1 of the key plus the fixed GUID, as RFC
			// 6455 requires.
			sAccept = Base64VW.encode(MessageDigest.getInstance("SHA-1").digest(
				U.stob(sKey+WEBSOCKET_GUID)));
		}
		catch (Exception e) {
			throw new IOException("WebSocket digest:"+e.getMessage());
		}
		// The 101 reply is written by hand, since sendHeader would add Content-Length, the cookie
		// and the extra headers.
		println("HTTP/1.1 101 Switching Protocols");
		println("Upgrade: websocket");
		println("Connection: Upgrade");
		println("Sec-WebSocket-Accept: "+sAccept);
		println("");
		flushOutput();
		// Set before the processor starts, so run's finally leaves the socket open and the loop
		// ends.
		m_bWebSocket = true;
		// m_in is handed over, so bytes buffered after the handshake reach the processor; it
		// writes to the socket's own output, not the buffered m_out.
		new WebSocketProcessor(this,m_in,m_socket.getOutputStream());
		return 101;
	}

	//===================================
	private String getHeaderValue(String sKey)
	//===================================
	{
		return CloudClient.getHeaderValue(m_header,sKey);
	}

	//===================================
	private boolean isFormBody()
	//===================================
	{
		String s = getHeaderValue("Content-Type");
		// No Content-Type counts as a form; the check ignores case and any '; charset' suffix.
		return (s == null) || s.toLowerCase().startsWith("application/x-www-form-urlencoded");
	}

	//===================================
	private int sendHeader(int resp,Vector vHeader,int iLen,String sContentType) 
	throws IOException
	//===================================
	{
		// Always answers HTTP/1.0, even on a keep-alive connection.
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

		// A 404 carries no cookie; the flag stays set, so a later response on the connection can
		// still send it.
		if ((resp != 404) && (m_bSetSessionCookie))
		{
			CloudClient.addHeaderValue(vHeader,"Set-Cookie","uid="+m_lUID+"; path=/"+
				((Boot.getGlobalSettings(false).isCookieSetSecure())?";secure":"")+
				";HttpOnly");
		}
		// Headers of headersm.txt and headers.txt (none on a satellite)
		Vector vExtra = Boot.getMySpeedClientHeaders();
		// Blank extra lines are skipped, since a blank line would end the header early.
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
		// The length is the byte count, so Content-Length fits multi-byte UTF-8 text.
		int iHdrResp = sendHeader(iResp,vHdr,abData.length,sContentType);
		write(abData,abData.length);
		return iHdrResp;
	}

	//===================================
	private int sendHeaderBody(int iResp,Vector vHdr,String sContentType,String sData) 
	throws IOException
	//===================================
	{
		// Text is sent as UTF-8, the charset sendHeader adds for text/html.
		return sendHeaderBody(iResp,vHdr,sContentType,sData.getBytes("UTF-8"));
	}

	//===================================
	// A page of www/templates filled by HTML.getTemplate
	private int sendTemplate(Vector vHdr,String sTemplate,String[] asFind,
		String[] asReplace,String[] asParts) throws IOException
	//===================================
	{
		String sPage = HTML.getTemplate(this,sTemplate,asFind,asReplace,asParts);
		// A template that cannot be filled gives a 500 page.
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
		// The Location header carries the URL as given; only the body's link is escaped.
		return sendHeaderBody(302,vHdr,"text/html","<html><body><a href=\""+
			fv(sUrl)+"\">"+fv(sUrl)+"</a></body></html>");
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
	private void flushOutput()
	//===================================
	{
		try 
		{
			// A failed flush is swallowed, so processRequests still counts and logs the hit.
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
		// checkRequestLine returns null for an accepted line, else the reason.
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
		// Logged to the hack log, then thrown so that run ends the connection.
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
			// The blank line ends the header and is not kept.
			if (sValue.equals("")) break;
			// The line after the 10000th throws, ending the connection.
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
				// End of stream throws, so a closed connection never gives a null line.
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
				// mark(1) lets reset put back a byte that is not LF, so a bare CR ends the line
				// without eating the next line's first byte.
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
			// Checked before append, so a line may hold MAX_LINE chars; the hack log gets its
			// first 200.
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
		// A body is read only when this header is present; without it a POST has a null body.
		String sCL = getHeaderValue("Content-length");
		if (sCL == null)
		{
			return null; // Optional body is not present
		}
		// A non-numeric length throws NumberFormatException, which run logs as it ends the
		// connection.
		int iMax = Integer.parseInt(sCL);
		// Over 20 MB (20971520 bytes) is refused as a hack before any allocation.
		if (iMax > 20*1024*1024)
		{
			throwHackException("ContentLengthTooLarge",sCL);
		}
		// A negative length reads no body.
		byte [] byBody = new byte[Math.max(0,iMax)];
		int iOffset = 0;
		while (iOffset < byBody.length)
		{
			// read may return fewer bytes than asked; the loop repeats until the declared length
			// is in.
			int iBlk = m_in.read(byBody,iOffset,byBody.length-iOffset);
			if (iBlk < 0)
			{
				throw new EOFException();
			}
			iOffset += iBlk;
		}
		// Counted before decompression, as the raw bytes received.
		m_nInput += iOffset;
		// Test if contents compress
		if (CloudClient.isCprs(byBody))
		{
			// A compressed body is replaced by its decompressed form; doResults treats a null
			// result as no data.
			byBody = CloudClient.decompressCprs(byBody);
		}
		return byBody;
	}
}
