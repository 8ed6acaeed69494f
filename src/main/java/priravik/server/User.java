/*
 * Holds one account's password hash, permission bitmask, lockout settings and logon page, and
 * converts the account to and from a comma-separated key=value settings string. fromString parses
 * a stored value and toString writes the same keys back, so the two must stay in step: pass and
 * logonpage use "-" for null, authmask is hexadecimal, and lockuntil is epoch milliseconds.
 * Permissions are single bits tested with a bitwise AND, so a check given several flags passes if
 * any one of them is set. The admin, satellite and public role checks depend only on the username,
 * not on the mask.
 */
package priravik.server;

public class User {

	/**
	 * Each AUTH_ constant is a distinct bit, so masks combine with | and the stored hex authmask
	 * is their sum, e.g. LOGIN|GENERAL|MAINMENU = 0x7.
	 */
	public static final int AUTH_LOGIN = 0x0001; // Show login page

	public static final int AUTH_GENERAL = 0x0002; // General SWMS view

	public static final int AUTH_MAINMENU = 0x0004; // Whether allowed to see
													// the main menu

	public static final int AUTH_ADMIN_ALL = 0x0008; // Grant/deny any Admin
														// function

	public static final int AUTH_DATABASE = 0x0010; // Access the database
													// module

	public static final int AUTH_DATABASEIPS = 0x0020; // View full IP addresses

	public static final int AUTH_TESTING = 0x0040; // Whether allowed to access
													// the testing features

	public static final int AUTH_RA = 0x0080; // View remote access module

	public static final int AUTH_ACCESSCT = 0x0100; // Manage and do access
													// control (and manage
													// groups)

	public static final int AUTH_SATELLITE = 0x0200; // Set data from another
														// server

	public static final int AUTH_MIRROR = 0x0400; // Allow users to mirror the
													// stats server's mirroring
													// functions

	public static final int AUTH_ADMIN_MODIFYUSER = 0x0800; // Modify a users
															// details

	public static final int AUTH_ADMIN_MODIFYACT = 0x1000; // Modify Access
															// control details
															// (and Groups)

	public static final int AUTH_ADMIN_MODIFYREMOTES = 0x2000; // Modify remote
																// access
																// details

	public static final int AUTH_ADMIN_MODIFYGENERAL = 0x4000; // Modify
																// general
																// system details
																// (db, log,
																// etc)

	public static final int AUTH_ADMIN_MODIFYALERTS = 0x8000; // Modify the
															// alerting
															// configurations

	public static final int AUTH_ADMIN_PUBLISH = 0x10000; // Create publishable
															// links

	private String m_username;
	private String m_passhash;
	private String m_logonPage;
	private int m_nSessionIdleMins;
	private int m_nMaxLoginAttempts;
	private int m_nLockoutTime;
	/**
	 * Epoch milliseconds; any time already passed, including 0, means the account is not locked.
	 */
	private long m_lLockedOutUntil;
	/**
	 * Bit set of AUTH_ flags, saved as hex by toString and read back by fromString.
	 */
	private int m_nAuthMask;

	/**
	 * Parses the part of a users.db line after "username=", e.g.
	 * "pass=abc,authmask=5,locktime=0,...", and returns null when the entry must be rejected.
	 */
	public static User fromString(String username, String settings) {
		KeyValueLine kvl = new KeyValueLine(settings, ",");
		User ret = new User(username);

		String tmp = kvl.get("pass");
		ret.m_passhash = ("-".equals(tmp) || "null".equals(tmp)) ? null : tmp;

		// Stays -1 when authmask is missing or not valid hex. OR-ing AUTH_GENERAL into -1 leaves
		// it -1, because every bit is already set, so the final check still sees the failure.
		int nAuthMask = -1;
		try {
			nAuthMask = Integer.parseInt(kvl.get("authmask"), 16);
		} catch (Exception e) {
		}
		// Every loaded user gets AUTH_GENERAL, e.g. "authmask=5" gives 0x5|0x2 = 0x7.
		ret.m_nAuthMask = nAuthMask |= AUTH_GENERAL;
		ret.m_nLockoutTime = Util.parseInt(kvl.get("locktime"), 0);
		ret.m_nMaxLoginAttempts = Util.parseInt(kvl.get("maxfails"), 0);
		ret.m_lLockedOutUntil = Util.parseLong(kvl.get("lockuntil"), 0);
		tmp = kvl.get("logonpage");
		ret.m_logonPage = (tmp != null && !"-".equals(tmp)) ? Util.dec(tmp)
				: null;
		// An entry is kept only with a parsed mask and either a password hash or the username
		// "public", so only the public account may load without a password.
		return ((nAuthMask != -1 && ("public".equals(username) || ret.m_passhash != null)) ? ret
				: null);
	}

