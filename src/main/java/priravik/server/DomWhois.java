package priravik.server;

/**
 * Boot reloads this lookup table at start. Nothing in the program looks anything up in it, so
 * there is no table to load.
 */
public class DomWhois {

	public static void reboot() {
	}
}
