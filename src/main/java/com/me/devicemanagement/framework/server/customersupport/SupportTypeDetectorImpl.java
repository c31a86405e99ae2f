/*
 * Works out which support type applies to this installation and keeps the stored record, the log
 * file, the scheduler and registered listeners in step with it. A pending force update is handled
 * first: the record already in the DB is restamped as MANUAL and rewritten without any comparison.
 * Otherwise autoDetectAndUpdateSupportType asks each SupportType in declaration order whether it
 * applies and passes the first hit, marked AUTO, to updateSupportType. That method skips unchanged
 * values and refuses an automatic downgrade over a manual record. Read methods also process a
 * pending force update before reading the stored code.
 */
package com.me.devicemanagement.framework.server.customersupport;

import com.me.devicemanagement.framework.server.customersupport.bean.SupportType;
import com.me.devicemanagement.framework.server.customersupport.bean.SupportTypeDetails;
import com.me.devicemanagement.framework.server.customersupport.bean.SupportTypeReason;
import com.me.devicemanagement.framework.server.customersupport.listener.SupportTypeListenerHandler;
import com.me.devicemanagement.framework.server.customersupport.util.SupportTypeDetectionHelper;
import com.me.devicemanagement.framework.server.scalability.ScalabilityUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SupportTypeDetectorImpl implements SupportTypeDetectorAPI {
    private static final SupportTypeDetectionHelper helper = SupportTypeDetectionHelper.getInstance();
    /**
     * Static final, so the setting is read once when the class is initialized; later changes are
     * not seen by getCurrentSupportType until the class is loaded again.
     */
    private static final boolean IS_FEATURE_ENABLED = SupportTypeDetectionHelper.isSupportTypeDetectionEnabled();
    protected final Logger supportDetailsLogger = SupportTypeDetectionHelper.getSupportDetailsLogger();

    /**
     * Returns true as soon as the flag is seen, even if a later step throws, so callers skip auto
     * detection in that case too.
     */
    protected boolean checkForForceUpdate() {
        supportDetailsLogger.log(Level.INFO, "Inside checkForForceUpdate method");
        boolean isForceUpdate = false;
        try {
            isForceUpdate = SupportTypeDetectionHelper.isForceUpdate();
            if (isForceUpdate) {
                supportDetailsLogger.log(Level.INFO, "Force update enabled, going to update support type details from DB");
                // The forced record is whatever the DB already holds; only mode, time and reason
                // are touched, and updateSupportType's change and downgrade checks are bypassed.
                SupportTypeDetails supportTypeDetails = SupportTypeDetectionHelper.getSupportTypeDetailsFromDB();
                // MANUAL keeps auto detection from downgrading the forced record and moves the
                // scheduler to backup.
                supportTypeDetails.setUpdateMode(SupportTypeConstants.UpdateMode.MANUAL);
                long currentTime = System.currentTimeMillis();
                supportTypeDetails.setUpdatedTime(String.valueOf(currentTime));
                // A reason code of -1 means none was set; it is replaced by OTHERS so the stored
                // record always carries a reason.
                if (supportTypeDetails.getReasonCode() == -1) {
                    supportTypeDetails.setReasonCode(SupportTypeReason.OTHERS.getCode());
                }
                helper.updateSupportTypeInDB(supportTypeDetails);
                updateSupportTypeInLogFile(supportTypeDetails);
                updateSchedulerBasedOnCurrentSupportTypeDetails(supportTypeDetails);
                SupportTypeListenerHandler.getInstance().invokeListeners();
                // Reset comes last, so if any earlier step throws the flag stays set and the force
                // update is retried on the next call.
                helper.resetForceUpdate();
            }
        } catch (Exception e) {
            supportDetailsLogger.log(Level.SEVERE, " Exception in creating checkForForceUpdate...: ", e);
        }
        return isForceUpdate;
    }

    @Override
    public void autoDetectAndUpdateSupportType() {
        //Checking For Force Update
        //If Force update enabled, it directly updates support type from DB with updateMode as manual
        //There is no time condition for force update(Can set anytime)
        boolean isForceUpdate = checkForForceUpdate();
        // A force update replaces detection for this run; detection resumes on the next run once
        // the flag is cleared.
        if (!isForceUpdate) {
            SupportType supportType = detectSupportType();
            // Null comes from detectSupportType when no type applies or an isApplicable check
            // throws; nothing is written then.
            if (supportType == null) {
                supportDetailsLogger.log(Level.INFO, "Invalid support type (null) detected, " +
                        "Hence exiting without update!");
                return;
            }
            supportDetailsLogger.log(Level.INFO, "Detected SupportType : {0}", supportType.getCode());
            SupportTypeDetails supportTypeDetails = new SupportTypeDetails();
            supportTypeDetails.setSupportType(supportType.getCode());
            // AUTO matters in updateSupportType: an AUTO record cannot downgrade a stored MANUAL
            // one.
            supportTypeDetails.setUpdateMode(SupportTypeConstants.UpdateMode.AUTO);
            supportTypeDetails.setUpdatedTime(String.valueOf(System.currentTimeMillis()));
            supportTypeDetails.setReasonCode(supportType.getReason().getCode());
            updateSupportType(supportTypeDetails);
        }
    }

    @Override
    public SupportType detectSupportType() {
        supportDetailsLogger.log(Level.INFO, "Inside detectSupportType method");
        try {
            // Declaration order of the enum is the priority order, because the loop returns the
            // first applicable type.
            SupportType[] supportTypes = SupportType.values();
            for (SupportType supportType : supportTypes) {
                SupportTypeAPI supportTypeAPI = supportType.getSupportTypeAPI();
                boolean isApplicable = supportTypeAPI.isApplicable();
                if (isApplicable) {
                    return supportType;
                }
            }
        } catch (Exception e) {
            // An exception from any isApplicable ends the whole scan, so later types are not tried
            // and null is returned.
            supportDetailsLogger.log(Level.SEVERE, " Exception in detectSupportType...: ", e);
        }
        return null;
    }

    @Override
    public void updateSupportType(SupportTypeDetails supportTypeDetails) {
        supportDetailsLogger.log(Level.INFO, "Inside updateSupportType method");
        try {
            // A support type of -1 marks unset data and is rejected before the DB is read.
            if (supportTypeDetails == null || supportTypeDetails.getSupportType() == -1) {
                supportDetailsLogger.log(Level.INFO, "Invalid supportTypeDetails data, hence exiting without update! : {0}",
                        supportTypeDetails);
                return;
            }
            int supportType = supportTypeDetails.getSupportType();
            supportDetailsLogger.log(Level.INFO, "supportType to update : {0}", supportType);
            SupportTypeDetails supportTypeDetailsDB = SupportTypeDetectionHelper.getSupportTypeDetailsFromDB();
            // With no stored record the old value stays UNKNOWN, which isSupportTypeDowngraded
            // never treats as a downgrade, so the first record is always written.
            int supportTypeDB = SupportType.UNKNOWN.getCode();
            if (supportTypeDetailsDB != null) {
                supportTypeDB = supportTypeDetailsDB.getSupportType();
                // An equal value returns early, so the stored mode and time are not refreshed and
                // neither the scheduler nor the listeners are touched.
                if (supportType == supportTypeDB) {
                    supportDetailsLogger.log(Level.INFO, "No change in supportType, hence exiting without update!");
                    return;
                }
                supportDetailsLogger.log(Level.INFO, "Change in supportType, going to update");
                boolean isDowngrade = isSupportTypeDowngraded(supportTypeDB, supportType);
                supportDetailsLogger.log(Level.INFO, "is Downgrade : {0} ", isDowngrade);
                //If the supportType is not downgraded, we can directly update the SupportType with the given SupportType
                if (isDowngrade) {
                    //If support type is manually updated, Downgrade won't be performed except for manual update scenario.
                    int updateModeDB = supportTypeDetailsDB.getUpdateMode();
                    int updateMode = supportTypeDetails.getUpdateMode();
                    // For example, DB holds 1 as MANUAL and the new value is 3 as AUTO: rejected.
                    // The same 3 sent as MANUAL is written, and 3 over a DB value of 1 stored as
                    // AUTO is written too.
                    if (updateMode != SupportTypeConstants.UpdateMode.MANUAL
                            && updateModeDB == SupportTypeConstants.UpdateMode.MANUAL) {
                        supportDetailsLogger.log(Level.INFO, "Support Type manually updated, Downgrade not performed, {0} -> {1}",
                                new Object[]{supportTypeDB, supportType});
                        return;
                    }
                }
            }
            //Updating to DB
            helper.updateSupportTypeInDB(supportTypeDetails);
            //Updating to LogFile
            updateSupportTypeInLogFile(supportTypeDetails);
            supportDetailsLogger.log(Level.INFO, "Support Type updated as {0} -> {1} :", new Object[]{supportTypeDB, supportType});
            ScalabilityUtil.getScalabilityAuditLogger().log(Level.INFO, "Support Type updated as {0} -> {1}", new Object[]{supportTypeDB, supportType});
            updateSchedulerBasedOnCurrentSupportTypeDetails(supportTypeDetails);
            SupportTypeListenerHandler.getInstance().invokeListeners();
        } catch (Exception e) {
            supportDetailsLogger.log(Level.SEVERE, " Exception in updateSupportType...: ", e);
        }
    }

    /**
     * A larger code counts as a lower tier: DB 2 with new 3 gives true, DB 3 with new 2 gives
     * false, and DB UNKNOWN always gives false.
     */
    private boolean isSupportTypeDowngraded(int supportTypeDB, int supportType) {
        //When we get a support type which is greater than the one from DB we treat it as downgrade
        return supportTypeDB != SupportType.UNKNOWN.getCode() && supportTypeDB < supportType;
    }

    /**
     * The scheduler is only ever switched to backup here, for a MANUAL record or an EBS type; any
     * other AUTO type leaves the scheduler as it is.
     */
    private void updateSchedulerBasedOnCurrentSupportTypeDetails(SupportTypeDetails supportTypeDetails) {
        supportDetailsLogger.log(Level.INFO, "Inside updateSchedulerBasedOnCurrentSupportTypeDetails");
        try {
            int supportType = supportTypeDetails.getSupportType();
            int updateMode = supportTypeDetails.getUpdateMode();
            if (updateMode == SupportTypeConstants.UpdateMode.MANUAL) {
                supportDetailsLogger.log(Level.INFO, "Update mode detected as manual, Going to update scheduler as backup scheduler!");
                helper.updateSchedulerAsBackup();
                return;
            }
            if (supportType == SupportType.EBS.getCode()) {
                supportDetailsLogger.log(Level.INFO, "Support type detected as 1, Going to update scheduler as backup scheduler!");
                helper.updateSchedulerAsBackup();
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so callers still go on to invoke the listeners.
            supportDetailsLogger.log(Level.SEVERE, "Exception in updateScheduler..:", e);
        }
    }

    @Override
    public void updateSupportTypeDetectionTime(Long detectionTime) {
        // The time is stored as the decimal string of the given value; a null Long is stored as
        // the text "null" through String.valueOf(Object).
        SyMUtil.updateSyMParameter(SupportTypeConstants.Params.LAST_RUN_TIME, String.valueOf(detectionTime));
        supportDetailsLogger.log(Level.INFO, "Last Run time updated in DB : {0}", detectionTime);
        updateSupportTypeDetectionTimeInLogFile(detectionTime);
    }

    @Override
    public int getCurrentSupportTypeCode() {
        // UNKNOWN is returned when the feature is disabled, no current type resolves, or the
        // lookup throws.
        int supportTypeCode = SupportType.UNKNOWN.getCode();
        try{
            SupportType supportType = getCurrentSupportType();
            if(supportType!=null){
                supportTypeCode = supportType.getCode();
            }
        }catch(Exception e){
            supportDetailsLogger.log(Level.SEVERE, " Exception in getCurrentSupportTypeCode...: ", e);
        }
        return supportTypeCode;
    }

    @Override
    public SupportType getCurrentSupportType() {
        supportDetailsLogger.log(Level.INFO, "Inside getCurrentSupportType method");
        SupportType currentSupportType = null;
        try {
            // When the feature is disabled no DB access happens and null is returned.
            if (IS_FEATURE_ENABLED) {
                // A read can therefore trigger a forced write, listener calls and a scheduler
                // change before the stored code is read.
                checkForForceUpdate();
                int supportTypeDB = helper.getCurrentSupportTypeFromDB();
                // The stored code is read after the force update, so a just-forced record is what
                // the caller sees.
                currentSupportType = SupportType.getSupportTypeByCode(supportTypeDB);
            }
        } catch (Exception e) {
            supportDetailsLogger.log(Level.SEVERE, " Exception in getCurrentSupportType...: ", e);
        }
        supportDetailsLogger.log(Level.INFO, "current SupportType : {0}",
                currentSupportType == null ? "null" : currentSupportType.getCode());
        return currentSupportType;
    }

    @Override
    public boolean isEBS() {
        // Each of these checks runs a full getCurrentSupportType, including the force update check
        // and a DB read, and returns false when the result is null.
        SupportType supportType = getCurrentSupportType();
        // Codes are compared rather than enum constants, so the result depends only on the code
        // stored in the DB.
        boolean isEBS = supportType != null && supportType.getCode() == SupportType.EBS.getCode();
        supportDetailsLogger.log(Level.INFO, "isEBS : {0}", isEBS);
        return isEBS;
    }

    @Override
    public boolean isPotentialEBS() {
        SupportType supportType = getCurrentSupportType();
        // Same pattern as isEBS, matching only the POTENTIAL_EBS code.
        boolean isPotentialEBS = supportType != null && supportType.getCode() == SupportType.POTENTIAL_EBS.getCode();
        supportDetailsLogger.log(Level.INFO, "isPotentialEBS : {0}", isPotentialEBS);
        return isPotentialEBS;
    }

    @Override
    public boolean isPlausibleEBS() {
        SupportType supportType = getCurrentSupportType();
        // Same pattern as isEBS, matching only the PLAUSIBLE_EBS code.
        boolean isPlausibleEBS = supportType != null && supportType.getCode() == SupportType.PLAUSIBLE_EBS.getCode();
        supportDetailsLogger.log(Level.INFO, "isPlausibleEBS : {0}", isPlausibleEBS);
        return isPlausibleEBS;
    }

    @Override
    public boolean isSMB() {
        SupportType supportType = getCurrentSupportType();
        // Same pattern as isEBS, matching only the SMB code; a disabled feature or missing record
        // gives false.
        boolean isSMB = supportType != null && supportType.getCode() == SupportType.SMB.getCode();
        supportDetailsLogger.log(Level.INFO, "isSMB : {0}", isSMB);
        return isSMB;
    }
}
