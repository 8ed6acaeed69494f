package priravik.server;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * CloudACT represents a remote CACT, stored on disk as comma separated name=value pairs
 */
public class CloudACT
{
	private String m_vip;		// virtual ip address
	private String m_id;		// instanceid
	private String m_usermcsip;	// the users MCS maybe null
	private int m_usermcsport;	// the users MCS port, defaults to 80
       
  	private String m_userhash;	// the users hash
	private String m_userkey;	// the users key
	private long   m_lLastConnect;	// the time of the last data refresh
    	private boolean m_bReleaseMe;   // have been asked to release
        private String		m_cloudlat;
        private String		m_cloudlong;
        private String		m_cloudlocation;

	// universal ID per CAT
	private String		m_uid;

	/**
	 * maintain info on a CACT
	 */
	public CloudACT(String id)
	{
		m_id = id;
		m_vip = null;
            	m_cloudlat = m_cloudlong = m_cloudlocation = null;
		m_usermcsip = null;	// the users MCS address maybe null
		m_usermcsport = 80;
		m_userhash = "firstuse";	// the users hash initially is firstuse
		// The key falls back to the id when the client supplies none.
		m_userkey = id;	// in case no userkey is supplied by client
		m_bReleaseMe = false;
		m_uid = null;		// not supplied yet

		// load from disk
		 load();
	}

	/**
	 * returns the file cact-id.db in the cacts directory
	 */
	protected File getFile()
	{
		return new File(CloudManager.CACTS_DIR, "cact-"+ m_id + ".db");
	}

	/**
	 * returns the path of the file cact-id.db in the cacts directory
	 */
	protected String getFileName()
	{
		return new File(CloudManager.CACTS_DIR, "cact-"+ m_id + ".db").toString();
	}

	/**
	 * delete the file
	 */
	public void delete()
	{
		File f = getFile();
		Boot.appLog("CloadAct.delete "+ getFileName(), 2601,10);
		f.delete();
	}


	/**
	 * load the stored values from disk if we have seen it before
	 */
	private boolean load()
	{
		String contents = null;
		try
		{
			File f = getFile();
			if (!f.exists() ) return false;

			contents = new String(Util.readFile(f.toString()));
			StringTokenizer st = new StringTokenizer(contents,",");
			while (st.hasMoreTokens())
			{
				String temp = st.nextToken();	// name=value
				int index = temp.indexOf('=');
				// Tokens without "=" or starting with "=" are skipped, and unknown keys are
				// ignored.
				if (index > 0)
				{
					String key = temp.substring(0,index);
					String val = temp.substring(index+1);
					if (key.equals("vip"))
						 m_vip = val;
					else if (key.equals("id"))
						m_id = val;
					else if (key.equals("uid"))
						m_uid = val;
					else if (key.equals("usermcsip"))
						m_usermcsip = val;
					else if (key.equals("usermcsport"))
						m_usermcsport = Integer.parseInt(val);
					else if (key.equals("userhash"))
						m_userhash = val;
					else if (key.equals("releaseme"))
						m_bReleaseMe = "y".equals(val);
					else if (key.equals("userkey"))
						m_userkey = val;
					else if (key.equals("lastconnect"))
						m_lLastConnect = Long.parseLong(val);
					else if (key.equals("clat"))
						m_cloudlat = "-".equals(val) ? null : val;
					else if (key.equals("clong"))
						m_cloudlong = "-".equals(val) ? null : val;
					else if (key.equals("cloc"))
						m_cloudlocation = "-".equals(val) ? null : val;
				}
			}
			// return success
			if (m_id != null) return true;
		}
		catch (Exception e)
		{
			Boot.appLog("CloudACT.load cannot update CloudACT from line: " + (contents == null ? "blank" : contents) + " e:"+ e.getMessage(), 2602,10);
		}
		return false;
	}

	/**
	 * set the userhash
	 */
	public  void setuserhash(String u)
	{
		m_userhash = u;
	}

	/**
	 * return the userhash, firstuse if not set
	 */
	public String getuserhash()
	{
		return m_userhash == null  ? "firstuse" : m_userhash;
	}


