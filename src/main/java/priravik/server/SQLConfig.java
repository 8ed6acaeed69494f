/*
 * Holds one SQL export destination's connection settings plus a block of newline-separated SQL
 * commands, and serialises it to and from a comma-separated key=value line. fromString and
 * toString use the same keys; free-text fields pass through Util.enc/Util.dec, and desc is written
 * as "-" when absent. run opens a DatabaseConnection from this config and picks each command line
 * that applies to the record's plugin, or to "satellite" when an ACT is given. It expands '%'
 * field expressions through FieldExpression, runs the result as an insert and logs each outcome
 * with a numeric code.
 */
package priravik.server;

import java.util.StringTokenizer;

public class SQLConfig
{

	/**
	 * Type codes; both the constructor and fromString default to MySQL with port 3306.
	 */
	public static final int SQL_TYPE_MYSQL = 1;
	public static final int SQL_TYPE_MSSQL = 2;
	public static final int SQL_TYPE_REPORT = 3;

	private String m_id;

	private String m_desc;
	private String m_fname;
	private String m_dbname;
	private String m_server;
	private int m_nPort;
	private int m_nType;
	private String m_user;
	private String m_pass;
	private boolean m_bTrusted;
	private boolean m_bSSL;
	private boolean m_bAutoRun;
	private boolean m_bSatelliteUpdate;

	private String m_commands;

	/**
	 * Returns null when id, fname, server, user or pass is missing, or on any exception. The log
	 * masks the pass value: "id=1,pass=abc,user=x" is logged as "id=1,pass=*,user=x". Flags are
	 * true only for an exact "y"; a desc of "-" or none becomes null.
	 */
	public static SQLConfig fromString(String s)
	{
		try
		{
			SQLConfig config = null;
			KeyValueLine kvline = new KeyValueLine(s, ",");
			config = new SQLConfig();
			String desc = kvline.get("desc");

			config.m_id = kvline.get("id");
			config.m_fname = Util.dec(kvline.get("fname"));
			config.m_desc = ("-".equals(desc) || desc == null) ? null : Util.dec(desc);
			config.m_dbname = Util.dec(kvline.get("dbname"));
			config.m_server = kvline.get("server");
			config.m_nType = (int) kvline.get("type", 1L);
			config.m_nPort = (int) kvline.get("port", 3306L);
			config.m_user = kvline.get("user");
			config.m_pass = kvline.get("pass");
			config.m_bTrusted = "y".equals(kvline.get("trusted"));
			config.m_bAutoRun = "y".equals(kvline.get("autorun"));
			config.m_bSatelliteUpdate = "y".equals(kvline.get("satupd"));
			config.m_commands = Util.dec(kvline.get("commands"));
			config.m_bSSL = "y".equals(kvline.get("ssl"));

			return (config.m_id == null || config.m_fname == null || config.m_server == null
							|| config.m_user == null || config.m_pass == null) ? null : config;
		} catch(Exception e)
		{
			Boot.appLogSql("SQLConfig.fromString exception:" + e.getMessage() + " from " + (s==null?"empty":s.replaceAll("(^|,)pass=[^,]*", "$1pass=*")),
					3001, 0L);
		}
		return null;
	}

	private SQLConfig()
	{
	}

	/**
	 * m_fname and m_desc stay null and m_bAutoRun stays false until set.
	 */
	public SQLConfig(String sId)
	{
		m_id = sId;

		// Set defaults
		m_server  = "sql.yourdomain.com";
		m_nPort   = 3306;
		m_nType   = SQL_TYPE_MYSQL;
		m_user    = "";
		m_pass    = "";
		m_bTrusted = false;
		m_bSSL     = false;
		m_bSatelliteUpdate = false;

		m_dbname = "";
		m_commands = "";
	}

	public String getSQLConfigId()
	{
		return m_id;
	}

	public void setFriendlyName(String s)
	{
		m_fname = s;
	}

	public String getFriendlyName()
	{
		return m_fname;
	}

	public void setDescription(String s)
	{
		m_desc = s;
	}

	public String getDescription()
	{
		return m_desc;
	}

