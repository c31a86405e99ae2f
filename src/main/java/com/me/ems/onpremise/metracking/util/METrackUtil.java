/*
 * Collects failover (FOS) status for usage tracking and returns it as Properties holding two JSON
 * strings: FOS details and replication error frequencies. addFosDetails reads the FOS flag, trial
 * license state and takeover totals from the FosParams table. Only when FOS is enabled does it add
 * the serving node from fos_user.conf, counters from the update manager tracker file and network
 * checks. Any exception is logged, and whatever was set up to that point is returned.
 */
package com.me.ems.onpremise.metracking.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.fos.FOS;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.fos.FosUtil;
import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.ems.onpremise.server.core.FosTrialLicense;
import com.me.ems.onpremise.server.util.FailoverServerUtil;

import java.io.File;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class METrackUtil {
    private static Logger logger = Logger.getLogger("METrackLog");
    /**
     * Built once at class load from the server.home system property; if that property is unset,
     * the path begins with the text "null".
     */
    public static String UPDMGR_TRACKER_JSONFILE = System.getProperty("server.home") + File.separator + "Patch" +
            File.separator + "UpdMgrTracker.json";
    /**
     * Keys inside the FOS_DETAILS JSON; the network, serving node and configured entries are
     * written with literal strings equal to these constants, so a renamed constant will not change
     * those keys.
     */
    public static final String IS_FOS_ENABLED = "FosStatus";
    public static final String IS_FOS_TRIALED = "IsFosTrialed";
    public static final String FOS_TRAIL_VALIDITY = "FosTrialValidity";
    public static final String FOS_TAKEOVER = "TakeOverCount";
    public static final String TAKEOVER_TIME_BY_SLAVE = "takeOverTimeBySlave";
    public static final String IS_FOS_CONFIGURED_BEFORE = "isFOSConfiguredBefore";
    public static final String FOS_CONFIGURED_COUNT = "fosConfiguredBeforeCount";
    public static final String FOS_LAST_TAKEOVER_TIME = "LatestFosTakeOverTime";
    public static final String FOS_DETAILS = "FOS_Details";
    public static final String REPLICATION_ERRORS = "FOS_Replication_Errors";
    public static final String IS_DB_IN_SAME_NETWORK = "IsDBInSameNetwork";
    public static final String IS_FOS_IN_SAME_NETWORK = "IsFOSInSameNetwork";
    public static final String CURRENTLY_SERVING_NODE = "CurrentServingNode";
    public static final String IS_FOS_CONFIGURED = "IsFosConfigured";

    /**
     * Never returns null; after a failure the result may be empty or hold only FOS_DETAILS.
     */
    public static Properties addFosDetails() {
        Properties generalSettingsTrackerProperties = new Properties();
        try {
            JSONObject fosDetailsJSON = new JSONObject();
            Boolean isFOSEnabled = FOS.isEnabled();
            fosDetailsJSON.put(IS_FOS_ENABLED, isFOSEnabled ? "Enabled" : "Disabled");
            Boolean isFosTrialed = FosTrialLicense.isFosTrialFlagEnabled();
            fosDetailsJSON.put(IS_FOS_TRIALED, isFosTrialed.toString());
            fosDetailsJSON.put(FOS_TRAIL_VALIDITY, FosTrialLicense.getFosTrialValidity());
            // Null criteria covers every FosParams row, so the count is summed over all rows and
            // the takeover time is the maximum, i.e. the latest; a sum of 3 is stored as the long
            // 3.
            Object TakeOver_Count = DBUtil.getSumOfValue("FosParams", "TAKEOVER_COUNT", (Criteria) null);
            Object Last_TakeOver_Time = DBUtil.getMaxOfValue("FosParams", "LAST_TAKEOVER_TIME", (Criteria) null);
            // Takeover count is written only when the summed count is non-null, and the latest
            // takeover time only when the max time is also non-null.
            if (TakeOver_Count != null) {
                fosDetailsJSON.put(FOS_TAKEOVER, Long.valueOf(TakeOver_Count.toString()));
                if (Last_TakeOver_Time != null) {
                    fosDetailsJSON.put(FOS_LAST_TAKEOVER_TIME, Long.valueOf(Last_TakeOver_Time.toString()));
                }
            }
            if (isFOSEnabled) {
                // Stays the empty string when the conf file is absent, unreadable or lacks
                // PrimaryServerIP, and is then still written as CurrentServingNode.
                String currentlyServingNode = "";
                String confFile=System.getProperty("server.home")+File.separator+"conf"+File.separator+"fos_user.conf";
                if (new File(confFile).exists()) {
                    Properties fosProps = StartupUtil.getProperties(confFile);
                    if(fosProps!=null) {
                        String primaryServerIP = fosProps.getProperty("PrimaryServerIP");
                        if(primaryServerIP!=null){
                            // Only the address returned for the local host is compared with the
                            // configured primary IP; any other value counts as SecondaryServer.
                            InetAddress serverAddress = InetAddress.getLocalHost();
                            String currentServerAddress = serverAddress.getHostAddress();
                            if (currentServerAddress.equals(primaryServerIP)) {
                                currentlyServingNode = "PrimaryServer";
                            } else {
                                currentlyServingNode = "SecondaryServer";
                            }
                        }
                    }

                }
                // Each tracker value is cast to String, so a value of another type throws and
                // skips the rest of the method; absent or empty values are left out of the JSON.
                org.json.simple.JSONObject updMgrTrackerJObj = FileAccessUtil.secureReadJSON(UPDMGR_TRACKER_JSONFILE);
                String fosConfigured = (String) updMgrTrackerJObj.get("FOSConfigured");
                if (fosConfigured != null && !fosConfigured.isEmpty()) {
                    fosDetailsJSON.put(IS_FOS_CONFIGURED_BEFORE, fosConfigured);
                }
                String fosConfCount = (String) updMgrTrackerJObj.get("FOSConfiguredCount");
                if (fosConfCount != null && !fosConfCount.isEmpty()) {
                    fosDetailsJSON.put(FOS_CONFIGURED_COUNT, fosConfCount);
                }
                String aveSalveTakeOverTime = (String) updMgrTrackerJObj.get("AveSalveTakeOverTime");
                if (aveSalveTakeOverTime != null && !aveSalveTakeOverTime.isEmpty()) {
                    // A stored value of "12" becomes "12sec".
                    fosDetailsJSON.put(TAKEOVER_TIME_BY_SLAVE, aveSalveTakeOverTime + "sec");
                }
                String isDBInSameNetwork = Boolean.toString(FailoverServerUtil.isDBInSameNetwork());
                String isFosinSameNetwork = Boolean.toString(FosUtil.isFOSInSameNetwork());
                fosDetailsJSON.put("IsDBInSameNetwork", isDBInSameNetwork);
                fosDetailsJSON.put("IsFOSInSameNetwork", isFosinSameNetwork);
                fosDetailsJSON.put("CurrentServingNode", currentlyServingNode);
            }
            // Written whether or not FOS is enabled, as capitalised "True"/"False", unlike the
            // lowercase Boolean.toString values above.
            String isFosConfigured = "False";
            if(FailoverServerUtil.isFosConfigured()){
                isFosConfigured="True";
            }
            fosDetailsJSON.put("IsFosConfigured",isFosConfigured);
            // Stored before the replication query runs, so a failure there still leaves the FOS
            // details in the result.
            generalSettingsTrackerProperties.setProperty(FOS_DETAILS, fosDetailsJSON.toString());

            JSONObject ReplicationErrorsJson = new JSONObject();
            // Reads every row and maps each error code to its frequency, so code 5 seen twice
            // yields {"5":2}; a repeated code overwrites the earlier entry.
            DataObject ReplicationDO =  SyMUtil.getPersistence().get("FosReplicationErrorCodes", (Criteria) null);
            for (Iterator ReplicationItr = ReplicationDO.getRows("FosReplicationErrorCodes"); ReplicationItr.hasNext(); ) {
                Row ErrorRow = (Row) ReplicationItr.next();
                ReplicationErrorsJson.put(ErrorRow.get("ERROR_CODE").toString(), ErrorRow.get("ERROR_FREQUENCY"));
            }
            generalSettingsTrackerProperties.setProperty(REPLICATION_ERRORS, ReplicationErrorsJson.toString());
        } catch (Exception ex) {
            // Failures are only logged, so callers get partial properties and no exception.
            logger.log(Level.WARNING, "Exception in addFosDetails", ex);
        }
        return generalSettingsTrackerProperties;
    }
}
