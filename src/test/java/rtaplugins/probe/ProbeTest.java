/*
 * Times one TCP connect. runTest takes host and port from the test options, falling back to the
 * server's host and HTTP port, and stores either result fields or an ErrorCode. getPercentComplete
 * reads 0 until runTest ends, then 100 whichever way it ended.
 */
package rtaplugins.probe;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;

import priravik.rta.AgentTest;
import priravik.rta.ErrorCode;
import priravik.rta.RTAPluginTest;

/** One run of the probe: opens and closes a TCP connection and reports the time it took. */
public class ProbeTest extends RTAPluginTest
{
	/**
	 * volatile so a read from another thread sees the 100 written at the end of runTest.
	 */
	private volatile int m_nPercent = 0;
	private String m_sResults;
	private ErrorCode m_error;

	public ProbeTest(Hashtable options, AgentTest at)
	{
		super(options, at);
	}

	public void runTest()
	{
		String host = getTestOption("host", null);
		if (host == null || host.length() == 0)
			host = getHost();
		int port = getTestOption("port", getHTTPPort());
		OUT("probe: connecting to " + host + ":" + port);
		long t0 = System.nanoTime();
		try (Socket s = new Socket())
		{
			// The connect gives up after 10 s, inside the 30 s getTestTimeout.
			s.connect(new InetSocketAddress(host, port), 10000);
			long ms = (System.nanoTime() - t0) / 1000000;
			OUT("probe: connected in " + ms + " ms");
			// Result fields are &name=value pairs, e.g. &probe.connecttime=3&probe.port=8080.
			m_sResults = "&probe.connecttime=" + ms + "&probe.port=" + port;
		}
		catch (Exception e)
		{
			OUT("probe: " + e);
			m_error = new ErrorCode(makeErrorCode((short)1), "Cannot connect to " + host + ":" + port + ": " + e.getMessage());
		}
		m_nPercent = 100;
	}

	public void stopTest()
	{
	}

	public int getPercentComplete()
	{
		return m_nPercent;
	}

	public int getTestTimeout()
	{
		return 30;
	}

	public String getResults()
	{
		return m_sResults;
	}

	public ErrorCode getErrorCode()
	{
		return m_error;
	}

	public String getDetailResults()
	{
		return null;
	}

	public int doMore(int what)
	{
		return 0;
	}
}
