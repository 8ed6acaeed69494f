package priravik.server;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * TestSpecs
 * ---------
 * This class loads, reads and saves information on test specifications
 * which are used by myspeedclients to determine which tests should be run
 * on our server.
 * 
 * This class also supports temporary testids - these are so the
 * server still knows which plugin the client is requesting.
 */
public class TestSpecs extends ISharedConfig
{
	private static Object g_keylock = new Object();

	// stores the next key value/number available for allocation to a new TestSpec
	private static int g_nNextKey = 0;

	private File m_file = new File(Boot.storageDir(), "tests.db");
	private Hashtable m_entries;

	public static int getNextId()
	{
		synchronized (g_keylock)
		{
			return (g_nNextKey++);
		}
	}
	
	/**
	 * When the client tells us to run a plugin instead of a test spec which we
	 * do not have on our side, we instead just make up a temporary ID for it.
	 * We treat these specially because they are only meant to be kept in memory
	 * so they don't need to be saved. 
	 * 
	 * These identifiers are -(32767 + next key), i.e. -32767 and below,
	 * and become more negative with each allocation.
	 */
	public synchronized static int getNextTemporaryId()
	{
		synchronized (g_keylock)
		{
			// need to ensure that we minus what is actually inserted in the
			// hashtable
			return -(Short.MAX_VALUE+(g_nNextKey++));
		}
	}
	
	public TestSpecs()
	{
		load();		
	}

	protected String getFileName() 
	{
		return m_file.toString();	
	}
	
	public void init()
	{
		Boot.getSharedConfig().addHook(m_file, this, FileChangeSpec.TYPE_ASCII);
	}

	private void load()
	{
		m_entries = new Hashtable();

		if (m_file.exists())
		{
			int nMax = 0;
			int nMin = 0;
			java.io.DataInputStream in = null;
			try
			{
				/*
				 * Read the file in
				 */
				int nKey;
				String strLine;
				in = new java.io.DataInputStream(new java.io.FileInputStream(m_file));
				while ((strLine = in.readLine()) != null)
				{
					nKey = -1;
					int nSeperator = strLine.indexOf('=');
					{
						boolean bFail = false;

						try
						{
							nKey = Integer.parseInt(strLine.substring(0, nSeperator));
						} catch (Exception e)
						{
							bFail = true;
						}

						if (!bFail)
						{
							TestSpec tspec = TestSpec.fromString(strLine.substring(nSeperator + 1));
							if (tspec != null)
							{
								nMax = Math.max(nMax, nKey);
								nMin = Math.min(nMin, nKey);

								m_entries.put(nKey + "", tspec);
							}
						}
					}
				}
			} catch (Exception e)
			{
				Boot.appLog("TestSpecs.load exception:" + e.getMessage());
			}
			finally
			{
				try
				{
					in.close();
				} catch (Exception e)
				{
				}
			}
			g_nNextKey = Math.max(nMax + 1, nMin<=-Short.MAX_VALUE?-1*nMin-Short.MAX_VALUE+1:0);
		}
		else
		{
			addExamples();
		}
		
		addNewTests();
	}
	
	private void addNewTests()
	{
		TestSpec tspec;
		
		// FIREWALL/VOIP TEST
		if(m_entries.get("20000")==null)
		{
			tspec = new TestSpec(
				20000, 
				"Firewall and VoIP Test", 
				false,
				false,
				false,
				new String[] { "firewall","voip" },
				new Hashtable[] {new Hashtable(),new Hashtable()});
			m_entries.put("20000", tspec);
		}
		
		// SPEED/VOIP TEST
		if(m_entries.get("20001")==null)
		{
			tspec = new TestSpec(	20001, 
							"Speed and VoIP Test",
							false,
							false,
							false,
							new String[] { "speed","voip" },
							new Hashtable[] {new Hashtable(),new Hashtable()});	
			m_entries.put("20001", tspec);
		}
		
		// SPEED/ROUTE TEST
		if(m_entries.get("20002")==null)
		{
			tspec = new TestSpec(	20002, 
							"Route and Speed Test", 
							false,
							false,
							false,
							new String[] { "route","speed" },
							new Hashtable[] {new Hashtable(),new Hashtable()});	
			m_entries.put("20002", tspec);
		}
	}

