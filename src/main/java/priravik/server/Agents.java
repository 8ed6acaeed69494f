/*
 * Keeps every Agent in memory, keyed by agent id, and persists them as lines of agents.db under a
 * "v=" header. load rebuilds the table from the file. doSave passes the text to the shared config
 * and writes the file itself only when postUpdate returns null. init registers the file with the
 * shared config, and updateConfig reloads it. Other methods create or fetch the applet and local
 * agents, find agents by id or publish URL, delete agents with their instances, and read a cached
 * number out of rta.bin.
 */
package priravik.server;

import com.pelvetro.io.IO;

import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;

public class Agents extends ISharedConfig
{
   private static final File AGENTSFILE = new File(Boot.storageDir(), "agents.db");
   
   public static final File RTABINARYFILE = new File(Boot.dataDir(), "rta.bin");
   
   //fixed ID of the applet agent
   public static final String APPLET_AGENT_ID = "1000000000";
   
   //for binary version number
   private int m_nVersion = -1;
   private long m_lVersionTime = 0;
   
   /**
    * Agents keyed by agent id; load replaces the whole table in one assignment.
    */
   private Hashtable m_agents;
   
   public Agents()
   {
      load();
   }
   
   protected String getFileName()
   {
      return AGENTSFILE.toString();
   }
   
   public void init()
   {
      Boot.getSharedConfig().addHook(AGENTSFILE, this, FileChangeSpec.TYPE_ASCII);
   }
      
   public boolean updateConfig()
   {
      load();
      return true;
   }
   
   /**
    * Sums the toString lengths of all agents, giving for example "3 entries in 540 bytes".
    */
   public String getAgentsSize()
   {
      int size = 0;
      for(Enumeration e = (m_agents == null ? null : m_agents.elements());
         e != null && e.hasMoreElements();)
      {
         Agent ag = (Agent)e.nextElement();
         size += ag.toString().length();
      }

      return (m_agents == null ? "" : (m_agents.size() + " entries in " + size + " bytes"));
   }
   
   /**
    * Writes a "v=2" header, then one Agent.toString line per agent in table order; a null table
    * gives empty content. The local write happens under the same AGENTSFILE lock that load uses.
    * Any non-null postUpdate result, or "error:" plus the exception, is returned to the caller.
    */
   public String doSave()
   {
      StringBuffer sb = new StringBuffer();

      if (m_agents != null)
      {
         sb.append("v=2\n");
         for(Enumeration e = m_agents.elements(); e.hasMoreElements();)
         {
            Agent ag = (Agent)e.nextElement();
            sb.append(ag.toString()).append("\n");
         }
      }
      
      FileWriter fw = null;
      try
      {
         String s = sb.toString();
         String sRetVal = Boot.getSharedConfig().postUpdate(AGENTSFILE, s,
            FileChangeSpec.TYPE_ASCII);
         if (sRetVal == null)
         {
            synchronized(AGENTSFILE)
            {
               fw = new FileWriter(AGENTSFILE);
               fw.write(s);
               fw.close();
            }
         }
         return sRetVal;
      }
      catch(Exception e)
      {
         Boot.appLog("Agents.doSave exception:" + e.getMessage());
         return "error:" + e;
      }
      finally
      {
         // fw is null when no local write happened; the resulting exception is ignored, as is one
         // from a second close.
         try {fw.close();} catch(Exception e) {}
      }
   }
   
   public void load()
   {
      Hashtable h = new Hashtable();
      String[] as = null;
         
      synchronized(AGENTSFILE)
      {
         as = IO.readFileLines(AGENTSFILE.toString());
      }
      
      // A file without a "v=" header is version 1 and agents start on its first line. A header
      // that fails to parse also leaves version 1, so that header line is handed to
      // Agent.fromString.
      int nVer = 1;
      if (as != null && as.length > 0 && as[0].startsWith("v="))
      {
         try
         {
            nVer = Integer.parseInt(as[0].substring(2));
         }
         catch(Exception e) {}
      }
         
      for(int i = (nVer == 1 ? 0 : 1); as != null && i < as.length; i++)
      {
         Agent ag = Agent.fromString(as[i], nVer);
         // Lines that do not parse are dropped; when an agent id repeats, the later line wins.
         if (ag != null)
            h.put(ag.getAgentId(), ag);
      }

      m_agents = h;
   }
   
   public Agent getAgent(String s)
   {
      return (m_agents == null ? null : (Agent)m_agents.get(s));
   }
   
