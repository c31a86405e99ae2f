/*
 * Obtains a Windows ISO package download link through a native download tool loaded with JNA.
 * getWinISOPackageDloadLink first calls isDLLLoaded, which either reuses the loaded library or
 * installs the latest tool, compares its checksum with the stored one and loads it. It then sends
 * the patch name and proxy details as JSON to the native call and copies path, status and remarks
 * from the JSON reply into Properties. The load status is shared through an org cache backed by a
 * crawler param, while the static dllUtil field holds the library handle.
 */
package com.me.uems.patch_mgmt.redhat_settings.onpremise.util.externalDownloadDLLUtil;

import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.patch.util.ExternalDLLUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ExternalDLLTool {

	private static final Logger LOGGER = Logger.getLogger("ExternalDownloadToolLogger");

	public static final String DLL_LOAD_STATUS = "DLL_LOAD_STATUS";

	private static final ExternalDLLTool externalDLLTool = new ExternalDLLTool();
	/**
	 * Library handle, null until the first load whose checksum matches; each reload replaces it.
	 */
	static ExtDLLTool dllUtil;

	public static ExternalDLLTool getInstance() {
		return externalDLLTool;
	}

	/**
	 * On any exception, including a reply missing Path, Status or Remarks, the result holds only
	 * the entries already put, so it may be empty.
	 */
	public Properties getWinISOPackageDloadLink(Properties downloadProps) {
		Properties winISOProps = new Properties();
		String dloadProps = "";
		try {

			if (isDLLLoaded()) {
				LOGGER.log(Level.INFO,"Going to initiate Win ISO Link Generation");
				JSONObject downloadPropJSON = new JSONObject();
				downloadPropJSON.put("patchName", downloadProps.get("patchName"));

				// org.json drops a key whose value is put as null, so absent proxy entries are
				// left out of the request.
				Properties proxyDetails = ExternalDLLUtil.getInstance().getProxySettings("https://www.microsoft.com/en-in/");
				downloadPropJSON.put("proxyHost", proxyDetails.get("proxyHost"));
				downloadPropJSON.put("proxyPort", proxyDetails.get("proxyPort"));
				downloadPropJSON.put("proxyUser", proxyDetails.get("proxyUser"));
				downloadPropJSON.put("proxyPass", proxyDetails.get("proxyPass"));
				dloadProps = downloadPropJSON.toString();
				// The native function takes and returns JSON text; the reply is parsed below.
				String winISOLinkStatus = dllUtil.getWinDownloadPackageUrl(dloadProps);
				JSONObject winISOLink = new JSONObject(winISOLinkStatus);
				winISOProps.put("downloadPath", winISOLink.get("Path"));
				winISOProps.put("Status", winISOLink.get("Status"));
				winISOProps.put("Remarks", winISOLink.get("Remarks"));
			}
			else {
				// Remarks holds a message key here, not display text.
				winISOProps.put("Remarks","dc.patch.downloadtool_not_available_dbsync");
				winISOProps.put("Status",false);
			}

		}catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception in ExternalDLLTool.getWinISOPackageDloadLink",e);
		}

		return winISOProps;
	}

	/**
	 * Reloads when a newer tool is flagged, the library is not loaded in this run, or no load has
	 * been recorded; otherwise trusts the stored status. Any failure, including JNA link Errors, returns false and starts a fresh tool
	 * download.
	 */
	private boolean isDLLLoaded() {
		boolean isDLLLoaded = true;
		boolean newEDToolAvailable = ExternalDLLUtil.getInstance().getNewEDToolAvailableStatus();
		try {
			// Short-circuit order means the cached status is read only once a handle exists and no
			// newer tool is flagged.
			if(!newEDToolAvailable && dllUtil != null && getDLLLoadStatus()) { //For re-checking the checksum of downloadToolPath if tool is already loaded
				LOGGER.log(Level.INFO,"DLL already loaded");
			} else {
				ExternalDLLUtil.getInstance().checkAndInstallLatestDLL();
				String downloadToolPath = ExternalDLLUtil.getEDToolFilePath();
				String checksumInDB = DBCrawlerSyncUtil.getStaticCrawlerParam("EXTERNAL_DOWNLOADER_DLL_CHECKSUM");
				String checksumType = DBCrawlerSyncUtil.getStaticCrawlerParam("EXTERNAL_DOWNLOADER_DLL_CHECKSUM_TYPE");

				String checksum = PatchUtil.getInstance().getCheckSumByType(downloadToolPath,checksumType);

				// Both checksums must be non-null and equal; otherwise nothing is loaded and the
				// method returns false.
				if (checksum != null && checksumInDB != null && checksum.equals(checksumInDB)) {
					dllUtil = Native.loadLibrary(downloadToolPath, ExtDLLTool.class);
					setDLLLoadStatus(Boolean.TRUE);
				} else {
					isDLLLoaded = false;
					LOGGER.log(Level.INFO,"Checksum Mismatch while loading the DLL");
				}
			}
		} catch (Error | Exception e) {
			isDLLLoaded = false;
			LOGGER.log(Level.SEVERE,"Exception in isDLLLoaded",e);
		}

		// Every failure path, whether a mismatch or a thrown Error or Exception, triggers a new
		// tool download.
		if (!isDLLLoaded) {
			ExternalDLLUtil.reintiateExternalToolDownload();
		}
		return isDLLLoaded;
	}

	public Boolean getDLLLoadStatus() {
		// Checks the cache first and falls back to the crawler param. Boolean.valueOf yields false
		// for null or any text other than "true", and that value is then cached.
		Boolean status = CacheAccess.getBooleanImpl().OrgCache.key(DLL_LOAD_STATUS).get();
		if (status == null) {
			status = Boolean.valueOf(DBCrawlerSyncUtil.getCrawlerParam(DLL_LOAD_STATUS));
			CacheAccess.getBooleanImpl().OrgCache.key(DLL_LOAD_STATUS).set(status);
			LOGGER.log(Level.INFO, "Update cache - " + DLL_LOAD_STATUS + "- {0}", status);
		}
		return status;
	}
	/**
	 * Writes the cache and the static crawler param so that both sources agree.
	 */
	public void setDLLLoadStatus(Boolean status) {
		CacheAccess.getBooleanImpl().OrgCache.key(DLL_LOAD_STATUS).set(status);
		DBCrawlerSyncUtil.updateStaticCrawlerParam(DLL_LOAD_STATUS, String.valueOf(status));
		LOGGER.log(Level.INFO, "Update cache - " + DLL_LOAD_STATUS + "- {0}", status);
	}

	/**
	 * JNA binds each method to the native function with the same name, passing and returning Java
	 * Strings as C strings.
	 */
	public interface ExtDLLTool extends Library {
		String validateNomination(String prop);
		String downloadRedHatPackage(String prop);
		String getWinDownloadPackageUrl(String jsonData);
	}
}
