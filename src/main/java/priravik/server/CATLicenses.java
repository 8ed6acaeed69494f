package priravik.server;

import java.util.Hashtable;
import java.util.Vector;

/**
 * maintain the list of CAT licenses currently in use
 * a separate thread does the real work of allocating the licenses across the connected instances,
 * refresh() wakes that thread up so that it recalculates straight away
 */
public class CATLicenses implements Runnable
{
	private int					m_nLicensesUsed;		// my states
	private Hashtable			m_instsToLicenses;		// my states instance ids mapped to number of licenses they use

	// sync for the license counters and table
	private Object				m_licenseDataSync = new Object();

	// the loop
	private Thread				m_catsUpdate;			// our main thread
	private boolean				m_bRun = true;

	/**
	 * constructor, starts the main thread
	 */
	public CATLicenses()
	{
		// The constructor blocks until run() publishes its first table, or until the thread ends
		// and its finally block nulls m_catsUpdate. Without that second condition a failing thread
		// would hang construction.
		m_catsUpdate = new Thread(this,"MCS-CATLicenses");
		m_catsUpdate.start();
		/* wait for the thread to collect the first data */
		while (m_catsUpdate != null && m_instsToLicenses == null)
		{
			try { Thread.sleep(50L); } catch (Exception e) {}
		}
	}

	/**
	 * interrupt the main thread shutting it down
	 */
	public void shutdown()
	{
		// The flag is cleared before the interrupt so that the woken loop sees it and exits.
		m_bRun = false;
		try { m_catsUpdate.interrupt(); } catch (Exception e) {}
	}

	public int getLicensesUsed()
	{
		return m_nLicensesUsed;
	}

	/**
	 * get the number of CAT licenses reserved for an AgentInstance
	 * also has the side effect of reserving the licenses for the ai if it has none yet;
	 * the reservation is dropped when the update thread rebuilds the table
	 * @return number granted
	 */
	public int getGrantedLicensesFor(AgentInstance ai)
	{
		try
		{
			// already granted
			Integer I = (Integer) m_instsToLicenses.get( ai.getInstanceId() );
			// Here a 0 entry is returned as a grant of 0 and is never recalculated before the next
			// rebuild.
			if ( I != null) return I.intValue();

			int g;
		    // The grant is min(required, total - used), floored at 0. With 10 licensed, 8 used and
		    // 5 required, 2 are granted and used becomes 10.
		    synchronized (m_licenseDataSync)
			{
				// not already granted so grant now
				g = Math.max( 0,
								Math.min( getNumLicensesRequired(ai),
										Boot.getLicenseNumRATests() - m_nLicensesUsed
								)
							);

				// remember we granted g
				m_instsToLicenses.put(ai.getInstanceId(), new Integer(g) );
				m_nLicensesUsed += g;
			}
			// Any exception, such as the table not being built yet, yields a grant of 0.
			return g;
		} catch (Exception e) { return 0; }
	}

	/**
	 * wake up the thread so that it re-arranges the list of licences
	 */
	public void refresh()
	{
		// The interrupt cuts the 30 second sleep short and the loop rebuilds at once. If it
		// arrives mid-rebuild, the next sleep throws immediately instead.
		try { m_catsUpdate.interrupt(); } catch (Exception e) {}
	}

	/**
	 * main thread
	 */
	public void run()
	{
		try
		{
			while (m_bRun)
			{
				
				// used count of license requirements
				int nLicensesUsed = 0;
				
				// max to grant
				int nNumLicenses = Boot.getLicenseNumRATests();
				
				// set up the new licenses table
				Hashtable instsToLicenses = new Hashtable();

				// get agentinstances and connected instances
				AgentInstances ais = Boot.getAgentInstances();
				// connected instances sorted by creation time
				Vector nextlist = new Vector();
				if (ais != null)
				{
					ais.updateConnectedInstances();

					// sort - only those that have connected, oldest first
					AgentInstance ai[] = ais.getAgentInstances();
					for (int ii = 0;ai != null && ii < ai.length; ii++)
					{
						// Instances that never connected get no entry. getGrantedLicensesFor
						// grants them on demand until the next rebuild discards it.
						if (ai[ii].getLastConnectionTime() <= 0L) continue;
						// This is an insertion sort on creation time. The strict < keeps equal
						// times in array order, and iii == size appends.
						for (int iii = 0; iii <= nextlist.size(); iii++)
						{
							if (iii == nextlist.size() || ai[ii].getCreationTime() < ((AgentInstance)nextlist.elementAt(iii)).getCreationTime())
							{
								nextlist.insertElementAt(ai[ii],iii);
								break;
							}
						}
					}
					// go through them in order and get their needed licenses
					for (int ii = 0; ii < nextlist.size(); ii++)
					{
						AgentInstance inst = (AgentInstance) nextlist.elementAt(ii);
						int n = getNumLicensesRequired(inst);
						// once the licenses run out the remainder goes negative and is reported as 0
						instsToLicenses.put( inst.getInstanceId(), new Integer( Math.max(0, Math.min(n, nNumLicenses - nLicensesUsed)) ) );
						// The full requirement n is added, not the amount granted, so the used
						// count can pass the licensed total. With 10 licences, A needs 7 and B
						// needs 5: A gets 7, B gets 3, and used is 12.
						nLicensesUsed += n;
					}
				}

				// swap in my states
				synchronized (m_licenseDataSync)
				{
					// The count and the table are swapped together so that a grant never mixes old
					// and new state.
					m_nLicensesUsed = nLicensesUsed;
					m_instsToLicenses = instsToLicenses;
				}

				// wait 30 seconds until next update
				try	{ 
						Thread.sleep(30000L);
					}
					catch (Exception e)	{}
			}
		}
		finally
		{
			m_catsUpdate = null;
		}
	}

