package priravik.server;

import com.pelvetro.crypt.SHA;
import com.pelvetro.io.IO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The abstract class every server plugin extends. A plugin is the class mssplugins.<name>.<name>
 * kept in plugins/<name>.mcsplugin (a zip), which Plugins extracts to plugins/<name>/ and loads
 * through PluginClassLoader with its no-argument constructor. IMonitorPlugin fills in the server,
 * applet and HTTP members for monitoring plugins.
 */
public abstract class IPlugin
{
	/** True between a successful doStartup() and doShutdown(). */
	private boolean m_bLoaded = false;
	/** SHA of the .mcsplugin file, computed on first use. */
	private String m_sHash = null;
	/** Numeric ids of the field names stored in this plugin's day files. */
	private DictionaryFile m_fieldIds = null;

	/** The plugin name. It must equal the lower-cased archive name ("chat" for chat.mcsplugin). */
	public abstract String getName();

	/** The value kept in MasterFileRecord.nPluginId; one per plugin. */
	public abstract short getDatabaseMask();

	public abstract String getDisplayName();

	public abstract String getShortDisplayName();

	public abstract int getBuildNumber();

	/** Server configuration page: row 0 holds the keys, row 1 the values (null for none). */
	public abstract String[][] getServerConfig();

	public abstract void setServerConfig(KeyValueLine v);

	/** Called by doStartup(); true if the plugin is now running. */
	protected abstract boolean startup();

	/** Called by doShutdown() and when the plugin is unloaded. */
	protected abstract boolean shutdown();

	/** Start the server (panel) for this plugin. */
	public abstract boolean startServer();

	/** Stop the server (panel) for this plugin. */
	public abstract boolean stopServer();

	/** Reconfigure the server, in case thread(s) must be affected. */
	public abstract void reconfigureServer();

	/** Options sent to agents: row 0 holds the names, row 1 the defaults (null for none). */
	public abstract Object[][] getMSSOptions();

	/** Answers /myspeed/plugin/<name>/... requests; null if not handled. */
	public abstract HttpResponse getHttpResponse(MySpeedClient c, String sRequest, KeyValueLine oParms, Vector vParmNames, Vector vParmValues, boolean bDo_https);

	public abstract TestSpecConfigField[] getTestSpecConfigFields();

	public abstract DatabaseField[] getDatabaseFields();

	public abstract String[] getAppletTabs();

	public abstract AppletConfigField[] getAppletConfigFields();

	/** True if the plugin takes one of the licensed plugin slots. */
	public abstract boolean isPNumberRequired();

	/** Find/replace pairs for the applet configuration page: row 0 finds, row 1 replacements. */
	public String[][] getAppletConfigFindReplace(AppletConfig config)
	{
		return null;
	}

	/** Called after shutdown() when the plugin is unloaded. */
	public void onDestroy()
	{
	}

	public synchronized void doStartup()
	{
		if (!m_bLoaded)
			m_bLoaded = startup();
	}

	public synchronized void doShutdown()
	{
		if (m_bLoaded)
		{
			shutdown();
			m_bLoaded = false;
		}
	}

	public boolean isLoaded()
	{
		return m_bLoaded;
	}

	/** True if the current licence enables this plugin. */
	public boolean isEnabled()
	{
		int[] masks = Boot.getLicenseEnabledPlugins();
		for (int i = 0; masks != null && i < masks.length; i++)
			if (masks[i] == getDatabaseMask())
				return true;
		return false;
	}

	/** The directory the plugin archive was extracted to (plugins/<name>). */
	public File getDirectory()
	{
		return Plugins.getPluginStorageDir(getName());
	}

	/** The SHA of plugins/<name>.mcsplugin, or null if it cannot be read. */
	public synchronized String getHash()
	{
		if (m_sHash == null)
		{
			byte[] ab = IO.readFile(new File(Boot.pluginsDir(), getName() + ".mcsplugin").toString());
			// ISO-8859-1 maps every byte to one char, so the digest covers the bytes exactly
			m_sHash = ab == null ? null : SHA.compute(new String(ab, StandardCharsets.ISO_8859_1));
		}
		return m_sHash;
	}

	public DatabaseField[] getAllDatabaseFields()
	{
		return getDatabaseFields();
	}

	/** The field whose internal name matches, ignoring case, or null. */
	public DatabaseField getDatabaseField(String sName)
	{
		DatabaseField[] fields = getAllDatabaseFields();
		for (int i = 0; fields != null && sName != null && i < fields.length; i++)
			if (sName.equalsIgnoreCase(fields[i].iname))
				return fields[i];
		return null;
	}

	/**
	 * The number a field is stored under in this plugin's day files (case is ignored), kept in
	 * db/<name>.fieldids so it never changes. -1 if unknown and bCreate is false.
	 */
	public synchronized int getDatabaseFieldId(String sName, boolean bCreate)
	{
		if (m_fieldIds == null)
			m_fieldIds = new DictionaryFile(new File(Boot.dbDir(), getName() + ".fieldids"));
		String s = sName.toLowerCase();
		int nId = m_fieldIds.getKeyFor(s);
		if (nId < 0 && bCreate)
		{
			nId = m_fieldIds.addEntry(s);
			m_fieldIds.save();
		}
		return nId;
	}

	/** The value of a field in a test of this plugin, typed by DatabaseField.parse; null if none. */
	public Object getDatabaseValueForField(DatabaseField field, PluginTest test)
	{
		IPlugin plugin = test == null ? null : test.getPlugin();
		if (field == null || plugin == null || !getName().equals(plugin.getName()))
			return null;
		return field.parse(test.getField(getName() + "." + field.iname));
	}
}
