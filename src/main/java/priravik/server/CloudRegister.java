/*
 * Runs one background thread on servers that are not the cloud. Once at start, if remote agents
 * are licensed, it reports this host's public addresses and asks the cloud to echo its external
 * address, marking the cloud connection working only when that matches the configured server
 * address. Then every hour it registers with the cloud, stores the returned location list in a
 * static table, and checks each VNQ ACT's location against CloudLicenses, asking the cloud to drop
 * it when the license is expired or exceeded. Each HTTP call reads the whole response into one
 * string and logs failures instead of throwing.
 */
package priravik.server;

import com.pelvetro.crypt.SHA;
import com.pelvetro.ip.IP;
import com.pelvetro.util.ED;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Sends the license ids periodically and
 * looks for which ones are assigned locations
 * by the cloud.
 */

public class CloudRegister implements Runnable {
	private Thread m_lthread;

	/**
	 * m_cloudlocations maps a location name to a comma-joined parameter string;
	 * m_cloudlocationstatus is only exposed through its getter here.
	 */
	private static Hashtable m_cloudlocations = new Hashtable();
	private static Hashtable m_cloudlocationstatus = new Hashtable();

	/**
	 * Constructor
	 */
	public CloudRegister() {
	}
	/**
	 * Start
	 */
	public void start() { 
		if( !Boot.isCloud() ) {
			m_lthread = new Thread(this, "MSS-CloudLicenses");
			m_lthread.start();
		}
	}

	/**
	 * Load or update location parameters
	 * from the locations returned by the cloud
	 * @param sList the comma-separated locations
	 */
	private static void loadLocations(String sList) {
		// Hashing the table before and after lets the load be logged only when the content
		// changed; entries are added or overwritten but never removed.
		String sOld = SHA.compute(m_cloudlocations.toString());
		StringTokenizer st = new StringTokenizer(sList, ",");
		while( st.hasMoreTokens() ) {
			String sToken = st.nextToken();
			KeyValueLine kvl = new KeyValueLine(sToken, "&");
			String sLoc  = kvl.get("loc");
			String sLat  = kvl.get("lat");
			String sLong = kvl.get("long");

			String sLoc1x = kvl.get("loc1x");
			String sLoc1y = kvl.get("loc1y");
			String sLoc2x = kvl.get("loc2x");
			String sLoc2y = kvl.get("loc2y");
			String sDisable = kvl.get("disable");

			// Example: the token loc=east&lat=1&long=2 stores key east with
			// "lat=1,long=2,loc1x=null,loc1y=null,loc2x=null,loc2y=null", since absent keys become
			// the text null.
			m_cloudlocations.put(sLoc, 
					"lat="+sLat
					+",long="+sLong
					+(null==sDisable?"":",disable=y")

					+",loc1x="+sLoc1x
					+",loc1y="+sLoc1y
					+",loc2x="+sLoc2x
					+",loc2y="+sLoc2y
					);
		}//while
		String sNew = SHA.compute(m_cloudlocations.toString());
		if( sList != null 
				&& sOld != null
				&& sNew != null
				&& !sOld.equals(sNew) ) {
			Boot.appLog("CloudRegister.loadLocations "+m_cloudlocations.size()
					+" loaded", 2401, 10);
		}
	}

	/**
	 * Get the locations
	 * @return location parameters by location
	 */
	public static Hashtable getCloudLocations() {
		return m_cloudlocations;
	}

	/**
	 * Get the location status
	 * @return location status list
	 */
	public static Hashtable getCloudLocationStatus() {
		return m_cloudlocationstatus;
	}