	public void setDatabaseName(String s)
	{
		m_dbname = s;
	}

	public String getDatabaseName()
	{
		return m_dbname;
	}

	public void setServer(String s)
	{
		m_server = s;
	}

	public String getServer()
	{
		return m_server;
	}

	public void setPort(int n)
	{
		m_nPort = n;
	}

	public int getPort()
	{
		return m_nPort;
	}

	public void setType(int n)
	{
		m_nType = n;
	}

	public int getType()
	{
		return m_nType;
	}

	public void setUsername(String s)
	{
		m_user = s;
	}

	public String getUsername()
	{
		return m_user;
	}

	public void setPassword(String s)
	{
		m_pass = s;
	}

	public String getPassword()
	{
		return m_pass;
	}

	public void setTrustedConnection(boolean b)
	{
		m_bTrusted = b;
	}

	public boolean isTrustedConnection()
	{
		return m_bTrusted;
	}

	public void setSSL(boolean b)
	{
		m_bSSL = b;
	}

	public boolean isSSL()
	{
		return m_bSSL;
	}

	public void setAutoRun(boolean b)
	{
		m_bAutoRun = b;
	}

	public boolean isAutoRun()
	{
		return m_bAutoRun;
	}

	public void setSatelliteUpdate(boolean b)
	{
		m_bSatelliteUpdate = b;
	}

	public boolean isSatelliteUpdate()
	{
		return m_bSatelliteUpdate;
	}

	public String getCommands()
	{
		return m_commands;
	}

	public void setCommands(String s)
	{
		m_commands = s;
	}


	/**
	 * A command starting with "[list]" applies only to the names in that list, which may be
	 * separated by comma, space, semicolon, pipe or slash and are compared ignoring case. Any
	 * other command applies to all. "[http|dns] INSERT ..." gives true for "DNS" and false for
	 * "smtp". iBrac > 1 needs at least one character inside the brackets, so "[]..." applies to
	 * all.
	 */
	static public boolean appliesToPlugin(String command, String pluginName)
	{
		int iBrac = command.indexOf(']');
		if (command.length() > 0 && command.startsWith("[") && iBrac > 1)
		{
			StringTokenizer st = new StringTokenizer(command.substring(1,iBrac), ", ;|/");
			while (st.hasMoreTokens())
			{
				String s = st.nextToken();
				if (s.equalsIgnoreCase(pluginName))
				{
					// Command applies to this plugin
					return true;
				}
			}
			return false;
		}
		// Command applies to all plugins
		return true;
	}

