/*
 * Holds one installed agent instance (its ids, display name, type, uninstall flag, connection
 * state and queued on-demand tests) and converts it to and from a single comma-separated line.
 * fromString reads the eleven fields in the same order toString writes them, with "-" standing for
 * a null machine name, address or ACT id. connected and disconnected move the instance between
 * connected (a last-connect time above zero) and disconnected (zero), and keep the timed-out
 * alerts in step. The remaining methods combine the instance with its Agent to build the full test
 * list, a report URL and the signature text embedded in the signed executable.
 */
package priravik.server;

import com.pelvetro.crypt.SHA;
import com.pelvetro.util.vsign;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class AgentInstance
{
	/**
	 * Type codes stored in m_nType and written as a number in the fifth field; TYPE_LOCALSERVER
	 * also changes the gui, service and onlocalserver lines of getExeSignature.
	 */
	public static final short TYPE_RA		= 0;
	public static final short TYPE_ACCESSCT		= 1;
	public static final short TYPE_LOCALSERVER	= 2;

	private String m_instanceId;
	private String m_rtaId;
	private String m_friendlyName;
	private String m_connectionAddress;
	private long   m_lCreationTime;
	private boolean m_bUninstall;
	private short	m_nType;
	/**
	 * Zero means disconnected: disconnected() resets it to zero, and AgentInstances counts only
	 * instances with a positive value as connected.
	 */
	private long m_lLastConnect = 0;
	/**
	 * Queued on-demand tests in insertion order; setTestCompleted drops a finished test together
	 * with every entry before it.
	 */
	private Vector m_onDemandTests;
	private String m_machineName;
	private String m_actid;




	/**
	 * Returns null instead of throwing when the line has fewer than the four required fields or
	 * any step fails; every later field is optional, so shorter lines still parse.
	 */
	public static AgentInstance fromString(String sVal)
	{
		try {
			AgentInstance agentinstance = new AgentInstance();
			StringTokenizer st = new StringTokenizer(sVal, ",", true); // true: return delimiter tokens
			String sConnectionAddress = null, sMachineName = null, sActId = null;
			agentinstance.m_lCreationTime = System.currentTimeMillis(); // (just in case)
			agentinstance.m_instanceId = nextToken(st);
			agentinstance.m_rtaId = nextToken(st);
			agentinstance.m_friendlyName = Util.dec(nextToken(st));
			agentinstance.m_bUninstall = "y".equals(nextToken(st));
			// Fields from here on may be missing, so each read checks hasMoreTokens first; a
			// missing or empty type fails to parse and stays 0, which is TYPE_RA.
			String stype = st.hasMoreTokens() ? nextToken(st) : "";
			// stype might be a legacy "y", otherwise a short
			short ntype = 0;
			try {
				ntype = "y".equals(stype) ? TYPE_ACCESSCT : Short.parseShort(stype);
			}
			catch(Exception e) {
				// unparsable type: keep the default type
			}
			agentinstance.m_nType = ntype;
			String sDemand = st.hasMoreTokens() ? Util.dec(nextToken(st)) : "";
			agentinstance.m_onDemandTests = new Vector();
			// The decoded field holds the tests joined by commas, as toString builds them; entries
			// rejected by AgentTest.fromString are dropped.
			for(StringTokenizer st2 = new StringTokenizer(sDemand==null ? "" : sDemand, ","); st2.hasMoreElements(); ){
				AgentTest agenttest = AgentTest.fromString(null, st2.nextToken());
				if(agenttest != null)
					agentinstance.m_onDemandTests.add(agenttest);
			}
			if(st.hasMoreTokens())
				agentinstance.m_lLastConnect = Util.parseLong(nextToken(st), 0);
			if(st.hasMoreTokens()){
				sMachineName = nextToken(st);
				// toString writes "-" for a null value, so "-" and an empty field both restore
				// null; only the machine name is decoded, because only it is encoded on write.
				agentinstance.m_machineName = sMachineName == null || sMachineName.equals("") || sMachineName.equals("-") ? null : Util.dec(sMachineName);
			}
			if(st.hasMoreTokens()){
				sConnectionAddress = nextToken(st);
				agentinstance.m_connectionAddress = sConnectionAddress == null || sConnectionAddress.equals("") || sConnectionAddress.equals("-") ? null : sConnectionAddress;
			}
			if(st.hasMoreTokens())
				agentinstance.m_lCreationTime = Util.parseLong(nextToken(st), System.currentTimeMillis());
			if(st.hasMoreTokens()) {
				sActId = nextToken(st);
				agentinstance.m_actid = sActId == null || sActId.equals("") || sActId.equals("-") ? null : sActId;
			}
			return agentinstance;
		}
		catch(Exception exception) {}
		return null;
	}


	/** tokens might be empty nad are delimited with ',', so you get a token '', a ','-token, then '',etc
	 *  instead, for an empty token, you receive only a ','-token */
	private static String nextToken(StringTokenizer st)
	{
		// For example, "a,,b" tokenizes as a , , b: the first call returns a and consumes the
		// comma after it, the second sees the bare comma and returns "", and the third returns b.
		String token = st.nextToken();
		if(token.equals(","))
			return "";
		if(st.hasMoreTokens())
			st.nextToken();
		return token;
	}



	private AgentInstance()
	{
	}


	/**
	 * The creation time is now; the instance is not marked for uninstall and has no ACT id and no
	 * on-demand tests.
	 */
	public AgentInstance(String instanceid, String rtaid, String friendlyName, short type)
	{
		m_onDemandTests = new Vector();
		m_instanceId = instanceid;
		m_rtaId = rtaid;
		m_friendlyName = friendlyName;
		m_nType = type;
		m_bUninstall	= false;
		m_actid			= null;
		m_lCreationTime	= System.currentTimeMillis();
	}


	public String getFriendlyName()
	{
		// "**machinename" is a placeholder that shows the reported machine name, or "[Unknown
		// computer]" when that is null or blank.
		if("**machinename".equals(m_friendlyName))
		{
			String machinename = getMachineName();
			return machinename != null && !machinename.trim().equals("") ? machinename : "[Unknown computer]";
		}
		return m_friendlyName;
	}

	public void setFriendlyName(String sFriendlyName){ m_friendlyName = sFriendlyName; }
	public short getType(){ return m_nType; }
	public String getRTAId(){ return m_rtaId; }
	public String getInstanceId(){ return m_instanceId; }
	/** Returns at most the first 10 chars of the instance id's hash, to be used as an URL parameter. */
	public String getEncodedInstanceId(){
		// A null hash is returned as is, and a hash of ten characters or fewer is returned whole.
		String sVal = SHA.compute(m_instanceId);
		return sVal == null || sVal.length() <= 10 ? sVal : sVal.substring(0, 10);
	}

	// ACTs
	public String getActId(){ return m_actid; }
	/**
	 * A null argument is ignored, so this setter cannot clear the ACT id.
	 */
	public void setActId(String actid){ if(actid != null)m_actid = actid; }
	
	public String getGroupName()
	{
		// Falls back to "Default" when the ACT list, the ACT for this id, or its group is missing.
		ACTs acts = Boot.getACTs();
		ACT act = acts == null ? null : acts.getACT(getActId(), false);
		String sGroup = act == null ? null : act.getGroup();
		return sGroup == null ? "Default" : sGroup;
	}



	/** Records a connection from this instance; deletes the instance if it is flagged for un-install. */
	public void connected(String ipaddress, boolean bResetOnUninstall, long lLastConnectTime)
	{
		// A positive time makes the instance count as connected; a null address keeps the
		// previously recorded one.
		m_lLastConnect	= lLastConnectTime;
		m_connectionAddress = ipaddress == null ? m_connectionAddress : ipaddress;

		// update alerts
		Alerts alerts = Boot.getAlerts(false);
		if(alerts != null)
			alerts.removeTimedOutAgentInstance(m_instanceId);

		// The instance is removed from the shared table and saved at once, because deleteInstance
		// only changes memory.
		if(m_bUninstall && bResetOnUninstall){
			// instance done: delete it and save
			AgentInstances ai = Boot.getAgentInstances();
			ai.deleteInstance(m_instanceId);
			ai.save(null, null, null, 1L);
		}
	}


	/** @param bNoRequestSinceTimeout
	 *  @return true if the instance was already marked as disconnected */
	public synchronized boolean disconnected(boolean bNoRequestSinceTimeout)
	{
		// update alerts
		Alerts alerts = Boot.getAlerts(false);
		// A timeout raises a timed-out alert carrying the last-connect time from before the reset
		// below; any other disconnect clears that alert.
		if(alerts != null)
			if(bNoRequestSinceTimeout)
				alerts.addTimedOutAgentInstance(m_instanceId, m_lLastConnect);
			else
				alerts.removeTimedOutAgentInstance(m_instanceId);
		// Zero is the disconnected state, so a second call in a row returns true.
		boolean bWasDisconnected = m_lLastConnect == 0;
		m_lLastConnect = 0;
		return bWasDisconnected;
	}

	/** might be null */
	public String getMachineName(){ return m_machineName; }

	public void setMachineName(String sMachineName){ m_machineName = sMachineName; }

	public long getCreationTime(){
		return m_lCreationTime; // not to be changed once set
	}
	public long getLastConnectionTime(){ return m_lLastConnect; }
	public void setLastConnectionTime(long l){ m_lLastConnect = l; }
	public String getConnectionAddress(){ return m_connectionAddress; }
	public boolean isUninstall(){ return m_bUninstall; }
	public void setUninstall(boolean bUninstall){ m_bUninstall = bUninstall; }

	public void addOnDemandTest(AgentTest test)
	{
		if(test != null)
			m_onDemandTests.addElement(test);
	}


	public void removeOnDemandTest(AgentTest test)
	{
		// Tests are matched by id, not by object identity; test must not be null whenever the list
		// has elements.
		for(Enumeration e = m_onDemandTests == null ? null : m_onDemandTests.elements(); e != null && e.hasMoreElements();){
			AgentTest _test = (AgentTest)e.nextElement();
			if(_test.getTestId().equals(test.getTestId()))
				m_onDemandTests.removeElement(_test);
		}
	}


	/** Returns true if the test id is found, then removes that test and all tests before it. */
	public boolean setTestCompleted(String sTestId)
	{
		for(int i = 0; m_onDemandTests != null && i < m_onDemandTests.size(); i++){
			AgentTest test = (AgentTest)m_onDemandTests.elementAt(i);
			// Example: with tests A, B, C and B completed, i is 1; removing index 1 and then 0,
			// counting down, keeps the lower indices valid and leaves only C. An unknown id leaves
			// the list unchanged.
			if(test != null && test.getTestId().equals(sTestId)){
				for(int j = i; j >= 0; j--) // remove it and all before
					m_onDemandTests.removeElementAt(j);
				return true;
			}
		}
		return false;
	}


	public Vector getOnDemandTests()
	{
		// Returns the live list, so a caller's changes affect this instance and what toString
		// writes.
		return m_onDemandTests;
	}



	/** registration tests of the agent followed by the on-demand tests */
	public AgentTest[] getAllTests()
	{
		Vector tests = new Vector();

		Agents agents = Boot.getAgents(false);
		Agent agent = agents == null ? null : agents.getAgent(m_rtaId);


		// If no agent is found for m_rtaId, only the on-demand tests are returned.
		AgentTest[] arraytests = agent == null ? null : agent.getTests();
		for(int i = 0; arraytests != null && i < arraytests.length; i++)
			tests.addElement(arraytests[i]);

		if(m_onDemandTests != null)
			tests.addAll(m_onDemandTests);

		return (AgentTest[])Util.renderVector(tests, AgentTest.class);
	}

	/** @return a prefilled url string like /myspeed/db/runtemplate?sid=*%2Fmachinename
	 *                                  or http://host/myspeed/db/runtemplate?sid=rtaname%2Finstancename */
	public String getDatabaseReportUrl()
	{
		Agent rt = Boot.getAgents(false).getAgent(m_rtaId);
		AgentTest[] arraytests = rt == null ? null : rt.getTests();
		// Only the agent's first registration test decides the report host.
		AgentTest test = arraytests == null || arraytests.length <= 0 ? null : arraytests[0];
		String testserver = test == null ? null : test.getDBURL();
		// "**testserver" takes the host from the test URL unless that URL starts with "ss:".
		// "**thisserver" or a missing value gives a relative URL on this server, and any other
		// value is used as the host.
		if("**testserver".equals(testserver)) // get from test url
		{
			testserver = test.getURL();
			if(testserver != null && testserver.startsWith("ss:"))
				testserver = null;
		}
		else if("**thisserver".equals(testserver))
			testserver = null;
		String sb = testserver == null ? "" : "http://"+testserver;

		// Example: agent rtaname with instance inst gives
		// /myspeed/db/runtemplate?sid=rtaname%2Finst; "*" replaces the agent name when the agent
		// is unknown.
		sb += "/myspeed/db/runtemplate?sid="+URLEncoder.encode((rt == null ? "*" : rt.getFriendlyName())+"/"+getFriendlyName());

		return sb;
	}

	
	public byte[] getSignedExe(String sServerAddress)
	{
		// The signature text from getExeSignature is the only entry passed along with the agent
		// binary's path.
		return vsign.set(Agents.RTABINARYFILE.toString(), new String[]{ getExeSignature(sServerAddress) });
	}

	
	/** @return a string like
	 *  serveraddress=server.example
	 *  rtaid=...
	 *  instanceid=...
	 *  friendlyname=ra8 
	 *  gui=y
	 *  service=n
	 *  connectinterval=300
	 *  onlocalserver=n */
	public String getExeSignature(String sServerAddress)
	{
		StringBuffer buf = new StringBuffer();
		// With no agent known, the gui and service lines depend on the type alone, and
		// connectinterval defaults to 300.
		Agent agent = m_rtaId == null ? null : Boot.getAgents(false).getAgent(m_rtaId);
		// Each entry is a key=value pair ended by CRLF. A local-server instance always gets gui=n,
		// service=y and onlocalserver=y, whatever the agent settings. The friendly name is written
		// raw, so a "**machinename" placeholder is not resolved here.
		buf.append("serveraddress").append("=").append(sServerAddress).append("\r\n")
		   .append("rtaid").append("=").append(m_rtaId).append("\r\n")
		   .append("instanceid").append("=").append(m_instanceId).append("\r\n")
		   .append("friendlyname").append("=").append(m_friendlyName).append("\r\n")
		   .append("gui").append("=").append(agent != null && agent.isShowGui() && m_nType != TYPE_LOCALSERVER ? "y" : "n").append("\r\n")
		   .append("service").append("=").append(agent != null && agent.isInstallService() || m_nType == TYPE_LOCALSERVER ? "y" : "n").append("\r\n")
		   .append("connectinterval").append("=").append(agent == null ? 300 : agent.getConnectInterval()).append("\r\n")
		   .append("onlocalserver").append("=").append(m_nType == TYPE_LOCALSERVER ? "y" : "n").append("\r\n");
		return new String(buf);
	}
	
	
	public String toString()
	{
		StringBuffer manualTests = new StringBuffer();
		// Null tests are skipped; the rest are joined by commas, and the joined list is encoded
		// below as one field.
		for(Enumeration e = m_onDemandTests == null ? null : m_onDemandTests.elements(); e != null && e.hasMoreElements();){
			AgentTest test = (AgentTest)e.nextElement();
			if(test != null){
				if(manualTests.length() > 0)
					manualTests.append(",");
				manualTests.append(test.toDiskString());
			}
		}
		String machinename = m_machineName == null ? "-" : Util.enc(m_machineName);
		String ipaddress = m_connectionAddress == null ? "-" : m_connectionAddress;
		String actid = m_actid == null ? "-" : m_actid;
		// The field order must match fromString; the type is written as a number, so a legacy "y"
		// type is never written back.
		return m_instanceId + "," +
				m_rtaId + "," +
				Util.enc(m_friendlyName) + "," +
				(m_bUninstall ? "y" : "n") + "," +
				m_nType + "," +
				Util.enc(manualTests.toString()) + "," +
				m_lLastConnect + "," +
				machinename + "," +
				ipaddress + "," +
				m_lCreationTime + "," +
				actid;
	}
}
