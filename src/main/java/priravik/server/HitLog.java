package priravik.server;

/**
 * Use this object as a serial hitcount system. Keeps the times of the recorded hits
 * (storage grows in steps of 10) with a resolution of one second.
 */
public class HitLog
{
	private static final int INCREMENT = 10;
	/**
	 * Hits are stored as whole seconds since class load, so they fit in an int.
	 */
	private static final long START_TIME = System.currentTimeMillis();

	private int [] m_nHitTimes;
    private int m_nHits = 0;
	private int m_nMaxHits;
	private long m_lAllowPeriod;

	public synchronized void hit()
	{
		// extend hitlog if required ...
		if (m_nHitTimes == null || m_nHits >= m_nHitTimes.length)
		{
			// Grows by 10 slots at a time; stamps stay in ascending order.
			int [] a = new int[(m_nHitTimes == null ? 0 : m_nHitTimes.length) + INCREMENT];

			if (m_nHitTimes != null)
				System.arraycopy(m_nHitTimes, 0, a, 0, m_nHits);
	
			m_nHitTimes = a;
		}

		// stamp present hit with current (seconds since) program timer
		m_nHitTimes[m_nHits] = (int)((System.currentTimeMillis() - START_TIME)/1000L);
		m_nHits++;
	}

	public void store(int nMaxHits, long lAllowPeriod)
	{
			m_nMaxHits = nMaxHits;
			m_lAllowPeriod = lAllowPeriod;
}

	public int getMaxHits()
	{
		return m_nMaxHits;
	}

	public long getAllowPeriod()
	{
		return m_lAllowPeriod;
	}

	public int getHitsSince(long lTimeStamp)
    {
		int nRet = 0;
		// Example: a timestamp 5500 ms after start gives 5, counting hits stamped at second 5 or
		// later. The backward scan stops at the first older hit, which relies on ascending order.
		long lClock = (lTimeStamp < START_TIME ? 0 : ((lTimeStamp - START_TIME)/1000L));
		
		for (int i = m_nHits-1; m_nHitTimes != null && i >= 0 && m_nHitTimes[i] >= lClock; i--)
			nRet++;
			
		return nRet;
	}
}
