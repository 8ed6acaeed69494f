package priravik.server;

import com.pelvetro.util.ED;

import java.io.DataInputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * CloudCalling calls back a client on its own thread to see if it is reachable at the given address and port
 */
public class CloudCalling implements Runnable
{
	private Thread		m_cthread;
	private CloudManager 	m_server;
	private String		m_ip;
	private int		m_port;

	public CloudCalling(CloudManager mcs, String ip, int port)
	{
		m_server = mcs;
		m_ip = ip;
		m_port = port;
		// The call is fire and forget; its outcome is only logged.
		m_cthread = new Thread(this,"MSS-CloudCalling");
		m_cthread.start();
	}

	/**
	 * request the calling page from the client and log the result
	 */
	private void tryCloudCalling()
	{
		URLConnection uc = null;
		DataInputStream dis = null;
		String line = null;
	 	StringBuffer resp = new StringBuffer();
		try
		{
			// port and encoded address passed to the client
			String upath = "p=" + m_port + "&i=" + ED.encode(m_ip);

			URL x = new URL( "http", m_ip, m_port, "/myspeed/cloud/calling?" + upath);

			uc = x.openConnection();

			// connected - read back response - need to do this to trigger the request
			dis = new DataInputStream(uc.getInputStream());
			// read to EOF -
			while ((line = dis.readLine()) != null)
				resp.append(line);

			String ok = resp.toString();
			// Lines are joined without separators, and only a body starting "200" counts as
			// success.
			if (ok != null && ok.startsWith("200"))
			{
				Boot.appLog("CloudCalling client at " + m_ip +" port " + m_port +" has set external address", 3601,10);
				return;
			}
			else
			{
				Boot.appLog("CloudCalling client at " + m_ip +" port " + m_port +" response=" + resp, 3602,10);
			}
		}
		catch (Exception e)
		{
			Boot.appLog("CloudCalling exception:" + e.getMessage(),3603,10);
		}
		finally
		{
			try { if (dis != null) dis.close(); } catch (Exception e) { }
		}
	}

	/**
	 * run the call back
	 */
	public void run()
	{
		tryCloudCalling();
	}
}
