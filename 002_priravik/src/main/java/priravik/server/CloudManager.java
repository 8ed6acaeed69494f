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

/**
 * One Runnable serves two threads, the listener (crun) and the 60-second ACT poll (hrun), and
 * run() tells them apart by thread identity.
 */
public class CloudManager implements Runnable {
    public static final File CACTS_DIR = new File(Boot.storageDir(), "cacts");
    private Thread m_cthread;	// the process/thread
    private Thread m_hthread;
    private ServerSocket m_socket=null;
    private int m_bindport=80; 
    private int m_nGroups;
    private int m_nNext[];
    private int m_nInGroup[];
    private static Hashtable m_cacts= new Hashtable();
    private static CloudLoads g_cloads;
    private static Hashtable m_cloudvip= new Hashtable();
    private static Hashtable m_cloudrip= new Hashtable();
    private static Hashtable m_cloudlg= new Hashtable();
    private static Hashtable m_cloudgv= new Hashtable();
    
    
	
    private final static File CLOUD_FILE = new File(Boot.storageDir(), "cloud.db");
    private static Object g_lock= new Object();
	
    public CloudManager( ) {
    }

	// The servers start code
    public void start() {
        // Both threads start only in cloud mode with a bind address set; g_cloads is created
        // before load() because load() adds to it.
        if (Boot.isCloud()&&INI.getCloudServerAddress()!=null) {
            g_cloads= new CloudLoads();
            Boot.appLog("Cloudmanager Start", 2501, 10);
            load();
            m_cthread= new Thread(this,"MSS-CloudManager");
            m_cthread.start();
            m_hthread= new Thread(this,"MSS-CloudACTs");
            m_hthread.start();
        }
    }
    
    public static void logToFile(File f,String line) {
        FileOutputStream out=null;
        // g_lock serialises appends from every caller, so www and hack lines from different
        // threads never interleave.
        synchronized(g_lock) {
            try {
                // Opened in append mode; any write error is dropped and the line is lost.
                out=new FileOutputStream(f.toString(),true);
                out.write(U.stob(line+"\r\n"));
                out.close();
            }
            catch (Exception e) {
            }
            finally {
                try { out.close(); } catch (Exception e) {};
            }
        } 
    }
    
    
    public void logHit(String clientIP,String resource,String referer,int resp,int len,boolean keep,long ticks) {
        String time=new Date().toGMTString();
        // One tab-separated line per hit; keep-alive is written as K or N.
        logToFile(getWwwLogFile(),clientIP+"\t"+time+"\t"+resource+"\t"+referer+"\t"+resp+"\t"+len+"\t"+((keep)?"K":"N")+"\t"+ticks);
    }

