/*
 * Typed getters and setters over one local key-value table, with ints and longs stored as decimal
 * text and booleans as "yes" or "no". A typed read looks the key up locally, then in the global
 * settings, then uses the caller's default, and only then parses the text. Setters with a range
 * clamp the value before it is stored. One value is kept only in encoded form, passed through ED
 * and then Base64VW, and is decoded on read. Every load and save is synchronized on the class.
 */
package priravik.server;

import com.pelvetro.util.Base64VW;
import com.pelvetro.util.ED;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Static settings store backed by local.ini in Boot.storageDir(). The first read or write loads
 * the file, every write saves the whole file, and keys missing locally fall back to GlobalSettings.
 */
public class INI
{
	/**
	 * Holds the whole local table in memory. Properties.load adds entries to what is already here
	 * without clearing it, and save writes every entry, including keys never read in this run.
	 */
	private static Properties m_localProps = new Properties();

	/**
	 * Resolved once, when the class is initialised, so Boot.storageDir() must already give the
	 * right folder by the first time any INI member is touched.
	 */
	private final static File LOCAL_INI_FILE = new File( Boot.storageDir(), "local.ini" );
	
	/**
	 * Set only inside load(), after the load attempt. Once set, the file is never read again.
	 */
	private static boolean m_bDoneInit = false;

	private static void setValue( Properties props, String key, String value )
	{
		// The file is loaded first, so the save below keeps the settings not yet read.
		if ( !m_bDoneInit )
		{
			load();
		}

		// A null value clears the setting.
		if ( value == null )
			props.remove( key );
		else
			props.put( key, value );
		// The save runs after each single change, and its errors are swallowed, so a failed write
		// leaves the change only in memory.
		save();
	}

	private static String getValue( Properties props, String key )
	{
		// The first read or write triggers the lazy load. After it runs, the in-memory copy is used
		// and the file is not read again.
		if ( !m_bDoneInit )
		{
			load();
		}

		return props.getProperty( key );
	}

	protected static void setValue( String key, String value )
	{
		setValue( m_localProps, key, value );
	}

	protected static void setValue( String key, int value )
	{
		setValue( m_localProps, key, Integer.toString( value ) );
	}

	protected static void setValue( String key, long value )
	{
		setValue( m_localProps, key, Long.toString( value ) );
	}

	protected static void setValue( String key, boolean value )
	{
		setValue( m_localProps, key, value ? "yes" : "no" );
	}

	protected static int getValue( String key, int defaultVal )
	{
		// The string lookup is given null as its default, so Util.parseInt receives null when
		// neither local nor global settings hold the key, plus the caller's default.
		return Util.parseInt( getValue(key, (String)null ), defaultVal );
	}

	protected static long getValue( String key, long defaultVal )
	{
		return Util.parseLong( getValue( key, (String)null ), defaultVal );
	}

	protected static boolean getValue( String key, boolean defaultVal )
	{
		String value = getValue( key, (String)null );
		// Only the exact text "yes" reads as true. For example "Yes" or "true" gives false even
		// when defaultVal is true, and only a missing key yields defaultVal.
		return ( value == null ) ? defaultVal : "yes".equals( value );
	}
	
	protected static String getValue( String key, String defaultVal )
	{
		// Lookup order is local file, then global settings, then defaultVal. A local entry always
		// hides the global one, even if the global value differs.
		String value = getValue( m_localProps, key );
		// if this key has not been set in the local.ini file...
		if ( value == null )
		{
			// fall back to the global settings
			GlobalSettings gs = Boot.getGlobalSettings( false );
			// Boot.getGlobalSettings(false) may return null, and then the global step is skipped
			// and the default is used.
			if ( gs != null )
			{
				value = gs.getValueBackwardCompatibility( key );
			}
		}

		return value == null ? defaultVal : value;
	}
	
	public static String getValue( String key )
	{
		// Reads the local table only, with no global fallback and no default, so a key set only
		// globally returns null here.
		return getValue( m_localProps, key );
	}

