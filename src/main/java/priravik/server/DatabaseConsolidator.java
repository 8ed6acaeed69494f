package priravik.server;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Consolidates the results of the database (while INI ConsolidatorRunning is on): every minute
 * the thread "MSS-DatabaseConsolidator" adds each finished interval of every length in
 * CONSOLIDATION_INTERVALS to the ConsolidatorFiles. A result goes to the file of its test spec,
 * to that of spec 0 (all tests) if its spec is not 0, and to that of -mask (its plugin) if its
 * spec is not negative, as PluginTest does. Results that arrive for an interval already written
 * come through addCachedRecord.
 */
public class DatabaseConsolidator implements Runnable {

    /** Interval lengths in minutes: hours and days. */
    public static final int[] CONSOLIDATION_INTERVALS = { 60, 1440 };

    private static final long DAY = 86400000L;

    private Database m_db;
    private Vector m_cache = new Vector(); // Object[] { Integer specId, PluginTest }
    private Thread m_thread;
    private boolean m_bRun;

    public DatabaseConsolidator(Database db) {
        m_db = db;
    }

    public void start() {
        m_bRun = true;
        m_thread = new Thread(this, "MSS-DatabaseConsolidator");
        m_thread.setPriority(Thread.MIN_PRIORITY);
        m_thread.start();
    }

    public void stop() {
        m_bRun = false;
        try {
            m_thread.interrupt();
        } catch (Exception e) {
        }
    }

    /**
     * Queues a result saved after its interval was consolidated.
     */
    public void addCachedRecord(int nSpecId, PluginTest test) {
        m_cache.addElement(new Object[] { Integer.valueOf(nSpecId), test });
    }

    /**
     * The files in db/consolidated.
     */
    public ConsolidatorFile[] getAllConsolidatorFiles() {
        Vector v = new Vector();
        String[] list = ConsolidatorFile.getDir().list();
        for (int i = 0; list != null && i < list.length; i++) {
            int n = list[i].lastIndexOf('_');
            if (n > 0 && list[i].endsWith(".txt")) {
                try {
                    v.addElement(m_db.getConsolidatorFileFor(Integer.parseInt(list[i].substring(0, n)),
                            Integer.parseInt(list[i].substring(n + 1, list[i].length() - ".txt".length()))));
                } catch (NumberFormatException e) {
                }
            }
        }
        return (ConsolidatorFile[]) Util.renderVector(v, ConsolidatorFile.class);
    }

