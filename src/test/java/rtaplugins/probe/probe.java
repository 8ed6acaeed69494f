package rtaplugins.probe;

import java.util.Hashtable;

import priravik.rta.AgentTest;
import priravik.rta.RTAPlugin;
import priravik.rta.RTAPluginTest;

/**
 * Test plugin (agent part) of mssplugins.probe.probe: its test times a TCP connect to the
 * option "host" (default: the server under test) on the option "port" (default: its HTTP port).
 */
public class probe extends RTAPlugin
{
	public String getName()
	{
		return "probe";
	}

	public String getTestName()
	{
		return "Connect Probe test";
	}

	public String getFriendlyName()
	{
		return "Connect Probe";
	}

	public RTAPluginTest createTest(Hashtable options, AgentTest agentTest)
	{
		return new ProbeTest(options == null ? new Hashtable() : options, agentTest);
	}

	public int makeErrorCode(short stage)
	{
		// source 0x77 (the plugin's database mask) in the top byte, the stage below
		return (0x77 << 24) | stage;
	}
}
