/*
 * Keeps a table of SQLConfig entries keyed by id, read from and written to sqlconfigs.db one entry
 * per line, and seeds three MySQL examples when that file is absent. The constructor loads the
 * table, init hooks the file into the shared configuration, updateConfig reloads it, and doSave
 * posts the serialized table there before writing it locally. Separately, the static driver loader
 * scans the extension directory for jars and registers MySQL and SQL Server JDBC drivers through a
 * private class loader, recording success in two static flags. Callers read sorted snapshots or
 * run the configs flagged for auto-run or satellite updates.
 */
package priravik.server;

import com.pelvetro.io.IO;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Saves and loads a list of SQLConfigs and handles access to them.
 */
public class SQLConfigs extends ISharedConfig {
    
    
    
    
    
    
    
    
    
    
    /**
     * Each line of this file holds one SQLConfig in the text form that SQLConfig.fromString parses
     * and toString produces.
     */
    private static final File SQLCONFIGSFILE =
            new File(Boot.storageDir(), "sqlconfigs.db");
    
    
    
    
    /**
     * These flags only ever change from false to true, so a driver that registered once is not
     * loaded again; being static, they are shared by all instances.
     */
    private static boolean g_bMySqlSupported = false;
    private static boolean g_bMSSqlSupported = false;
    
    
    
    
    
    
    
    
    
    
    
    /**
     * Maps config id to SQLConfig; both branches of load assign it, so it is non-null after
     * construction, and load replaces it whole rather than editing it.
     */
    private Hashtable m_configs;

    
    @Override				  
    protected String getFileName() {
        return SQLCONFIGSFILE.toString();
    }

    
    
    
    