    public void run() {
        while (m_bRun) {
            try {
                consolidateCache();
                for (int i = 0; m_bRun && i < CONSOLIDATION_INTERVALS.length; i++)
                    consolidate(CONSOLIDATION_INTERVALS[i]);
            } catch (Exception e) {
                Boot.appLog("DatabaseConsolidator exception:" + e, 4003, 10L);
            }
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
            }
        }
        m_thread = null;
    }

    private void consolidateCache() {
        while (m_cache.size() > 0) {
            Object[] o = (Object[]) m_cache.remove(0);
            int nSpecId = ((Integer) o[0]).intValue();
            PluginTest test = (PluginTest) o[1];
            for (int i = 0; i < CONSOLIDATION_INTERVALS.length; i++) {
                ConsolidatorFile file = m_db.getConsolidatorFileFor(nSpecId, CONSOLIDATION_INTERVALS[i]);
                // a later result is still to come through consolidate()
                if (test.getTime() < file.getLastDate()) {
                    long lInterval = CONSOLIDATION_INTERVALS[i] * 60000L;
                    Bucket b = new Bucket(test.getTime() / lInterval * lInterval);
                    b.add(test);
                    file.addLines(b.toString());
                }
            }
        }
    }

    /**
     * Adds the finished intervals of nMins minutes from where the files stopped (from the first
     * master record if there are none yet), a day of master records at a time.
     */
    private void consolidate(int nMins) {
        long lInterval = nMins * 60000L;
        long lEnd = System.currentTimeMillis() / lInterval * lInterval;
        long lFrom = 0;
        ConsolidatorFile[] files = getAllConsolidatorFiles();
        for (int i = 0; i < files.length; i++)
            if (files[i].getIntervalMins() == nMins)
                lFrom = Math.max(lFrom, files[i].getLastDate());
        if (lFrom == 0) {
            lFrom = m_db.getMasterFile().getFirstRecordTime() / lInterval * lInterval;
            if (lFrom <= 0)
                return;
        }
        for (long lStart = lFrom; m_bRun && lStart < lEnd; lStart += DAY) {
            long lStop = Math.min(lStart + DAY, lEnd);
            MasterFileRecord[] recs = m_db.getMasterFile().readLines(lStart, lStop - 1);
            if (recs == null)
                return;
            Hashtable htSpecs = new Hashtable(); // Integer specId -> Hashtable (Long start -> Bucket)
            for (int j = 0; j < recs.length; j++) {
                if (recs[j].lTime < lStart || recs[j].lTime >= lStop)
                    continue;
                PluginTest test = PluginTest.fromMasterFileRecord(recs[j], m_db);
                long lBucket = recs[j].lTime / lInterval * lInterval;
                int nSpecId = recs[j].nTestSpecId;
                getBucket(htSpecs, nSpecId, lBucket).add(test);
                if (nSpecId != 0)
                    getBucket(htSpecs, 0, lBucket).add(test);
                if (nSpecId >= 0)
                    getBucket(htSpecs, -recs[j].nPluginId, lBucket).add(test);
            }
            for (Enumeration e = htSpecs.keys(); e.hasMoreElements(); ) {
                Integer nSpecId = (Integer) e.nextElement();
                Hashtable htBuckets = (Hashtable) htSpecs.get(nSpecId);
                Vector vStarts = new Vector(htBuckets.keySet());
                Collections.sort(vStarts);
                StringBuffer sb = new StringBuffer();
                for (int j = 0; j < vStarts.size(); j++)
                    sb.append(htBuckets.get(vStarts.elementAt(j)));
                m_db.getConsolidatorFileFor(nSpecId.intValue(), nMins).addLines(sb.toString());
            }
            files = getAllConsolidatorFiles();
            for (int i = 0; i < files.length; i++)
                if (files[i].getIntervalMins() == nMins)
                    files[i].setLastDate(lStop);
        }
    }

    private static Bucket getBucket(Hashtable htSpecs, int nSpecId, long lStart) {
        Hashtable htBuckets = (Hashtable) htSpecs.get(Integer.valueOf(nSpecId));
        if (htBuckets == null) {
            htBuckets = new Hashtable();
            htSpecs.put(Integer.valueOf(nSpecId), htBuckets);
        }
        Bucket b = (Bucket) htBuckets.get(Long.valueOf(lStart));
        if (b == null) {
            b = new Bucket(lStart);
            htBuckets.put(Long.valueOf(lStart), b);
        }
        return b;
    }

    /**
     * The tests of one interval: their number and, for each numeric field, n, sum, min and max.
     */
    private static class Bucket {
        long lStart;
        int nTests = 0;
        Hashtable htFields = new Hashtable(); // "plugin.field" -> double[] { n, sum, min, max }

        Bucket(long lStart) {
            this.lStart = lStart;
        }

        void add(PluginTest test) {
            nTests++;
            IPlugin plugin = test == null ? null : test.getPlugin();
            DatabaseField[] fields = plugin == null ? null : plugin.getAllDatabaseFields();
            for (int i = 0; fields != null && i < fields.length; i++) {
                String sName = plugin.getName() + "." + fields[i].iname;
                Object o = fields[i].parse(test.getField(sName));
                if (!(o instanceof Number) || fields[i].isNullValue(o))
                    continue;
                double d = ((Number) o).doubleValue();
                double[] a = (double[]) htFields.get(sName);
                if (a == null)
                    htFields.put(sName, new double[] { 1, d, d, d });
                else {
                    a[0]++;
                    a[1] += d;
                    a[2] = Math.min(a[2], d);
                    a[3] = Math.max(a[3], d);
                }
            }
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append(lStart).append('\t').append(nTests);
            for (Enumeration e = htFields.keys(); e.hasMoreElements(); ) {
                String sName = (String) e.nextElement();
                double[] a = (double[]) htFields.get(sName);
                sb.append('\t').append(sName).append('=').append((long) a[0]).append(',').append(a[1])
                  .append(',').append(a[2]).append(',').append(a[3]);
            }
            return sb.append('\n').toString();
        }
    }
}
