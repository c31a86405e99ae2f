/*
 * Keeps a local copy of third-party vulnerability scanner data in step with each sync: it sets up
 * the sync schedule and queues a first run, writes asset and vulnerability rows, links them
 * through TenableIOVulnToAssetsRel, marks pairs FIXED and maps vulnerabilities to patches. Assets
 * and vulnerabilities have to be written first, because the relation methods read generated
 * primary keys from the DataObjects those calls return. Callers pass in shared maps from scanner
 * IDs to primary keys, where 0 means the key must still be looked up from a DataObject. Settings,
 * flags and sync timestamps are integration parameters read and written through SolutionUtil.
 */
package com.me.dc.integration.core.vulnintegration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.inventory.InvCustomerSegmentationHandlerTask;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.core.vulnintegration.tenableio.TenableIOUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.sql.SQLProvider;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Holds no instance state, so instances made by getInstance are interchangeable, and the static
 * methods call getInstance only to reach private and instance helpers.
 */
public class VulnIntegrationUtil {

	/**
	 * Shared by all methods; most failures are logged here before they are either rethrown or
	 * swallowed, depending on the method.
	 */
	public static final Logger logger = Logger.getLogger("ThreatScannerIntegrationLogger");

	/**
	 * Returns a new object on each call; because the class has no fields besides the static
	 * logger, there is nothing to share or reset between instances.
	 */
	public static VulnIntegrationUtil getInstance() {
		return new VulnIntegrationUtil();
	}
	
	/**
	 * The settings are hidden on summary instances, on probe instances and in MSP mode; any one of
	 * the three makes this false.
	 */
	public static boolean showThreatScannerSettings() {
		return !(SyMUtil.isSummaryInstance() || SyMUtil.isProbeInstance() || CustomerInfoUtil.getInstance().isMSP());
	}

