/*
 * Keeps a map from group name to ACTGroupObject, where a username of "-" marks a group with no
 * user. The map is persisted as a Java-serialized HashMap in actgroups.db. The constructor first
 * runs convert, which copies group names from the older acts.db once. It then runs load, which
 * reads the map and, when nothing came from the file, adds the group names from the global
 * settings. Only releaseUserFromAllGroups saves by itself; other changes stay in memory until
 * doSave runs.
 */
package priravik.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

public class ACTGroups extends ISharedConfig {
  private static final File ACTS_FILE=new File(Boot.storageDir(),"acts.db");   // old format
  private static final File ACTSGroups_FILE=new File(Boot.storageDir(),"actgroups.db");  // new format

  /**
   * Keyed by group name after commas are turned into spaces; load replaces the whole map.
   */
  HashMap m_actgrphm = new HashMap();

  public ACTGroups() {
    convert();
    load();
  }

  public HashMap getACTGroupHM() {
    return m_actgrphm;
  }

  protected String getFileName() {
    return(ACTSGroups_FILE.toString());
  }

  protected String getOldFileName() {
    return(ACTS_FILE.toString());
  }
  // ISharedConfig
  public boolean updateConfig() {
    load();
    return(true);
  }

  public void init() {
    Boot.getSharedConfig().addHook(ACTSGroups_FILE,this,FileChangeSpec.TYPE_ASCII);
  }

  /**
   * Unknown groups are ignored; the entry is changed in place and nothing is saved.
   */
  public void releaseUserFromGroup(String groupnm) {
    ACTGroupObject actm = new ACTGroupObject();
    if (m_actgrphm.get(groupnm)!=null) {
      actm = (ACTGroupObject) m_actgrphm.get(groupnm);
      actm.username="-";
      m_actgrphm.put(groupnm,actm);
    }
  }
          
  /**
   * Each group holds one user, so this replaces any earlier one; the group must already exist.
   */
  public void assignUserToGroup(String groupnm,String username) {
    ACTGroupObject actm = new ACTGroupObject();
    if (m_actgrphm.get(groupnm)!=null) {
      actm = (ACTGroupObject) m_actgrphm.get(groupnm);
      actm.username=username;
      m_actgrphm.put(groupnm,actm);
    }
  }
          
  public boolean isGroupPresent(String groupnm) {
     if (groupnm==null)
       return false;
    if (m_actgrphm.get(groupnm)!=null) {
      return true;
    }
    return false;
  }
          
  /**
   * A put on a key that already exists is not a structural change, so the values iterator keeps
   * working. The file is written only if at least one group was released.
   */
  public void releaseUserFromAllGroups(String username) {
    if (username==null)
      return;
    boolean bReleased=false;
    for (Iterator i=m_actgrphm.values().iterator();i.hasNext();) {
      ACTGroupObject actm = (ACTGroupObject) i.next();
      if (actm.username!=null) {
        if (actm.username.equals(username)) {
          actm.username="-";
          m_actgrphm.put(actm.groupname,actm);
          bReleased=true;
        }
      }
    }
    if (bReleased)
      doSave();
  }
          
  /**
   * Returns matching group names joined with commas, in the map's iteration order. When none match
   * it returns null rather than an empty string.
   */
  public String getGroups(String username) {
    if (username==null)
      return null;
    int c=0;
    StringBuffer sb= new StringBuffer();
    for (Iterator i=m_actgrphm.values().iterator();i.hasNext();) {
      ACTGroupObject actm = (ACTGroupObject) i.next();
      if (actm.username!=null) {
        if (actm.username.equals(username)) {
          sb.append((c==0 ? "" : ",")+actm.groupname);
          c++;
        }
      }
    }
    if (c==0)
      return null;
    return sb.toString();
  }
    
  /**
   * Commas become spaces because group lists are comma-separated elsewhere, so "a,b" is stored as
   * "a b". An existing group is left as it is, user included.
   */
  public void addGroupAndUser(String groupnm,String usernm) {
    ACTGroupObject actm = new ACTGroupObject();
    groupnm=groupnm.replace(',',' ');
    actm.groupname=groupnm;
    actm.username=usernm;
    if (m_actgrphm.get(groupnm)==null) {
      m_actgrphm.put(groupnm,actm);
    }
  }
  public void removeGroup(String groupnm) {
    m_actgrphm.remove(groupnm);
  }

