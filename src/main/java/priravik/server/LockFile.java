/*
 * Holds an exclusive OS lock on mcs.lock in the storage folder; getLock gives false when another
 * process holds it, and the file and lock stay open until releaseLock.
 */
package priravik.server;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * One server per storage folder: a lock held on storageDir/mcs.lock for the life of the process.
 */
public class LockFile {

	private static RandomAccessFile g_raf;
	private static FileLock         g_lock;

	public static synchronized boolean getLock() {
		try {
			g_raf = new RandomAccessFile(new File(Boot.storageDir(), "mcs.lock"), "rw");
			g_lock = g_raf.getChannel().tryLock();
		} catch (Exception e) {
			Boot.appLog("LockFile.getLock exception:" + e.getMessage());
			g_lock = null;
		}
		// A null from tryLock means the lock is taken; the file is closed again so nothing stays
		// open.
		if (g_lock == null) {
			releaseLock();
		}
		return g_lock != null;
	}

	public static synchronized void releaseLock() {
		try {
			if (g_lock != null) {
				g_lock.release();
			}
			if (g_raf != null) {
				g_raf.close();
			}
		} catch (Exception e) {
		}
		g_lock = null;
		g_raf = null;
	}
}
