/*
 * Static and instance helpers for support type detection, reading limits and feature lists from
 * LNW properties and reading, writing and deleting the detection's stored parameters through
 * SyMUtil. Most methods catch every Exception, log it to the shared SupportDetailsLogger and
 * return a fallback (an empty set or map, null, the UNKNOWN code, false or true) instead of
 * throwing. Stored details round-trip through SupportTypeDetails: its parameter name list drives
 * both reading and deleting, and its constructAsParamsMap drives writing. Instances hold no
 * fields, so any instance serves equally.
 */
package com.me.devicemanagement.framework.server.customersupport.util;

import com.me.devicemanagement.framework.server.customersupport.SupportTypeConstants;
import com.me.devicemanagement.framework.server.customersupport.bean.SupportType;
import com.me.devicemanagement.framework.server.customersupport.bean.SupportTypeDetails;
import com.me.devicemanagement.framework.server.customersupport.bean.SupportTypeReason;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scalability.LNWPropertiesLoader;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SupportTypeDetectionHelper {

    //Initialization of Loggers
    private static final Logger supportDetailsLogger = Logger.getLogger("SupportDetailsLogger");

    private SupportTypeDetectionHelper() {
    }

    /**
     * Builds a new object on every call; since the instance methods use no fields, callers need
     * not keep it.
     */
    public static SupportTypeDetectionHelper getInstance() {
        return new SupportTypeDetectionHelper();
    }

    public static Logger getSupportDetailsLogger() {
        return supportDetailsLogger;
    }

    public static int getEndpointCountCriteria() {
        // "2000" is the fallback passed to the loader; this method has no catch, so a non-numeric
        // value makes Integer.parseInt throw NumberFormatException to the caller.
        int endpointCountCriteria = Integer.parseInt(LNWPropertiesLoader.getLNWParam("support.type.endpoint.limit", "2000"));
        supportDetailsLogger.log(Level.INFO, "Endpoint criteria count : {0}", endpointCountCriteria);
        return endpointCountCriteria;
    }

    /**
     * Keeps a feature when the decimal form of supportType appears as an exact token in that
     * feature's own comma-separated code list. Example: features "a,b", codes for a "1,2" and for
     * b "3", supportType 2 gives {"a"}. Tokens are not trimmed, so "1, 2" does not match 2. Any
     * exception ends the loop and returns the features collected up to that point.
     */
    public static Set<String> getApplicableFeatures(int supportType) {
        HashSet<String> applicableFeatures = new HashSet<>();
        try {
            String features = LNWPropertiesLoader.getLNWParam("support.type.features");
            String[] supportTypeBasedFeatures = features.split(",");
            for (String feature : supportTypeBasedFeatures) {
                String[] applicableTypes = LNWPropertiesLoader.getLNWParam("support.type.features." + feature).split(",");
                boolean applicable = Arrays.asList(applicableTypes).contains(String.valueOf(supportType));
                if (applicable) {
                    applicableFeatures.add(feature);
                }
            }
        } catch (Exception e) {
            supportDetailsLogger.log(Level.SEVERE, "Exception in getApplicableFeatures..:", e);
        }
        return applicableFeatures;
    }

    public static boolean isSupportTypeDetectionEnabled() {
        // True is both the loader fallback and the value kept when reading fails; parseBoolean
        // yields false for any text other than "true" in any case.
        boolean isFeatureEnabled = true;
        try {
            isFeatureEnabled = Boolean.parseBoolean(LNWPropertiesLoader.getLNWParam("support.type.detection.enable", "true"));
        } catch (Exception e) {
            supportDetailsLogger.log(Level.SEVERE, " Exception in checking isSupportTypeDetectionEnabled...: ", e);
        }
        supportDetailsLogger.log(Level.INFO, "Support type detection feature enabled : {0}", isFeatureEnabled);
        return isFeatureEnabled;
    }

    /**
     * Returns null only when the SupportTypeDetails constructor throws; if
     * constructSupportTypeDetails throws, the partly filled object is still returned.
     */
    public static SupportTypeDetails getSupportTypeDetailsFromDB() {
        supportDetailsLogger.log(Level.INFO, "Inside getSupportTypeDetailsFromDB");
        SupportTypeDetails supportTypeDetails = null;
        try {
            Map<String, String> sysParams = getSupportTypeParamsFromDB();
            supportTypeDetails = new SupportTypeDetails();
            supportTypeDetails.constructSupportTypeDetails(sysParams);
        } catch (Exception e) {
            supportDetailsLogger.log(Level.SEVERE, "Exception in getSupportTypeDetailsFromDB..:", e);
        }
        supportDetailsLogger.log(Level.INFO, "support type details from DB : {0}", supportTypeDetails);
        return supportTypeDetails;
    }

    public static Map<String, String> getSupportTypeParamsFromDB() {
        Map<String, String> sysParams = new HashMap<>();
        try {
            // Parameters whose value is null are left out, so callers see a missing key rather
            // than a null value; an exception mid-loop returns what was gathered so far.
            List<String> paramNameList = SupportTypeDetails.getSupportTypeDetailsParamList();
            for (String paramName : paramNameList) {
                String paramValue = SyMUtil.getSyMParameter(paramName);
                if (paramValue != null) {
                    sysParams.put(paramName, paramValue);
                }
            }
        } catch (Exception e) {
            supportDetailsLogger.log(Level.SEVERE, "Exception in getSupportTypeParamsFromDB..:", e);
        }
        return sysParams;
    }

    /**
     * Wraps setReason so a failure is logged instead of thrown.
     */
    public static void updateReason(SupportType supportType, SupportTypeReason reason) {
        try {
            supportType.setReason(reason);
        } catch (Exception e) {
            supportDetailsLogger.log(Level.SEVERE, "Exception in updateReason..:", e);
        }
    }

    /**
     * Returns UNKNOWN's code when the parameter is absent or not an integer, since the parse
     * failure is caught and the initial value is kept.
     */
    public int getCurrentSupportTypeFromDB() {
        int supportTypeDB = SupportType.UNKNOWN.getCode();
        try {
            String paramValue = SyMUtil.getSyMParameter("st_supportType");
            if (paramValue != null) {
                supportTypeDB = Integer.parseInt(paramValue);
            }
        } catch (Exception e) {
            supportDetailsLogger.log(Level.SEVERE, "Exception while getCurrentSupportTypeFromDB..:", e);
        }
        supportDetailsLogger.log(Level.INFO, "support type from DB : {0}", supportTypeDB);
        return supportTypeDB;
    }

    /**
     * False when the parameter is absent, cannot be read, or is any text other than "true" in any
     * case.
     */
    public static boolean isForceUpdate() {
        boolean isForceUpdate = false;
        try {
            String paramValue = SyMUtil.getSyMParameter("st_forceUpdate");
            if (paramValue != null) {
                isForceUpdate = Boolean.parseBoolean(paramValue);
            }
        } catch (Exception e) {
            supportDetailsLogger.log(Level.SEVERE, "Exception while getting isForceUpdate from DB..:", e);
        }
        supportDetailsLogger.log(Level.INFO, "isForceUpdate from DB : {0}", isForceUpdate);
        return isForceUpdate;
    }

    /**
     * Writes "false" directly with no catch, so a failing write reaches the caller.
     */
    public void resetForceUpdate() {
        SyMUtil.updateSyMParameter("st_forceUpdate", "false");
    }

    public void updateSupportTypeInDB(SupportTypeDetails supportTypeDetails) {
        supportDetailsLogger.log(Level.INFO, "Inside updateSupportTypeInDB");
        try {
            // A support type of -1 is treated as not detected: nothing is written and the stored
            // values stay as they were.
            if ((supportTypeDetails == null) || (supportTypeDetails.getSupportType() == -1)) {
                supportDetailsLogger.log(Level.INFO, "Invalid supportTypeDetails data, hence exiting without update! : {0}", supportTypeDetails);
                return;
            }
            Map<String, String> paramsMap = supportTypeDetails.constructAsParamsMap();
            // Each parameter is written separately; if one write throws, earlier writes stay and
            // the remaining ones are skipped.
            for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                String paramName = entry.getKey();
                String paramValue = entry.getValue();
                SyMUtil.updateSyMParameter(paramName, paramValue);
            }
        } catch (Exception e) {
            supportDetailsLogger.log(Level.SEVERE, "Exception in updateSupportTypeInDB..:", e);
        }
    }

    public void deleteSupportTypeDetailsFromDB() {
        try {
            // Deletes the same parameter names that getSupportTypeParamsFromDB reads; the first
            // failing delete stops the rest.
            List<String> paramNameList = SupportTypeDetails.getSupportTypeDetailsParamList();
            for (String paramName : paramNameList) {
                SyMUtil.deleteSyMParameter(paramName);
            }
        } catch (Exception e) {
            supportDetailsLogger.log(Level.SEVERE, "Exception while deleteSupportTypeDetailsFromDB..:", e);
        }
    }

    /**
     * Changes the period of the scheduler named "SupportTypeDetectionScheduler" to
     * SupportTypeConstants.STD_BKP_UP_SCHEDULER_PERIOD hours through the scheduler API; failures
     * are only logged.
     */
    public void updateSchedulerAsBackup() {
        supportDetailsLogger.log(Level.INFO, "Inside updateSchedulerAsBackup");
        try {
            HashMap schedulerProps = new HashMap();
            schedulerProps.put("SCHEDULE_NAME", "SupportTypeDetectionScheduler");
            schedulerProps.put("TIME_PERIOD", SupportTypeConstants.STD_BKP_UP_SCHEDULER_PERIOD);
            schedulerProps.put("UNIT_OF_TIME", "hours");
            ApiFactoryProvider.getSchedulerAPI().updatePeriodicSchedule(schedulerProps);
            supportDetailsLogger.log(Level.INFO, "Updating scheduler to run every {0} hours : {1}", new Object[]{SupportTypeConstants.STD_BKP_UP_SCHEDULER_PERIOD, "SupportTypeDetectionScheduler"});
        } catch (Exception e) {
            supportDetailsLogger.log(Level.SEVERE, " Exception in updateSchedulerAsBackup...: ", e);
        }
    }

}