	/**
	 * Add server ip addresses to the cloud server so it knows how to connect to
	 * this server.
	 */
	public static void sendCloudIpList() {
		String szRslt = null;
		StringBuffer szResult = new StringBuffer();
		StringBuffer szIncoming = new StringBuffer();
		try {
			//
			// remote agent ips
			//
			InetAddress[] sysIpList = Util.getInetAddressList();
			for( int i=0; sysIpList != null && i<sysIpList.length; i++ ) {
				String sIP = sysIpList[i].getHostAddress();
				// Keeps only addresses that are not loopback, not in 0.x, map to a positive number
				// and are not private-use.
				if( sIP != null
						&& !sIP.startsWith("127.") // loopback
						&& !sIP.startsWith("0.")
						&& IPToRIR.ipToNum(sIP) > 0
						&& !IP.isPrivateUse(IP.toNum(sIP))
				) {
					// The kept addresses are comma-joined, encoded with ED and sent as l with the
					// communication port as p.
					szIncoming.append((szIncoming.length()>0?",":"")+sIP);
				}
			}
			if( szIncoming.length() > 0 ) {
				// The key is the SHA of the current time and is stored with Boot before the
				// request, then sent as k.
				String ik = SHA.compute(""+System.currentTimeMillis());
				Boot.setCloudEchoKey(ik);
				String ia = ED.encode(szIncoming.toString());
				int ip = INI.getCloudCommunicationPort();
				String sURLParmLine = "l="+ia + "&p=" + ip + "&k="+ik;

				URL url = new URL( "http"
						,"cloud.example"
								,80,"/myspeed/cloud/echolist?"+sURLParmLine);
				URLConnection urlc = url.openConnection();
				DataInputStream raw = new DataInputStream(urlc.getInputStream());
				String szLine = null;
				// Lines are concatenated with no separator, so a response of exactly "200" is
				// logged as success and anything else is logged as given.
				while( (szLine=raw.readLine()) != null ) {
					szResult.append(szLine);
				}
				szRslt = szResult.toString();
				if(szRslt != null) {
					if( szRslt.equals("200") ) {
						Boot.appLog("CloudRegister.sendCloudIpList 200 response", 2402, 10);
					} else {
						Boot.appLog("CloudRegister.sendCloudIpList response="+szRslt, 2403, 10);
					}
				}
			}
		} catch(Exception ex) {
			Boot.appLog("CloudRegister.sendCloudIpList exception "+ex.getMessage(), 2404, 10);
		}
	}

	/**
	 * Ask the cloud server to echo this server's external
	 * address and record whether it matches ours.
	 */
	public static void sendCloudEcho() {
		String szRslt = null;
		StringBuffer szResult = new StringBuffer();
		try {
			// the cloud server tells us our external ip.
			// If external != internal, we have a problem.
			String szBindIP = INI.getCloudCommunicationAddress();

			StringBuffer sb = new StringBuffer();	
			sb.append("p="+INI.getCloudCommunicationPort());
			// The bind address is sent encoded only when one is configured; the port is always
			// sent.
			if( szBindIP != null ) {
				sb.append("&i="+ED.encode(szBindIP));
			}

			URL urlEcho = new URL( "http"
					,"cloud.example"
							,80,"/myspeed/cloud/echo?"+sb.toString());
			URLConnection urlc = urlEcho.openConnection();
			DataInputStream raw = new DataInputStream(urlc.getInputStream());

			String szLine = null;
			while( (szLine=raw.readLine()) != null ) {
				szResult.append(szLine);
			}
			szRslt = szResult.toString();
			if(szRslt != null) {
				if( szRslt.startsWith("200") ) {
					// On a 200 reply the encoded external address is taken from the seventh
					// character on and decoded.
					String szExt = szRslt.substring(6);
					szExt = ED.decode(szExt);

					if( !szExt.equals(INI.getServerAddress()) ) {
						Boot.appLog("CloudRegister.sendCloudEcho 200 response not matching. Communication address="+INI.getServerAddress()
								+" external address="+szExt,
								2406, 10);
						Boot.setCloudConnectionWorking(false);
						return;
					}

					// A match copies the server address into the cloud communication address,
					// which sendCloudRegister and sendCloudDelMe send as ip.
					INI.setCloudCommunicationAddress(INI.getServerAddress());

					Boot.setCloudConnectionWorking(true);
					Boot.appLog("CloudRegister.sendCloudEcho 200 response matching", 2405, 10);
				} else {
					// Any reply other than 200, and any exception, marks the cloud connection as
					// not working.
					Boot.setCloudConnectionWorking(false);
					Boot.appLog("CloudRegister.sendCloudEcho response="+szRslt, 2407, 10);
				}
			}
		} catch(Exception ex) {
			Boot.appLog("CloudRegister.sendCloudEcho exception "+ex.getMessage(), 2408, 10);
			Boot.setCloudConnectionWorking(false);
		}
	}

	/**
	 * Send the cloud register api and load
	 * the locations it returns
	 */
	private static void sendCloudRegister() {
		String szRslt = null;
		StringBuffer szResult = new StringBuffer();
		try {
			// The host-id hash identifies this server; the response lines are joined and passed
			// whole to loadLocations as the location list.
			String szZID = Boot.getLH().sSysIdHashHostid();
			StringBuffer sbUrlParmLine = new StringBuffer();	
			sbUrlParmLine.append("unid="+szZID);
			sbUrlParmLine.append("&ip="+INI.getCloudCommunicationAddress());
			sbUrlParmLine.append("&port="+INI.getCloudCommunicationPort());

			URL urlRegister = new URL( "http"
					,"cloud.example"
							,80,"/myspeed/cloud/accessregister?"+sbUrlParmLine.toString());
			URLConnection urlc = urlRegister.openConnection();
			DataInputStream raw = new DataInputStream(urlc.getInputStream());
			String szLine = null;
			while( (szLine=raw.readLine()) != null ) {
				szResult.append(szLine);
			}
			raw.close();
			szRslt = szResult.toString();
			if( szRslt != null ) {
				loadLocations(szRslt);
			}
		} catch(Exception ex) {
			Boot.appLog("CloudRegister.sendCloudRegister exception "+ex.getMessage(), 2409, 10);
		}
	}

