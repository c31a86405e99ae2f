/*
 * Declares how files needed for a patch database sync are downloaded from a metadata file, and how
 * sync modules are filtered by update type.
 */
package com.adventnet.sym.server.patch.factory;

import com.adventnet.sym.server.crawler.util.SyncModule;
import com.me.uems.patch_mgmt.task.PatchDBSyncBean;

import java.io.IOException;
import java.util.ArrayList;

public interface DBSyncDownloadUtilProvider 
{
	public int downloadAllRequiredFiles (String metaDataFile, PatchDBSyncBean patchBean) throws IOException;
	public ArrayList<SyncModule> getModulesByUpdatetype (ArrayList<SyncModule> moduleslist , String updateType);
}
