/*
 * Contract for syncing the patch database from task properties, or forcing a sync.
 */
package com.me.uems.patch_mgmt.task;

import java.util.Properties;

public interface PatchDBSyncTask {

	public void syncPatchDB(Properties props);  
	
	public void forceSync();
}
