package priravik.server;

import com.pelvetro.crypt.SHA;

/**
 * Tickets
 * -------
 * Generates tickets, which are given to the Myspeed client, which can then be
 * asked to run.
 */
public class Tickets 
{
	private boolean m_bRA;
	private volatile long g_lastTime = 0;

	public Tickets (boolean bRA)
	{
		m_bRA = bRA;
	}

	/**
	 * This function will present the user with a synchronized delay, which
	 * delays each user from performing tests too often relative to each other.
	 */
	public String getNextTicket(String strIp)
	{
		long ltime = nextTime();
		if(Boot.getGlobalSettings(false).isServerDelayEnabled())
		{
			long mdelay = (long)Boot.getGlobalSettings(false).getMaximumDelay()*1000;
	
			if(ltime>mdelay)
			{
				releaseTime();
				Boot.appLog("Tickets.getNextTicket ip=" + strIp + " global exceeded nexttime="+ltime+" mdelay="+mdelay);
				return "MAX,Sorry, you have reached your maximum number of tests for this period. Please try later.";
			}
		}

		return generateID(strIp) + "," + ltime;
	}

	private synchronized long nextTime()
	{
		GlobalSettings gs=Boot.getGlobalSettings(false);
		if((m_bRA&&gs.isServerRADelayEnabled())||(!m_bRA&&gs.isServerDelayEnabled()))
		{
			long lCurrent = System.currentTimeMillis();
			long lDelay = (!m_bRA)?gs.getServerDelay():gs.getServerRADelay();
			g_lastTime = Math.max(lCurrent,
				g_lastTime + lDelay);
			return g_lastTime - lCurrent;
		}
		return 0;
	}

	/**
	 * Gives back the delay that nextTime added for a ticket that is refused.
	 */
	private synchronized void releaseTime()
	{
		GlobalSettings gs=Boot.getGlobalSettings(false);
		g_lastTime -= (!m_bRA)?gs.getServerDelay():gs.getServerRADelay();
	}

	/**
	 * Returns the number of milliseconds until the client can next test.
	 */
	public int getWait()
	{
		return (int) Math.max(0, g_lastTime - System.currentTimeMillis());
	}

	/**
	 * Creates a ticket ID, which is used by the client for a future request
	 * through a securityNumber request.
	 * @param strIp IP address of the client to be allocated to the ticket.
	 */
	private String generateID(String strIp)
	{
		return SHA.compute("ajb" + (System.currentTimeMillis() % 60000) + "tdc" + strIp + "imj");
	}
}
