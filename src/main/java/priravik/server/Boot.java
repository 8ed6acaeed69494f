/*
 * Boots the server process and then acts as its global registry. main detects satellite mode from
 * a marker file, parses flags, creates three license helpers and takes a process lock, then calls
 * start. start builds the logging, settings, data, plugin, database and network subsystems in a
 * fixed order and stores each in a static field; satellite mode skips most of them. The static
 * getters hand these objects out, several optionally through doClone, and the license queries
 * combine the three helpers into counts and feature tests. The appLog family writes console lines
 * or dated log files, optionally throttled per code.
 */
package priravik.server;

import com.pelvetro.crypt.SHA;
import com.pelvetro.io.IO;
import com.pelvetro.ip.IP;
import com.pelvetro.ip.IP2CC;
import com.pelvetro.lm.K2;
import com.pelvetro.lm.KeyActivator;
import com.pelvetro.lm.LHelp;
import com.pelvetro.lm.LiveUpdate;
import com.pelvetro.util.ED;
import com.pelvetro.util.OS;
import com.pelvetro.util.ProcessMonitor;
import com.pelvetro.util.U;

import comx.visualware.win32.Win32;

import java.awt.Image;
import java.awt.MediaTracker;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import priravik.install.Install;
import priravik.nt.NT;
import priravik.satellite.SatelliteServerOptions;
import priravik.satellite.SatelliteServerThread;

public class Boot {

	static {
		// These JVM-wide java.security properties are in seconds, so both successful and failed
		// host lookups are re-resolved after 5 seconds. They are set when the class is first
		// loaded.
		java.security.Security.setProperty("networkaddress.cache.ttl" , "5");
		java.security.Security.setProperty("networkaddress.cache.negative.ttl" , "5");
	}

	public static String headersFileName() {
		return "headers.txt";
	}

	public static String headersManFileName() {
		return "headersm.txt";
	}

	public static String appName() {
		// Reads g_bSatellite, which main sets from the satellite.id marker as its first step, so a
		// call made before that reports the non-satellite name.
		return "MyConnection Server" + (g_bSatellite ? " Satellite Server" : "");
	}

	public static String appFamily() {
		return "MyConnection";
	}
	
	public static String appletNameVer() {
		return "MyConnection Server (tm)" + " " + appVer();
	}

	public static String appNameEdition() {
		return appName() + " " + editionText();
	}

	public static String appNameVer() {
		return appNameEdition() + " " + appVer();
	}

	public static String appNameVerBuild() {
		return appNameEdition() + " " + appVer() + " build " + build();
	}

	private static final int EDITION_STANDARD        = 1;
	private static final int EDITION_PROFESSIONAL    = 2;
	private static final int EDITION_BUSINESSCENTER  = 3;
	private static final int EDITION_NETWORKCENTER   = 4;
	private static final int EDITION_PREMIUM         = 5;
	private static final int EDITION_MOBILITY        = 6;
	private static final int EDITION_DEVELOPMENT     = 7;

	public static String editionText() {
		// getEdition can return any positive license value, not just 1 to 7. Such a value gives
		// the standard text here but enone.gif in editionImageName, so the two defaults differ.
		switch (getEdition()) {
		case EDITION_STANDARD      : return "Standard Edition";
		case EDITION_PROFESSIONAL  : return "Professional Edition";
		case EDITION_BUSINESSCENTER: return "BusinessCenter";
		case EDITION_NETWORKCENTER : return "NetworkCenter";
		case EDITION_PREMIUM       : return "Premium Edition";
		case EDITION_MOBILITY      : return "Mobility Edition";
		case EDITION_DEVELOPMENT   : return "Development Edition";
		default                    : return "Standard Edition";
		}
	}

	public static String editionImageName() {
		String fname = "enone.gif";
		switch (getEdition()) {
		case EDITION_STANDARD      : fname = "estandard.gif"; break;
		case EDITION_PROFESSIONAL  : fname = "epro.gif"; break;
		case EDITION_BUSINESSCENTER: fname = "ebc.gif"; break;
		case EDITION_NETWORKCENTER : fname = "enc.gif"; break;
		case EDITION_PREMIUM       : fname = "epremium.gif"; break;
		case EDITION_MOBILITY      : fname = "emobility.gif"; break;
		case EDITION_DEVELOPMENT   : fname = "edevelopment.gif"; break;
		}
		return fname;
	}

	public static String copyrightText() {
		return "Copyright (c) 2002-" + COPYRIGHTYEAR + " Example Vendor, Inc. All Rights Reserved.";
	}

	public static String appSupplier() {
		return "Example Vendor";
	}

	public static String appVer() {
		int     v = version();
		char    c;

		// Version packs a.b.c as a*10000 + b*100 + c, and c is shown as a letter. version() is
		// 100201, so 100201/10000 = 10, 100201/100%100 = 2, and 100201%100 = 1 becomes 'a'+1 =
		// 'b', giving "10.2b".
		c = (char) (v % 100 + 'a');
		return (v / 10000) + "." + (v / 100 % 100) + c;
	}

	public static int appMajorVer() {
		// The same major number is the license version checked by activateLicense, is passed to
		// each LHelp in main, and appears in the help links.
		return version() / 10000;
	}

	public static final String COPYRIGHTYEAR = "2020";

	public static Process exec(String[] s) throws IOException {
		Process p = Runtime.getRuntime().exec(s);
		new ProcessMonitor(p);
		return p;
	}

	public static int version() {
		return /* a.b.c */
		/*a*/(10000 * 10) +
		/*b*/(100 *  2) +
		/*c*/(1       *  1);
	}

	/**
	 * Cached build number, where -1 means not yet resolved, so build() resolves it at most once
	 * per process and later calls return the cached value.
	 */
	private static int g_nBuild = -1;

	public static int build() {
		int nBuild;

		// Sources are tried in order: the jexepack.build system property, then the first int of
		// build.dat in storageDir, then the constant 1. Each step runs only while the number is
		// still negative, so a negative value from a source falls through to the next one. Parse
		// and read failures are swallowed with the same effect.
		if (g_nBuild < 0) {
			nBuild = -1;

			if (nBuild < 0) {
				try {
					nBuild = Integer.parseInt(System.getProperty("jexepack.build"));
				} catch (Exception e) {
				}
			}

			if (nBuild < 0) {
				DataInputStream dis = null;
				try {
					dis = new DataInputStream(new FileInputStream(new File(storageDir(), "build.dat")));
					nBuild = dis.readInt();
				} catch (Exception e) {
				} finally {
					try {
						// dis is still null when build.dat could not be opened; the exception from
						// close in that case is caught here as well.
						dis.close();
					} catch (Exception e2) {
					}
				}
			}

			if (nBuild < 0) {
				nBuild = 1;
			}

			g_nBuild = nBuild;
		}

		return g_nBuild;
	}

	public static File actFirmwareDir() {
		return new File(dataDir(), "actfirmware");
	}

	public static File dataDir() {
		return new File(exeDir(), "data");
	}

	public static File dbDir() {
		return new File(storageDir(), "db");
	}

	public static File emailsDir() {
		return new File(exeDir(), "emails");
	}

	public static File extDir() {
		return new File(exeDir(), "ext");
	}

	public static File logsDir() {
		return new File(storageDir(), "logs");
	}

	public static File versionDir() {
		return new File(storageDir(), "version");
	}

	public static File VisualPulseDbDir() {
		return new File(exeDir(), "vip");
	}
	
	public static File alertLogDir() {
		return new File(storageDir(), "alertlog");
	}

	public static File netWhoisDir() {
		return new File(exeDir(), "netwhoiscache");
	}
	
	public static File wwwDir() {
		return new File(exeDir(), "www");
	}

	public static File hbssWWWDir() {
		return new File(wwwDir(), "hbss");
	}

	public static File nqcWWWDir() {
		return new File(wwwDir(), "nqc");
	}

	public static File templatesDir() {
		return new File(wwwDir(), "templates");
	}

	public static File html5Dir() {
		return new File(wwwDir(), "hevif10");
	}

	public static File exampleTemplatesDir() {
		return new File(wwwDir(), "example_templates");
	}

	public static File publishDir() {
		return new File(wwwDir(), "publish");
	}

	public static File publishTemplatesDir() {
		return new File(storageDir(), "publishtemplates");
	}

	public static File imagesDir() {
		return new File(exeDir(), "images");
	}

	public static File pluginsDir() {
		return new File(exeDir(), "plugins");
	}

	public static File storageDir() {
		// Storage resolves to the executable folder, so every directory built on storageDir or
		// exeDir ends up under the same root.
		return exeDir();
	}

	public static File protectedStorageDir() {
		return new File(System.getProperty("user.home"), "vw");
	}

	public static File exeDir() {
		String      s;

		s = System.getProperty("jexepack.exe");

		// When the packaged executable sets jexepack.exe, its parent folder is used; otherwise
		// every path is relative to the process working directory.
		return (s != null) ? new File(new File(s).getParent()) : new File(".");
	}

	public static File resDir() {
		String      s;

		s = System.getProperty("jexepack.resdir");

		return (s != null) ? new File(s) : new File(".");
	}

	public static boolean isService() {
		return g_bService;
	}

	public static boolean isHeadless() {
		return g_bHeadless;
	}

	public static boolean isSatellite() {
		return g_bSatellite;
	}

	public static boolean isFirstBoot() {
		return g_bFirstBoot;
	}
	
	public static boolean isTrial() {
		// A non-negative days() from the primary helper marks a trial, and hasLicense2 uses a
		// negative days() to mean a key is installed. Satellites never count as trial, while
		// isTrial3 has no satellite check.
		if (g_bSatellite == false && g_lh.days() >= 0)
			return true;
		return false;
	}

