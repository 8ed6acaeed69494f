/*
 * Loads server plugins from ".mcsplugin" archives in the plugins directory and keeps the loaded
 * instances in one array. An archive is unzipped into a same-named storage directory whenever its
 * timestamp differs from the one recorded in INI or that directory is missing. Its class
 * "mssplugins.<name>.<name>" is then loaded through the shared PluginClassLoader. init() must run
 * first because it creates that loader and then starts a low-priority watcher thread. Every 10
 * seconds the watcher rescans the directory, so added, replaced and deleted archives take effect
 * without a restart.
 */
package priravik.server;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Plugins implements Runnable {

    public static final int MONITOR_PLUGINS = -99;

    /**
     * Never resized in place: loading and unloading build a new array and swap it in. A caller of
     * getPlugins() therefore holds an unchanging snapshot. The lookup methods read it without
     * locking.
     */
    private IPlugin[]       m_plugins = new IPlugin[0];
    private PluginClassLoader m_loader;
    private Thread          m_tPluginsWatcher;
    private boolean         m_bRun;
    /**
     * Set at init and after any rescan that loaded or removed a plugin.
     */
    private long            m_lLastMod = 0;

    public void init() {
        m_loader = new PluginClassLoader();
        reloadPlugins(false);
        m_lLastMod = System.currentTimeMillis();

        // When the licensed count reaches the number of licensable ids (for example a license for
        // 5 with 3 ids), all ids are saved as enabled before updateEnabledPlugins applies them.
        int iNumPlugins = Boot.getLicenseNumPlugins();
        int[] pids = Boot.getAllLicensablePlugins();
        if (iNumPlugins >= pids.length) {
            // the license covers every plugin, so enable them all
            GlobalSettings gs = Boot.getGlobalSettings(true);
            gs.setEnabledPlugins(pids);
            gs.save(null, null, null);
        }
        updateEnabledPlugins();

        m_bRun = true;
        m_tPluginsWatcher = new Thread(this, "MSS-PluginsWatcher");
        m_tPluginsWatcher.setPriority(Thread.MIN_PRIORITY);
        m_tPluginsWatcher.start();
    }

    /**
     * Reconciles each plugin's enabled flag with its loaded state. An enabled plugin that is not
     * yet loaded is started, and its server side is also started unless the server is stopped. A
     * disabled plugin that is still loaded is shut down.
     */
    public synchronized void updateEnabledPlugins() {
        for (int i = 0; m_plugins != null && i < m_plugins.length; i++) {
            if (m_plugins[i] != null && m_plugins[i].isEnabled() && !m_plugins[i].isLoaded()) {
                m_plugins[i].doStartup();
                PriraVik server = Boot.getServer();
                if (server != null && server.getRunLevel() != PriraVik.RL_STOPPED)
                    m_plugins[i].startServer();
            }
            else if (m_plugins[i] != null && !m_plugins[i].isEnabled() && m_plugins[i].isLoaded()) {
                m_plugins[i].doShutdown();
            }
        }
    }

    public long getLastModTime() {
        return m_lLastMod;
    }

    /**
     * Order matters: archives present on disk are extracted and loaded first, and then any loaded
     * plugin whose archive has disappeared is removed. Names are compared in lower case.
     */
    public synchronized void reloadPlugins(boolean ignoreModified) {
        boolean changed = false;

        File fPlugin = Boot.pluginsDir();
        String[] plugins = fPlugin.list();
        Vector vNames = new Vector();
        for (int i = 0; plugins != null && i < plugins.length; i++) {
            String sFile = plugins[i];
            plugins[i] = plugins[i].toLowerCase();
            if (plugins[i].endsWith(".mcsplugin")) {
                // Removes the 10-character extension, so "chat.mcsplugin" gives the plugin name
                // "chat".
                String pluginName = plugins[i].substring(0, plugins[i].length() - 10); // .mcsplugin
                vNames.addElement(pluginName);
                File flPlugin = new File(fPlugin, plugins[i]);
                // A mixed-case archive takes the lower-cased name that every lookup of it uses.
                if (!flPlugin.exists())
                    new File(fPlugin, sFile).renameTo(flPlugin);
                long lLastMod = flPlugin.lastModified();
                long lPrevious = INI.getPluginFileModTime(pluginName);
                boolean bExtracted = false;
                // A changed timestamp or a missing storage directory triggers extraction, and
                // bExtracted then forces loadPlugin to replace an instance that is already loaded.
                if (lPrevious != lLastMod || !getPluginStorageDir(pluginName).exists()) {
                    // use normal priority while extracting
                    int priority = Thread.currentThread().getPriority();
                    Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

                    // plugin file has been updated, or the destination doesn't exist, so extract it
                    extractPlugin(pluginName);
                    bExtracted = true;
                    Thread.currentThread().setPriority(priority);
                }
                // Counts as a change only when a new instance was actually created and added.
                changed |= loadPlugin(pluginName, bExtracted);
            }
        }
        for (int i = 0; i < m_plugins.length; i++) {
            // remove any that have been removed
            String pluginName = m_plugins[i].getName();
            if (vNames.indexOf(pluginName) < 0) {
                // The plugin is unloaded even when its directory cannot be deleted. Unloading
                // shifts later entries down one slot, so stepping back makes the next pass look at
                // index i again.
                deletePluginDir(pluginName);
                i--;
                changed = true;
            }
        }
        // Boot is notified and the modification time is moved forward only when the set of loaded
        // plugins changed.
        if (changed) {
            Boot.updatedPlugins();
            m_lLastMod = System.currentTimeMillis();
        }
    }

    // load a plugin
    private synchronized boolean loadPlugin(String pluginName, boolean force) {
        try {
            if (!force && getPlugin(pluginName) != null)
                return false;
            unloadPlugin(pluginName); // unload any current plugin
            IPlugin plugin = (IPlugin)m_loader.loadClass("mssplugins." + pluginName + "." + pluginName).newInstance();
            IPlugin[] newplugins = new IPlugin[m_plugins.length + 1];
            System.arraycopy(m_plugins, 0, newplugins, 0, m_plugins.length);
            newplugins[m_plugins.length] = plugin;
            m_plugins = newplugins;
            plugin.doStartup();
            PriraVik server = Boot.getServer();
            if (server != null && server.getRunLevel() != PriraVik.RL_STOPPED)
                plugin.startServer();
            return true;
        }
        catch (Exception ce) {
            Boot.appLog("ERROR: Could not load plugin '" + pluginName + "': " + ce.toString());
        }
        return false;
    }

    /**
     * Calls shutdown then onDestroy, and then closes the gap. For example, removing index 1 from
     * three entries copies entry 0 and then entry 2 into a two-slot array.
     */
    private boolean unloadPlugin(String pluginName) {
        boolean loaded = false;
        for (int i = 0; i < m_plugins.length; i++) {
            if (m_plugins[i].getName().equals(pluginName)) {
                m_plugins[i].shutdown();
                m_plugins[i].onDestroy();
                IPlugin[] newlist = new IPlugin[m_plugins.length - 1];
                if (i > 0)
                    System.arraycopy(m_plugins, 0, newlist, 0, i);
                if (i < newlist.length)
                    System.arraycopy(m_plugins, i + 1, newlist, i, newlist.length - i);
                m_plugins = newlist;

                loaded = true;
            }
        }
        return loaded;
    }

    public static File getPluginStorageDir(String pluginName) {
        return new File(Boot.pluginsDir(), pluginName);
    }

    /**
     * Extracting always begins by unloading the plugin and wiping its old directory. The timestamp
     * is recorded only if every entry extracted, so a partial extraction is retried on the next
     * scan.
     */
    private boolean extractPlugin(String pluginName) {

        ZipFile zip = null;
        try {
            // always delete old ones first
            deletePluginDir(pluginName);

            File flSrc = new File(Boot.pluginsDir(), pluginName + ".mcsplugin");
            zip = new ZipFile(flSrc);

            File flDest = getPluginStorageDir(pluginName);
            flDest.mkdirs();

            boolean success = true;
            Enumeration entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry)entries.nextElement();
                success &= Util.extractZip(zip, entry, flDest);
            }

            if (success)
                INI.setPluginFileModTime(pluginName, flSrc.lastModified());

            if (!success)
                Boot.appLog("Failure to install plugin '" + pluginName + "'");
            return success;
        }
        catch (Exception ex) {
            Boot.appLog("Error extracting plugin '" + pluginName + "': " + ex.toString());
        }
        finally {
            // zip is still null if opening the archive failed, and the resulting exception is
            // ignored here.
            try {
                zip.close();
            }
            catch (Exception ee) {}
        }
        return false;
    }

    /**
     * Returns true when the directory is gone afterwards, whether it never existed or was deleted.
     */
    private boolean deletePluginDir(String pluginName) {
        unloadPlugin(pluginName);
        File dir = getPluginStorageDir(pluginName);
        if (!dir.exists())
            return true;
        if (Util.deleteDir(dir))
            return true;
        return false;
    }

    /**
     * Only deletes the archive. The watcher's next rescan notices the missing name, then unloads
     * the plugin and removes its directory.
     */
    public boolean deletePlugin(String pluginName) {
        File fDel = new File(Boot.pluginsDir(), pluginName + ".mcsplugin");
        if (!fDel.exists())
            return true;
        if (fDel.delete())
            return true;
        return false;
    }

    public IPlugin getPlugin(String pluginName) {
        for (int i = 0; m_plugins != null && i < m_plugins.length; i++)
            if (m_plugins[i].getName().equals(pluginName))
                return m_plugins[i];
        return null;
    }

    // return the plugin whose database mask matches the given flag
    public IPlugin getPlugin(short iDatabaseFlag) {
        for (int i = 0; m_plugins != null && i < m_plugins.length; i++)
            if (m_plugins[i].getDatabaseMask() == iDatabaseFlag)
                return m_plugins[i];
        return null;
    }

    // returns the field referenced by the name. The specified name is in the form of:
    // PLUGIN.FIELD or PLUGIN_FIELD
    public DatabaseField getPluginField(String pfield) {
        // A dot takes precedence over an underscore. With no dot, the split is at the first
        // underscore, so "my_plugin_x" gives plugin "my" and field "plugin_x".
        int iPlugin = pfield == null ? -1 : pfield.indexOf('.');
        if (iPlugin < 0 && pfield != null)
            iPlugin = pfield.indexOf('_');

        DatabaseField ret = null;
        // A separator in position 0, or no separator at all, yields null, as do an unknown plugin
        // or an unmatched field name.
        if (iPlugin > 0) {
            String sPlugin = pfield.substring(0, iPlugin);
            String sField = pfield.substring(iPlugin + 1);

            IPlugin plugin = getPlugin(sPlugin);
            DatabaseField[] fields = plugin == null ? null : plugin.getAllDatabaseFields();
            for (int i = 0; fields != null && i < fields.length; i++) {
                if (fields[i].iname.equals(sField))
                    return fields[i];
            }
        }
        return ret;
    }

    public IPlugin[] getPlugins() {
        return m_plugins;
    }

    /**
     * The watcher rechecks m_bRun after each sleep so it does not start a rescan once stopped. An
     * interrupt only cuts the sleep short. On exit it clears its own thread reference.
     */
    public void run() {
        while (m_bRun) {
            try {
                Thread.sleep(10000);
            }
            catch (InterruptedException ie) {}
            if (m_bRun)
                reloadPlugins(true);
        }
        m_tPluginsWatcher = null;
    }
}
