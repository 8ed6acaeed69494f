package priravik.server;

import com.pelvetro.io.IO;
import com.pelvetro.ip.IP;
import com.pelvetro.ip.IP2CC;

import java.io.File;

/**
 * Registry of an IPv4 address, from data/rir.txt: lines "low,high,rir" (inclusive dotted
 * ranges), rir 0 for private and special-use ranges.
 */
public class IPToRIR {

	private static IP2CC g_ranges = new IP2CC(null);

	public static void init() {
		g_ranges = new IP2CC(IO.readFile(new File(Boot.dataDir(), "rir.txt").toString()));
	}

	/**
	 * The dotted IPv4 address as a number, -1 for anything else (also null).
	 */
	public static long ipToNum(String sIP) {
		return IP.toNum(sIP);
	}

	/**
	 * 0 private, -1 unknown (no range or not an IPv4 address).
	 */
	public static int getRIR(String sIP) {
		String s = g_ranges.find(ipToNum(sIP));

		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Dotted text of an IPv4 number; with bMapped also of the IPv4-mapped IPv6 form
	 * (0xffff00000000 | v4) the database stores. Null for other values.
	 */
	public static String numToIP(long l, boolean bMapped) {
		if (bMapped && (l >>> 32) == 0xffff) {
			l &= 0xffffffffL;
		}
		if ((l >>> 32) != 0) {
			return null;
		}
		return (l >>> 24) + "." + ((l >>> 16) & 255) + "." + ((l >>> 8) & 255) + "." + (l & 255);
	}
}
