/*
 * Owns the database directory's files and runs a low-priority daily cleanup thread. The
 * constructor creates the master, test-id and version files and one PluginFile per installed
 * plugin. It optionally creates a DatabaseConsolidator, then calls startup to start the
 * consolidator and the cleanup thread. ConsolidatorFile objects are created lazily, one per spec
 * id and interval pair. The cleanup thread and shutdown share the flags m_bRunCleanup and
 * m_bCleaningUp and the m_tCleanup reference, which run clears when it exits.
 */
package priravik.server;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * All the data files in the database directory (db and detail)
 */
public class Database implements Runnable {

    private MasterFile m_master;
    private TestIdFile m_testid;
    private VersionFile m_version;
    private Hashtable m_pluginFiles;
    private Vector m_consolidatorFiles;
    private DatabaseConsolidator m_consolidator = null;
    private Thread m_tCleanup;
    private boolean m_bRunCleanup;
    private boolean m_bCleaningUp;

    public Database() {
        m_master = new MasterFile(Boot.dbDir());
        m_testid = new TestIdFile();
        m_version = new VersionFile();
        m_pluginFiles = new Hashtable();
        m_consolidatorFiles = new Vector();
        refreshPlugins();
        
        if (INI.isConsolidatorRunning()) {
            m_consolidator = new DatabaseConsolidator(this);
        } else {
            Boot.appLog("Database not starting consolidator");
        }
        startup();
    }

    /**
     * Must run only once per instance: it starts the consolidator and a new cleanup thread. The
     * first cleanup runs at once, because run begins with its next-run time at 0.
     */
    public void startup() {
        if (INI.isConsolidatorRunning()) {
            m_consolidator.start();
        }
        m_bRunCleanup = true;
        m_tCleanup = new Thread(this, "MSS-DatabaseCleanup");
        m_tCleanup.setPriority(Thread.MIN_PRIORITY);
        m_tCleanup.start();
    }

    /**
     * Clears the run flag, interrupts any sleep, stops the consolidator and disposes the test-id
     * file. It then polls every 100 ms for up to 30 seconds for run's finally block to null
     * m_tCleanup, and force-stops the thread if that never happens.
     */
    public void shutdown() {
        m_bRunCleanup = false;
        long tec = System.currentTimeMillis();
        try {
            m_tCleanup.interrupt();
        } catch (Exception _e) {}
        if (INI.isConsolidatorRunning()) {
            m_consolidator.stop();
        }
        m_testid.dispose();
        while (m_tCleanup != null && System.currentTimeMillis() < (tec + 30000)) {
            try {
                Thread.sleep(100);
            } catch (Exception _e) {
            }
        }
        if (m_tCleanup != null) {
            try {
                m_tCleanup.stop();
            } catch (Exception _e) {}
        }
        m_tCleanup = null;
        m_bCleaningUp = false;
    }

    /**
     * Use with extreme caution.  This WILL delete all the database files, kiss them goodbye!
     */
    public void clearDatabase_WARNING_DELETES_FOREVER() {
        // Clears the cached consolidator files first, so later lookups create fresh objects
        // instead of reusing ones for deleted files.
        m_consolidatorFiles.clear();
        m_version.clearAll();
        m_master.deleteAllFiles();
        m_testid.delete();
        Util.deleteDir(getDetailDir());
        Util.deleteDir(new File(Boot.dbDir(), "consolidated"));
        String list[] = Boot.dbDir().list();
        int len = list == null ? 0 : list.length;
        for (int i=0; i<len; ++i) {
            if (isPluginFile(list[i])) {
                new File(Boot.dbDir(), list[i]).delete();
            }
        }
    }

    private boolean isPluginFile(String sFile) {
        // Accepts names ending in ".db" that contain '-' and have at least 12 characters. The 8
        // characters before ".db" must parse as an integer, and the name must start with an
        // installed plugin's name. For example, "x-12345678.db" checks "12345678".
        if (sFile == null || !sFile.endsWith(".db") || sFile.indexOf("-") < 0 || sFile.length() < 12) {
            return false;
        }
        try {
            Integer.parseInt(sFile.substring(sFile.length() - 11, sFile.length() - 3));
        } catch (Exception e) {
            return false;
        }
        IPlugin[] plugins = Boot.getPlugins().getPlugins();
        int len = plugins == null ? 0 : plugins.length;
        for (int i=0; i<len; ++i) {
            if (sFile.startsWith(plugins[i].getName())) return true;
        }
        return false;
    }

