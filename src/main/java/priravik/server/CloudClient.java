package priravik.server;

import com.pelvetro.ip.IP;
import com.pelvetro.util.ED;
import com.pelvetro.util.U;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;

/**
* <p> CloudClient serves the cloud registration and echo requests of one
* client connection.
*/
public class CloudClient implements java.lang.Runnable
{
	// Names used for formatting the GMT date stamp
	private static String days[] = {"Sun","Mon","Tue","Wed","Thu","Fri","Sat"};
	private static String months[] = {"Jan","Feb","Mar","Apr","May","Jun","Jul",
		"Aug","Sep","Oct","Nov","Dec"};

	//===================================
	// Instance Fields
	//===================================
	private CloudManager m_server;
	private Socket m_socket; 
	private Thread m_thread; 		// Thread we are associated with
	private InputStream m_in; 		// Byte input stream
	private OutputStream m_out; 	// Byte output stream
	private int m_nOutput; 		// Number of bytes of data returned to client
	private String m_ip; 			// IP address of user

	private long[] m_enc; 			// Encoding parameters
	private String m_getArgs; 	/// Arguments following ? for GET request
	private Vector m_header; 		// All header information
	
	private boolean m_bSetSessionCookie; // Set the session cookie
	private long m_lUID; 			// Session cookie ID

	private byte m_buffer[] = new byte[18000]; // Buffered input
	private int m_beg=0; 		// Where valid input starts in m_buffer
	private int m_pos=0; 		// Current position in buffer
	private int m_end=0; 		// Where valid input ends in m_buffer
	private boolean m_eatNL=false; 	// Eat next byte if LF
	
	//===================================
	public static String toGMT(Date date)
	//===================================
	{
		// Shift local time to GMT
		Date d = new Date(date.getTime()+date.getTimezoneOffset()*60000);
		return days[d.getDay()]+", "+U.zfill(d.getDate(),2)+" "
			+months[d.getMonth()]+" "+(1900+d.getYear())+" "+U.zfill(d.getHours(),2)
			+":"+U.zfill(d.getMinutes(),2)+":"+U.zfill(d.getSeconds(),2)+" GMT";
	}
	
	public CloudClient(CloudManager server, Socket socket)
	//===================================
	{
		m_server = server;
		m_socket = socket;
		setBufferSizes();
		m_ip = m_socket.getInetAddress().getHostAddress();
		// Send this client to the thread pool for execution
		try 
		{
			Boot.getThreadPool().execute(this);
		}
		catch (RejectedExecutionException e) {
			try {
				InetAddress inet = m_socket.getInetAddress();
				String ip = (inet == null) ? null : inet.getHostAddress();
				Boot.appLog("CloudClient Unable to process request from "+ip+
					" - server is too busy"+
					"(limit="+INI.getServerMaxClientThreads()+"). "+
					"Connection rejected.", 3301, 10);
				m_socket.close();
			}
			catch (Exception e2) {
				// Ignore exception
			}
		}
	}
	//===================================
	private void setBufferSizes()
	//===================================
	{
		try {
			// Set send and receive buffers to 32K
			Method m = m_socket.getClass().
				getMethod("setSendBufferSize", new Class[] {int.class});
			m.invoke(m_socket, new Object[] {new Integer(32*1024)});
			m = m_socket.getClass().
				getMethod("setReceiveBufferSize", new Class[] {int.class});
			m.invoke(m_socket, new Object[] {new Integer(32*1024)});
		}
		catch (Throwable e) {
			// Ignore - do nothing
		}
	}
	
