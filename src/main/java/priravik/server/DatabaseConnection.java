package priravik.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** The Database Connection.
 */
public class DatabaseConnection {
	/** The connection */
	private		Connection	m_conn;

	/** The SQL config. */
	private		SQLConfig	m_config;

	/** Constructor.
	 */
	public DatabaseConnection(SQLConfig config) {
		// A null config is kept here; isSSL then reports false, but open and getConnection read
		// the type without a null check.
		m_config = config;
	}

	/** Returns true if SSL needs to be used (MySQL only).
	 * @return True if SSL needs to be used.
	 */
	private boolean isSSL() {
		// SSL is only honoured for type 1; for any other type the SSL flag is ignored.
		if(m_config != null && m_config.isSSL()) {
			if(m_config.getType() == SQLConfig.SQL_TYPE_MYSQL) {
				return true;
			}
		}
		return false;
	}

	/** Open the connection.
	 * @return True if the connection was opened successfully.
	 * @exception SQLException if a SQL error occurs.
	 */
	public boolean open() throws SQLException {
		// These are JVM-wide system properties, so they apply to every SSL connection in the
		// process. They must be set before the driver connects so the handshake sees them. A null
		// INI value leaves any earlier setting in place.
		if(isSSL()) {
			String path;
			path = INI.getSSLClientKeystore();
			if(path != null) {
				System.setProperty("javax.net.ssl.keyStore", path);
			}
			path = INI.getSSLClientKeystorePass();
			if(path != null) {
				System.setProperty("javax.net.ssl.keyStorePassword", path);
			}
			path = INI.getSSLCAKeystore();
			if(path != null) {
				System.setProperty("javax.net.ssl.trustStore", path);
			}
			path = INI.getSSLCAKeystorePass();
			if(path != null) {
				System.setProperty("javax.net.ssl.trustStorePassword", path);
			}
			Boot.appLogSql("keyStore=" + System.getProperty("javax.net.ssl.keyStore") + ", trustStore=" + System.getProperty("javax.net.ssl.trustStore"), 1101, 0);
		}

		// A driver failure and an unsupported type are reported separately. getConnection returns
		// null only for a type other than 1 or 2.
		if(loadDriver() == false) {
			Boot.appLogSql("SQL Error: Could not load driver for type '" + m_config.getType() + "'.", 1102, 0);
			return false;
		}
		m_conn = getConnection();
		if(m_conn == null) {
			Boot.appLogSql("SQL Error: Server type '" + m_config.getType() + "' is unsupported", 1103, 0);
			return false;
		}
		return true;
	}

	/** Loads the correct driver (type 1 is MySQL, type 2 is MS SQL Server).
	 * @return true if a driver was loaded that can be used.
	 */
	private boolean loadDriver() {
		int type = m_config.getType();
		// Drivers are loaded on demand. The load is retried only when this type's driver is
		// missing, then the check is repeated.
		if((type == SQLConfig.SQL_TYPE_MSSQL && SQLConfigs.isMSSQLDriverLoaded() == false) ||
				(type == SQLConfig.SQL_TYPE_MYSQL && SQLConfigs.isMySQLDriverLoaded() == false)) {
			SQLConfigs.tryLoadSQLDrivers();
		}
		if((type == SQLConfig.SQL_TYPE_MSSQL && SQLConfigs.isMSSQLDriverLoaded() == true) ||
				(type == SQLConfig.SQL_TYPE_MYSQL && SQLConfigs.isMySQLDriverLoaded() == true)) {
			return true;
		}
		return false;
	}

	/** Returns the correct connection.
	 * @return The correct connection based on the type of SQL server.
	 * @exception SQLException if a SQL error occurs.
	 */
	private Connection getConnection() throws SQLException {
		String path = isSSL() ? "?useSSL=true" : "";
		switch(m_config.getType()) {
		case SQLConfig.SQL_TYPE_MYSQL:
			return DriverManager.getConnection(
					"jdbc:mysql://" + m_config.getServer() + ":" + m_config.getPort() + "/" + m_config.getDatabaseName() + path,
					m_config.getUsername(), m_config.getPassword());

		case SQLConfig.SQL_TYPE_MSSQL:
			// With a trusted connection, no user or password is put in the URL.
			return DriverManager.getConnection(
					"jdbc:sqlserver://" + m_config.getServer() + ":" + m_config.getPort() + ";database=" + m_config.getDatabaseName()
					+ ((m_config.isTrustedConnection()) ? ";Trusted_Connection=true" : ";user=" + m_config.getUsername() + ";password=" + m_config.getPassword()));

		default:
			break;
		}
		return null;
	}

	/** Run a query and return the resultset.
	 * @param s The query.
	 * @return The result set.
	 */
	public ResultSet runQuery(String s) {
		try {
			Statement stm;
			// A scroll-insensitive, read-only statement lets callers move back and forth over the
			// rows. The result is null when there is no connection or when the query fails; the
			// failure is logged.
			stm = (m_conn == null) ? null : m_conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			return (stm == null) ? null : stm.executeQuery(s);
		} catch(SQLException e) {
			Boot.appLogSql("DatabaseConnection.runQuery error running SQL query: " + s + " connection=" + (m_conn == null ? "empty" : "valid") + " exception:" + e.getMessage(), 1104, 0);
			return null;
		}
	}

	/** Run an insert query returnning true if the insertion worked.
	 * @param s The query.
	 * @return True if the insertion worked. false otherwise.
	 */
	public boolean runInsertQuery(String s) {
		try (Statement stm = (m_conn == null) ? null : m_conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			if(stm == null) {
				return false;
			}

			// One call may yield several results. The loop steps past update counts and stops at
			// the first result set or when getUpdateCount is -1 (no more results). Any run without
			// an SQLException counts as success.
			boolean isResultSet = stm.execute(s);

			// Loop through the available results.
			while(true) {
				if(!isResultSet && stm.getUpdateCount() != -1) {
					isResultSet = stm.getMoreResults();
				}
				else {
					break;
				}
			}
			return true;
		} catch(SQLException e) {
			Boot.appLogSql("DatabaseConnection.runInsertQuery error running SQL query: " + s + " connection=" + (m_conn == null ? "empty" : "valid") + " exception:" + e.getMessage(), 1105, 0);
			return false;
		}
	}

	/** Close the connection.
	 */
	public void close() {
		try {
			// If open was never called or failed, m_conn is null and the resulting exception is
			// swallowed.
			m_conn.close();
		} catch(Exception e) {
		}
	}
}
