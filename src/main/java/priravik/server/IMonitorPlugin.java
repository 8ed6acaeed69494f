package priravik.server;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The abstract class that defines routines and methods needed for a monitoring test.
 */

public abstract class IMonitorPlugin extends IPlugin
{
	public abstract String getName();

	protected abstract short databaseMask();

	/**
	 * Bit 0x1000 is always set. Example: a databaseMask of 0x0003 gives 0x1003.
	 */
	public final short getDatabaseMask()
	{
		// bit 12 marks a monitoring plugin
		return (short)(0x1000 | databaseMask());
	}

	/**
	 * Plugin specific short description (tooltip info in HTML menu for instance)
	 */
	public abstract String getDescription(); 	

	/**
	 * The name that is used for the display in menu's and webpages etc
	 */
	public abstract String getDisplayName(); 

	/**
	 * The name that is used in tab labels and such where the menu displayname won't fit
	 */
	public abstract String getShortDisplayName(); 

	/****
	 * Monitoring plugins have no server configuration
	 */
	public final String [][] getServerConfig()
	{
		// These final stubs keep monitor plugins from exposing server or security config, since
		// subclasses cannot override them.
		return null;
	}

	public final void setServerConfig(KeyValueLine v)
	{
	}

	public final String [][] getServerSecurityConfig()
	{
		return null;
	}

	public final void setServerSecurityConfig(KeyValueLine v)
	{
	}

	/****
	 * Return plugin field names used in a test specification.
	 */
	public String getHostTestConfigName()
	{
		// Default field names; subclasses may override them.
		return "host";
	}

	public String getUrlTestConfigName()
	{
		return "url";
	}

	public String getAliasTestConfigName()
	{
		return "alias";
	}

	public String getIntervalTestConfigName()
	{
		return "interval";
	}

	public String getDurationTestConfigName()
	{
		return "duration";
	}

	/**
	 * Return the build number of this plugin
	 */
	public abstract int getBuildNumber();

	/**
	 * Return the minrequired server version for any plugin to be loadable
	 */
	public abstract int getMinRequiredServerVersion();

	/**
	 * By default startup and shutdown report success.
	 */
	protected boolean startup()
	{
        return true;
	}        

	protected boolean shutdown()
	{
	    return true;
	}        

	/**** Start the server (panel) for this plugin ****/
	public final boolean startServer()
	{
		// Final and always true, so no server panel is ever started or stopped.
		return true;
	}

	/**** Stop the server (panel) for this plugin ****/
	public final boolean stopServer()
	{
		return true;
	}

	/**** Reconfigure the server, in case thread(s) must be affected ****/
	public final void reconfigureServer()
	{
	}

	public final Object [][] getMSSOptions()
	{
		return null;
	}

	/**** Monitoring plugins do not handle http requests *****/
	public final HttpResponse getHttpResponse(MySpeedClient c, String sRequest, KeyValueLine oParms, Vector vParmNames, Vector vParmValues, boolean bDo_https)
	{
		// Always null: a monitor plugin cannot answer HTTP requests.
		return null;
	}

	/****
	 * Plugin specific test configuration fields
	 */
	public abstract TestSpecConfigField [] getTestSpecConfigFields();

	/****
	 * Plugin specific database fields
	 */
	public abstract DatabaseField [] getDatabaseFields();

	public final String[][] getDatabaseResultSubstitutions(DetailFile aDbFile, boolean bSelect, Hashtable h)
	{
		return null;
	}

	/**
	 * Monitor plugins expose no applet tabs, tests or fields and are never applet-testable.
	 */
	public final String [] getAppletTabs()
	{
		return null;
	}

	public final String [] getAppletTests()	
	{
		return null;
	}

	public final AppletConfigField [] getAppletConfigFields()
	{
		return null;
	}

	public final boolean isAppletTestable()
	{
		return false;
	}

	public abstract String getAgentTestFriendlyName();

	public final boolean isPNumberRequired()
	{
		// Always true for every monitor plugin, since the method is final.
		return true;
	}

	public static void main(String s[])
	{
	}
}
