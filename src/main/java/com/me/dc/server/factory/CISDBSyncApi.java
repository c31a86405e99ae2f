/*
 * Declares operations for database synchronization: downloading files and a meta XML from CRS URLs
 * with a DBSyncHandler, tracking per module whether a sync is running, listing or deleting a
 * module's tables, and reporting sync failures. The meaning of the int results of the two download
 * methods is left to implementations.
 */
package com.me.dc.server.factory;

import com.adventnet.sym.server.crawler.DBSyncHandler;

import java.util.ArrayList;
import java.util.Properties;

public interface CISDBSyncApi {

	int downloadFileFromCRS(String url, String folderPath,
			Properties mailAttachment, DBSyncHandler syncHandler, String tableName, String structureDir);

	String getPatchEncryptionKey();

	String getCRSBaseUrl();

    String getCRSMetaXMLStorePath();
	
	void updateDefaultProxyDetails();
	
	void DownloadFailedPatches(ArrayList patchList, String url);

	void resetDailyLogonCount() throws Exception;

	boolean syncOldData();

	void addStaticFileToDB(String filePath) throws Exception;

	void sendCISDbSyncFailMsg(String reason, boolean isDeltaCRSSync);

	int downloadCRSMetaXML(String metaXMLURL, Properties mailAttachment, DBSyncHandler syncHandler);
	
	boolean isDbCorrupted();

	boolean isSyncRunning(String moduleName);
	
	void setSyncRunning(String moduleName,boolean running);

	ArrayList<String> getTableList(String moduleName) throws Exception;

	void deleteAllTablesInModule(String moduleName);
}
