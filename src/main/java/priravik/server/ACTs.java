/*
 * Holds every known ACT in memory, keyed by id, filled from act-<id>.db files in the acts
 * directory. On construction, doUpgrade first writes such files from the "a=" lines of the older
 * acts.db, unless an INI flag says this was already done. rescan then loads any id not yet held.
 * Callers look ACTs up by id or by a name-and-IP string. They also get the newest firmware file,
 * found from the .bfx names in the firmware directory and cached for five minutes.
 */
package priravik.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ACTs {
  private static final File ACTS_FILE=new File(Boot.storageDir(),"acts.db");
  public static final File ACTS_DIR=new File(Boot.storageDir(),"acts");
  
  // key = ACT.getId() value= ACT
  private HashMap m_acts = new HashMap();
  /**
   * Maps a major version to the highest full firmware number found for it; null forces a new
   * directory scan.
   */
  private Hashtable m_nLatestFirmwares;
  /**
   * Time after which the firmware cache is dropped; it starts at zero, so the first call scans.
   */
  private long m_lNextFirmwareSearch;

  public ACTs() {
    doUpgrade();
    rescan();
  }

  /**
   * Does nothing once the INI flag is set. A missing old file returns without setting the flag, so
   * the check repeats at each start. The flag is set only after the whole file is read without an
   * exception. Lines whose ACT cannot be parsed, or whose file already exists, are logged and not
   * written.
   */
  private void doUpgrade() {
    if (INI.isACTsUpgradedFormat()==false) {
      // first create all the new act.db files
      BufferedReader br=null;
      if (ACTS_FILE.exists()==false) {
         Boot.appLog("ACTS.doUpgrade() "+ACTS_FILE.getName()+" not present",2101,10);
         return;
      }
      try {
        br=new BufferedReader(new FileReader(ACTS_FILE));
        String sLine=null;
        while ((sLine=br.readLine())!=null) {
          if (sLine.startsWith("a=")) {
            ACT act=ACT.fromOldFormatString(sLine.substring(2));
            if (act==null || act.getFile().exists())
              Boot.appLog("ERROR: Could not load ACT from line: "+sLine,2102,10);
            else
              act.writeFile(null);
          }
        }
        INI.setACTsUpgradedFormat(true);
      }
      catch (Exception e) {
        Boot.appLog("ACTS.doUpgrade exception:"+e.getMessage(),2103,10);
      }
      finally {
        try { br.close(); } catch (Exception e) {}
      }
    }
  }

  /**
   * Only the in-memory entry goes; a later rescan adds it back if its act-<id>.db file is still
   * there.
   */
  public void delete(String actid) {
     m_acts.remove(actid);
  }
       // try searching the acts directory
  public void rescan() {
    if (ACTS_DIR.exists()==false)
      ACTS_DIR.mkdirs();
    String[] sFiles=ACTS_DIR.list();
    int countcreated=0;
    int totalactdbs=0;
    for (int i=0; sFiles!=null && i<sFiles.length; i++) {
      if (sFiles[i].startsWith("act-") && sFiles[i].endsWith(".db")) {
        // Strips the "act-" prefix and ".db" suffix, so "act-7.db" gives id "7". Ids already held
        // are skipped, so rescanning keeps existing objects.
        String actidNow=sFiles[i].substring(4,sFiles[i].length()-3);
        if (m_acts.containsKey(actidNow)==false) {
          ACT act = new ACT(actidNow);
          countcreated++;
          totalactdbs+=act.sizeOfAct();
          if (act!=null) {
            act.setSatelliteTriggerSqlPending(true,1);
            act.doSave();
            m_acts.put(actidNow,act);
          }
        }
      }
    }
    Boot.appLog("ACT.rescan count="+countcreated+" totalsize="+totalactdbs);
  }

  /**
   * Lists the names of subdirectories only; plain files are left out, and an absent or unlistable
   * directory gives no names.
   */
  public String[] getHBSSConfigNames(boolean bNQC) {
    Vector v=new Vector();
    File dir=(bNQC ? Boot.nqcWWWDir() : Boot.hbssWWWDir());
    String[] sList=(dir==null ? null : dir.list());
    for (int i=0; sList!=null && i<sList.length; i++) {
      if (new File(dir,sList[i]).isDirectory())
        v.addElement(sList[i]);
    }
    return((String[]) Util.renderVector(v,String.class));
  }

  /**
   * Copies IP and local IP from the given ACT onto the stored one with the same id; an unknown id
   * changes nothing.
   */
  public void updateACTField(ACT acttoupdate) { // IP change etc
    if (acttoupdate==null) return;
    ACT act=(ACT) m_acts.get(acttoupdate.getId());
    if (act!=null) {
      act.setIP(acttoupdate.getIP(),3); // generic set
      act.setLocalIp(acttoupdate.getLocalIp(),3);
      m_acts.put(act.getId(),act);
    }
  }
  public void setGroup(ACT acttoupdate,String group) {
    if (acttoupdate==null) return;
    ACT act=(ACT) m_acts.get(acttoupdate.getId());
    if (act!=null) {
      act.setGroup(group,3);
      m_acts.put(act.getId(),act);
    }
  }

  /**
   * The array is new, but it holds the stored objects themselves, in the map's unspecified order.
   */
  public ACT[] getACTs() {
    Vector vActs=new Vector();
    for (Iterator i=m_acts.values().iterator();i.hasNext();) {
       ACT act = (ACT) i.next();
       vActs.addElement(act);
    }
    return((ACT[])Util.renderVector(vActs,ACT.class));
  }

  public ACT getACT(String sID,boolean bClone) {
    // trusting behaviour - returns ACT prebuilt
    ACT act=(ACT) m_acts.get(sID);
    if (act==null)
      return(null);
    // Without a clone the caller gets the shared stored object, so its changes are seen by every
    // other caller.
    return(bClone ? (ACT)act.doClone() : act);
  }

  /**
  *  returns ACT for RIP if IP correct and if act.getName()==user cut from rip
  */
  public ACT getACTbyRIP(String sRIP) {
    if (sRIP==null) 
      return null;
    String[] split=Boot.cutNameAndIp(sRIP,false);
    if (split==null)
      return(null);
    String userNamePart=split[0]; // left behaviour
    String ipPart=split[1]; // rip behaviour
    // Equal parts mean no name was given, so the first ACT with that IP matches. When several ACTs
    // share the IP, which one is returned depends on map order.
    if (userNamePart.equals(ipPart))
      userNamePart=null; // autopick
    for (Iterator i=m_acts.values().iterator();i.hasNext();) {
      ACT act = (ACT) i.next();
      if (act.getIP()==null) {
        Boot.appLog("getACTbyRIP "+
                 sRIP+
                 " actid="+(act.getId()==null ? "empty" : act.getId())+" actip="+
                 (act.getIP()==null ? "empty" : act.getIP())+" actname="+
                 (act.getName()==null ? "empty" : act.getName()));
        continue;
      }
      if ((act.getIP().equals(ipPart) && userNamePart==null) ||
         (act.getIP().equals(ipPart) && userNamePart!=null && act.getName()!=null && act.getName().equals(userNamePart))) {
         return act;
      }
    }
    return(null);
  }

  /**
   * Returns the total count, the ACTs connected in the last 24 hours, and the ACTs never connected
   * (last connect 0); all others fall in neither group. Five ACTs with two recent and one at zero
   * give {5,2,1}.
   */
  public int[] getACTActivity() {
    int[] n=new int[3];
    long lOned=System.currentTimeMillis()-(1000*60*60*24); // minus one day
    n[0]=m_acts.size();
    for (Iterator i=m_acts.values().iterator();i.hasNext();) {
      ACT act=(ACT) i.next();
      if (act.getLastConnect()>lOned)
        n[1]++;
      else if(act.getLastConnect()==0)
        n[2]++;
    }
    return(n);
  }

  /**
   * Replaces any held ACT with the same id; nothing is saved here.
   */
  public ACT createACT(String sID) {
    ACT act=new ACT(sID);
    m_acts.put(sID,act);
    return(act);
  }

  // returns full firmware version for nMajor - 0x0001FFFF form
  public synchronized int getLatestFirmwareRelease(int nMajor) {
    if (m_lNextFirmwareSearch<System.currentTimeMillis())
      m_nLatestFirmwares=null;
    if (m_nLatestFirmwares==null) {
      m_nLatestFirmwares=new Hashtable();
      String sList[]=Boot.actFirmwareDir().list();
      for (int i=0; sList!=null && i<sList.length; i++) {
        if (sList[i].endsWith(".bfx")) {
          int nFn=-1;
          try {
            // Names are hex numbers: "10203.bfx" gives 0x10203, which is major 1. Names with a
            // build suffix, values that don't parse, and values of zero or below are skipped.
            nFn=Integer.parseInt(sList[i].substring(0,sList[i].length()-4),16);
          }
          catch (Exception ex) {
            // do nothing
          }
          if (nFn<=0)
            continue;
          int nMj=(nFn>>16)&0xFFFF;
          Integer intMjFw=(Integer)m_nLatestFirmwares.get(new Integer(nMj));
          if (intMjFw==null || intMjFw.intValue()<nFn)
            m_nLatestFirmwares.put(new Integer(nMj),new Integer(nFn));
        }
      }
      // The cache lives 300,000 ms; an unknown major returns 0.
      m_lNextFirmwareSearch=System.currentTimeMillis()+(1000*60*5); // 5 minutes
    }
    Integer intFirmwareVersion=(Integer)m_nLatestFirmwares.get(new Integer(nMajor));
    return(intFirmwareVersion==null ? 0 : intFirmwareVersion.intValue());
  }

  /**
   * Zero asks for the newest release of major 0x100, and zero low 16 bits ask for the newest of
   * the given major. For example 0x20000 may become 0x20105, giving "20105.bfx", or "20105_7.bfx"
   * with build 7. Returns null when the file is absent or is a directory.
   */
  public File getFirmwareReleaseFile(int nMajorMinor,int nBuild) {
    if (nMajorMinor==0)
      nMajorMinor=getLatestFirmwareRelease(0x100);
    else if ((nMajorMinor&0xFFFF)==0)
      nMajorMinor=getLatestFirmwareRelease((nMajorMinor>>16)&0xFFFF);
    File file=new File(Boot.actFirmwareDir(),Integer.toString(nMajorMinor,16)+(nBuild==0 ? "" : "_"+nBuild)+".bfx");
    return(file.exists() && file.isDirectory()==false ? file : null);
  }

  public static String firmwareIntToString(int n) {
    return(((n>>24)&0xff)+"."+((n>>16)&0xff)+"."+((n>>8)&0xff)+"."+(n&0xff));
  }


}