	/**
	 * return the MCS ip
	 */
	public String getusermcsip() { return m_usermcsip;  }
	public int getusermcsport() {return m_usermcsport;}

	/**
	 * return the user key
	 */
	public String getuserkey() { return m_userkey;  }

	/**
	 * get the first three parts of the VIP
	 */
	public String getbase()
	{
		StringTokenizer st = new StringTokenizer(m_vip,".");
		return (st.nextToken()+".") + (st.nextToken()+"." + st.nextToken());
	}

        /**
         * set the release flag
         */
	 public void setReleaseMe()
         {
         	m_bReleaseMe = true;
         }

        /**
         * return if to release
         */
	 public boolean bReleaseMe()
         {
         	return m_bReleaseMe;
         }

	/**
	 * set the location
	 */
	public void setLocation(String l)
	{
		m_cloudlocation = l;
	}

	/**
	 * return the location, firstuse if not set
	 */
	public String getLocation()
	{
		return m_cloudlocation == null ? "firstuse" : m_cloudlocation;
	}

	/**
	 * get the instances id
	 */
	public String getId() { return m_id; }

	/**
	 * get the Virtual IP
	 */
	public String getVIP() { return m_vip; }

	/**
	 * remember what that is
	 */
	public void setVIP(String vip) { m_vip = vip; }

	/**
	 * universal id get
	 */
	public String getUID() { return m_uid; }

	/**
	 * set the universal id, ignoring null
	 */
	public void setUID(String uid) {if (uid != null) m_uid = uid; }

	/**
	 * set the users MCS address
	 */
	public void setUserMCS(String mcs) {m_usermcsip = mcs;}

	/**
	 * set the users MCS port
	 */
	public void setUserPort(String port) {m_usermcsport = Integer.parseInt(port);}

	/**
	 * get the last time we saw it, 0 if not seen within the last 10 minutes
	 */
	public long getLastConnect()
	{
		// if we havent heard from it for 10 minutes reset it
		if (System.currentTimeMillis() - m_lLastConnect > 1000 * 60 * 10)
			m_lLastConnect = 0;
	    return m_lLastConnect;
	}

	/**
	 * we can see it - set reconnect date to now
	 */
	public void connected()
	{
		m_lLastConnect = System.currentTimeMillis();
	}

	/**
	 * to string, in the format stored on disk
	 */
	@Override
	public String toString()
	{
		// This is the on-disk format. load turns "-" back into null only for clat, clong and cloc.
		// vip and uid read back as the text "-", and a null usermcsip is written and read back as
		// "null". Values must not contain commas.
		return    "id="         +  m_id + ","
			+ "vip="        + (m_vip == null ? "-" : m_vip) + ","
			+ "uid=" 	+ (m_uid == null ? "-" : m_uid) + ","
			+ "usermcsip="  + m_usermcsip + ","
			+ "usermcsport="+ m_usermcsport + ","
			+ "userhash="	+ m_userhash + ","
			+ "userkey="	+ m_userkey + ","
			+ "releaseme="	+ (m_bReleaseMe ? "y" : "n") + ","
			+ "lastconnect="+ m_lLastConnect + ","
			+ "clat="	+ (m_cloudlat == null ? "-" : m_cloudlat) + ","
			+ "clong="	+ (m_cloudlong == null ? "-" : m_cloudlong) + ","
			+ "cloc="	+ (m_cloudlocation == null ? "-" : m_cloudlocation)
			;
	}

	/**
	 * do save
	 */
	public void doSave()
	{
		try
		{
			// OK write out
			writeFile(toString());
		}
		catch (Exception e)
		{
			Boot.appLog("CloudACT.doSave exception:" + e.getMessage(),2603,10);
		}
	}

	/**
	 * save to file, creating directories as required
	 */
	private void writeFile(String text) throws IOException
	{
		FileWriter fw = null;
		try
		{
			// Parent directories must exist before FileWriter can create the file.
			getFile().getParentFile().mkdirs(); // create dirs
			fw = new FileWriter( getFile() );
			fw.write( text == null ? toString() : text);
		}
		finally
		{
			// fw is still null if opening failed; the resulting exception is swallowed.
			try { fw.close(); } catch (Exception e) {}
		}
	}
}
