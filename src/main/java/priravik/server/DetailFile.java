package priravik.server;

import com.pelvetro.io.IO;
import com.pelvetro.util.Base64VW;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Stores detailed information about a database record in a file instead of the database.
 * 
 * <p>
 * The file for a record is located at <tt>dir/(recordId / 1000000)/(recordId / 1000)/recordId</tt>, with
 * <tt>.serverId</tt> appended when a server id greater than zero is given. Key/value data is stored gzipped,
 * one <tt>key=base64(value)</tt> entry per line. The file is only created when it is saved.
 * </p>
 */
public class DetailFile {
	/** The directory containing the files. */
	private File	m_dir;

	/** The record identifier. */
	private long	m_lRecordId;

	/** The server id if applicable. */
	private int		m_nServerId;

	/** The data */
	private Hashtable	m_data;

	/** True when the file could not be read whole; save then leaves it as it is. */
	private boolean	m_bLoadFailed;

	/** Returns a DetailFile that references the file associated with a database record.
	 * @param dir The base directory.
	 * @param lRecordId The record uid
	 * @param serverId The serverid
	 * @return The DetailFile instance.
	 */
	public static DetailFile fromDatabase(File dir, long lRecordId, int serverId) {
		// Never returns null, and the file is not touched until it is read or written.
		return new DetailFile(dir, lRecordId, serverId);
	}

	/** Deletes a set of DetailFile objects from the list. Returning the total number of files deleted.
	 * @param pdir The location where the files are stored.
	 * @param records The list of records to be deleted.
	 * @return The number of detail files actually deleted.
	 */
	public static int deleteFiles(File pdir, MasterFileRecord[] records) {
		int		nDeleted;
		int		i;
		DetailFile detailFile;

		nDeleted = 0;
		Boot.appLog("DetailFile commencing deleteFiles for " + ((pdir == null) ? "null" : pdir.toString()), 2701, 10);
		for(i = 0; records != null && i < records.length; i++) {
			detailFile = DetailFile.fromDatabase(pdir, records[i].lRecordId, records[i].nServerId);

			if(detailFile != null && detailFile.delete()) {
				nDeleted++;
			}
		}
		return nDeleted;		
	}

	/** Recursively delete detail files based on the age given. The number deleted is returned.
	 * Directories themselves are not deleted.
	 * @param pfileCurrent The starting location.
	 * @param nDaysToKeep The number of days to keep. Records older than nDaysToKeep will be deleted. Records equal in age to
	 *        nDaysToKeep will not be deleted.
	 * @return Number of files deleted.
	 */
	public static int deleteFilesByDirList(File pfileCurrent, int nDaysToKeep) {
		long lTimeNow;
		long lTimeThen;
		int i;
		int nDeleted;
		String sFile;
		File file;
		String[] list;

		file = null;
		list = null;
		nDeleted = 0;
		lTimeNow = System.currentTimeMillis();
		lTimeThen = 0;

		try {
			// list returns null when the path is not a directory or cannot be read. A
			// SecurityException is handled the same way, so that branch counts nothing.
			list = pfileCurrent.list();
		} catch(SecurityException security) {
			list = null;
		}

		if(list != null) {
			for(i = 0; i < list.length; i++) {
				sFile = list[i];
				file = new File(pfileCurrent + IO.sep + sFile);

				if(file.isDirectory()) {
					// Subdirectories are recursed into but never removed.
					nDeleted = nDeleted + DetailFile.deleteFilesByDirList(file, nDaysToKeep);
				}
				else {
					// Delete the file if its age in days is greater than nDaysToKeep.
					lTimeThen = file.lastModified();
					// Age is counted in whole days, truncated. A file 2 days 23 hours old counts
					// as 2, so with nDaysToKeep 2 it stays until it is 3 full days old. A
					// lastModified of 0 (file missing or unreadable) gives age 0, so that file is
					// kept.
					if(((lTimeThen > 0) ? ((lTimeNow - lTimeThen) / 1000 / 86400) : 0) > nDaysToKeep) {				
						// It's old - delete it.
						file.delete();
						nDeleted++;
					}
				}
			}
		}
		return nDeleted;
	}
	
