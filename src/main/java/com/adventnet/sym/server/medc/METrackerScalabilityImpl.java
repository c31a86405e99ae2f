/*
 * Gathers scalability, health, maintenance, queue, web-server, database and support-type snapshots
 * into one Properties object, each under its own key, mostly as JSON text. Each source is read in
 * turn by getTrackerProperties, usually through a private helper that catches and logs its failure
 * and returns null. Null results, and for some keys empty results, cause that key to be skipped.
 * Several helpers also pass their JSON to ScalabilityOnPremiseUtil.storeMETrackData under the same
 * key they are reported with.
 */
package com.adventnet.sym.server.medc;

import com.me.galderel.server.serverrequirements.manager.SystemRequirementsManager;
import com.me.galderel.server.util.ServerProfileUtil;
import com.me.dcop.maintenance.core.MaintenanceUtil;
import com.me.dcop.maintenance.metrack.MaintenanceMETrackDataHandler;
import com.me.devicemanagement.framework.server.customersupport.util.SupportTypeDetectionHelper;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.customersupport.upgrade.metrack.UpgradeTypeMETrackHandler;
import com.me.devicemanagement.onpremise.server.dbtuning.mssql.metrack.SQLServerMETrackHandler;
import com.me.devicemanagement.onpremise.server.logger.core.LogSizeCalculator;
import com.me.devicemanagement.onpremise.server.rocksdb.RocksMETrackHandler;
import com.me.devicemanagement.onpremise.server.scalability.DeletionTaskMetrack;
import com.me.devicemanagement.onpremise.server.scalability.ScalabilityOnPremiseUtil;
import com.me.devicemanagement.onpremise.server.scalability.monitoring.DBConnectionMonitor;
import com.me.devicemanagement.onpremise.server.webserver.nginx.metrack.NginxDebugMETrackHandler;
import com.me.devicemanagement.onpremise.server.webserver.nginx.metrack.NginxMETrackHandler;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.metrack.WintreMetrack;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class METrackerScalabilityImpl implements MEDCTracker {
	private static final Logger LOGGER = Logger.getLogger("METrackLog");
    /**
     * Kept across calls and only ever written to. A key set on an earlier call therefore keeps its
     * old value whenever a later call skips that key.
     */
    private final Properties meTrackScalabilityProps = new Properties();

    @Override
    public Properties getTrackerProperties() {

        JSONObject healthCheckJSON = getHealthCheckMETrackJSON();
        if (healthCheckJSON != null) {
            meTrackScalabilityProps.setProperty("HealthCheck", healthCheckJSON.toString());
        }
        // Features_field is set on every call. If a step inside the helper throws, the object may
        // be empty or only partly filled. For example, it can hold Http2Enabled but no QueueType.
        JSONObject enabledFeaturesJSON = getEnabledFeaturesSON();
        meTrackScalabilityProps.setProperty("Features_field", enabledFeaturesJSON.toString());

        JSONObject maintenanceMETrackJSON = getMaintenanceMETrackJSON();
        if (maintenanceMETrackJSON != null) {
            meTrackScalabilityProps.setProperty("ServerMaintenance", maintenanceMETrackJSON.toString());
        }
        // Both this string and the system-info string are skipped when they are null or empty.
        String dbDataDeletionJson = DeletionTaskMetrack.getDeletionMeTrackData();
        if (dbDataDeletionJson != null && !dbDataDeletionJson.isEmpty()) {
            meTrackScalabilityProps.setProperty("Db_Background_Data_Deletion", dbDataDeletionJson);
        }

        String systemInfoJson = SystemRequirementsManager.getMeTrackData();
        if(systemInfoJson != null && !systemInfoJson.isEmpty()){
            meTrackScalabilityProps.setProperty("System_Info_Queries", systemInfoJson);
        }

        JSONObject wintreJson = getWintreMetrack();
        // A null object becomes a null string, so the check below skips failed lookups. An empty
        // JSONObject still prints as "{}", so it is set.
        String wintreMetrack = wintreJson != null ? wintreJson.toString() : null;
        if(wintreMetrack != null && !wintreMetrack.isEmpty()){
            meTrackScalabilityProps.setProperty("wintre",wintreMetrack);
        }

        String supportTypeDetailsJSON = getSupportTypeDetailsJSON();
        if(supportTypeDetailsJSON != null) {
            meTrackScalabilityProps.setProperty("SupportTypeDetails", supportTypeDetailsJSON);
        }

        // RocksDB and Nginx_Access_Json are written without a null check and without a local
        // catch.
        meTrackScalabilityProps.setProperty("RocksDB", RocksMETrackHandler.getMETrackData().toString());
        
        JSONObject nginxMETrackJson = getNginxDebugMETrack();
		// Unlike wintre, an empty NginxDebug object is skipped, because length() counts its keys.
		if(nginxMETrackJson != null && nginxMETrackJson.length()>0) {
			meTrackScalabilityProps.setProperty("NginxDebug",nginxMETrackJson.toString());
		}
		
		JSONObject upgradeTypeDetailsJSON = getUpgradeTypeDetailsJSON();
		if(upgradeTypeDetailsJSON != null) {
			meTrackScalabilityProps.setProperty("UpgradeTypeDetails", upgradeTypeDetailsJSON.toString());
		}
		
		JSONObject sqlServerDetails = getSQLServerDetailsJSON();
		if(sqlServerDetails != null) {
			meTrackScalabilityProps.setProperty("SQLServerDetails", sqlServerDetails.toString());
		}
		JSONObject resultJson = LogSizeCalculator.instance().getResultJson();
		if(resultJson!=null){
			meTrackScalabilityProps.setProperty("LoggerDetails", resultJson.toString());
		}
		meTrackScalabilityProps.setProperty("Nginx_Access_Json", NginxMETrackHandler.getNginxMETrackJSON().toString());
        return meTrackScalabilityProps;
    }

	private JSONObject getSQLServerDetailsJSON() {
		// A new handler is created on every collection.
		SQLServerMETrackHandler sqlServerMETrackHandler = new SQLServerMETrackHandler();
		return sqlServerMETrackHandler.getSQLServerMETrackData();
	}

	private JSONObject getNginxDebugMETrack() {
		return NginxDebugMETrackHandler.getNginxDebugMETrackJSON();
	}

	/**
	 * Any exception is logged as a warning, and null is returned, so the HealthCheck key is
	 * skipped.
	 */
	private JSONObject getHealthCheckMETrackJSON() {
		JSONObject meTrackJSON = null;
		try {
			meTrackJSON = ScalabilityOnPremiseUtil.getMETrackData("HealthCheck");
		} catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error while getHealthCheckMETrackJSON", e);
        }
		return meTrackJSON;
	}
    private JSONObject getEnabledFeaturesSON() {
        JSONObject enabledFeaturesJSON = new JSONObject();
        try {
            Properties webSettingsProps = ServerProfileUtil.getWebsettingsProps();
            // Only the value "http2", in any letter case, counts as enabled. "HTTP2" gives true,
            // while "true" or a missing entry gives false.
            String http2Str = webSettingsProps.getProperty("enable.http2");
            boolean isHttp2Enabled = false;
            if (http2Str != null) {
                isHttp2Enabled = http2Str.equalsIgnoreCase("http2");
            }
            enabledFeaturesJSON.put("Http2Enabled", isHttp2Enabled);
            enabledFeaturesJSON.put("DBConnectionMonitoring", DBConnectionMonitor.getInstance().metrack.getJson());
            enabledFeaturesJSON.put("QueueType", getCurrentQueueType());
            // Reached only if all three puts succeed, so a partly filled object is never stored.
            ScalabilityOnPremiseUtil.storeMETrackData("Features_field", enabledFeaturesJSON);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting enabledFeaturesJSON : ", e);
        }
        return enabledFeaturesJSON;
    }

    // Both queues enabled at once is reported as "Ambiguous"
    private String getCurrentQueueType(){
        String queueType = "DefaultDCQueue";
        try{
            boolean enableRedis = Boolean.parseBoolean(SyMUtil.getSyMParameter("enableRedis"));
            boolean enableRocks = Boolean.parseBoolean(SyMUtil.getSyMParameter("enableRocks"));
            // Rocks is checked after Redis and so overrides it, then the combined check wins over
            // both. parseBoolean treats null or any text other than "true" as false, so a missing
            // parameter keeps the default. On an exception, the value reached so far is returned.
            if(enableRedis) queueType = "Redis";
            if(enableRocks) queueType = "RocksDB";
            if(enableRedis && enableRocks) queueType = "Ambiguous";
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getting currentQueueType : ", e);
        }

        return queueType;
    }

    private JSONObject getMaintenanceMETrackJSON() {
        // A null result from the handler skips the update and is returned as null.
        JSONObject maintenanceMETrackJSON = MaintenanceMETrackDataHandler.getMaintenanceMETrackJSON();
        try {
            if (maintenanceMETrackJSON != null ) {
           		// Reported as true only when a maintenance is scheduled and the schedule state is
           		// also true.
           		boolean currMaintenanceStatus =   MaintenanceUtil.isMaintenanceScheduled() && MaintenanceUtil.maintenanceScheduleState();
                maintenanceMETrackJSON.put("maintenanceEnabled", currMaintenanceStatus);
                LOGGER.log(Level.INFO, "Server Maintenance current status : {0}", currMaintenanceStatus);
            }
        }catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in metracking maintenance json ", e);
        }
        return maintenanceMETrackJSON;
    }
    private String getSupportTypeDetailsJSON(){
        String supportTypeJsonStr=null;
        try{
            Map<String, String> supportTypeDetails =  SupportTypeDetectionHelper.getSupportTypeParamsFromDB();
            // The map's entries are copied into a new JSON object, and isFeatureEnabled is added
            // beside them.
            JSONObject supportTypeJSON = new JSONObject(supportTypeDetails);
            supportTypeJSON.put( "isFeatureEnabled", SupportTypeDetectionHelper.isSupportTypeDetectionEnabled());
            ScalabilityOnPremiseUtil.storeMETrackData("SupportTypeDetails", supportTypeJSON);
            supportTypeJsonStr = supportTypeJSON.toString();
        }catch(Exception e){
            // Any failure, including in the store step, leaves the result null, so the
            // SupportTypeDetails key is skipped.
            LOGGER.log(Level.SEVERE ," Exception in getSupportTypeDetailsJSON..:",e);
        }
        return  supportTypeJsonStr;
    }
    
	private JSONObject getUpgradeTypeDetailsJSON() {
		try {
			return UpgradeTypeMETrackHandler.getUpgradeTypeMETrackData();
		}catch(Exception e) {
			// Returning null on failure makes getTrackerProperties skip UpgradeTypeDetails.
			LOGGER.log(Level.SEVERE, "Exception in getUpgradeTypeDetailsJSON", e);
			return null;
		}
	}
    
    public  JSONObject getWintreMetrack(){
        try {
            JSONObject json = WintreMetrack.getMetrackData();
            // The data is stored before it is returned. If storing throws, null is returned even
            // though the data was fetched.
            ScalabilityOnPremiseUtil.storeMETrackData("wintre",json);
            return json;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in getting wintre metrack", ex);
            return null;
        }
    }
}
