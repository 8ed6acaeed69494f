/*
 * Declares a public class that has no fields or methods.
 */
package priravik.server;

public class UDB {
}
