package priravik.server;

import com.pelvetro.util.U;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class MasterFile {
    // master log format:
    // header: int32-MAGIC, int32-VERSION (8 bytes)
    private static final short LINE_LENGTH = 74;
    /**
     * After the header, each record is 74 bytes and starts with its time as a long. The second
     * long holds the record id, and records are kept in time order.
     */
    private static final short HEADER_LENGTH = 8;
    public static final int CURRENT_VER = 2;

    private long m_lNextId = 1; // current record id used by field id
    private long m_lFirstTime = 0; // time of first log
    private long m_lLastTime = 0; // time of last log

    private File m_dir;
    /**
     * Serialises addLine only; readers do not take this lock.
     */
    private Object m_writeLock = new Object();

    private SharedDictionaryFile m_nodeNames;
    private SharedDictionaryFile m_testToNames;
    private SharedDictionaryFile m_ispNames;
    private SharedDictionaryFile m_sessionidNames;

    private long m_lSaveId = 1; // current id for recordids.db. In case of error, recordids.db and m_lNextId should always match.

    private long m_seek = 0;
    
    /**
     * Construct new master file.
     */
    public MasterFile(File dir) {
        m_dir = dir;
        m_nodeNames = new SharedDictionaryFile((byte) 2, new File(dir, "nodenames.txt"));
        m_testToNames = new SharedDictionaryFile((byte) 2, new File(dir, "testtonames.txt"));
        m_ispNames = new SharedDictionaryFile((byte) 2, new File(dir, "ispnames.txt"));
        m_sessionidNames = new SharedDictionaryFile((byte) 2, new File(dir, "sidnames.txt"));

        readFirstAndLast();
    }

    public SharedDictionaryFile getNodeNames() {
        return m_nodeNames;
    }

    public SharedDictionaryFile getTesttoNames() {
        return m_testToNames;
    }

    public SharedDictionaryFile getIspNames() {
        return m_ispNames;
    }

    public SharedDictionaryFile getSessionidNames() {
        return m_sessionidNames;
    }

    private void cleanupcheck() {
        if (INI.getCleanUpAndResequence() == null) {
            return;
        }
        
        if (INI.getResequence() != null) {
            Boot.appLog("MasterFile resequence already performed", 3901, 10L);
            return;
        }

        // The flag is saved before any work, so the resequence runs at most once even if it is
        // interrupted.
        INI.setResequence();
        INI.save();

        // Out-of-retention files are deleted first so their records are not renumbered.
        sanitize();
        
        resequence();
    }

    private void checkTestToNames() {
        String[] szList = m_dir.list();
        if (szList != null) {
            szList = U.sort(szList);
            for (int ii = 0; szList != null && ii < szList.length; ii++) {
                if (szList[ii].startsWith("master") && szList[ii].endsWith(".log.txt")) {
                    File fle = new File(m_dir, szList[ii]);
                    Boot.appLog("checkTestTonames file " + fle.toString());
                    checkTestToNames(fle);
                }
            }
        }
    }

    private void checkTestToNames(File fle) {

        long lLastRecord = HEADER_LENGTH;
        long lFileLength = fle.length();
        RandomAccessFile raf = null;
        byte[] bytMaster = null;

        try {
            raf = new RandomAccessFile(fle, "r");
            raf.seek(lLastRecord);
            bytMaster = new byte[(int) (lFileLength - lLastRecord)];
            readFile(raf, bytMaster);
            MasterFileRecord rec;

            // Diagnostic only; logs each record's time and testTo name without changing the file.
            for (int ii = 0; bytMaster != null && ii < bytMaster.length; ii += LINE_LENGTH) {
                rec = MasterFileRecord.fromBytes(bytMaster, ii, CURRENT_VER);
                if (rec != null) {
                    Boot.appLog("rec=" + ii + " date=" + (new Date(rec.lTime)).toGMTString() + " testto=" + getTestTo(rec.nTestTo));
                }
            }

        } catch (Exception e) {
            Boot.appLog("checkTestToNames exception:" + e.getMessage());
        } finally {
            try {
                raf.close();
            } catch (Exception e) {
            }
        }
    }

    private void resequence() {
        long lrecord = 0;
        long lT = System.currentTimeMillis();

        String[] szList = m_dir.list();
        szList = U.sort(szList);

        for (int ii = 0; szList != null && ii < szList.length; ii++) {
            if (szList[ii].startsWith("master") && szList[ii].endsWith(".log.txt")) {
                File fle = new File(m_dir, szList[ii]);
                // Names are sorted and zero-filled by date, so ids are assigned in date order. The
                // counter starts at 0 and carries across files.
                lrecord = resequenceFile(fle, lrecord);
            }
        }

        // Replace plugin files with their resequenced .new versions.
        szList = U.sort(m_dir.list());
        for (int ii = 0; szList != null && ii < szList.length; ii++) {
            if (szList[ii].endsWith(".db.new")) {
                File fleOld = new File(m_dir, szList[ii]);
                // Strips ".new" so the rewritten plugin file takes the original name.
                File fleNew = new File(m_dir, szList[ii].substring(0, szList[ii].length() - 4));
                fleNew.delete();
                fleOld.renameTo(fleNew);
            }
        }
        
        // lrecord is the next unused id; for example, three renumbered records get 0, 1 and 2,
        // leaving 3. The counters and recordids.db change only if something was renumbered.
        if (lrecord > 0) {
            m_lSaveId = m_lNextId = lrecord;
            RandomAccessFile raf = null;

            try {
                File fle = new File(Boot.dbDir(), "recordids.db");
                raf = new RandomAccessFile(fle, "rw");
                raf.writeLong(lrecord);
            } catch (Exception e) {
                Boot.appLog("resequence exception:" + e.getMessage(), 3902, 10L);
            } finally {
                try {
                    raf.close();
                } catch (Exception ee) {
                }
            }
        }

        Boot.appLog("MasterFile resequence=" + (((System.currentTimeMillis() - lT) / 1000)) + " s", 3903, 10L);
    }

    private long resequenceFile(File fle, long lrecord) {

        long lResequenced = 0L;
        long lNotResequenced = 0L;

        long lLastRecord = HEADER_LENGTH;
        long lFileLength = fle.length();

        RandomAccessFile rin = null;
        RandomAccessFile raf = null;
        File fleTmp = new File(m_dir, "reseq.tmp");

        byte[] bMaster = null;
        MasterFileRecord rec;
        byte[] bTarget;

        try {
            rin = new RandomAccessFile(fle, "r");
            raf = new RandomAccessFile(fleTmp, "rw");
            raf.setLength(0);

            rin.seek(lLastRecord);
            bMaster = new byte[(int) (lFileLength - lLastRecord)];
            readFile(rin, bMaster);
            writeHeader(raf);

            for (int ii = 0; bMaster != null && ii < bMaster.length; ii += LINE_LENGTH) {
                rec = MasterFileRecord.fromBytes(bMaster, ii, CURRENT_VER);
                if (rec != null) {

                    // -1 marks that no plugin line was written; bUpdateRecordId sets m_seek only
                    // when it writes the line to the .db.new file.
                    m_seek = -1;
                    if (bUpdateRecordId(rec, lrecord)) {
                        rec.lRecordId = lrecord++;
                        lResequenced++;
                    } else {
                        lNotResequenced++;
                    }

                    // Records whose plugin line could not be written are left out of the temporary
                    // file, and so drop out of the rewritten master file.
                    if (m_seek > -1) {
                        rec.lIndex = m_seek;
                        bTarget = MasterFileRecord.toBytes(rec);
                        if (bTarget != null) {
                            raf.write(bTarget);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Boot.appLog("resequenceFile exception:" + e.getMessage());
            // A pass cut short keeps the file as it was, and drops the .db.new files of its day.
            lResequenced = 0;
            String[] szList = m_dir.list();
            for (int ii = 0; szList != null && ii < szList.length; ii++) {
                if (szList[ii].endsWith(fle.getName().substring("master".length(), fle.getName().length() - ".log.txt".length()) + ".db.new")) {
                    new File(m_dir, szList[ii]).delete();
                }
            }
        } finally {
            try {
                rin.close();
            } catch (Exception ee) {
            }
            try {
                raf.close();
            } catch (Exception ee) {
            }
        }

        if (lResequenced > 0) {
            // The original is replaced only when at least one id was renumbered; otherwise it is
            // kept as it was.
            fleTmp.renameTo(fle);
        }

        return lrecord;
    }

    private boolean bUpdateRecordId(MasterFileRecord rec, long reseqId) {

        UTCDate tDate = new UTCDate(rec.lTime);
        String szdate = Util.zfill(tDate.getYear() + 1900, 4) + Util.zfill(tDate.getMonth() + 1, 2) + Util.zfill(tDate.getDate(), 2);
        boolean bupdated = false;

        IPlugin plugin = Boot.getPlugins().getPlugin(rec.nPluginId);
        String szid = plugin == null ? null : plugin.getName().toLowerCase();

        File fleData = new File(m_dir, szid + "-" + szdate + ".db");

        if (fleData.exists() == false) {
            return bupdated;
        }

        RandomAccessFile raf = null;

        try {
            raf = new RandomAccessFile(fleData, "rw");
            raf.seek(rec.lIndex);
            byte[] bin = new byte[200000];

            int iline;
            int cBytesRead = 0;

            cBytesRead = Util.readFully(raf, bin);
            iline = 0;
            // The line ends at the first newline; if none is found in the bytes read, the whole
            // read is taken as the line.
            while ((iline < cBytesRead) && (bin[iline] != '\n')) {
                iline++;
            }

            String szline = new String(bin, 0, iline);

            // The id must be followed by a tab, so a line with r=123 is not rewritten when the old
            // id is 12.
            if (szline.indexOf("r=" + rec.lRecordId + "\t") > -1) {
                szline = Util.replace(szline, "r=" + rec.lRecordId + "\t", "r=" + reseqId + "\t");
                bupdated = true;
            }
            
            // use plugin addline
            PluginFile pfile = new PluginFile(m_dir, plugin.getName().toLowerCase());
            File dst = new File(m_dir, szid + "-" + szdate + ".db.new");
            // The position where the line now sits in the .db.new file becomes the record's new
            // lIndex through m_seek.
            this.m_seek = pfile.addLine(rec.lTime, szline, dst);
            
        } catch (Exception e) {
            Boot.appLog("bUpdateRecordId lrecord=" + reseqId + " exception:" + e.getMessage());
            bupdated = false;

        } finally {
            try {
                raf.close();
            } catch (Exception ee) {
            }
        }

        return bupdated;

    }

    // Delete version 2 master log files whose first record is outside the retention period.

    private void sanitize() {
        String[] szList = U.sort(m_dir.list());

        for (int ii = 0; szList != null && ii < szList.length; ii++) {
            if (szList[ii].startsWith("master") && szList[ii].endsWith(".log.txt")) {
                File fle = new File(m_dir, szList[ii]);
                int iCurrentVer = 1;
                if (fle.length() >= HEADER_LENGTH) {
                    RandomAccessFile rin = null;
                    try {
                        rin = new RandomAccessFile(fle, "r");
                        // Read only ver 2 at this time.
                        if (rin.readInt() == -1429410287) {
                            iCurrentVer = rin.readInt();
                        }
                    } catch (Exception e) {

                    } finally {
                        try {
                            rin.close();
                        } catch (Exception e) {
                        }
                    }
                }

                if (iCurrentVer == 2) {
                    checkFile(fle);
                }
            }
        }
    }

    private void checkFile(File fle) {

        long lLastRecord = HEADER_LENGTH;
        long lFileLength = HEADER_LENGTH + LINE_LENGTH;

        int iDatabaseDays = Boot.getGlobalSettings(false).getDatabaseDays();
        // A setting of -1 means the default of 90 days.
        int iDays = iDatabaseDays == -1 ? 90 : iDatabaseDays;
        long lNow = System.currentTimeMillis();
        // The 24L forces long arithmetic. 90 days is 7,776,000,000 ms, which would overflow an
        // int.
        long lStartTime = lNow - iDays * 24L * 3600L * 1000L;
        long lrecord = 0;

        RandomAccessFile raf = null;
        MasterFileRecord rec;
        byte[] bin = null;

        try {
            raf = new RandomAccessFile(fle, "r");
            raf.length();
            raf.seek(lLastRecord);
            // read the first record only
            bin = new byte[(int) (lFileLength - lLastRecord)];
            readFile(raf, bin);
        } catch (Exception e) {
        } finally {
            try {
                raf.close();
            } catch (Exception e) {
            }
        }

        rec = MasterFileRecord.fromBytes(bin, 0, CURRENT_VER);

        if (rec != null) {
            // Only the first record decides. The window is open at both ends, so a first record
            // timed at or after now also deletes the file.
            if (bWithinRetention(lStartTime, lNow, rec.lTime)) {
                // ok, save for resequence
                IPlugin plugin = Boot.getPlugins().getPlugin(rec.nPluginId);
                String szid = (plugin == null) ? null : plugin.getName().toLowerCase();
            } else {
                // not within retention, delete.
                fle.delete();
            }
        }

    }

    private boolean bReliableLength(long lFileLength) {
        // Not reliable length = header 8 + n * line_length not divisible equally
        if ((lFileLength - HEADER_LENGTH) % LINE_LENGTH == 0) {
            return true;
        }

        return false;
    }

    private boolean bWithinRetention(long lLowRetentionBoundary, long lHighRetentionBoundary, long timeRecord) {
        if ((timeRecord > lLowRetentionBoundary) && (timeRecord < lHighRetentionBoundary)) {
            return true;
        }

        return false;
    }

    /**
     * Read first and last data from files.
     */
    private void readFirstAndLast() {
        String[] szList;
        int iMinDay = Integer.MAX_VALUE;
        int iMaxDay = 0;
        File fleMax = null;
        File fleMin = null;

        // look for MIN/MAX date, extract dates from filenames
        szList = m_dir.list();
        for (int ii = 0; szList != null && ii < szList.length; ii++) {
            if (szList[ii].startsWith("master") && szList[ii].endsWith(".log.txt")) {
                int idate = -1;
                try {
                    // A name whose date part does not parse keeps -1, so it never becomes fleMax
                    // but does become fleMin.
                    idate = Integer.parseInt(szList[ii].substring("master-".length(), szList[ii].length() - ".log.txt".length()));
                } catch (Exception e) {
                }
                if (idate > iMaxDay) {
                    iMaxDay = idate;
                    fleMax = new File(m_dir, szList[ii]);
                }
                if (idate < iMinDay) {
                    iMinDay = idate;
                    fleMin = new File(m_dir, szList[ii]);
                }
            }
        }

        // need last record time
        long lRecordId = 0;

        if (fleMax != null) {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(fleMax, "r");
                long lSize = raf.length() - HEADER_LENGTH;
                // read last line
                if (lSize >= LINE_LENGTH) {
                    // Seeks to the start of the last whole record and ignores a trailing partial
                    // one. Example: length 240 gives lSize 232 and 232 % 74 = 10, so the seek goes
                    // to 8 + 222 - 74 = 156, the third record.
                    raf.seek(HEADER_LENGTH + (lSize - (lSize % LINE_LENGTH)) - LINE_LENGTH);
                    m_lLastTime = raf.readLong();
                    // Only the low 48 bits of the second long in a record are the record id; the
                    // upper 16 bits are dropped.
                    lRecordId = (raf.readLong()) & 0xFFFFFFFFFFFFL;
                    lRecordId++;
                }
            } catch (Exception e) {
                Boot.appLog("ERROR: Cannot read file " + fleMax + " to find last log line (error: " + e + ")", 3904, 10L);
            } finally {
                try {
                    raf.close();
                } catch (Exception e) {
                }
            }
        }

        // need first record time
        if (fleMin != null) {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(fleMin, "r");
                if (raf.length() >= LINE_LENGTH + HEADER_LENGTH) {
                    raf.seek(HEADER_LENGTH);
                    m_lFirstTime = raf.readLong();
                }
            } catch (Exception e) {
            } finally {
                try {
                    raf.close();
                } catch (Exception e) {
                }
            }
        }

        RandomAccessFile raf = null;

        try {
            File fle = new File(Boot.dbDir(), "recordids.db");
            raf = new RandomAccessFile(fle, "r");
            // If recordids.db is missing or unreadable, the id from the newest master file stands.
            lRecordId = withinACentury(lRecordId, raf.readLong());
        } catch (Exception e) {
        } finally {
            try {
                raf.close();
            } catch (Exception ee) {
            }
        }

        m_lNextId = lRecordId;
        m_lSaveId = lRecordId;

        try {
            MasterFileRecord master = getLatestRecord();
            Boot.appLog("MasterFile.readFirstAndLast recordid=" + (master == null ? "null" : String.valueOf(master.lRecordId)), 3905, 10L);
            // The id of the record found at the last known time overrides both the file-derived id
            // and recordids.db.
            if (master != null && m_lNextId != master.lRecordId) {
                m_lSaveId = m_lNextId = master.lRecordId;
            }
        } catch (Exception e) {
            Boot.appLog("MasterFile.readFirstAndLast exception:" + e.getMessage(), 3906, 10L);
        }
    }

    /**
     * Used to reconcile the id derived from the newest master file (a) with recordids.db (b). With
     * a = 500: b = 550 gives 550, b = 10 gives 10, and b = 650 gives 500.
     */
    private long withinACentury(long a, long b) {
        // use b unless it is at least 100 above a
        if ((b + 100) < a) {
            return b;
        }
        if ((a + 100) > b) {
            return b;
        }
        return a;
    }

    /**
     * Return long as unique record number.
     */
    public synchronized long getNextRecordId(boolean bAdvance) {

        // With bAdvance false the current id is returned unchanged and nothing is written. The
        // method is synchronized so concurrent callers each advance the counter once.
        if (bAdvance == true) {

            // The saved id may run ahead of the next id by at most 10000. A saved id that is
            // negative, behind, or further ahead than that is logged and triggers shutdown, while
            // one inside the window is adopted. For example, next 100 and saved 150 become 151
            // after the increment below.
            if ((m_lNextId != m_lSaveId) && (m_lSaveId < 0 || m_lSaveId < this.m_lNextId || m_lSaveId > this.m_lNextId + 10000)) {
                Boot.appLog("MasterFile.getNextRecordId compare one failure nextid=" + m_lNextId + " saveid=" + m_lSaveId, 3907, 10L);
                try {
                    Boot.shutdown();
                } catch (Exception e) {
                }
            } else if ((m_lNextId != m_lSaveId)) {
                m_lNextId = m_lSaveId;
            }

            m_lNextId++;
            // After the increment the next id must be exactly one past the saved id; any other
            // value is logged and triggers shutdown.
            if ((m_lNextId != m_lSaveId + 1)) {
                Boot.appLog("MasterFile.getNextRecordId compare two failure nextid=" + m_lNextId + " saveid=" + m_lSaveId, 3908, 10L);
                try {
                    Boot.shutdown();
                } catch (Exception e) {
                }
            }
            m_lSaveId++;

            // Both counters must agree once each has advanced by one; a mismatch is logged and
            // triggers shutdown.
            if ((m_lNextId != m_lSaveId)) {
                Boot.appLog("MasterFile.getNextRecordId compare three failure nextid=" + m_lNextId + " saveid=" + m_lSaveId, 3909, 10L);
                try {
                    Boot.shutdown();
                } catch (Exception e) {
                }
            }

            RandomAccessFile raf = null;

            try {
                File fle = new File(Boot.dbDir(), "recordids.db");
                raf = new RandomAccessFile(fle, "rw");
                // The id just handed out is written at the start of recordids.db on every advance,
                // so readFirstAndLast can resume from it after a restart.
                raf.writeLong(m_lNextId);
            } catch (Exception e) {
                Boot.appLog("MasterFile.getNextRecordId exception:" + e.getMessage(), 3910, 10L);
            } finally {
                try {
                    raf.close();
                } catch (Exception e) {
                }
            }

        }

        return m_lNextId;
    }

    /**
     * Return time of earliest log record.
     *
     * @return earliest log record
     */
    public long getFirstRecordTime() {
        return m_lFirstTime;
    }

    /**
     * Return ID of node given node name, adding it if necessary.
     * @return ID or -1 if error
     */
    public int getNodeNameKey(String szNodeName) {
        return getDictionaryKey(szNodeName, m_nodeNames);
    }

    /**
     * Return ID of testTo given testTo name, adding it if necessary.
     * @return ID or -1 if error
     */
    public short getTestToKey(String szTestTo) {
        // Narrowed because testTo ids are stored as short in records.
        return intToShort(getDictionaryKey(szTestTo, m_testToNames));
    }

    /**
     * Return ID of ISP name given ISP name, adding it if necessary.
     * @return ID or -1 if error
     */
    public int getIspNameKey(String szIsp) {
        return getDictionaryKey(szIsp, m_ispNames);
    }

    /**
     * Return ID of session id given session id name, adding it if necessary.
     * @return ID or -1 if error.
     */
    public int getSidKey(String szSid) {
        return getDictionaryKey(szSid, m_sessionidNames);
    }

    /**
     * Return ID of given string name, adding it if necessary.
     * @return ID or -1 if error
     */
    private int getDictionaryKey(String szName, SharedDictionaryFile names) {
        int iKey;

        // Null or empty names are never added to a dictionary.
        if (szName == null || szName.length() == 0) {
            Boot.appLog("MasterFile.getDictionaryKey attempt empty add to " + names.getFileName(), 3911, 10L);
            return -1;
        }

        iKey = names.getKeyFor(szName);
        // Keys of 0 or below count as not found and lead to an add.
        if (iKey > 0) {
            return iKey;
        }

        // add it to be saved.
        synchronized (names.m_dicWriteLock) {
            iKey = names.addEntry(szName);
            names.save(null, null, null);
        }
        Boot.appLog("MasterFile.getDictionaryKey add " + szName + " ret=" + iKey + " to " + names.getFileName(), 3912, 10L);

        return iKey;
    }

    /**
     * Return name of master file node (web server) given ID. Default value is
     * dash.
     */
    public String getNodeName(int id) {
        String nn = m_nodeNames.getValue(id);
        return nn == null ? "-" : nn;
    }

    /**
     * Return friendly name of testTo given ID. Default value is dash.
     */
    public String getTestTo(short sid) {
        String tt = m_testToNames.getValue(shortToInt(sid));
        return tt == null ? "-" : mapSatelliteServerName(tt);
    }

    /**
     * Return name of ISP given ID. Default value is dash.
     */
    public String getIspName(int id) {
        String tt = m_ispNames.getValue(id);
        return tt == null ? "-" : tt;
    }

    /**
     * Return name of Sid given ID. Default value is dash.
     */
    public String getSessionId(int id) {
        String tt = m_sessionidNames.getValue(id);
        return tt == null ? "-" : tt;
    }

    /**
     * Map string into satellite server name if necessary.
     *
     * @param testToName non-friendly testTo name
     * @return friendly testTo name
     */
    private static String mapSatelliteServerName(String testToName) {
        if (testToName != null && testToName.startsWith("ss:")) {
            SatelliteServer ss = Boot.getSatelliteServers(false).getSatelliteServer(testToName.substring("ss:".length()));
            // A satellite server that is not known shows as "[Satellite]".
            return ss == null ? "[Satellite]" : ss.getFriendlyName();
        }
        return testToName;
    }

    private static int shortToInt(short s) {
        // -1 passes through as the error value, and non-negative shorts are returned unchanged.
        if (s == -1) {
            return -1;
        } else if (s < 0) {
            return Short.MAX_VALUE - s - 1;
        } else {
            return s;
        }
    }

    private static short intToShort(int i) {
        if (i == -1) {
            return (short) -1;
        } else if (i > Short.MAX_VALUE) {
            // Ids above Short.MAX_VALUE wrap to negatives: 32768 gives -2 and 32769 gives -3. -1
            // stays reserved for errors.
            return (short) (Short.MAX_VALUE - i - 1);
        } else {
            return (short) i;
        }
    }

    /**
     * Return latest record in master file.
     * @return latest record or null if none found.
     */
    public MasterFileRecord getLatestRecord() {
        // Reads from the last known record time up to now and returns the first record found.
        MasterFileRecord[] r = readLines(m_lLastTime, System.currentTimeMillis());
        return (r == null || r.length == 0) ? null : r[0];
    }

    /**
     * Add record to master file, keeping records ordered by time.
     *
     * @param ml record to add
     */
    public void addLine(MasterFileRecord ml) {
        synchronized (m_writeLock) {
            RandomAccessFile raf = null;
            // Any failure is swallowed; the record is then not written and nothing is logged.
            try {
                raf = new RandomAccessFile(getLogFile("master", ml.lTime), "rw");
                // A new or truncated file gets its 8-byte header first so records start at offset
                // 8.
                if (raf.length() < HEADER_LENGTH) {
                    writeHeader(raf);
                }

                // m_lLastTime spans all day files, so any record older than the newest one takes
                // the insert path, even when it belongs to an earlier day's file.
                if (ml.lTime >= m_lLastTime) {
                    // Appended record is at the end of the file.
                    raf.seek(raf.length());
                    m_lLastTime = ml.lTime;
                } else {
                    // Appended record is in the middle of the file.
                    long lPos = findLine(raf, ml.lTime, true, LINE_LENGTH);
                    // Shifts the rest of the file by one blank record so time order is kept, then
                    // the record overwrites the blank.
                    Util.addLineToFile(raf, lPos, new byte[LINE_LENGTH]);
                    raf.seek(lPos);
                }
                byte[] barray = MasterFileRecord.toBytes(ml);
                if (barray != null) {
                    raf.write(barray);
                }

                // A first time of 0 means no record has been seen yet.
                if (ml.lTime < m_lFirstTime || m_lFirstTime == 0) {
                    m_lFirstTime = ml.lTime;
                }
            } catch (Exception e) {
            } finally {
                try {
                    raf.close();
                } catch (Exception e) {
                }
            }
        } // m_writeLock
    }

    private void writeHeader(RandomAccessFile raf) throws IOException {
        raf.writeInt(-1429410287);
        raf.writeInt(CURRENT_VER);
    }


    /**
     * Delete all master log files.
     *
     */
    public void deleteAllFiles() {
        // Only files in the range from the first record time to now are deleted; the cached times
        // are then read again from what remains.
        File[] fles = getLogFileRange("master", getFirstRecordTime(), System.currentTimeMillis());
        int cnt = fles == null ? 0 : fles.length;
        for (int ii = 0; ii < cnt; ii++) {
            fles[ii].delete();
        }

        readFirstAndLast();
    }

    /**
     * Read lines from master file in the given range.
     *
     * @param lStartTime start time
     * @param lEndTime end time
     * @return array of returned lines, or null if error
     */
    public MasterFileRecord[] readLines(long lStartTime, long lEndTime) {
        // find the file needed
        File[] fle;
        MasterFileRecord[] lines;
        Vector<MasterFileRecord[]> v = new Vector();
        int iline = 0;
        RandomAccessFile raf = null;

        fle = getLogFileRange("master", lStartTime, lEndTime);
        for (int i = 0; i < fle.length; i++) {
            try {
                if (fle[i].exists()) {
                    raf = new RandomAccessFile(fle[i], "r");

                    byte[] barray;

                    // read all
                    long lStartFilePos = (i == 0) ? findLine(raf, lStartTime, true, LINE_LENGTH) : HEADER_LENGTH;
                    long lEndFilePos;
                    if (i == fle.length - 1) {
                        lEndFilePos = findLine(raf, lEndTime, false, LINE_LENGTH);
                    } else {
                        lEndFilePos = raf.length();
                    }
                    // byte array needs to be an int, any way, always less than a day apart
                    barray = new byte[(int) (lEndFilePos - lStartFilePos)];
                    raf.seek(lStartFilePos);
                    if (readFile(raf, barray) == false) {
                        barray = null;
                    }
                    raf.close();

                    // construct lines
                    lines = barray == null ? null : toLogLines(barray);
                    if (lines != null) {
                        v.addElement(lines);
                        iline += lines.length;
                    }
                }
            } catch (Exception e) {
                Boot.appLog("Error reading database master file: file=" + fle[i] + ", error=" + e, 3913, 10L);
                // One failing file makes the whole call return null and discards the files already
                // read.
                return null;
            } finally {
                try {
                    raf.close();
                } catch (Exception e) {
                }
            }
        }

        // Return array.
        lines = new MasterFileRecord[iline];
        Enumeration enum2 = v.elements();
        int i = 0;
        while (enum2.hasMoreElements()) {
            MasterFileRecord[] tmp = (MasterFileRecord[]) enum2.nextElement();
            System.arraycopy(tmp, 0, lines, i, tmp.length);
            i += tmp.length;
        }

        return lines;
    }

    /**
     * Read random access file into byte array.
     *
     * @param raf random access file to read
     * @param barray array to read into.
     */
    private static boolean readFile(RandomAccessFile raf, byte[] barray) throws IOException {
        int iread;
        // Loops because a single read may return fewer bytes. Returns false if the file ends
        // before the array is full.
        for (int i = iread = 0; i < barray.length; i += iread) {
            iread = raf.read(barray, i, barray.length - i);
            if (iread == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Find position of record at or closest to given time, in a fixed-length-records file.
     */
    private static long findLine(RandomAccessFile raf, long lTime, boolean afterTime, int iRecLen) throws IOException {
        // Binary search on the record time field.
        long lStartPos = 0, lEndPos;
        lStartPos = HEADER_LENGTH;
        // find last
        lEndPos = raf.length();
        // find line that time fits in
        while (lEndPos - lStartPos > (5 * iRecLen)) {
            // find centre
            long lCenterPos = (lStartPos + ((lEndPos - lStartPos) / 2));
            // move to near beginning of the line
            lCenterPos -= ((lEndPos - lStartPos) / 2) % iRecLen;
            // do compare
            raf.seek(lCenterPos);
            long lThisTime = raf.readLong();
            if (lThisTime == lTime) {
                lStartPos = lCenterPos;
                lEndPos = lCenterPos;
            } else if (lThisTime > lTime) {
                lEndPos = lCenterPos;
            } else {
                lStartPos = lCenterPos;
            }
        }
        // search through lines to find one we need
        long lThisTime;
        for (long ii = lStartPos; ii <= lEndPos; ii += iRecLen) {
            raf.seek(ii);
            // Reaching the end of the file counts as time Long.MAX_VALUE, so a time past the last
            // record maps to the file length.
            lThisTime = (ii == raf.length()) ? Long.MAX_VALUE : raf.readLong();
            if (lThisTime == lTime) {
                // For an exact match, afterTime true returns that record's start and false returns
                // the position just after it. Readers use this to include records equal to the end
                // time.
                return afterTime ? ii : ii + iRecLen;
            }
            if (lThisTime > lTime) {
                return ii;
            }
        }
        // Only reached when the scan range is empty, for example a file shorter than its header.
        return 0;
    }

    /**
     * Convert byte array into array of lines.
     *
     * @param barray byte array to convert
     * @return lines
     */
    private MasterFileRecord[] toLogLines(byte[] barray) {
        // Trailing bytes short of a full record are ignored.
        MasterFileRecord[] lines = new MasterFileRecord[barray.length / LINE_LENGTH];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = MasterFileRecord.fromBytes(barray, i * LINE_LENGTH, CURRENT_VER);
        }
        return lines;
    }

    /**
     * Search lines in given array matching given fields and return them.
     * <p/>
     * If template has no fields to compare, returns original line array.
     *
     * @param mlRecs master file record array to search
     * @param matchRecordId match record ID
     * @param matchServerId match server ID
     * @param matchIp match IP
     * @param matchIsp match ISP
     * @param matchSid match session ID
     * @param matchTestSpecId match test specification ID
     * @param matchTestTo match testTo
     * @param matchPlugin match plugin ID
     * @param matchCc match cc
     * @param template fields to compare
     * @return resulting array, or null if none
     */
    public MasterFileRecord[] searchLines(MasterFileRecord[] mlRecs, boolean matchRecordId, boolean matchServerId, boolean matchIp, boolean matchIsp, boolean matchSid, boolean matchTestSpecId, boolean matchTestTo, boolean matchPlugin, boolean matchCc, MasterFileRecord template) {
        if (matchRecordId == false && matchServerId == false && matchIp == false && matchIsp == false && matchSid == false && matchTestSpecId == false && matchTestTo == false && matchPlugin == false && matchCc == false) {
            // With no flags set the same array instance is returned, not a copy.
            return mlRecs;
        }

        if (mlRecs == null || template == null) {
            return mlRecs;
        }

        boolean bKeep;

        Vector v = new Vector();

        for (int ii = 0; ii < mlRecs.length; ii++) {
            bKeep = !matchRecordId || mlRecs[ii].lRecordId == template.lRecordId;
            bKeep = bKeep && (!matchServerId || mlRecs[ii].nServerId == template.nServerId);
            bKeep = bKeep && (!matchIp || (mlRecs[ii].lLowIP == template.lLowIP && mlRecs[ii].lHighIP == template.lHighIP));
            bKeep = bKeep && (!matchIsp || mlRecs[ii].nIsp == template.nIsp);
            bKeep = bKeep && (!matchSid || mlRecs[ii].nSid == template.nSid);
            bKeep = bKeep && (!matchTestSpecId || mlRecs[ii].nTestSpecId == template.nTestSpecId);
            bKeep = bKeep && (!matchTestTo || mlRecs[ii].nTestTo == template.nTestTo);
            bKeep = bKeep && (!matchCc || (mlRecs[ii].cc[0] == template.cc[0] && mlRecs[ii].cc[1] == template.cc[1]));
            bKeep = bKeep && (!matchPlugin || mlRecs[ii].nPluginId == template.nPluginId);

            if (bKeep) {
                v.add(mlRecs[ii]);
            }
        }

        return (MasterFileRecord[]) Util.renderVector(v, MasterFileRecord.class);
    }

    /**
     * Search lines in given array matching both a suite and a plugin and return them. <p/>
     * If suites and plugins are both null, returns original line array.
     *
     * @param mlRecs master file record array to search
     * @param suites test specification IDs to match
     * @param plugins plugin IDs to match
     * @return resulting array, or null if none
     */
    public MasterFileRecord[] searchLines(MasterFileRecord[] mlRecs, int[] suites, int[] plugins) {
        // Passes false, so a record must match both a suite and a plugin.
        return searchLines(mlRecs, suites, plugins, false);
    }
    
    /** If bOr is true, returns records that match either a suite or a plugin. Otherwise returns records that match both.
     * 
     * @param mlRecs
     * @param suites
     * @param plugins
     * @param bOr
     * @return 
     */
    
    public MasterFileRecord[] searchLines(MasterFileRecord[] mlRecs, int[] suites, int[] plugins, boolean bOr) {
        
        if (mlRecs == null) {
            return mlRecs;
        }
        
        if (suites == null && plugins == null) {
            return mlRecs;
        }
        
        boolean bSuite;
        boolean bPlugin;
        boolean bKeep;

        Vector v = new Vector();

        for (int ii = 0; ii < mlRecs.length; ii++) {
        
            bSuite = suites != null && isOneOf(suites, mlRecs[ii].nTestSpecId);
            bPlugin = plugins != null && isOneOf(plugins, mlRecs[ii].nPluginId);
            
            // A null list never matches. With bOr false both lists are needed, so suites null and
            // plugins {3} keep nothing.
            bKeep = bOr ? (bSuite || bPlugin) : (bSuite && bPlugin);

            if (bKeep) {
                v.add(mlRecs[ii]);
            }
        }

        return (MasterFileRecord[]) Util.renderVector(v, MasterFileRecord.class);
    }
    
    private boolean isOneOf(int[] array, int value) {
        for (int ii = 0; array != null && ii < array.length; ii++) {
            if (array[ii] == value) {
                return true;
            }
        }
        return false;
    }    

    /**
     * Get one record matching specific parameters.
     *
     * @param lTime time of a given second within the record
     * @param lRecordId record ID
     * @param iServerId server ID
     * @return record, or null if not found
     */
    public MasterFileRecord getRecord(long lTime, long lRecordId, int iServerId) {
        // Get matching records
        MasterFileRecord[] lines;
        // Covers records timed lTime through lTime + 1.
        lines = this.readLines(lTime, lTime + 1L);

        // if array ok
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].lRecordId == lRecordId && lines[i].nServerId == iServerId) {
                return lines[i];
            }
        }

        return null;
    }

    private File getLogFile(String szprefix, long lTime) {
        UTCDate t = new UTCDate(lTime);
        // The name is based on the UTC day as master-YYYYMMDD.log.txt with zero-filled month and
        // day, so sorted names are in date order.
        return new File(m_dir, szprefix + "-" + (1900 + t.getYear()) + Util.zfill(t.getMonth() + 1, 2) + Util.zfill(t.getDate(), 2) + ".log.txt");
    }

    private File[] getLogFileRange(String prefix, long startT, long stopT) {
        Vector<File> v = new Vector();
        File lastFileAdded = null;

        // before start
        File fle = getLogFile(prefix, startT - 12 * 3600 * 1000);
        if (fle.exists()) {
            try {
                long lT = readLastTime(fle);
                if ((lT > 0L) && (lT >= startT)) {
                    v.addElement(fle);
                    lastFileAdded = fle;
                }
            } catch (Exception e) {
                Boot.appLog("MasterFile.getLogFileRange file " + fle + " exception:" + e.getMessage(), 3914, 10L);
            }
        }

        // times
        for (long lT = startT; lT <= stopT; lT += 24 * 60 * 60 * 1000) {
            fle = getLogFile(prefix, lT);
            // Consecutive steps can land in the same day file, so a name equal to the last one
            // added is skipped.
            if (lastFileAdded == null || !fle.toString().equals(lastFileAdded.toString())) {
                v.addElement(fle);
                lastFileAdded = fle;
            }
        }

        // after end
        fle = getLogFile(prefix, stopT);
        // The day-sized steps can jump past the stop time's day. For example, a start at 23:00 and
        // a stop at 01:00 the next day only visit the start's day, so the stop's day is added
        // here.
        if (lastFileAdded == null || !fle.toString().equals(lastFileAdded.toString())) {
            v.addElement(fle);
            lastFileAdded = fle;
        }

        // The file for the day 12 hours after the stop is included only if its first record falls
        // at or before the stop time.
        fle = getLogFile(prefix, stopT + 12 * 3600 * 1000);
        if (fle.exists() && (lastFileAdded == null || !fle.toString().equals(lastFileAdded.toString()))) {
            try {
                long lT = readFirstTime(fle);
                if ((lT > 0L) && (lT <= stopT)) {
                    v.addElement(fle);
                }
            } catch (Exception e) {
                Boot.appLog("MasterFile.getLogFileRange file " + fle + " exception:" + e.getMessage(), 3915, 10L);
            }
        }

        // Files that do not exist can be in the list; readLines skips them.
        return (File[]) Util.renderVector(v, File.class);
    }

    private long readFirstTime(File fle) throws IOException {
        long lT = 0;

        long lSize = fle.length();
        if (lSize > HEADER_LENGTH) {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(fle, "r");
                lT = raf.readLong();
            } finally {
                try {
                    raf.close();
                } catch (Exception e) {
                }
            }
        }
        return lT;
    }

    private long readLastTime(File fle) throws IOException {
        long lT = 0;

        long lSize = fle.length();
        if (lSize > HEADER_LENGTH) {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(fle, "r");
                long lPosition = Math.max(0, (lSize - LINE_LENGTH - HEADER_LENGTH));
                // Aligns to the start of the last whole record. Example: size 230 gives position
                // 148, 148 % 74 = 0, and the seek goes to 156, the third and last record.
                raf.seek(lPosition - lPosition % LINE_LENGTH + HEADER_LENGTH);
                lT = raf.readLong();
            } finally {
                try {
                    raf.close();
                } catch (Exception e) {
                }
            }
        }
        return lT;
    }

    /**
     * Delete all master log files dated before the day of the given time.
     *
     * @param lTime time to delete to.
     */
    public void deleteTo(long lTime) {
        UTCDate t = new UTCDate(lTime);
        // A date like the file names, as an integer of year, month and day, so numeric order is
        // date order.
        int idate = (1900 + t.getYear()) * 10000 + (t.getMonth() + 1) * 100 + t.getDate();
        // extract dates from filenames
        String[] szList = m_dir.list();
        for (int ii = 0; szList != null && ii < szList.length; ii++) {
            if (szList[ii].startsWith("master") && szList[ii].endsWith(".log.txt")) {
                int iday = -1;
                try {
                    iday = Integer.parseInt(szList[ii].substring("master-".length(), szList[ii].length() - ".log.txt".length()));
                } catch (Exception e) {
                }
                // Files dated before lTime's UTC day are deleted, and that day's own file is kept.
                // A name whose date part does not parse gets -1 and is also deleted.
                if (iday < idate) {
                    (new File(m_dir, szList[ii])).delete();
                }
            }
        }
    }
}
