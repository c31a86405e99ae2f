/*
 * Reports mobile app usage for tracking: the number of users logged in through the Android and iOS
 * apps, and push notification user and module data. getTrackerProperties makes a fresh Properties
 * object whenever the previous one holds data. It then fills a usage summary JSON through
 * getMobAppUsersCount, adds the two notification summaries as strings, logs the result and returns
 * it. The static mobileAppParams map, filled by initMobileAppParams, pairs dotted action names
 * with event names.
 */
package com.adventnet.sym.server.medc;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.pushnotification.NotificationMETracking;
import com.me.devicemanagement.framework.server.mobapp.MobileAppUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MEDCTrackerMobileAppImpl implements MEDCTracker {

    private Properties mobAppUsageTrackerProps = new Properties();
    private static Logger logger = Logger.getLogger("METrackLog");
    private static String sourceClass = "MEDCTrackerMobileAppImpl";
    
    /**
     * Shared by all instances; it holds nothing until initMobileAppParams runs, and calling that
     * method again rewrites the same seven keys without adding duplicates.
     */
    public static HashMap<String, String> mobileAppParams = new HashMap<String, String>();
    
    public static final String   MOBAPP_USERS_COUNT             = "AppUsingUserCount";     
    public static final String   MOBAPP_USAGE_SUM               = "Usage_Summary"; 
    public static final String   MOBAPP_IOS                     = "iOS"; 
    public static final String   MOBAPP_ANDROID                 = "Android"; 
    public static final String   MOBAPP_NOTIFICATION_USAGE_SUM  = "NotificationUsageSummary"; 
    public static final String   MOBAPP_NOTIFICATION_MODULE_USAGE = "NotificationModuleUsage"; 
   
     
    static void initMobileAppParams ()
    {
        mobileAppParams.put("remotecontrol.connect", "RdsConnectFromAPI");
        mobileAppParams.put("remotecontrol.view", "RdsViewFromAPI");
        mobileAppParams.put("som.installagent", "InstallCompEvent");
        mobileAppParams.put("som.uninstallagent", "UnInstallCompEvent");
        mobileAppParams.put("som.removecomputer", "RemoveCompEvent");
        mobileAppParams.put("inventory.scan", "InvScanCompEvent");
        mobileAppParams.put("inventory.scanall", "InvScanAllCompEvent");
        
    }
 
    @Override
    public Properties getTrackerProperties() {
        SyMLogger.info(logger, sourceClass, "getTrackerProperties","Mobile App Implementation starts...");
        // Replacing the object rather than clearing it leaves any Properties returned by an
        // earlier call unchanged.
        if(!mobAppUsageTrackerProps.isEmpty()) {
            mobAppUsageTrackerProps = new Properties();
        }
        JSONObject mobAppUsageJSON = new JSONObject();
        mobAppUsageJSON = getMobAppUsersCount(mobAppUsageJSON);
       
        mobAppUsageTrackerProps.setProperty(MOBAPP_USAGE_SUM, mobAppUsageJSON.toString());
        
        /*NotificationMETracking*/
        mobAppUsageTrackerProps.setProperty("NotificationUsageSummary", NotificationMETracking.getNotificationUserCount().toString());
        // The notification calls sit outside any try block here, so an exception from them reaches
        // the caller instead of being logged.
        mobAppUsageTrackerProps.setProperty("NotificationModuleUsage", NotificationMETracking.getModuleData().toString());
        
        SyMLogger.info(logger, sourceClass, "getTrackerProperties", "Details Summary : "+getMobAppUsageTrackerProps());
        SyMLogger.info(logger, sourceClass, "getTrackerProperties","Mobile App implementation ends...");
        return getMobAppUsageTrackerProps();
    }
    
    /**
     * Collects Mobile App Users Count - both IOS & ANDROID Users Count
     * @param mobAppUsageTrackJSON
     * @return the given JSON with the counts added
     */
    private JSONObject getMobAppUsersCount(JSONObject mobAppUsageTrackJSON) {
        // Both counts are read before anything is put, so if either read throws, the JSON comes
        // back with none of the three keys. For example, 3 iOS users and 5 Android users give
        // AppUsingUserCount "8", iOS "3" and Android "5", all stored as strings.
        try{
            int  androidMobAppUsersCount= MobileAppUtil.getInstance().getAndroidMobileAppLogInUsersCount();
            int iosMobAppUsersCount = MobileAppUtil.getInstance().getiOSMobileAppLogInUsersCount();
            int totalCount = iosMobAppUsersCount + androidMobAppUsersCount;
            
            mobAppUsageTrackJSON.put(MOBAPP_USERS_COUNT, String.valueOf(totalCount));
            mobAppUsageTrackJSON.put(MOBAPP_IOS, String.valueOf(iosMobAppUsersCount));
            mobAppUsageTrackJSON.put(MOBAPP_ANDROID, String.valueOf(androidMobAppUsersCount));
            
        } catch(Exception e){
            SyMLogger.error(logger, sourceClass, "getMobAppUsersCount","Exception : ",e);
        }
        return mobAppUsageTrackJSON;
    }
    
    private Properties getMobAppUsageTrackerProps() {
        return mobAppUsageTrackerProps;
    }
    
}