	/** Create a new detail files object for a file specific to this record.
	 * @param dir The directory containing the files.
	 * @param lRecordId The record identifier.
	 * @param serverId The server identifier if applicable.
	 */
	private DetailFile(File dir, long lRecordId, int serverId) {
		m_dir = dir;
		m_lRecordId = lRecordId;
		m_nServerId = serverId;
	}

	/** Load the contents of the file into memory.
	 */
	private void load() {
		Hashtable data;
		int i;
		BufferedReader in;
		String s;

		data = new Hashtable();
		in = null;
		try {
			if(exists()) {
				m_data = new Hashtable();
				in = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(getFile())), "UTF-8"));
				while((s = in.readLine()) != null) {
					i = s.indexOf('=');
					// Lines with no '=' or with an empty key are skipped. Values are base64 so
					// they can hold '=' and newlines. The decoded bytes use the platform default
					// charset, matching save.
					if(i > 0) {
						data.put(s.substring(0, i), new String(Base64VW.decode(s.substring(i + 1))));
					}
				}
			}
		} catch(Exception ioEx) {
			Boot.appLog("DetailFile recordid=" + m_lRecordId + " exception:" + ioEx.getMessage(), 2705, 10);
			m_bLoadFailed = true;
		} finally {
			try {
				// in is still null when the file does not exist; the resulting exception is
				// swallowed.
				in.close();
			} catch(Exception ioEx) {
			}
		}
		// The table is stored even when reading failed, keeping the entries read before the
		// failure. Later getKey calls do not retry the load, and save does not overwrite the file.
		m_data = data;
	}

	/** Save the object to the file.
	 */
	public void save() {
		StringBuffer buf;
		Enumeration en;
		String iname;
		String sValue;

		if(m_bLoadFailed) {
			Boot.appLog("DetailFile.save left detail file " + getFile() + " as it is: it could not be read whole", 2708, 10);
			return;
		}
		buf = new StringBuffer();
		// m_data must already be loaded through getKey or setKey, or this throws
		// NullPointerException. Keys are written raw, so a key holding '=' or a newline will not
		// read back intact.
		en = m_data.keys();
		while(en.hasMoreElements()) {
			iname = (String)en.nextElement();
			sValue = (String)m_data.get(iname);
			buf.append(iname).append("=").append(Base64VW.encode(sValue.getBytes())).append("\n");
		}

		File file = getFile();
		// The data is written to a new file, which replaces the old one only once written whole,
		// so a failed write leaves the old file as it was.
		File fileNew = new File(file.getPath() + ".new");
		OutputStream out = null;
		try {
			// This creates both bucket directories. Record 12345678 with server 3 is written to
			// dir/12/12345/12345678.3.
			new File(file.getParent()).mkdirs();
			out = new GZIPOutputStream(new FileOutputStream(fileNew));
			out.write(buf.toString().getBytes());
			out.close();
			file.delete();
			fileNew.renameTo(file);
		} catch(Exception ioEx) {
			fileNew.delete();
			Boot.appLog("DetailFile.save unable to write detail file " + file + ": " + ioEx.getMessage(), 2706, 10);
		} finally {
			try {
				out.close();
			} catch(Exception ioEx) {
			}
		}
	}

	/** Set the file bytes in the file.
	 * @param data The data to be stored in the file.
	 */
	public void setBytes(byte[] data) {
		// These bytes are written raw, not gzipped, so getKey cannot read such a file; use
		// getFileBytes instead.
		File file = getFile();
		file.delete();
		OutputStream out = null;
		try {
			new File(file.getParent()).mkdirs();
			out = new FileOutputStream(file);
			out.write(data);
		} catch(Exception ioEx) {
			Boot.appLog("DetailFile.setBytes unable to write detail file " + file + ": " + ioEx.getMessage(), 2707, 10);
		} finally {
			try {
				out.close();
			} catch(Exception e) {
			}
		}
	}

	/** Deletes the file.
	 * @return true if the file was deleted.
	 */
	public boolean delete() {
		return getFile().delete();
	}

	/** Returns true if the file exists.
	 * @return True if the file exists.
	 */
	public boolean exists() {
		return getFile().exists();
	}

	/** Gets the date stored for the record.
 	 * @return The date, or 0 if none is stored.
	 */
	public long getDate() {
		return getKey("d", 0L);
	}

	/** Sets the date for the record.
	 * @param l The date for the detailed information.
	 */
	public void setDate(long l) {
		setKey("d", l);
	}

	/** Returns the keys of the loaded data.
	 * @return an enumeration of the keys, or null if the data has not been loaded.
	 */
	public Enumeration keys() {
		return (m_data == null) ? null : m_data.keys();
	}

	/** Return the file bytes.
	 * @return the file bytes.
	 */
	public byte[] getFileBytes() {
		return Util.readFile(getFile().toString());
	}

	/** Returns the value of the parameter key-name, loading the file if needed.
	 * @param key The key whose value is returned.
	 * @return The string representation of this key.
	 */
	public String getKey(String key) {
		if(m_data == null) {
			this.load();
		}
		// The file is loaded at most once; after that m_data is never null.
		return (String)m_data.get(key);
	}

	/** Returns the value of the keyname or the default value if the key does not exist.
	 * @param key The key whose value is returned.
	 * @param defaultValue The default value if the key does not exist.
	 * @return The string representation of this key.
	 */
	public String getKey(String key, String defaultValue) {
		String sTemp;
		sTemp = this.getKey(key);
		return (sTemp == null) ? defaultValue : sTemp;
	}

	/** Returns the value of the parameter key-name as a long.
	 * @param key The key whose value is returned.
	 * @param defaultValue The default value if the key does not exist or is not a long.
	 * @return The long representation of this key.
	 */
	public long getKey(String key, long defaultValue) {
		try {
			// A missing key reaches parseLong as null, which throws NumberFormatException, so the
			// default is returned.
			return Long.parseLong(this.getKey(key));
		} catch(Exception e) {
			return defaultValue;
		}
	}

	/** Returns the value of the parameter key-name as an integer.
	 * @param key The key whose value is returned.
	 * @param defaultValue The default value if the key does not exist or is not an integer.
	 * @return The integer representation of this key.
	 */
	public int getKey(String key, int defaultValue) {
		try {
			return Integer.parseInt(this.getKey(key));
		} catch(Exception e) {
			return defaultValue;
		}
	}

	/** Returns the value of the parameter key-name as an double.
	 * @param key The key whose value is returned.
	 * @param defaultValue The default value if the key does not exist or is not a double.
	 * @return The double representation of this key.
	 */
	public double getKey(String key, double defaultValue) {
		try {
			// A missing key makes Double.valueOf throw NullPointerException, which is caught the
			// same way.
			return Double.valueOf(this.getKey(key));
		} catch(Exception e) {
			return defaultValue;
		}
	}

	/** Returns the value of the parameter key-name as an Hashtable. The value holds one <tt>key=value</tt> entry
	 * per line; the Hashtable keys and values are strings.
	 * @param key The key whose value is returned.
	 * @return The Hashtable representation of this key.
	 */
	public Hashtable getKeyAsHashtable(String key) {
		Hashtable data;
		String skey;
		String sValue;
		int i;
		StringTokenizer tk;

		data = null;
		sValue = this.getKey(key);
		if(sValue == null) {
			return null;
		}
		else {
			data = new Hashtable();
			// Empty lines are skipped. Lines without '=' or with an empty key are dropped. A value
			// may itself contain '=' because only the first one splits.
			tk = new StringTokenizer(sValue, "\r\n");
			while(tk.hasMoreTokens()) {
				sValue = tk.nextToken();
				i = sValue.indexOf("=");
				if(i > 0) {
					skey = sValue.substring(0, i);
					sValue = sValue.substring(i + 1);
					data.put(skey, sValue);
				}
			}
		}

		return data;
	}

	/** This returns an integer array from a comma delimited list. A value of "-" gives an empty array.
     * @param key The key name.
     * @return An integer array from the String representation of this keys value.
     */
	public int[] getKeyAsIntArray(String key) {
		String sValue;
		sValue = this.getKey(key);

		if(sValue == null) {
  			return null;
  		}
  		// Surrounding whitespace is ignored, so " - " also gives an empty array.
  		if("-".equals(sValue.trim())) {
			return new int[0];
		}
		return Util.toIntArray(sValue, ",");
	}

	/** This returns a long array from a comma delimited list. A value of "-" gives an empty array.
     * @param key The key name.
     * @return A long array from the String representation of this keys value.
     */
	public long[] getKeyAsLongArray(String key) {
		String sValue;
		sValue = this.getKey(key);

		if(sValue == null) {
  			return null;
  		}
		if("-".equals(sValue.trim())) {
			return new long[0];
		}
		return Util.toLongArray(sValue, ",");
	}

	/** This returns a float array from a comma delimited list. A value of "-" gives an empty array.
	 * @param key The key name.
     * @return A float array from the String representation of the keys value.
     */
	public float[] getKeyAsFloatArray(String key) {
		String sValue;
		sValue = this.getKey(key);

		if(sValue == null) {
  			return null;
  		}

		if("-".equals(sValue.trim())) {
			return new float[0];
		}
		return Util.toFloatArray(sValue, ",");
	}

	/** This returns a boolean array from a comma delimited list. A value of "-" gives an empty array.
	 * @param key The key name.
     * @return A boolean array from the String representation of this keys value.
     */
	public boolean[] getKeyAsBooleanArray(String key) {
		String sValue;
		sValue = this.getKey(key);

		if(sValue == null) {
  			return null;
  		}
		if("-".equals(sValue.trim())) {
			return new boolean[0];
		}
		return Util.toBooleanArray(sValue, ",");
	}

	/** This returns a String array from a comma delimited list.
	 * @param key The key name.
     * @return A string array from the String representation of this keys value.
	 */
	public String[] getKeyAsStringArray(String key) {
		String sValue;
		sValue = this.getKey(key);

		if(sValue == null) {
  			return null;
  		}

		String a[];
		// Empty tokens are skipped: "a,,b" gives two elements, and an empty value gives an empty
		// array. "-" is not treated specially here.
		StringTokenizer tk = new StringTokenizer(sValue, ",");
		a = new String[tk.countTokens()];
		for(int i = 0; i < a.length; i++) {
			a[i] = tk.nextToken();
		}
		return a;
	} 

	/** Stores a key and value in the structure, loading the file first if needed.
	 * @param key The key to be set.
	 * @param sValue The value to be set.
	 */
	public void setKey(String key, String sValue) {
		if(m_data == null) {
			this.load();
		}
		// The load happens before the null check, so even an ignored call leaves the file data
		// loaded.
		if(key == null || sValue == null) {			// Hashtable does not accept null keys or values.
			return;
		}
		m_data.put(key, sValue);
	}

	/** Stores a key and long value in the structure.
	 * @param key The key to be set.
	 * @param lValue The value to be set.
	 */
	public void setKey(String key, long lValue) {
		setKey(key, String.valueOf(lValue));
	}

	/** This is the opposite of {@link #getKeyAsHashtable(String)}. It stores a hashtable as one <tt>key=value</tt>
	 * entry per line under the given key. Nothing is done when srcTable is null.
	 * @param key The key whose value is set.
	 * @param srcTable The hashtable to get values from.
	 */
	public void setKey(String key, Hashtable srcTable) {
		String skey;
		Enumeration en;
		StringBuffer buf;

		if(srcTable == null) {
			return;
		}

		buf = new StringBuffer();
		en = srcTable.keys();
		while(en.hasMoreElements()) {
			skey = (String)en.nextElement();
			// Keys must be Strings because of the cast above; values are written with toString. A
			// key with '=', or a key or value with a newline, will not come back intact from
			// getKeyAsHashtable.
			buf.append(skey).append('=').append(srcTable.get(skey)).append('\n');
		}
		setKey(key, buf.toString());
	}

	/** The detail file.
	 * @return The file.
	 */
	public File getFile() {
		// The buckets are quotients, not remainders: record 12345678 goes under 12/12345. Each
		// second-level directory holds at most 1000 record ids. A server id of 0 or less adds no
		// suffix.
		return new File(new File(new File(m_dir, String.valueOf(m_lRecordId / 1000000)), String.valueOf(m_lRecordId / 1000)), m_lRecordId + ((m_nServerId > 0) ? ("." + m_nServerId) : ""));
	}
}
