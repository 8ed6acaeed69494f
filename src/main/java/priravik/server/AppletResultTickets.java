/*
 * Declares no members; Boot.start creates one shared instance on non-satellite servers.
 */
package priravik.server;

public class AppletResultTickets {
}
