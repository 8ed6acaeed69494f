/*
 * Writes the process's standard output and error to rotating log files and prunes old files by
 * name prefix. The logger runs in one of three modes: daily, size-capped, or console-only.
 * startLogging starts a daemon thread running run and, unless in console mode, opens the first
 * file through startNewLog. startNewLog picks a name with makeLogName, redirects System.out and
 * System.err to the new file, closes the previous file, then trims old files. The background
 * thread wakes every five minutes to roll over on size or on a change of day.
 */
package priravik.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Logging facility that can redirect stdout and stderr to a file
 */
public class ConsoleLogger implements Runnable {

    /**
     * Severity levels; m_logLevel holds one of these and defaults to LOG_DEBUG.
     */
    public static final int LOG_SEVERE  = 0;
    public static final int LOG_ERROR   = 1;
    public static final int LOG_WARN    = 2;
    public static final int LOG_INFO    = 3;
    public static final int LOG_DEBUG   = 4;
    /**
     * Rotation modes for m_logType: roll over at each day change, roll over on size only, or never
     * open a file and keep the console.
     */
    public static final int LOG_DAILY   = 0;
    public static final int LOG_MAXSIZE = 1;
    public static final int LOG_CONSOLE = 2;
    /**
     * File name prefixes; cleanupLogFiles trims old files for each of these separately.
     */
    public static final String LOG_PREFIX  = "console";
    public static final String MEM_PREFIX  = "mem";
    public static final String HACK_PREFIX = "hack";
    public static final String SQL_PREFIX = "sql";
    public static final String WWW_PREFIX = "www";   
    public static final String CWWW_PREFIX = "cwww";    
    public static final String CHACK_PREFIX = "chack";    
    public static final long   MB = 1024 * 1024;
    public static final long   KB = 1024;
    /**
     * Sleep between rotation checks in run; the daily check also looks back by this amount to find
     * the day boundary.
     */
    private static final long LOG_WAKEUP_INTERVAL = 300000L; // 5 mins
    private String m_logName;
    /**
     * Stream behind the current redirected output; kept so startNewLog can close it after the
     * switch.
     */
    private FileOutputStream m_curLog;
    private int m_logLevel = LOG_DEBUG;
    private int m_logType = LOG_DAILY;
    private int m_maxFiles = 7;
    private long m_maxSize = 50 * MB;
    private String m_logDir = "." + File.separator + "logs";
    /**
     * Captured when the object is built, before any redirection, so later messages still reach the
     * original console.
     */
    private PrintStream m_conOut = System.out;

    public ConsoleLogger() {
    }

    /**
     * Deletes the oldest files starting with prefix, by last-modified time, until at most
     * getMaximumNumberOfLogs of them remain. For example, with a limit of 7 and nine matching
     * files, the two oldest are deleted.
     */
    private final void cleanLogFiles(String prefix) {
        String fileName;
        File dirDesc = new File(getLoggingDirectory());
        String files[];
        File f1, f2;
        Vector filesList = new Vector();
        files = dirDesc.list();
        // Shortcut: if the whole directory holds fewer entries than the limit, no single prefix
        // can exceed it.
        if (files == null || files.length < getMaximumNumberOfLogs())
            return;
        for (int i = 0; i < files.length; i++) {
            fileName = files[i];
            if (fileName.startsWith(prefix)) {
                // The directory string is joined directly to the name, so a trailing separator is
                // needed; setLoggingDirectory adds one.
                f1 = new File(getLoggingDirectory() + fileName);
                if (f1.isFile()) {
                    filesList.addElement(f1);
                }
            }
        }
        // Each pass finds and removes the single oldest file, then rechecks the count against the
        // limit.
        for (int j = filesList.size(); j > 0; j = filesList.size()) {
            if (j <= getMaximumNumberOfLogs())
                return;
            f1 = (File) filesList.elementAt(0);
            for (int i = 1; i < filesList.size(); i++) {
                f2 = (File) filesList.elementAt(i);
                if (f2.lastModified() < f1.lastModified()) {
                    f1 = f2;
                }
            }
            Boot.appLog("cleanLogFiles delete " + f1.toString());
            f1.delete();
            filesList.removeElement(f1);
        }
    }

