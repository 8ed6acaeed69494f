package priravik.server;

import com.pelvetro.util.U;

/**
 * Names of the web, hack, memory and cloud log files in Boot.logsDir(): one file per UTC day,
 * e.g. www2024-05-01.txt, worked out at each call. The prefixes are those ConsoleLogger cleans
 * up by.
 */
public class LogsFileManager {

	/**
	 * Nothing runs in the background: ConsoleLogger removes old files.
	 */
	public void start() {
	}

	private static String name(String sPrefix) {
		UTCDate u = new UTCDate();

		return sPrefix + (u.getYear() + 1900) + "-" + U.zfill(u.getMonth() + 1, 2) + "-" + U.zfill(u.getDate(), 2) + ".txt";
	}

	public String getWwwName() {
		return name(ConsoleLogger.WWW_PREFIX);
	}

	public String getHackName() {
		return name(ConsoleLogger.HACK_PREFIX);
	}

	public String getMemName() {
		return name(ConsoleLogger.MEM_PREFIX);
	}

	public String getCloudWwwName() {
		return name(ConsoleLogger.CWWW_PREFIX);
	}

	public String getCloudHackName() {
		return name(ConsoleLogger.CHACK_PREFIX);
	}
}
