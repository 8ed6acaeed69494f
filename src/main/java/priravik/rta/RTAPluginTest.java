package priravik.rta;

import java.io.DataInputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

// CLASS INTERFACE
public abstract class RTAPluginTest
{
	
	private Hashtable m_testOptions;
	private AgentTest m_agentTest;
	private RTAPlugin m_plugin;
	private boolean   m_bFlagEarlyResults;
	private boolean   m_bFlagIntermediateResults;
    private StringBuffer m_sbOutLog;
	
	public RTAPluginTest(Hashtable hTestOptions, AgentTest at)
	{
		m_testOptions = hTestOptions;
		m_agentTest = at;
		m_bFlagEarlyResults = false;		
		m_sbOutLog = new StringBuffer();
	}

	// ---- all descendants must provide the following methods ---------------------
	
	// -- Method to kick off test
	public abstract void  runTest();

	// -- Forcibly stop a test in progress
	public abstract void  stopTest();

	// -- How far along is test execution?
	public abstract int   getPercentComplete();

	// -- Return timeout for performing this test
	public abstract int   getTestTimeout();
	
	// these methods return the results of the test -- first results
	public abstract String 					 getResults();      // human readable results
	public abstract ErrorCode 		         getErrorCode();    // error code associated with results
	public abstract String                   getDetailResults(); // detail about the results
	// do more with result
	public abstract int 			         doMore( int what );
	
	// ------------------------- support methods ------------------------------------

	// -- What host is being used as a target?
	public String getTargetHost() {return getTestOption("host", null);}
	
	// Set the plugin owning this test
	public void setPlugin(RTAPlugin p)
	{
		m_plugin = p;
	}

    public String getFriendlyName () {
        return m_plugin.getFriendlyName();
    }
        
    public RTAPlugin getPlugin() {
        return m_plugin;
    }

	// -- Method return the value for a test option or a given default value
	protected String	getTestOption( String sName, String sDefaultValue)
	{
		int n = (sName == null ? -1 : sName.indexOf('_'));
		// Substring past _ if present
		if ( n >=0 ) 
			sName = sName.substring(n+1);
		String sValue = (String) m_testOptions.get(sName);
		return (null == sValue ? sDefaultValue : sValue);
	}

	protected int			getTestOption( String sName, int nDefaultValue)
	{
		try { return Integer.parseInt(getTestOption(sName, "" + nDefaultValue)); }
		catch (Exception e) { return nDefaultValue; }
	}
	
	protected double		getTestOption( String sName, double dDefaultValue )
	{
		try { return Double.valueOf(getTestOption(sName, "" + dDefaultValue)); }
		catch (Exception e) { return dDefaultValue; }
	}
	
	protected float			getTestOption( String sName, float fDefaultValue )
	{
		try { return Float.valueOf(getTestOption(sName, "" + fDefaultValue)); }
		catch (Exception e) { return fDefaultValue; }
	}
	
	// -- Method to return a testoption subject to specified limits
	protected int			getTestOption( String sName, int nDefaultValue, int nMin, int nMax)
	{
		return Math.max(nMin, Math.min( nMax, getTestOption(sName, nDefaultValue)));
	}

	protected long			getTestOption( String sName, long lDefaultValue)
	{
		try { return Long.parseLong(getTestOption(sName, "" + lDefaultValue)); }
		catch (Exception e) { return lDefaultValue; }
	}
	
	// ---------------------
	// Get settings from AgentTest instance
	// ---------------------
	
	// -- Get server option, e.g., 'servertype'
	protected String getMssOption(String sName, String sDefaultValue)
	{
		String s = m_agentTest.getServerOption(sName);
		return (s == null ? sDefaultValue : s);
	}
	
	protected int getMssOption(String sName, int nDefaultValue)
	{
		try { return Integer.parseInt(getMssOption(sName, "" + nDefaultValue)); }
		catch (Exception e) { return nDefaultValue; }
	}

	protected long getMssOption(String sName, long lDefaultValue)
	{
		try { return Long.parseLong(getMssOption(sName, "" + lDefaultValue)); }
		catch (Exception e) { return lDefaultValue; }
	}

	// ---------------------
	// Debugging
	// ---------------------
	public  void printEnvironment(String sTitle)
	{

		// Print environment
		OUT("---- ENVIRONMENT ---------------------------------");
		OUT("Local time = " + new Date().toLocaleString() + 
			" Test server = " + getHost() + ":" + getHTTPPort());
		OUT( m_agentTest == null ? "" : m_agentTest.getEnvironmentDescription());
		OUT("--------------------------------------------------");

		// Print option settings
		Enumeration en = (m_testOptions == null ? null : m_testOptions.keys());
		StringBuffer sb = new StringBuffer();
		while (en!=null && en.hasMoreElements())
		{
			String sName = en.nextElement().toString();
			sb.append(sName + "=" + m_testOptions.get(sName) + " ");
		}
		OUT("---- TEST CONFIGURATION ("+sTitle+")" +
			((en==null) ? " No settings provided" :
			sb.toString() ));
	}

	// ---------------------
	// Accessors to AgentTest 
	// ---------------------
	protected String getHost()						{ return m_agentTest.getTargetHost(); }
	// Name of the server software being tested
	protected String getServerSoftwareName()        { return m_agentTest.getServerSoftwareName();}
	protected int    getHTTPPort()					{ return m_agentTest.getTargetHTTPPort(); }

	// If true, the results so far regardless of whether test is continuing are to be sent
	// to the MyConnection Server
	protected void flagEarlyResults()               
	{ 
		m_bFlagEarlyResults = true; 
	}
	protected int makeErrorCode (short stage)
	{
		return m_plugin == null ? stage : m_plugin.makeErrorCode(stage);
	}
	
	public final boolean isFlagEarlyResults()
	{
		boolean b = m_bFlagEarlyResults;
		m_bFlagEarlyResults = false;
		return b;
	}
	
	// If true, the results so far regardless of whether test is continuing are to be sent
	// to the MyConnection Server as intermediate results
	protected void flagIntermediateResults()
	{ m_bFlagIntermediateResults = true; }
	
	public final boolean isFlagIntermediateResults()
	{
		boolean b = m_bFlagIntermediateResults;
		m_bFlagIntermediateResults = false;
		return b;
	}

	// ---- LOG
	
	// --- Method to return the log
	public String getLog()
	{
		return m_sbOutLog.toString();
	}

	// -- Method to place text in the log
	public void OUT( String sMessage )
	{
		m_sbOutLog.append(sMessage + "\n");
	}
	
	// --- Send response to our local remote agent server process
	public void sendToEngine(String sData, String sInstance, int nTestSpec )
	{
		DataInputStream di = null;
		try
		{
			// Notify the engine that a response was received
			URL u = new URL("http://" + getHost() + ":" + getHTTPPort() + "/myspeed" + "/monitor/gotresponse?" +
				sData + ("&instance="+sInstance) + ("&testspec=" + nTestSpec));
			di = new DataInputStream(u.openStream());

			// Read the response line
			String sResponse = di.readLine();

			// If no OK to this message, log what was returned
			if (sResponse == null || sResponse.equals("ok") == false)
				OUT("RTAPluginTest.sendToEngine " + sData + " ret=" +
					(sResponse ==null ? "null" : sResponse));

		}
		catch (Exception e) { 
			OUT("RTAPluginTest.sendToEngine exception " + e.getMessage());
		}
		finally { try { di.close(); } catch (Exception e) { } }
	}
}