    /**
     * Reloads the size and count limits from INI before pruning, so configuration changes apply on
     * the next rollover. A count of 0 turns pruning off entirely.
     */
    protected final void cleanupLogFiles() {
        setMaximumLogSize(INI.getLogfileMBSize() * 1024 * 1024);
        setMaximumNumberOfLogs(INI.getLogfileCount());
        Boot.appLog("cleanupLogFiles maxnumber=" + m_maxFiles + " maxsize=" + m_maxSize);
        if (getMaximumNumberOfLogs() == 0) {
            return;
        }
        cleanLogFiles(getHackPrefix());
        cleanLogFiles(getLogPrefix());
        cleanLogFiles(getMemPrefix());
        cleanLogFiles(getSqlPrefix());
        cleanLogFiles(getWwwPrefix());
        cleanLogFiles(getCwwwPrefix());
        cleanLogFiles(getChackPrefix());
    }

    public final String getLoggingDirectory() {
        return m_logDir;
    }

    public final int getLoggingLevel() {
        return m_logLevel;
    }

    public final int getLoggingType() {
        return m_logType;
    }

    /**
     * Returns an empty string for any type other than the three known constants.
     */
    public final String getLoggingTypeString() {
        String s_str = "";
        switch (m_logType) {
        case LOG_DAILY:
            s_str = "DAILY";
            break;
        case LOG_MAXSIZE:
            s_str = "SIZE";
            break;
        case LOG_CONSOLE:
            s_str = "CONSOLE";
            break;
        }
        return s_str;
    }

    public final String getHackPrefix() {
        return HACK_PREFIX;
    }

    public final String getLogPrefix() {
        return LOG_PREFIX;
    }

    public final String getMemPrefix() {
        return MEM_PREFIX;
    }

    public final String getSqlPrefix() {
        return SQL_PREFIX;
    }

    public final String getCwwwPrefix() {
        return CWWW_PREFIX;
    }

    public final String getChackPrefix() {
        return CHACK_PREFIX;
    }

    public final String getWwwPrefix() {
        return WWW_PREFIX;
    }

    public final long getMaximumLogSize() {
        return m_maxSize;
    }

    public final long getMaximumLogSizeKb() {
        return m_maxSize / KB;
    }

    public final long getMaximumLogSizeMb() {
        return m_maxSize / MB;
    }

    public final int getMaximumNumberOfLogs() {
        return m_maxFiles;
    }

    /**
     * Builds the directory plus "console", the yyyy-MM-dd date and ".LOG". It returns the first
     * candidate that either does not exist or is still below the size cap. Candidates run in
     * order: the plain name, then "_1", "_2", and so on. If the plain file and "_1" are both full,
     * the result is the "_2" name. With a cap of 0, the plain name is always returned, even when
     * it already exists.
     */
    protected final String makeLogName() {
        StringBuffer name = new StringBuffer();
        int count = 0;
        String fileName = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        fileName = sdf.format(new Date());
        while (true) {
            name.setLength(0);
            name.append(getLoggingDirectory());
            name.append(getLogPrefix());
            name.append(fileName);
            if (count > 0) {
                name.append("_");
                name.append(count);
            }
            name.append(".LOG");
            ++count;
            String nameStr = name.toString();
            File logf = new File(nameStr);
            // Also returns when the file is missing, so a fresh name ends the search.
            if (logf.exists() && getMaximumLogSize() > 0L) {
                if (logf.length() < getMaximumLogSize()) {
                    return nameStr;
                }
            } else {
                return nameStr;
            }
        }
    }

    /**
     * Runs for the life of the daemon thread. Interrupts and I/O errors are swallowed, so a failed
     * rollover is retried five minutes later.
     */
    public void run() {
        // throwaway thread just to reset log when needed
        for (;;) {
            try {
                Thread.sleep(LOG_WAKEUP_INTERVAL);
                // A log may not be open yet, for example if the first startNewLog failed. In
                // console mode this call returns at once.
                if (m_logName == null) {
                    startNewLog();
                } else if (getLoggingType() != LOG_CONSOLE) {
                    File f = new File(m_logName);
                    // The size check runs first, so a full file rolls over even in daily mode.
                    if (getMaximumLogSize() > 0L && f.length() >= getMaximumLogSize()) {
                        m_conOut.println("Max log file size reached");
                        startNewLog();
                    } else if (getLoggingType() == LOG_DAILY) {
                        Calendar lastTime = Calendar.getInstance();
                        lastTime.setTime(new Date(System.currentTimeMillis()
                                              - LOG_WAKEUP_INTERVAL));
                        Calendar nowTime = Calendar.getInstance();
                        nowTime.setTime(new Date());
                        // If the day of the week five minutes ago differs from now, midnight
                        // passed since the last wakeup, and a new dated file is started.
                        if (lastTime.get(Calendar.DAY_OF_WEEK)
                                != nowTime.get(Calendar.DAY_OF_WEEK)) {
                            m_conOut.println("New daily log");
                            startNewLog();
                        }
                    }
                }
            } catch (InterruptedException e) {
            } catch (IOException e) {
            }
        }
    }

