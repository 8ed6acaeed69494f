package priravik.server;

import java.net.InetAddress;

/**
 * Host name of an address by reverse DNS, through this machine's resolver.
 */
public class IPToName {

	/**
	 * The address itself when it has no name, null for null.
	 */
	public static String getName(String sIP) {
		if (sIP == null) {
			return null;
		}
		try {
			return InetAddress.getByName(sIP).getCanonicalHostName();
		} catch (Exception e) {
			return sIP;
		}
	}
}