	/**
	 * Tell the cloud we don't belong there
	 * @param sLocation the cloud location
	 */
	public void sendCloudDelMe(String sLocation) {
		try {
			String szRslt = null;
			StringBuffer szResult = new StringBuffer();

			String szZID = Boot.getLH().sSysIdHashHostid();
			StringBuffer sbUrlParmLine = new StringBuffer();	
			sbUrlParmLine.append("unid="+szZID);
			sbUrlParmLine.append("&ip="+INI.getCloudCommunicationAddress());
			sbUrlParmLine.append("&port="+INI.getCloudCommunicationPort());
			// Same parameters as registration plus the location to give up; the reply is only
			// logged.
			sbUrlParmLine.append("&locn="+sLocation);

			URL urlRegister = new URL( "http"
					,"cloud.example"
							,80,"/myspeed/cloud/delme?"+sbUrlParmLine.toString());
			URLConnection urlc = urlRegister.openConnection();
			DataInputStream raw = new DataInputStream(urlc.getInputStream());
			String szLine = null;
			while( (szLine=raw.readLine()) != null ) {
				szResult.append(szLine);
			}
			raw.close();
			szRslt = szResult.toString();
			if( szRslt != null ) {
				Boot.appLog("CloudRegister.sendCloudDelMe send delete "+sLocation+" from cloud rslt="+szRslt, 2410, 10);
			}
		} catch(Exception ex) {
			Boot.appLog("CloudRegister.sendCloudDelMe exception "+ex.getMessage(), 2411, 10);
		}
	}

	/**
	 * Register this server with the cloud
	 * periodically, load the locations it
	 * returns and give up locations our
	 * license does not permit.
	 */
	public void lrun() {
		// The ip list and echo run once before the loop, so the hourly registration sends whatever
		// communication address the echo stored.
		if( Boot.isLicenseRemoteAgents() ) {
			sendCloudIpList();
			sendCloudEcho();
		}
		for (;;) { 
			if( Boot.isLicenseRemoteAgents() ) {
				sendCloudRegister();
			} 
			
			// 
			// for each location we used, ask cloud if we still qualify
			//
			ACTs acts = Boot.getACTs();
			// When no ACTs are available the array is null and the per-location check is skipped.
			ACT[] ACTsList = (acts==null?null:acts.getACTs());
			Util.sortMCSObject(ACTsList);
			CloudLicenses cloudlics = Boot.getCloudLicenses();
			for( int i=0; ACTsList != null && i< ACTsList.length; i++ ) {
				if(ACTsList[i].isVNQ()) {
					String sLocation = ACTsList[i].getLocation();
					boolean bCanKeep = cloudlics.permitLocation(sLocation);
					// An expired license causes a delete request whatever permitLocation returned
					// for this location.
					if( Boot.isExpired3() ) {
						Boot.appLog("CloudRegister license expired "
								+cloudlics.getLicensesUsed()+"/"
								+Boot.getLicenseNumClouds(), 2412, 10);
						sendCloudDelMe(sLocation);
					} 
					else if( bCanKeep ) {
						Boot.appLog("CloudRegister license exists "
								+sLocation+" "
								+cloudlics.getLicensesUsed()+"/"
								+Boot.getLicenseNumClouds(), 2413, 10);
					} 
					else {
						// only permit what our license allows, in order
						Boot.appLog("CloudRegister license exceeded "
								+cloudlics.getLicensesUsed()+"/"
								+Boot.getLicenseNumClouds(), 2414, 10);
						sendCloudDelMe(sLocation);
					}
				}
			}

			try {
				// Registration and license checks repeat hourly; an interrupted sleep is ignored
				// and the loop goes on.
				Thread.sleep(3600000); // 1 hr
			} catch(Exception e) {
			}
		}
	}

	/**
	 * Thread run
	 */
	public void run() {
		if( Thread.currentThread() == m_lthread ) {
			try{
				lrun();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			m_lthread = null;
		}
	}
}
