package priravik.server;

import java.io.File;
import java.util.HashMap;

/**
 * Keeps CloudLoad records keyed by weborder id, found from files named cload-<id>.db in
 * CLOADS_DIR.
 */
public class CloudLoads {
    public static final File CLOADS_DIR = new File(Boot.storageDir(), 
			"cloads");
	
	/**
	 * Static but replaced by every constructor, so building a new CloudLoads discards the records
	 * held by all earlier instances.
	 */
	private static HashMap m_cloads;
	
	public CloudLoads () {
		m_cloads = new HashMap();
		rescan();
	}
	
	public HashMap getCloads() {
		return m_cloads;
	}
	
	public void rescan() {
		if (!CLOADS_DIR.exists()) {
			CLOADS_DIR.mkdirs();
		}
		String[] names = CLOADS_DIR.list();
		int records = 0;
		if (names != null) {
			for (String name : names) {
				if (name.startsWith("cload-") && name.endsWith(".db")) {
					// Strips the 6-character prefix and 3-character suffix. For example,
					// "cload-1234.db" gives "1234".
					String id = name.substring(6, name.length()-3);
					// Rescan only adds ids not yet known. Existing entries are kept even if their
					// file is gone, and records counts only the additions.
					if (!m_cloads.containsKey(id)) {
						Boot.appLog("cloudloads rescan add " + id 
									+ " from name " + name, 3501, 10L);
						CloudLoad nextCLoad = new CloudLoad(id, null);
						m_cloads.put(id, nextCLoad);
						records++;
					}
				}
			}
		}
		Boot.appLog("CloudLoads load " + records + " records", 3502, 10L);
	}
	
	public int length() {
		return m_cloads.size();
	}
	
	public static String deleteUserMcsLoad (String weborderId, String userHash) {
		String status = "not found";
		// Called before CloudManager.getCloudLoads(); its return value is not used.
		Boot.getCloudManager();
		CloudLoads mCLoads = CloudManager.getCloudLoads();		
		CloudLoad cload = mCLoads.getCloudLoad(weborderId);
		if (cload != null) { 
			Boot.appLog("CloudLoads.deleteUserMcsLoad " + weborderId 
					+ " load file " + cload.getFileName() 
			 		+ " delete workorder for mcs " + userHash, 3503, 10);
			cload.deleteUserMcs(userHash);
			cload.deleteCactId(weborderId);
			cload.doSave();
			mCLoads.setCloudLoad(weborderId, cload);
			CloudACT cact = null;
			if ((CloudManager.getCloudACTs() == null)
				|| (cload.getCactId(weborderId) == null)) {
				Boot.appLog("CloudLoads.deleteUserMcsLoad null condition tripped", 3504, 10);
			}
			cact = ((CloudManager.getCloudACTs() != null) 
					&& (cload.getCactId(weborderId) != null))
					? (CloudACT) CloudManager.getCloudACTs().get(
							cload.getCactId(weborderId)) 
				   : null;
			if (cact != null) {
				cact.setuserhash("reset");
				Boot.appLog("CloudLoads.deleteUserMcsLoad " + weborderId 
					+ " mcs " + userHash
					+ " reset user hash cactid=" 
					+ cload.getCactId(weborderId), 3505, 10);
				cact.doSave();
				CloudManager.getCloudACTs().put(
						cload.getCactId(weborderId), cact);
			}
			status = "deleted";
		} else {
			Boot.appLog("CloudLoads.deleteUserMcsLoad " + weborderId 
				+ " mcs " + userHash
				+ " cload not found to delete", 3506, 10);
			
		}
		
		return status;
	}
	
	/**
	 * Updates tasks and cactid for an existing record and saves it. An unknown weborderId is only
	 * logged.
	 */
	public static void chooseLoadFile (String weborderId, 
						String userHash, String mActaid, String loadTasks) {
		Boot.getCloudManager();
		CloudLoads mCLoads = CloudManager.getCloudLoads();
		CloudLoad cload = mCLoads.getCloudLoad(weborderId);
		if (cload != null) {
			Boot.appLog("CloudLoads.chooseLoadFile " + weborderId 
				+ " set workorder mcs=" + userHash
				+ " tasks=" + loadTasks
				+ " cactid=" + mActaid
				, 3507, 10);
			cload.updateTasks(userHash, loadTasks);
			cload.setCactId(weborderId, mActaid);
			cload.doSave();
			mCLoads.setCloudLoad(weborderId, cload);
		} else {
			Boot.appLog("CloudLoads.chooseLoadFile " + weborderId 
				+ " cload is null", 3508, 10);
		}
	}
			
			
	public CloudLoad getCloudLoad(String weborderId) {
		return (CloudLoad) m_cloads.get(weborderId);
	}
	
	public void setCloudLoad(String weborderId, CloudLoad cload) {
		m_cloads.put(weborderId, cload);
	}
	
	/**
	 * Replaces any record already held under the same weborderId.
	 */
	public CloudLoad createCloudLoad(String weborderId, String userHash) {
		CloudLoad load = new CloudLoad(weborderId, userHash);
		m_cloads.put(weborderId, load);
		return load;
	}
}