	/**
	 * True if any one of the seven admin bits is set in the given mask.
	 */
	public static boolean isAnyAdmin(int authMask) {
		return isAuthorised(AUTH_ADMIN_ALL | AUTH_ADMIN_MODIFYACT
				| AUTH_ADMIN_MODIFYALERTS | AUTH_ADMIN_MODIFYGENERAL
				| AUTH_ADMIN_MODIFYREMOTES | AUTH_ADMIN_MODIFYUSER
				| AUTH_ADMIN_PUBLISH, authMask);
	}

	public boolean isAdminOrModifyAct() {
		return ((m_nAuthMask & AUTH_ADMIN_ALL) != 0 || (m_nAuthMask & AUTH_ADMIN_MODIFYACT) != 0);
	}

	private static boolean isAuthorised(int flags, int authMask) {
		return ((flags & authMask) != 0);
	}

	private User(String username) {
		m_username = username;
		// -1 makes getSessionIdleTime use the global server setting instead of a per-user value.
		m_nSessionIdleMins = -1; // default to global settings
	}

	public User(String username, String passHash) {
		this(username);
		m_passhash = passHash;
	}

	public String getUsername() {
		return m_username;
	}

	public String getPasswordHash() {
		return m_passhash;
	}

	public void setPasswordHash(String passwordHash) {
		m_passhash = passwordHash;
	}

	public String getLogonPage() {
		return m_logonPage;
	}

	public void setLogonPage(String logonPage) {
		m_logonPage = logonPage;
	}

	public boolean isAnyAdmin() {
		return isAnyAdmin(m_nAuthMask);
	}

	public boolean isMasterAdmin() {
		return "admin".equals(m_username);
	}

	public boolean isSatellite() {
		return "satellite".equals(m_username);
	}

	public boolean isPublic() {
		return "public".equals(m_username);
	}

	public boolean isAuthorised(int flag) {
		return isAuthorised(flag, m_nAuthMask);
	}

	public void setAuthorised(int flag, boolean set) {
		// Sets or clears only the given bits and leaves the others unchanged, e.g. clearing 0x2
		// from 0x7 gives 0x5.
		m_nAuthMask = set ? (m_nAuthMask | flag) : (m_nAuthMask & (~flag));
	}

	public void setAuthMask(int authMask) {
		m_nAuthMask = authMask;
	}

	public int getAuthMask() {
		return m_nAuthMask;
	}

	public void setMaxLoginAttempts(int maxLoginAttempts) {
		m_nMaxLoginAttempts = maxLoginAttempts;
	}

	public int getMaxLoginAttempts() {
		return m_nMaxLoginAttempts;
	}

	public void setLockoutTime(int lockoutTime) {
		m_nLockoutTime = lockoutTime;
	}

	public int getLockoutTime() {
		return m_nLockoutTime;
	}

	public void lockOut() {
		// Lockout time is in minutes, e.g. locktime 5 locks until now + 300000 ms; with 0 the lock
		// ends at once.
		m_lLockedOutUntil = System.currentTimeMillis() + (m_nLockoutTime * 60000L);
	}

	public boolean isLockedOut() {
		return (System.currentTimeMillis() < m_lLockedOutUntil);
	}

	public boolean canShowFullDBResuls() {
		return ((m_nAuthMask & AUTH_DATABASEIPS) != 0);
	}

	public long getSessionIdleTime() {

		// A per-user value is in minutes and is converted to milliseconds; -1 defers to the global
		// server idle time.
		return (m_nSessionIdleMins == -1 ? Boot.getGlobalSettings(false)
				.getServerSessionIdleTime() : (m_nSessionIdleMins * 60000L));
	}

	public String toString() {
		StringBuilder str = new StringBuilder();

		str.append("pass=").append(m_passhash == null ? "-" : m_passhash)
				.append(",");

		// Written in base 16 so fromString can parse it with radix 16, e.g. the admin mask
		// Integer.MAX_VALUE is stored as 7fffffff.
		str.append("authmask=").append(Integer.toString(m_nAuthMask, 16))
				.append(",");
		str.append("locktime=").append(m_nLockoutTime).append(",");
		str.append("maxfails=").append(m_nMaxLoginAttempts).append(",");
		str.append("lockuntil=").append(m_lLockedOutUntil).append(",");

		// Encoded with Util.enc, so a page containing commas or '=' survives the key=value format;
		// fromString decodes it with Util.dec.
		str.append("logonpage=")
				.append(m_logonPage == null ? "-" : Util.enc(m_logonPage));

		return str.toString();
	}

}
