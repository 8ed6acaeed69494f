package mssplugins.probe;

import priravik.server.DatabaseField;
import priravik.server.IMonitorPlugin;
import priravik.server.TestSpecConfigField;

/**
 * Test plugin (server part): "probe" times a TCP connect to a host. Its agent part is
 * rtaplugins.probe.probe, kept in the plugin archive as rta.jar (TestServer.installProbePlugin).
 * A result carries probe.connecttime (ms) and probe.port.
 */
public class probe extends IMonitorPlugin
{
	public String getName()
	{
		return "probe";
	}

	protected short databaseMask()
	{
		return 0x0077;
	}

	public String getDescription()
	{
		return "Times a TCP connect to a host";
	}

	public String getDisplayName()
	{
		return "Connect Probe";
	}

	public String getShortDisplayName()
	{
		return "Probe";
	}

	public int getBuildNumber()
	{
		return 1;
	}

	public int getMinRequiredServerVersion()
	{
		return 0;
	}

	public String getAgentTestFriendlyName()
	{
		return "Connect Probe";
	}

	public TestSpecConfigField[] getTestSpecConfigFields()
	{
		return new TestSpecConfigField[] {
			new TestSpecConfigField("host", ""),
			new TestSpecConfigField("port", "80"),
		};
	}

	public DatabaseField[] getDatabaseFields()
	{
		return new DatabaseField[] {
			new DatabaseField(this, "connecttime", "Connect Time", "Time to open a TCP connection", "ms",
				DatabaseField.DATATYPE_INT, 500, 2000, false, 0),
			new DatabaseField(this, "port", "Port", "The TCP port connected to", "",
				DatabaseField.DATATYPE_INT, 0, 0, true, 0),
		};
	}
}
