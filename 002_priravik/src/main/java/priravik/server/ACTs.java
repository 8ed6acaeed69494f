package priravik.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ACTs
{
	private static final File ACTS_FILE = new File(Boot.storageDir(), "acts.db");

	public static final File ACTS_DIR = new File(Boot.storageDir(), "acts");

	private HashMap m_acts = new HashMap();

	private Hashtable m_nLatestFirmwares;

	private long m_lNextFirmwareSearch;

	public ACTs()
	{
		doUpgrade();

		rescan();
	}

	private void doUpgrade()
	{
		if (INI.isACTsUpgradedFormat())
		{
			return;
		}

		BufferedReader br = null;

		if (!ACTS_FILE.exists())
		{
			Boot.appLog("ACTS.doUpgrade() " + ACTS_FILE.getName() + " not present", 2101, 10L);

			return;
		}

		try
		{
			br = new BufferedReader(new FileReader(ACTS_FILE));

			String sLine = null;

			while ((sLine = br.readLine()) != null)
			{
				if (sLine.startsWith("a="))
				{
					ACT a = ACT.fromOldFormatString(sLine.substring(2));

					if (a == null || a.getFile().exists())
					{
						Boot.appLog("ERROR: Could not load ACT from line: " + sLine, 2102, 10L);

						continue;
					}

					a.writeFile(null);
				}
			}

			INI.setACTsUpgradedFormat(true);
		}
		catch (Exception e)
		{
			Boot.appLog("ACTS.doUpgrade exception:" + e.getMessage(), 2103, 10L);
		}
		finally
		{
			try
			{
				br.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	public void delete(String sActID)
	{
		m_acts.remove(sActID);
	}

	public void rescan()
	{
		if (!ACTS_DIR.exists())
		{
			ACTS_DIR.mkdirs();
		}

		String[] as = ACTS_DIR.list();

		int nNewCount = 0;
		int nTotalActSize = 0;

		for (String s : as == null ? new String[0] : as)
		{
			if (s.startsWith("act-") && s.endsWith(".db"))
			{
				String sActID = s.substring(4, s.length() - 3);

				if (!m_acts.containsKey(sActID))
				{
					ACT a = new ACT(sActID);

					nNewCount++;

					nTotalActSize += a.sizeOfAct();

					a.setSatelliteTriggerSqlPending(true, 1);

					a.doSave();

					m_acts.put(sActID, a);
				}
			}
		}

		Boot.appLog("ACT.rescan count=" + nNewCount + " totalsize=" + nTotalActSize);
	}

	public String[] getHBSSConfigNames(boolean bNQC)
	{
		Vector v = new Vector();

		File dir = bNQC ? Boot.nqcWWWDir() : Boot.hbssWWWDir();
		String[] as = dir == null ? null : dir.list();

		for (int i = 0; as != null && i < as.length; i++)
		{
			if (new File(dir, as[i]).isDirectory())
			{
				v.addElement(as[i]);
			}
		}

		return (String[]) Util.renderVector(v, String.class);
	}

	public void updateACTField(ACT source)
	{
		if (source == null)
		{
			return;
		}

		ACT dest = (ACT) m_acts.get(source.getId());

		if (dest != null)
		{
			dest.setIP(source.getIP(), 3);
			dest.setLocalIp(source.getLocalIp(), 3);

			m_acts.put(dest.getId(), dest);
		}
	}

	public void setGroup(ACT source, String group)
	{
		if (source == null)
		{
			return;
		}

		ACT dest = (ACT) m_acts.get(source.getId());

		if (dest != null)
		{
			dest.setGroup(group, 3);

			m_acts.put(dest.getId(), dest);
		}
	}

	public ACT[] getACTs()
	{
		Vector v = new Vector();

		for (Iterator it = m_acts.values().iterator(); it.hasNext();)
		{
			v.addElement(it.next());
		}

		return (ACT[]) Util.renderVector(v, ACT.class);
	}

	public ACT getACT(String sActID, boolean bClone)
	{
		ACT act = (ACT) m_acts.get(sActID);

		return act == null ? null : (bClone ? (ACT) act.doClone() : act);
	}

	public ACT getACTbyRIP(String sRIP)
	{
		if (sRIP == null)
		{
			return null;
		}

		String[] as = Boot.cutNameAndIp(sRIP, false);

		if (as == null)
		{
			return null;
		}

		String sName = (String) as[0];

		String sIP = (String) as[1];

		if (sName.equals(sIP))
		{
			sName = null;
		}

		for (Iterator it = m_acts.values().iterator(); it.hasNext();)
		{
			ACT a = (ACT) it.next();

			if (a.getIP() == null)
			{
				Boot.appLog(
						"getACTbyRIP " + sRIP + " actid=" + (a.getId() == null ? "empty" : a.getId()) + " actip="
								+ (a.getIP() == null ? "empty" : a.getIP()) + " actname=" + (a.getName() == null ? "empty" : a.getName()));

				continue;
			}

			if ((a.getIP().equals(sIP) && sName == null)
					|| (a.getIP().equals(sIP) && sName != null && a.getName() != null && a.getName().equals(sName)))
			{
				return a;
			}
		}

		return null;
	}

	public int[] getACTActivity()
	{
		int[] ret = new int[3];

		long lToday = System.currentTimeMillis() - 86400000;

		ret[0] = m_acts.size();

		for (Iterator it = m_acts.values().iterator(); it.hasNext();)
		{
			ACT a = (ACT) it.next();

			if (a.getLastConnect() > lToday)
			{
				ret[1]++;
			}
			else if (a.getLastConnect() == 0)
			{
				ret[2]++;
			}
		}

		return ret;
	}

	public ACT createACT(String sActID)
	{
		ACT a = new ACT(sActID);

		m_acts.put(sActID, a);

		return a;
	}

	public synchronized int getLatestFirmwareRelease(int nType)
	{
		if (m_lNextFirmwareSearch < System.currentTimeMillis())
		{
			m_nLatestFirmwares = null;
		}

		if (m_nLatestFirmwares == null)
		{
			m_nLatestFirmwares = new Hashtable();

			String[] asFiles = Boot.actFirmwareDir().list();

			for (String sName : asFiles == null ? new String[0] : asFiles)
			{
				if (!sName.endsWith(".bfx"))
				{
					continue;
				}

				int nRelease = -1;

				try
				{
					nRelease = Integer.parseInt(sName.substring(0, sName.length() - 4), 16);
				}
				catch (Exception e)
				{
				}

				if (nRelease > 0)
				{
					int nOldType = (nRelease >> 16) & 0xFFFF;
					Integer intOldRelease = (Integer) m_nLatestFirmwares.get(new Integer(nOldType));

					if (intOldRelease == null || intOldRelease.intValue() < nRelease)
					{
						m_nLatestFirmwares.put(new Integer(nOldType), new Integer(nRelease));
					}
				}
			}

			m_lNextFirmwareSearch = System.currentTimeMillis() + 1000 * 60 * 5; // 5min cache
		}

		Integer intLatestFirmware = (Integer) m_nLatestFirmwares.get(new Integer(nType));

		return intLatestFirmware == null ? 0 : intLatestFirmware.intValue();
	}

	public File getFirmwareReleaseFile(int release, int engineering)
	{
		if (release == 0)
		{
			release = getLatestFirmwareRelease(0x100);
		}
		else if ((release & 0xFFFF) == 0)
		{
			release = getLatestFirmwareRelease((release >> 16) & 0xFFFF);
		}

		File file = new File(Boot.actFirmwareDir(), Integer.toString(release, 16) + (engineering == 0 ? "" : "_" + engineering) + ".bfx");

		return file.exists() && !file.isDirectory() ? file : null;
	}

	public static String firmwareIntToString(int n)
	{
		return ((n >> 24) & 0xFF) + "." + ((n >> 16) & 0xFF) + "." + ((n >> 8) & 0xFF) + "." + (n & 0xFF);
	}
}