	/**
	 * True as soon as any non-blank line of m_commands applies; lowercasing does not change the
	 * result because the match ignores case.
	 */
	public boolean appliesToPlugin(String pluginName)
	{
		StringTokenizer st = new StringTokenizer(m_commands.toLowerCase(), "\r\n");
		while (st.hasMoreTokens())
		{
			String command = st.nextToken().trim();
			if (command.length()>0)
			{
				if (appliesToPlugin(command, pluginName))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * pluginName is "satellite" whenever act is given, so only "[satellite]" and unbracketed
	 * commands run then. It needs the SQL licence, a plugin name and non-blank commands; otherwise
	 * code 3006 logs which one was missing. A failed command logs 3003 and the loop moves on to
	 * the next.
	 */
	public void run(Database sourceDatabase, MasterFileRecord masterFileRecord, PluginTest test, ACT act)
	{
		String commands = this.getCommands();
		MasterFile masterfile = sourceDatabase == null ? null : sourceDatabase.getMasterFile();
		IPlugin ipi = masterFileRecord == null ? null : Boot.getPlugins().getPlugin(masterFileRecord.nPluginId);
		String pluginName = (act != null) ? "satellite" : (ipi == null ? null : ipi.getName());
		if (Boot.isLicenseSQL() &&
				pluginName != null &&
				commands != null &&
				commands.trim().length() > 0)
		{
			DatabaseConnection dc = null;
			try
			{
				dc = new DatabaseConnection(this);
				if (dc.open())
				{
					StringTokenizer st = new StringTokenizer(commands, "\r\n");
					int countTokens = st.countTokens();
					while (st.hasMoreTokens())
					{
						String query = st.nextToken().trim();
						if (query.length()>0 && SQLConfig.appliesToPlugin(query, pluginName))
						{
							// strip the "[plugin,...]" prefix
							int iBrac = query.indexOf(']');
							// Uses iBrac > 0, so an empty "[]" prefix is stripped here as well.
							if (query.startsWith("[") && iBrac > 0)
							{
								query = query.substring(iBrac + 1).trim();
							}

							// '%' marks the field expressions to substitute.
							String sql = FieldExpression.evaluate(query, masterfile, masterFileRecord, test, '%', false, act);

							if (dc.runInsertQuery(sql))
							{
								Boot.appLogSql("SQLConfig run (" + this.getFriendlyName() + ") " + (act != null ? "satellite": "") + " exported successfully", 3002, 0L);
								continue;
							}
							Boot.appLogSql("SQLConfig run (" + this.getFriendlyName() + ") " + (act != null ? "satellite": "") + " rslt=failure " + this.getServer() + ":" + this.getPort() + "/" + this.getDatabaseName() + ",u=" + this.getUsername() + (this.isTrustedConnection() ? "(trusted)" : ""), 3003, 0L);
						}
					}
					// countTokens counts every line, matching or not, so this fires only when
					// there are no lines at all.
					if (countTokens < 1)
					{
						Boot.appLogSql("SQLConfig run (" + this.getFriendlyName() + ") " + (act != null ? "satellite": "") + " zero tokens " +  (commands==null ? "empty" : "in " + commands), 3003, 0L);
					}
				}
				else
				{
					Boot.appLogSql("SQLConfig run (" + this.getFriendlyName() + ") " + (act != null ? "satellite": "") + " connection not open " + this.getServer() + ":" + this.getPort() + "/" + this.getDatabaseName() + ",u=" + this.getUsername() + (this.isTrustedConnection() ? "(trusted)" : ""), 3004, 0L);
				}

			} catch(Exception e)
			{
				Boot.appLogSql("SQLConfig run (" + this.getFriendlyName() + ") " + (act != null ? "satellite": "") + " " + this.getServer() + ":" + this.getPort() + "/" + this.getDatabaseName() + ",u=" + this.getUsername() + (this.isTrustedConnection() ? "(trusted)" : "")  + "exception:" + e, 3005, 0L);
			} finally
			{
				try
				{
					// dc is closed in every path; errors from close are ignored.
					dc.close();
				} catch(Exception e)
				{
				}
			}
		} else
		{
			Boot.appLogSql("SQLConfig run " + (act != null ? "satellite": "") + " " + (Boot.isLicenseSQL() ? "" : "no") + "lic pname=" + (pluginName == null ? "empty" : "valid") + " cmds=" + (commands == null ? "empty" : "valid") + " le=" + (commands == null ? "zero" : "" + commands.trim().length()), 3006, 0L);
		}
	}

	/**
	 * Keys and order mirror fromString, with a comma after every pair, including the last.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("id=").append(m_id).
				append(",");
		sb.append("fname=").append(Util.enc(m_fname)).
				append(",");
		sb.append("desc=").append(m_desc == null ? "-" : Util.enc(m_desc)).
				append(",");
		sb.append("dbname=").append(Util.enc(m_dbname)).
				append(",");
		sb.append("server=").append(m_server).
				append(",");
		sb.append("port=").append(m_nPort).
				append(",");
		sb.append("type=").append(m_nType).
				append(",");
		sb.append("user=").append(m_user).
				append(",");
		sb.append("pass=").append(m_pass).
				append(",");
		sb.append("trusted=").append(m_bTrusted ? "y" : "n").
				append(",");
		sb.append("ssl=").append(m_bSSL ? "y" : "n").
				append(",");
		sb.append("autorun=").append(m_bAutoRun ? "y" : "n").
				append(",");
		sb.append("satupd=").append(m_bSatelliteUpdate ? "y" : "n").
				append(",");
		sb.append("commands=").append(Util.enc(m_commands)).
				append(",");
		return sb.toString();
	}

}
