package priravik.server;

import com.pelvetro.io.IO;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * this is a collection of the CloudLicenses being used per day
 * we key it yyyymmdd-location
 * the list is stored in cloudids.db in the protected storage directory
 */
public class CloudLicenses
{
	private static final File ICCLIST_CLIENT = new File(Boot.protectedStorageDir(),"cloudids.db");

	private Vector					m_ids;		// the list

	public CloudLicenses()
	{
		load();
	}

	/**
	 * load the list from disk
	 */
	private void load()
	{
		m_ids = load(ICCLIST_CLIENT);
	}

	/**
	 * void the lot, right now
	 */
	public void clearIds()
	{
		m_ids.clear();
		save();
	}

	/**
	 * load the lines of a file into a vector
	 */
	private static Vector load(File f)
	{
		Vector icclist = new Vector();
		String cl[] = IO.readFileLines(f.toString());
		for (int ii = 0; cl != null && ii < cl.length; ii++)
			icclist.add(cl[ii]);
		return icclist;
	}

	/**
	 * save this to disk
	 */
	private void save()
	{
		IO.writeFileLines(ICCLIST_CLIENT.toString(),(String[]) Util.renderVector(m_ids,String.class));
	}


	/**
	 * get the current date as yyyymmdd
	 */
	private String getYMD()
	{
		UTCDate date = new UTCDate();
		// The year is held as an offset from 1900 and the month from 0. zfill pads to two digits,
		// so the key is always eight characters.
		return (date.getYear()+1900) + "" + Util.zfill(date.getMonth()+1,2) + Util.zfill(date.getDate(),2);
	}

	/**
	 * check if the location is already permitted today
	 */
	public boolean isLocationPermitted(String location)
	{
		String s = getYMD() + "-" + location;
		return m_ids.contains(s);
	}

	/**
	 * attempt to use up a license for the location - no new license is used if it has been permitted this day
	 */
	public boolean permitLocation(String location)
	{
		String ymdLocation = getYMD() + "-" + location;
		Vector cl = m_ids;
		// have we got this per date YYYYMMDD-location
		if (cl.contains(ymdLocation)) return true;

		// grant if under the licensed number
		if (cl.size() < Boot.getLicenseNumClouds())
		{
			cl.addElement(ymdLocation);
			// The new entry is written to disk immediately, so a restart keeps it.
			save();
			return true;
		} 
		return false;
	}

	/**
	 * return a count of how many are in use today
	 */
	public int getInUseToday()
	{
		Vector idCloudIds = m_ids;
		int count = 0;
		String ylocation = null;
		for (Enumeration e = idCloudIds.elements(); e.hasMoreElements(); )
		{
			ylocation = (String) e.nextElement();
			int dashPosIndex = ylocation.indexOf("-");
			// The date is the text before the first dash; the location follows it.
			if (dashPosIndex > -1 &&
				ylocation.substring(0, dashPosIndex).equals( getYMD() ))
				count++;
		}
		return count;
	}
	
	/**
	 * how many licensed days remain given the distinct days used so far
	 */
	public int getExpireInNDays()
	{
		Vector cl = m_ids;
		Hashtable getdaysgrouprequired = new Hashtable();
		// collect the distinct dates
		String ylocation = null;
		for (Enumeration e = cl.elements(); e.hasMoreElements(); )
		{
			ylocation = (String) e.nextElement();
			int dashPosIndex = ylocation.indexOf("-");
			if (dashPosIndex > -1)
			{
				String ymd = ylocation.substring(0, dashPosIndex);
				if ( getdaysgrouprequired.get(ymd) != null) continue;
				getdaysgrouprequired.put(ymd,ymd);
			}
		}
		// the number
		int numCloudLicenseDays = Boot.getLicenseCloudsDays();
		// This is the licensed days minus the distinct dates used, and it goes negative once
		// exceeded. A limit of 0 or less returns -1.
		if (numCloudLicenseDays > 0)
			return (numCloudLicenseDays - getdaysgrouprequired.size());
		return -1;	// no day limit
	}

	/**
	 * how many permitted licenses in use
	 */
	public int getLicensesUsed()
	{
		return m_ids.size();
	}

	/**
	 * the number of licenses still available
	 */
	public int getNumLicensesAvailable()
	{
		// This is negative when more are stored than currently licensed.
		return Boot.getLicenseNumClouds() - getLicensesUsed();
	}
}
