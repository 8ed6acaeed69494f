package priravik.server;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The consolidated results of one test spec (0 = all tests, -mask = one plugin) for one interval,
 * in db/consolidated/<specId>_<minutes>.txt.
 *
 * The first line, HEADER_LENGTH bytes, is "last=<ms>" padded with spaces: the time up to which
 * results are consolidated (see getLastDate). Each further line is
 * "<bucket start ms>\t<tests>\t<plugin.field>=<n>,<sum>,<min>,<max>\t..." for the tests of one
 * interval that starts at the bucket start (UTC aligned); a result that arrives after its bucket
 * was written adds another line with the same bucket start, so a reader adds up the lines of a
 * bucket.
 */
public class ConsolidatorFile {

    private static final int HEADER_LENGTH = 32;

    private int m_nTestSpecId;
    private int m_nIntervalMins;
    private File m_file;
    private long m_lLastDate = 0;

    public ConsolidatorFile(Database db, int nTestSpecId, int nIntervalMins) {
        m_nTestSpecId = nTestSpecId;
        m_nIntervalMins = nIntervalMins;
        m_file = new File(getDir(), nTestSpecId + "_" + nIntervalMins + ".txt");
        RandomAccessFile raf = null;
        try {
            if (m_file.exists()) {
                raf = new RandomAccessFile(m_file, "r");
                m_lLastDate = Long.parseLong(raf.readLine().substring("last=".length()).trim());
            }
        } catch (Exception e) {
            Boot.appLog("ConsolidatorFile cannot read " + m_file + ": " + e, 4001, 10L);
        } finally {
            try {
                raf.close();
            } catch (Exception e) {
            }
        }
    }

    public static File getDir() {
        return new File(Boot.dbDir(), "consolidated");
    }

    public int getTestSpecId() {
        return m_nTestSpecId;
    }

    public int getIntervalMins() {
        return m_nIntervalMins;
    }

    /**
     * Results older than this (ms) are consolidated; 0 if none are yet.
     */
    public long getLastDate() {
        return m_lLastDate;
    }

    public synchronized void setLastDate(long lTime) {
        RandomAccessFile raf = null;
        try {
            getDir().mkdirs();
            raf = new RandomAccessFile(m_file, "rw");
            raf.write(header(lTime));
            m_lLastDate = lTime;
        } catch (Exception e) {
            Boot.appLog("ConsolidatorFile cannot write " + m_file + ": " + e, 4002, 10L);
        } finally {
            try {
                raf.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Appends bucket lines (each ending in '\n').
     */
    public synchronized void addLines(String sLines) {
        RandomAccessFile raf = null;
        try {
            getDir().mkdirs();
            raf = new RandomAccessFile(m_file, "rw");
            if (raf.length() < HEADER_LENGTH)
                raf.write(header(m_lLastDate));
            raf.seek(raf.length());
            raf.write(sLines.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Boot.appLog("ConsolidatorFile cannot write " + m_file + ": " + e, 4002, 10L);
        } finally {
            try {
                raf.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Deletes the buckets that start before lTime.
     */
    public synchronized void deleteTo(long lTime) {
        if (!m_file.exists())
            return;
        byte[] ab = Util.readFile(m_file.toString());
        if (ab == null || ab.length < HEADER_LENGTH)
            return;
        StringBuffer sb = new StringBuffer();
        String[] lines = new String(ab, HEADER_LENGTH, ab.length - HEADER_LENGTH, StandardCharsets.UTF_8).split("\n");
        for (int i = 0; i < lines.length; i++) {
            int n = lines[i].indexOf('\t');
            try {
                if (Long.parseLong(lines[i].substring(0, n)) >= lTime)
                    sb.append(lines[i]).append('\n');
            } catch (Exception e) {
            }
        }
        byte[] abBody = sb.toString().getBytes(StandardCharsets.UTF_8);
        byte[] abNew = new byte[HEADER_LENGTH + abBody.length];
        System.arraycopy(ab, 0, abNew, 0, HEADER_LENGTH);
        System.arraycopy(abBody, 0, abNew, HEADER_LENGTH, abBody.length);
        if (!Util.writeFile(m_file.toString(), abNew))
            Boot.appLog("ConsolidatorFile cannot write " + m_file, 4002, 10L);
    }

    private static byte[] header(long lTime) {
        StringBuffer sb = new StringBuffer("last=" + lTime);
        while (sb.length() < HEADER_LENGTH - 1)
            sb.append(' ');
        return sb.append('\n').toString().getBytes(StandardCharsets.US_ASCII);
    }
}
