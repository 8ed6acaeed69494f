/*
 * Runs the cloud side of the server. start() reads the cloud database file into static tables that
 * map virtual ips to real ips and locations to groups, then starts two threads on this same
 * Runnable. One thread accepts connections on the cloud server address and hands each socket to a
 * CloudClient. The other rescans the cacts directory every minute and pushes each entry's
 * configuration to the ACT behind its virtual ip. load() fills the tables that getNextVip, the
 * rip/vip lookups and readCloudACTs read, so start() calls it before either thread starts;
 * tab-separated hit and hack lines are also appended to log files.
 */
package priravik.server;

import com.pelvetro.util.U;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class CloudManager implements Runnable {

	public static final File CACTS_DIR = new File(Boot.storageDir(), "cacts");

	private Thread m_cthread;
	private Thread m_hthread;

	private ServerSocket m_socket;

	private int m_bindport = 80;

	/**
	 * m_nInGroup is filled in file order from each location's cnt value, while getNextVip indexes
	 * both arrays by the group token of that location's vip; m_nNext holds the member index last
	 * handed out per group.
	 */
	private int m_nGroups;
	private int m_nNext[];
	private int m_nInGroup[];

	/**
	 * Cache of CloudACT objects keyed by the id cut from each cact-<id>.db file name, filled and
	 * pruned by readCloudACTs.
	 */
	private static Hashtable m_cacts = new Hashtable();

	private static CloudLoads g_cloads;

	/**
	 * m_cloudvip maps each numbered virtual ip to its real ip and m_cloudrip is the reverse;
	 * m_cloudlg maps a location to its group token and m_cloudgv maps a location to its vip
	 * prefix.
	 */
	private static Hashtable m_cloudvip = new Hashtable();
	private static Hashtable m_cloudrip = new Hashtable();
	private static Hashtable m_cloudlg  = new Hashtable();
	private static Hashtable m_cloudgv  = new Hashtable();

	private static final File CLOUD_FILE = new File(Boot.storageDir(), "cloud.db");

	public CloudManager() {
	}

	public void start() { 
		// g_cloads must exist before load(), because load fetches the loads table through
		// getCloudLoads to seed one CloudLoad per virtual ip.
		if (Boot.isCloud() && INI.getCloudServerAddress() != null) {
			g_cloads = new CloudLoads();
			Boot.appLog("Cloudmanager Start", 2501, 10);
			load();
			m_cthread = new Thread(this, "MSS-CloudManager");
			m_cthread.start();
			m_hthread = new Thread(this, "MSS-CloudACTs");
			m_hthread.start();
		}
	}

	private static Object g_lock = new Object();

	/**
	 * Appends the text plus CRLF under one static lock, so lines written by the two threads and by
	 * clients do not interleave; any write failure is swallowed.
	 */
	public static void logToFile(File fName, String sText) {			
		synchronized( g_lock ){
			FileOutputStream fo = null;
			try {
				String sFName = fName.toString();
				fo = new FileOutputStream(sFName, true);
				fo.write(U.stob(sText+"\r\n"));
				fo.close();
			} catch(Exception e) {
				try{
					fo.close();
				}
				catch(Exception e2){
				}
			}
			finally{
				try{
					fo.close();
				}
				catch(Exception e2){
				}
			}
		}
	}

	public void logHit(String sFrom, String sWho, String sResource, int nCode
			, int nSize, boolean bKA, long nTook) {
		String sDate = new Date().toGMTString();
		// Field order is source, GMT date, who, resource, code, size, K or N for keep-alive, then
		// elapsed time.
		logToFile(getWwwLogFile(), sFrom+"\t"+sDate
				+"\t"+sWho+"\t"+sResource+"\t"+nCode+"\t"+nSize
				+"\t"+(bKA?"K":"N")+"\t"+nTook);
	}

	public void logHack(String sFrom, String sWho, String sResource) {
		String sDate = new Date().toGMTString();
		logToFile(getHackLogFile(), sFrom+"\t"+sDate
				+"\t"+sWho+"\t"+sResource);
	}

	private File getHackLogFile() {
		return new File(Boot.logsDir(), Boot.getLogsFileManager().getCloudHackName());
	}

	private File getWwwLogFile() {
		return new File(Boot.logsDir(), Boot.getLogsFileManager().getCloudWwwName());
	}

	public static CloudLoads getCloudLoads() {
		return g_cloads;
	}

	public static Hashtable getCloudACTs() {
		return m_cacts;
	}

	public static Hashtable getCloudGroupHash() {
		return m_cloudgv;
	}

	public static Hashtable getCloudLocationHash() {
		return m_cloudlg;
	}

	/**
	 * Returns the third dot-separated token, e.g. "10.1.7." gives "7"; a value with fewer than
	 * three tokens throws NoSuchElementException.
	 */
	public String getGroup(String vip) {
		StringTokenizer st = new StringTokenizer(vip, ".");
		st.nextToken();
		st.nextToken();
		return st.nextToken();
	}

	private void load() {
		String sLin;
		String sVIP;
		String sRIP;
		StringTokenizer sto;
		int n = 0;
		int g = 0;
		Vector vInGroup = new Vector();

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(CLOUD_FILE));
			while((sLin=br.readLine())!=null) {
				// line format: loc=,lat=,long=,vip=,rip= (dash-separated real ips),
				// loc1x=,loc1y=,loc2x=,loc2y=,cnt= (count of real ips)
				if( sLin.startsWith("#") ) {
					continue;
				}

				if( sLin.startsWith("loc=") ) {
					KeyValueLine kvl = new KeyValueLine(sLin, ",");
					String sLoc = kvl.get("vip");// vip=
					String sLg = kvl.get("loc");// loc=
					m_cloudlg.put(sLg, getGroup(sLoc));
					m_cloudgv.put(sLg, sLoc);
					sRIP = kvl.get("rip");// rip=
					vInGroup.addElement(kvl.get("cnt"));// cnt=
					sto = new StringTokenizer(sRIP, "-");
					g++;
					int i=0;
					while( sto.hasMoreTokens() ) {
						String rip = sto.nextToken();
						sVIP = sLoc + i++;
						m_cloudvip.put(sVIP, rip);
						m_cloudrip.put(rip, sVIP);
						n++;
					}
				}
			}
			// The arrays are sized by the number of loc= lines; a missing or non-numeric cnt makes
			// parseInt throw, which skips the load seeding below.
			m_nGroups = g;
			m_nNext = new int[ m_nGroups ];
			m_nInGroup = new int[ m_nGroups ];
			for(int i=0; i<g; i++) {
				m_nInGroup[i] = Integer.parseInt((String)vInGroup.elementAt(i));
			}

			// create table of cloud loads based on ips
			Enumeration e = m_cloudvip.keys();
			// Only virtual ips with no existing CloudLoad get a new one, which is saved before
			// being registered; existing loads keep their state.
			CloudLoads cloadTable = Boot.getCloudManager().getCloudLoads();
			for( ; e.hasMoreElements() ;) {
				String vip = (String)e.nextElement(); 
				String rip = (String)m_cloudvip.get(vip);
				CloudLoad  nCloadInitial = cloadTable.getCloudLoad(vip);
				if( nCloadInitial == null ) {
					CloudLoad cload = cloadTable.createCloudLoad(vip, rip);
					cload.doSave();
					cloadTable.setCloudLoad(cload.getVIP(), cload);					
				}
			}
		} catch(Exception ex) {
			Boot.appLog("CloudManager exception:"+ex.getMessage(), 2502, 10);
		} finally {
			// Logs n, the number of real ips mapped, even when loading failed part way.
			Boot.appLog("CloudManager.load "+n+" records", 2503, 10);
			try {br.close();} catch(Exception ex) {}
		}
	}

	/**
	 * Round-robin within a location's group. With cnt=3 and m_nNext at 0, calls return indexes 1,
	 * 2, 0, 1 and so on; cnt=1 always returns 0. An unknown location makes parseInt(null) throw.
	 */
	public String getNextVip(String loc) {
		int g = Integer.parseInt((String)m_cloudlg.get(loc));
		if( m_nInGroup[g] == 1
				|| (m_nNext[g]+1) >= m_nInGroup[g] ) {
			m_nNext[g] = 0;
		} else {
			m_nNext[g]++;
		}
		String vip = (String)m_cloudgv.get(loc)+m_nNext[g];
		Boot.appLog("CloudManager.getNextVip "+loc+" group "+g
				+" ingroup "+m_nInGroup[g]
						+" rslt="+vip, 2504, 10);
		return vip;
	}

	/**
	 * Rereads the file on each call and returns comma-joined entries of &-joined key=value pairs,
	 * the shape CloudRegister.loadLocations splits; absent keys appear as the text "null" and any
	 * disable value becomes disable=y.
	 */
	public String getLocations() {
		StringBuffer szRslt = new StringBuffer();
		String sLin;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(CLOUD_FILE));
			while((sLin=br.readLine())!=null) {
				if( sLin.startsWith("#") ) {
					continue;
				}

				if( sLin.startsWith("loc=") ) {
					KeyValueLine kvl = new KeyValueLine(sLin, ",");
					StringBuffer s = new StringBuffer();
					s.append("&loc="+kvl.get("loc"));
					s.append("&lat="+kvl.get("lat"));
					s.append("&long="+kvl.get("long"));

					if( kvl.get("disable") != null) {
						s.append("&disable=y");
					}

					s.append("&loc1x="+kvl.get("loc1x"));
					s.append("&loc1y="+kvl.get("loc1y"));
					s.append("&loc2x="+kvl.get("loc2x"));
					s.append("&loc2y="+kvl.get("loc2y"));

					szRslt.append((szRslt.length()==0?"":",")
							+s.toString());
				}
			}
		} catch(Exception ex) {
			Boot.appLog("CloudManager.getLocations exception:"+ex.getMessage(), 2505, 10);
		} finally {
			try {br.close();} catch(Exception ex) {}
		}
		return szRslt.toString();
	}

	public static String getCloudACTVipByRip(String rip) {
		return (String)m_cloudrip.get(rip);
	}

	public static boolean isCloudEntity(String sRIP) {
		if((String)m_cloudrip.get(sRIP) != null) {
			return true;
		} else { 
			return false;
		}
	}

	/**
	 * An unknown real ip passes a null virtual ip to getCloudLoad.
	 */
	public CloudLoad getCloudByRip(String sRIP) {
		return getCloudLoads().getCloudLoad( (String)m_cloudrip.get(sRIP) );
	}

	public CloudLoad getCloudByVip(String sVip) {
		return getCloudLoads().getCloudLoad( sVip );
	}

	public void crun() {
		try {
			String sBindIP = INI.getCloudServerAddress();
			// Port 80 with a backlog of 50 on the configured cloud address; a bind or accept
			// failure logs and ends this thread for good.
			m_socket = new ServerSocket(m_bindport,50,InetAddress.getByName(sBindIP));

			for( ; ; ) {
				new CloudClient(this, m_socket.accept());
			}
		} catch(Throwable t) {
			Boot.appLog("CloudManager.crun exception"+t.getMessage(), 2506, 10);
		} finally {
			Boot.appLog("CloudManager.crun stopping", 2507, 10);
		}
	}

	public void hrun() {
		for (;;) {
			readCloudACTs();
			try {
				Thread.sleep(60000); // 1 min
			} catch(Exception e) {
			}
		}
	}

	private static long getUptime() {
		return Boot.getServer().getUptime()/1000L;
	}

	/**
	 * The file name cact-42.db yields id 42 by dropping the five-character prefix and
	 * three-character suffix; ids already cached reuse their CloudACT.
	 */
	private static void readCloudACTs() {
		String[] sFiles = CACTS_DIR.list();
		if( sFiles != null ) {
			long nMS = System.currentTimeMillis();
			int nCount = 0;
			for(String sFile : sFiles) {
				if( sFile.startsWith("cact-") && sFile.endsWith(".db") ) {
					nCount++;
					String sCActId = sFile.substring(5, sFile.length()-3);
					CloudACT cact = null;
					if( !getCloudACTs().containsKey(sCActId) ) {
						cact = new CloudACT(sCActId);
						if( cact != null ) {
							getCloudACTs().put(sCActId, cact);
						}
					} else {
						cact = (CloudACT)getCloudACTs().get(sCActId);
					}

					// find the real ip behind the cloud vip
					String sRip = (String)m_cloudvip.get(cact.getVIP());
					ACT act = Boot.getACTs().getACTbyRIP(sRip);

					// Configuration is sent only when the cact's virtual ip maps to a real ip and
					// that real ip belongs to a known ACT; otherwise the three values are logged.
					if( sRip != null && act != null && cact != null) { 
						StringBuffer sb = new StringBuffer();	
						sb.append("boarduid=VNQ"+cact.getuserkey());
						if( cact.bReleaseMe() ) {
							sb.append("&release=y");
						}						
						sb.append("&vip="+cact.getVIP());
						sb.append("&locn="+cact.getLocation());
						sb.append("&server=0");
						sb.append("&uptime="+(getUptime()));
						sb.append("&fwv="+act.getCurrentFirmwareRelease());
						sb.append("&localid="+act.getInternalName());

						CloudClient.doSendMCSAccessCtConfig(sb.toString(), cact);

						// On release the load is deleted, the cache entry removed and the cact
						// deleted, so the next scan no longer sees it unless its file remains.
						if( cact.bReleaseMe() ) {
							CloudLoads cloadsTable = getCloudLoads();
							String sRet = cloadsTable.deleteUserMcsLoad(cact.getVIP(), cact.getusermcsip());
							Boot.appLog("CloudManager.readCloudACTs release load id="+cact.getId()
									+" vip="+cact.getVIP()
									+" mcs="+cact.getusermcsip()
									+" rslt="+sRet, 2509, 10);
							getCloudACTs().remove(sCActId);
							cact.delete();
						}

					} else {
						Boot.appLog("CloudManager.readCloudACTs error cactId="+sCActId
								+" sRip="+(sRip==null?"null":sRip)
								+" act="+(act==null?"null":("id="+act.getId()+",ip="+act.getIP()))
								+" cact="+(cact==null?"null":cact.toString())
								, 2508, 10);
					}
				}
			}
			Boot.appLog("CloudManager.readCloudACTs done "+nCount+" in "
					+(System.currentTimeMillis()-nMS)+" ms", 2510, 10);
		}
	}

	public void run() {
		// The thread identity decides the role, since both threads share this Runnable; the thread
		// field is cleared when its loop ends.
		if( Thread.currentThread() == m_cthread ) {
			try{
				crun();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			m_cthread = null;
		} 
		else {
			try{
				hrun();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			m_hthread = null;
		}
	}
}