    public void logHack(String clientIp,String remote_name,String ccstr) {
        String time=new Date().toGMTString();
        logToFile(getHackLogFile(),clientIp+"\t"+time+"\t"+remote_name+"\t"+ccstr);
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

    public String getGroup(String sVip) {
        // Returns the third dot-separated token, so "a.b.3.x" gives "3"; fewer than three tokens
        // throws.
        StringTokenizer tok= new StringTokenizer(sVip,".");
        tok.nextToken();
        tok.nextToken();
        return tok.nextToken();
    }
	
    private void load() {
        BufferedReader in= null;
        Enumeration e;
        String sLine;
        int  i,n=0,ng=0;
        Vector vg= new Vector();
        
        try {
            in= new BufferedReader(new FileReader(CLOUD_FILE));
            
            while ((sLine=in.readLine())!=null) {
                if (sLine.startsWith("#")) 
                    continue;
                if (!sLine.startsWith("loc="))
                    continue;

                KeyValueLine kv= new KeyValueLine(sLine,",");
                String group= kv.get("vip");
                String loc= kv.get("loc");
                // getNextVip parses this token as an index into arrays filled in loc= line order,
                // so it must be that line's zero-based position among loc= lines.
                m_cloudlg.put(loc,getGroup(group));
                m_cloudgv.put(loc,group);
               
                String swips= kv.get("rip");
                // The rotation size comes from cnt, not from how many rip entries follow.
                vg.addElement(kv.get("cnt"));
                StringTokenizer tok= new StringTokenizer(swips,"-");
                ng++;
                
                // Each rip gets the vip string with its index appended, e.g. vip "a.b.3." and rip
                // "x-y" give "a.b.3.0" and "a.b.3.1"; both maps stay inverse unless a rip repeats.
                for (i=0;tok.hasMoreTokens();i++) {
                    String swip=tok.nextToken();
                    String vip= group+i;
                    m_cloudvip.put(vip,swip);
                    m_cloudrip.put(swip,vip);
                    n++;
                }
            }
            m_nGroups=ng;
            m_nNext= new int[m_nGroups];
            m_nInGroup= new int[m_nGroups];
            
            for (i=0;i<ng;++i) {
                m_nInGroup[i]= Integer.parseInt((String)vg.elementAt(i));
            }
            
            e=m_cloudvip.keys();
            CloudLoads cloads= Boot.getCloudManager().getCloudLoads();
            
            // Only vips without a stored load get a new one saved; existing loads are kept.
            for (;e.hasMoreElements();) {
                String vip= (String)e.nextElement();
                String rip= (String)m_cloudvip.get(vip);
                CloudLoad cload= cloads.getCloudLoad(vip);
                
                if (cload==null) {
                    cload= cloads.createCloudLoad(vip,rip);
                    cload.doSave();
                    cloads.setCloudLoad(cload.getVIP(),cload);
                }
            }
            
        }
        catch (Exception e0) {
            // A malformed line ends loading at that point and leaves the remaining lines unread.
            Boot.appLog("CloudManager exception:"+e0.getMessage(),2502,10);
        } finally {
            Boot.appLog("CloudManager.load "+n+" records",2503,10);
            try {in.close();} catch(Exception e1){};
        }
    }
	
	// return the next IP to use
    public String getNextVip(String sLoc) {
        int g= Integer.parseInt((String)m_cloudlg.get(sLoc));
		
        // m_nNext starts at 0 and is advanced before use, so with cnt=3 successive calls give
        // suffixes 1, 2, 0, 1.
        if (m_nInGroup[g]==1)
            m_nNext[g]=0;
        else if(m_nNext[g]+1 >= m_nInGroup[g])
            m_nNext[g]=0;
        else
            m_nNext[g]++;
        
        String sVip=(String)m_cloudgv.get(sLoc)+m_nNext[g];
        Boot.appLog("CloudManager.getNextVip "+sLoc+" group "+g+" ingroup "+m_nInGroup[g]+" rslt="+sVip,2504,10);
        return sVip;
    }

    public String getLocations() {
        StringBuffer sb= new StringBuffer();
        String sLine;
        BufferedReader in=null;
        
        try {
            in= new BufferedReader(new FileReader(CLOUD_FILE));
            
            while ((sLine=in.readLine())!=null) {
                if (sLine.startsWith("#")) 
                    continue;
                if (!sLine.startsWith("loc="))
                    continue;
                
                KeyValueLine kv= new KeyValueLine(sLine,",");
                // Entries are comma-separated, each starting with "&loc="; disable is reported by
                // presence only, whatever its value.
                sb.append((sb.length()==0)?"":",");
                sb.append("&loc="+kv.get("loc"));
                sb.append("&lat="+kv.get("lat"));
                sb.append("&long="+kv.get("long"));
                sb.append((kv.get("disable")==null)?"":"&disable=y");
                sb.append("&loc1x="+kv.get("loc1x"));
                sb.append("&loc1y="+kv.get("loc1y"));
                sb.append("&loc2x="+kv.get("loc2x"));
                sb.append("&loc2y="+kv.get("loc2y"));
            }
        }
        catch (Exception e) {
            Boot.appLog("CloudManager.getLocations exception:"+e.getMessage(),2505,10);
        } finally {
            try {in.close();} catch(Exception e1){};
        }
        return sb.toString();
    }
	
	// cloudvip, cloudrip
    public static String getCloudACTVipByRip(String sRip) {
        return (String)m_cloudrip.get(sRip);
    }
	
	// cloudvip, cloudrip
	public static boolean isCloudEntity(String sRip) {
		String sId= (String)m_cloudrip.get(sRip);
		
		if (sId!=null)
			return true;
		return false;
	}
	
	public CloudLoad getCloudByRip(String sRip) {
		CloudLoads clouds= getCloudLoads();
		String sCactId= (String)m_cloudrip.get(sRip);
		return clouds.getCloudLoad(sCactId);
	}
	
	public CloudLoad getCloudByVip(String sVip) {
		CloudLoads clouds= getCloudLoads();
		
		return clouds.getCloudLoad(sVip);
    }
	
    public void crun() {
        try {
            String bindAddress=INI.getCloudServerAddress();
            
            // Backlog of 50; any failure, including a failed bind, ends accepting for good.
            m_socket = new ServerSocket(m_bindport, 50,InetAddress.getByName(bindAddress));
            while (true) {
				CloudClient client = new CloudClient(this, m_socket.accept());
            }
        }
        catch (Throwable e) {
            Boot.appLog("CloudManager.crun exception"+e.getMessage(),2506,10);
        } 
        finally {
            Boot.appLog("CloudManager.crun stopping",2507,10);
        }
    }
	
	
	
	public void hrun(){
		while(true){
			readCloudACTs();
			try{
				// Polls every 60 seconds; an interrupted sleep just starts the next pass early.
				Thread.sleep(60000);
			}
			catch(Exception e){}
		}
	}

    /*
     * getUptime
     */
    
    private static long getUptime() {
        Server server=Boot.getServer();
        return server.getUptime()/1000;
    }
	
	private static void readCloudACTs(){
		String sFiles[]= CACTS_DIR.list();
		long l0;
		
		if (sFiles==null) 
			return;
		
		l0= System.currentTimeMillis();
		
		int n=0;
		for (String sFile:sFiles){
			// Only files named cact-<id>.db count; "cact-42.db" gives id "42".
			if (sFile.startsWith("cact-") && sFile.endsWith(".db")) {
				n++;
				
				String sId= sFile.substring(5,sFile.length()-3);
				CloudACT cact=null;
				
				// The CloudACT is cached by id so later passes reuse the same object.
				if (!getCloudACTs().containsKey(sId))  {
					cact= new CloudACT(sId);
					getCloudACTs().put(sId,cact);
				}
				else {
					cact= (CloudACT)getCloudACTs().get(sId);
				}
				
				String sRip= (String)m_cloudvip.get(cact.getVIP());
				ACT act= Boot.getACTs().getACTbyRIP(sRip);
				
				// Unmapped entries are logged and retried on the next pass.
				if (sRip==null || act==null || cact==null) {
					Boot.appLog("CloudManager.readCloudACTs error cactId="+sId+" sRip="+((sRip==null)?"null":sRip)+" act="+((act==null)?"null":"id="+act.getId()+",ip="+act.getIP())+" cact="+((cact==null)?"null":cact.toString()),2508,10);
					continue;
				}
					
				CloudClient.doSendMCSAccessCtConfig("boarduid=VNQ"+cact.getuserkey()+((cact.bReleaseMe())?"&release=y":"")+"&vip="+cact.getVIP()+"&locn="+cact.getLocation()+"&server=0"+"&uptime="+getUptime()+"&fwv="+act.getCurrentFirmwareRelease()+"&localid="+act.getInternalName(),cact);
				
				// A released ACT has its load removed, leaves the cache and is deleted, so it is
				// not sent again.
				if (cact.bReleaseMe()) {
					String sReply= getCloudLoads().deleteUserMcsLoad(cact.getVIP(),cact.getusermcsip());
					Boot.appLog("CloudManager.readCloudACTs release load id="+cact.getId()+" vip="+cact.getVIP()+" mcs="+cact.getusermcsip()+" rslt="+sReply,2509,10);
					getCloudACTs().remove(sId);
					cact.delete();
				}
			}
		}
		Boot.appLog("CloudManager.readCloudACTs done "+n+" in "+(System.currentTimeMillis()-l0)+" ms",2510,10);
	}

    public void run() {
        if (Thread.currentThread()==m_cthread) { 
            try {
                crun();
			} 
			catch(Exception e) {
				e.printStackTrace();
			}
            m_cthread=null;
        }
        else {
			try {
				hrun();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			m_hthread=null;
		}
    }
}