  /**
   * Runs only when the new file is absent and the old one exists. The finally block saves even
   * after a read error, which creates actgroups.db and so stops the conversion from running again.
   */
  private void convert() {
    if (ACTSGroups_FILE.exists() || (ACTS_FILE.exists()==false))
      return;
    BufferedReader br=null;
    try {
      br=new BufferedReader(new FileReader(ACTS_FILE));
      String sLine=null;
      while ((sLine=br.readLine())!=null) {
        if (sLine.startsWith("g=")) {
          StringTokenizer st=new StringTokenizer(sLine.substring(2),",");
          while (st.hasMoreTokens()) {
             String loadedv = st.nextToken();
             addGroupAndUser(loadedv,"-");
          }
        }
      }
    }
    catch (Exception e) {
      Boot.appLog("ACTGroups.convert exception:"+e.getMessage());
    }
    finally {
      doSave();
      try { br.close(); } catch (Exception e) {}
    }
  }

  /**
   * Gives null when the file is missing, when reading or deserializing throws, or when the file
   * holds a serialized null.
   */
  private Object loadHashMap() {
    Object o=null;
    FileInputStream fis = null;
    try {
         if (ACTSGroups_FILE.exists()==false)
            return null;
         fis = new FileInputStream(ACTSGroups_FILE);
         ObjectInputStream ois = new ObjectInputStream(fis);
         o = ois.readObject();
         ois.close();
         fis.close();
      } catch (Exception e) {
         Boot.appLog("ACTgroups.loadHashMap e:"+e.getMessage());
      } finally {
         try { fis.close(); } catch (Exception e) {}
      }
      return o;
   }
  
  private void load() {
     boolean gotItFromFile = false;
     try {
        // A file holding something other than a HashMap throws here. The field then keeps its
        // earlier map, and the global settings are merged into it.
        m_actgrphm=(HashMap) loadHashMap();
        if (m_actgrphm==null) { // can't find file
           m_actgrphm = new HashMap();
           // Writes a serialized null only when there is no file, so a file that cannot be read is
           // kept. The next load reads that null back and again starts from an empty map.
           if (!ACTSGroups_FILE.exists())
              saveHashMap(null);
        } else {
           // An empty map counts as nothing loaded, so the global settings are still applied.
           if (m_actgrphm.size()>0) {
              gotItFromFile=true;
              Boot.appLog("ACTgroups.load found "+ACTSGroups_FILE.toString()+ " hm "+m_actgrphm.size()+" elements");
           }
        }
     }
     catch (Exception e) {
        Boot.appLog("ACTGroups.load exception:"+e.getMessage());
     }
     if (!gotItFromFile) {
        String sGroups=Boot.getGlobalSettings(false).getACTGroups();
        loadGroupsFromIni(sGroups);
     }
  }

  /**
   * Overwrites the file; IOExceptions are logged and not passed on.
   */
  private void saveHashMap(Serializable ser) {
      FileOutputStream fos = null;
      try {
         fos = new FileOutputStream(ACTSGroups_FILE);
         ObjectOutputStream oos = new ObjectOutputStream(fos);
         oos.writeObject(ser);
         oos.close();
         fos.close();
      } catch (IOException e) {
          Boot.appLog("ACTGroups.saveHashMap e:"+e.getMessage());
      } finally {
         try { fos.close(); } catch (Exception e) {}
      }
   }
  
  

  protected String doSave() {
    // Writes under SharedConfig.SETTINGS_LOCK. Returns null unless an exception reaches this
    // catch, and then "error:" followed by its text.
    synchronized (SharedConfig.SETTINGS_LOCK) {
      try {
        saveHashMap(getACTGroupHM());
        return(null);
      }
      catch (Exception e) {
        Boot.appLog("ACTGroups.doSave exception:"+e.getMessage());
        return("error:"+e);
      }
    }
  }

  /**
   * A null string adds nothing; each comma-separated name is added with no user.
   */
  private void loadGroupsFromIni(String sGroups) {
    StringTokenizer st=(sGroups==null ? null : new StringTokenizer(sGroups,","));
    while (st!=null && st.hasMoreTokens()) {
       String v = st.nextToken();
       addGroupAndUser(v,"-");
    }
  }
  
}