	protected static String encode( String value )
	{
		// getBytes() uses the platform default charset and decode rebuilds the String with it, so
		// a round trip depends on both running under the same charset. A null value stays null, so
		// storing it removes the key.
		return ( value != null ) ? Base64VW.encode( ED.enc( value.getBytes() ) ) : null;
	}

	protected static String decode( String value )
	{
		return ( value != null ) ? new String( ED.dec( Base64VW.decode( value ) ) ) : null;
	}

	private static synchronized void load()
	{
		load( LOCAL_INI_FILE, m_localProps );
		// Set even when the file is missing, empty or fails to read. Later reads then see an empty
		// or partial table and never retry.
		m_bDoneInit = true;
	}
	private static synchronized void load( File iniFile, Properties props )
	{
		@SuppressWarnings( "unused" )
		long nStartedAt = System.currentTimeMillis();

		// Does the file exist

		if ( iniFile.exists() )
		{
			// Get the file

			FileInputStream fis = null;

			try
			{
				// Read the contents of the file

				fis = new FileInputStream( iniFile );

				if ( props == null )
				{
					Boot.appLog( "Error occurred INI file " + iniFile + " properties null" );
				}
				else
				{
					// Properties.load reads key=value lines into props. An empty result is only
					// logged and does not stop the init flag being set.
					props.load( fis );
					if ( props.isEmpty() ) 
						Boot.appLog( "Error occurred INI file " + iniFile + " is empty" );
				}
			}
			catch (Exception e)
			{
				// Only the exception message is logged. Entries read before the failure stay in
				// props.
				Boot.appLog( "INI.load file "+iniFile+" exception:"+e.getMessage() );
			}
			finally
			{
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (Exception e)
					{
						// do nothing, don't care
					}
				}
			}
		}
		else
			Boot.appLog( "INI file " + iniFile.toString() + " not present" );
	}

	public static synchronized void save()
	{
		save( m_localProps, LOCAL_INI_FILE );
	}
	/**
	 * Opening the FileOutputStream truncates the file first. Properties.save then writes a header
	 * comment, with the file path and local time, followed by every entry. Any exception is
	 * ignored, so callers can't tell that a write failed.
	 */
	public static synchronized void save( Properties props, File iniFile )
	{
		FileOutputStream fos = null;

		try
		{
			// Write the contents of the file
			fos = new FileOutputStream( iniFile );
			props.save( fos, iniFile + " updated " + new java.util.Date().toLocaleString() );
		}
		catch (Exception e)
		{
			// do nothing, don't care
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (Exception e)
				{
					// do nothing, don't care
				}
			}
		}
	}

	public static long getDatabaseMaxTestIdAllowed()
	{
		return getValue( "DatabaseMaxTestIdAllowed", 99999999L );
	}

	public static long getDatabaseStartTestId()
	{
		// An absent key gives -1, which becomes 0. The same happens to 0 and to anything above
		// 9999999999, so 12345 returns 12345 but 10000000000 returns 0.
		long nTestId = getValue( "DatabaseStartTestId", -1L );

		if ( nTestId < 1 || nTestId > 9999999999L ) return 0;

		return nTestId;
	}

	public static long getDatabaseMaxRecordIdAllowed()
	{
		return getValue( "DatabaseMaxRecordIdAllowed", 9999999999L );
	}

	public static long getDatabaseStartRecordId()
	{
		// Read as a long, as the start test id; an absent key gives -1 and so 0.
		long nRecordId = getValue( "DatabaseStartRecordId", -1L );

		// Same range as the start test id. For example a stored 0 or 10000000000 returns 0.
		if ( nRecordId < 1 || nRecordId > 9999999999L ) return 0;

		return nRecordId;
	}

	public static long getServerSerialNumber()
	{
		// The int literal -1 selects the int overload, so the manual serial is parsed as an int
		// and then widened to long. Any manual value of 0 or more wins, so a manual 0 returns 0
		// rather than ServerSerial.
		long nSerial = getValue( "ServerSerialManual", -1 );
		
		if ( nSerial > -1 )
		{
			return nSerial;
		}
		// Reached only when no manual serial is stored, or it is negative. A missing ServerSerial
		// gives 0.
		return getValue( "ServerSerial", 0L );
	}
	
	public static void setServerSerialNumberManual( long nSerial )
	{
		setValue( "ServerSerialManual", nSerial );			
	}	

	public static long getServerSerialManual()
	{
		// Also uses the int overload, so -1 means no manual serial is stored.
		return getValue( "ServerSerialManual", -1 );			
	}	
	
	public static void setServerSerialNumber( long nSerial )
	{
		setValue( "ServerSerial", nSerial );			
	}	

	public static String getCleanUpAndResequence()
	{
		return getValue( "CleanUpAndResequence", (String)null );
	}
	
	public static String getResequence()
	{
		return getValue( "Resequence", (String)null );
	}
	
	public static void setResequence()
	{
		// Stores the current time as a GMT date string, and getResequence returns that text
		// unchanged.
		setValue( "Resequence", new java.util.Date().toGMTString() );
	}

	public static String getEnvOne1()
	{
		return getValue( "EnvOne1", (String)null );
	}
	public static String getEnvOne2()
	{
		return getValue( "EnvOne2", (String)null );
	}
	public static String getEnvTwo1()
	{
		return getValue( "EnvTwo1", (String)null );
	}
	public static String getEnvTwo2()
	{
		return getValue( "EnvTwo2", (String)null );
	}
	public static String getEnvThree1()
	{
		return getValue( "EnvThree1", (String)null );
	}
	public static String getEnvThree2()
	{
		return getValue( "EnvThree2", (String)null );
	}
	public static String getEnvFour1()
	{
		return getValue( "EnvFour1", (String)null );
	}
	public static String getEnvFour2()
	{
		return getValue( "EnvFour2", (String)null );
	}
	public static boolean isCloudRegister()
	{
		return getValue( "CloudRegister", false );			
	}
	public static String getMirrorPassword()
	{
		// The stored text is the encoded form. A missing key passes null to decode, which returns
		// null.
		return decode( getValue( "MirrorPassword", (String)null ) );
	}

	public static void setMirrorPassword( String sMirrorPassword )
	{
		setValue( "MirrorPassword", encode( sMirrorPassword ) );			
	}

	public static String instanceForceAdd()
	{
		return getValue( "InstanceForceAdd", (String)null );
	}

	public static int getLogfileCount()
	{
		return getValue( "LogfileCount", 21 );
	}

	public static void setLogFileCount( int nCount )
	{
		// Clamped to 0..1000, so 5000 is stored as 1000 and -3 as 0. Reads take no clamp and
		// default to 21.
		setValue( "LogfileCount", Math.min( 1000, Math.max( 0, nCount ) ) );			
	}
	
	public static int getLogfileMBSize()
	{
		return getValue( "LogfileMBSize", 50 );
	}

	public static void setLogFileMBSize( int nSize )
	{
		// Same 0..1000 clamp as the log file count. The read default is 50.
		setValue( "LogfileMBSize", Math.min( 1000, Math.max( 0, nSize ) ) );			
	}
	
	public static String getSatelliteReportLog()
	{
		return getValue( "SatelliteReportLog", (String)null );
	}

	public static int getSSLPort()
	{
		return getValue( "SSLPort", 443 );			
	}

	public static void setSSLPort( int port )
	{
		// Clamped to 1..65535, so 0 is stored as 1 and 70000 as 65535.
		setValue( "SSLPort", Math.min( 65535, Math.max( 1, port)) );
	}

	/**
	 * @return The Name of the database driver JAR file
	 */
	public static String getMySqlJarName()
	{
		return getValue( "MySQLJarName", "mysql-connector.jar" );			
	}

	public static boolean isMirrorActive()
	{
		return getValue( "MirrorActive", false );			
	}

	public static void setMirrorActive( boolean bActive )
	{
		setValue( "MirrorActive", bActive );
	}

	public static boolean isMirrorCRCValidate()
	{
		return getValue( "MirrorCRCValidate", true );			
	}

	public static boolean isMirrorThisServerMaster()
	{
		return getValue( "MirrorThisServerIsMaster", false );			
	}

	public static void setMirrorThisServerMaster( boolean bActive )
	{
		setValue( "MirrorThisServerIsMaster", bActive );
	}

	public static int getMirrorType()
	{
		return getValue( "MirrorType", 0 );			
	}

	public static void setMirrorType( int nType )
	{
		setValue( "MirrorType", nType );
	}

	public static int getNetWhoisCacheDays()
	{
		return getValue( "NetWhoisCacheDays", 30 );			
	}

	public static String getCloudServerAddress()
	{
		return getValue( "CloudServerAddress", (String)null );
	}

	// Various keys

	public static String getICCString()
	{
		return getValue( "DJ", (String)null );			
	}

	public static void setICCString( String sKey )
	{
		setValue( "DJ", sKey );			
	}

	public static String getNoValueColour( String sField )
	{
		// The key is "NoValue" followed by the field name, so each field has its own entry.
		return getValue( "NoValue"+sField, (String)null );			
	}

	public static void getNoValueColour( String sField, String sColour )
	{
		// Despite the get prefix, this overload stores sColour under "NoValue" plus the field
		// name. A null colour removes the entry.
		setValue( "NoValue"+sField, sColour );			
	}

	public static int getACTWaitFor()
	{
		return getValue( "ACTWaitFor", 60 );			
	}

	public static void setACTWaitFor( int nSecs )
	{
		// Values below 60 are raised to 60, so 30 is stored as 60. There is no upper limit.
		setValue( "ACTWaitFor", Math.max( 60, nSecs ) );			
	}

	/**
	 * @return the cloud communication address value if it has been
	 * set, otherwise null. this way we can tell when the value has
	 * actually never been set.
	 */
	public static String getCloudCommunicationAddressOnly()
	{
		return getValue( "CloudCommunicationAddress", (String)null );
	}

	/**
	 * @return the address that will be used when communicating with the
	 * cloud server. the specific cloud address will be returned if it is
	 * set else the server address is used.
	 */
	public static String getCloudCommunicationAddress()
	{
		// The fallback argument is evaluated first, so ServerAddress is always looked up. When
		// neither key is set anywhere, the result is null.
		return getValue( "CloudCommunicationAddress", getServerAddress() );
	}

	public static void setCloudCommunicationAddress( String sAddr )
	{
		setValue( "CloudCommunicationAddress", sAddr );			
	}

	public static int getCloudCommunicationPort()
	{
		// Falls back to getServerPort(), which defaults to 80, so an unset cloud port follows
		// ServerPort.
		return getValue( "CloudCommunicationPort", getServerPort() );
	}

	public static void setCloudCommunicationPort( int port )
	{
		setValue( "CloudCommunicationPort", Math.min( 65535, Math.max( 1, port ) ) );
	}

	public static String getServerAddress()
	{
		return getValue( "ServerAddress", (String)null );
	}

	public static void setServerAddress( String sAddr )
	{
		setValue( "ServerAddress", sAddr );			
	}

	public static int getServerPort()
	{
		return getValue( "ServerPort", 80 );			
	}

	public static void setServerPort( int port )
	{
		// Same 1..65535 clamp as the SSL and cloud ports.
		setValue( "ServerPort", Math.min( 65535, Math.max( 1, port)) );
	}

	public static int getServerNetworkWait()
	{
		return getValue( "ServerNetworkWait", 120000 );			
	}

	public static void setServerNetworkWait( int nInt )
	{
		// No clamp is applied. The default is 120000.
		setValue( "ServerNetworkWait", nInt );
	}

	public static int getSessionsCleanMins()
	{
		return getValue( "SessionsCleanMins", 5 );			
	}

	public static boolean isServerAutoPort()
	{
		return getValue( "ServerAutoSearchPort", true );			
	}

	public static void setServerAutoPort( boolean b )
	{
		setValue( "ServerAutoSearchPort", b );			
	}

	public static int getServerMaxClientThreads()
	{
		return getValue( "ServerMaxClientThreads", 500 );			
	}

	public static void setServerMaxClientThreads( int n )
	{
		setValue( "ServerMaxClientThreads", n );			
	}

	public static String getRouteAgentName()
	{
		return getValue( "RouteAgentName", "upgrade.exe" );
	}

	public static void setRouteAgentName( String sName )
	{
		setValue( "RouteAgentName", sName );			
	}

	public static boolean isIPAlias()
	{
		return getValue( "AdminIPAlias", true );			
	}
	public static boolean isGRV()
	{
		return getValue( "GRVEnabled", false );			
	}
	public static boolean getGRVStandardReportLink()
	{
		// Read as a boolean, so only the stored text "yes" counts as true.
		return getValue( "GRVStandardReportLink", false );
	}

	public static void setGRVStandardReportLink( String sLink )
	{
		// Stores the given string unchanged. The getter yields true only if this string is exactly
		// "yes".
		setValue( "GRVStandardReportLink", sLink );			
	}
	public static int getGRVRowThreshold()
	{
		return getValue( "GRVRowThreshold", 0 );			
	}

	public static void setGRVRowThreshold( int n )
	{
		// Negative values are stored as 0, the same as the default.
		setValue( "GRVRowThreshold", Math.max( 0, n ) );
	}
	public static String getGRVInitialView()
	{
		return getValue( "GRVInitialView", "Hour" );			
	}

	public static void setGRVInitialView( String sInitialView )
	{
		setValue( "GRVInitialView", sInitialView );			
	}
	public static String getIPAliasGroup()
	{
		return getValue( "IPAliasGroup", "None" );			
	}

	public static void setIPAliasGroup( String sAliasGroup )
	{
		setValue( "IPAliasGroup", sAliasGroup );			
	}
	public static String getIPAliasField1Name()
	{
		return getValue( "IPAliasField1Name", "Region" );			
	}
	public static String getIPAliasField2Name()
	{
		return getValue( "IPAliasField2Name", "Country" );			
	}
	public static String getIPAliasField3Name()
	{
		return getValue( "IPAliasField3Name", "City" );			
	}
	public static String getIPAliasField4Name()
	{
		return getValue( "IPAliasField4Name", "Building" );			
	}
	public static String getIPAliasField5Name()
	{
		return getValue( "IPAliasField5Name", "Room" );			
	}
	public static String getIPAliasField6Name()
	{
		return getValue( "IPAliasField6Name", "Device" );			
	}
	public static void setIPAliasField1Name( String sValue )
	{
		setValue( "IPAliasField1Name", sValue );			
	}
	public static void setIPAliasField2Name( String sValue )
	{
		setValue( "IPAliasField2Name", sValue );			
	}
	public static void setIPAliasField3Name( String sValue )
	{
		setValue( "IPAliasField3Name", sValue );			
	}
	public static void setIPAliasField4Name( String sValue )
	{
		setValue( "IPAliasField4Name", sValue );			
	}
	public static void setIPAliasField5Name( String sValue )
	{
		setValue( "IPAliasField5Name", sValue );			
	}
	public static void setIPAliasField6Name( String sValue )
	{
		setValue( "IPAliasField6Name", sValue );			
	}

	public static String getPluginsJarPlugins()
	{
		return getValue( "PluginsJarPlugins", "" );			
	}
	public static void setPluginsJarPlugins( String sValue )
	{
		setValue( "PluginsJarPlugins", sValue );			
	}

	public static boolean isTryRunAsService()
	{
		return getValue( "TryRunAsService", true );			
	}

	public static long getPluginFileModTime( String sFile )
	{
		// The key is the file name followed by "PluginModTime", so each file has its own entry. An
		// unknown file reads as 0.
		return getValue( sFile + "PluginModTime", 0L );
	}

	public static void setPluginFileModTime( String sFile, long nModified )
	{
		setValue( sFile + "PluginModTime", nModified );			
	}

	public static boolean isAdminMonitorTabShowing()
	{
		return getValue( "AdminMonitorTabShowing", true );			
	}
	public static void setAdminMonitorTabShowing( boolean bValue )
	{
		setValue( "AdminMonitorTabShowing", bValue );			
	}

	public static boolean isPublicationPublished( String sName )
	{
		// The key is the publication name followed by "Published". An unseen name reads as false.
		return getValue( sName + "Published", false );			
	}
	public static void setPublicationPublished( String sName, boolean b )
	{
		setValue( sName + "Published", b );			
	}

	public static boolean isSuspendHtmlUpgrade()
	{
		return getValue( "SuspendHtmlUpgrade", true );			
	}
	public static boolean isPublicationsUpgradedToSigned()
	{
		// The key text is used as it stands. A missing key reads as false.
		return getValue( "PublishUpgradedToSigned97g", false );			
	}
	public static void setPublicationsUpgradedToSigned( boolean b )
	{
		setValue( "PublishUpgradedToSigned97g", b );			
	}

	public static boolean isPublishNewPublications()
	{
		return getValue( "PublishNewPublications", false );			
	}
	public static void setPublishNewPublications( boolean b )
	{
		setValue( "PublishNewPublications", b );			
	}

	public static String getSSLCAKeystore()
	{
		return getValue( "SSLCAKeystore", "" );
	}
	public static void setSSLCAKeystore( String s )
	{
		// Stored as plain text, unlike the mirror password, which is encoded. The getters default
		// to "".
		setValue( "SSLCAKeystore", s );
	}
	public static String getSSLCAKeystorePass()
	{
		return getValue( "SSLCAKeystorePass", "" );
	}
	public static void setSSLCAKeystorePass( String s )
	{
		setValue( "SSLCAKeystorePass", s );
	}
	public static String getSSLClientKeystore()
	{
		return getValue( "SSLClientKeystore", "" );
	}
	public static void setSSLClientKeystore( String s )
	{
		setValue( "SSLClientKeystore", s );
	}
	public static String getSSLClientKeystorePass()
	{
		return getValue( "SSLClientKeystorePass", "" );
	}
	public static void setSSLClientKeystorePass( String s )
	{
		setValue( "SSLClientKeystorePass", s );
	}

	/**
	 * If a user has no UID, this setting says whether the IP address
	 * is saved as a long instead of as a string.
	 */
	public static boolean isAbsentUIDUseIpAsLong()
	{
		return getValue( "AbsentUIDUseIpAsLong", false );
	}

	public static boolean bListTestIds()
	{
		// Only an exact "yes" enables this. Any other stored text, or a missing key, gives false.
		return getValue( "ListTestIds", false );
	}

	/** This will be true if indexing is running or has been running */
	public static boolean isConsolidatorRunning()
	{
		return getValue( "ConsolidatorRunning", false );
	}

	/** This will be true if pre-process log lines should be added to the nets log */
	public static boolean isLogPreProcessRequests()
	{
		return getValue("LogPreProcessRequests", false );			
	}

	/** This will be true if consolidator debugging is enabled */
	public static boolean isConsolidatorDebug()
	{
		return getValue("ConsolidatorDebug", false );			
	}

	public static String getRARedirect()
	{
		return getValue("RARedirect", (String)null );			
	}

	public static boolean isACTsUpgradedFormat()
	{
		return getValue( "ACTsUpgradedFormat", false );
	}

	public static void setACTsUpgradedFormat( boolean b )
	{
		// Stored as "yes" or "no", and a missing key reads as false.
		setValue( "ACTsUpgradedFormat", b );			
	}
}
