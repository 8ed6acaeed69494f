package priravik.server;

import com.pelvetro.io.IO;

/** Server shutdown manager.
 *  Stop the server if a shutdown file is noticed in the run folder.
 */
public class ShutdownManager implements Runnable {
	private Thread    m_thread;

	public static String filename() {
		return "mcs.shutdown";
	}

	public void init() {
		try {
			m_thread = new Thread(this,"ShutdownManager");
			m_thread.start();

		} catch (Exception e) {
			Boot.appLog(Boot.appName()+" ShutdownManager init() exception:"+e.getMessage(),1901,10);
		}
	}

	public void run() {
		while (true) {
			com.pelvetro.util.U.sleep(10000);
			if (IO.exists(filename())) {
				Boot.appLog(Boot.appName()+" ShutdownManager file present",1902,10);
				IO.delete(filename());

				try { Boot.shutdown(); } catch (Exception e) {}
				break;
			}
		}
	}
}
