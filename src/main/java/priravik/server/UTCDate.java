package priravik.server;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Fields of a time in UTC, with java.util.Date's conventions: year since 1900, month from 0.
 */
public class UTCDate
{
	private Calendar m_cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

	public UTCDate()
	{
	}

	public UTCDate(long lTime)
	{
		m_cal.setTimeInMillis(lTime);
	}

	public int getYear()
	{
		return m_cal.get(Calendar.YEAR) - 1900;
	}

	public int getMonth()
	{
		return m_cal.get(Calendar.MONTH);
	}

	public int getDate()
	{
		return m_cal.get(Calendar.DAY_OF_MONTH);
	}

	public int getHours()
	{
		return m_cal.get(Calendar.HOUR_OF_DAY);
	}
}