	private void addExamples()
	{
		TestSpec tspec = new TestSpec(1, "Speed and Route Test", false, false, false, new String[] { "speed","route" }, new Hashtable[] {new Hashtable(),new Hashtable()});
		TestSpec tspec2 = new TestSpec(2, "VoIP and Speed Test", false, false, false, new String[] { "voip","speed" }, new Hashtable[] {new Hashtable(),new Hashtable()});
		TestSpec tspec3 = new TestSpec(3, "VoIP, Speed and Route Test", false, false, false, new String[] { "voip","speed","route" }, new Hashtable[] {new Hashtable(),new Hashtable(),new Hashtable()});
		
		m_entries.put("1", tspec);
		m_entries.put("2", tspec2);
		m_entries.put("3", tspec3);

		g_nNextKey = 4;
	}

	/**
	 * Returns a TestSpec with a given name, or null if the given name cannot be 
	 * matched.
	 */
	public TestSpec getTestSpec(String strName, boolean ignoreDeleted)
	{
		Enumeration e = m_entries.elements();
		String strLower = (strName == null) ? "" : strName.toLowerCase();
		TestSpec tspec;
		while (e.hasMoreElements())
		{
			tspec = (TestSpec) e.nextElement();
			if (tspec.getFriendlyName().toLowerCase().equals(strLower))
			{
				return tspec;
			}
		}
		return null;
	}

	/**
	 * Returns a TestSpec of a specific id, or null if id cannot be matched.
	 */
	public TestSpec getTestSpec(int nId)
	{
		if (nId <= 0 && nId>-Short.MAX_VALUE)
		{
			if(nId==0)
				return null;
			
			// try and search for a plugin of this ID...
			IPlugin plugin = Boot.getPlugins().getPlugin((short)(-nId));
			
			if(plugin==null||!plugin.isEnabled())
				return null;
						
			String strPluginIdentifier = plugin.getName();
			Hashtable htOptions = new Hashtable();
			TestSpecConfigField tscf[] = plugin.getTestSpecConfigFields();
			for(int i = 0; tscf != null && i < tscf.length; i++)
			{
				String fname = tscf[i].getName();
				String fval = tscf[i].getDefaultValue();
				if(fname!=null&&fval!=null)
				{
					htOptions.put(fname,fval);
				}
			}
			
			return(new TestSpec(nId,
								plugin.getShortDisplayName(),
								true,
								false,
								false,
								new String[] { strPluginIdentifier },
								new Hashtable[] {htOptions}));
		}
		else
		{
			return (TestSpec) m_entries.get(nId + "");
		}
	}

	public TestSpec[] getTestSpecs(boolean bShowDeleted, boolean bShowTemporary)
	{
		return getTestSpecs(bShowDeleted,bShowTemporary,false);
	}
	/**
	 * Returns an array of TestSpecs, in alphabetical order by their friendly name.
	 * @param bShowDeleted When set, TestSpecs marked as deleted are also shown.
	 * @param bShowTemporary When set, tests entered from the client are included.
	 */
	public TestSpec[] getTestSpecs(boolean bShowDeleted, boolean bShowTemporary, boolean bIncludePlugins)
	{
		Vector vectorAllEntries = new Vector();
		Enumeration e = m_entries.elements();
		TestSpec tspec;
		while (e.hasMoreElements())
		{
			tspec = (TestSpec) e.nextElement();
			if((bShowDeleted || !tspec.isDeleted())&&
			   (bShowTemporary||(!tspec.isTemporary()&&!tspec.isTransient())))
			{
				vectorAllEntries.addElement(tspec);
			}
		}
		
		// include plugins in the test spec list, as pseudo tests if required...
		if(bIncludePlugins)
		{
			IPlugin pArray[] = Boot.getPlugins().getPlugins();
			int nTestsCount = pArray != null ? pArray.length : 0;
			
			for(int i = 0; i < nTestsCount; i++)
			{
				IPlugin plugin = pArray[i];
				
				if(plugin!=null&&plugin.isEnabled()&&!(plugin instanceof IMonitorPlugin))
				{
					String strPluginIdentifier = plugin.getName();
					Hashtable htOptions = new Hashtable();
					TestSpecConfigField tscf[] = plugin.getTestSpecConfigFields();
					for(int j = 0; tscf != null && j < tscf.length; j++)
					{
						String fname = tscf[j].getName();
						String fval = tscf[j].getDefaultValue();
						if(fname!=null&&fval!=null)
						{
							htOptions.put(fname,fval);
						}
					}
					
					vectorAllEntries.add(new TestSpec(-plugin.getDatabaseMask(),
												plugin.getShortDisplayName(),
												true,
												false,
												false,
												new String[] { strPluginIdentifier },
												new Hashtable[] {htOptions}));						
				}
			}
		}
		TestSpec[] ret = (TestSpec[]) Util.renderVector(vectorAllEntries, TestSpec.class);
		sort(ret, 0, ret.length - 1);
		return ret;
	}

