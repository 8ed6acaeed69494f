/*
 * Stand-in for the licence server. The real KeyActivator asks the supplier's licence server to
 * activate a key; that server cannot be had here, so every key is refused and no key is ever
 * installed or counted (Boot.activateLicense and LHelp store or count a key only when go()
 * returns null).
 */
package com.pelvetro.lm;

public class KeyActivator {

	/**
	 * Returns null when the key is activated, otherwise the reason it is not. Here: always the
	 * reason.
	 */
	public String go(LHelp lh, String sKey) {
		return "The license key could not be activated: the license server is not available.";
	}
}
