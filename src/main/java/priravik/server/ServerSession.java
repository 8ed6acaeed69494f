package priravik.server;

import java.util.Enumeration;
import java.util.Hashtable;

/**
* <p> One session of the web server, named by the "uid" cookie. PriraVik keeps
* the list (createSession, addSession, logon, logoff) and expires idle ones.
*/
public class ServerSession
{
	public long lUID; 				// Session id, the value of the uid cookie
	public String ip; 				// IP address the session was created from
	public String username; 		// Logged on user, null if none
	public long lLastActivity; 	// Time of the last request
	public long lLogonTime; 		// Time of the logon
	public Hashtable data = new Hashtable(); // Session values ("login*", "host")

	//===================================
	// Rough number of bytes held by the session
	public int getBytes()
	//===================================
	{
		int nBytes = 40+((ip == null) ? 0 : 2*ip.length())+
			((username == null) ? 0 : 2*username.length());
		for (Enumeration e = data.keys(); e.hasMoreElements();)
		{
			Object key = e.nextElement();
			nBytes += 2*(key.toString().length()+String.valueOf(data.get(key)).length());
		}
		return nBytes;
	}
}
