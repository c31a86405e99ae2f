/*
 * Holds the settings of one sync module (a module name, an update type and four flags), filled in
 * by a constructor or by chained setters, and a shared instance from getInstance. Three folder
 * paths live in ThreadLocal fields, so each thread sees only the values it set itself on that
 * instance. A thread must call a folder's set method before the matching getter returns anything
 * but null. The clear methods remove those values so that they do not carry over to later work on
 * a pooled thread.
 */
package com.adventnet.sym.server.crawler.util;

import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

public class SyncModule {
	private String updateType;
	private String moduleName;
	private boolean summaryServerApplicable;
	private boolean directDownloadApplicable;
	private boolean isCloudModule;
	private boolean isProductionModule;
	/**
	 * Each ThreadLocal belongs to its own instance, so folders set on the shared instance are not
	 * visible through another SyncModule object.
	 */
	private final ThreadLocal<String> dwloadsFolder = new ThreadLocal<>();
	private final ThreadLocal<String> tempFolder = new ThreadLocal<>();
	private final ThreadLocal<String> quickupdateTmpFolder = new ThreadLocal<>();

	/**
	 * Built with the private no-argument constructor, so its module name and update type are null
	 * and all four flags are false.
	 */
	private static final SyncModule syncModule = new SyncModule();

	private SyncModule() {

	}

	public static SyncModule getInstance(){
		return syncModule;
	}

	public SyncModule(String moduleName,String updateType,boolean summaryServerApplicable,boolean directDownloadApplicable,boolean isCloudModule,boolean isProductionModule)
	{
		this.updateType= updateType;
		this.moduleName = moduleName;
		this.summaryServerApplicable = summaryServerApplicable;
		this.directDownloadApplicable = directDownloadApplicable;
		this.isCloudModule = isCloudModule;
		this.isProductionModule = isProductionModule;
	}

	/**
	 * Leaves all four flags false until the matching setters are called.
	 */
	public SyncModule(String moduleName,String updateType)
	{
		this.updateType= updateType;
		this.moduleName = moduleName;
	}

	/**
	 * Each setter returns this so calls can be chained after a constructor.
	 */
	public SyncModule setSSApplicable(boolean summaryServerApplicable)
	{
		this.summaryServerApplicable = summaryServerApplicable;
		return this;
	}

	public SyncModule setDirectDownloadApplicable(boolean directDownloadApplicable)
	{
		this.directDownloadApplicable = directDownloadApplicable;
		return this;
	}

	public SyncModule setCloudModule(boolean isCloudModule)
	{
		this.isCloudModule = isCloudModule;
		return this;
	}

	public SyncModule setProductionModule(boolean isProductionModule)
	{
		this.isProductionModule = isProductionModule;
		return this;
	}

	/**
	 * When DownloadManager.proxyType is 3 the folder is fixed to "updatedb" without calling the
	 * API. Otherwise the argument is handed to getTempFolder. Any failure is rethrown wrapped,
	 * with the message text passed as is.
	 */
	public String setDownloadsFolder(String updateType) throws Exception{
		try {
			if (DownloadManager.proxyType != 3) {
				dwloadsFolder.set(PatchAPIFactoryProvider.getPatchDBSyncApi().getTempFolder(updateType));
			} else {
				dwloadsFolder.set("updatedb");
			}
			return dwloadsFolder.get();
		} catch (Exception e) {
			throw new Exception("Error while setting downloads Folder :{0}",e);
		}
	}

	/**
	 * Follows the same rule as setDownloadsFolder, but stores into the separate temp-folder slot
	 * for this thread.
	 */
	public String setTempFolder(String tmpFolder) throws Exception{
		try {
			if (DownloadManager.proxyType != 3) {
				tempFolder.set(PatchAPIFactoryProvider.getPatchDBSyncApi().getTempFolder(tmpFolder));
			} else {
				tempFolder.set("updatedb");
			}
			return tempFolder.get();
		} catch (Exception e) {
			throw new Exception("Error while setting Temp Folder :",e);
		}
	}

	/**
	 * Unlike the other two setters, it stores nothing when proxyType is 3. It then returns
	 * whatever this thread stored earlier, or null.
	 */
	public String setAVTempFolder(String updateType) throws Exception{
		try {
			if (DownloadManager.proxyType != 3) {
				quickupdateTmpFolder.set(PatchAPIFactoryProvider.getPatchDBSyncApi().getTempFolder(updateType));
			}
			return quickupdateTmpFolder.get();
		} catch (Exception e) {
			throw new Exception("Error While setting AV temp folder : {0}", e);
		}
	}

	public String getAVTempFolder() {
		return quickupdateTmpFolder.get();
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getUpdateType() {
		return updateType;
	}

	public boolean isSummaryServerApplicable() {
		return summaryServerApplicable;
	}

	public boolean isDirectDownloadApplicable() {
		return directDownloadApplicable;
	}

	public boolean isProductionModule() {
		return isProductionModule;
	}
	
	public boolean getIsCloudModule() {
		return isCloudModule;
	}

	public String getDownloadsFolder() {
		return dwloadsFolder.get();
	}

	public String getTempFolder(){
		return tempFolder.get();
	}

	/**
	 * Only the downloads and temp folders are removed. The AV folder needs clearAVTempFolder.
	 */
	public void clearThreadLocals() {
		dwloadsFolder.remove();
		tempFolder.remove();
	}

	public void clearAVTempFolder() {
		quickupdateTmpFolder.remove();
	}
}