   /**
    * The order follows the Hashtable enumeration, not file or insertion order.
    */
   public Agent[] getAgents()
   {
      if (m_agents == null)
         return null;
         
      Agent[] a = new Agent[m_agents.size()];
      Enumeration e = m_agents.elements();
      for(int i = 0; i < a.length && e.hasMoreElements(); i++)
      {
         a[i] = (Agent)e.nextElement();
      }
      return a;
   }
   
   /**
    * On first use, creates the applet agent with the fixed id, removes any tests it starts with,
    * makes it visible to the applet and saves the table.
    */
   public Agent getAppletAgent()
   {
      Agent a = getAgent(APPLET_AGENT_ID);
      if (a == null)
      {
         a = createAgent("Applet", APPLET_AGENT_ID, true, false,
            15, false);
         AgentTest[] at = a.getTests();
         for(int i = 0; at != null && i < at.length; i++)
         {
            a.deleteTest(at[i].getTestId());
         }
         a.setVisibleToApplet(true);
         save(null, null, null, 1);
      }
      return a;
   }

   /**
    * The local agent's id is kept in global settings. A newly created local agent gets a fresh id,
    * which is written back to the settings, and both the settings and the agent table are saved.
    */
   public Agent getLocalAgent(boolean bCreate)
   {
      GlobalSettings gs = Boot.getGlobalSettings(false);
      String sId = gs.getLocalAgentRTAId();
      Agent a = (sId == null ? null : getAgent(sId));
      if (bCreate && a == null)
      {
         a = createAgent("Local Tasks", null, false, true,
            60, true);
         if (a != null)
         {
            gs = Boot.getGlobalSettings(true);
            gs.setLocalAgentRTAId(a.getAgentId());
            gs.save(null, null, null, 1);
         }
         save(null, null, null, 1);
      }
      return a;
   }
   
   /**
    * Returns the first agent, in enumeration order, whose getInstanceNameFromURL is non-null.
    */
   public Agent getAgentFromPublishURL(String sURL)
   {
      for(Enumeration e = m_agents.elements(); e.hasMoreElements();)
      {
         Agent a = (Agent)e.nextElement();
         if (a.getInstanceNameFromURL(sURL) != null)
            return a;
      }
      return null;
   }
   
   /**
    * Replaces any agent already stored under the same id; the table is not saved here.
    */
   public Agent createAgent(String sName, String sId, boolean bIsSystem,
      boolean bInstallService, int nConnectInterval, boolean bShowGui)
   {
      String s = (sId != null ? sId : Util.makeNewId());
      Agent a = new Agent(s, sName, bIsSystem, bInstallService, nConnectInterval,
         bShowGui);
      m_agents.put(s, a);
      return a;
   }
   
   /**
    * The agent table is not saved here; the instances are saved only when deleteInstancesOf
    * returns true.
    */
   public void deleteAgent(String sId)
   {
      //delete the agent & its instances
      m_agents.remove(sId);
      AgentInstances instances = Boot.getAgentInstances();
      if (instances.deleteInstancesOf(sId))
         instances.save(null, null, null, 1);
   }
   
   /**
    * Rereads rta.bin only when 30 seconds have passed since the last successful read. A missing
    * file or no match therefore rereads on every call and returns the last value, or -1. The
    * search walks back through each "YYYY" and parses the four characters just before it when
    * "XXXX" precedes them. For example, in "XXXX0123YYYY" with "YYYY" at index 20, it checks
    * indexes 12–15 for "XXXX" and parses 16–19 as 123.
    */
   public int getBinaryVersion()
   {
      if (System.currentTimeMillis() > m_lVersionTime + 30000)
      {
         //re-read the binary at most every 30 seconds
         byte[] ab = IO.readFile(RTABINARYFILE.toString());
         String s = (ab == null ? null : new String(ab));
         int nPosition = (ab == null ? -1 : ab.length);
         while((nPosition = (s == null ? -1 : s.lastIndexOf("YYYY",
            nPosition))) > 0)
         {
            //version number sits between "XXXX" and "YYYY"
            if (nPosition > 8 && s.substring(nPosition - 8, nPosition - 4).equals("XXXX"))
            {
               try
               {
                  m_nVersion = Integer.parseInt(s.substring(nPosition -4, nPosition));
                  m_lVersionTime = System.currentTimeMillis();
                  break;
               }
               catch(Exception e) {}
            }
            // Moves the search start back so lastIndexOf finds the next earlier "YYYY"; a match at
            // index 0, or no match, ends the loop.
            nPosition -= 4;
         }
      }
      return m_nVersion;
   }
}
