/*
 * Declares a public class with no fields, methods or constructors.
 */
package priravik.server;

public class VisualPulseV6DatabaseUpgrade {
}
