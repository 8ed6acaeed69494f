package priravik.server;

import com.pelvetro.io.IO;

import java.io.File;

/**
 * The journal of changed database records, in version/versions.txt: one
 * "<time>\t<recordId>\t<serverId>" line per saved record, in the order they were saved.
 */
public class VersionFile {

    private File m_file = new File(Boot.versionDir(), "versions.txt");

    public synchronized void addVersionChange(long lRecordId, int nServerId, long lTime) {
        IO.append(m_file.toString(), lTime + "\t" + lRecordId + "\t" + nServerId);
    }

    /** Deletes the journal. */
    public synchronized void clearAll() {
        IO.delete(m_file.toString());
    }
}