	public void run()
	//===================================
	{
		try 
		{
			m_in = m_socket.getInputStream(); 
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
				Boot.appLog("CloudClient.run exception:"+e.getMessage(),3302,10);
			}
		}
		finally 
		{
			closeSocket();
		} 
	} 
	
	public void closeSocket() 
	//===================================
	{
		try {
			m_socket.close();
		}
		catch (Exception e) {
			// Ignore
		}
	}
	//===================================
	static final String webDir()
	//===================================
	{
		return "/myspeed";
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
			String mline = doReadLine();
			InetAddress inet = m_socket.getInetAddress();
			String ip = (inet == null) ? null : inet.getHostAddress();

			String webdir = webDir();

			if (mline != null) 
			{
				validateRequestLine(mline);
				int iRrespCode = 200; // Assume OK response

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
				m_thread.setName("CloudClient("+(ip==null ? "[X]" : ip)+" "+type+
					" "+line+")"); 

				String query = getHeaderValue("Host");
				m_getArgs = ""; 		// Arguments to GET
				int n = line.indexOf('?');
				if (n > 0) 
				{
					m_getArgs = line.substring(n+1);
					line = line.substring(0,n);
				}
				KeyValueLine kvl = makeSafe(httpDecode(
					new KeyValueLine(m_getArgs,"&"))); 

				byte[] abBody = getOptionalBody(); // Body part if any
				String sBody = (abBody == null) ? null : new String(abBody); 

				bKeepAlive = "Keep-Alive".equalsIgnoreCase(getHeaderValue(
					"Connection")); 

				Vector vResponseHeader = new Vector(); 
				addHeaderValue(vResponseHeader, "Server", Boot.appSupplier()+" "+
					Boot.appNameVer()); 
				addHeaderValue(vResponseHeader, "Date", toGMT(new Date()));
					
				// Strip script characters from the body of all except POST requests
				if (!type.equals("POST") && sBody != null)
				{
					sBody = removeJavaScript(sBody);
				}
				
				if ((!type.equals("GET")) && (!type.equals("POST")))
				{
					// Anything but GET and POST is forbidden and ends the connection
					iRrespCode = sendForbidden(vResponseHeader);
					bKeepAlive = false;
				}
				else
				{
					if (bKeepAlive) 
					{
						addHeaderValue(vResponseHeader, "Connection", "Keep-Alive"); 
					}
					if (line.equals(webdir+"/cloud/accessregister"))
					{
						sendHeaderBody(200,vResponseHeader,"text/plain", Boot.getCloudManager().getLocations());
					}
					else if (line.equals(webdir+"/cloud/echolist")) 
					{
						doEchoList(vResponseHeader,kvl);
					}
					else if (line.equals(webdir+"/cloud/echo")) 
					{
						doEchoRespond(vResponseHeader,kvl);
					}
					else if (line.equals(webdir+"/cloud/addme")) 
					{
						doAddUserMCS(vResponseHeader,kvl);
					}
					else if (line.equals(webdir+"/cloud/delme")) 
					{
						doDelUserMCS(vResponseHeader,kvl);
					}
				}
				flushOutput(); // Force output stream to send all data
				
				m_server.logHit(m_ip, query, mline, iRrespCode, m_nOutput,
					!bFirstPass, System.currentTimeMillis()-beginTiming);
			}
			bFirstPass = false; 	// After first, we are at second and beyond
			m_thread.setName("CloudClient("+(ip==null ? "[X]" : ip)+
				" [Keep-alive wait])"); 
		} while (bKeepAlive);
	}
	//===================================
	private void doDumpheadersAppLog()
	//===================================
	{
		int mx = (m_header==null) ? 0 : m_header.size();
		for (int i=0;i<mx;i++) 
		{
			String hdr = m_header.elementAt(i).toString();
			Boot.appLog("CloudClient.doDumpheadersAppLog"+i+" ip="+m_ip+
				" value "+hdr);
			
		}
	}
	// Asks every listed address that is the caller's own to echo back
	public int doEchoList(Vector vHdr,KeyValueLine kvl) 
	throws IOException
	//===================================
	{
		String rslt="200";
		String l = kvl.get("l",null);
		String k = kvl.get("k",null);
		String sP = kvl.get("p",null);
		int p = 0;
		try {
			p = Integer.parseInt(sP);
		}
		catch (Exception e) {
			// ignore, safe default
		} 
		if ((l != null)&&(k != null)&&(p != 0)) {
			String ipStrs = ED.decode(l);
			if ((ipStrs.length() > 0)&&(ipStrs.indexOf(",") == -1)) {
				Boot.appLog("CloudClient.doEchoList single="+ipStrs,3306,10);
				doSendEchoIp(k,ipStrs,p);
			}
			else {
				StringTokenizer st = new StringTokenizer(ipStrs,",");
				int mx = st.countTokens();
				for (int i=0;((st != null)&&(i < mx));i++) {
					String ipTk = st.nextToken();
					Boot.appLog("CloudClient.doEchoList multiple="+ipTk,3307,10);
					doSendEchoIp(k,ipTk,p);
				}
			}
		}
		Boot.appLog("CloudClient.doEchoList kvl="+kvl.toString()+
			" rslt="+rslt,3308,10);
		return sendHeaderBody(200,vHdr,"text/plain",rslt);
	}
	// Calls back the requesting address and reports the caller's IP
	public int doEchoRespond(Vector vHdr,KeyValueLine kvl) 
	throws IOException
	//===================================
	{
		String rslt;
		String i = ED.decode(kvl.get("i",null));
		String p = kvl.get("p",null);
		int nP = 0;
		try {
			nP = Integer.parseInt(p);
		}
		catch (Exception e) {
			// ignore, safe default
		} 
		if ((i != null)&&(nP != 0)) {
			if (i.startsWith("any/all") ||
				IP.isLocalHostUse(IP.toNum(i)) ||
				IP.isPrivateUse(IP.toNum(i))) {
				// Use the caller's address for wildcard, loopback or private addresses
				i = m_ip;
			}
			// Make a connection to their ip
			CloudCalling cc = new CloudCalling(m_server,i,nP);
			String ed = ED.decode(i);
			Boot.appLog("CloudClient.doEchoRespond called cc ip="+ed+
				" port="+nP+" m_ip="+m_ip,3309,10);
			rslt = "200ip="+ED.encode(m_ip);
		}
		else {
			rslt = "501"; // error or wrong request
		}
		Boot.appLog("CloudClient.doEchoRespond kvl="+kvl.toString()+
			" rslt="+rslt,3310,10);
		return sendHeaderBody(200,vHdr,"text/plain",rslt);
	}
	// Adds or refreshes the account of a user MCS
	public int doAddUserMCS(Vector vHdr,KeyValueLine kvl) 
	throws IOException
	//===================================
	{
		String rslt;
		String locn = kvl.get("locn",null); 
		String unid = kvl.get("unid",null); 
		String ip = kvl.get("ip",null); 
		String p = kvl.get("port","80"); 
		if ((ip == null) || ip.startsWith("any/all") ||
			IP.isLocalHostUse(IP.toNum(ip)) ||
			IP.isPrivateUse(IP.toNum(ip))) {
			// Use the caller's address for wildcard, loopback or private addresses
			ip = m_ip;
		}

		if ((locn==null)||(unid==null)||unid.equals("0")) 
		{ 
			rslt = "550"; // Wrong parameters
		}
		else {
			CloudManager CM = Boot.getCloudManager();
			String loc = (String) CloudManager.getCloudLocationHash().get(locn);  
			int n = -1;
			try {
				n = Integer.parseInt(loc);
			}
			catch (Exception e) {
				// ignore
			}
			String id = unid+((loc == null) ? locn : Util.zfill(n,3));
			CloudACT cact = (CloudACT) CloudManager.getCloudACTs().get(id);
			if (cact == null) {
				// Create new account
				cact = new CloudACT(id);
				cact.connected(); // new account must be connected
				cact.setUserMCS(ip); // Set userMCS address in it here
				cact.setUserPort(p); // Set userMCS port in it here
				cact.setLocation(locn); // Set location in it here
				cact.setVIP(CM.getNextVip(locn));
				cact.doSave(); // Store into file system
				CloudManager.getCloudACTs().put(id,cact); // Save in current list here
				rslt = "200"; // Accepted new account
			}
			else {
				rslt = "551"; // We already have it
				CloudManager.getCloudACTs().remove(id);
				cact.connected();
				cact.setUserMCS(ip); 		// Set userMCS address in it here
				cact.setUserPort(p); 	// Set userMCS port in it here
				cact.doSave(); 	// Save into file system
				CloudManager.getCloudACTs().put(id,cact); 	// Save in current list here
			}
		}
		Boot.appLog("CloudClient.doAddUserMCS kvl="+kvl.toString()+" rslt="+
			rslt,3311,10);
		return sendHeaderBody(200,vHdr,"text/plain",rslt);
	}
	// Marks the account of a user MCS for release
	public int doDelUserMCS(Vector vHdr,KeyValueLine kvl) 
	throws IOException
	//===================================
	{
		String rslt="200"; // Assume success
		String locn = kvl.get("locn",null); 
		String unid = kvl.get("unid",null); 
		String ip = kvl.get("ip",null); 
		if ((ip == null) || ip.startsWith("any/all") ||
			IP.isLocalHostUse(IP.toNum(ip)) ||
			IP.isPrivateUse(IP.toNum(ip))) {
			ip = m_ip; 
		}

		if ((locn==null)||(unid==null)||unid.equals("0")) 
		{ 
			rslt = "550"; // Wrong parameters
		}
		else {
			Boot.getCloudManager();
			String loc = (String) CloudManager.getCloudLocationHash().get(locn);  
			int n = -1;
			try {
				n = Integer.parseInt(loc);
			}
			catch (Exception e) {
				// ignore
			}
			String id = unid+((loc == null) ? locn : Util.zfill(n,3));
			CloudACT cact = (CloudACT) CloudManager.getCloudACTs().get(id);
			if (cact == null) {
				rslt = "552"; // Cannot find this one to release
			}
			else {
				cact.setReleaseMe();
				cact.doSave();
				CloudManager.getCloudACTs().put(id,cact);
			}
		}
		Boot.appLog("CloudClient.doDelUserMCS kvl="+kvl.toString()+" rslt="+rslt,3312,10);
		return sendHeaderBody(200,vHdr,"text/plain",rslt);
	}

	//===================================
	private void doSendEchoIp(String k, String ip, int tcpPort) 
	//===================================
	{
		if (!ip.equals(m_ip))
		{
			return; // Only the caller's own address is called back
		}
		DataInputStream br = null;	// Input of responses from the URL target	
		StringBuffer sbResp = new StringBuffer();
		try 
		{
			String sEncIp = ED.encode(ip);		
			String sEncTcp = ED.encode(""+tcpPort);

			URL url = new URL("http", ip, tcpPort,
				"/myspeed/cloud/echoip?k="+URLEncoder.encode(k,StandardCharsets.UTF_8)+"&i="+sEncIp+"&p="+sEncTcp);				
			URLConnection conn = url.openConnection(); 
			conn.setConnectTimeout(5000); // Limit time to 5 seconds
			conn.setReadTimeout(5000); // and each wait for the reply
			br = new DataInputStream(conn.getInputStream());
			// Process all responses
			String sLine = null;
			while ((sLine = br.readLine()) != null)
			{
				sbResp.append(sLine); // Add echo to output buffer
			}
			String rslt = sbResp.toString();
			if ((rslt != null)&&rslt.equals("200")) {
				Boot.appLog("CloudClient.doSendEchoIp 200 response from "+ip,3303,10);
			}
			else {
				Boot.appLog("CloudClient.doSendEchoIp response="+
					((rslt==null) ? "empty" : rslt),3304,10);
			}
		}
		catch (Exception e) 
		{
			Boot.appLog("CloudClient.doSendEchoIp ip="+ip+" port="+tcpPort+
				" exception:"+e.getMessage(),3305,10);
		}
	}
	
	public static void doSendMCSAccessCtConfig(
		String urlArgs,CloudACT cact) 
	//===================================
	{
		DataInputStream br = null;	// Input of responses from the URL target	
		StringBuffer sbResp = new StringBuffer();
		
		long beginTiming = System.currentTimeMillis();
		try 
		{
			URL url = new URL("http",cact.getusermcsip(),cact.getusermcsport(),
				"/myspeed/rta/accessctconfig?"+urlArgs);				
			HttpURLConnection conn = (HttpURLConnection) url.openConnection(); 
			conn.setConnectTimeout(5000); // Limit time to 5 seconds
			conn.setReadTimeout(5000); // and each wait for the reply
			if (cact.getUID() != null) {
				conn.setRequestProperty("Cookie","uid="+cact.getUID()+";");
			}
			br = new DataInputStream(conn.getInputStream());
			if (conn.getResponseCode() == 200) {
				String ac = conn.getHeaderField("Set-Cookie");
				if (ac != null) {
					cact.setUID(getCookie(ac,"uid"));
					cact.doSave(); // Update all saved copies
				}
			}
			// Process all responses
			String sLine = null;
			while ((sLine = br.readLine()) != null)
			{
				sbResp.append(sLine+"&"); // Add echo to output buffer
			}
			// Decompose parts
			KeyValueLine kvl = new KeyValueLine(sbResp.toString(),"&"); 
			String sTaskHashB = kvl.get("taskhash");
			String sInstId = kvl.get("instanceid");
			
			if ((sTaskHashB != null)&&!sTaskHashB.equals(cact.getuserhash())) {
				Boot.appLog("CloudClient.doSendMCSAccessCtConfig "+cact.getId()+
					" userhash change do save oldhash="+cact.getuserhash()+
					" new sTaskHashB="+sTaskHashB,3313,10);
				cact.setuserhash(sTaskHashB);
				if (sTaskHashB.equals("0")) {
					// remove yourself from load balancer
					Boot.getCloudManager();
					CloudManager.getCloudLoads();
					String rslt = CloudLoads.deleteUserMcsLoad(cact.getVIP(),cact.getusermcsip());
					Boot.appLog(
						"CloudClient.doSendMCSAccessCtConfig "+cact.getId()+
							" empty vip="+cact.getVIP()+
							" mcs="+cact.getusermcsip()+" rslt="+rslt,
						3314,10);
				}
				else {
					// Fetch the task list of the changed instance
					doSendMCSRtaTasks(sInstId,cact);
				}
			}
			// Finally update alive time of client
			cact.connected();
			cact.doSave();
		}
		catch (Exception e) {
			Boot.appLog("CloudClient.doSendMCSAccessCtConfig "+
				((cact == null) ? "cact is null" : cact.getId())+
				" exception "+e.getMessage()+" in "+
				(System.currentTimeMillis()-beginTiming)+" ms",3315,10);
		}
	}
	// Removes the load of an MCS whose task list is empty
	private static void doRTAAccessZeroTasks(String sTasks,
		CloudACT cact) {
		if ((sTasks != null)&&(cact != null)) {
			try {
				StringTokenizer st = new StringTokenizer(sTasks,",");
				if (st.countTokens() == 6) {
					// Skip the first three fields
					st.nextToken();
					st.nextToken();
					st.nextToken();
					String act = st.nextToken(); // equals ";" when empty
					if ((act != null)&&act.equals(";")) {
						Boot.getCloudManager();
						CloudManager.getCloudLoads();
						String rslt = CloudLoads.deleteUserMcsLoad(cact.getVIP(),cact.getusermcsip());
						Boot.appLog(
							"CloudClient.doRTAAccessZeroTasks empty vip="+cact.getVIP()+
								" mcs="+cact.getusermcsip()+" rslt="+rslt,
							3316,10);
					}
				}
				
			}
			catch (Exception e) {
				Boot.appLog("CloudClient.doRTAAccessZeroTasks:"+e.getMessage(),3317,10);
			}
		}
	}
	// Requests the task list of an MCS instance and updates its load file
	private static void doSendMCSRtaTasks(String sInstId, CloudACT cact) 
	//===================================
	{
		DataInputStream br = null;	// Input of responses from the URL target	
		StringBuffer sbResp = new StringBuffer();
		try 
		{
			URL url = new URL("http", 
				cact.getusermcsip(), 
				cact.getusermcsport(),
				"/myspeed/rta/tasks?local=n&pver=2&version=12&instanceid="+sInstId);				
			HttpURLConnection conn = (HttpURLConnection) url.openConnection(); 
			conn.setConnectTimeout(5000); // Limit time to 5 seconds
			conn.setReadTimeout(5000); // and each wait for the reply
			if (cact.getUID() != null) {
				conn.setRequestProperty("Cookie","uid="+cact.getUID()+";");
			}
			br = new DataInputStream(conn.getInputStream());
			if (conn.getResponseCode() == 200) {
				String ac = conn.getHeaderField("Set-Cookie");
				if (ac != null) {
					cact.setUID(getCookie(ac,"uid"));
					cact.doSave(); // Update all saved copies
				}
			}
			// Process all responses
			String sLine = null;
			while ((sLine = br.readLine()) != null)
			{
				sbResp.append(sLine+"\r\n"); // Add echo to output buffer
			}
			// Locate the tasks= line
			String sTasks = null;
			StringTokenizer st = new StringTokenizer(sbResp.toString(),"\r\n");
			int mx = st.countTokens();
			for (int i=0;((st != null)&&(i < mx)); i++) {
				String mchk = st.nextToken();
				if (mchk.startsWith("tasks=")) {
					sTasks = mchk.substring(6);
				}
			}
			doRTAAccessZeroTasks(sTasks,cact); // Which may remove load
			Boot.appLog(
				"CloudClient.doSendMCSRtaTasks "+cact.getId()+" ip="+
					cact.getusermcsip()+" tasks="+((sTasks==null) ? "null" : sTasks),
				3318,10);
			Boot.getCloudManager();
			CloudManager.getCloudLoads();
			CloudLoads.chooseLoadFile(cact.getVIP(),
				cact.getusermcsip(),
				cact.getId(),
				sTasks
			);
		}
		catch (Exception e) 
		{
			Boot.appLog("CloudClient.doSendMCSRtaTasks "+cact.getId()+" exception "+e.getMessage(),3319,10);
		}
	}
	
	//===================================
	static String getCookie(String cook,String sKey) 
	//===================================
	{
		if (cook != null) {
			String sFindKey = sKey+"=";
			int n = cook.indexOf(sFindKey);
			if (n >= 0) {
				String sRtn = cook.substring(n+sFindKey.length());
				int m = sRtn.indexOf(';');
				return (m > 0) ? sRtn.substring(0,m) : sRtn;
			}
		}
		return null;
		
	}
	
	//===================================
	public int sendHeader(int resp,Vector vHeader,int iLen,String sContentType) 
	throws IOException
	//===================================
	{
		println("HTTP/1.0 "+resp+" "+resText(resp));
		
		// Add charset to HTML content type
		if ((sContentType != null) && (sContentType.trim().
			toLowerCase().equals("text/html")))
		{
			sContentType = "text/html; charset="+ "UTF-8";
		}
		
		// Add headers that all responses would get
		addHeaderValue(vHeader,"Content-Type",sContentType);
		addHeaderValue(vHeader,"Cache-Control","no-store");
		addHeaderValue(vHeader,"Pragma","no-cache");
		addHeaderValue(vHeader,"X-Frame-Options","deny");
		// Set HSTS if cookie set secure
		if (Boot.getGlobalSettings(false).isCookieSetSecure()) 
		{
			addHeaderValue(vHeader,"Strict-Transport-Security",
				"max-age=63072000; includeSubdomains; preload");
		}
		// Content length only when known
		if ((iLen >= 0)) 
			addHeaderValue(vHeader,"Content-Length",Integer.toString(iLen));
		
		if ((resp != 404) && (m_bSetSessionCookie))
		{
			addHeaderValue(vHeader,"Set-Cookie","uid="+m_lUID+"; path=/"+
				((Boot.getGlobalSettings(false).isCookieSetSecure())?";secure":"")+
				";HttpOnly");
		}
		
		int sMax = vHeader.size();
		for (int i=0; i<sMax; i++) 
		{
			String sLine = vHeader.elementAt(i).toString();
			println(sLine);
		}
		println(""); // Blank line ends the header
		m_nOutput = 0; // Reset output count for new request
		return resp;
	}
	
	//===================================
	static KeyValueLine httpDecode(KeyValueLine kvl)
	//===================================
	{
		Enumeration entries = (kvl == null) ? null : kvl.keys();
		while ((entries != null) && entries.hasMoreElements())
		{
			String sKey = (String) entries.nextElement();	
			String sOld = kvl.get(sKey);
			kvl.set(sKey,httpDecode(sOld));	
		}
		return kvl;	
	}
	//===================================
	static KeyValueLine makeSafe(KeyValueLine kvl)
	//===================================
	{
		// Escape angle brackets to prevent script injection
		Enumeration entries = (kvl == null) ? null : kvl.keys();
		while ((entries != null) && entries.hasMoreElements())
		{
			String sKey = (String) entries.nextElement();	
			String sOld = kvl.get(sKey);
			sOld = U.replace(sOld,"<","&lt;");
			sOld = U.replace(sOld,">","&gt;");
			kvl.set(sKey,sOld);	
		}
		return kvl;	
	}
	//===================================
	/**
	Replaces every single or double quote, semicolon and backtick with an underscore.
	**/
	static String removeJavaScript(String s)
		//===================================
	{
		String [] badStuff = {"'","\"",";","`"};
		for ( int i = 0; i < badStuff.length; ++i )
		{
			if (s.contains(badStuff[i]))
			{
				Boot.appLog("removeJavaScript remove "+badStuff[i]+" from "+s,3320,10);
				s = U.replace(s,badStuff[i],"_");
			}
		}
		return s;	
	}
	//===================================
	static String httpDecode(String rsLine) 
	//===================================
	{
		try {
			if (rsLine == null) return null;
			int n;
			int i = 0;
			String sLine = rsLine.replace('+',' ');
			StringBuffer sb = new StringBuffer();
			while ((n = sLine.indexOf('%',i)) >= 0) 
			{
				sb.append(sLine.substring(i,n));
				sb.append((char)Integer.parseInt(sLine.substring(n+1,n+3),16));
				i = n+3;
			}
			sb.append((i==0) ? sLine : sLine.substring(i,sLine.length()));
			return sb.toString();
		}
		catch (Exception e) {
			// Do not allow decoding error to take down this whole program
			System.out.println("ERROR decoding HTTP line: "+rsLine);
			return rsLine;
		}
	}
	//===================================
	static String resText(int rslt)
		//===================================
	{
		switch (rslt) 
		{	
			case 200: 
				return "OK";
			case 300: 
				return "Multiple Choices";
			case 301: 
				return "Moved Permanently";
			case 302: 
				return "Found";
			case 303: return "See Other";
			case 304: 
				return "Not Modified";
			case 305: 
				return "Use Proxy";
			case 307: 
				return "Temporary Redirect";
			case 400: 
				return "Bad Request";
			case 401: 
				return "Unauthorized";
			case 403: 
				return "Forbidden";
			case 404: 
				return "Not Found";
			case 405: 
				return "Method Not Allowed";
			case 406: 
				return "Not Acceptable";
			case 413: 
				return "Request Entity Too Large";
			case 500: 
				return "Internal Server Error";
			default: 
				return "";
		}
	}
	//===================================
	private void validateRequestLine(String sRequestLine) throws IOException
	//===================================
	{
		String sWhy = checkRequestLine(sRequestLine);
		if (sWhy != null)
		{
			throwHackException(sWhy,sRequestLine);
		}
	}
	//===================================
	// Returns why the request line is a hack attempt, or null if it is acceptable
	static String checkRequestLine(String sRequestLine)
	//===================================
	{
		if (sRequestLine.indexOf("..") >= 0)
		{
			// Reject /../ path traversal
			return "DotDot";
		}
		
		int iMax = sRequestLine.length();
		for (int i=0;  i<iMax; i++)
		{
			char ch = sRequestLine.charAt(i);
			if ((ch < ' ') || (ch > '~'))
			{
				return "Char"+(int)ch;
			}
		}
		if (iMax > 128*1024) // Request line too long
		{
			return "ReqLen";
		}
		return null;
	}
	//===================================
	/**
	* Reads all header lines but doesn't return blank line. A Vector containing
	* all strings is initially formed and returned once blank line encountered.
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
	public String getHeaderValue(String sKey)
	//===================================
	{
		return getHeaderValue(m_header,sKey);
	}
	//===================================
	static String getHeaderValue(Vector vHeader,String sKey)
	//===================================
	{
		// Match "Key: " case-insensitively and return the trimmed value
		String sSearchKey = sKey+": ";
		int iKeyLen = sSearchKey.length();
		int mx = (vHeader == null) ? 0 : vHeader.size();
		for (int i=0;i<mx;i++) 
		{
			String sVal = vHeader.elementAt(i).toString();

			if ((sVal.length() > iKeyLen) && 
				sSearchKey.equalsIgnoreCase(sVal.substring(0,iKeyLen)))
			{
				return sVal.substring(iKeyLen).trim();
			}
		}
		return null;
	}
	//===================================
	static void addHeaderValue(Vector vHdr,String sKey,String sVal)
	//===================================
	{
		vHdr.addElement(sKey+": "+sVal);
	}
	//===================================
	static long getIfModifiedTime(Vector vHeader) 
	//===================================
	{
		long rslt = 0L;
		try {
			rslt = (new Date(new StringTokenizer(getHeaderValue(vHeader,
				"If-Modified-Since").toString(),";").nextToken())).getTime();
		}
		catch (Exception e) {
			// Ignore as zero will be used
		}
		return rslt;
	}
	//===================================
	private String u2by(String rsLine) 
	//===================================
	{
		// XOR each char with the rolling key and split it into two bytes
		int iMax = rsLine.length();
		char[] aChar = new char[iMax*2];
		int iPos = 0;
		for (int i=0; i<iMax; i++) 
		{
			char c = rsLine.charAt(i);
			char nc = (char)(c ^ (m_enc[0] >>> 11));
			aChar[iPos++] = (char)((nc >> 0) & 0xFF);
			aChar[iPos++] = (char)((nc >> 8) & 0xFF);
			m_enc[0] = (m_enc[0] * m_enc[1] + m_enc[2] + ((long) c << 8)) ^
				m_enc[0] >>> 19;
		}
		return new String(aChar);
	}
	//===================================
	public void setEncodingParameters(long[] p)
	//===================================
	{
		m_enc = p;
	}
	
	//===================================
	private void print(String sLine ) throws IOException
	//===================================
	{
		write(U.toByteArray(sLine));
	}
	
	//===================================
	public void uprintln(String sLine ) throws IOException
	//===================================
	{
		write(u2by(sLine+"\n"));
	}
	//===================================
	public void println(String sLine) throws IOException
	//===================================
	{
		write(sLine+"\r\n");
	}
	//===================================
	public void write(String sString) throws IOException
	//===================================
	{
		write(U.stob(sString));
	}
	//===================================
	private void write(byte[] abData) throws IOException
	//===================================
	{
		write(abData,abData.length);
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
	private void throwHackException(String sWhy, String sLine) throws IOException
	//===================================
	{
		m_server.logHack(m_ip,sWhy,sLine);
		throw new IOException(sWhy);
	}
	
	//===================================
	private int sendForbidden(Vector vHdr) throws IOException
	//===================================
	{
		return sendHeaderBody(403,vHdr,"text/html",ehtml(403));
	}
	//===================================
	private int sendHeaderBody(int iResp,Vector vHdr,String sContentType,byte[] abData) 
	throws IOException
	//===================================
	{
		int iHdrResp = sendHeader(iResp,vHdr, abData.length, sContentType);
		write(abData);
		return iHdrResp;
	}
		
	//===================================
	private int sendHeaderBody(int iResp,Vector vHdr,String sContentType,String sData) 
	throws IOException
	//===================================
	{
		return sendHeaderBody(iResp,vHdr,sContentType,U.stob(sData));
	}
	//===================================
	static String ehtml(int rslt)
	//===================================
	{
		return "<html><body>"+rslt+" "+resText(rslt)+"</body></html>";
	}
	//===================================
	private String doReadLine() throws IOException
	//===================================
	{
		bEatNL(); // Eat any LF that follows a previous CR
		m_beg = m_pos; 		// Start of the line in the buffer
		// We stop line on LF or CR, filling the buffer as needed
		while (true)
		{
			if ((m_pos < m_end)&&(m_buffer[m_pos] != 10)&&
				(m_buffer[m_pos] != 13))
				{
					m_pos++;
				}
			else if ((m_beg == 0)&&(m_pos == m_buffer.length)) 		/* line fills the whole buffer */
				{
					throwHackException("MaxBuf(limit="+(m_pos)+")",
						new String(m_buffer,0));
				}
				else if (m_pos < m_end)
				{
					// We have reached the end of the line
					// If a CR, then we need to eat the next LF on the next read
					m_eatNL = (m_buffer[m_pos] == 13);
					String sLine = new String(m_buffer,0,m_beg,m_pos-m_beg);
					m_pos++;
					return sLine;
				}
				else
				{
					bPackFill();
				}
		}
	}
	//===================================
	private int doRead(byte[] aBuff,int iAt,int iLen) throws IOException
	//===================================
	{
		bEatNL(); 		// Eat any LF that follows a previous CR
		if (m_pos < m_end)
		{
			// Serve bytes already in the buffer
			int iMax = Math.min(iLen,m_end-m_pos);
			System.arraycopy(m_buffer,m_pos,aBuff,iAt,iMax);
			m_pos += iMax;
			return iMax;
		}
		else
		{
			return m_in.read(aBuff,iAt,iLen);// Read from the input stream
		}
	}
	//===================================
	private void bEatNL() throws IOException
	//===================================
	{
		m_beg = m_pos;
		while (m_eatNL)
		{
			if (m_pos < m_end)
			{
				if (m_buffer[m_pos] == 10)
				{
					m_pos++; // Eat this linefeed
				}
				m_eatNL = false;
			}
			if (m_eatNL)
			{
				bPackFill();
			}
		}
	}
	//===================================
	private void bPackFill() throws IOException
	//===================================
	{
		// Pack first part of remaining
		System.arraycopy(m_buffer,m_beg,m_buffer,0,m_end-m_beg);
		// Adjust position information
		m_pos -= m_beg;
		m_end -= m_beg;
		m_beg = 0;
		int iMax = m_in.read(m_buffer,m_end,m_buffer.length-m_end);
		if (iMax < 0)
		{
			throw new EOFException();
		}
		else
		{
			m_end += iMax;
		}
	}
	//===================================
	private byte [] getOptionalBody() throws IOException
	//===================================
	{
		byte [] byBody = null; 	// Optional body is not present by default
		String sCL = getHeaderValue("Content-length");
		if (sCL != null)
		{
			int iMax = Integer.parseInt(sCL);
			if (iMax > 20*1024*1024)
			{
				throwHackException("ContentLengthTooLarge",sCL);
			}
			int iSize = (iMax < 0) ? 2560*1024: iMax;
			byBody = new byte[iSize];
			int iOffset = 0;
			while (iMax > 0 && iOffset < Math.min(byBody.length,iMax))
			{
				int iBlk = doRead(byBody,iOffset,
					Math.min(byBody.length,iMax)-iOffset);
				iOffset += iBlk;
				if (iBlk < 0)
				{
					throw new EOFException();
				}
			}
			// Test if contents compress
			if (isCprs(byBody))
			{
				byBody = decompressCprs(byBody);
			}
			else
			{
				if (iOffset < byBody.length)
				{
					byte[] bTmp = new byte[iOffset];
					System.arraycopy(byBody,0,bTmp,0,iOffset);
					byBody = bTmp;
				}
			}
		}
		return byBody;
	}
	//===================================
	// True if the body starts with the "!!cprs" marker of a compressed body
	static boolean isCprs(byte [] byBody)
	//===================================
	{
		return (new String(byBody,0,Math.min(20,byBody.length))).trim().startsWith("!!cprs");
	}
	//===================================
	// Decompresses a "!!cprs" body: the data follows the marker's 's'
	static byte [] decompressCprs(byte [] byBody)
	//===================================
	{
		int i = 5;
		while ((i <= 20) && (byBody[i] != 's'))
		{
			i++;
		}
		return Util.decompress(byBody,i+1,byBody.length-(i+1));
	}
}
