/*
 * An empty public class: it declares no fields, constructors or methods.
 */
package priravik.server;

public class MonitorManager {
}
