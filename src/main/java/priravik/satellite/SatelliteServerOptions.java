package priravik.satellite;

import com.pelvetro.io.IO;

import java.io.File;
import java.util.Hashtable;

import priravik.server.Boot;
import priravik.server.Util;

/**
 * The satellite's settings from satellite.ini in the install directory: key=value lines, of which
 * "host" (the server, host[:port]) and "ssid" (this satellite's id on it) are required.
 */
public class SatelliteServerOptions
{
	private Hashtable m_options;

	public SatelliteServerOptions()
	{
		byte[] ab = IO.readFile(new File(Boot.exeDir(), "satellite.ini").toString());

		m_options = ab == null ? null : Util.stringToHashTable(new String(ab), "\r\n", "=");
	}

	/**
	 * false when the file is missing or lacks "host" or "ssid"
	 */
	public boolean isOK()
	{
		return getOption("host", null) != null && getOption("ssid", null) != null;
	}

	public String getOption(String sKey, String sDefVal)
	{
		String sVal = m_options == null ? null : (String) m_options.get(sKey);

		return sVal == null ? sDefVal : sVal;
	}
}
