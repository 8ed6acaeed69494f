/*
 * Keeps the HTTPS settings (certificate name, SSL password and keystore file name) in a properties
 * file under the data directory. The file is loaded once on first access and rewritten in full
 * after every change. Typed getters and setters turn ints, longs and booleans into text, with
 * booleans stored as yes or no. The protected getters fall back to the global settings'
 * backward-compatibility lookup and then to the caller's default. The public single-argument
 * getValue returns only what the file holds.
 */
package priravik.server;

import com.pelvetro.util.Base64VW;
import com.pelvetro.util.ED;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Properties;

/**
 * Class to manage storage and retrieval of the HTTPS settings kept in https.ini
 * <p>
 */

public class HttpsINI
{
	private static final String KEY_CERTFQDN = "CertFQDN";
	private static final String KEY_SSLPASSWORD = "SSLPassword";
	private static final String KEY_SSLKEYSTORE = "SSLKeyStoreFileName";

	/**
	 * Filled lazily by the first read or write.
	 */
	private static Properties m_localProps = new Properties();
    /**
     * Resolved once when the class initializes, so Boot.dataDir() must already be usable at that
     * point.
     */
    private static final File HTTPS_INI_FILE = new File(Boot.dataDir(), "https.ini");

	/**
	 * Set after the first load attempt even when the file was missing or unreadable, so such a
	 * file is not retried on later access.
	 */
	private static boolean m_bDoneInit = false;

	private static void setValue(Properties oProps, String sKey, String val)
	{
		if (!m_bDoneInit)
			load();

		// Properties is a Hashtable, so a null value throws NullPointerException here and nothing
		// is saved.
		oProps.put(sKey, val);
		// Each change rewrites the whole file from the in-memory set.
		save();
	}

    private static String getValue(Properties oProps, String sKey)
    {
        if (!m_bDoneInit)
            load();

		return oProps.getProperty(sKey);
    }

	protected static void setValue(String sKey, String sVal)
	{
		setValue(m_localProps, sKey, sVal);
	}

	protected static void setValue(String sKey, int nVal)
	{
		setValue(m_localProps, sKey, ""+nVal);
	}

	protected static void setValue(String sKey, long lVal)
	{
		setValue(m_localProps, sKey, ""+lVal);
	}

	protected static void setValue(String sKey, boolean bVal)
	{
		setValue(m_localProps, sKey, (bVal ? "yes" : "no"));
	}

	protected static int getValue(String sKey, int ndef)
	{
		return Util.parseInt(getValue(sKey, (String)null), ndef);
	}

	protected static long getValue(String sKey, long ldef)
	{
		return Util.parseLong(getValue(sKey, (String)null), ldef);
	}

	protected static boolean getValue(String sKey, boolean bdef)
	{
		String s = getValue(sKey, (String)null);
		// Only the exact text yes reads as true; any other stored value, such as no or Yes, reads
		// as false.
		return (s == null ? bdef : "yes".equals(s));
	}

	protected static String getValue(String sKey, String sdef)
	{
		String s = getValue(m_localProps, sKey); 

		// A key absent from https.ini is looked up in the global settings, when they exist, before
		// the default applies; with CertFQDN in neither place, getCertFQDN returns null.
		if (s == null)
		{
			GlobalSettings oSet = Boot.getGlobalSettings(false);
			if (oSet != null)
				s = oSet.getValueBackwardCompatibility(sKey);
		}

		// fall back to the default
		return (s == null ? sdef : s);
	}

	public static String getValue(String sKey)
	{
		// Unlike the defaulting getters, there is no global-settings fallback, so an absent key
		// gives null.
		return getValue(m_localProps, sKey); 
	}

	protected static String encode(String s)
	{
		return (s == null ? null : Base64VW.encode(ED.enc(s.getBytes())));		
	}

	protected static String decode(String s)
	{
		return (s == null ? null : new String(ED.dec(Base64VW.decode(s))));
	}

	private synchronized static void load()
	{
		load(HTTPS_INI_FILE, m_localProps);
		m_bDoneInit = true;
	}

	private synchronized static void load(File filename, Properties oProps)
	{
		FileInputStream fin = null;

		if (filename.exists())
		{
			try
			{
				fin = new FileInputStream(filename);

				if (oProps == null)
					Boot.appLog("Error occurred HttpsINI file " + filename + " properties null"); 
				else
				{
					// Properties.load adds to the entries already present without clearing them.
					oProps.load(fin);
					if (oProps.isEmpty())
						Boot.appLog("Error occurred HttpsINI file " + filename + " is empty"); 
					else
						Boot.appLog("HttpsINI file " + filename + " records=" + oProps.size()); 
				}
			}
			catch(Exception e)
			{
				Boot.appLog("HttpsINI.load file " + filename + " exception:" + e.getMessage()); 
			}
			finally
			{
				// fin stays null when the stream cannot be opened, and the empty catch absorbs the
				// resulting NullPointerException from close.
				try { fin.close(); } catch(Exception e) {} 
			}
		}
		else
			Boot.appLog("HttpsINI file " + filename.toString() + " not present");
	}

	public synchronized static void save()
	{
		save(m_localProps, HTTPS_INI_FILE);
	}

	public synchronized static void save(Properties oProps, File filename)
	{
		FileOutputStream fout = null;

		try
		{
			// Opening the stream truncates any existing file; exceptions here are dropped without
			// a log entry, unlike in load.
			fout = new FileOutputStream(filename);
			oProps.save(fout, filename + " updated " + (new Date()).toLocaleString());
		}
		catch(Exception e)
		{
		}
		finally
		{
			try { fout.close(); } catch(Exception e) {} 
		}
	}

	public static String getCertFQDN()
	{
		return getValue(KEY_CERTFQDN, (String)null);
	}

	public static void setCertFQDN(String val)
	{
		setValue(KEY_CERTFQDN, val);
	}

	/**
	 * Uses a built-in default when neither the file nor the global settings hold a password.
	 */
	public static String SSLPassword()
	{
		// get password from .ini file ...
		return getValue(KEY_SSLPASSWORD, "password");
	}

	public static void setSSLPassword(String val)
	{
		setValue(KEY_SSLPASSWORD, val);
	}

	public static String SSLKeyStoreFileName()
	{
		return getValue(KEY_SSLKEYSTORE, "pelvetro.jks");
	}

	public static void setSSLKeyStoreFileName(String val)
	{
		setValue(KEY_SSLKEYSTORE, val);
	}
}
