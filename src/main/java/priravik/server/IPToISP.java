package priravik.server;

import com.pelvetro.io.IO;
import com.pelvetro.ip.IP2CC;

import java.io.File;

/**
 * Network (ISP) name of an IPv4 address, from data/isp.txt: lines "low,high,name" (inclusive
 * dotted ranges).
 */
public class IPToISP {

	private IP2CC m_ranges;

	public IPToISP() {
		m_ranges = new IP2CC(IO.readFile(new File(Boot.dataDir(), "isp.txt").toString()));
	}

	/**
	 * Null when no range holds the address.
	 */
	public String getISP(String sIP) {
		return m_ranges.find(IPToRIR.ipToNum(sIP));
	}
}
