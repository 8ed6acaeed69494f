package priravik.server;

/**
 * Boot stops the network whois lookups at shutdown. Nothing in the program starts one, so there
 * is nothing to stop.
 */
public class NetWhois {

	public static void stop() {
	}
}
