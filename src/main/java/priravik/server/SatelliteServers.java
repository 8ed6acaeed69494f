/*
 * Keeps an in-memory table of SatelliteServer entries keyed by id, loaded from satellites.db when
 * constructed and again whenever updateConfig is called. Adding, deleting, loading and saving all
 * synchronize on one static lock shared by every instance, so a reload or save never interleaves
 * with an add or delete, while the two read methods take no lock. doSave posts the serialized
 * table to the shared configuration and writes the local file only when postUpdate returns null.
 */
package priravik.server;

import com.pelvetro.io.IO;

import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Saves and loads a list of SatelliteServers and handles access to them.
 */
public class SatelliteServers extends ISharedConfig {

    private static final File SATELLITESERVERSFILE =
            new File(Boot.storageDir(), "satellites.db");
    public static final File SS_WINDOWS_BINARY =
            new File(Boot.dataDir(), "satellite-win.bin");
    public static final File SS_WINDOWSNEW_BINARY =
            new File(Boot.dataDir(), "satellitenew-win.bin");

    //linux support.start
    public static final File SS_LINUXNEW_BINARY =
            new File(Boot.dataDir(), "satellitenew-linux.bin");
    //linux support.end
    
    public static final File SS_LINUX_BINARY =
            new File(Boot.dataDir(), "satellite-linux.bin");

    private Hashtable m_servers = new Hashtable();
    
    private static Object m_filelock = new Object();

    public SatelliteServers() {
        load();
    }
    
    @Override
    protected String getFileName() {
        return SATELLITESERVERSFILE.toString();
    }
    
    
    public void init() {
        Boot.getSharedConfig().addHook(
                SATELLITESERVERSFILE,
                this,
                FileChangeSpec.TYPE_ASCII);
    }


    @Override
    public boolean updateConfig() {
        load();
        return true;
    }
    

    /**
     * An entry with the same id is replaced; the change stays in memory until doSave.
     */
    public void addSatelliteServer(SatelliteServer ss) {
        synchronized(m_filelock) {
            Boot.appLog(Thread.currentThread().getName() + " SatelliteServers add " + ss.getFriendlyName() + " current size=" + m_servers.size());
            m_servers.put(ss.getId(), 
                           ss);
        }
    }
    public boolean deleteSatelliteServer(String id) {
        boolean bResult;
        synchronized(m_filelock) {
            Boot.appLog(Thread.currentThread().getName() + " SatelliteServers delete " + id + " current size=" + m_servers.size());
            bResult = (m_servers.remove(id) != null);
        }
        return bResult;
    }
    /**
     * Reads take no lock and use whichever table m_servers refers to at that moment; Hashtable's
     * own per-method locking covers each single get or elements call.
     */
    public SatelliteServer getSatelliteServer(String id) {
            return (SatelliteServer) m_servers.get(id);
    }
    public SatelliteServer[] getSatelliteServers() {
            // The length is fixed before enumerating, and the loop guard stops at whichever runs
            // out first if the table changes meanwhile.
            SatelliteServer[] servers = new SatelliteServer[m_servers.size()];
            Enumeration enu = m_servers.elements();
            for (int i = 0;
                    i < servers.length &&
                    enu.hasMoreElements();
                    i++) {
                servers[i] = (SatelliteServer) enu.nextElement();
            }
            return servers;
    }
    
    /**
     * Empty lines are skipped silently, unparsable lines are logged with their index, and the
     * summary compares accepted records to all lines: valid, empty and invalid lines give 1 from
     * 3. If readFileLines yields null the count is zero and the table becomes empty; no defaults
     * are created.
     */
    private void load() {
        synchronized(m_filelock) {
            Hashtable temphash = new Hashtable();
            String contents[] = IO.readFileLines(SATELLITESERVERSFILE.toString());
            int iFileCount = (contents == null ? 0 : contents.length);
            int iAccept = 0;
            for (int i = 0; i < iFileCount; ++i) {
                //
                // Skip empty lines.
                //
                if (contents[i].length() > 0) {
                    SatelliteServer ss = SatelliteServer.fromString(contents[i]);
                    if (ss != null) {
                        ++iAccept;
                        temphash.put(
                                ss.getId(), 
                                ss);
                    } else {
                        Boot.appLog("SatelliteServers invalid lines["+i+"] contains " + contents[i]);
                    }
                }
            }
            Boot.appLog("SatelliteServers load " + iAccept + " from " + iFileCount + " record(s)" );
            m_servers = temphash;
        }
    }

    /**
     * Lines end in CRLF; the second buffer gathers each server's toStringAsLengths only for the
     * log line, which shows ret=null when the local file was written and ret=valid when postUpdate
     * returned a message.
     */
    @Override
    public String doSave() {
        synchronized(m_filelock) {
            StringBuffer buf = new StringBuffer();
            StringBuffer aabuf = new StringBuffer();
            Enumeration enu = m_servers.elements();
            int iCount = 0;
            while (enu.hasMoreElements()) {
                SatelliteServer ss = (SatelliteServer) enu.nextElement();
                ++iCount;
                buf.append(ss.toString())
                    .append("\r\n");
                aabuf.append(ss.toStringAsLengths()).append(" ");
            }
            FileWriter fout = null;
            try {
                String data = buf.toString();
                String retvalSs = Boot.getSharedConfig().postUpdate(
                        SATELLITESERVERSFILE,
                        data,
                        FileChangeSpec.TYPE_ASCII);
                if (retvalSs == null) {
                    fout = new FileWriter(SATELLITESERVERSFILE);
                    fout.write(data);
                    fout.close();
                }
                Boot.appLog( Thread.currentThread().getName() + " SatelliteServers saved " + iCount + " records ret=" +
                             (retvalSs == null ? "null" : "valid") + " allrecords " + aabuf.toString() );
                return retvalSs;
            } catch (Exception ex) {
                Boot.appLog("SatelliteServers.doSave exception:" + ex.getMessage());
                return "error:"+ex;
            }
            finally {
                try {
                    // After a successful write the writer is already closed and a second close has
                    // no effect; when it was never created, closing null throws and is swallowed.
                    fout.close();
                }
                catch (Exception e) {}
            }
        }
    }
}
