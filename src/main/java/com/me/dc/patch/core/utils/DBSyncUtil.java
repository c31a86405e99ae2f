/*
 * Reads the sync-details JSON returned by PatchDBSyncApi.getFileDetails() and acts on three
 * sections of it: sync stop, deployment stop and force sync. Each section carries a
 * status_update_time. The code acts on a section only when that time differs from the one saved
 * under a matching key through addForceSyncParams, and it saves the new time once handled, so each
 * notice is processed once. initiateUpdate first calls updateDatabase(true), which handles the
 * stop and deployment sections, and then decides on force sync itself. checkForPatches decides
 * whether generateDeploymentStopFiles must write per-platform files.
 */
package com.me.dc.patch.core.utils;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.server.factory.PatchDBSyncApi;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBSyncUtil
{
	public static DBSyncUtil dbSyncUtil  = null;
	
	static Logger logger = Logger.getLogger("PatchManagementLogger");
	
	/**
	 * The position in this list fixes each platform's id (index + 1), which
	 * generateDeploymentStopFiles and addGlobalMetaDataForDeployment both rely on, so reordering
	 * it changes which platform an id refers to.
	 */
	public final List<String> listOfPlatforms = Arrays.asList("windows-deployment","mac-deployment","linux-deployment");
	
	/**
	 * Saved key holding the status_update_time of the last sync-stop section acted on.
	 * SYNC_START_TIME and DEPLOYMENT_STOP_TIME play the same role for force sync and deployment
	 * stop.
	 */
	public static final String SYNC_STOP_TIME = "stop_sync_time";
	
	public static final String SYNC_START_TIME = "force_sync_time";
	
	public static final String DEPLOYMENT_STOP_TIME = "deployment_stop_time";
	
	public static final String SYNC_STOP = "dbsyncstop";
	
	public static final String CONSOLE_MESSAGE = "console_message";
	
	public static final String CONSOLE_URL = "console_url";
	
	public static final String CONSOLE_STATE = "console_state";
	
	public static final String STATUS_UPDATE_TIME = "status_update_time";
	
	public static final String MESSAGE = "message";
	
	public static final String KB_URL = "kb_url";
	
	public static final String DBSYNCFILE = "dbsync-details.json";
	
	/**
	 * Return codes of checkForPatches.
	 */
	public static final int DEPLOYMENT_CLEAN = 1;
	
	public static final int DEPLOYMENT_ADDITION = 2;
	
	public static final int DEPLOYMENT_NO_CHANGE = 3;
	
	/**
	 * Key under which generateDeploymentStopFiles(true) records the update time, in place of
	 * DEPLOYMENT_STOP_TIME.
	 */
	public static final String CHANGES_IN_FORCE_SYNC = "ChangesOccuredInSync";
	
	public static final String TRUE = "true";
	
	public static final String FALSE = "false";
	
	public static final String FORCE_SYNC = "ForceSync";
	
	public static final String SYNC_FORCE = "forcesync";
	
	public static final String PATCH_IDS = "patch_id";
	
	public static final String PRODUCT_IDS = "product_id";
	
	public static final String WAS_SYNC_INITIATED = "syncInitiated";
	
	public static final String STOP_SYNC_STATUS = "stop_sync_status";
	
	public static final String DEPLOYMENT_STOP_STATUS = "deployment_status";
	
	public static final String DEPLOYMENT_STOP = "patches_stop_deployment";
	
	public static final String STOP_SYNC_MESSAGE_TIME = "stop_time_in_server";
	
	public static final String FORCE_SYNC_MESSAGE_TIME = "sync_initiated_time";
	
	public void initiateUpdate()
	{
		try
		{
			PatchDBSyncApi patchDBSyncApi = PatchAPIFactoryProvider.getPatchDBSyncApi();
			// Passing true makes updateDatabase skip recording the force-sync time, so the
			// comparison at the next check still sees it as new.
			JSONObject dbSyncDetails = updateDatabase(true);
			if(dbSyncDetails == null) {
				return;
			}
			// Force sync is skipped while the saved dbsyncstop value is "true"; when it is unset
			// it defaults to "false".
			if(dbSyncDetails.has(SYNC_FORCE) && !PatchAPIFactoryProvider.getPatchDBSyncApi().getForceSyncParams(DBSyncUtil.SYNC_STOP,FALSE).equalsIgnoreCase(TRUE))
			{
				JSONObject forceSyncDetails = dbSyncDetails.getJSONObject(SYNC_FORCE);
				String status = String.valueOf(forceSyncDetails.get("force_sync_status"));
				String updateTime = String.valueOf(forceSyncDetails.get(STATUS_UPDATE_TIME));
				String message = String.valueOf(forceSyncDetails.get(MESSAGE));
				String url = String.valueOf(forceSyncDetails.get(KB_URL));
				// A non-numeric issue_time throws NumberFormatException, which the catch below
				// logs, and the force-sync section is then left unhandled.
				long userVersion = Long.parseLong(String.valueOf(forceSyncDetails.get("issue_time")));
				
				// The default "0" means a server with no saved time treats any update time as new.
				if(!PatchAPIFactoryProvider.getPatchDBSyncApi().getForceSyncParams(SYNC_START_TIME, "0").equalsIgnoreCase(updateTime)) {
					boolean wasSyncInitiated = Boolean.valueOf(PatchAPIFactoryProvider.getPatchDBSyncApi().getForceSyncParams(WAS_SYNC_INITIATED, FALSE));
					boolean optIn = Boolean.valueOf(PatchAPIFactoryProvider.getPatchDBSyncApi().getForceSyncParams("enable_force_sync", TRUE));
					// With wasSyncInitiated forced true, the first branch below depends only on
					// status.
					if(CustomerInfoUtil.isSAS()) {
						wasSyncInitiated = true;
					}
					// The sync is skipped when status is not "true", or when checkVersion fails
					// and no earlier initiation is saved; for example status "true", checkVersion
					// false and wasSyncInitiated false goes here. All three branches save
					// updateTime, so the same notice is not reconsidered.
					if( (!PatchAPIFactoryProvider.getPatchDBSyncApi().checkVersion(userVersion) &&  !wasSyncInitiated) || !status.equalsIgnoreCase(TRUE)) {
						PatchAPIFactoryProvider.getPatchDBSyncApi().addForceSyncParams(SYNC_START_TIME, updateTime);
						if(!CustomerInfoUtil.isSAS()) {
							patchDBSyncApi.addForceSyncParams(FORCE_SYNC_MESSAGE_TIME, String.valueOf(System.currentTimeMillis()));
							patchDBSyncApi.addForceSyncParams(CONSOLE_STATE, "4");
						}
						logger.log(Level.INFO, "No Force Sync Performed for this server");
					}
					else if(optIn)
					{
						PatchAPIFactoryProvider.getPatchDBSyncApi().addForceSyncParams(SYNC_START_TIME, updateTime);
						logger.log(Level.INFO, "DB Sync Force Initiated by ME team.");
						logger.log(Level.INFO, message);
						patchDBSyncApi.initiateSync(message);
						if(!CustomerInfoUtil.isSAS()) {
							patchDBSyncApi.addForceSyncParams(CONSOLE_STATE, "3");
							patchDBSyncApi.addForceSyncParams(CONSOLE_MESSAGE, message);
							patchDBSyncApi.addForceSyncParams(CONSOLE_URL, url);
							MessageProvider.getInstance().unhideMessage("CONSOLE_MSG");
							patchDBSyncApi.addForceSyncParams(FORCE_SYNC_MESSAGE_TIME, String.valueOf(System.currentTimeMillis()));
							// Clears the saved initiation flag after a sync has been started.
							PatchAPIFactoryProvider.getPatchDBSyncApi().addForceSyncParams(WAS_SYNC_INITIATED, FALSE);
						}
					}
					else
					{
						PatchAPIFactoryProvider.getPatchDBSyncApi().addForceSyncParams(SYNC_START_TIME, updateTime);
						logger.log(Level.INFO, "Force sync required for server but skipped due to customer opt out.");
						if(!CustomerInfoUtil.isSAS()) {
							patchDBSyncApi.addForceSyncParams(FORCE_SYNC_MESSAGE_TIME, String.valueOf(System.currentTimeMillis()));
							patchDBSyncApi.addForceSyncParams(CONSOLE_STATE, "3");
							MessageProvider.getInstance().unhideMessage("CONSOLE_MSG");
						}
					}
				}
			}
			return;
		}
		catch(Exception ex)
		{
			// Failures are only logged, not rethrown, so callers cannot tell a failed update from
			// a skipped one.
			logger.log(Level.INFO, "Exception in Update", ex);
		}
	}
	
	/**
	 * Returns DEPLOYMENT_ADDITION as soon as any platform lists a patch or product id. It returns
	 * DEPLOYMENT_CLEAN when all three lists are empty, and DEPLOYMENT_NO_CHANGE when there is no
	 * file or the update time is already saved. The deployment section must exist, because
	 * getJSONObject throws JSONException otherwise.
	 */
	public int checkForPatches() {
		
		logger.log(Level.INFO, "Checking for patches/products for deployment stop");
		
		PatchDBSyncApi patchDBSyncApi = PatchAPIFactoryProvider.getPatchDBSyncApi();

		JSONObject dbSyncDetails = patchDBSyncApi.getFileDetails();
		if(dbSyncDetails != null)
		{
			JSONObject deploymentDetails = dbSyncDetails.getJSONObject(DEPLOYMENT_STOP);
			String updateTime = String.valueOf(deploymentDetails.get(STATUS_UPDATE_TIME));
			int emptyPlatformEntries = 0;

			// Only an update time not yet recorded under DEPLOYMENT_STOP_TIME is examined.
			if (!PatchAPIFactoryProvider.getPatchDBSyncApi().getForceSyncParams(DEPLOYMENT_STOP_TIME, "0").equalsIgnoreCase(updateTime)) {
				for (String platform : listOfPlatforms) {

					JSONObject platformDetails = (JSONObject) deploymentDetails.get(platform);

					JSONArray patchJSON = platformDetails.getJSONArray(PATCH_IDS);
					JSONArray productsJSON = platformDetails.getJSONArray(PRODUCT_IDS);

					List<Object> listOfPatches = patchJSON.toList();

					List<Object> listOfProducts = productsJSON.toList();

					if (listOfPatches.isEmpty() && listOfProducts.isEmpty())
						emptyPlatformEntries++;
					else
						return DEPLOYMENT_ADDITION;
				}
				if (emptyPlatformEntries == listOfPlatforms.size()) {
					logger.log(Level.INFO, "No Data present for Deployment Stop Files Addition");
					return DEPLOYMENT_CLEAN;
				}
			}
		}
		return DEPLOYMENT_NO_CHANGE;
	}
	
	/**
	 * Writes one file per platform holding its Patch_Ids and Product_Ids lists; the deployment
	 * section and every platform entry must be present.
	 */
	public void generateDeploymentStopFiles(boolean checkIfFromSync) {
		
		logger.log(Level.INFO, "Generating Deployment stop files");
		
		PatchDBSyncApi patchDBSyncApi = PatchAPIFactoryProvider.getPatchDBSyncApi();
		
		JSONObject dbSyncDetails = patchDBSyncApi.getFileDetails();
		if (dbSyncDetails != null) {
			JSONObject deploymentDetails = dbSyncDetails.getJSONObject(DEPLOYMENT_STOP);
			String updateTime = String.valueOf(deploymentDetails.get(STATUS_UPDATE_TIME));
			for(String platform : listOfPlatforms) {
				
				JSONObject platformDetails = (JSONObject) deploymentDetails.get(platform);

				JSONArray patchJSON = platformDetails.getJSONArray(PATCH_IDS);
				JSONArray productsJSON = platformDetails.getJSONArray(PRODUCT_IDS);

				List<Object> listOfPatches = patchJSON.toList();
				List<Object> listOfProducts = productsJSON.toList();


				JSONObject fileContent = new JSONObject();
				fileContent.put("Patch_Ids", listOfPatches);
				fileContent.put("Product_Ids",listOfProducts);
				// Gives windows-deployment 1, mac-deployment 2 and linux-deployment 3.
				int platformId = listOfPlatforms.indexOf(platform)+1;
				PatchAPIFactoryProvider.getPatchDBSyncApi().generateDeploymentStopFiles(platformId,fileContent,checkIfFromSync);
				logger.log(Level.INFO,"Deployment Stop Files generated for platform : "+platform);
			}
			// Outside a sync, the time goes under DEPLOYMENT_STOP_TIME, so checkForPatches then
			// reports no change for it, and global metadata is regenerated. From a sync, only
			// CHANGES_IN_FORCE_SYNC is updated.
			if(!checkIfFromSync) {
				PatchAPIFactoryProvider.getPatchDBSyncApi().addForceSyncParams(DEPLOYMENT_STOP_TIME, updateTime);
				PatchAPIFactoryProvider.getPatchDBSyncApi().generateGlobalMetaDataFiles();
			}
			else {
				PatchAPIFactoryProvider.getPatchDBSyncApi().addForceSyncParams(CHANGES_IN_FORCE_SYNC, updateTime);
			}
		}
	}
	
	/**
	 * Returns the file details after handling their sections, or null when there is no file.
	 */
	public JSONObject updateDatabase(boolean checkIfFromScheduler) throws Exception
	{
		PatchDBSyncApi patchDBSyncApi = PatchAPIFactoryProvider.getPatchDBSyncApi();

		JSONObject dbSyncDetails = patchDBSyncApi.getFileDetails();
		if(dbSyncDetails != null)
		{
			if(dbSyncDetails.has(SYNC_STOP))
			{
				JSONObject syncStopDetails = dbSyncDetails.getJSONObject(SYNC_STOP);
				stopSyncActions(syncStopDetails);
			}

			if(dbSyncDetails.has(DEPLOYMENT_STOP))
			{
				JSONObject deploymentDetails = dbSyncDetails.getJSONObject(DEPLOYMENT_STOP);
				String status = String.valueOf(deploymentDetails.get(DEPLOYMENT_STOP_STATUS));
				// Files are written here only for an addition; a clean result writes nothing and
				// leaves DEPLOYMENT_STOP_TIME unchanged.
				if(status.equalsIgnoreCase(TRUE) && checkForPatches()== DEPLOYMENT_ADDITION) {
					generateDeploymentStopFiles(false);
				}
			}
			// Outside the scheduler, the force-sync time is only recorded without starting a sync,
			// so a later initiateUpdate treats that notice as already handled.
			if(dbSyncDetails.has(SYNC_FORCE) && !checkIfFromScheduler)
			{
				JSONObject forceSyncDetails = dbSyncDetails.getJSONObject(SYNC_FORCE);
				String updateTime = String.valueOf(forceSyncDetails.get(STATUS_UPDATE_TIME));
				if(!PatchAPIFactoryProvider.getPatchDBSyncApi().getForceSyncParams(SYNC_START_TIME, "0").equalsIgnoreCase(updateTime)) {
					PatchAPIFactoryProvider.getPatchDBSyncApi().addForceSyncParams(SYNC_START_TIME, updateTime);
				}
			}
			return dbSyncDetails;
		}
		return null;
	}
	
	/**
	 * Applies a stop or reopen notice once per update time; getString throws JSONException if any
	 * of the four keys is missing.
	 */
	public void stopSyncActions(JSONObject syncStopDetails) {
		
		PatchDBSyncApi patchDBSyncApi = PatchAPIFactoryProvider.getPatchDBSyncApi();
		
		String status  = syncStopDetails.getString(STOP_SYNC_STATUS);
		String updateTime = syncStopDetails.getString(STATUS_UPDATE_TIME);
		String message = syncStopDetails.getString(MESSAGE);
		String url = syncStopDetails.getString(KB_URL);
		
		// The stop time is saved before stopSync runs, so a failure inside stopSync still marks
		// this notice handled.
		if(!PatchAPIFactoryProvider.getPatchDBSyncApi().getForceSyncParams(SYNC_STOP_TIME,"0").equalsIgnoreCase(updateTime)) {
			if(status.equalsIgnoreCase(TRUE))
			{
				PatchAPIFactoryProvider.getPatchDBSyncApi().addForceSyncParams(SYNC_STOP_TIME, updateTime);
				if(!CustomerInfoUtil.isSAS()) {
					patchDBSyncApi.addForceSyncParams(CONSOLE_MESSAGE, message);
					patchDBSyncApi.addForceSyncParams(CONSOLE_URL, url);
					patchDBSyncApi.addForceSyncParams(CONSOLE_STATE, "1");
					MessageProvider.getInstance().unhideMessage("CONSOLE_MSG");
					patchDBSyncApi.addForceSyncParams(STOP_SYNC_MESSAGE_TIME, String.valueOf(System.currentTimeMillis()));
				}
				
				patchDBSyncApi.stopSync(message, status, "dc.patch.db_sync_page.syncHalted.content");//NO I18N
				logger.log(Level.INFO, "DB Sync Stop Flag updated.");
			}
			else if(status.equalsIgnoreCase(FALSE)) {
				PatchAPIFactoryProvider.getPatchDBSyncApi().addForceSyncParams(SYNC_STOP_TIME, updateTime);
				patchDBSyncApi.stopSync(message, status, "Sync has been reopened.");//NO I18N
				logger.log(Level.INFO, "DB Sync Stop Flag updated.");
			}
		}
	}
	
	/**
	 * Registers global metadata for a platform's stop file; platformId is 1-based, so 2 gives key
	 * "mac-deployment-stop" and file "mac-deployment-stop.json". An id outside 1 to 3 throws
	 * IndexOutOfBoundsException.
	 */
	public void addGlobalMetaDataForDeployment(int platformId) {
		java.util.Properties props=new java.util.Properties();
		
		String platform = listOfPlatforms.get(platformId - 1);
		
		String dataKey = platform+"-stop";
		String dataFileName = dataKey+".json";
		
		props.put("DATA_KEY", dataKey);//No I18N
		props.put("DATA_FILE_NAME", dataFileName);//No I18N
		props.put("DATA_STATUS", 0);//No I18N
		props.put("DATA_FILE_PATH", "client-data/patch-resources"); //No I18N
		props.put("ORDER_OF_REPLICATION", 21);//No I18N
		props.put("PLATFORM",platformId);//No I18N
		com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().addOrUpdateGlobalMetaData(props);
	}

}
