package priravik.install;

import com.pelvetro.io.IO;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import priravik.server.Boot;

/**
 * The installed server as seen from outside: its service name and the address
 * ("ip:port") the running web server writes to SERVICEADDR_FILE.
 */
public class Install {

	public static final File SERVICEADDR_FILE = new File(Boot.storageDir(), "serviceaddr.txt");

	public static String getIName() {
		return "mcs";
	}

	/**
	 * Waits up to nMillis for the running server's address to answer, then opens its admin page
	 * in the browser. False when it does not answer in time.
	 */
	public static boolean showService(int nMillis) {
		long        lEnd = System.currentTimeMillis() + nMillis;
		String[]    s;
		String      sHost;
		int         nPort;
		int         i;

		do {
			s = IO.readFileLines(SERVICEADDR_FILE.toString());
			try (Socket so = new Socket()) {
				i = s[0].trim().lastIndexOf(':');
				sHost = s[0].trim().substring(0, i);
				nPort = Integer.parseInt(s[0].trim().substring(i + 1));
				// a server bound to all addresses answers on loopback
				if (InetAddress.getByName(sHost).isAnyLocalAddress()) {
					sHost = "127.0.0.1";
				}
				so.connect(new InetSocketAddress(sHost, nPort), 2000);
				Boot.goWebPage("http://" + (sHost.indexOf(':') >= 0 ? "[" + sHost + "]" : sHost) + ":" + nPort + "/myspeed/admin");
				return true;
			} catch (Exception e) {
			}
			try { Thread.sleep(1000); } catch (Exception e) {}
		} while (System.currentTimeMillis() < lEnd);

		return false;
	}
}
