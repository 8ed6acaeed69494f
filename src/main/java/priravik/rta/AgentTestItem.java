package priravik.rta;

import com.pelvetro.util.U;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Wrapper class used during operations with plug-in.
 */
public class AgentTestItem implements Runnable
{
	
  /**
   * reference to agent test
   */	
  private AgentTest                m_agentTest;
  /**
   * reference to plug-in name 
   */
  private String                   m_pluginName;
  /**
   * applet ticket
   */
  private String                   m_appletTicket;
  /**
   * output to table options
   */
  private Hashtable                m_options;
  /**
   * item is enabled/disabled
   */
  private boolean                  m_bEnabled  = true;
  /**
   * thread for execution of test
   */
  private volatile Thread          m_testThread;
  /**
   * plug-in instance
   */
  private RTAPluginTest            m_pluginTest;
  /**
   * error code of the last failed test run
   */
  private ErrorCode                m_error;

  /**
   * Create Agent item
   * @param pluginName name of internal plug-in
   * @param bEnabled true/false if item is enabled
   * @param options options of output
   * @param agentTest reference to agent test
   */
  public AgentTestItem(String pluginName, boolean bEnabled, String options, AgentTest agentTest)
  {
    m_pluginName = pluginName;
    m_bEnabled   = bEnabled;
    setOptions(options);
    m_agentTest = agentTest;
  }

  /**
   * Creates a new instance of plug-in test and executes it in separate thread 
   * @param instance number of test (used in repeated tests)
   */
  public synchronized void doTest(int instance)
  {
    // Any earlier run is stopped first. stopTest() takes the same monitor, which this thread
    // already holds.
    if(m_testThread != null)
      stopTest();
    RTAPlugin plugin = getPlugin();

    // set iteration count
    Hashtable options = m_options == null ? null : (Hashtable)m_options.clone();
    if (options != null)
      options.put("count", ""+instance);
    m_error = null;
    m_pluginTest = plugin == null ? null : plugin.createTest(options, m_agentTest);
	if(m_pluginTest != null)
	{
		m_pluginTest.setPlugin(plugin);
		m_testThread = new Thread(this, "MSSRTA_Agent_Thread");
		m_testThread.start();
	}
	
  }