	/**
	 * get a vector of license addresses in this set of tests
	 * @return vector of strings representing addresses
	 */
	public static Vector getLicenseAddresses (AgentTest[] tests)
	{
		Vector v = new Vector();
		String localMachine = null;
		try { localMachine = Boot.getServer().getBindAddress(); } catch (Exception e) {}
		// loop all tests that use addresses and take their targets
		Plugins p = Boot.getPlugins();
		for (int ii = 0; tests != null && ii < tests.length; ii++)
		{
			int tt = tests[ii].getTestType();
			if (tt != 1 &&
					tt != 2 &&
					tt != 5)
				// only these use ip addresses
				continue;

			// get test underlying plugin information about the server
			TestSpec ts = tests[ii].getTestSpec();
			String url = tests[ii].getURL(); // use as a plugin address default
			if (ts != null)
			{
				String remoteInfo[] = ts.getPluginNames();
				// Each plugin name adds one target. An empty name list adds nothing for this test.
				for (int i = 0; i < remoteInfo.length; i++)
				{
					IPlugin thePlugin = p != null && remoteInfo[i] != null ? p.getPlugin(remoteInfo[i]) : null;
					if (thePlugin != null && thePlugin instanceof IMonitorPlugin)
					{
						// monitor plugins hold their target in a named option
						String configName = ((IMonitorPlugin) thePlugin).getHostTestConfigName();
						addTarget( v, ts.getOption( remoteInfo[i], configName, null), localMachine);
					} else
						addTarget( v, url, localMachine);
				}
			} else addTarget( v, url, localMachine);
		}
		return v;
	}

	/**
	 * get the number of distinct hosts that are being addressed in the test list
	 */
	private static int getNumLicensesRequired(AgentTest[] t)
	{
		return getLicenseAddresses(t).size();
	}

	/**
	 * get a count of license addresses in this agent tests
	 * wrapper for the static above
	 */
	public static int getNumLicensesRequired(Agent a)
	{
		return getNumLicensesRequired(a.getTests());
	}

	/**
	 * get number of CAT licenses used by an instance
	 */
	public static int getNumLicensesRequired( AgentInstance inst )
	{
		// the local agentinstance needs no licenses
		GlobalSettings gs = Boot.getGlobalSettings(false);
		String LID = gs == null ? null : gs.getLocalAgentInstanceId();
		// A null instance and the local instance need 0. Without global settings LID is null and
		// every instance is counted.
		return inst != null && !inst.getInstanceId().equals(LID) ? getNumLicensesRequired(inst.getAllTests()) : 0;
	}


	/**
	 * get the server addressed by this target string
	 * resolves ss: satellite server references
	 */
	public static String getLicenseAddressFromTargetUrl(String url, String localMachine)
	{
		// check for ss prefix
		if (url != null && url.startsWith("ss:"))
		{
			try
			{
				url = Boot.getSatelliteServers(false).getSatelliteServer(url.substring("ss:".length())).getServerURL();
			}catch (Exception e) { url = null; }
		}
		// chop anything preceeding :// in the url
		if (url != null && url.indexOf("://") >= 0)
			url = url.substring( url.indexOf("://") + "://".length());
		// chop anything following a / (NB can occur without a port)
		if (url != null && url.indexOf('/') > 0)
			url = url.substring(0, url.indexOf('/'));
		// chop anything following a :
		if (url != null && url.indexOf(':') > 0)
			url = url.substring(0, url.indexOf(':'));
		// if it matches the listener address then its not a testserver
		if (url != null && localMachine != null && url.toLowerCase().equals(localMachine.toLowerCase()))
			url = null;

		// The result is never null: "-" stands for no address, an unresolved ss: name, or the
		// listener address.
		return url == null ? "-" : url.toLowerCase();
	}

	private static void addTarget(Vector v, String url, String localMachine)
	{
		url = getLicenseAddressFromTargetUrl( url, localMachine);
		// add each address once only
		if (url != null && !v.contains(url))
			v.addElement(url);
	}
}