    /**
     * Each driver is attempted only while its flag is false, so a later call retries just the
     * driver that failed, for example once its jar is in the extension directory; each attempt
     * builds its own class loader.
     */
    public static void tryLoadSQLDrivers() {
        
        if (!g_bMySqlSupported) {
            
            g_bMySqlSupported = loadDriver("com.mysql.jdbc.Driver");
            if (g_bMySqlSupported)
               Boot.appLogSql("SQLConfig load mysql sql successfull", 3101, 0);
            
        }
        if (!g_bMSSqlSupported) {
            
            g_bMSSqlSupported = loadDriver("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            if (g_bMSSqlSupported)
               Boot.appLogSql("SQLConfig load microsoft sql successfull", 3102, 0);
            
        }
    }
    
    
    
    
    
    /**
     * Builds a URLClassLoader over every jar under the extension directory, instantiates
     * driverclass through it and registers a SQLDriverShim built around that driver with
     * DriverManager. Returns true only when registration completed; any exception is logged and
     * gives false.
     */
    private static boolean loadDriver(String driverclass) {
        URLClassLoader cloader = null;
        try {
            
            Vector jars = new Vector();
            
            getJarFileURLs(Boot.extDir(), jars);
            
            
            
            
            removeOldMSJar(jars);
            
            
            // With no jars no driver can be found, so this returns false without logging anything.
            if (jars.size() == 0) return false;
            
            
            cloader = new URLClassLoader(
                    (URL[])Util.renderVector(jars, URL.class)
                    );
            // Passing true initializes the class, and newInstance creates the driver object that
            // is then handed to the shim.
            Driver drv = (Driver)Class.forName(driverclass, true,
                                               cloader).newInstance();
            DriverManager.registerDriver(new SQLDriverShim(drv));
            return true;
        } catch (Exception ex) {
            Boot.appLogSql("SQLConfigs.loadDriver exception:" + ex.getMessage(), 3103, 0);
            // If the failure came before the loader was built, cloader is still null and the
            // exception from close is swallowed.
            try { cloader.close(); } catch (Exception e) { }
            return false;
        }
    }
    
    
    
    
    
    
    
    /**
     * Drops every URL whose lower-cased file name ends in sqljdbc.jar when java.version, split on
     * dots and underscores, is 1.7 or later: 1.8.0_292 gives major 1, minor 8 and 11.0.2 gives
     * major 11, so both remove it. A single-token version such as 17 makes the second nextToken
     * throw, the exception is swallowed, and nothing is removed.
     */
    private static void removeOldMSJar(Vector allURLs) {
        boolean bRemove = false;
        try {
            StringTokenizer st = new StringTokenizer(System.getProperty("java.version"), "._");
            int iMajor = Integer.parseInt(st.nextToken());
            int iMinor = Integer.parseInt(st.nextToken());
            if (iMajor > 1 || (iMajor == 1 && iMinor >= 7))
                bRemove = true;
        } catch (Exception ex) { }
        
        if (bRemove == false) return;
        
        for (int i = 0; i < allURLs.size(); ++i) {
            URL url = (URL) allURLs.get(i);
            File f = new File(url.getFile());
            String fname = f.getName();
            fname = fname.toLowerCase();
            if (fname.endsWith("sqljdbc.jar")) {
                Boot.appLogSql("WARNING: SQL driver " + url.getFile() + " is not compatible with this JVM version",
                            3104, 0);
                allURLs.remove(i);
                // Vector.remove shifts later elements down by one, so the index steps back to
                // examine the element that moved into slot i.
                --i;
            }
        }
    }

    
    
    
    /**
     * Recurses into subdirectories so jars at any depth are added. list returns null for a path
     * that is not a readable directory, which the loop guard turns into no iterations. The suffix
     * check is case sensitive, and a jar whose URL conversion fails is skipped.
     */
    private static void getJarFileURLs(File extdir, Vector allURLs) {
        String[] files = extdir.list();
        for (int i = 0; files != null && i < files.length; ++i) {
            File f = new File(extdir, files[i]);
            if (f.isDirectory()) {
                getJarFileURLs(f, allURLs); 
            }
            if (files[i].endsWith(".jar")) {
                Boot.appLogSql("SQLConfigs.getJarFileURLs directory " + extdir.toString() + " add jar "
                            + files[i], 3105, 0);
                try {
                    allURLs.addElement(f.toURL());
                } catch (Exception ex) { }
            }
        }
    }
    
    public static boolean isMySQLDriverLoaded() {
        
        return g_bMySqlSupported;
    }
    
    public static boolean isMSSQLDriverLoaded() {
        
        return g_bMSSqlSupported;
    }
    

    
    
    
    
    
    
    
    
    public SQLConfigs() {
        load();
    }

    public void init() {
        //
        // Hook SQLCONFIGSFILE for change
        //
        Boot.getSharedConfig().addHook(
                SQLCONFIGSFILE,
                this,
                FileChangeSpec.TYPE_ASCII
                );
    }
    
    
    
    
    
    /**
     * Always reports success, since load handles a missing file by seeding defaults rather than
     * failing.
     */
    @Override
    public boolean updateConfig() {
        load();
        return true;
    }

    
    
    
    
    /**
     * Builds the new table aside and assigns it only at the end, so readers never see a
     * half-filled table. Lines that fromString rejects with null are skipped, and for a repeated
     * id the later line wins because put replaces the earlier entry. A missing file yields the
     * three examples in memory only; they reach disk when doSave runs.
     */
    public void load() {
        if (SQLCONFIGSFILE.exists()) {
                        
            int nPrevCount = m_configs==null ? 0 : m_configs.size();

            Hashtable temphash = new Hashtable();
            
            String contents[] = IO.readFileLines(SQLCONFIGSFILE.toString());
            for (int i = 0; 
                    contents != null &&
                    i < contents.length;
                    i++) {
                
                SQLConfig sqlcfg = 
                    SQLConfig.fromString(contents[i]);
                
                if (sqlcfg != null) {
                    temphash.put(
                            sqlcfg.getSQLConfigId(),
                            sqlcfg
                            );
                }
            }
            
            // Logs only when the count changes: three configs reloaded over three earlier ones log
            // nothing, even if their contents differ.
            if (nPrevCount != temphash.size())
                Boot.appLogSql("SQLConfigs.load " + temphash.size() + " loaded", 3106, 0);
            
            // Everything worked.. activate our instance.
            m_configs = temphash;
        } else
            createSQLConfigs(); 
    }

    
    
    /**
     * Writes each config's toString on its own line in Hashtable enumeration order, which is not
     * fixed. postUpdate sees the text first; only a null result lets the local file be written,
     * and that result is returned unchanged. Exceptions become a string starting with error:.
     */
    @Override
    public String doSave() {
        
        
        StringBuffer buf = new StringBuffer();
        
        if (m_configs != null) {
            java.util.Enumeration enu = m_configs.elements();
            while (enu.hasMoreElements()) {
                
                SQLConfig sc = (SQLConfig) enu.nextElement();
                buf.append(sc.toString()).append("\n");
            }
        }
        FileWriter fout = null;
        
        try {
            String contents = buf.toString();
            
            String retval =
                Boot.getSharedConfig().postUpdate(
                        SQLCONFIGSFILE,
                        contents,
                        FileChangeSpec.TYPE_ASCII);
            //
            // If shared config system says everything
            // is okay, then go ahead and write to our
            // local system.
            //
            
            
            if (retval == null) {
                //
                // Pass all the way to file
                //
                
                fout = new FileWriter(SQLCONFIGSFILE);
                fout.write(contents);
            }
            return retval;
        } catch (Exception ex) {
            Boot.appLogSql("SQLConfigs.doSave exception:" + ex.getMessage(), 3107, 0);            
            return "error:" + (ex);
        } finally {
            try {
                // When postUpdate returned non-null or threw, fout was never created, and the
                // exception from closing null is swallowed.
                fout.close();
            } catch (Exception err) {}
        }
        
    }
    
    
    
    
    
    /**
     * Each of the three examples points at localhost port 3306 and database mcs with auto-run off.
     * Its command starts with a bracketed tag followed by an INSERT whose %NAME% placeholders line
     * up one for one with the column list; text values sit in double quotes, numeric ones do not.
     */
    private void createSQLConfigs() {
        
        
        
        
        //mycapacity:

        SQLConfig sqlcfg_mycapacity = new SQLConfig("MyCapacity");
        sqlcfg_mycapacity.setType(SQLConfig.SQL_TYPE_MYSQL);
        sqlcfg_mycapacity.setServer("localhost");
        sqlcfg_mycapacity.setPort(3306);
        sqlcfg_mycapacity.setUsername("admin");
        sqlcfg_mycapacity.setPassword("admin123");
        sqlcfg_mycapacity.setAutoRun(false);
        sqlcfg_mycapacity.setFriendlyName("Example 1: Send MyCapacity variables to db");
        sqlcfg_mycapacity.setDescription("This example demonstrates how to store the variables of a MyCapacity test to the " + Boot.appName() + " database which will provide further details.");
        

        // 18 columns and 18 placeholders: twelve shared record fields, then six CAPACITY values.
        String strSQLCommands = "[capacity] " +
            "INSERT INTO mycapacity " +
                    "(recordid, testid, time, timeint, datetime, sid, ip, contype, testto, dnsname, cc, isp, dcapacity, ucapacity, dpackets, upackets, packetsize, qos) " +
            "VALUES " +
        	    "(%RECORDID%, %TESTID%, \"%TIME%\", %TIMEINT%, \"%DATETIME%\", "+ 
        		" \"%SID%\", \"%IP%\", \"%CONTYPE%\", \"%TESTTO%\", \"%DNSNAME%\", \"%CC%\", \"%ISP%\", " + 
        		"%CAPACITY.DCAPACITY%, %CAPACITY.UCAPACITY%, %CAPACITY.DPACKETS%, %CAPACITY.UPACKETS%, " +
        		"%CAPACITY.PACKETSIZE%, %CAPACITY.QOS%);";

        sqlcfg_mycapacity.setCommands(strSQLCommands);        
        sqlcfg_mycapacity.setDatabaseName("mcs");
        //mycapacity.end
        
        
        //myspeed:start        
        SQLConfig sqlcfg_myspeed = new SQLConfig("MySpeed");
        sqlcfg_myspeed.setType(SQLConfig.SQL_TYPE_MYSQL);
        sqlcfg_myspeed.setServer("localhost");
        sqlcfg_myspeed.setPort(3306);
        sqlcfg_myspeed.setUsername("admin");
        sqlcfg_myspeed.setPassword("admin123");
        sqlcfg_myspeed.setAutoRun(false);
        sqlcfg_myspeed.setFriendlyName("Example 2: Send MySpeed variables to db");
        sqlcfg_myspeed.setDescription("This example demonstrates how to store the variables of a MySpeed test to the " + Boot.appName() + " database which will provide further details.");
        

        // 28 columns and 28 placeholders: the twelve shared fields plus sixteen SPEED values, the
        // last two quoted.
        strSQLCommands = "[speed] " +
    	"INSERT INTO myspeed " +
        		"(recordid, testid, time, timeint, datetime, sid, ip, contype, testto, dnsname, cc, isp, dspeed, uspeed, qos, uqos, rtt, rttmax, rttavg, rttconsistency, maxpause, avgpause, bandwidth, routespeed, forcedidle, routeconc, dtesttype, utesttype) " +
        "VALUES " +
        	    "(%RECORDID%, %TESTID%, \"%TIME%\", %TIMEINT%, \"%DATETIME%\", "+ 
        		"\"%SID%\", \"%IP%\", \"%CONTYPE%\", \"%TESTTO%\", \"%DNSNAME%\", \"%CC%\", \"%ISP%\", " + 
        		"%SPEED.DSPEED%, %SPEED.USPEED%, %SPEED.QOS%, %SPEED.UQOS%, %SPEED.RTT%, %SPEED.RTTMAX%, %SPEED.RTTAVG%, " +
        		"%SPEED.RTTCONSISTENCY%, %SPEED.MAXPAUSE%, %SPEED.AVGPAUSE%, %SPEED.BANDWIDTH%, %SPEED.ROUTESPEED%, " +
        		"%SPEED.FORCEDIDLE%, %SPEED.ROUTECONC%, \"%SPEED.DTESTTYPE%\", \"%SPEED.UTESTTYPE%\");";

        sqlcfg_myspeed.setCommands(strSQLCommands);        
        sqlcfg_myspeed.setDatabaseName("mcs");
        //myspeed.end
        
        
        

        //myvoip.start
        SQLConfig sqlcfg_myvoip = new SQLConfig("MyVoIP");
        sqlcfg_myvoip.setType(SQLConfig.SQL_TYPE_MYSQL);
        sqlcfg_myvoip.setServer("localhost");
        sqlcfg_myvoip.setPort(3306);
        sqlcfg_myvoip.setUsername("admin");
        sqlcfg_myvoip.setPassword("admin123");
        sqlcfg_myvoip.setAutoRun(false);
        sqlcfg_myvoip.setFriendlyName("Example 3: Send MyVoIP variables to db");
        sqlcfg_myvoip.setDescription("This example demonstrates how to store the variables of a MyVoIP test to the " + Boot.appName() + " database which will provide further details.");
        
        // 24 columns and 24 placeholders; column uorder takes %VOIP.ORDER% and reg takes
        // %VOIP.REGISTER%, so placeholder names need not match column names.
        strSQLCommands = "[voip] " +
    	          "INSERT INTO myvoip " +
                          "(recordid, testid, time, timeint, datetime, sid, ip, contype, testto, dnsname, cc, isp, jitter, djitter, loss, dloss, uorder, dorder, discards, mos, reg, invite, bye, sipalgfw) " +
                  "VALUES " +
              	    "(%RECORDID%, %TESTID%, \"%TIME%\", %TIMEINT%, \"%DATETIME%\", "+ 
              		"\"%SID%\", \"%IP%\", \"%CONTYPE%\", \"%TESTTO%\", \"%DNSNAME%\", \"%CC%\", \"%ISP%\", " + 
              		"%VOIP.JITTER%, %VOIP.DJITTER%, %VOIP.LOSS%, %VOIP.DLOSS%, " +
              		"%VOIP.ORDER%, %VOIP.DORDER%, %VOIP.DISCARDS%, %VOIP.MOS%, %VOIP.REGISTER%, %VOIP.INVITE%, %VOIP.BYE%, %VOIP.SIPALGFW%);";

        sqlcfg_myvoip.setCommands(strSQLCommands);        
        sqlcfg_myvoip.setDatabaseName("mcs");
        //myvoip.end
        
        
        
        
        //  Initialize our new hashtable
        m_configs = new Hashtable();
        m_configs.put(
                "MyCapacity",
                sqlcfg_mycapacity);
        
        m_configs.put(
                "MySpeed",
                sqlcfg_myspeed);
        
        m_configs.put(
                "MyVoIP",
                sqlcfg_myvoip);        
                
    }
    
    
    
    
    
    
    
    
    
    /**
     * Uses a fresh id from Util.makeNewId and substitutes [Unnamed] for a null name; the new entry
     * lives only in memory until doSave is called.
     */
    public SQLConfig createSQLConfig(String friendlyname) {
        String newid = Util.makeNewId();
        SQLConfig newsqlcfg = new SQLConfig(newid);
        
        if (friendlyname == null)
            friendlyname = "[Unnamed]";
        newsqlcfg.setFriendlyName(friendlyname);
        
        m_configs.put(
                newid,
                newsqlcfg
                );
        
        return newsqlcfg;
    }
    
    
    
    
    /**
     * Returns true only when an entry with that id existed; as with createSQLConfig, the file
     * changes only on doSave.
     */
    public boolean deleteSQLConfig(String id) {
        Object val = m_configs.remove(id);
        if (val != null) {
            return true;
        }
        return false;
    }

    
    
    
    public SQLConfig getSQLConfig(String id) {
        
        return m_configs == null ? null :
            (SQLConfig) m_configs.get(id);
    }

    
    
    
    /**
     * Copies the configs into a new array and sorts it by friendly name, so reordering the result
     * leaves the table untouched.
     */
    public SQLConfig[] getSQLConfigs() {
        if (m_configs == null)
            return null;
        SQLConfig arr[] = new SQLConfig[m_configs.size()];
        java.util.Enumeration enu = m_configs.elements();
        for (int i = 0;
                i < arr.length &&
                enu.hasMoreElements();
                i++) {
            
            arr[i] = (SQLConfig) enu.nextElement();
        }
        sort(arr, 0, (arr.length-1));
        return arr;
    }
 
    /**
     * Names starting with Example followed by a space are lower-cased and all others upper-cased.
     * Lower-case letters compare above upper-case letters and digits, so Backup becomes BACKUP and
     * Example 2 becomes example 2, and B (66) precedes e (101): examples land after ordinary
     * names, and each group compares case-insensitively.
     */
    private static String sortcase(String friendly) {
        if (friendly.startsWith("Example ")) {
            friendly = friendly.toLowerCase();
        } else {
            friendly = friendly.toUpperCase();
        }
        return friendly;
    }

    /**
     * In-place quicksort of a[low..high] inclusive around the key of the middle element; equal
     * keys may change order, and keys are recomputed at each comparison.
     */
    private static void sort(SQLConfig[] a, int low, int high) {
        int N = high-low+1;
        if (N <= 1)
            return;
        
        int i = low, j = high;
        SQLConfig temp;
        String pivot = sortcase(a[(low+high)/2].getFriendlyName());
        
        // partition
        while (i <= j) {
                while (i < high && sortcase(a[i].getFriendlyName()).compareTo(pivot) < 0)
                        i++;
                while (j > low && sortcase(a[j].getFriendlyName()).compareTo(pivot) > 0)
                        j--;
                // Swapping and stepping both indices ends the loop once they cross, leaving
                // a[low..j] at or below the pivot and a[i..high] at or above it.
                if (i <= j) {
                        temp = a[i];
                        a[i] = a[j];
			a[j] = temp;
			i++;
			j--;
		}
	}

	// recursion
	if (low < j)
                sort(a, low, j);
        if (i < high)
                sort(a, i, high);
    }    

    
    
    
    /**
     * Runs the configs flagged for satellite updates one after another in table order, passing
     * actAll and null for database, record and test.
     */
    public void runSatelliteUpdate( ACT actAll ) {
        java.util.Enumeration enu = m_configs.elements();
        
        while (enu.hasMoreElements()) {
        
            SQLConfig sq = (SQLConfig) enu.nextElement();
            
            if (sq.isSatelliteUpdate()) {
                sq.run(null, null, null, actAll);
            }            
        }
    }
    
    
    /**
     * Runs each auto-run config against the given database, record and test with no ACT; an
     * exception escaping SQLConfig.run propagates and skips the remaining configs.
     */
    public void runAuto(Database db, 
            		   MasterFileRecord mfr,
            		   PluginTest test) {

        java.util.Enumeration enu = m_configs.elements();
        
        while (enu.hasMoreElements()) {
        
            SQLConfig sq = (SQLConfig) enu.nextElement();
            
            if (sq.isAutoRun()) {
                sq.run(db, mfr, test, null);
            }            
        }
    }
}