    /**
     * Appends the platform separator if it is missing, for example "logs" becomes "logs/" on Unix,
     * because names are built by plain concatenation.
     */
    public final void setLoggingDirectory(String dir) {
        m_logDir = dir;
        if (m_logDir != null && m_logDir.length() > 0 && m_logDir.charAt(m_logDir.length() - 1) != File.separatorChar) {
            m_logDir = m_logDir + File.separator;
        }
    }

    public final void setLoggingLevel(int level) {
        m_logLevel = level;
    }

    public final void setLoggingType(int type) {
        m_logType = type;
    }

    /**
     * The value is in bytes; 0 turns off the size cap in makeLogName and run.
     */
    public final void setMaximumLogSize(int max_size) {
        m_maxSize = max_size;
    }

    public final void setMaximumLogSizeKb(int max_size) {
        m_maxSize = KB * max_size;
    }

    public final void setMaximumLogSizeMb(int max_size) {
        m_maxSize = MB * max_size;
    }

    public final void setMaximumNumberOfLogs(int max) {
        m_maxFiles = max;
    }

    /**
     * The thread is started even in console mode, where it does nothing useful. File mode opens
     * the first log and then prunes. A failure to open is ignored here and retried by run.
     */
    public final void startLogging() {
        Thread t = new Thread(this, "ConsoleLogger");
        t.setDaemon(true);
        t.start();   // log rotation thread
        if (getLoggingType() == LOG_CONSOLE)
            return;
        try {
            startNewLog();
        } catch (Exception e) {
        }
        cleanupLogFiles();
    }

    protected final void startNewLog() throws IOException {
        if (getLoggingType() == LOG_CONSOLE)
            return;
        String fullPath = makeLogName();
        // Opened in append mode, so reusing an existing name that is under the cap keeps adding to
        // that file.
        FileOutputStream fileOut = new FileOutputStream(fullPath, true);
        PrintStream newFile = new PrintStream(fileOut);
        // The header and system info go into the new stream before redirection, so they lead the
        // file.
        newFile.println("----------===== Log Started At " + new Date() + " =====----------");
        outputSysInfo(newFile);
        // The old stream is closed only after System.out and System.err point to the new one. This
        // keeps writes off a closed stream during the switch.
        FileOutputStream oldOut = m_curLog;
        System.setOut(newFile);
        System.setErr(newFile);
        m_curLog = fileOut;
        m_logName = fullPath;
        if (oldOut != null)
            oldOut.close();
        cleanupLogFiles();
    }

    /**
     * Host address lookup failures are ignored. Addresses are joined with " / ", or replaced by
     * "(unknown)" when none are found.
     */
    private final void outputSysInfo(PrintStream stream) {
        InetAddress ipList[] = null;
        String ipaddrs = "";
       try {
            ipList = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
       } catch (Exception exc) {
       }
       for (int i = 0; ipList != null && i < ipList.length; ++i) {
           if (i > 0)
               ipaddrs += " / ";
           ipaddrs += ipList[i].getHostAddress();
       }
       if (ipList == null || ipList.length == 0)
           ipaddrs = "(unknown)";
       stream.println(Boot.appNameVerBuild());
       stream.println(Boot.copyrightText());
       stream.println("Running from " + Boot.storageDir());
       stream.println("OS Name = " + System.getProperty("os.name"));
       stream.println("OS Version = " + System.getProperty("os.version"));
       stream.println("Java VM = " + System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
       stream.println("User Name = " + System.getProperty("user.name"));
       stream.println("User Home Directory = " + System.getProperty("user.home"));
       stream.println("Local IP Address(es) = " + ipaddrs);
    }

    /**
     * Uses the console stream captured at construction, so text stays visible after output is
     * redirected to a file.
     */
    public void printToScreen(String str) {
            m_conOut.println(str);
    }
}
