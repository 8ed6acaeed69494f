/*
 * Keeps one VIP's cloud load: a map of workorder strings keyed by mcs and a map of cactids keyed
 * by vip, saved as two serialized files plus a small text .db file under CloudLoads.CLOADS_DIR.
 * The constructor calls load, which restores both maps and the vip and rip only when the .db file
 * exists; otherwise both maps start empty. Callers change the maps through updateTasks, setCactId
 * and the delete methods, then call doSave, which writes all three files and registers this object
 * in CloudManager's loads map. getWorkorder joins the stored workorders into one comma-separated
 * reply, rewriting v2 tasks through injectVx, and toString hashes that reply into the .db text.
 */
package priravik.server;

import com.pelvetro.crypt.SHA;
import com.pelvetro.util.U;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class CloudLoad 
{
  private String        m_vip;
  private String        m_rip;
  private HashMap       m_cactidhm;
  /**
   * Each value must hold six comma-separated fields for getWorkorder to use it.
   */
  private HashMap       m_taskshm; // mcs --> workorder

  public CloudLoad( String vip , String rip )
  {
    m_vip = vip;
    m_rip = rip;
    m_taskshm = new HashMap();
    m_cactidhm = new HashMap();
    load();
  }

  public HashMap getTasksHM(){ return m_taskshm; }
  public HashMap getCactIdHM(){ return m_cactidhm; }

  /**
   * Checks the .db file, the same file whose presence load requires before it reads any saved
   * state.
   */
  public boolean isFile() { return(getFile().exists()); }

  private File getFileHm() {
    return new File(CloudLoads.CLOADS_DIR, "cload-" + m_vip + ".hm" );
  }
  private File getFileCactIdHm() {
    return new File(CloudLoads.CLOADS_DIR, "cload-" + m_vip + ".cihm" );
  }
  private File getFile() {
    return new File(CloudLoads.CLOADS_DIR, "cload-" + m_vip + ".db" );
  }
  public String getFileName() {
    File f = new File(CloudLoads.CLOADS_DIR, "cload-" + m_vip + ".db" );
    return f.toString();
  }

  /**
   * Overwrites cload-<vip>.hm with the serialized tasks map; an IOException is logged and not
   * rethrown, so doSave goes on to the remaining files.
   */
  private void saveHashMap(Serializable userhm ) {
    try
    {
      FileOutputStream fileOut = new FileOutputStream(getFileHm());
      ObjectOutputStream out = new ObjectOutputStream(fileOut);
      out.writeObject(userhm);
      out.close();
      fileOut.close();
    }catch(IOException i)
    {
      Boot.appLog("CloudLoad.saveHashMap e:"+i.getMessage(), 3401, 10);
    }
  }

  private void saveHashCactIdMap(Serializable userhm ) {
    try
    {
      FileOutputStream fileOut = new FileOutputStream(getFileCactIdHm());
      ObjectOutputStream out = new ObjectOutputStream(fileOut);
      out.writeObject(userhm);
      out.close();
      fileOut.close();
    }catch(IOException i)
    {
      Boot.appLog("CloudLoad.saveHashCactIdMap e:"+i.getMessage(), 3402, 10);
    }
  }

  /**
   * Returns the deserialized object, or null when the file is missing or unreadable; load treats
   * null as an empty map.
   */
  private Object loadHashMap() {
    Object userhm = null;
    FileInputStream fileIn = null;
    try
    {
      fileIn = new FileInputStream(getFileHm());
      ObjectInputStream in = new ObjectInputStream(fileIn);
      userhm = in.readObject();
      in.close();
      fileIn.close();
    }catch(Exception i)
    {
      Boot.appLog("CloudLoad.loadHashMap e:"+i.getMessage(), 3403, 10);
    }
    finally
    {
      try { fileIn.close(); } catch (Exception e) {}
    }
    return userhm;
  }

  private Object loadHashCactIdMap() {
    Object userhm = null;
    try
    {
      FileInputStream fileIn = new FileInputStream(getFileCactIdHm());
      ObjectInputStream in = new ObjectInputStream(fileIn);
      userhm = in.readObject();
      in.close();
      fileIn.close();
    }catch(Exception i)
    {
      Boot.appLog("CloudLoad.loadHashCactIdMap e:"+i.getMessage(), 3404, 10);
    }
    return userhm;
  }

  /**
   * Restores state only when the .db file exists; without it the empty maps from the constructor
   * stay. Both maps are read before the .db text, and the vip and rip parsed from that text
   * replace the constructor's values, so a rip passed in is overwritten by the saved one. Any
   * exception, such as a non-HashMap object in a serialized file, is logged and leaves the fields
   * assigned so far in place.
   */
  private boolean load() {
    String line=null;
    try {
      if( ! getFile().exists() )
      {
        return false;
      } 

      m_taskshm = (HashMap)loadHashMap();
      if( m_taskshm == null )
      {
        Boot.appLog("CloudLoad.load found "+ getFileHm().toString()+" taskshm to be null initialsing new",3405,10);
        m_taskshm = new HashMap();
      } else {
        Boot.appLog("CloudLoad.load found "+ getFileHm().toString() + " taskshm " + m_taskshm.size() + " elements",3406,10);
      }

      m_cactidhm = (HashMap)loadHashCactIdMap();
      if( m_cactidhm == null )
      {
        Boot.appLog("CloudLoad.load found "+ getFileCactIdHm().toString()+" cactidhm to be null initialsing new",3407,10);
        m_cactidhm = new HashMap();
      } else {
        Boot.appLog("CloudLoad.load found "+ getFileCactIdHm().toString() + " cactidhm " + m_cactidhm.size() + " elements",3408,10);
      }

      // The .db text has the form vip=..,rip=..,thash=..; tokens without an '=' after the first
      // character are skipped, and thash is not read back.
      line = new String(Util.readFile(getFile().toString()));
      StringTokenizer t = new StringTokenizer(line,",");

      while (t.hasMoreTokens()) {
        String token = t.nextToken();
        int i = token.indexOf('=');
        if( i > 0 ) {
          String name = token.substring(0,i);
          String val = token.substring(i+1);
          if( name.equals("vip")) {
            m_vip = val;
          } else if( name.equals("rip")) {
            m_rip = val;
          }
        }
      }
      if( m_vip != null ) {
        return true;
      } else {
        return false;
      }
    } catch(Exception e) {
      Boot.appLog("CloudLoad.load cannot update CloudLoad from line: " + ( line != null ? line : "blank") + " e:"+e.getMessage(), 3409,10);
    }
    return false;
  }

  public String getVIP() { return m_vip; }

  public String getRIP() { return m_rip; }

  public String getCactId(String vip) {
    return (String)m_cactidhm.get(vip);
  }

  public void setCactId(String vip,String cactid) {
    m_cactidhm.put(vip,cactid);
  }

  public void deleteUserMcs(String mcs) {
    m_taskshm.remove(mcs);
  }

  public void deleteCactId(String vip) {
    m_cactidhm.remove(vip);
  }

  /**
   * Rewrites both placeholder tokens through U.replace with the mcs, then stores the result under
   * that mcs, replacing any earlier workorder for it.
   */
  public void updateTasks(String mcs,String tasks) {
      tasks = U.replace(tasks,"**thisserver",mcs);
      tasks = U.replace(tasks,"**testserver",mcs);
      m_taskshm.put(mcs,tasks);
  }

  // returns the next field and skips its trailing '|' delimiter; an empty field yields ""
  private String nt(StringTokenizer tk)
  {
    String v = tk.nextToken();
    if( v.equals("|")) { return ""; }
    // A non-empty field is followed by its '|' delimiter, which is consumed here so the next call
    // starts at the next field.
    tk.nextToken();
    return v;
  }

  /**
   * Rebuilds only the tasks whose first two fields are v2 and 12, emitting them as v2|14 tasks;
   * every other task in the ';'-separated list is dropped. tasks is returned unchanged when vxid
   * or vxfn is null. Example with username u: ';v2|12|T1|1|x|a|300000|5|b|c|d|' becomes
   * ';v2|14|T1|2|u|a|600000|1|b|c|d|vx*id=I|vx*fn=F|;'.
   */
  private String injectVx(ACT act,String tasks,String vxid,String vxfn,String vxusername,boolean rep) {
    StringBuffer sb = new StringBuffer();
    if( vxid == null || vxfn == null ) {
      return tasks;
    }
    StringTokenizer t = new StringTokenizer(tasks,";");
    Object tkmax = null;
    String sps = null;
    int i=0;
    while(t.hasMoreElements()) {
      String task = t.nextToken();
      StringTokenizer tt = new StringTokenizer(task,"|",true);
      String code = nt(tt);
      String cmd = nt(tt);
      boolean cv2=false;
      if(  code != null && cmd != null )
      {
        if( code.equals("v" + "2") && cmd.equals("12") )
        {
          cv2 = true;
        }
      }
      if( cv2 )
      {
        sb.append(";v2|14|");
        String y;
        String tid = nt(tt);
        sb.append(tid+"|");
        String duplex = nt(tt);
        boolean dupfix = false;
        // Any duplex other than 2 is forced to 2, and dupfix then sets the q == 8 field to 1.
        if( ! duplex.equals("2")) { dupfix = true; duplex ="2"; }
        sb.append(duplex+"|");
        String v0 = nt(tt);
        sb.append(vxusername+"|");
        
        // Per-task count from the ACT, keyed by task id; it overrides the q == 8 field only when
        // rep is true, after any dupfix value.
        sps = (String)act.getTaskIdToCntsHM().get(tid);
      
        // q numbers the six fields after tid, duplex and the replaced username. The q == 7 field
        // is raised to at least 600000: 300000 or an unparsable value gives 600000, while 900000
        // stays.
        for(int q=6;q<12;q++)
        {
          y = nt(tt);

          if( q == 7 ) {
            int isz = 0;
            try { isz = Integer.parseInt(y); } catch(Exception ee1){}
            y = ((isz < 600000) ? ("600000") : (""+isz));
          }

          if( q == 8 && dupfix ) {
            y="1";
          }
          if( q == 8 && sps != null && rep ) {
            y=sps;
          }
          sb.append(y+"|");
        }
        sb.append("vx*id="+vxid+"|vx*fn="+vxfn + "|");
        // Any remaining fields are copied unchanged, each followed by '|'.
        while(tt.hasMoreElements()) {
          sb.append(nt(tt)+"|");
        }
        
      }
    }
    // Each kept task begins with ';', so this closing ';' ends the last one; with no v2|12 task
    // the result is just ';'.
    sb.append(";");
    if(rep ) { Boot.appLog("CloudLoad.injectVx "+(rep ? "replace "+(sps == null ? "null": sps) + "" : "")+" before " + tasks + " after "+sb.toString(), 3410,10); }
    return sb.toString();
  }


  /**
   * Each tasks-map value is split on ',' and used only with exactly six tokens: vxid, vxfn, an
   * ignored field, the task list, the rep reports and another ignored field. StringTokenizer drops
   * empty fields, so a value with an empty field counts fewer than six and is logged and skipped.
   * Task lists starting with ';v2|' go through injectVx with the map key as username. With no
   * usable entry, both list slots in the reply are ';'.
   */
  public String getWorkorder(String rip,boolean doReps) {
    ACT act = Boot.getACTs().getACTbyRIP(rip);
    String retcode = "0";
    String status = Util.enc("Cloud");
    String digests = "n";
    String otherdata="15";
    Object tkmax = null;
    StringBuffer sbv = new StringBuffer();
    StringBuffer sbrr = new StringBuffer();
    StringBuffer x = new StringBuffer();
    int count = 0;
    // HashMap iteration order decides the order of tasks and reports in the reply, and so the
    // thash computed by toString.
    Set set = m_taskshm.entrySet();
    Iterator itr = set.iterator();
    while(itr.hasNext()) {
      Map.Entry e = (Map.Entry)itr.next();
      String key = (String)e.getKey();
      String val = (String)e.getValue();
      StringTokenizer t = new StringTokenizer(val,",");
      if( t.countTokens() == 6 ) {
        String vxid = t.nextToken();
        String vxfn = t.nextToken();
        t.nextToken();
        String tasks0 = t.nextToken();
        String tasks = null;
        if( tasks0.startsWith(";v2|") ) {
          tasks = injectVx(act,tasks0,vxid,vxfn,key,doReps);
        }
        sbv.append( tasks != null ? tasks : tasks0 );
        sbrr.append(t.nextToken()); // rep_reports
        t.nextToken();
        count++;
      } else {
        Boot.appLog("CloudLoad.getWorkorder "+m_rip + " val=" + ( val == null ? "null" : val ) + " tokens=" + (t == null ? "null" : t.countTokens() + " not six" ), 3411,10);
      }
    }
    if( count > 0 )
    {
      x.append(retcode+","+status+","+digests+","+sbv.toString()+","+sbrr.toString()+","+otherdata);
      Boot.appLog("CloudLoad.getWorkorder "+m_rip + " jobs="+count + ( doReps ? " repcnt" : "" ), 3412,10);
    } else {
      x.append(retcode+","+status+","+digests+",;,;,"+otherdata);
    }
    return x.toString(); 
  }

  /**
   * Uses getWorkorder without rep replacement; this text is what writeFile puts in the .db file
   * that load later parses.
   */
  public String toString() {
    String w = getWorkorder(m_rip,false);
    return new String("vip="+m_vip+","+"rip="+m_rip+","+"thash="+(w==null ? "0" : SHA.compute(w)));
  }

  /**
   * Writes the .hm and .cihm files before the .db file, which is the file load checks for. The
   * object is then put into CloudManager's loads map under m_vip; an exception from writeFile is
   * logged and skips that registration.
   */
  public void doSave() {
    try {
      saveHashMap(m_taskshm);
      saveHashCactIdMap(m_cactidhm);
      Boot.appLog("CloudLoad.doSave "+m_rip +" taskssize="+ m_taskshm.size() +" cactid size="+m_cactidhm.size(),3413,10);
      writeFile(toString());

      Boot.getCloudManager();
      CloudManager.getCloudLoads().getCloads().put(m_vip,this);
    } catch( Exception e ) {
      Boot.appLog("CloudLoad.doSave exception:"+e.getMessage(),3414,10);
    }
  }



  /**
   * Creates CLOADS_DIR if it is missing and replaces the .db file's contents; a null s falls back
   * to toString.
   */
  private void writeFile(String s) throws IOException {
    FileWriter fw=null;
    try {
      getFile().getParentFile().mkdirs();
      fw = new FileWriter(getFile());
      fw.write(s==null?toString():s);
    } finally {
      try{fw.close(); } catch(Exception e3){}
    }
  }
}
