package priravik.server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * TestSpec
 * --------
 * A test specification: a named list of plugins, each with its options.
 *
 * Temporary specs (ids -32767 and below) stand for a plugin a client asked for directly;
 * transient ones are only kept while in use. Both are hidden from lists and removed rather than
 * marked deleted.
 *
 * In tests.db a spec is one line "<id>=<toString()>", where toString() gives
 * "id=<id>,name=<b64>,temporary=y|n,transient=y|n,deleted=y|n[,ticket=<b64>]" followed by
 * ",plugin=<b64 name>#<b64 key>:<b64 value>;..." for each plugin (b64 = Util.enc).
 */
public class TestSpec
{
	private int m_nId;
	private String m_sName;
	private boolean m_bTemporary;
	private boolean m_bTransient;
	private boolean m_bDeleted;
	private String m_sAppletTicket;
	private String[] m_asPlugins = new String[0];
	private Hashtable m_htOptions = new Hashtable(); // plugin name -> Hashtable of options

	public TestSpec(int nId, String sName, boolean bTemporary, boolean bTransient, boolean bDeleted,
					String[] asPlugins, Hashtable[] ahtOptions)
	{
		m_nId = nId;
		m_sName = sName;
		m_bTemporary = bTemporary;
		m_bTransient = bTransient;
		m_bDeleted = bDeleted;
		setPluginNames(asPlugins);
		for (int i = 0; asPlugins != null && ahtOptions != null && i < asPlugins.length && i < ahtOptions.length; i++)
			setOptions(asPlugins[i], ahtOptions[i]);
	}

	/**
	 * A new spec with no plugins; it takes the next temporary id if bTemporary, else the next id.
	 */
	public TestSpec(String sName, boolean bTemporary, boolean bTransient)
	{
		this(bTemporary ? TestSpecs.getNextTemporaryId() : TestSpecs.getNextId(), sName, bTemporary, bTransient,
			 false, null, null);
	}

	/**
	 * The spec read from its toString() form, or null if the text is not one.
	 */
	public static TestSpec fromString(String s)
	{
		try
		{
			TestSpec ts = new TestSpec(0, null, false, false, false, null, null);
			boolean bId = false;
			Vector vPlugins = new Vector();
			StringTokenizer st = new StringTokenizer(s, ",");
			while (st.hasMoreTokens())
			{
				String sField = st.nextToken();
				int n = sField.indexOf('=');
				String sKey = sField.substring(0, n);
				String sValue = sField.substring(n + 1);
				if ("id".equals(sKey))
				{
					ts.m_nId = Integer.parseInt(sValue);
					bId = true;
				}
				else if ("name".equals(sKey))
					ts.m_sName = Util.dec(sValue);
				else if ("temporary".equals(sKey))
					ts.m_bTemporary = "y".equals(sValue);
				else if ("transient".equals(sKey))
					ts.m_bTransient = "y".equals(sValue);
				else if ("deleted".equals(sKey))
					ts.m_bDeleted = "y".equals(sValue);
				else if ("ticket".equals(sKey))
					ts.m_sAppletTicket = Util.dec(sValue);
				else if ("plugin".equals(sKey))
				{
					int nHash = sValue.indexOf('#');
					String sPlugin = Util.dec(sValue.substring(0, nHash));
					Hashtable ht = new Hashtable();
					StringTokenizer stOptions = new StringTokenizer(sValue.substring(nHash + 1), ";");
					while (stOptions.hasMoreTokens())
					{
						String sOption = stOptions.nextToken();
						int nColon = sOption.indexOf(':');
						ht.put(Util.dec(sOption.substring(0, nColon)), Util.dec(sOption.substring(nColon + 1)));
					}
					vPlugins.addElement(sPlugin);
					ts.setOptions(sPlugin, ht);
				}
			}
			ts.m_asPlugins = (String[]) Util.renderVector(vPlugins, String.class);
			return bId && ts.m_sName != null ? ts : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("id=").append(m_nId);
		sb.append(",name=").append(Util.enc(m_sName == null ? "" : m_sName));
		sb.append(",temporary=").append(m_bTemporary ? "y" : "n");
		sb.append(",transient=").append(m_bTransient ? "y" : "n");
		sb.append(",deleted=").append(m_bDeleted ? "y" : "n");
		if (m_sAppletTicket != null)
			sb.append(",ticket=").append(Util.enc(m_sAppletTicket));
		for (int i = 0; i < m_asPlugins.length; i++)
		{
			sb.append(",plugin=").append(Util.enc(m_asPlugins[i])).append('#');
			Hashtable ht = getOptionsFor(m_asPlugins[i]);
			for (Enumeration e = ht == null ? null : ht.keys(); e != null && e.hasMoreElements(); )
			{
				String sKey = e.nextElement().toString();
				sb.append(Util.enc(sKey)).append(':').append(Util.enc(String.valueOf(ht.get(sKey)))).append(';');
			}
		}
		return sb.toString();
	}

	public int getTestSpecId()
	{
		return m_nId;
	}

	public String getFriendlyName()
	{
		return m_sName;
	}

	public boolean isTemporary()
	{
		return m_bTemporary;
	}

	public boolean isTransient()
	{
		return m_bTransient;
	}

	public boolean isDeleted()
	{
		return m_bDeleted;
	}

	public void markAsDeleted()
	{
		m_bDeleted = true;
	}

	/** The applet ticket the spec's tests carry, or null. */
	public String getAppletTicket()
	{
		return m_sAppletTicket;
	}

	public String[] getPluginNames()
	{
		return m_asPlugins;
	}

	public void setPluginNames(String[] asPlugins)
	{
		m_asPlugins = asPlugins == null ? new String[0] : asPlugins;
	}

	/** The options of one plugin of the spec, or null if none were set. */
	public Hashtable getOptionsFor(String sPlugin)
	{
		return sPlugin == null ? null : (Hashtable) m_htOptions.get(sPlugin);
	}

	public void setOptions(String sPlugin, Hashtable htOptions)
	{
		if (htOptions == null)
			m_htOptions.remove(sPlugin);
		else
			m_htOptions.put(sPlugin, htOptions);
	}

	/** One option of one plugin, or sDefault if it is not set. */
	public String getOption(String sPlugin, String sName, String sDefault)
	{
		Hashtable ht = getOptionsFor(sPlugin);
		Object o = ht == null || sName == null ? null : ht.get(sName);
		return o == null ? sDefault : o.toString();
	}
}
