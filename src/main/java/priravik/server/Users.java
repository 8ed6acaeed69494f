/*
 * Keeps the server's user accounts in a table keyed by username, loaded from users.db where each
 * line is a username, '=' and a User.toString() value. The constructor loads the file and then
 * makes sure public, satellite and admin entries exist. init registers the file with the shared
 * configuration, whose change hook calls updateConfig; that reloads the table from disk and
 * discards in-memory edits. Changes made with addUser, updateUser and deleteUser stay in memory
 * until doSave serialises the whole table.
 */
package priravik.server;

import com.pelvetro.crypt.SHA;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Users extends ISharedConfig {

	private static File FILE = new File(Boot.storageDir(), "users.db");

	/**
	 * Username to User map; it is replaced with a new table on every load.
	 */
	private Hashtable m_users;

	public Users() {
		load();
	}

	protected String getFileName() {
		return FILE.toString();
	}

	public void init() {
		Boot.getSharedConfig().addHook(FILE, this, FileChangeSpec.TYPE_ASCII);
	}

	public User addUser(String username, String passwordHash) {
		User user = new User(username, passwordHash);

		m_users.put(username, user);
		return user;
	}

	public void updateUser(String username, User user) {
		m_users.put(username, user);
	}

	/**
	 * Removes the user from every access-control group before dropping the account, even when the
	 * username is not in the table.
	 */
	public boolean deleteUser(String username) {
		Boot.getACTGroups().releaseUserFromAllGroups(username);
		return (m_users.remove(username) != null ? true : false);
	}

	public User getUser(String username) {
		return (User) m_users.get(username);
	}

	public User[] getUsers() {
		Vector list = new Vector();
		Enumeration en = m_users.elements();

		while (en.hasMoreElements())
			list.addElement(en.nextElement());

		return (User[]) Util.renderVector(list, User.class);
	}

	public User getPublicUser() {
		return (User) m_users.get("public");
	}

	public User getSatelliteUser() {
		return (User) m_users.get("satellite");
	}

	private void load() {
		m_users = new Hashtable();

		if (FILE.exists()) {
			DataInputStream din = null;

			try {
				din = new DataInputStream(new FileInputStream(FILE));

				String line;

				// Reads one "username=settings" line at a time.
				while ((line = din.readLine()) != null) {
					int nSplit = line.indexOf('=');
					String username = (nSplit > 0 ? line.substring(0, nSplit)
							: null);
					// A line is skipped when '=' is the first or last character or absent, or when
					// fromString rejects it, e.g. "=x", "bob=" or a missing authmask.
					User user = ((nSplit > 0 && nSplit < line.length() - 1) ? User
							.fromString(username, line.substring(nSplit + 1))
							: null);

					if (username != null && user != null)
						m_users.put(username, user);
				}
			} catch (Exception e) {

			} finally {
				// An exception ends reading but keeps the users parsed so far, and the default
				// accounts below are still added.
				try {
					din.close();
				} catch (Exception e) {
				}
			}
		}

		// Create the default public user if missing
		if (!m_users.containsKey("public")) {
			// The default public account has no password and gets ten viewing and module bits but
			// no admin bits.
			User user = addUser("public", null);

			user.setAuthorised(User.AUTH_LOGIN, true);
			user.setAuthorised(User.AUTH_GENERAL, true);
			user.setAuthorised(User.AUTH_MAINMENU, true);
			user.setAuthorised(User.AUTH_DATABASE, true);
			user.setAuthorised(User.AUTH_DATABASEIPS, true);
			user.setAuthorised(User.AUTH_TESTING, true);
			user.setAuthorised(User.AUTH_RA, true);
			user.setAuthorised(User.AUTH_ACCESSCT, true);
			user.setAuthorised(User.AUTH_SATELLITE, true);
			user.setAuthorised(User.AUTH_MIRROR, true);
		}

		// Create the default satellite user if missing
		if (!m_users.containsKey("satellite")) {
			// Same bits as public. Saved without a password, this entry is rejected by fromString
			// on the next load and recreated here.
			User user = addUser("satellite", null);

			user.setAuthorised(User.AUTH_LOGIN, true);
			user.setAuthorised(User.AUTH_GENERAL, true);
			user.setAuthorised(User.AUTH_MAINMENU, true);
			user.setAuthorised(User.AUTH_DATABASE, true);
			user.setAuthorised(User.AUTH_DATABASEIPS, true);
			user.setAuthorised(User.AUTH_TESTING, true);
			user.setAuthorised(User.AUTH_RA, true);
			user.setAuthorised(User.AUTH_ACCESSCT, true);
			user.setAuthorised(User.AUTH_SATELLITE, true);
			user.setAuthorised(User.AUTH_MIRROR, true);
		}

		// The admin account uses the configured initial password, or getDefaultPassword when none
		// is set, stored as an SHA hash.
		if (!m_users.containsKey("admin")) {
			GlobalSettings settings = Boot.getGlobalSettings(true);
			String defpass = settings.getAdminPassword();

			if (defpass == null || "".equals(defpass))
				defpass = getDefaultPassword();

			// The master admin gets every permission
			addUser("admin", SHA.compute(defpass)).setAuthMask(
					Integer.MAX_VALUE);

			// The configured initial password is used only once: it is cleared and the settings
			// saved.
			settings.setAdminPassword("");
			settings.save(null, null, null, 1L);
		}
	}

	/**
	 * Compares the SHA of the default password with admin's stored hash; false if there is no
	 * admin.
	 */
	public boolean isAdminDefaultPassword() {
		User admin = getUser("admin");

		return ((admin != null && SHA.compute(getDefaultPassword()).equals(
				admin.getPasswordHash())) ? true : false);
	}

	public String getDefaultPassword() {
		return "admin123";
	}

	/**
	 * Writes one "username=settings" line per user, in the Hashtable's unspecified order.
	 */
	protected String doSave() {
		StringBuffer content = new StringBuffer();

		for (Enumeration keys = m_users.keys(); keys.hasMoreElements();) {
			String username = (String) keys.nextElement();
			User user = (User) m_users.get(username);
			content.append(username).append('=').append(user.toString())
					.append('\n');
		}
		FileWriter fout = null;
		try {
			String str = content.toString();
			String result = Boot.getSharedConfig().postUpdate(FILE, str,
					FileChangeSpec.TYPE_ASCII);
			// A null result from postUpdate means the content is also written to the local file;
			// any other result is returned to the caller unchanged.
			if (result == null) {
				fout = new FileWriter(FILE);
				fout.write(str);
			}

			return result;
		} catch (Exception e) {
			Boot.appLog("Users.doSave exception:" + e.getMessage());
			// Returns an error string instead of throwing; null means success.
			return "error:" + e;
		} finally {
			try {
				fout.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Called on external file change; reloads everything, so unsaved edits are lost.
	 */
	public boolean updateConfig() {
		load();
		return true;
	}

}