	/**
	 * Turns the caller's schedule form values into the flat property map the scheduler API
	 * expects, then creates the scheduler and enables it under schedulerName. Each schedule type
	 * reads its own keys, and a missing key fails on toString with an exception that goes to the
	 * caller. An unrecognised scheduleType gets only the common properties.
	 */
	public void addScheduler(Long customerID, String schedulerName, HashMap schedulerProperties) throws Exception 
	{
		HashMap schedulerProps = new HashMap<>();
		String dateFormat ="MM/dd/yyyy";
		// The user's time zone is the default and is replaced only when the form supplies a
		// non-null timezone value.
		String timezoneId=ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZoneID();
		if (schedulerProperties.get("timezone") != null) {
			timezoneId = (String) schedulerProperties.get("timezone");
		}
		schedulerProps.put("workEngineId", schedulerName);
		schedulerProps.put("workflowName", schedulerName);
		schedulerProps.put("schedulerName", schedulerName);
		schedulerProps.put("operationType", String.valueOf(10504));
		schedulerProps.put("taskName", schedulerName);
		// Each created scheduler runs the data sync handler class, so a run started here and the
		// immediate run queued in addThreatScannerScheduler execute the same task.
		schedulerProps.put("className", "com.me.dc.integration.core.vulnintegration.VulnIntegrationDataSyncHandler");
		schedulerProps.put("description", "Schedule to run every 10 minutes to compute summary.");
		String schType = schedulerProperties.get("scheduleType").toString();
		schedulerProps.put("schType", schType);
		// Once and Daily values arrive as "date, HH:mm"; splitting on comma-space gives the date
		// and the time, and ":00" adds seconds, so "…, 14:30" becomes the time "14:30:00".
		if (schType.equals("Once")) {
			String onceTime = schedulerProperties.get("onceTime").toString();
			String[] dateTime = onceTime.split(", ");
			String time = dateTime[1]+":00";
			String date = dateTime[0];
			long scheduledtime = DateTimeUtil.dateInLong(date+" "+time,"MM/dd/yyyy HH:mm:ss");
			long currentTime = System.currentTimeMillis();
			// A one-time run already in the past is moved to one minute from now. The new value is
			// formatted as "MM/dd/yyyy HH:mm:ss" and split on the single space, which again yields
			// a separate date and a time that already has seconds.
			if(currentTime > scheduledtime) 
			{
				logger.log(Level.FINE,"Scheduled Time ::"+onceTime+" is less than current time.So adding 1 minute to current time");
				//Increasing by one minute
				currentTime=currentTime+60000;
				String currentTimeStr =DateTimeUtil.longdateToString(currentTime,"MM/dd/yyyy HH:mm:ss");
				dateTime=currentTimeStr.split(" ");
				time =dateTime[1];
				date =dateTime[0];
			}
			schedulerProps.put("time", time);
			schedulerProps.put("date", date);
		}
		else if(schType.equals("Daily"))
		{
			String dailyTime = schedulerProperties.get("dailyTime").toString();
			String[] dateTime = dailyTime.split(", ");
			String time = dateTime[1]+":00";
			String date = dateTime[0];
			String dailyIntervalType = schedulerProperties.get("dailyIntervalType").toString();
			schedulerProps.put("time", time);
			schedulerProps.put("date", date);
			schedulerProps.put("dailyIntervalType", dailyIntervalType);
		}
		else if(schType.equals("Weekly"))
		{
			// Weekly and Monthly values hold only "HH:mm", so no date is stored for them and only
			// seconds are appended.
			String time = schedulerProperties.get("weeklyTime").toString()+":00";
			String daysOfWeek = schedulerProperties.get("daysOfWeek").toString();
			schedulerProps.put("time", time);
			schedulerProps.put("daysOfWeek", daysOfWeek);
		}
		else if(schType.equals("Monthly"))
		{
			String time = schedulerProperties.get("monthlyTime").toString()+":00";
			String monthsList = schedulerProperties.get("monthsList").toString();
			String monthlyPerform = schedulerProperties.get("monthlyPerform").toString();
			String dayOfWeek = null, dayOfMonth = null, monthlyWeekNum = null;
			// WeekDay mode stores a weekday plus a week number, Day mode stores a day of the
			// month, and any other value stores neither, leaving only months, time and mode.
			if(monthlyPerform.equals("WeekDay"))
			{
				dayOfWeek = schedulerProperties.get("monthlyWeekDay").toString();
				schedulerProps.put("dayOfWeek", dayOfWeek);
				monthlyWeekNum = schedulerProperties.get("monthlyWeekNum").toString();
				schedulerProps.put("numOfWeek", monthlyWeekNum);
			}
			else if(monthlyPerform.equals("Day"))
			{
				dayOfMonth = schedulerProperties.get("monthlyDay").toString();
				schedulerProps.put("dayOfMonth", dayOfMonth);
			}
			schedulerProps.put("time", time);
			schedulerProps.put("months", monthsList);
			schedulerProps.put("monthlyPerform", monthlyPerform);
		}
		// The scheduler is told to skip missed runs. The map sent to the API is schedulerProps;
		// the second put writes into the caller's map, which the API call below does not read.
		schedulerProps.put("skip_missed_schedule","true");
		schedulerProperties.put("skip_missed_schedule","false");
		schedulerProps.put("timezone", timezoneId);
		// The scheduler is created first and enabled second, because enabling refers to it by
		// name.
		ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
		ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE, schedulerName);
	}
	
	/**
	 * Reuses the scheduler JSON built by InvCustomerSegmentationHandlerTask and adds the time zone
	 * ID stored with the scheduler, the same kind of value addScheduler accepts as "timezone".
	 */
	public JSONObject getScheduler(String schedulerName) throws Exception {
		JSONObject schedulerjson = new InvCustomerSegmentationHandlerTask().getSchedulerJSON(schedulerName);
		schedulerjson.put("timezone", ApiFactoryProvider.getSchedulerAPI().getTimezone(schedulerName).getID());
		return schedulerjson;
	}
	
	public void removeScheduler(String schedulerName) {
		ApiFactoryProvider.getSchedulerAPI().removeScheduler(schedulerName);
	}
	
	/**
	 * Parses a local "yyyy-MM-dd'T'HH:mm:ss" string in the JVM default time zone and returns epoch
	 * milliseconds, not seconds. parse reads from the start of the text, so trailing fractions or
	 * a zone suffix are ignored; an unparseable or null input returns 0.
	 */
	public static long convertDateTimeToUnix(String date) {
		long result = 0L;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			Date newDate = sdf.parse(date);
			result = newDate.getTime();
		} catch (Exception e) {

		}
		return result;
	}
	
	/**
	 * Runs only while the integration flag is on. Each superseded-patch entry must carry patchId
	 * and treeId, which are passed as strings to the relation update. One failing entry ends the
	 * loop, and the exception is logged rather than thrown.
	 */
	public void updateSupercededPatches() {
		try
		{
			if(isVulnIntegrationEnabled()) {
				List<Hashtable> supersededPatchList = TenableIOUtil.getInstance().getSupersedePatchDetails();
				if(!supersededPatchList.isEmpty()) {
					for(Hashtable supersedePatch : supersededPatchList) {
						TenableIOUtil.getInstance().updateTenableIOVulnPatch(supersedePatch.get("patchId").toString(), supersedePatch.get("treeId").toString());
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while updateSupercededPatches ", e);
		}
	}
	
	/**
	 * Reads the boolean integration parameter that addThreatScannerScheduler sets to true when
	 * settings are saved.
	 */
	public static boolean isVulnIntegrationEnabled() {
		
		return SolutionUtil.getInstance().getIntegrationParams("vulnIntegrationEnabled");

	}
	
	/**
	 * Reads the "authKeys" map and decodes apiKey and secretKey with the UTF-16LE decoder. A key
	 * that is absent is left out of the result. If authKeys is missing or not a LinkedHashMap, the
	 * exception is logged and an empty or partly filled Properties object is returned.
	 */
	public Properties getAuthKeys(Hashtable integrationprops) {
		Properties tenableProps = new Properties();
		try {
			LinkedHashMap authkeymap = (LinkedHashMap)integrationprops.get("authKeys");
			if(authkeymap.containsKey("apiKey")) {
				tenableProps.put("apiKey", SyMUtil.decodeAsUTF16LE(authkeymap.get("apiKey").toString()));
			}
			if(authkeymap.containsKey("secretKey")) {
				tenableProps.put("secretKey", SyMUtil.decodeAsUTF16LE(authkeymap.get("secretKey").toString()));
			}
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "Exception in getAuthKeys", e);
		}
		
		return tenableProps;
	}
	
	/**
	 * Saves the integration settings, creates or rewrites the sync scheduler, and sometimes queues
	 * an immediate sync. It returns "success", or an empty string if any step throws, in which
	 * case the steps already done stay in effect.
	 */
	public String addThreatScannerScheduler(Long customerId, String owner, Hashtable integrationprops) {
		
		String errormsg = "";
		
		try {
			
			// This is read before the flag is set to true below; otherwise the first-enable event
			// at the end could never be logged.
			boolean isFirstTime = !SolutionUtil.getInstance().getIntegrationParams("vulnIntegrationEnabled");
			// integratedProductId must be a numeric string; anything else throws, and the method
			// returns an empty string before any parameter is written.
			int integratedProductId = Integer.parseInt((String)integrationprops.get("integratedProductId"));
			
			SolutionUtil.getInstance().updateIntegrationParameter("integratedProductId", Integer.toString(integratedProductId));
			if(integrationprops.containsKey("assetTransferFromDC")) {
				SolutionUtil.getInstance().updateIntegrationParameter("assetTransferFromDC", integrationprops.get("assetTransferFromDC").toString());	
			}
			SolutionUtil.getInstance().updateIntegrationParameter("vulnIntegrationEnabled", "true");

			HashMap schedulerProperties = (HashMap)integrationprops.get("syncDetails");

			// Each product gets its own scheduler name, so product 3 uses
			// "vulnIntegrationScheduler3".
			String schedulerName = "vulnIntegrationScheduler"+integratedProductId;

			// Existence is checked before addScheduler creates the scheduler, so the flag
			// describes the state before this call.
			Boolean isSchedulerExists = ApiFactoryProvider.getSchedulerAPI().isScheduleCreated(schedulerName);

			VulnIntegrationUtil.getInstance().addScheduler(customerId, schedulerName, schedulerProperties);

			String errorCode = SolutionUtil.getInstance().getIntegrationParamsValue("tenableIOSyncErrorCode");

			// An immediate run is queued in two cases: the scheduler did not exist before, or the
			// stored sync error code equals 110052. A later save with no such error waits for the
			// schedule.
			if(!isSchedulerExists || ((errorCode != null) && !errorCode.isEmpty() && errorCode.equals("110052"))) {

				String taskClassName = "com.me.dc.integration.core.vulnintegration.VulnIntegrationDataSyncHandler";
				Properties props = new Properties();
				props.put("integratedProductId", integratedProductId);
				HashMap taskInfoMap = new HashMap<>();
				// The task receives the current time as schedulerTime, along with the product ID
				// and the owner, and runs on the vulnIntegrationPool thread pool.
				taskInfoMap.put("schedulerTime", System.currentTimeMillis());
				props.put("owner", owner);
				ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfoMap, props, "vulnIntegrationPool");

			}
			
			errormsg = "success";
			// The settings-enabled event is logged only when the flag was off before this call,
			// and only after every step above has succeeded.
			if(isFirstTime) {
				DCEventLogUtil.getInstance().addEvent(1822, owner, null, "pmp.tpthreats.integ_settings_enabled", "", false, customerId);
			}

		}
		catch(Exception e) {
			logger.log(Level.WARNING, "Exception in addThreatScannerScheduler", e);
		}	
		return errormsg;
	}
	
	/**
	 * Returns the value's toString, or an empty string when the key is absent or jsonObj is null,
	 * since the exception is caught. org.json's has() is true for an explicit JSON null, which
	 * comes back as the text "null".
	 */
	public static String getInnerJsonValue(JSONObject jsonObj, String key) {
		
		String result = "";
		try {
			if(jsonObj.has(key))
				result = jsonObj.get(key).toString();
		}
		catch(Exception e) {
			logger.log(Level.WARNING, "Exception in getInnerJsonValue", e);
		}
		
		return  result;
	}
	
	/**
	 * Cuts to the first length characters; a 300-character NAME with length 250 keeps characters 0
	 * to 249. null and shorter strings are returned unchanged.
	 */
	public String getTrimmedStringValue(String inputString, int length) {
		if(inputString!=null && inputString.length() > length)
			 return inputString.substring(0, length);
		return inputString;
	}
	
	/**
	 * Deletes each named parameter through SolutionUtil, one call per name. An exception stops the
	 * loop, so names after the failing one are left in place and the error is only logged.
	 */
	public void deleteMultipleIntegrationParams(String[] paramNames) {
		try {
			new DeleteQueryImpl("IntegrationParams");
			for(String paramName: paramNames) {
				SolutionUtil.getInstance().deleteIntegrationParameter(paramName);
			}
		}
		catch(Exception e) {
			logger.log(Level.WARNING, "Exception in deleteMultipleIntegrationParams", e);
		}
	}
	
	/**
	 * Upserts vulnerability-to-asset pairs into presentVulnToAssetDO and writes them all with one
	 * DataAccess.update after the loop. Every pluginId and assetId in the list must already be a
	 * key in its PK map; a value of 0 is resolved from vulnDO or assetDO and cached in the map. On
	 * success the returned map holds both PK maps under "vulnPKMap" and "assetPKMap"; on failure
	 * it is empty and nothing is written.
	 */
	public HashMap<String, HashMap> mapAssetVulnData(ArrayList<HashMap<String, Object>> vulnToAssetList,
			DataObject vulnDO, DataObject assetDO, DataObject presentVulnToAssetDO,
			HashMap<Long, Long> vulnsPKMap, HashMap<String, Long> assetsPKMap) {
		
		HashMap mappingDetails = new HashMap();
		
		try {
			
			
			for(int i=0;i < vulnToAssetList.size();i++) {
				HashMap<String, Object> vulnToAssetDetail = vulnToAssetList.get(i);
				
				Long pluginID = Long.valueOf(vulnToAssetDetail.get("pluginId").toString());
				String assetID = vulnToAssetDetail.get("assetId").toString();
				Long lastSeen = (Long) vulnToAssetDetail.get("lastSeen");
				String status = vulnToAssetDetail.get("state").toString();
				
				// A key that resolves to 0 is looked up once by PLUGINID. Later entries for the
				// same plugin then reuse the cached primary key instead of searching the
				// DataObject again.
				if(vulnsPKMap.get(pluginID) == 0L) {
					Criteria pluginPKCrit = new Criteria(Column.getColumn("TenableIOVulnerabilities", "PLUGINID"), pluginID, QueryConstants.EQUAL);
					Row vulnRow = vulnDO.getRow("TenableIOVulnerabilities", pluginPKCrit);
					vulnsPKMap.put(pluginID, (Long) vulnRow.get("TENABLEIO_VULN_ID"));
				}
				
				if(assetsPKMap.get(assetID) == 0L) {
					Row assetRow = assetDO.getRow("TenableIOAsset", new Criteria(Column.getColumn("TenableIOAsset", "ASSET_ID"), assetID, QueryConstants.EQUAL));
					assetsPKMap.put(assetID, (Long) assetRow.get("TENABLEIO_ASSET_ID"));
				}
				
				Criteria pluginPKCrit = new Criteria(Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_VULN_ID"), vulnsPKMap.get(pluginID), QueryConstants.EQUAL);
				Criteria assetPKCrit =  new Criteria(Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_ASSET_ID"), assetsPKMap.get(assetID), QueryConstants.EQUAL);
					
				// Only pairs already loaded into presentVulnToAssetDO count as existing; a pair
				// outside the caller's loading criteria is treated as new and added.
				Row vulnToassetRel = presentVulnToAssetDO.getRow("TenableIOVulnToAssetsRel", pluginPKCrit.and(assetPKCrit));
				
				if(vulnToassetRel == null) {
					presentVulnToAssetDO.addRow(setVulnToAssetRow(pluginID, assetID, vulnsPKMap.get(pluginID), assetsPKMap.get(assetID), lastSeen, status));
				}
				else {
					// An existing pair only gets its UPDATEDTIME moved to the new lastSeen; its
					// STATUS is kept as stored.
					vulnToassetRel.set("UPDATEDTIME",lastSeen);
					presentVulnToAssetDO.updateRow(vulnToassetRel);
				}
				
			}
			DataAccess.update(presentVulnToAssetDO);

			
			mappingDetails.put("vulnPKMap", vulnsPKMap);
			mappingDetails.put("assetPKMap", assetsPKMap);
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "Exception occurred  mapAssetVulnData:",e);
		}
		return mappingDetails;
	}
	
	/**
	 * Builds a relation row holding both primary keys and both scanner IDs, with lastSeen stored
	 * as UPDATEDTIME. It returns null if a set call throws.
	 */
	private Row setVulnToAssetRow(Long pluginID, String assetID, Long pluginPKId, Long assetPKId, Long lastSeen, String status) {
		
		Row row = null;
		try {
			row = new Row("TenableIOVulnToAssetsRel");
			row.set("TENABLEIO_VULN_ID", pluginPKId);
			row.set("TENABLEIO_ASSET_ID",assetPKId);
			row.set("PLUGINID", pluginID);
			row.set("ASSET_ID", assetID);
			row.set("STATUS", status);
			row.set("UPDATEDTIME", lastSeen);

		}
		catch (Exception e) {
			logger.log(Level.WARNING, "Exception occurred  setVulnToAssetRow:",e);
		}
		return row;
		
	}
	
	/**
	 * Loads the existing relation rows that match openVulnAssetCrit and hands them to
	 * mapAssetVulnData, so the criteria decide which pairs can be updated rather than inserted.
	 * Errors are logged and rethrown.
	 */
	public HashMap<String, HashMap> updateVulntoassetRel(ArrayList<HashMap<String, Object>> vulnToAssetList, DataObject vulnDO, DataObject assetDO, 
			HashMap<Long, Long> vulnsPKMap, HashMap<String, Long> assetsPKMap, Criteria openVulnAssetCrit) throws Exception {
		
		HashMap mappingDetails = new HashMap();
		try {
			SelectQuery vulnToAssetSelectQuery = new SelectQueryImpl(Table.getTable("TenableIOVulnToAssetsRel"));
			vulnToAssetSelectQuery.addSelectColumn(Column.getColumn("TenableIOVulnToAssetsRel", "*"));
			vulnToAssetSelectQuery.setCriteria(openVulnAssetCrit);
			DataObject presentVulnToAssetDO = DataAccess.get(vulnToAssetSelectQuery);
			mappingDetails = mapAssetVulnData(vulnToAssetList, vulnDO, assetDO, presentVulnToAssetDO, vulnsPKMap, assetsPKMap);
		}
		catch(Exception e) {
			logger.log(Level.WARNING, "Exception occurred  updateVulntoassetRel:",e);
			throw e;
		}
		return mappingDetails; 
	}
	
	/**
	 * Sets STATUS to FIXED on every relation row matching the criteria in one update query; the
	 * number of matching rows is not checked. updateFixedVulns calls this in batches.
	 */
	public void updateFixedVulntoAssetRel(Criteria fixedVulnAssetCrit) throws DataAccessException {
		
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("TenableIOVulnToAssetsRel");
			updateQuery.setCriteria(fixedVulnAssetCrit);
			updateQuery.setUpdateColumn("STATUS", "FIXED");
			DataAccess.update(updateQuery);
		}
		catch(Exception e) {
			logger.log(Level.WARNING, "Exception occurred  updateFixedVulntoAssetRel:",e);
			throw e;
		}
	
	}
	
	/**
	 * Wipes stored scanner data when the last-export timestamp for the product is missing or
	 * empty. Product 1 tracks assets and vulnerabilities separately, so either can be wiped alone.
	 * Products 2 to 5 each have one combined timestamp that wipes both, and any other ID wipes
	 * nothing. Failures are logged, not thrown.
	 */
	public void handlePartialImportedDataCleanUp(int productId) {
		
		try {
			boolean deleteAsset = false;
			boolean deleteVuln = false;
			
			switch (productId) {

			case 1:
				String lastAssetsynctime = SolutionUtil.getInstance().getIntegrationParamsValue("tenableIOLastAssetExportTime");
				if (lastAssetsynctime == null || lastAssetsynctime.isEmpty()) {
					deleteAsset = true;
				}

				String lastVulnSyncTime = SolutionUtil.getInstance().getIntegrationParamsValue("tenableIOLastVulnExportTime");
				if (lastVulnSyncTime == null || lastVulnSyncTime.isEmpty()) {
					deleteVuln = true;
				}

				break;
			case 2:
				String lastVulnAssetsynctime = SolutionUtil.getInstance().getIntegrationParamsValue("tenableSCLastAssetVulnExportTime");
				if(lastVulnAssetsynctime == null || lastVulnAssetsynctime.isEmpty()) {
					deleteAsset = true;
					deleteVuln = true;
				}
				break;
			case 3:
				lastVulnAssetsynctime = SolutionUtil.getInstance().getIntegrationParamsValue("crowdStrikeLastAssetVulnExportTime");
				if(lastVulnAssetsynctime == null || lastVulnAssetsynctime.isEmpty()) {
					deleteAsset = true;
					deleteVuln = true;
				}
				break;
			case 4:
				lastVulnAssetsynctime = SolutionUtil.getInstance().getIntegrationParamsValue("InsightVMOPLastAssetVulnExportTime");
				if(lastVulnAssetsynctime == null || lastVulnAssetsynctime.isEmpty()) {
					deleteAsset = true;
					deleteVuln = true;
				}
				break;
			case 5:
				// Product 5 uses the comparisonTime parameter as its completion marker, not an
				// export-time parameter.
				lastVulnAssetsynctime = SolutionUtil.getInstance().getIntegrationParamsValue("comparisonTime");
				if(lastVulnAssetsynctime == null || lastVulnAssetsynctime.isEmpty()) {
					deleteAsset = true;
					deleteVuln = true;
				}
				break;
			}

			if (deleteAsset) {
				TenableIOUtil.getInstance().deleteTenableIoAssets();
			}

			// Asset links and patch links are removed before the vulnerabilities they point to.
			if (deleteVuln) {
				DeleteQuery query1 = new DeleteQueryImpl("TenableIOVulnToAssetsRel");
				SyMUtil.getPersistence().delete(query1);
				TenableIOUtil.getInstance().deleteTenableIOVulnToPatchRel();
				TenableIOUtil.getInstance().deleteTenableIoVulnerabilities();
			}
		}
		catch(Exception e) {
			logger.log(Level.WARNING, "Exception occurred handlePartialImportedDataCleanUp", e);
		}
		
	}
	
	/**
	 * Inserts one new asset row per detail map and returns the DataObject from DataAccess.add.
	 * Later relation lookups read TENABLEIO_ASSET_ID from that returned object. Errors are logged
	 * and rethrown.
	 */
	public DataObject addAssetData(ArrayList<HashMap<String, Object>> assetDetailsList) throws Exception {
		
		DataObject assetDO = new WritableDataObject();
		try {
			for(int i=0;i < assetDetailsList.size();i++) {
				assetDO.addRow(setAssetRow(assetDetailsList.get(i), null));
			}
			
			assetDO = DataAccess.add(assetDO);
		}
		catch(Exception e) {
			logger.log(Level.WARNING, "Exception occurred in addAssetData", e);
			throw e;
		}
		return assetDO;
	}
	
	/**
	 * With a null row it creates a TenableIOAsset row and sets ASSET_ID. With an existing row,
	 * ASSET_ID is kept and the other seven fields are overwritten, including with null when a key
	 * is missing from assetDetail.
	 */
	public Row setAssetRow(HashMap<String, Object> assetDetail, Row assetRow) throws Exception {
		
		try {
			if(assetRow == null) {
				assetRow = new Row("TenableIOAsset");
				assetRow.set("ASSET_ID", assetDetail.get("ASSET_ID"));
			}
			assetRow.set("HOST_NAME", assetDetail.get("HOST_NAME"));
			assetRow.set("OS_NAME", assetDetail.get("OS_NAME"));
			assetRow.set("IP_ADDRESS", assetDetail.get("IP_ADDRESS"));
			assetRow.set("FQDN", assetDetail.get("FQDN"));
			assetRow.set("MAC_ADDRESS", assetDetail.get("MAC_ADDRESS"));
			assetRow.set("CREATED_TIME", assetDetail.get("CREATED_TIME"));
			assetRow.set("LAST_SCAN_TIME", assetDetail.get("LAST_SCAN_TIME"));
			
		}
		catch(Exception e) {
			logger.log(Level.WARNING, "Exception occurred while adding setAssetRow", e);
			throw e;
		}
		return assetRow;
	}
	
	/**
	 * Inserts one new vulnerability row per detail map through the persistence layer and returns
	 * the added DataObject, whose TENABLEIO_VULN_ID values the relation methods read. Errors are
	 * logged and rethrown.
	 */
	public DataObject addVulnData(ArrayList<HashMap<String, Object>> vulnDetailsList) throws Exception {
		
		DataObject vulnDO = new WritableDataObject();
		try {
			for(int i=0; i<vulnDetailsList.size(); i++) {
				vulnDO.addRow(setVulnRow(vulnDetailsList.get(i), null));
			}
			
			vulnDO = SyMUtil.getPersistence().add(vulnDO);
		}
		catch(Exception e) {
			logger.log(Level.WARNING, "Exception occurred in addVulnData", e);
			throw e;
		}
		return vulnDO; 
	}
	
	/**
	 * PLUGINID and CUSTOM_COLUMN_1 are set only on new rows, because they identify the
	 * vulnerability. The text fields must be present in vulnDetail, since each is converted with
	 * toString before trimming; a missing one throws. Free text is cut to 250, 1020, 2040 or 2048
	 * characters depending on the column.
	 */
	public Row setVulnRow(HashMap<String, Object> vulnDetail, Row vulnRow) throws Exception {
		
		try {
			if(vulnRow == null) {
				vulnRow = new Row("TenableIOVulnerabilities");
				vulnRow.set("PLUGINID", vulnDetail.get("PLUGINID"));
				vulnRow.set("CUSTOM_COLUMN_1", vulnDetail.get("CUSTOM_COLUMN_1"));
			}
			vulnRow.set("NAME", getTrimmedStringValue(vulnDetail.get("NAME").toString(), 250));
			vulnRow.set("DESCRIPTION", getTrimmedStringValue(vulnDetail.get("DESCRIPTION").toString(), 2040));
			vulnRow.set("SYNOPSIS", getTrimmedStringValue(vulnDetail.get("SYNOPSIS").toString(), 250));
			vulnRow.set("SEVERITY", vulnDetail.get("SEVERITY"));
			vulnRow.set("RISKFACTOR", vulnDetail.get("RISKFACTOR"));
			vulnRow.set("SOLUTION", getTrimmedStringValue(vulnDetail.get("SOLUTION").toString(), 1020));
			vulnRow.set("EXPLOITAVAILABLE", vulnDetail.get("EXPLOITAVAILABLE"));
			vulnRow.set("EXPLOITINFORMATION", getTrimmedStringValue(vulnDetail.get("EXPLOITINFORMATION").toString(), 250));
			vulnRow.set("FAMILY", vulnDetail.get("FAMILY"));
			vulnRow.set("VPRSCORE", vulnDetail.get("VPRSCORE"));
			vulnRow.set("OUTPUT", getTrimmedStringValue(vulnDetail.get("OUTPUT").toString(), 2040));
			vulnRow.set("CVSSBASESCORE", vulnDetail.get("CVSSBASESCORE"));
			vulnRow.set("CVSSTEMPORALSCORE", vulnDetail.get("CVSSTEMPORALSCORE"));
			vulnRow.set("CVSS3BASESCORE", vulnDetail.get("CVSS3BASESCORE"));
			vulnRow.set("CVSS3TEMPORALSCORE", vulnDetail.get("CVSS3TEMPORALSCORE"));
			vulnRow.set("CPE", vulnDetail.get("CPE"));
			vulnRow.set("CVE", getTrimmedStringValue(vulnDetail.get("CVE").toString(), 2048));
			vulnRow.set("MSKB", getTrimmedStringValue(vulnDetail.get("MSKB").toString(), 2048));
			vulnRow.set("REFERENCEURL", getTrimmedStringValue(vulnDetail.get("REFERENCEURL").toString(), 2040));
			vulnRow.set("PUBLISHEDTIME", vulnDetail.get("PUBLISHEDTIME"));
			vulnRow.set("MODIFIEDTIME", vulnDetail.get("MODIFIEDTIME"));
		}
		catch(Exception e) {
			logger.log(Level.WARNING, "Exception occurred while adding setVulnRow", e);
			throw e;
		}
		
		return vulnRow;
	} 

	/**
	 * Inserts relation rows for new pairs in batches of 5000. uniqueColumnName chooses whether
	 * vulnID matches PLUGINID or CUSTOM_COLUMN_1. A pair whose vulnID or assetId is not a key in
	 * its PK map is logged and skipped; a key mapped to 0 is resolved from the DataObjects and
	 * cached.
	 */
	public static void addAssetToVulnData(DataObject assetDO, DataObject vulnDO, ArrayList<HashMap<String, Object>> vulnToAssetList, HashMap<Object, Long> vulnsPKMap, HashMap<Object, Long> assetsPKMap, String uniqueColumnName) throws Exception {

		try {

			DataObject vulnToAssetDO = new WritableDataObject();
			// For any column other than PLUGINID the IDs are strings, so relation rows get 0 as
			// their PLUGINID. Otherwise the vulnID text is parsed as a long.
			boolean isVulnIDString = !uniqueColumnName.equals("PLUGINID");
			Row vulnToassetRel = null;
			Long vulnID = 0L;
			int rowCounter=0;
			for(int i=0; i < vulnToAssetList.size(); i++) {
				HashMap<String, Object> vulnToAssetMap = vulnToAssetList.get(i);

				String assetID = vulnToAssetMap.get("assetId").toString();
				Long lastSeen = (Long) vulnToAssetMap.get("lastSeen");
				String status = vulnToAssetMap.get("state").toString();
				String vulIdVulnToAssetMap = (String) vulnToAssetMap.get("vulnID");
				// A null entry means the vulnerability is not part of this sync, while 0 only
				// means its key is still unknown; the two cases are handled differently.
				if(vulnsPKMap.get(vulIdVulnToAssetMap)==null){
					logger.log(Level.INFO, "Vuln data not found : {0} and assettoVuln rel is {1}",new Object[] {vulIdVulnToAssetMap,vulnToAssetMap});
					continue;
				}
				if(vulnsPKMap.get(vulIdVulnToAssetMap) == 0L) {
					Criteria pluginPKCrit = null;
					if(!isVulnIDString) {
						pluginPKCrit = new Criteria(Column.getColumn("TenableIOVulnerabilities", "PLUGINID"), vulIdVulnToAssetMap, QueryConstants.EQUAL);
					}
					else {
						pluginPKCrit = new Criteria(Column.getColumn("TenableIOVulnerabilities", "CUSTOM_COLUMN_1"), vulIdVulnToAssetMap, QueryConstants.EQUAL);
					}
					Row vulnRow = vulnDO.getRow("TenableIOVulnerabilities", pluginPKCrit);
					vulnsPKMap.put(vulIdVulnToAssetMap, (Long) vulnRow.get("TENABLEIO_VULN_ID"));
				}

				if(assetsPKMap.get(assetID)==null){
					logger.log(Level.INFO, "Asset data not found : {0} and assettoVuln rel is {1}",new Object[] {assetID,vulnToAssetMap});
					continue;
				}
				if(assetsPKMap.get(assetID) == 0L) {
					Criteria assetPKCrit = new Criteria(Column.getColumn("TenableIOAsset", "ASSET_ID"), assetID, QueryConstants.EQUAL);
					Row assetRow = assetDO.getRow("TenableIOAsset", assetPKCrit);
					assetsPKMap.put(assetID, (Long) assetRow.get("TENABLEIO_ASSET_ID"));
				}
				vulnID = 0L;
				if(!isVulnIDString) {
					vulnID = Long.parseLong(vulnToAssetMap.get("vulnID").toString());
				}
				Row searchRow = new Row("TenableIOVulnToAssetsRel");
				searchRow.set("TENABLEIO_ASSET_ID",assetsPKMap.get(assetID));
				searchRow.set("TENABLEIO_VULN_ID", vulnsPKMap.get(vulnToAssetMap.get("vulnID")));
				// findRow searches only the current batch, so a pair repeated within one batch is
				// added once. A repeat that falls after a flush is not checked against rows
				// already written.
				vulnToassetRel = vulnToAssetDO.findRow(searchRow);
				if(vulnToassetRel == null) {
					rowCounter++;
					vulnToAssetDO.addRow(getInstance().setVulnToAssetRow(vulnID, assetID, vulnsPKMap.get(vulnToAssetMap.get("vulnID")), assetsPKMap.get(assetID), lastSeen, status));
				}

				//Adding 5000 vulNToasset row at a time
				if(rowCounter%5000 == 0) {
					DataAccess.add(vulnToAssetDO);
					vulnToAssetDO = new WritableDataObject();
				}
			}

			DataAccess.add(vulnToAssetDO);
			logger.log(Level.INFO,"AssettoVuln data added successfully");

		}
		catch (Exception e) {
			logger.log(Level.WARNING, "Exception occurred while adding addAssetVulnData", e);
			throw e;
		}

	}
	
	/**
	 * Marks pairs FIXED, where assetList and vulnList are parallel and position i describes one
	 * pair. Unknown keys marked 0 are resolved from the DataObjects. A pair is skipped if either
	 * side has no row there. Pairs are OR-ed into criteria of up to 1000 and written by
	 * updateFixedVulntoAssetRel. Every ID must be a key in its map.
	 */
	public void updateFixedVulns(DataObject assetDO, DataObject vulnDO, ArrayList<Object> assetList,
			ArrayList<Object> vulnList, HashMap<Object, Long> vulnsPKMap, HashMap<Object, Long> assetsPKMap, String uniqueColumnName) throws Exception {
		
		try {
			Criteria vulnAssetCrit = null;
			int critCount = 0;
			for(int i=0; i<assetList.size(); i++) {
				boolean isInDB = true;
				if(vulnsPKMap.get(vulnList.get(i)) == 0L) {
					Criteria vulnPKCrit = new Criteria(Column.getColumn("TenableIOVulnerabilities", uniqueColumnName), vulnList.get(i), QueryConstants.EQUAL);
					Row vulnRow = vulnDO.getRow("TenableIOVulnerabilities", vulnPKCrit);
					if(vulnRow != null) {
						vulnsPKMap.put(vulnList.get(i), (Long) vulnRow.get("TENABLEIO_VULN_ID"));
					}
					else {
						isInDB = false;
					}
				}
				
				if(assetsPKMap.get(assetList.get(i)) == 0L) {

					Criteria assetPKCrit = new Criteria(Column.getColumn("TenableIOAsset", "ASSET_ID"), assetList.get(i), QueryConstants.EQUAL);
					Row assetRow = assetDO.getRow("TenableIOAsset", assetPKCrit);
					if(assetRow != null) {
						assetsPKMap.put(assetList.get(i), (Long) assetRow.get("TENABLEIO_ASSET_ID"));
					}
					else {
						isInDB = false;
					}
				}
				if(isInDB) {
					critCount++;
					Criteria c1 = new Criteria(Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_VULN_ID"), vulnsPKMap.get(vulnList.get(i)), QueryConstants.EQUAL);
					Criteria c2 = new Criteria(Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_ASSET_ID"), assetsPKMap.get(assetList.get(i)), QueryConstants.EQUAL);
					
					if(vulnAssetCrit == null) {
						vulnAssetCrit = c1.and(c2);
					}
					else{
						vulnAssetCrit =vulnAssetCrit.or(c1.and(c2));
					}
					
					// After 1000 pairs the criteria are flushed and reset, so 2300 pairs become
					// updates of 1000, 1000 and a final 300 below.
					if(critCount==1000) {
						updateFixedVulntoAssetRel(vulnAssetCrit);
						critCount=0;
						vulnAssetCrit=null;
					}
				}
			}
			
			if(vulnAssetCrit != null) {
				updateFixedVulntoAssetRel(vulnAssetCrit);
			}
		}
		catch(Exception e) {
			logger.log(Level.WARNING, "Exceptionn occurred in updateFixedVulns", e);
			throw e;
		}
	}
	
	/**
	 * Loads the stored assets whose ASSET_ID is in assetList. Assets not found are inserted and
	 * their IDs appended to newAssetsList for updateAssetToVulnData. Found assets are refreshed
	 * only when updateResMappedAssets is true or they have no RESOURCE_ID, so assets already tied
	 * to a resource keep their values by default. Everything is written with one update.
	 */
	public DataObject updateAssetData(ArrayList<HashMap<String, Object>> assetDetailsList, ArrayList<Object> assetList, ArrayList<Object> newAssetsList, boolean updateResMappedAssets) throws Exception {
		
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TenableIOAsset"));
	        selectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "TENABLEIO_ASSET_ID"));
	        selectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "ASSET_ID"));
	        selectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "RESOURCE_ID"));
	        selectQuery.setCriteria(new Criteria(Column.getColumn("TenableIOAsset", "ASSET_ID"), assetList.toArray(), QueryConstants.IN));
	        DataObject assetDO =  SyMUtil.getPersistence().get(selectQuery);
	        
			for(int i=0;i < assetDetailsList.size();i++) {
				Criteria crit = new Criteria(Column.getColumn("TenableIOAsset", "ASSET_ID"), assetDetailsList.get(i).get("ASSET_ID"), QueryConstants.EQUAL);
				Row assetRow = assetDO.getRow("TenableIOAsset", crit);
				if(assetRow == null) {
					assetDO.addRow(setAssetRow(assetDetailsList.get(i), null));
					newAssetsList.add(assetDetailsList.get(i).get("ASSET_ID"));
				}
				else if(updateResMappedAssets == Boolean.TRUE || assetRow.get("RESOURCE_ID") == null) {
					assetDO.updateRow(setAssetRow(assetDetailsList.get(i), assetRow));
				}
			}
			
			assetDO = SyMUtil.getPersistence().update(assetDO);
			return assetDO;
		}
		catch(Exception e) {
			logger.log(Level.WARNING, "Exception occurred in addAssetData", e);
			throw e;
		}
	}
	
	/**
	 * Works like updateAssetData for vulnerabilities, matched on uniqueColumnName. Existing rows
	 * are refreshed, new ones are inserted and listed in newVulnsList, and any new one sets the
	 * stored isnewVulnDetected flag. This method never turns a stored true back to false.
	 */
	public DataObject updateVulnData(ArrayList<HashMap<String, Object>> vulnDetailsList, ArrayList<Object> vulnList, String uniqueColumnName, ArrayList<Object> newVulnsList) throws Exception {
		
		try {
			boolean isnewVulnDetected = Boolean.parseBoolean(SolutionUtil.getInstance().getIntegrationParamsValue("isnewVulnDetected"));
			
			SelectQuery vulnSelectQuery = new SelectQueryImpl(Table.getTable("TenableIOVulnerabilities"));
			vulnSelectQuery.addSelectColumn(Column.getColumn("TenableIOVulnerabilities", "TENABLEIO_VULN_ID"));
			vulnSelectQuery.addSelectColumn(Column.getColumn("TenableIOVulnerabilities", uniqueColumnName));
			vulnSelectQuery.setCriteria(new Criteria(Column.getColumn("TenableIOVulnerabilities", uniqueColumnName), vulnList.toArray(), QueryConstants.IN));
			
			DataObject vulnDO = SyMUtil.getPersistence().get(vulnSelectQuery);
			
			for(int i=0; i<vulnDetailsList.size(); i++) {
				Criteria crit = new Criteria(Column.getColumn("TenableIOVulnerabilities", uniqueColumnName), vulnDetailsList.get(i).get(uniqueColumnName), QueryConstants.EQUAL);
				Row vulnRow = vulnDO.getRow("TenableIOVulnerabilities", crit);
				
				if(vulnRow != null) {
					vulnDO.updateRow(setVulnRow(vulnDetailsList.get(i), vulnRow));
				}
				else {
					vulnDO.addRow(setVulnRow(vulnDetailsList.get(i), null));
					isnewVulnDetected = true;
					newVulnsList.add(vulnDetailsList.get(i).get(uniqueColumnName));
				}
			}
			
			vulnDO = SyMUtil.getPersistence().update(vulnDO);
			SolutionUtil.getInstance().updateIntegrationParameter("isnewVulnDetected",String.valueOf(isnewVulnDetected));
			return vulnDO;
		}
		catch(Exception e) {
			logger.log(Level.WARNING, "Exception occurred in addVulnData", e);
			throw e;
		}
	}
	
	/**
	 * Upserts all pairs in the list. Pairs whose asset and vulnerability both existed before this
	 * sync are OR-ed into criteria. Every critLimit such pairs, updateVulnTOAssetRelDB handles
	 * list positions start through indx, which also covers any new pairs in that range. With a
	 * limit of 1000 and 2500 old pairs, the flushes happen at the 1000th and 2000th and the last
	 * 500 are handled after the loop.
	 */
	public static void updateAssetToVulnData(DataObject assetDO, DataObject vulnDO, ArrayList<HashMap<String, Object>> vulnToAssetList, 
			HashMap<Object, Long> vulnsPKMap, HashMap<Object, Long> assetsPKMap, String uniqueColumnName, ArrayList<Object> newAssetsList, ArrayList<Object> newVulnsList) throws Exception {
		
		try {
			int critLimit = getCritLimit();
			Criteria vulnTOAssetRelCrit = null;
			int vulnTOAssetRelCritCount = 0;
			int start =0;
			int indx=0;
			for(indx=0; indx < vulnToAssetList.size(); indx++) {
				HashMap<String, Object> vulnToAssetMap = vulnToAssetList.get(indx);
				String assetID = vulnToAssetMap.get("assetId").toString();
				
				// Every vulnID and assetId must be a key in its PK map; 0 is resolved from vulnDO
				// or assetDO by uniqueColumnName or ASSET_ID and cached.
				if(vulnsPKMap.get(vulnToAssetMap.get("vulnID")) == 0L) {
					Criteria pluginPKCrit = new Criteria(Column.getColumn("TenableIOVulnerabilities",uniqueColumnName), vulnToAssetMap.get("vulnID"), QueryConstants.EQUAL);
					Row vulnRow = vulnDO.getRow("TenableIOVulnerabilities", pluginPKCrit);
					vulnsPKMap.put(vulnToAssetMap.get("vulnID"), (Long) vulnRow.get("TENABLEIO_VULN_ID"));
				}

				if(assetsPKMap.get(assetID) == 0L) {
					Criteria assetPKCrit = new Criteria(Column.getColumn("TenableIOAsset", "ASSET_ID"), assetID, QueryConstants.EQUAL);
					Row assetRow = assetDO.getRow("TenableIOAsset", assetPKCrit);
					assetsPKMap.put(assetID, (Long) assetRow.get("TENABLEIO_ASSET_ID"));
				}
				
				Criteria c1 = new Criteria(Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_VULN_ID"), vulnsPKMap.get(vulnToAssetMap.get("vulnID")), QueryConstants.EQUAL);
				Criteria c2 = new Criteria(Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_ASSET_ID"), assetsPKMap.get(assetID), QueryConstants.EQUAL);
				// A pair involving a newly inserted asset or vulnerability cannot have a stored
				// relation row, so it is not added to the lookup criteria.
				if(!(newAssetsList.contains(assetID) || newVulnsList.contains(vulnToAssetMap.get("vulnID")))) {
					vulnTOAssetRelCritCount++;
					if(vulnTOAssetRelCrit == null) {
						vulnTOAssetRelCrit = (c1.and(c2));
					}
					else {
						vulnTOAssetRelCrit = vulnTOAssetRelCrit.or(c1.and(c2));
					}
					if(vulnTOAssetRelCritCount%critLimit == 0) {
						updateVulnTOAssetRelDB(vulnTOAssetRelCrit, vulnToAssetList, vulnsPKMap, assetsPKMap, uniqueColumnName, start, indx);
						vulnTOAssetRelCrit=null;
						start=indx+1;
					}
				}
			}
			
			// When no pair involves old data, there is nothing to look up, and all pairs go
			// through the batched insert path.
			if(vulnTOAssetRelCritCount==0) {
				//Adding all of vulns to Asset relation
				addAssetToVulnData(assetDO,vulnDO,vulnToAssetList,vulnsPKMap,assetsPKMap,uniqueColumnName);
			}
			else if(vulnTOAssetRelCritCount%critLimit != 0) {
				// The last flush did not land on a limit boundary, so the remaining range, ending
				// at the final index, still has to be upserted.
				updateVulnTOAssetRelDB(vulnTOAssetRelCrit, vulnToAssetList, vulnsPKMap, assetsPKMap, uniqueColumnName, start, (indx-1));
			}
			else if(start < indx) {
				// Entries after the last flush are all new pairs, so they are inserted directly.
				addAssetToVulnData(assetDO,vulnDO,new ArrayList<HashMap<String, Object>>(vulnToAssetList.subList(start, indx)),vulnsPKMap,assetsPKMap,uniqueColumnName);
			}
		}
		catch(Exception e) {
			logger.log(Level.WARNING, "Exception occurred in updateAssetToVulnData", e);
			throw e;
		}
	}

	/**
	 * Loads the relation rows matching the criteria, then walks list positions start through end
	 * inclusive. A stored pair gets the new STATUS and UPDATEDTIME; a missing pair is added as a
	 * new row. Everything is written with one update, and errors are logged and rethrown.
	 */
	private static void updateVulnTOAssetRelDB(Criteria vulntoAssetCrit, ArrayList<HashMap<String, Object>> vulnToAssetList, HashMap<Object, Long> vulnsPKMap, HashMap<Object, Long> assetsPKMap, String uniqueColumnName,
			int start, int end) throws Exception {
		
		try {
			boolean isVulnIDString = !uniqueColumnName.equals("PLUGINID");
			
			SelectQuery vulntoAssetQuery = new SelectQueryImpl(Table.getTable("TenableIOVulnToAssetsRel"));
			vulntoAssetQuery.addSelectColumn(Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_VULN_ID"));
			vulntoAssetQuery.addSelectColumn(Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_ASSET_ID"));
			vulntoAssetQuery.setCriteria(vulntoAssetCrit);
			DataObject vulntoAssetRelDO = SyMUtil.getPersistence().get(vulntoAssetQuery);
			
			for(int i=start; i<=end; i++) {
				HashMap<String, Object> vulnToAssetMap = vulnToAssetList.get(i);

				String assetID = vulnToAssetMap.get("assetId").toString();
				Long lastSeen = (Long) vulnToAssetMap.get("lastSeen");
				String status = vulnToAssetMap.get("state").toString();
				// Both primary keys were resolved by the caller before this runs, so here they are
				// only read from the maps.
				Long vulnPKid = vulnsPKMap.get(vulnToAssetMap.get("vulnID"));
				Long assetPKid = assetsPKMap.get(assetID);
				
				Row searchRow = new Row("TenableIOVulnToAssetsRel");
				searchRow.set("TENABLEIO_VULN_ID", vulnPKid);
				searchRow.set("TENABLEIO_ASSET_ID",assetPKid);
				Row vulnToAssetRelRow = vulntoAssetRelDO.findRow(searchRow);
				if(vulnToAssetRelRow != null) {
					vulnToAssetRelRow.set("STATUS", status);
					vulnToAssetRelRow.set("UPDATEDTIME", lastSeen);
					vulntoAssetRelDO.updateRow(vulnToAssetRelRow);
				}
				else {
					Long vulnID = 0L;
					if(!isVulnIDString) {
						vulnID = Long.parseLong(vulnToAssetMap.get("vulnID").toString());
					}
					vulntoAssetRelDO.addRow(getInstance().setVulnToAssetRow(vulnID, assetID, vulnPKid, assetPKid, lastSeen, status));
				}
			}
			
			SyMUtil.getPersistence().update(vulntoAssetRelDO);
		}
		catch(Exception e) {
			logger.log(Level.WARNING, "Exception occurred in updateVulnTOAssetRelDB", e);
			throw e;
		}
	}

	/**
	 * Collects duplicate asset primary keys in two passes and deletes them with one IN query.
	 * Failures are logged, not thrown, and when one pass throws, nothing is deleted.
	 */
	public void removeDuplicateAssets() {
		
		try {
			/*
			 * Assets sharing a resource ID (or, without a resource ID, a host name) are
			 * duplicates; the one with the highest asset ID is kept, the rest are deleted.
			 */
			ArrayList<Long> duplicateAssets = new ArrayList<Long>();
			// The derived table lists each non-null RESOURCE_ID that occurs more than once; the
			// inner join keeps only assets holding such an ID.
			SelectQuery subSelectQuery = new SelectQueryImpl(Table.getTable("TenableIOAsset"));
			subSelectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "RESOURCE_ID", "DERIVEDTABLE_RESOURCE_ID"));
			Criteria subCrit = new Criteria(Column.getColumn("TenableIOAsset", "RESOURCE_ID"),
					null, QueryConstants.NOT_EQUAL);
			subSelectQuery.setCriteria(subCrit);
			List grpList = new ArrayList();
			grpList.add(Column.getColumn("TenableIOAsset", "RESOURCE_ID"));
			subSelectQuery.setGroupByClause(new GroupByClause(grpList,
					new Criteria(Column.getColumn("TenableIOAsset", "RESOURCE_ID").count(), 1,
							QueryConstants.GREATER_THAN)));
			DerivedTable derivedTable = new DerivedTable("resourceIDCount", subSelectQuery);
			SelectQuery query1 = new SelectQueryImpl(Table.getTable("TenableIOAsset"));
			query1.addJoin(new Join(Table.getTable("TenableIOAsset"), derivedTable,
					new String[] { "RESOURCE_ID" }, new String[] { "DERIVEDTABLE_RESOURCE_ID" },
					Join.INNER_JOIN));
			query1.addSelectColumn(new Column("TenableIOAsset", "TENABLEIO_ASSET_ID"));
			query1.addSelectColumn(new Column("TenableIOAsset", "RESOURCE_ID"));

			List<SortColumn> sortColumns = new ArrayList();
			// Rows are sorted by resource and then by asset key, both descending, so the first row
			// of each resource group has the highest key. With keys 12, 9 and 4 on resource 7,
			// rows 9 and 4 are marked.
			sortColumns.add(new SortColumn(Column.getColumn("TenableIOAsset", "RESOURCE_ID"), false));
			sortColumns.add(new SortColumn(Column.getColumn("TenableIOAsset", "TENABLEIO_ASSET_ID"), false));
			query1.addSortColumns(sortColumns);

			DataObject duplicateResourceDO = DataAccess.get(query1);
			if (duplicateResourceDO != null && !duplicateResourceDO.isEmpty()) {

				Long resourceID = 0L;
				Iterator iterator = duplicateResourceDO.getRows("TenableIOAsset");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					// A row whose RESOURCE_ID differs from the previous row starts a new group and
					// is kept; every following row with the same RESOURCE_ID is marked for
					// deletion.
					if (resourceID != (Long.parseLong(row.get("RESOURCE_ID").toString()))) {
						resourceID = Long.parseLong(row.get("RESOURCE_ID").toString());
					} else {
						duplicateAssets.add(Long.parseLong(row.get("TENABLEIO_ASSET_ID").toString()));
					}
				}
				logger.log(Level.INFO, "Deleting AssetID's based on resource ID Count: {0}",
						duplicateAssets.size());
			}

			// The second pass looks only at assets without a RESOURCE_ID and with a non-empty
			// HOST_NAME. It groups them by host name, so assets handled in the first pass are not
			// counted again.
			subSelectQuery = new SelectQueryImpl(Table.getTable("TenableIOAsset"));
			subSelectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "HOST_NAME", "DERIVEDTABLE_HOST_NAME"));
			subCrit = new Criteria(Column.getColumn("TenableIOAsset", "RESOURCE_ID"),
					null, QueryConstants.EQUAL);
			subCrit = subCrit.and(new Criteria(Column.getColumn("TenableIOAsset", "HOST_NAME"), "",QueryConstants.NOT_EQUAL));
			subSelectQuery.setCriteria(subCrit);
			grpList = new ArrayList();
			grpList.add(Column.getColumn("TenableIOAsset", "HOST_NAME"));
			subSelectQuery.setGroupByClause(new GroupByClause(grpList, new Criteria(
					Column.getColumn("TenableIOAsset", "HOST_NAME").count(), 1, QueryConstants.GREATER_THAN)));
			derivedTable = new DerivedTable("hostNameCount", subSelectQuery);
			query1 = new SelectQueryImpl(Table.getTable("TenableIOAsset"));
			query1.addJoin(new Join(Table.getTable("TenableIOAsset"), derivedTable, new String[] { "HOST_NAME" },
					new String[] { "DERIVEDTABLE_HOST_NAME" }, Join.INNER_JOIN));
			query1.addSelectColumn(new Column("TenableIOAsset", "TENABLEIO_ASSET_ID"));
			query1.addSelectColumn(new Column("TenableIOAsset", "HOST_NAME"));
			sortColumns = new ArrayList();
			sortColumns.add(new SortColumn(Column.getColumn("TenableIOAsset", "HOST_NAME"), false));
			sortColumns.add(new SortColumn(Column.getColumn("TenableIOAsset", "TENABLEIO_ASSET_ID"), false));
			query1.addSortColumns(sortColumns);
			query1.setCriteria(
					new Criteria(Column.getColumn("TenableIOAsset", "RESOURCE_ID"), null, QueryConstants.EQUAL));
			duplicateResourceDO = DataAccess.get(query1);
			if (duplicateResourceDO != null && !duplicateResourceDO.isEmpty()) {
				// Starting from a placeholder name makes the first row of the first group count as
				// a new group, so it is kept; later rows keep the highest key per host name, as in
				// the first pass.
				String hostName = "dummy";
				Iterator iterator = duplicateResourceDO.getRows("TenableIOAsset");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					if (!hostName.equals(row.get("HOST_NAME"))) {
						hostName = row.get("HOST_NAME").toString();
					} else {
						duplicateAssets.add(Long.parseLong(row.get("TENABLEIO_ASSET_ID").toString()));
					}
				}

				logger.log(Level.INFO, "Deleting AssetID's based on based on Resource ID's & HostNames Count: {0}",
						(duplicateAssets.size()));
			}

			// The IN list holds the keys from both passes; with no duplicates, no delete query is
			// run.
			if (duplicateAssets.size() > 0) {
				DeleteQuery q1 = (DeleteQuery) new DeleteQueryImpl("TenableIOAsset");
				q1.setCriteria(new Criteria(Column.getColumn("TenableIOAsset", "TENABLEIO_ASSET_ID"),
						duplicateAssets.toArray(), QueryConstants.IN));

				SyMUtil.getPersistence().delete(q1);
			}
		}
		catch(Exception e) {
			logger.log(Level.WARNING, "Exception occurred removeDuplicateAssets", e);
		} 
	}
	
	/**
	 * Walks the asset rows, returns their TENABLEIO_ASSET_ID values in order, and also records
	 * each ASSET_ID to key entry in assetsPKMap, so later relation methods find the keys already
	 * filled in instead of 0.
	 */
	public ArrayList<Long> getUVHValuesofAssets(DataObject assetDO, HashMap<Object, Long> assetsPKMap) throws Exception{
		ArrayList<Long> assetUVHValueList=new ArrayList<Long>();
		try {
			 Iterator iterator = assetDO.getRows("TenableIOAsset");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Long UVHValue=Long.parseLong(row.get("TENABLEIO_ASSET_ID").toString());
					assetUVHValueList.add(UVHValue);
					String assetId =row.get("ASSET_ID").toString();
					assetsPKMap.put(assetId, UVHValue);
				}
			}
		catch(Exception e) {
			logger.log(Level.WARNING, "Exception occurred in getUVHValuesofAssets");
			throw e;
		}
		return assetUVHValueList;
	}
	
	/**
	 * Deletes every relation row whose asset key is in the list, in one query; errors are logged
	 * and rethrown.
	 */
	public void deleteAssetsinVulnToAssetRel(ArrayList<Long> assetUVHValueList) throws Exception {
		 try {
			 DeleteQuery deleteQuery = new DeleteQueryImpl("TenableIOVulnToAssetsRel");	
			 deleteQuery.setCriteria(new Criteria(new Column("TenableIOVulnToAssetsRel", "TENABLEIO_ASSET_ID"), assetUVHValueList.toArray(), QueryConstants.IN));
			 SyMUtil.getPersistence().delete(deleteQuery);
			}
		 catch(Exception e) {
			logger.log(Level.WARNING, "Exception occurred in deleteAssetsinVulnToAssetRel");
			throw e;
		 }
		 
	}
	
	/**
	 * Runs three mapping passes, each writing what it found before the next starts. The first two
	 * are limited to vulnerabilities whose FAMILY contains the given string. Any other string,
	 * such as "dummy", takes the general query. The map is reset after each write so no pair is
	 * written twice.
	 */
	public void compareAndMapTPVulns() throws Exception {
		HashMap<Long, ArrayList<Long>> tpvulnPatchMap = new HashMap<Long,ArrayList<Long>>();
		try {
			mapPatchesBasedonCVEs(tpvulnPatchMap, "microsoft-edge"); // mapping microsoft-edge patches
			if(!tpvulnPatchMap.isEmpty()) {
				mapTpVulnToPatchRel(tpvulnPatchMap);
				tpvulnPatchMap = new HashMap<Long, ArrayList<Long>>();
			}
			
			mapPatchesBasedonCVEs(tpvulnPatchMap,"google-chrome"); // mapping google-chrome patches
			if(!tpvulnPatchMap.isEmpty()) {
				mapTpVulnToPatchRel(tpvulnPatchMap);
				tpvulnPatchMap = new HashMap<Long, ArrayList<Long>>();
			}
			
			mapPatchesBasedonCVEs(tpvulnPatchMap,"dummy");
			if(!tpvulnPatchMap.isEmpty()) {
				mapTpVulnToPatchRel(tpvulnPatchMap);
				tpvulnPatchMap = new HashMap<Long, ArrayList<Long>>();
			}
			
		}
		catch(Exception e) {
			// Pairs collected before the failure are still written, and then the original
			// exception is rethrown. If that write itself fails, its exception is thrown instead.
			logger.log(Level.WARNING,"Exception occurred in compareAndMapTPVulns");
			try {
				if(!tpvulnPatchMap.isEmpty()) {
					mapTpVulnToPatchRel(tpvulnPatchMap);
				}
			}
			catch(Exception ex) {
				throw ex;
			}
			throw e;
		}
		
	}
	
	/**
	 * Pages through unmapped vulnerabilities 1000 at a time and adds each returned
	 * vulnerability-to-patch pair to the map; one vulnerability can collect several patch IDs. The
	 * number of pages comes from the unmapped count read first, so a count of 2300 runs offsets 0,
	 * 1000 and 2000. Query errors are logged and rethrown.
	 */
	public void mapPatchesBasedonCVEs(HashMap<Long, ArrayList<Long>> tpvulnPatchMap, String vulnName) throws Exception {
		Connection conn = null;
		ResultSet ds = null;
		PreparedStatement preparedStatement = null;
		try {
			int unmappedVulnsCount = TenableIOUtil.getUnMappedVulnsCount();
			int offsetVal=0;
			int sqlID = 60013;
			String patchName = null;
			// Named families use SQL 60014, a family-specific count and a patch-name pattern.
			// Every other value keeps SQL 60013 and the general unmapped count.
			if (vulnName.equals("microsoft-edge")) {
				patchName = "%microsoftedge%";
				sqlID = 60014;
				unmappedVulnsCount = getUnMappedVulnsCountWithCrit("FAMILY", vulnName, QueryConstants.CONTAINS);
			}
			else if(vulnName.equals("google-chrome")){
				patchName = "%chrome%";
				sqlID = 60014;
				unmappedVulnsCount = getUnMappedVulnsCountWithCrit("FAMILY", vulnName, QueryConstants.CONTAINS);
			}

			ArrayList<Long> patchList = new ArrayList<Long>();

			while (unmappedVulnsCount > 0) {
				String vulnToPatchrelQuery = SQLProvider.getInstance().getSQLString(sqlID, null);
				RelationalAPI relapi = RelationalAPI.getInstance();
				conn = relapi.getConnection();
				preparedStatement = conn.prepareStatement(vulnToPatchrelQuery);
				// The general query binds only offset and page size. The family query binds the
				// family pattern first, then offset, page size and the patch-name pattern.
				if(patchName == null) {
					preparedStatement.setLong(1, offsetVal);
					preparedStatement.setLong(2, 1000);
				}
				else {
					preparedStatement.setString(4, patchName);
					preparedStatement.setString(1, "%"+vulnName+"%");
					preparedStatement.setLong(2, offsetVal);
					preparedStatement.setLong(3, 1000);
				}
				logger.log(Level.INFO, "VulnTOPatchMapping Query: {0}", vulnToPatchrelQuery);
				ds = preparedStatement.executeQuery();
				while (ds.next()) {
					// Column 1 is the vulnerability key and column 2 a patch ID; repeated
					// vulnerability keys append to the same list.
					Long tpVulnId = ds.getLong(1);
					Long patchId = ds.getLong(2);
					if (tpvulnPatchMap.containsKey(tpVulnId)) {
						patchList = tpvulnPatchMap.get(tpVulnId);
					} else {
						patchList = new ArrayList<Long>();
					}
					patchList.add(patchId);
					tpvulnPatchMap.put(tpVulnId, patchList);
				}

				unmappedVulnsCount = unmappedVulnsCount - 1000;
				offsetVal = offsetVal + 1000;
				// Each page opens its own connection and closes it at the end of the page; the
				// finally block closes whatever was open when the loop ends or throws.
				conn.close();
				ds.close();
				preparedStatement.close();
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in mapPatchesBasedonCVEs: ", e);
			throw e;
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (preparedStatement != null) {
					preparedStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException ex) {
				logger.log(Level.INFO, "Exception in closing dataSet:mapPatchesBasedonCVEs ", ex);
			}

		}
	}
	
	/**
	 * Counts distinct vulnerabilities that still have no patch (ISPATCHAVAILABLE 0), are linked to
	 * at least one asset with a RESOURCE_ID, and match the extra condition on ConditionColumn.
	 * Returns 0 on any error, which makes the paging loop above run no pages.
	 */
	public static Integer getUnMappedVulnsCountWithCrit(String ConditionColumn, String value, int queryConstants) {
		Integer vulnsCount = 0;
		try {

			SelectQuery tenableIOVulQuery = new SelectQueryImpl(Table.getTable("TenableIOVulnerabilities"));
			Column selectColumn = Column.getColumn("TenableIOVulnerabilities", "TENABLEIO_VULN_ID");
			selectColumn = selectColumn.distinct().count();
			tenableIOVulQuery.addSelectColumn(selectColumn);

			Criteria joinCrt = new Criteria(Column.getColumn("TenableIOVulnerabilities", "TENABLEIO_VULN_ID"),
					Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_VULN_ID"), QueryConstants.EQUAL);
			joinCrt = joinCrt
					.and(new Criteria(Column.getColumn("TenableIOVulnerabilities", ConditionColumn), value, queryConstants));

			Join vulnjoin = new Join("TenableIOVulnerabilities", "TenableIOVulnToAssetsRel", joinCrt, Join.INNER_JOIN);
			tenableIOVulQuery.addJoin(vulnjoin);

			tenableIOVulQuery.addJoin(new Join("TenableIOVulnToAssetsRel", "TenableIOAsset",
					new String[] { "TENABLEIO_ASSET_ID" }, new String[] { "TENABLEIO_ASSET_ID" }, Join.INNER_JOIN));

			Criteria c1 = new Criteria(Column.getColumn("TenableIOAsset", "RESOURCE_ID"), null, QueryConstants.NOT_EQUAL);
			Criteria c2 = new Criteria(Column.getColumn("TenableIOVulnerabilities", "ISPATCHAVAILABLE"), 0, QueryConstants.EQUAL);
			tenableIOVulQuery.setCriteria(c1.and(c2));

			vulnsCount = (Integer) DBUtil.getRecordCount(tenableIOVulQuery);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occurred while getMappedVulnsCount:", e);
		}
		return vulnsCount;
	}
	
	/**
	 * Writes one TenableIOVulnToPatchRel row per vulnerability and patch, with PLUGINID 0 and the
	 * patch ID in both PATCHID and FIXID. It then sets ISPATCHAVAILABLE to 1 on the mapped
	 * vulnerabilities, which removes them from later unmapped counts. Rows and key lists are
	 * written in batches, with remainders written after the loop.
	 */
	public void mapTpVulnToPatchRel(HashMap<Long, ArrayList<Long>> tpvulnPatchMap) throws DataAccessException {

		boolean result = false;

		try {
			DataObject dataObject = new WritableDataObject();
			ArrayList<Long> pluginIds = new ArrayList<Long>();
			int doSize = 0;
			UpdateQuery updateQuery = new UpdateQueryImpl("TenableIOVulnerabilities");
			updateQuery.setUpdateColumn("ISPATCHAVAILABLE", 1);

			for (Map.Entry<Long, ArrayList<Long>> vulnToPatchDetails : tpvulnPatchMap.entrySet()) {
				Long tpVulnId = vulnToPatchDetails.getKey();
				ArrayList<Long> patchIds = vulnToPatchDetails.getValue();

				for (int patchindex = 0; patchindex < patchIds.size(); patchindex++) {
					Row pluginFixRow = new Row("TenableIOVulnToPatchRel");
					pluginFixRow.set("TENABLEIO_VULN_ID", tpVulnId);
					pluginFixRow.set("PLUGINID", 0L);
					pluginFixRow.set("PATCHID", patchIds.get(patchindex));
					pluginFixRow.set("FIXID", patchIds.get(patchindex));
					dataObject.addRow(pluginFixRow);
					doSize++;
				}
				pluginIds.add(tpVulnId);
				// The row count is checked only after all patches of one vulnerability have been
				// added, so a batch ends at the first vulnerability boundary where the count
				// equals exactly 5000.
				if (doSize == 5000) {
					SyMUtil.getPersistence().update(dataObject);
					doSize = 0;
					dataObject = new WritableDataObject();
				}
				// Vulnerability keys go into an IN criterion in groups of 5000, and the same
				// update query object is reused with new criteria each time.
				if (pluginIds.size() == 5000) {
					Criteria criteria = new Criteria(
							Column.getColumn("TenableIOVulnerabilities", "TENABLEIO_VULN_ID"), pluginIds.toArray(),
							QueryConstants.IN);
					updateQuery.setCriteria(criteria);
					SyMUtil.getPersistence().update(updateQuery);
					pluginIds = new ArrayList<Long>();
				}

			}

			if (doSize > 0) {
				SyMUtil.getPersistence().update(dataObject);
			}
			if (pluginIds.size() > 0) {
				Criteria criteria = new Criteria(Column.getColumn("TenableIOVulnerabilities", "TENABLEIO_VULN_ID"),
						pluginIds.toArray(), QueryConstants.IN);
				updateQuery.setCriteria(criteria);
				SyMUtil.getPersistence().update(updateQuery);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occurred while updatePluginFix :", e);
			throw e;
		}
	}
	
	/**
	 * Chooses the proxy for an outgoing request from DownloadManager's proxy type. Type 4 asks for
	 * a script-based proxy for requestUri, and types other than 3 and 4 use the stored proxy. The
	 * IsProxyRequired parameter set to "false" overrides the choice with null, meaning a direct
	 * connection. Errors are logged and rethrown.
	 */
	public Proxy getProxyDetails(String requestUri) throws Exception {
		// getInstance is called before the static proxyType field is read below.
		DownloadManager.getInstance();
		Proxy proxy = null;
		try {
			int integratedProductId = 0;
			String integProductId = SolutionUtil.getInstance().getIntegrationParamsValue("integratedProductId");
			if (integProductId != null && !integProductId.isEmpty()) {
				integratedProductId = Integer.parseInt(integProductId);
			}
			// With proxy type 3, products 2 and 4 continue without a proxy. Every other product
			// stores error code 110056 and fails here, before the IsProxyRequired override is
			// checked.
			if (DownloadManager.proxyType == 3) {
				if (integratedProductId != 2 && integratedProductId != 4) {
					SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110056));
					throw new Exception("Unable to reach Tenable server unknown error");
				}
			} else if (DownloadManager.proxyType == 4) {
				proxy = IntegrationDBUtil.getScriptProxy(requestUri);
			} else {
				proxy = IntegrationDBUtil.getProxy();
			}
			String isProxyRequired = SolutionUtil.getInstance().getIntegrationParamsValue("IsProxyRequired");
			if(isProxyRequired!= null && isProxyRequired.equalsIgnoreCase("false")) {
				proxy = null;
			}
		}catch(Exception ex) {
			logger.log(Level.WARNING, "Exception occurred while fetching proxy details :",ex);
			throw ex;
		}
		return proxy;
	}
	
	/**
	 * Reads the connection's error stream into one string, with line breaks dropped, and logs it
	 * at INFO. When the connection has no error stream, building the reader fails and only a short
	 * INFO message is logged.
	 */
	public void printThreatScannerAPIResponseErrorLogs(HttpsURLConnection httpsURLConnection) {
		BufferedReader errorReader = null;
		try {
			errorReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getErrorStream()));
			String errorLine;
			StringBuilder errorResponse = new StringBuilder();
			while ((errorLine = errorReader.readLine()) != null) {
				errorResponse.append(errorLine);
			}
			errorReader.close();
			logger.log(Level.INFO, "Error Response: {0}", errorResponse.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "Error while reading error stream in validateTenablIOApi");
		} finally {
			try {
				if (errorReader != null) {
					errorReader.close();
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Error while closing errorReader in printThreatScannerAPIResponseErrorLogs method", e);
			}
		}
	}
	/**
	 * Returns 1000, or 450 when the product is not SAS and the integration API reports an old
	 * MSSQL database. updateAssetToVulnData uses this as the number of OR-ed pairs per lookup.
	 */
	public static int getCritLimit() throws Exception {
		int critLimit=1000;
		if(!CustomerInfoUtil.isSAS() && DCApiFactoryProvider.getIntegrationAPI().isOldMSSQL()) {
				critLimit=450;
		}
		return critLimit;
	}

	/**
	 * Entries are comma-separated, as "ID_time" or just "ID". An entry is taken when it has no
	 * time or when its time is later than the stored MISMATCHED_PATCHTOVUL_UT. After a successful
	 * removal, the largest time plus one is stored. With entries "X_100, Y" and a stored 50, both
	 * are taken and 101 is stored. On the next run X is skipped, while Y, having no time, is taken
	 * again.
	 */
	public void getMismatchedCVEs() {
		try {
			//Removes the mismatched patch to vuln relations listed by the patch crawler.
			if(VulnIntegrationUtil.isVulnIntegrationEnabled()) {
				String misMatchedCVEs = PatchUtil.getPatchCrawlerParameter("MISMATCHED_CVES");
				if(misMatchedCVEs != null && !misMatchedCVEs.equals("")){
					String[] cves = misMatchedCVEs.split(",");
					String lastUpdatedTime = SolutionUtil.getInstance().getIntegrationParamsValue("MISMATCHED_PATCHTOVUL_UT");
					long lastUT = 0;
					if(lastUpdatedTime != null && !lastUpdatedTime.equals("")){
						lastUT = Long.parseLong(lastUpdatedTime);
					}
					ArrayList<String> cvesToUpdate = new ArrayList<String>();
					long maxUpdatedTime = lastUT;
					for(int i=0;i<cves.length;i++){
						String[] values = cves[i].trim().split("_");
						long updateTime = 0 ;

						if(values.length>1){
							updateTime = Long.parseLong(values[1].trim());
						}
						// A missing time parses as 0 and still counts, so such entries are
						// reprocessed on every run.
						if(updateTime==0 || (updateTime>lastUT)) {
							cvesToUpdate.add(values[0].trim());
							maxUpdatedTime = Math.max(maxUpdatedTime, updateTime);
						}
					}
					if(cvesToUpdate != null && !cvesToUpdate.isEmpty()){
						// The timestamp moves forward only when the removal reports success, so a
						// failed removal is retried with the same entries on the next run.
						if(TenableIOUtil.getInstance().removeMismatchedPatchedToVulns(cvesToUpdate)) {
							SolutionUtil.getInstance().updateIntegrationParameter("MISMATCHED_PATCHTOVUL_UT",String.valueOf(maxUpdatedTime + 1));
						}
					}
				}
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"Exception in getMismatchedCVEs", e);
		}
	}
}