  /**
   * Stops a test if test is running. Giving up thread 30 seconds to stop test.
   */
  public synchronized void stopTest()
  {
	if(m_testThread != null)
	{
		if(m_pluginTest != null)
			m_pluginTest.stopTest();
		long to = System.currentTimeMillis() + 30 * 1000;
		// Waits for run() to clear m_testThread in its finally block. After 30 s it returns even
		// if the thread is still alive.
		while (m_testThread != null && System.currentTimeMillis() < to)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception e) {}
		}
	}
  }

	/**
	 * Executes a test. This method is called from a new thread.
	 */
  public void run()
  {
    try
    {
      // Cleared at the start so that getError() reflects only the latest run.
      m_error = null;
      m_pluginTest.printEnvironment(m_pluginTest.getPlugin().getName());
      m_pluginTest.runTest();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      StringBuffer sb  = new StringBuffer();
      StackTraceElement[] stek = e.getStackTrace();
      for (int i = 0; stek != null && i < stek.length; i++)
      {
        if (sb.length() > 0)
          sb.append(" / ");
        if (stek[i] != null)
          sb.append(stek[i].toString());
      }
      ErrorCode ec  = new ErrorCode(
      16777224, e.toString());
        ec.addDetail("stacktrace", sb.toString());
      ec.addDetail("exception", e.toString());
      m_error     = ec;
      try
      {
        // After a failure, the thread counts as running for up to min(delay, 5 s). During that
        // time a following stopTest() or doTest() waits.
        Thread.sleep(m_agentTest != null ? Math.min(m_agentTest.getDelay(), 5000L) : 5000L);
      }
      catch (Exception ex) {}
    }
    finally
    {
		if (m_testThread == Thread.currentThread()) // not the run that followed it
			m_testThread = null;
    }
  }

  /**
   * Get the error code recorded after test execution
   * @return error code
   */
  public ErrorCode getError()
  {
    return m_error;
  }

  public boolean isEnabled()
  {
    return m_bEnabled;
  }

  public void setEnabled(boolean bEnabled)
  {
    m_bEnabled = bEnabled;
  }

  public void setAgentTest(AgentTest agentTest)
  {
    m_agentTest = agentTest;
  }

  /**
   * Set output options.
   *
   * Text format: &lt;attr1&gt;=&lt;value1&gt;#&lt;attr2&gt;=&lt;value2&gt;...
   *
   * Special attribute &quot;appletticket&quot; has applet ticket as value <br>
   *
   */
  public void setOptions(String o)
  {
	  // For example, "a=1#appletticket=XY#b=" gives options {a=1} and ticket "XY". A token without
	  // '=' makes substring(0, -1) throw, so it is skipped. The whole map is replaced, but the
	  // ticket changes only when the key is present.
	  StringTokenizer tok = o == null ? null : new StringTokenizer(o, "#");
	  Hashtable htbl = new Hashtable();
	  while (tok != null && tok.hasMoreTokens())
	  {
	    String rawopt = tok.nextToken();
	    try
	    {
	      int  delim = rawopt.indexOf('=');
	      String key   = rawopt.substring(0, delim).trim();
	      String value = rawopt.substring(delim + 1).trim();
	 
          if ("appletticket".equals(key))
          {
      	    // A ticket of 0 or 1 characters is stored as null.
      	    m_appletTicket = value.length() > 1 ? value : null;
          }
          else if (key.length() > 0 && value.length() > 0)
            htbl.put(key, value);
	    }
	    catch (Exception e) {}
	  }
	  m_options = htbl;
  }

  public void setOptions(Hashtable htbl)
  {
    m_options = htbl;
  }

  public void setOption(String name, String data)
  {
    // Null or empty data removes the key. This needs m_options to be non-null, which
    // setOptions(Hashtable) does not ensure.
    if (data != null && data.length() > 0)
      m_options.put(name, data);
    else
      m_options.remove(name);
  }

  public boolean getOption(String name, boolean def)
  {
    String s  = (String)m_options.get(name);
    if (s == null)
      return def;
    // Only the exact string "yes" is true; any other present value is false.
    return "yes".equals(s);
  }

  public int getOption(String name, int def)
  {
    try
    {
      String s  = (String)m_options.get(name);
      // A missing key or non-numeric value returns def.
      return Integer.parseInt(s);
    }
    catch (Exception e) {}
    return def;
  }

  public String getOption(String name, String def)
  {
    String s  = (String)m_options.get(name);
    return s == null ? def : s;
  }

  public String getAppletTicket()
  {
    return m_appletTicket;
  }

  public String getPluginName()
  {
    return m_pluginName;
  }

  public RTAPlugin getPlugin()
  {
    return Boot.getPlugins().getPlugin(m_pluginName);
  }

  public RTAPluginTest getPluginTest()
  {
    return m_pluginTest;
  }

  public String toString()
  {
    // Order follows Hashtable enumeration and every pair ends in '#'. The applet ticket is not
    // included.
    Enumeration keys = m_options.keys();
    StringBuffer sb   = new StringBuffer();
    while (keys.hasMoreElements())
    {
      String key  = (String)keys.nextElement();
      String val  = (String)m_options.get(key);
      sb.append(key + "=" + val + "#");
    }

    return sb.toString();
  }

  /**
   * Compares the plug-in instance
   */
  public boolean equals(Object o)
  {
    // The applet ticket and the plug-in test are not part of equality.
    if (!(o instanceof AgentTestItem))
      return false;
    AgentTestItem agentTestItem = (AgentTestItem)o;
    if (!m_pluginName.equals(agentTestItem.m_pluginName))
      return false;
    if(m_bEnabled != agentTestItem.m_bEnabled)
      return false;
    return U.compareHash(m_options, agentTestItem.m_options);
  }
}