	private static void sort(TestSpec[] nArray, int lo0, int hi0)
	{
		int lo = lo0;
		int hi = hi0;
		String pivot = null;
		if (hi0 > lo0)
		{
			pivot = nArray[(lo0 + hi0) / 2].getFriendlyName().toLowerCase();
			while (lo <= hi)
			{
				while ((lo < hi0) && ((nArray[lo].getFriendlyName() + "").toLowerCase().compareTo(pivot) < 0))
				{
					++lo;
				}
				while ((hi > lo0) && ((nArray[hi].getFriendlyName() + "").toLowerCase().compareTo(pivot) > 0))
				{
					--hi;
				}
				if (lo <= hi)
				{
					TestSpec T = nArray[lo];
					nArray[lo] = nArray[hi];
					nArray[hi] = T;
					++lo;
					--hi;
				}
			}
			if (lo0 < hi)
			{
				sort(nArray, lo0, hi);
			}
			if (lo < hi0)
			{
				sort(nArray, lo, hi0);
			}
		}
	}
	/**
	 * Returns true if a test specification id can be matched
	 * against the internal list.
	 */
	public boolean isValidTestSpecId(int nId)
	{
		if (getTestSpec(nId) != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the testspec id corresponding to a given testspec or -1
	 * if it cannot be found.
	 */
	public int getIdFor(TestSpec tspec)
	{
		Enumeration e = m_entries.keys();
		String key;
		TestSpec tspecThis;
		while (e.hasMoreElements())
		{
			key = (String) e.nextElement();
			tspecThis = (TestSpec) m_entries.get(key);
			if (tspecThis.equals(tspec))
			{
				try
				{
					return Integer.parseInt(key);
				} catch (Exception ex)
				{
					return -1;
				}
			}
		}
		return -1;
	}
	
	/**
	 * For manual inserts of TestSpecs.. don't call this if you already know the
	 * id of a TestSpec.
	 */
	public void addEntry(TestSpec tspec)
	{
		m_entries.put(tspec.getTestSpecId() + "", tspec);
	}

	/**
	 * Removes the entry for a particular TestSpecification
	 */
	public boolean removeTestSpec(int nId)
	{
		TestSpec tspec = getTestSpec(nId);
		if (tspec != null)
		{
			if (tspec.isTransient() || tspec.isTemporary())
			{
				m_entries.remove(tspec.getTestSpecId() + "");
			}
			else
			{
				tspec.markAsDeleted();
			}
		}
		if (tspec != null)
		{
			return true;
		}
		return false;
	}

	protected String doSave()
	{
		StringBuffer strBuffer = new StringBuffer();
		Enumeration e = m_entries.keys();
		String key;
		TestSpec tspecDetails;
		
		while (e.hasMoreElements())
		{
			key = (String) e.nextElement();
			tspecDetails = (TestSpec) m_entries.get(key);
			strBuffer.append(key).append('=').append(tspecDetails.toString()).append('\n');
		}
		FileWriter out = null;
		try
		{
			String strContents = strBuffer.toString();
			String result = Boot.getSharedConfig().postUpdate(m_file, strContents, FileChangeSpec.TYPE_ASCII);
			if (result == null)
			{
				out = new FileWriter(m_file);
				out.write(strContents);
			}
			else
			{
				return result;
			}
		}catch (Exception e2)
		{
			Boot.appLog("TestSpecs.doSave exception:" + e2.getMessage());
			return "error:" + e2;
		}
		finally
		{
			try
			{
				out.close();
			} catch (Exception e2)
			{
			}
		}
		return null;
	}
	
	public boolean updateConfig()
	{
		load();
		return true;
	}
}