	public static boolean isTrial2() {
		if (g_bSatellite == false && g_lh2.days() >= 0)
			return true;
		return false;
	}

	public static boolean isTrial3() {
		if (g_lh3.days() >= 0)
			return true;
		return false;
	}

	public static boolean isExpired() {
		boolean bTrial = isTrial();

		// Expired means a trial whose elapsed days reached maxdays, or a keyed install whose
		// validDays went negative. For example, days 30 with maxdays 30 is expired and days 29 is
		// not. A satellite never reports expiry here.
		if (g_bSatellite == false &&
				((bTrial &&g_lh.days() >= g_lh.maxdays()) ||
						(!bTrial && g_lh.validDays() < 0)))
			return true;
		return false;
	}
	
	public static boolean isExpired3() {
		boolean bTrial = isTrial3();

		if (((bTrial &&g_lh3.days() >= g_lh3.maxdays()) ||
				(!bTrial && g_lh3.validDays() < 0)))
			return true;
		return false;
	}

	public static boolean isWebSocketAllowed() {
		if (g_lh != null && isExpired() == false && g_lh.get('W') > 0) {
			return true;
		}
		return false;
	}

	public static boolean doEditLicenseKey() {

		// Only when the helper's edit dialog returns true are the frame and the plugins refreshed
		// through updateLicense.
		if (g_lh != null && g_lh.doEditLicenseKey(g_appFrame)) {
			updateLicense();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Combines one numeric field from the primary and secondary keys. It returns -1 for
	 * satellites, a missing primary helper or an expired license. The secondary value counts only
	 * when that key is installed (days() < 0), still valid and positive. Primary 5 with secondary
	 * 3 gives 8, primary 0 with 3 gives 3, and primary -1 with 3 gives -1. With no usable
	 * secondary, the primary value is returned unchanged, including 0 or negatives.
	 */
	private static int getTwoLicenseValues(char what) {
		int nV1;
		int nV2;

		if (g_bSatellite) {
			return -1;
		}
		if (g_lh == null) {
			return -1;
		}
		if (isExpired()) {
			return -1;
		}
		nV1 = g_lh.get(what);
		nV2 = (g_lh2 != null) && g_lh2.days() < 0 && g_lh2.validDays() >= 0 ? g_lh2.get(what) : -1;

		nV2 = nV2 <= 0 ? -1 : nV2;

		if (nV2 > 0) { /* has second key, sum */
			if (nV1 > 0) {
				return nV1 + nV2;
			} else if (nV1 == 0) {
				return nV2;
			}
			return -1;
		}

		return nV1; /* primary key only */
	}

	public static int getLicenseFeatures() {
		int         nV1;
		int         nV2;

		nV1 = (g_lh == null) ? 0 : g_lh.get('F'); /* 'F' is license features bitmask */
		nV2 = (g_lh2 == null) ? 0 : g_lh2.get('F');

		nV1 = (nV1 < 0) ? 0 : nV1;
		nV2 = (nV2 < 0) ? 0 : nV2;

		// A trial returns Integer.MAX_VALUE, which has every bit below the sign set, so each
		// positive bit test in isLicenseFeature passes. Otherwise both bitmasks are clamped at 0
		// and ORed, so 1 and 8 give 9.
		return isTrial() ? Integer.MAX_VALUE : nV1 | nV2;
	}


	/**
	 * Milliseconds of the last setSyncCounter call; 0 until it is first called.
	 */
	private static long g_lSyncCounter;

	public static void setSyncCounter() {
		g_lSyncCounter = System.currentTimeMillis();
	}

	public static long getSyncCounter() {
		return g_lSyncCounter;
	}

	public static MonitorManager getMonitorManager() {
		return g_monitormanager;
	}

	public static LogsFileManager getLogsFileManager() {
		return g_logsfilemanager;
	}

	private static boolean isLicenseFeature(int nFeature) {
		// Tests bits of the combined feature mask. The checks below use bits 1, 2, 8, 16 and 32.
		if ((getLicenseFeatures() & nFeature) > 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isLicenseWhois() {
		return true;
	}

	public static boolean isLicenseDatabase() {
		if (!g_bSatellite && (isLicenseFeature(1) || isLicenseFeature(2))) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isLicenseAlerting() {
		if (!g_bSatellite && isLicenseFeature(2)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isLicenseSQL() {
		if (!g_bSatellite && isLicenseFeature(8)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isLicenseMonitoring() {
		int[]       pNums;
		int         i;

		pNums = getLicenseEnabledPlugins(false);

		for (i = 0; i < pNums.length; i++) {
			if (pNums[i] == -99) {
				return true;
			}
		}

		return false;
	}

	public static boolean isLicenseRemoteAgents() {
		if (!g_bSatellite && getLicenseNumRATests() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isLicenseProfessionalApplet() {
		if (!g_bSatellite && (isLicenseFeature(1) || isLicenseFeature(2))) {
			return true;
		} else {
			return false;
		}
	}

	public static int getLicenseNumRATests() {
		// Trials get 10 agents; otherwise the combined 'R' value is used, and 0 or -1 makes
		// isLicenseRemoteAgents false.
		return isTrial() ? 10 : getTwoLicenseValues('R');
	}

	public static int getLicenseNumSites() {

		int i = getTwoLicenseValues('S');
		// The result is at least 1, because zero, negative or unavailable values all become one
		// site.
		return i <= 0 ? 1 : i;
	}

	public static int getLicenseNumNQCs() {

		if (isExpired()) {
			return 0;
		}
		// The value packs a two-digit base and a two-digit exponent as base*100 + exponent, and
		// the count is base * 10^exponent / 10. The trial value 1006 has base 10 and exponent 6,
		// giving 10 * 1000000 / 10 = 1000000; a value of 502 gives 5 * 100 / 10 = 50. Values of 0
		// or less give 0, and digits above the fourth are dropped by % 100.
		int i = isTrial() ? 1006 : getTwoLicenseValues('N');
		int exponent = i % 100;
		int base = (i / 100) % 100;

		return i <= 0 ? 0 : (int) (base * Math.pow(10, exponent) / 10);
	}

	public static int getLicenseCloudsDays() {

		// No cloud days while expired or in either trial; otherwise a third-key 'D' value of 0 or
		// less becomes -1.
		if (isExpired() || isTrial() || isTrial3()){
			return 0;
		}
		int i = (g_lh3 == null) ? 0 : g_lh3.get('D');

		return i <= 0 ? -1 : i;
	}
	
	public static int getLicenseNumClouds() {

		if (isExpired() || isTrial() || isTrial3()){
			return 0;
		}
		// Uses the same base and exponent encoding as getLicenseNumNQCs, read only from the third
		// key's 'J' field.
		int i = g_lh3.get('J');
		int exponent = i % 100;
		int base = (i / 100) % 100;

		return i <= 0 ? 0 : (int) (base * Math.pow(10, exponent) / 10);
	}

	public static int getLicenseNumNQCServers() {

		if (isExpired()) {
			return 0;
		}
		// Uses the same encoding and trial value 1006 as getLicenseNumNQCs, applied to the
		// combined 'Q' field.
		int i = isTrial() ? 1006 : getTwoLicenseValues('Q');
		int exponent = i % 100;
		int base = (i / 100) % 100;

		return i <= 0 ? 0 : (int) (base * Math.pow(10, exponent) / 10);
	}

	public static boolean isLicenseAllowDeveloperNQCs() {
		// Bit 16 grants this, and satellites and trials get it regardless of the bit.
		if (g_bSatellite || isTrial() || isLicenseFeature(16)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isLicenseAllowACTAutoUpdate() {
		// For keyed installs, bit 32 turns auto update off; trials ignore the bit, and expired or
		// satellite servers never allow it.
		if (g_bSatellite == false &&
				isExpired() == false && 
				(isTrial() || !isLicenseFeature(32))) {
			return true;
		} else {
			return false;
		}
	}

	public static int getLicenseNumServers() {
		int nV;

		nV = (g_lh == null) ? 0 : g_lh.get('C'); /* 'C' is for cluster number of servers */

		// Cluster size comes from the primary 'C' field only, and any value below 1 means a single
		// server.
		return (nV <= 0) ? 1 : nV;
	}

	public static int getLicenseNumPlugins() {
		int nNum;

		nNum = getTwoLicenseValues('P');

		// 9999 means unlimited and sends getLicenseEnabledPlugins down its all-plugins branch. A
		// combined value of 0 also maps to 9999. A -1 passes through unless trial or satellite,
		// and then that method returns an empty array.
		return (isTrial() || nNum == 0 || g_bSatellite) ? 9999 : nNum;
	}

	public static int getLicenseFixedPlugin() {
		int     nV;

		nV = (g_lh == null) ? 0 : g_lh.get('L');

		return (nV <= 0) ? -1 : nV;
	}

	public static int getLicenseNumFreeChoicePlugins() {

		int         nV = getLicenseFixedPlugin();
		// A fixed plugin takes one licensed slot, so 3 licensed plugins with a fixed one leave 2
		// free choices, and the result never goes below 0.
		int         nNum = getLicenseNumPlugins() - ((nV > 0) ? 1 : 0);
		return Math.max(0, nNum);
	}

	/* returns all plugins in system that are enabled for license plugin type, does NOT consult current license */

	public static int[] getAllLicensablePlugins() {
		return getAllLicensablePlugins(true);
	}

	/**
	 * Masks of plugins that need a P number are joined with commas for Util.toIntArray. With
	 * bIncludeMonitor false, monitor plugins are left out and a single -99 is appended instead,
	 * even when no monitor plugin is installed; getLicenseEnabledPlugins compares its license
	 * count with this array's length.
	 */
	public static int[] getAllLicensablePlugins(boolean bIncludeMonitor) {
		IPlugin[]   plugins;
		int         i;
		String      sOut;

		sOut = "";

		plugins = Boot.getPlugins().getPlugins();

		for (i = 0; plugins != null && i < plugins.length; i++) {
			if (plugins[i].isPNumberRequired() && /* is licensable plugin */
					(bIncludeMonitor || !(plugins[i] instanceof IMonitorPlugin))) { /* plus is not monitor plugin */
				sOut += "," + plugins[i].getDatabaseMask();
			}
		}

		if (bIncludeMonitor == false) {
			sOut += "," + -99;
		}

		return Util.toIntArray(sOut, ",");
	}

	/* returns plugins that are enabled on current license */

	public static int[] getLicenseEnabledPlugins() {
		return getLicenseEnabledPlugins(true);
	}

	public static int[] getLicenseEnabledPlugins(boolean bIncludeMonitor) {
		IPlugin[]   plugins;
		GlobalSettings gs;
		int         i;
		int         j;
		int         k;
		int         nNumLicensePlugins;
		int         nNumAllowablePlugins;
		int[]       pNumsAll;
		int[]       pNums;
		int         nFixedPlugin;
		int         nEnabledNum;
		int         nNumSelected;
		int         nCount;
		boolean     bFixFound;
		Vector      hOut;

		nNumLicensePlugins = getLicenseNumPlugins();
		nNumAllowablePlugins = getAllLicensablePlugins(false).length;

		// A license count of 0 or less yields no plugins at all.
		if (nNumLicensePlugins <= 0) { /* no license plugins, no plugins available */
			return new int[0];
		} else if (nNumLicensePlugins >= nNumAllowablePlugins || nNumLicensePlugins >= 9999) { /* too many plugins, given them all what they are eligible */
			// Covers a count at least the number of licensable choices, or the unlimited 9999.
			// Every installed plugin is returned here, including those that need no P number, with
			// monitors collapsed to one -99 when bIncludeMonitor is false.
			plugins = Boot.getPlugins().getPlugins();
			hOut = new Vector();
			for (i = 0, j = (plugins == null) ? 0 : plugins.length; i < j; i++) {
				if (bIncludeMonitor || !(plugins[i] instanceof IMonitorPlugin)) {
					hOut.add(new Integer(plugins[i].getDatabaseMask()));
				}
			}
			if (bIncludeMonitor == false) {
				hOut.add(new Integer(-99));
			}

			pNums = new int[hOut.size()];
			for (i = 0, j = hOut.size(); i < j; i++) {
				pNums[i] = ((Integer) hOut.get(i)).intValue();
			}
		} else { /* client-selectable plugins */

			nFixedPlugin = getLicenseFixedPlugin();
			bFixFound = false;
			// The array has exactly the licensed number of slots, the enabled list is cut off at
			// that length, and slots left unfilled stay 0.
			pNums = new int[nNumLicensePlugins];
			gs = Boot.getGlobalSettings(false);
			pNumsAll = gs.getEnabledPlugins(); /* has list of plugins currently enabled */

			for (i = 0; pNumsAll != null && i < pNumsAll.length && i < pNums.length; i++) {
				pNums[i] = pNumsAll[i]; /* copy enabled plugins from global values */
				if (!bFixFound) {
					bFixFound = pNumsAll[i] == nFixedPlugin;
				}
			}

			/* fixed plugin must be included even if not enabled */
			if (!bFixFound && nFixedPlugin > 0) {
				nEnabledNum = (pNumsAll != null) ? pNumsAll.length : 0;
				// The fixed plugin goes into the slot right after the enabled ones, or overwrites
				// the last slot when all are taken. For example, 3 slots with 3 enabled puts it at
				// index 2, replacing the third choice.
				pNums[Math.min(pNums.length - 1, nEnabledNum)] = nFixedPlugin;
			}

			/* check include monitor */
			plugins = Boot.getPlugins().getPlugins();

			nNumSelected = pNums.length;
			// At a -99, the placeholder is removed and one mask for each installed monitor plugin
			// is appended, so callers asking for monitors get real masks.
			for (i = 0; bIncludeMonitor && i < nNumSelected; i++) {
				if (pNums[i] == -99) {
					/* remove monitor plugin */
					int[] pShrink = new int[pNums.length - 1];
					nCount = 0;
					for (j = 0, k = pNums.length; j < k; j++) {
						if (pNums[j] != -99) {
							pShrink[nCount++] = pNums[j];
						}
					}
					pNums = pShrink;

					/* add on all other monitors */
					for (j = 0, k = plugins.length; j < k; j++) {
						if (plugins[j] instanceof IMonitorPlugin) {
							int[] pGrow = new int[pNums.length + 1];
							System.arraycopy(pNums, 0, pGrow, 0, pNums.length);
							pGrow[pNums.length] = plugins[j].getDatabaseMask();
							pNums = pGrow;
						}
					}
				}
			}

			/* add unlicensable "listed plugins" */
			for (i = 0; i < plugins.length; i++) {
				// Plugins that need no P number are always available, so each is appended when its
				// mask is not already present, on top of the licensed count.
				if (plugins[i].isPNumberRequired() == false) {
					boolean bFound = false;
					for (j = 0; j < pNums.length; j++) {
						if (pNums[j] == plugins[i].getDatabaseMask()) {
							bFound = true;
							break;
						}
					}
					if (bFound == false) {
						int[] pGrow = new int[pNums.length + 1];
						System.arraycopy(pNums, 0, pGrow, 0, pNums.length);
						pGrow[pNums.length] = plugins[i].getDatabaseMask();
						pNums = pGrow;
					}
				}
			}
		}

		return pNums;
	}

	public static int getTrialDays() {
		int     k;

		k = (g_lh == null) ? 0 : g_lh.days();

		// Trial days left: maxdays 30 with days 12 gives 18. A negative days() returns 99 instead
		// of a count.
		return (k >= 0) ? g_lh.maxdays() - k : 99;
	}

	public static SatelliteServerOptions getSatelliteOptions() {
		return g_satOptions;
	}

	public static AppFrame getAppFrame() {
		return g_appFrame;
	}

	public static ThreadPoolExecutor getThreadPool() {
		return g_threadPool;
	}

	public static SharedConfig getSharedConfig() {
		return g_sharedConfig;
	}

	public static SharedDatabase getSharedDatabase() {
		return g_sharedDatabase;
	}

	public static PriraVik getServer() {
		return g_server;
	}

	public static Agents getAgents(boolean bNew) {

		// With bNew the doClone result of the shared instance is returned instead of the instance
		// itself; the later getters that take bNew follow the same pattern.
		return (bNew) ? (Agents) g_agents.doClone() : g_agents;
	}

	public static AgentInstances getAgentInstances() {
		return g_agentInstances;
	}

	public static UDB getUDB() {
		return g_udb;
	}

	public static Database getDatabase() {
		return g_database;
	}

	public static TestSpecs getTestSpecs(boolean bNew) {
		return (bNew) ? (TestSpecs) g_tests.doClone() : g_tests;
	}

	public static ReportTemplates getReportTemplates(boolean bNew) {
		return (bNew) ? (ReportTemplates) g_reportTemplates.doClone() : g_reportTemplates;
	}

	public static Plugins getPlugins() {
		return g_plugins;
	}

	public static SatelliteServers getSatelliteServers(boolean bNew) {
		return (bNew) ? (SatelliteServers) g_satelliteServers.doClone() : g_satelliteServers;
	}

	public static Machines getMachines() {
		return g_machines;
	}

	public static SQLConfigs getSQLConfigs(boolean bNew) {
		return (bNew) ? (SQLConfigs) g_sqlConfigs.doClone() : g_sqlConfigs;
	}

	public static GlobalSettings getGlobalSettings(boolean bNew) {

		// Unlike the other bNew getters, the clone is taken only when a shared config exists, and
		// start creates one only outside satellite mode, so satellites always get the shared
		// settings object.
		return (bNew && getSharedConfig() != null) ? (GlobalSettings) g_globalSettings.doClone() : g_globalSettings;
	}

	public static IPAliases getIPALIASes(boolean bNew) {
		return (bNew) ? (IPAliases) g_ipaliases.doClone() : g_ipaliases;
	}

	public static Alerts getAlerts(boolean bNew) {
		return (bNew) ? (Alerts) g_alerts.doClone() : g_alerts;
	}

	public static PublishedConfigs getPublishedConfigs(boolean bNew) {
		return (bNew) ? (PublishedConfigs) g_publishedConfigs.doClone() : g_publishedConfigs;
	}

	public static PublishTemplates getPublishTemplates() {
		return g_publishTemplates;
	}

	public static ACL getACL(boolean bNew) {
		return (bNew) ? (ACL) g_acl.doClone() : g_acl;
	}

	public static ACTs getACTs() {
		return g_acts;
	}

	/* returns the cloudmanager if cloud, and null if not */

	public static CloudManager getCloudManager() {
		// Gated on isCloud, which reads the primary 'G' field, so this returns null while that
		// field is not positive even though start created the manager.
		return isCloud() ? g_cloudmanager : null;
	}

	public static CloudRegister getCloudRegister() {
		return g_cloudregister;
	}

	public static ACTGroups getACTGroups() {
		return g_actGroups;
	}

	public static CATLicenses getCatLicenses() {
		return g_catLicenses;
	}

	public static NetQCheckLicenses getNetQCheckLicenses() {
		return g_nqcLicenses;
	}

	private static boolean g_bCloudConnectionWorking = false;

	public static void setCloudConnectionWorking(boolean b) {
		g_bCloudConnectionWorking = b;
	}

	public static boolean isCloudConnectionWorking() {
		return g_bCloudConnectionWorking;
	}

	public static CloudLicenses getCloudLicenses() {
		return g_cloudLicenses;
	}

	public static Users getUsers(boolean bNew) {
		return (bNew) ? (Users) g_users.doClone() : g_users;
	}

	public static Publications getPublications(boolean bNew) {
		return (bNew) ? (Publications) g_publications.doClone() : g_publications;
	}

	public static AppletResultTickets getAppletResultTickets() {
		return g_arTickets;
	}

	public static String getCC(String sIP) {
		StringTokenizer st;
		String      cc;

		cc = null;

		try {
			// The lookup result is split on '+', and its first token is accepted only when exactly
			// two characters long. An unparsable address, a missing table in satellite mode, or
			// any other exception gives null.
			st = new StringTokenizer(g_ip2cc.find(IP.toNum(sIP)), "+");
			cc = st.nextToken();
		} catch (Exception e) {
		}

		return (cc == null || cc.length() == 2) ? cc : null;
	}

	public static String getISP(String sIP) {
		return g_ipToISP.getISP(sIP);
	}

	public static void updateServerStatus() {
		if (g_appFrame != null) {
			g_appFrame.updateServerStatus();
		}
	}

	public static void networkActivity() {
		// g_luComponent is created only outside satellite mode, hence the null check.
		if (g_luComponent != null) g_luComponent.networkActivity();
	}

	public static void updatedPlugins() {
		// Does nothing until start has created the database, so plugin changes made earlier do not
		// rebuild templates.
		if (g_database != null) {
			g_database.refreshPlugins();
			g_reportTemplates.rebootPluginTemplates();
		}
	}

	public static void goWebPage(String sURL) {
		if (OS.isWindows()) {
			Win32.ShellOpen(sURL);
		} else if (OS.isMac()) {
			try {
				Runtime.getRuntime().exec(new String[] { "open", sURL });
			} catch (Exception e) {
				// Mac failures are throttled under code 1001 to at most one log line per 10
				// minutes.
				appLog("Boot.goWebPage exception:" + e.getMessage(), 1001, 10);
			}
		} else {
			/* WARNING: TODO: Find a method for showing the default web page. Ideally will be the current default if possible. */
			try {
				String bc;
				bc = null;
				// Each browser name is probed with which in this fixed order, and the first one
				// found gets the URL; if none is found, nothing opens and nothing is logged.
				for (String b : new String[] { "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" } ) {
					if (Runtime.getRuntime().exec(new String[] { "which", b }).waitFor() == 0) {
						bc = b; break;
					}
				}
				if (bc != null) {
					Runtime.getRuntime().exec(new String[] { bc, sURL });
				}
			} catch (Exception e) {
				appLog("Boot.goWebPage exception:" + e.getMessage());
			}
		}
	}

	public static Image getAppImage(String sFileName) {
		Image       i;
		MediaTracker mt;

		// No frame exists when headless or in satellite mode, so no image is loaded then.
		if (g_appFrame == null) {
			return null;
		}

		i = g_appFrame.getToolkit().getImage(new File(imagesDir(), sFileName).toString());

		mt = new MediaTracker(g_appFrame);
		mt.addImage(i, 1);

		try {
			// The toolkit loads images asynchronously; waitForAll blocks until this image has
			// loaded or failed, and an interruption just returns the image as it is.
			mt.waitForAll();
		} catch (Exception e) {
		}

		return i;
	}

	/* ** socket options methods ** */

	public static void setReceiveBufferSize(Socket s, int nSize) {
		// Only ever grows the buffer: a requested size at or below the current one is ignored. The
		// getter reports 0 when reflection fails, so a set is still attempted, and any Throwable
		// from the set is dropped.
		if (nSize > getReceiveBufferSize(s)) {
			try {
				Method m;
				m = s.getClass().getMethod("setReceiveBufferSize", new Class[] { int.class });
				m.invoke(s, new Object[] { new Integer(nSize) });
			} catch (Throwable t) {
			}
		}
	}

	public static int getReceiveBufferSize(Socket s) {
		int         nValue;

		try {
			Method m;
			m = s.getClass().getMethod("getReceiveBufferSize", new Class[] {});
			nValue = ((Integer) m.invoke(s, new Object[] {})).intValue();
		} catch (Throwable t) {
			return 0;
		}

		return nValue;
	}

	public static void setSendBufferSize(Socket s, int nSize) {
		if (nSize > getSendBufferSize(s)) {
			try {
				Method m;
				m = s.getClass().getMethod("setSendBufferSize", new Class[] { int.class });
				m.invoke(s, new Object[] { new Integer(nSize) });
			} catch (Throwable t) {
			}
		}
	}

	public static int getSendBufferSize(Socket s) {
		int         nValue;

		try {
			Method m;
			m = s.getClass().getMethod("getSendBufferSize", new Class[] {});
			nValue = ((Integer) m.invoke(s, new Object[] {})).intValue();
		} catch (Throwable t) {
			return 0;
		}

		return nValue;
	}

	public static LHelp getLH() {
		return g_lh;
	}

	public static LHelp getLH2() {
		return g_lh2;
	}

	public static LHelp getLH3() {
		return g_lh3;
	}

	/**
	 * Checks syntax and that the key's 'V' field equals the major version (10 here) before handing
	 * the key to KeyActivator. On success the key is stored in the given helper and updateLicense
	 * refreshes the frame and plugins. The result is null on success, otherwise the user-facing
	 * error text.
	 */
	private static synchronized String activateLicense(String sKey, LHelp lh) {
		K2          k2;
		int         nV2;
		int         nV;
		KeyActivator ka;

		k2 = new K2(sKey);

		nV = version() / 10000; /* x.y versions only for licensing */

		nV2 = k2.get('V');

		if (!k2.isOK() || nV2 <= 0) {
			return "Invalid key syntax: License keys are of the form " + lh.pname() + "-V" + (version() / 10000) + "XXXXX-YYYYYYYYYYYYYYYYY";
		} else if (nV != nV2) {
			return "The license key you entered is for a different version or a different product. Please enter a license key which starts " + lh.pname() + "-V" +
			(version() / 10000);
		}

		ka = new KeyActivator();

		String sErrorText = ka.go(lh, sKey);

		if (sErrorText == null) { /* license activated properly */
			lh.set(sKey); /* store in licensing library */
			updateLicense();
			return null;
		} else {
			return sErrorText; /* supply reason */
		}
	}

	/**
	 * INI keeps the SHA hashes of third keys as a dash-terminated list, so two keys read "h1-h2-".
	 * An unseen hash is appended and saved and the cloud license ids are cleared; a key already in
	 * the list changes nothing.
	 */
	public static void checkNewCloudKey(String sLKey) {
		String sICCKeys = INI.getICCString();
		String sICCKey = SHA.compute(sLKey);
		boolean bNewKey = true;
		if (sICCKeys != null) {
			StringTokenizer st = new StringTokenizer(sICCKeys, "-");
			while (st.hasMoreTokens()) {
				String sICC = st.nextToken(); 
				if (sICC.equals(sICCKey)) {
					bNewKey = false;
				}
			}
		}
		if (bNewKey) {
			INI.setICCString((sICCKeys != null ? sICCKeys : "") + SHA.compute(sLKey) + "-");
			INI.save();
			
			/* force full refresh of processes assigned to previous icc keys */
			Boot.getCloudLicenses().clearIds();
		}
	}

	public static synchronized String activateLicense1(String sKey) {
		// Returns a message instead of activating when the helper is absent, which is the case in
		// satellite mode because main creates the helpers only otherwise.
		return (g_lh == null) ? "This copy of " + appFamily() + " does not require a license key" : activateLicense(sKey, g_lh);
	}

	public static synchronized String activateLicense2(String sKey) {
		return (g_lh2 == null) ? "This copy of " + appFamily() + " does not require a license key" : activateLicense(sKey, g_lh2);
	}

	public static synchronized String activateLicense3(String sKey) {
		return (g_lh3 == null) ? "This copy of " + appFamily() + " does not require a license key" : activateLicense(sKey, g_lh3);
	}

	public static int getValidDays() {
		// Each getter returns 0 when its helper is missing, which cannot be told apart from a
		// helper reporting 0 days.
		return (g_lh == null) ? 0 : g_lh.validDays();
	}

	public static int getValidDays2() {
		return (g_lh2 == null) ? 0 : g_lh2.validDays();
	}

	public static int getValidDays3() {
		return (g_lh3 == null) ? 0 : g_lh3.validDays();
	}

	public static boolean hasLicense2() {
		return (g_lh2 != null) && g_lh2.days() < 0;
	}

	public static boolean hasLicense3() {
		return (g_lh3 != null) && g_lh3.days() < 0;
	}

	public static int getEdition() {
		int         nEdition;

		// Trials, satellites and installs without a primary helper report the NetworkCenter
		// edition. Otherwise a positive secondary 'E' wins over the primary one, and 0 or less
		// means standard.
		if (isTrial() || g_bSatellite || g_lh == null) {
			return EDITION_NETWORKCENTER;
		}

		nEdition = g_lh2.get('E'); /* 'E' is for edition number */
		if (nEdition <= 0) {
			nEdition = g_lh.get('E');
		}

		return (nEdition <= 0) ? EDITION_STANDARD : nEdition;
	}

	private static String m_sCloudEchoKey = "";

	public static String getCloudEchoKey() {
		return m_sCloudEchoKey;
	}

	public static void setCloudEchoKey(String sCloudEchoKey) {
		m_sCloudEchoKey = sCloudEchoKey;
	}

	public static boolean isCloud() {
		int nV = (g_lh.get('G'));
		if (nV <= 0) {
			nV = g_lh.get('G');
		}

		if (nV > 0)  {
			return true;
		} else {
			return false;
		}
	}

	private static void readVerInfo() {
		setupWeblinks();
	}

	/**
	 * These links are null until main calls readVerInfo.
	 */
	public static String wFAQ;
	public static String wSupplierHome;
	public static String wLicenseUpgrade;
	public static String wProductHome;
	public static String wSupportRequest;
	public static String wUnix;
	public static String wHelpBase;

	private static void setupWeblinks() {
		// The help and manual paths embed the major version, giving "/support/v10/" pieces for
		// version 100201.
		int nMajorVer = version() / 10000;
		String sHost = "http://www.product.example";

		wFAQ = sHost + "/support/faq.html";
		wSupplierHome = "http://www.vendor.example";
		wLicenseUpgrade = sHost + "/purchase/index.html";
		wProductHome = sHost + "/";
		wUnix = sHost + "/support/v" + nMajorVer + "/manual.html#unix";
		wHelpBase = sHost + "/support/v" + nMajorVer + "/chm/";
		wSupportRequest = "http://www.vendor.example/support/supportrequest.html";
	}

	public static void updateLicense() {

		if (g_appFrame != null) {
			g_appFrame.updateLicense();
		}

		Plugins plugins = getPlugins();
		if (plugins != null) {
			// Plugins are reloaded because their availability depends on the license counts
			// computed above.
			plugins.reloadPlugins(true);
		}
	}

	public static boolean doLicenseEntryFromFile() {
		// The non-short-circuit | tries both files even when the primary succeeds, and the result
		// is true when either key activated.
		return doLicenseEntryFromFile(true, new File(exeDir(), "license.txt")) | /* primary license key input from file */
		doLicenseEntryFromFile(false, new File(exeDir(), "license2.txt")); /* secondary license key input from file */
	}

	public static boolean doLicenseEntryFromFile(boolean bPrimary, File fLicenseKeyFile) {
		String      sKey;
		String      sResult;
		byte[]      bs;
		File        f;

		bs = Util.readFile(fLicenseKeyFile.toString());

		sKey = (bs == null) ? null : new String(bs);

		if (sKey != null) {
			appLog((bPrimary ? "Primary" : "Secondary") + " license key entry from file " + fLicenseKeyFile);
			sResult = bPrimary ? Boot.activateLicense1(sKey) : Boot.activateLicense2(sKey);
			appLog("License key result: " + ((sResult == null) ? "OK" : sResult));

			if (sResult == null) {
				int i = 0;

				// After success the file is renamed so it is not applied again on the next start.
				// license.txt becomes license.txt.entered, or .entered.1, .entered.2 and so on
				// when earlier names exist. A rejected key leaves the file in place to be retried.
				f = new File(fLicenseKeyFile.getParentFile(), fLicenseKeyFile.getName() + ".entered");
				while (f.exists()) {
					f = new File(fLicenseKeyFile.getParentFile(), fLicenseKeyFile.getName() + ".entered." + (++i));
				}

				fLicenseKeyFile.renameTo(f);
			}

			return (sResult == null);
		} else {
			appLog((bPrimary ? "Primary" : "Secondary") + " license key entry file " + fLicenseKeyFile + " not found");
			return false;
		}
	}

	private static boolean   g_bHeadless;
	private static boolean   g_bService;
	private static boolean   g_bFirstBoot;
	private static boolean   g_bSatellite;
	private static PriraVik         g_server;
	private static ConsoleLogger         g_consoleLog;
	private static ShutdownManager       g_shutdown;
	private static MonitorManager        g_monitormanager;
	private static LogsFileManager       g_logsfilemanager;
	private static CloudManager          g_cloudmanager;
	private static CloudRegister         g_cloudregister;
	/**
	 * g_loght maps a log code to the millisecond time, as a string, of its last write for the
	 * throttled appLog; g_satht maps a board UID to its SatelliteTableObject.
	 */
	private static Hashtable     g_loght=new Hashtable();
	private static Hashtable     g_satht=new Hashtable();
	private static Hashtable     g_previousmanualht=new Hashtable();
	private static TestSpecs             g_tests;
	private static ReportTemplates       g_reportTemplates;
	private static Plugins               g_plugins;
	private static Alerts                g_alerts;
	private static IPAliases             g_ipaliases;
	private static GlobalSettings        g_globalSettings;
	private static LHelp                 g_lh;
	private static LHelp                 g_lh2;
	private static LHelp                 g_lh3;
	private static LiveUpdate            g_liveupdate;
	private static Publications          g_publications;

	public static LiveUpdate getLiveUpdate() { return g_liveupdate; }

	public static void setLiveUpdate(LiveUpdate lu) {
		g_liveupdate = lu;
	}

	public static boolean isApplicable(LiveUpdate lu) {

		int    nLiveUpdateBuild  = -1, nCurrentBuild;
		boolean doLiveUpdate = false;

		/* only the build number is checked: the update applies if its build is greater than the current build */
		try { 
			// A missing or unparsable build becomes -1. The update applies only when its build
			// exceeds the current one, so "250" against 249 applies and "249" does not.
			nLiveUpdateBuild = Integer.parseInt(lu.get("build", "-1"));
		} catch (Exception e) {
			nLiveUpdateBuild = -1;
		}

		nCurrentBuild = build();

		if (nLiveUpdateBuild > nCurrentBuild) doLiveUpdate = true;
		return doLiveUpdate;
	}

	public static void stop() {

		// Steps run in order: dispose the GUI, stop the server, kill alerts, stop NetWhois, shut
		// down CAT licensing, and last release the lock file so another instance can start. This
		// does not exit the JVM; shutdown() does.
		appLog(appName() + " shutdown requested");

		if (g_appFrame != null) {
			g_appFrame.hide();
			g_appFrame.dispose();
		}

		appLog(appName() + " shutdown: stopping servers");

		if (g_server != null) {
			g_server.stop();
		}

		if (g_alerts != null) {
			appLog(appName() + " shutdown: killing alerts");
			g_alerts.kill();
		}

		appLog(appName() + " shutdown: killing net whois");
		NetWhois.stop();

		appLog(appName() + " shutdown: killing CAT license maintenance");
		if (g_catLicenses != null) g_catLicenses.shutdown();

		appLog(appName() + " shutdown: complete, exiting...");
		LockFile.releaseLock();
	}

	public static void start(boolean bService) {
		g_bService = bService;

		IO.mkdirs(new File(logsDir(), "aaa"));
		IO.mkdirs(new File(versionDir(), "aaa"));

		g_consoleLog = new ConsoleLogger();
		g_consoleLog.setLoggingDirectory(logsDir().getPath());
		g_consoleLog.setLoggingType(ConsoleLogger.LOG_DAILY);
		// The INI size is in megabytes, so 10 becomes 10 * 1048576 = 10485760 bytes.
		g_consoleLog.setMaximumLogSize(INI.getLogfileMBSize() * 1048576);
		g_consoleLog.setMaximumNumberOfLogs(INI.getLogfileCount());
		g_consoleLog.startLogging();

		if (INI.getServerSerialNumber() == 0) {
			// A serial number of 0 counts as unset and is replaced by a random long that INI then
			// holds.
			INI.setServerSerialNumber(new Random().nextLong());
		}

		g_logsfilemanager = new LogsFileManager();
		g_logsfilemanager.start();

		// Key files are applied before any subsystem exists; updateLicense then finds no frame and
		// no plugins and only updates the helper.
		doLicenseEntryFromFile(); /* support reading of license key from file on boot */

		appLog("start stage1");

		// Keeps 20 core threads, adds threads up to the configured maximum only once the 20-slot
		// queue is full, and ends idle extra threads after 60 seconds. The configured maximum must
		// be at least 20, or the constructor throws IllegalArgumentException.
		g_threadPool = new ThreadPoolExecutor(20, INI.getServerMaxClientThreads(), 60, TimeUnit.SECONDS, new ArrayBlockingQueue(20));

		if (!g_bSatellite) {
			g_sharedDatabase = new SharedDatabase();
			g_machines = new Machines();
			g_sharedConfig = new SharedConfig();
		}
		// Global settings exist in both modes and are initialised before plugins and headers,
		// because both read them.
		g_globalSettings = new GlobalSettings();
		g_globalSettings.init();
		if (!g_bSatellite) {
			g_ip2cc = new IP2CC(ED.dec(IO.readFile(new File(dataDir(), "ip2cc.db").toString())));
			g_ipToISP = new IPToISP();
			IPToRIR.init();
			VDB.reboot();

			CountryCodes.reboot();
			Places.reboot();
			DomWhois.reboot();
			DNSToLoc.reboot();

			g_acl = new ACL();
			g_acl.init();
			g_publishedConfigs = new PublishedConfigs();
			g_publishedConfigs.init();
			g_tests = new TestSpecs();
			g_tests.init();
			g_agents = new Agents();
			g_agents.init();
			g_agentInstances = new AgentInstances();
			g_agentInstances.init();
			g_sqlConfigs = new SQLConfigs();
			g_sqlConfigs.init();
			g_satelliteServers = new SatelliteServers();
			g_satelliteServers.init();
			// Must follow GlobalSettings.init, since it reads the settings and may save them.
			setMySpeedClientHeaders();
		}

		appLog("start stage2");

		g_plugins = new Plugins();
		g_plugins.init();

		if (g_bSatellite == false) {
			g_publishTemplates = new PublishTemplates();
			g_alerts = new Alerts();
			g_alerts.init();
			g_ipaliases = new IPAliases();
			g_ipaliases.init();
			g_reportTemplates = new ReportTemplates();
			g_reportTemplates.init();
			g_arTickets = new AppletResultTickets();
			g_nqcLicenses = new NetQCheckLicenses();
			g_cloudLicenses = new CloudLicenses();
			g_catLicenses = new CATLicenses();
			g_actGroups = new ACTGroups();
			g_actGroups.init();
			g_acts = new ACTs();
			g_publications = new Publications();
			g_publications.init();
			g_database = new Database();

			// When no database is found, the older layout is upgraded before the monitor manager
			// and users are set up.
			if (!g_database.exists()) {
				new V7DatabaseUpgrade().doUpgrade();
			}

			g_monitormanager = new MonitorManager();
			//check if old VisualPulse database exists
			if(new File(VisualPulseDbDir().toString()).isDirectory())
				new VisualPulseV6DatabaseUpgrade(); /* upgrade old VisualPulse database */
			
			AppletConfig.init();
			g_users = new Users();
			g_users.init();
		}

		appLog("start stage3");

		// Runs before the server starts, so conflicting files are already renamed when requests
		// arrive.
		cleanPublishNqcHbss();

		g_server = new PriraVik();

		// In satellite mode only the satellite thread runs; the server object exists but its start
		// is never called.
		if (g_bSatellite) {
			g_satThread = new SatelliteServerThread();
			g_satThread.start();
		} else {
			g_server.start();
			g_sharedConfig.startUpdateThread();
			IO.mkdirs(new File(dbDir(), "aaa"));
			IO.mkdirs(new File(alertLogDir(), "aaa"));
			IO.mkdirs(new File(extDir(), "aaa"));
			doUpgrade();
			if (g_bHeadless == false) {
				g_appFrame = new AppFrame();
				g_appFrame.init();
			}
			// Reads the server's bind address and port, so it must follow g_server.start.
			restartLocalRA(); 
			g_cloudmanager = new CloudManager();
			g_cloudmanager.start();
			g_cloudregister = new CloudRegister();
			g_cloudregister.start();
		}

		appLog("start stage4");

		startMemoryLogger();
	}

	/**
	 * Stays null in satellite mode, since only the non-satellite path of start fills it.
	 */
	private static Vector m_hOut = null;

	public static Vector getMySpeedClientHeaders() {
		return m_hOut;
	}

	/**
	 * Builds the HTTP response header list: lines from headersm.txt plus required defaults first,
	 * then lines from headers.txt not already in that list. headersm.txt is rewritten only when a
	 * default was added, and matching is by exact string, so a differently formatted variant does
	 * not prevent adding a default.
	 */
	public static void setMySpeedClientHeaders() {
		Vector hManual = new Vector();
		boolean bRewriteManual = false;

		GlobalSettings gs = getGlobalSettings(false);

		/* read manual headers for this version */
		String[] sManual = IO.readFileLines(headersManFileName());
		for (int i = 0; sManual != null && i < sManual.length; i++) {
			hManual.addElement(sManual[i]);
		}

		/* add in the default x-frame-options */
		if (!hManual.contains("X-Frame-Options: deny")) {
			bRewriteManual = true;
			hManual.addElement("X-Frame-Options: deny");
		}

		/* add in the default access control allow origin */
		if (!hManual.contains("Access-Control-Allow-Origin: *")) {
			bRewriteManual = true;
			hManual.addElement("Access-Control-Allow-Origin: *");
		}

		/* introduce new headers settings from setup if not present */
		if (getGlobalSettings(false).isPragmaAndCacheControl()) {
			// The setting is migrated once: it is cleared and saved, and its two headers move into
			// headersm.txt, so later boots keep them only through that file.
			gs.setPragmaAndCacheControl(false);
			gs.doSave();
			if (!hManual.contains("Cache-Control: no-store")) {
				bRewriteManual = true;
				hManual.addElement("Cache-Control: no-store");
			}
			if (!hManual.contains("Pragma: no-cache")) {
				bRewriteManual = true;
				hManual.addElement("Pragma: no-cache");
			}
		}

		/* look for "secure-only setting" and use it to manage the strict-transport-security header in the headersm.txt file */
		if (getGlobalSettings(false).isCookieSetSecure()) {
			if (!hManual.contains("Strict-Transport-Security: max-age=63072000; includeSubdomains; preload")) {
				bRewriteManual = true;
				hManual.addElement("Strict-Transport-Security: max-age=63072000; includeSubdomains; preload");
			}
		}

		if (bRewriteManual) {
			IO.delete(headersManFileName());
			String[] sManualOut = new String[hManual.size()];
			for (int i = 0; i < sManualOut.length; i++) {
				sManualOut[i] = (String) hManual.elementAt(i);
			}

			IO.writeFileLines(headersManFileName(), sManualOut);
		}

		/* read existing headers, adding to vector if not present in manual list */
		Vector hAdd = new Vector();
		String[] sHeaders = IO.readFileLines(headersFileName());
		for (int i = 0; sHeaders != null && i < sHeaders.length; i++) {
			if (!hManual.contains(sHeaders[i])) {
				hAdd.addElement(sHeaders[i]);
			}
		}

		m_hOut = new Vector();
		m_hOut.addAll(hManual);
		m_hOut.addAll(hAdd);
	}

	private static void cleanPublishNqcHbss() {
		// Each top-level file name in the html5 folder is collected, skipping dot names and
		// subfolders. A file of the same name anywhere under publish, nqc or hbss gets a
		// "conflict-" prefix, so publish/x/index.html becomes publish/x/conflict-index.html when
		// index.html is in the html5 folder. Exceptions are logged, not rethrown.
		try {
			Hashtable   h;

			h = new Hashtable();
			h = loadHtml5Dir(html5Dir(), h);
			getFileList(publishDir(), h);
			getFileList(nqcWWWDir(), h);
			getFileList(hbssWWWDir(), h);
		} catch (Exception e) {
			appLog("cleanPublishNqcHbss exception:" + e.getMessage());
		}
	}

	private static Hashtable loadHtml5Dir(File fd, Hashtable h) {
		int         i;
		String[]    sList;

		sList = ((fd.exists() && fd.isDirectory()) ? fd.list() : null);

		for (i = 0; sList != null && i < sList.length; i++) {
			if (sList[i] == null || sList[i].startsWith(".") || new File(fd, sList[i]).isDirectory()) {
				continue;
			}
			h.put(sList[i], sList[i]);
		}

		return h;
	}

	private static void getFileList(File fd, Hashtable hNoFiles) {
		int         i;
		String[]    sList;
		File        f;

		sList = ((fd.exists() && fd.isDirectory()) ? fd.list() : null);

		for (i = 0; sList != null && i < sList.length; i++) {
			if (sList[i] == null || sList[i].startsWith(".")) {
				continue;
			}
			f = new File(fd, sList[i]);
			if (f.isDirectory()) {
				getFileList(f, hNoFiles);
			} else if (hNoFiles.get(sList[i]) != null) {
				/* file name also present in the html5 directory, rename to keep both */
				f.renameTo(new File(fd, "conflict-" + sList[i]));
			}
		}
	}

	private static MemoryLogger g_memoryLogger;

	private static void startMemoryLogger() {
		boolean     b;

		try {
			// The memory logger starts only when this class loads; a ClassNotFoundException is
			// logged and start continues.
			Class.forName("java.lang.management.RuntimeMXBean");
			b = true; /* class exists, we're ok */
		} catch (Exception e) {
			b = false;
			appLog("MemoryLogger code in JVM not present, not starting");
		}

		appLog("Boot.startMemoryLogger " + (b ? "true" : "false"));

		if (b) { /* class present, run */
			g_memoryLogger = new MemoryLogger();
			g_memoryLogger.start();
		}
	}

	/**
	 * Restarts the embedded remote agent: stops a running one and waits up to 100 × 100 ms = 10
	 * seconds for it, finds or creates the local agent instance, then starts the agent signed for
	 * the server's bind address and port. Returns false without agents, a local agent or a server,
	 * or when saving a new instance fails.
	 */
	public static boolean restartLocalRA() {
		//talk to an agent instance
		Agent localAgent;
		Agents agents;
		AgentInstances instances;
		AgentInstance localInstance;
		GlobalSettings gs;
		String localInstanceId, sid;
		String sserver;
		int nStatus;

		agents = getAgents(false);
		instances = getAgentInstances();
		if (agents != null) {

			if (priravik.rta.Boot.isRunning()) { // make sure its stopped
				priravik.rta.Boot.stop();
				// it stops on its own shutdown thread: wait for that before starting it again
				for (int i = 0; i < 100 && priravik.rta.Boot.isRunning(); i++) {
					try { Thread.sleep(100); } catch (InterruptedException e) {}
				}
			}
			localAgent = agents.getLocalAgent(true);
			PriraVik server = getServer();
			if (localAgent != null && server != null) {

				gs = Boot.getGlobalSettings(false);
				localInstanceId = gs.getLocalAgentInstanceId();
				if (localInstanceId == null) {
					localInstance = null;
				} else {
					localInstance = instances.getInstance(localInstanceId);
				}

				// A missing instance id, an unknown instance, or an instance whose agent no longer
				// exists all lead to a fresh "Local Server" instance.
				if (localInstance == null || (agents.getAgent(localInstance.getRTAId())) == null) {
					instances = getAgentInstances();
					gs = getGlobalSettings(true);
					localInstance = instances.createInstance(localAgent, "Local Server", AgentInstance.TYPE_LOCALSERVER, null);
					if (localInstance != null) {
						gs.setLocalAgentInstanceId(localInstance.getInstanceId());
						// The instance list and a cloned settings object are saved together, and
						// only status 1 counts as success.
						nStatus = ISharedConfig.save(new ISharedConfig[] {instances, gs}, null, null, null).status;
						if (nStatus != 1) {
							return false;
						}
					}
				}

				sserver = server.getBindAddress()+":"+server.getBindPort();
				sid = localInstance.getExeSignature(sserver);
				appLog("restartLocalRA calling agent start id="+localAgent.getAgentId());
				priravik.rta.Boot.setSignedInfo(sid);
				priravik.rta.Boot.start(true);
				return true;
			}
		}
		return  false;
	}

	/**
	 * Moves each agent's URL table into publications, each key becoming a path under /publish with
	 * a slash added when missing. A value of "#" turns on a name prompt, any other value is used
	 * as the fixed ID, and the first test's spec id is attached when one exists. The URLs are then
	 * deleted and the agents saved, so a later run finds none.
	 */
	private static void doUpgrade() {
		Publications ua = getPublications(false);
		Agent[] a;
		Hashtable h;
		Enumeration en;
		Agents agents = getAgents(true);
		a = agents == null ? null : agents.getAgents();
		for (int i = 0; a != null && i < a.length; i++) {
			h = a[i].getURLs();
			en = h == null ? null : h.keys();
			while (en != null && en.hasMoreElements()) {
				Publication u;
				String     url;
				String     v;
				url = (String) en.nextElement();
				v = (String) h.get(url);
				u = ua.createPublication("/publish" + (url.startsWith("/") ? "" : "/") + url, a[i].getFriendlyName(), Publication.TYPE_RA);
				u.setRAAgentId(a[i].getAgentId());
				try {
					u.setTestSpecId((a[i].getTests()[0].getTestSpecId()));
				} catch (Exception e) {
				}
				if ("#".equals(v)) {
					u.setRASIDPrompt(true, "Please enter your name");
				} else {
					u.setRASIDPrompt(false, v);
				}
				u.createPage(u.getUrl() != null, null);
			}
			if (h != null && h.size() > 0) ua.save(null, null, null, 0);
			a[i].deleteURLs();
			agents.save(null, null, null, 0);
		}
	}

	public static void shutdown() {
		Boot.stop();
		System.exit(0);
	}

	public static synchronized void debuglog(String m) {
		File f;

		// Appends only when debug.log.txt already exists in storage, so creating that file turns
		// debug logging on.
		f = new File(storageDir(), "debug.log.txt");

		if (f.exists()) {
			IO.append(f.toString(), m);
		}
	}

	public static void appLogSql(String message, int code, long intervalMinutes) {
		appLog("sql", message, code, intervalMinutes);
	}

	public static void appLog(String message, int code, long intervalMinutes) {
		appLog(null, message, code, intervalMinutes);
	}

	/* ** managing list of satellite's online ** */ 

	public static Hashtable getActiveSatelliteList() {
		return g_satht;
	}

	public static Hashtable getPreviousManualList() {
		return g_previousmanualht;
	}

	public static String[] cutNameAndIp(String sInput, boolean bTestSpec) {
		String sIp = null;
		String sName = null;

		if (sInput == null) {
			return null;
		}

		sName = sInput; /* | ACTLocal1(127.0.0.1) | */
		sIp = sInput;

		if (sName.startsWith("*") && !sName.startsWith("**thisserver") && !sName.startsWith("**otherserver")) {
			/* is legacy format */
			sName = sName.substring(1);
		}
		if (sIp.startsWith("*") && !sIp.startsWith("**thisserver") && !sIp.startsWith("**otherserver")) {
			/* is legacy format */
			sIp = sIp.substring(1);
		}

		int nBeginPort = sIp.indexOf(":");
		int nBeginIp = sName.indexOf("(");
		int nEndIp = sName.indexOf(")");

		if (nBeginIp > 0 && nEndIp > 0) { /* is name(ip) pair */
			if (bTestSpec) {
				sIp = sIp.substring(nBeginIp + 1, nEndIp);
			} else {
				/* parse up to :port if present, otherwise to ) */
				sIp = sIp.substring(nBeginIp + 1, (nBeginPort > 0 ? nBeginPort : nEndIp));
			}
			sName = sName.substring(0, nBeginIp); /* ACTLocal1 */
		}

		return new String[] { sName, sIp };
	}

	public static SatelliteTableObject getActiveSatelliteObjectByName(String sName) {

		if (sName == null) {
			return null;
		}

		String sKey;
		Enumeration enumActive;
		SatelliteTableObject hto;

		enumActive = g_satht.keys();

		while (enumActive.hasMoreElements()) {
			sKey = (String) enumActive.nextElement();
			hto = (SatelliteTableObject) g_satht.get(sKey);
			if (hto.name.equals(sName)) {
				return hto;
			}
		}
		return null;
	}

	public static SatelliteTableObject getActiveSatelliteObject(String sMachine) {

		if (sMachine == null) {
			return null;
		}

		String[] sNameIp = cutNameAndIp(sMachine, false); /* splits into {name, ip} */

		String sKey;
		Enumeration enumActive;
		SatelliteTableObject hto;

		enumActive = g_satht.keys();

		while (enumActive.hasMoreElements()) {
			sKey = (String) enumActive.nextElement();
			hto = (SatelliteTableObject) g_satht.get(sKey);
			// When the input had no name part, name equals ip and a matching ip is enough;
			// otherwise both the ip and the friendly name must match.
			if (hto.ip.equals(sNameIp[1]) && sNameIp[0].equals(sNameIp[1])) { /* test spec is ip only, so just match ip*/
				return hto;
			} else if (hto.ip.equals(sNameIp[1]) && sNameIp[0] != null && hto.name.equals(sNameIp[0])) { /*as we might sent name along, try to match address an hfriendlyName*/
				return hto;
			}
		}
		return null;
	}

	public static String getActiveSatelliteListIp(String sMachine) {
		if (sMachine == null) {
			return null;
		}

		SatelliteTableObject shto = getActiveSatelliteObject(sMachine);

		return (shto == null ? null :	(shto.ip));
	}

	public static void setActiveSatelliteEntry(String sBoardUID, String sIP, String sPort, String sFriendlyName, int nStatus, int nEnabled) {

		// Disabled entries and null UIDs are ignored, and a null friendly name falls back to the
		// UID. Entries are keyed by UID, so a later call for the same board replaces its entry.
		if (nEnabled == 0 || sBoardUID == null) {
			return;
		}

		if (sFriendlyName == null) {
			sFriendlyName = sBoardUID;
		}

		SatelliteTableObject sto = new SatelliteTableObject();
		sto.boarduid = sBoardUID;
		sto.ip = sIP;
		sto.port = sPort;
		sto.name = sFriendlyName;
		sto.status = nStatus;
		g_satht.put(sBoardUID, sto);
		return;
	}

	public static int loghtsize() {
		return g_loght.size();
	}

	public static void appLogWhich(String sLog, String sMessage) {
		if (sLog == null) {
			appLog(sMessage);
		} else {
			appLog(sMessage, sLog);
		}
	}

	public static void appLog(String sLog, String sMessage, int nCode, long nIntervalMinutes) {
		long   nLastTimeDumped = 0;
		long   nQuietMillis;

		// Throttles per code. The first message for a code is logged and its time stored; later
		// ones are logged only once nIntervalMinutes have passed, and messages inside the window
		// are dropped. For example, 10 minutes is 600000 ms. Codes are shared across all log
		// names.
		nQuietMillis = nIntervalMinutes * 60 * 1000;

		if (g_loght.get(nCode) == null) {
			appLogWhich(sLog, sMessage);
			g_loght.put(nCode, "" + System.currentTimeMillis());
		} else {
			try {
				nLastTimeDumped = Long.parseLong((String) g_loght.get(nCode));
			} catch (Exception e) {
			}
			if (System.currentTimeMillis() > nLastTimeDumped + nQuietMillis) {
				appLogWhich(sLog, sMessage);
				g_loght.remove(nCode);
				g_loght.put(nCode, "" + System.currentTimeMillis());
			}
		}
	}

	public static void appLog(String m) {
		appLog(m, null);
	}

	public static void appLog(String m, boolean bToScreen) {
		appLog(m, null, bToScreen);
	}

	public static void appLog(String m, String sLog) {
		appLog(m, sLog, false);
	}

	/* appLog(message message, String sFile) -> appLog(message, sFile, bToScreen = false) */

	public static synchronized void appLog(String m, String sLog, boolean bToScreen) {
		File f;
		UTCDate u;

		if (bToScreen && g_consoleLog != null) {
			g_consoleLog.printToScreen(m);
		}

		if (sLog == null) {
			System.out.println(new Date().toGMTString() + " - " + m); /* if no file specified, simple log message to console */
		} else {
			u = new UTCDate();
			// Daily file: the log name, then year, two-digit month and two-digit day joined by
			// dashes, then ".txt", so month 6 is written as 06. Each line gets a GMT timestamp.
			f = new File(logsDir(), sLog + (u.getYear() + 1900) + "-" + U.zfill(u.getMonth() + 1, 2) + "-" + U.zfill(u.getDate(), 2) + ".txt");
			IO.append(f.toString(), new Date().toGMTString() + " - " + m);
		}
	}

	/* appLog(message message, String sFile) -> appLog(message, sFile, bToScreen = false, bIgnoreIfFileNotExists = false) */

	public static synchronized void appLog(String m, String sLog, boolean bToScreen, boolean bIgnoreIfFileNotExists) {
		File f;
		UTCDate u;

		if (bToScreen && g_consoleLog != null) {
			g_consoleLog.printToScreen(m);
		}

		if (sLog == null) {
			System.out.println(new Date().toGMTString() + " - " + m); /* if no file specified, simple log message to console */
		} else {
			u = new UTCDate();
			// Monthly file, whose date part has no separators, and lines carry no timestamp. With
			// bIgnoreIfFileNotExists set, only an existing file is appended to.
			f = new File(logsDir(), sLog + (u.getYear() + 1900) + U.zfill(u.getMonth() + 1, 2) + ".log.txt");
			if (!bIgnoreIfFileNotExists || f.exists()) {
				IO.append(f.toString(), m);
			}
		}
	}

	public static void main(String[] args) {
		File        f, f2;
		boolean     bNoJvmCheck;
		boolean     bNoLockCheck;

		// Must come first, because appName, the license setup and start all branch on it.
		g_bSatellite = new File(exeDir(), "satellite.id").exists();
		IO.mkdirs(new File(storageDir(), "aaa"));

		appLog("main() satellite " + (g_bSatellite ? "true" : "false"));

		if (g_bSatellite) {
			g_satOptions = new SatelliteServerOptions();
			if (g_satOptions.isOK() == false) { // bad satellite.ini, force quit

				if (OS.isWindows()) {
					appLog("The file satellite.ini could not be found or is corrupt. Please try reinstalling this package.", true);
				} else {
					appLog("The file satellite.ini could not be found (or is corrupt). Please ensure that the satellite.ini file downloaded from MyConnection Server is present in the satellite server's installation directory. If it is already present, please check that this process is permitted to read from it. If you continue to get problems, please try re-downloading the satellite.ini file and trying again.", true);
				}
				System.exit(-1);
			}
		}

		f = new File(storageDir(), "example_myspeed.ini");
		f2 = new File(storageDir(), "myspeed.ini");

		// The example ini is renamed into place only when no myspeed.ini exists, so an existing
		// file is never overwritten.
		if (!f2.exists() && f.exists()) {
			f.renameTo(f2);
		}

		g_bHeadless = false;

		bNoJvmCheck = false;
		bNoLockCheck = false;

		for (int i = 0; args != null && i < args.length; i++) {
			if ("-nogui".equals(args[i])) {
				g_bHeadless = true;
			} else if (args[i].startsWith("-nojvmcheck")) {
				bNoJvmCheck = true;
			} else if (args[i].startsWith("-nofilelock")) {
				bNoLockCheck = true;
			}
		}

		/* on unix, check that the jvm comes from a supported vendor */

		String sVer;

		readVerInfo();

		if (bNoJvmCheck == false && OS.isAnyUnix()) {
			sVer = System.getProperty("java.vendor");

			// On Unix-like systems without -nojvmcheck, the lower-cased vendor must contain one of
			// four names; a null vendor also fails. Failure prints the explanation and exits with
			// code 230.
			if (sVer == null ||
					sVer.toLowerCase().indexOf("sun") < 0 &&
					sVer.toLowerCase().indexOf("ibm") < 0 &&
					sVer.toLowerCase().indexOf("oracle") < 0 &&
					sVer.toLowerCase().indexOf("apple") < 0) {
				appLog(appName() + " supports only the Sun Microsystems and IBM Java Virtual", true);
				appLog("Machines (JVMs). The JVM currently in use is supplied by '" + sVer + "'. To", true);
				appLog("upgrade to the Sun Microsystems JVM, visit http://java.sun.com. If this is", true);
				appLog("already installed, then you are receiving this message because it is not", true);
				appLog("the default JVM. Please ensure that the install location of the Sun JVM", true);
				appLog("appears in your PATH environment variable before any other JVM.", true);
				appLog("You can check which JVM is run by default by typing 'which java'.", true);
				appLog("", true);
				appLog("To disable this JVM check [NOT RECOMMENDED], you can add '-nojvmcheck' to", true);
				appLog("the " + appName() + " command line.", true);
				System.exit(230);
			}
		}

		if (g_bSatellite == false) {
			// The three helpers back the primary, secondary and third license logic. Satellites
			// get none, which is why many license getters test g_bSatellite first.
			g_lh = new LHelp(storageDir(), appName(), "MCS", version() / 10000, build());
			g_lh2 = new LHelp(storageDir(), appName(), "MCSO", version() / 10000, build());
			g_lh3 = new LHelp(storageDir(), appName(), "ICC", version() / 10000, build());
			g_luComponent = new LiveUpdateComponent();
		}

		f = new File(storageDir(), "boot.txt");
		// boot.txt marks a first boot and is deleted, so only this start counts as first; the
		// banner then adds " (*)".
		g_bFirstBoot = f.exists();

		if (g_bFirstBoot) {
			f.delete();
		}

		// Without -nofilelock, a held lock ends the process with code 234. With a GUI, the user is
		// first offered the service page and told to restart the service when it does not respond.
		if (bNoLockCheck) {
			appLog("Lock test overriden, continuing");
		} else if (!LockFile.getLock()) {
			appLog("Fail to obtain lock, terminating, process already running");

			if (!g_bHeadless &&
					JOptionPane.showConfirmDialog(
							null,
							appName() + " is already running (possibly in the background as a service). Would you like to view the service web page?",
							appName(),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.INFORMATION_MESSAGE
					) == JOptionPane.YES_OPTION
					&& !Install.showService(30000)) {
				JOptionPane.showMessageDialog(
						null,
						appName() + " does not appear to be bound to a port, or is not responding. Please try stopping the service (using the 'Services' item in Control Panel / Administrative Tools), waiting 60 seconds, then running " + appName() + " from the Start Menu again.",
						appName(),
						JOptionPane.INFORMATION_MESSAGE
				);
			}
			System.exit(234);
			return;
		} else {
			appLog("Lock obtained successfully");
		}

		String      sBootTime;

		sBootTime = (new Date()).toGMTString();

		appLog("-------------------------------------------------------------");
		appLog(appNameVerBuild() + (g_bFirstBoot ? " (*)" : ""));
		appLog(copyrightText());
		appLog("Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
		appLog("Boot at " + sBootTime);
		if (OS.isWindows() && INI.isTryRunAsService()) {
			String service = getServiceIName();
			System.out.println("Attempting to run service: " + service);
			// With the INI option on Windows, when both NT checks succeed this process exits with
			// 0 instead of starting itself.
			if (NT.svcStatus(service) != 0 && NT.svcRun(service)) {
				NT.log("+ntsvc run");
				System.exit(0);
			}
		}
		start(false);

		if (OS.isAnyUnix() && isHeadless()) {
			// A shutdown file left from an earlier run is removed before ShutdownManager.init
			// runs.
			if (IO.exists(ShutdownManager.filename())) {
				appLog("MyConnectionServer shutdown file exists, removing");
				IO.delete(ShutdownManager.filename());
			}
			g_shutdown = new ShutdownManager();
			g_shutdown.init();
		}
	}

	public static String getServiceIName() {
		if (g_bSatellite && g_satOptions != null) {
			// Satellite services are named "mcsss-" plus the ssid option, or "mcsss-X" when the
			// option is missing.
			String sSSID = g_satOptions.getOption("ssid", "X");
			return "mcsss-" + sSSID; /* Assigned name */
		} else {
			return Install.getIName();
		}
	}

	private static ThreadPoolExecutor g_threadPool;
	private static AppFrame           g_appFrame;
	private static UDB                g_udb = new UDB();
	private static Database           g_database;
	private static SharedConfig       g_sharedConfig;
	private static SharedDatabase     g_sharedDatabase;
	private static Agents             g_agents;
	private static AgentInstances     g_agentInstances;
	private static Machines           g_machines;
	private static SatelliteServers   g_satelliteServers;
	private static SQLConfigs         g_sqlConfigs;
	private static IPToISP            g_ipToISP;
	private static ACL                g_acl;
	private static PublishTemplates   g_publishTemplates;
	private static PublishedConfigs   g_publishedConfigs;
	private static CATLicenses        g_catLicenses;
	private static ACTs               g_acts;
	private static ACTGroups          g_actGroups;
	private static Users              g_users;
	public  static final int          MSSBOOT         = 1000;
	public  static final int          MSSDBCON        = 1100;
	public  static final int          RASST           = 1200;
	public  static final int          RAU             = 1300;
	public  static final int          RASM            = 1400;
	public  static final int          RARTAP          = 1500;
	public  static final int          RAAT            = 1600;
	public  static final int          RAB             = 1700;
	public  static final int          RAATI           = 1800;
	public  static final int          MSSSE           = 1900;
	public  static final int          MSSACT          = 2000;
	public  static final int          MSSACTS         = 2100;
	public  static final int          MSSALT          = 2200;
	public  static final int          MSSALTS         = 2300;
	public  static final int          MSSCR           = 2400;
	public  static final int          MSSCM           = 2500;
	public  static final int          MSSCACT         = 2600;
	public  static final int          MSSDF           = 2700;
	public  static final int          MSSMSS          = 2800;
	public  static final int          MSSMSC          = 2900;
	public  static final int          MSSSQLC         = 3000;
	public  static final int          MSSSQLCS        = 3100;
	public  static final int          MSPFWTC         = 3200;
	public  static final int          MSSCLCL         = 3300;
	public  static final int          MSSCLL          = 3400;
	public  static final int          MSSCLLS         = 3500;
	public  static final int          MSSCLCA         = 3600;
	public  static final int          MSSTIDF         = 3700;
	public  static final int          MSSWSP          = 3800;
	public  static final int          MSSMF           = 3900;
	public  static final int          MSSMFR          = 4000;
	private static IP2CC              g_ip2cc;
	private static NetQCheckLicenses  g_nqcLicenses;
	private static AppletResultTickets g_arTickets;
	private static CloudLicenses      g_cloudLicenses;

	private static SatelliteServerThread  g_satThread;
	private static SatelliteServerOptions g_satOptions;
	private static LiveUpdateComponent g_luComponent;
}
