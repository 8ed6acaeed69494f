/*
 * Holds the registry of CloudLoad objects keyed by vip, in a static map that each new CloudLoads
 * replaces and fills by scanning CLOADS_DIR for cload-<vip>.db files. The static helpers reach the
 * active registry through CloudManager.getCloudLoads, change one load's workorder and cactid maps,
 * save it with doSave and put it back. Deleting a workorder also resets the user hash of the
 * CloudACT whose cactid the load held.
 */
package priravik.server;

import java.io.File;
import java.util.HashMap;

public class CloudLoads 
{
  /**
   * CloudLoad builds all three of its file names in this directory.
   */
  public final static File CLOADS_DIR = new File(Boot.storageDir(), "cloads");
  /**
   * Static but reassigned by the constructor, so the last CloudLoads built owns the map that every
   * instance sees.
   */
  private static HashMap m_cloads;

  public CloudLoads() {
    m_cloads = new HashMap();
    rescan();
  }

  public HashMap getCloads() { return m_cloads; }

  /**
   * Adds only ids not already in the map, so repeated scans keep existing objects and count just
   * the new ones. The id is the text between the 6-character cload- prefix and the .db suffix:
   * cload-10.0.0.5.db gives 10.0.0.5. The null rip is then replaced by the one load reads from
   * that file.
   */
  public void rescan() {
    int cnt=0;
    if(! CLOADS_DIR.exists() ) { CLOADS_DIR.mkdirs(); }
    String s[] = CLOADS_DIR.list();
    if( s != null ) {
      for( String l : s ) {
        if( l.startsWith("cload-") && l.endsWith(".db") ) {
          String cloadid = l.substring(6,l.length()-3);
          if( ! m_cloads.containsKey(cloadid) ) {
            Boot.appLog("cloudloads rescan add "+cloadid+" from name " + l, 3501,10);
            CloudLoad cload = new CloudLoad(cloadid, null);
            if( cload != null ) {
              m_cloads.put(cloadid,cload);
              cnt++;
            }
          }
        }
      }
    }
    Boot.appLog("CloudLoads load " + cnt+" records",3502,10);
  }

  public int length(){ return m_cloads.size(); }
 
  /**
   * Removes the mcs workorder and the vip's cactid, then saves. It returns deleted whether or not
   * a CloudACT was reset, and not found when the vip has no load.
   */
  public static String deleteUserMcsLoad( String vip, String mcs ) {
    Boot.getCloudManager();
    CloudLoads cloads = CloudManager.getCloudLoads();
    CloudLoad cload = cloads.getCloudLoad(vip);
    if( cload != null ) {
      Boot.appLog("CloudLoads.deleteUserMcsLoad "+vip + " load file " + cload.getFileName() + " delete workorder for mcs " + mcs,3503,10);
      // remember the cactid before it is removed so the cact's user hash can still be reset
      String cactid = cload.getCactId(vip);
      cload.deleteUserMcs(mcs);
      cload.deleteCactId(vip);
      cload.doSave();
      cloads.setCloudLoad(vip,cload);
      
      if( CloudManager.getCloudACTs() != null && cactid != null ) {
      } else {
        Boot.appLog("CloudLoads.deleteUserMcsLoad null condition tripped",3504,10);
      }

      CloudACT ccact = (CloudManager.getCloudACTs() != null && cactid != null ? ((CloudACT)CloudManager.getCloudACTs().get(cactid)) : null);
      if( ccact != null ) {
        ccact.setuserhash("reset");
        Boot.appLog("CloudLoads.deleteUserMcsLoad "+vip + " mcs " + mcs + " reset user hash cactid=" + cactid,3505,10);
        ccact.doSave();
        CloudManager.getCloudACTs().put(cactid,ccact);
      }
      
      return "deleted";
    } else {
      Boot.appLog("CloudLoads.deleteUserMcsLoad "+vip + " mcs " + mcs + " cload not found to delete", 3506,10);
      return "not found";
    }
  }

  /**
   * Only updates a load that already exists; an unknown vip is logged, and nothing is created or
   * saved.
   */
  public static void chooseLoadFile(String vip,String mcs,String cactid, String workorder ) {
    Boot.getCloudManager();
    CloudLoads cloads = CloudManager.getCloudLoads();
    CloudLoad cload = cloads.getCloudLoad(vip);
    if( cload != null ) {
      Boot.appLog("CloudLoads.chooseLoadFile "+vip + " set workorder mcs="+mcs + " tasks=" + workorder + " cactid=" + cactid, 3507,10); 
      cload.updateTasks(mcs,workorder);
      cload.setCactId(vip,cactid);
      cload.doSave();
      cloads.setCloudLoad(vip,cload);
    } else {
      Boot.appLog("CloudLoads.chooseLoadFile " + vip + " cload is null",3508,10);
    }
  }

  public CloudLoad getCloudLoad( String vip )
  {
    return (CloudLoad)m_cloads.get(vip);
  }

  public void setCloudLoad( String vip, CloudLoad cload )
  {
    m_cloads.put(vip,cload);
  }

  /**
   * Registers the new load without saving it, so no .db file exists for rescan to find until
   * doSave runs. If a .db file for that vip already exists, it is loaded and its rip replaces the
   * one given.
   */
  public CloudLoad createCloudLoad(String vip,String rip)
  {
    CloudLoad cload = new CloudLoad(vip,rip);
    m_cloads.put(vip,cload);
    return cload;
  }

}
