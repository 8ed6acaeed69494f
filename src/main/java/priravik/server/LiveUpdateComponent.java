package priravik.server;

import com.pelvetro.lm.LiveUpdate;

import java.io.File;

/**
 * Looks for a live-update notice when the server is active, at most once a day. The notice is
 * the file data/liveupdate.txt ("build=", "guitext="); nothing is fetched from other machines.
 */
public class LiveUpdateComponent {

	private static final long CHECK_INTERVAL = 24L * 60 * 60 * 1000;

	private long m_lLastCheck;

	public synchronized void networkActivity() {
		byte[]      b;

		if (m_lLastCheck != 0 && System.currentTimeMillis() - m_lLastCheck < CHECK_INTERVAL) {
			return;
		}
		m_lLastCheck = System.currentTimeMillis();

		b = Util.readFile(new File(Boot.dataDir(), "liveupdate.txt").toString());
		Boot.setLiveUpdate(b == null ? null : new LiveUpdate(new String(b)));
	}
}
