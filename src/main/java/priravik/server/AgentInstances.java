/*
 * Keeps every AgentInstance in memory, keyed by instance id, and persists them to instances.db as
 * one toString line each. The constructor loads the file, init registers it with the shared
 * config, and updateConfig re-reads it while keeping the connect times held in memory. Creating,
 * reading and saving all lock on the static INSTANCESFILE object. Deletes change only memory and
 * leave saving to the caller. updateConnectedInstances turns stale last-connect times into
 * disconnects and then saves.
 */
package priravik.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class AgentInstances extends ISharedConfig
{
	private static final File INSTANCESFILE = new File(Boot.storageDir(), "instances.db");
	/**
	 * readAgentInstances replaces this table as a whole rather than updating it in place.
	 */
	private Hashtable m_instances = new Hashtable();

	public AgentInstances()
	{
		readAgentInstances();
	}


	protected String getFileName(){ return INSTANCESFILE.toString(); }
	public void init()
	{
		Boot.getSharedConfig().addHook(INSTANCESFILE, this, FileChangeSpec.TYPE_ASCII);
	}


	/** Read the file again to check for any updates, and keep
	 *  the connect times from in-memory variables. */
	public boolean updateConfig()
	{
		// connected() updates connect times in memory without saving, so the file can hold older
		// values; this snapshot keeps a re-read from rolling them back.
		HashMap lastconnecttimes = new HashMap();
		try{
			for(Enumeration e = m_instances == null ? null : m_instances.elements(); e != null && e.hasMoreElements();){
				AgentInstance instance = (AgentInstance)e.nextElement();
				lastconnecttimes.put(instance.getInstanceId(), instance.getLastConnectionTime());
			}
		}
		catch(Exception e){ Boot.appLog("Unable to save last-connect times for instances: "+e); }

		readAgentInstances(); // reading replaces the instances; restore the times below

		try{
			// Times are restored only for ids still present after the re-read; instances that are
			// new in the file keep the time they were read with.
			for(Iterator it = lastconnecttimes.entrySet().iterator(); it != null && it.hasNext();){
				Map.Entry entry = (Map.Entry)it.next();
				AgentInstance instance = getInstance((String)entry.getKey());
				if(instance != null)
					instance.setLastConnectionTime(((Long)entry.getValue()).longValue());
			}
		}
		catch(Exception e){ Boot.appLog("Unable to restore last-connect times for instances: "+e); }
			
		return true;
	}
	
	
	/** Creates and adds an agent instance.
	 *  @return the new instance, or null */
	public AgentInstance createInstance(Agent agent, String friendlyName, short type, String instanceid)
	{
		// Returns null when the agent or the name is missing; the new instance is not saved here.
		if(agent == null || friendlyName == null)
			return null;
		AgentInstance instance = null;
		synchronized(INSTANCESFILE){
			// A null id gets a fresh one from Util.makeNewId; an id already in the table has its
			// instance replaced.
			if(instanceid == null)
				instanceid = Util.makeNewId();
			instance = new AgentInstance(instanceid, agent.getAgentId(), friendlyName, type);
			m_instances.put(instanceid, instance);
		}
		return instance;
	}


	/** @return true if the instance was removed from memory; nothing is saved here. */
	public boolean deleteInstance(String instanceId)
	{
		if(m_instances.remove(instanceId) != null){
			return true;
		}
		return false;
	}


	public boolean deleteInstancesOf(String rtaId)
	{
		// A null rtaId matches every instance and so deletes them all. Matches are collected first
		// and then removed; the method returns true if any matched, and nothing is saved.
		AgentInstance[] arrayinst = getInstancesOf(rtaId);
		for(int i = 0; arrayinst != null && i < arrayinst.length; i++)
			m_instances.remove(arrayinst[i].getInstanceId());
		if(arrayinst != null && arrayinst.length > 0){
			return true;
		}
		return false;
	}


	/** Marks instances without a recent connection as disconnected.
	 *  @return the number of connected instances */
	public int updateConnectedInstances()
	{
		long ONE_MINUTE = 60*1000;
		long CONNECT_INTERVAL = ONE_MINUTE * 5;

		PriraVik server = Boot.getServer();
		long upTime = server == null ? 0 : server.getUptime();
		int nConnected = 0;
		boolean bModified = false;
		for(Enumeration e = m_instances.elements(); e.hasMoreElements();){
			AgentInstance instance = (AgentInstance)e.nextElement();
			long lLastConnectTime = instance.getLastConnectionTime();
			// Stale means no connect for five minutes. While the server has been up five minutes
			// or less, a connect counts as stale only when it is older than fifty minutes, which
			// gives agents time to reconnect after a restart. Example: up two minutes with the
			// last connect twenty minutes ago stays connected; sixty minutes ago is disconnected.
			if(lLastConnectTime > 0 &&
			   System.currentTimeMillis() > lLastConnectTime + CONNECT_INTERVAL &&
			   (upTime > CONNECT_INTERVAL || System.currentTimeMillis() > lLastConnectTime + 10 * CONNECT_INTERVAL))
			{
				instance.disconnected(true);
				bModified = true;
			}
			else if(lLastConnectTime > 0)
				nConnected++;
		}
		// Saves only when at least one instance was disconnected in this pass.
		if(bModified)
			Boot.getAgentInstances().save(null, null, null, 30 * 1000);
		return nConnected;
	}
	

	// returns null or an AgentInstance
	public AgentInstance getInstance(String instanceid){ return m_instances == null ? null : (AgentInstance)m_instances.get(instanceid); }


	public AgentInstance[] getInstancesOf(String rtaid)
	{
		Vector vinst = new Vector();
		for(Enumeration e = m_instances == null ? null : m_instances.elements(); e != null && e.hasMoreElements(); ){
			AgentInstance instance = (AgentInstance)e.nextElement();
			if(rtaid == null || rtaid.equals(instance.getRTAId()))
				vinst.addElement(instance);
		}
		return (AgentInstance[])Util.renderVector(vinst, AgentInstance.class);
	}




	public String getAgentInstancesSize()
	{
		int len = 0;
		for(Enumeration e = m_instances == null ? null : m_instances.elements(); e != null && e.hasMoreElements();){
			AgentInstance instance = (AgentInstance)e.nextElement();
			// Adds up the characters of each saved line, without its newline.
			len += instance.toString().length();
		}
		return m_instances == null ? "" : m_instances.size()+" entries in "+len+" bytes";
	}

	public AgentInstance[] getAgentInstances(){ return getInstancesOf(null); }



	public int getNumConnectedInstances()
	{
		// This is not read-only: counting also disconnects stale instances and may trigger a save.
		return updateConnectedInstances();
	}



	public int getNumConnectedInstancesOf(String rtaId)
	{
		// Uses the same five-minute window as updateConnectedInstances, but without the startup
		// grace and without side effects; rtaId must not be null while any instance exists.
		long lLastTime = System.currentTimeMillis() - 300*1000;
		int nConnected = 0;
		for(Enumeration e = m_instances == null ? null : m_instances.elements(); e != null && e.hasMoreElements();){
			AgentInstance instance = (AgentInstance)e.nextElement();
			if(rtaId.equals(instance.getRTAId()) &&
			   instance.getLastConnectionTime() > lLastTime)
			   nConnected++;
		}
		return nConnected;
	}



	private void readAgentInstances()
	{
		BufferedReader fr = null;
		synchronized(INSTANCESFILE){
			try{
				long lTime	= System.currentTimeMillis();
				if(INSTANCESFILE.exists()){
					fr = new BufferedReader(new FileReader(INSTANCESFILE));
					// The fresh table is swapped in only after the whole file is read, so a
					// missing file or a read error keeps the previous instances. Comment lines and
					// lines that fromString rejects are skipped, and for a repeated id the last
					// line wins.
					Hashtable instances = new Hashtable();
					String sLine = null;
					while((sLine = fr.readLine()) != null){
						if(sLine.startsWith("#"))
							continue;
						AgentInstance instance = AgentInstance.fromString(sLine);
						if(instance != null)
							instances.put(instance.getInstanceId(), instance);
					}
					m_instances = instances;
					Boot.appLog("AgentInstances.readAgentInstances() "+m_instances.size()+" in "+(System.currentTimeMillis() - lTime)+" ms");
				}
				else
					Boot.appLog("AgentInstances.readAgentInstances() "+INSTANCESFILE.getName()+" not present");
			}
			catch(Exception exception){
				Boot.appLog("AgentInstances.readAgentInstances error reading file "+INSTANCESFILE+": "+exception.getMessage());
			}
			finally{
				try{fr.close();} catch(Exception e){}
			}
		}
	}



	protected String doSave()
	{
		StringBuffer sb = new StringBuffer();
		synchronized(INSTANCESFILE){
			long lTime	= System.currentTimeMillis();
			for(Enumeration e = m_instances.elements(); e.hasMoreElements();)
				sb.append(((AgentInstance)e.nextElement()).toString()).append("\n");
			FileWriter fw = null;
			try {
				// The content goes to the shared config first; the local file is written only if
				// that call returns no error. The error text, or null on success, is returned to
				// the caller.
				String sError = Boot.getSharedConfig().postUpdate(INSTANCESFILE, sb.toString(), FileChangeSpec.TYPE_ASCII);
				if(sError == null){
					fw = new FileWriter(INSTANCESFILE);
					fw.write(sb.toString());
					try{ fw.close(); }catch(Exception exception){}
				}
				Boot.appLog("AgentInstances.doSave() "+m_instances.size()+" in "+(System.currentTimeMillis() - lTime)+" ms");
				return sError;
			}
			catch(Exception exception){
				Boot.appLog("AgentInstances.doSave exception:"+exception.getMessage());
				// Exceptions are returned as an "error:" string rather than thrown.
				return "error:"+exception;
			}
			finally{
				try{fw.close(); }catch(Exception e){}
			}
		}
	}
}