    public void cleanupNow() {
        // Interrupting the thread breaks its 60-second sleep loop, so a cleanup pass starts right
        // away. While a pass is running, the call is skipped.
        if (!m_bCleaningUp) try { m_tCleanup.interrupt(); } catch (Exception _e) {}
    }
    
    public boolean isCleaningUp() {
        return m_bCleaningUp;
    }
    
    public MasterFile getMasterFile() {
        return m_master;
    }

    public TestIdFile getTestIdFile() {
        return m_testid;
    }

    public VersionFile getVersionFile() {
        return m_version;
    }
    
    public boolean exists() {
        // The database counts as missing only when there is no test-id file and the master file's
        // next record id is at most 1.
        if (!m_testid.exists() && m_master.getNextRecordId(false) <= 1) return false;
        else return true;
    }

    public PluginFile getPluginFileFor(String sPlugin) {
        return (PluginFile)m_pluginFiles.get(sPlugin);
    }

    /**
     * Returns null for null input; otherwise one file per spec id, in input order, each created if
     * needed.
     */
    public ConsolidatorFile[] getConsolidatorFilesFor(int[] iSpecIds, int iMinutes) {
        if (iSpecIds == null) return null;
        Vector vec = new Vector();
        for (int i : iSpecIds) vec.add(getConsolidatorFileFor(i, iMinutes));
        return (ConsolidatorFile[])Util.renderVector(vec, ConsolidatorFile.class);
    }

    /**
     * Synchronized linear search, so concurrent callers get the same instance for a given spec and
     * interval. A miss creates a file and caches it.
     */
    public synchronized ConsolidatorFile getConsolidatorFileFor(int iSpecId, int iMinutes) {
        ConsolidatorFile file = null;
        for (Enumeration e = m_consolidatorFiles.elements(); e.hasMoreElements(); ) {
            file = (ConsolidatorFile)e.nextElement();
            if (file.getTestSpecId() == iSpecId && file.getIntervalMins() == iMinutes) return file;
        }
        file = new ConsolidatorFile(this, iSpecId, iMinutes);
        m_consolidatorFiles.addElement(file);
        return file;
    }

    /**
     * Takes the latest last-consolidated time over all intervals. A test older than that time has
     * arrived after its period was already consolidated, so it is handed to the consolidator's
     * cache. Looking up each interval also creates any missing ConsolidatorFile.
     */
    public void addToConsolidatorCache(int iSpecId, PluginTest test) {
        long ts = test.getTime();
        long lastConsolidationTs = 0;
        for (int i = 0; i < DatabaseConsolidator.CONSOLIDATION_INTERVALS.length; ++i) {
            lastConsolidationTs = Math.max(lastConsolidationTs, getConsolidatorFileFor(iSpecId, DatabaseConsolidator.CONSOLIDATION_INTERVALS[i]).getLastDate());
        }
        if (ts < lastConsolidationTs && INI.isConsolidatorRunning()) {
            m_consolidator.addCachedRecord(iSpecId, test);
        }
    }

    public long getNextRecordId(boolean deleted) {
        return m_master.getNextRecordId(deleted);
    }

    public boolean isDetailAvailable(long lRecordId, int nServerId) {
        return getDetailFile(lRecordId, nServerId).exists();
    }

    public DetailFile getDetailFile(long lRecordId, int nServerId) {
        return DetailFile.fromDatabase(getDetailDir(), lRecordId, nServerId);
    }

    private File getDetailDir() {
        return new File(Boot.dbDir(), "detail");
    }

    /**
     * Synchronises m_pluginFiles with the installed plugins. It first adds a PluginFile for each
     * new plugin name, then drops entries whose plugin is no longer installed.
     */
    public void refreshPlugins() {
        IPlugin[] plugins = Boot.getPlugins().getPlugins();
        for (int i = 0; i < plugins.length; ++i) {
            String plugin = plugins[i].getName();
            if (m_pluginFiles.get(plugin) == null) {
                PluginFile pluginFile = new PluginFile(Boot.dbDir(), plugin);
                m_pluginFiles.put(plugin, pluginFile);
            }
        }
        for (Enumeration e = m_pluginFiles.keys(); e.hasMoreElements(); ) {
            String plugin = (String)e.nextElement();
            boolean found = false;
            for (int i = 0; i < plugins.length; ++i) {
                if (plugins[i].getName().equals(plugin)) {
                    found = true;
                    break;
                }
            }
            if (!found) m_pluginFiles.remove(plugin);
        }
    }

    public void run() {
        try {
            long tNext = 0;
            // Each loop sleeps in 60-second steps until tNext. An interrupt ends the wait early,
            // and the flag check right after lets shutdown exit instead of running a pass.
            while (m_bRunCleanup) {
                while(System.currentTimeMillis() < tNext) {
                    try {
                        Thread.sleep(60000);
                    } catch (Exception _e) {
                        break;
                    }
                }
                if (!m_bRunCleanup) break;
                // The next pass is scheduled one day after this one starts, not after it ends.
                tNext = System.currentTimeMillis() + 86400000L;
                Boot.appLog("Beginning database cleanup at " + new Date().toGMTString());
                try {
                    m_bCleaningUp = true;
                    doCleanup();
                } catch (Exception e) {
                    Boot.appLog("Database.run cleanup exception:" + e.getMessage());
                }
                m_bCleaningUp = false;
                Boot.appLog("Completed database cleanup at " + new Date().toGMTString());
            }
        } finally {
            m_tCleanup = null;
            m_bCleaningUp = false;
        }
    }

    /**
     * A negative day count means keep forever for that tier. Detail files are kept for the smaller
     * of the detail and database days, or for the database days if the detail value is negative.
     * For example, detail 30 and data 90 deletes details older than 30 days, and master and plugin
     * records older than 90.
     */
    private void doCleanup() {
        long tNow = System.currentTimeMillis();
        GlobalSettings gs = Boot.getGlobalSettings(false);
        int dbDetail = gs.getDatabaseDetailDays();
        int dbConsolidation = gs.getDatabaseConsolidationDays();
        int iMaxDays = dbDetail < 0 ? gs.getDatabaseDays() : Math.min(dbDetail, gs.getDatabaseDays());
        Boot.appLog("Database cleanup detaildays=" + iMaxDays + " datadays=" + gs.getDatabaseDays() + " consildatordays=" + dbConsolidation);
        MasterFileRecord[] mr = null;
        if (iMaxDays >= 0) {
            long tMaxDetail = tNow - (iMaxDays * 86400000L);
            // Detail files are removed in two ways: those tied to master records in the expired
            // range, then any left in the detail directory that are older than the limit.
            mr = getMasterFile().readLines(0L, tMaxDetail);
            int deleted = DetailFile.deleteFiles(getDetailDir(), mr);
            Boot.appLog("Database cleanup: deleted " + deleted + " detail files (to " + new Date(tMaxDetail).toGMTString() + ")");
            deleted = DetailFile.deleteFilesByDirList(getDetailDir(), iMaxDays);
            Boot.appLog("Database cleanup: dirlist deleted " + deleted + " detail files (to " + new Date(tMaxDetail).toGMTString() + ")");
        }
        if (gs.getDatabaseDays() >= 0) {
            long tMaxDb = tNow - (gs.getDatabaseDays() * 86400000L);
            for (Enumeration e = m_pluginFiles.elements(); e.hasMoreElements(); )
                ((PluginFile)e.nextElement()).deleteTo(tMaxDb);
            getMasterFile().deleteTo(tMaxDb);
            Boot.appLog("Database cleanup: deleted master and plugin files (to " + new Date(tMaxDb).toGMTString() + ")");
        }
        if (dbConsolidation >= 0) {
            long tMaxDb = tNow - (dbConsolidation * 86400000L);
            // Consolidated data is pruned only when a consolidator exists, because the file list
            // comes from it.
            ConsolidatorFile[] cf = m_consolidator == null ? null : m_consolidator.getAllConsolidatorFiles();
            for (int i=0; cf != null && i < cf.length; ++i) {
                cf[i].deleteTo(tMaxDb);
            }
            Boot.appLog("Database cleanup: deleted consolidator files (to " + new Date(tMaxDb).toGMTString() + ")");
        }
        // Runs last, after the retention-based deletes above.
        m_testid.cleanUp();
    }

}
