/*
 * Serves the PostgreSQL memory-tuning screen: it reports the computed RAM figures and the page's
 * current state, saves a new memory percentage to both the Postgres extension file and the
 * database, and resets both to defaults. Every method starts from the same map returned by
 * DBPostgresOptimizationUtil.getComputedRAMDetails and treats a stored DB value of zero as absent,
 * falling back to the file value. The update and reset calls do not return their outcome to the
 * page directly; they leave flags in the static errorMsg store. The next details call turns those
 * flags into localized messages, returns them and clears most of them. Banner messages are shown
 * or hidden through MessageProvider as each call ends.
 */
package com.me.ems.onpremise.server.api.v1.service;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.onpremise.server.dbtuning.DBPostgresOptimizationConstants;
import com.me.devicemanagement.onpremise.server.dbtuning.DBPostgresOptimizationUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * Holds no instance state, so any instance behaves the same; everything carried between calls
 * lives in the static errorMsg store.
 */
public class PostgresOptimizationService {
    private static java.util.logging.Logger logger                       = java.util.logging.Logger.getLogger(PostgresOptimizationService.class.getName());
    /**
     * Key under which the single current warning text is stored; each warning branch overwrites
     * whatever was stored there before.
     */
    private static String                   warningMsg                   = "warningWithInfoMsg";
    /**
     * Shared by every instance and every request because it is static. Warnings and one-time save
     * results are removed once they have been returned by the details call; the restart flags stay
     * visible to all later calls.
     */
    private static Properties               errorMsg                     = null;
    
    /**
     * Builds the response from the computed RAM map, picks exactly one state (file missing, WMI
     * failure or unknown RAM, corrupted file, insufficient RAM, or healthy), then merges in the
     * stored messages and the numeric figures. Any failure, including a missing key in the map,
     * ends in APIException DBO001.
     */
    public Map getPostgresOptimizationDetails() throws APIException {
        Map optiDetails = new ConcurrentHashMap();
        String featureErrorMsg = "";
        Boolean disableFeature = false;
        Boolean disablePage = false;
        try {
            HashMap<String,String> postgresExtMap = new HashMap<>();
            postgresExtMap = DBPostgresOptimizationUtil.getInstance().getComputedRAMDetails();
            // Float.valueOf throws when a key is absent from the map, which lands in the catch
            // below as DBO001. Boolean.valueOf instead yields false for an absent key, so missing
            // flags read as "no problem".
            Float sysRAMMemInGB2DecimalPt = Float.valueOf(postgresExtMap.get("systemRamMemInGB"));
            Float memoryPercent2DecimalPt = Float.valueOf(postgresExtMap.get("memoryPercent2DcPt"));
            Float defaultMemoryPercent2DecimalPt = Float.valueOf(postgresExtMap.get("defaultMemPercent2DcPt"));
            Float maxMemoryPct0Dcpt = Float.valueOf(postgresExtMap.get("maxMemoryPct0Dcpt"));
            Float maxMemoryValue2DcPt = Float.valueOf(postgresExtMap.get("maxMemoryValue2DcPt"));
            Float currtMaxMemoryFile2DeciPt = Float.valueOf(postgresExtMap.get("currtMaxMemoryFile2DeciPt"));
            Float currtMemoryFilePct2DeciPt = Float.valueOf(postgresExtMap.get("currentMemFilePct2DcPt"));
            Float currentMemoryValueDB = Float.valueOf(postgresExtMap.get("currentMemoryValueDB"));
            Float currentMemoryPercent2DecimalPt = Float.valueOf(postgresExtMap.get("currentMemDBPct2DcPt"));
            Boolean ispgExtFileMissing = Boolean.valueOf(postgresExtMap.get("ispgExtFileMissing"));
            Boolean ispgExtFileCorrupted = Boolean.valueOf(postgresExtMap.get("ispgExtFileCorrupted"));
            Boolean isWmiFailure = Boolean.valueOf(postgresExtMap.get("isWmiFailure"));
            Boolean requiredRAMFailure = Boolean.valueOf(postgresExtMap.get("requiredRAMFailure"));
            Boolean appliedRAMExceedsSys = Boolean.valueOf(postgresExtMap.get("appliedRAMExceedsSys"));
            Boolean isDBFileMisMatch = Boolean.valueOf(postgresExtMap.get("isDBFileMisMatch"));
            Boolean resetOption = Boolean.valueOf(postgresExtMap.get("resetOption"));
            //Fall back to the file values when no value is stored in DB
            if(currentMemoryValueDB.equals(0.0f)) {
                // Float.equals compares bit patterns, so only an exact 0.0f triggers the fallback;
                // for example, a DB value of 0.0 with a file value of 6.4 reports 6.4 GB.
                currentMemoryValueDB = currtMaxMemoryFile2DeciPt;
            }
            if(currentMemoryPercent2DecimalPt.equals(0.0f)){
                currentMemoryPercent2DecimalPt = currtMemoryFilePct2DeciPt;
            }
            
            //Disable Page when the conf file is missing
            if(!ispgExtFileMissing) {
                //Disable Page on WMI Failure or unknown RAM
                //Disable Feature Corrupted File
                if(!isWmiFailure && sysRAMMemInGB2DecimalPt > 0.0f) {
                    // Reached only when the file exists, WMI succeeded and the system RAM is above
                    // zero; a NaN RAM value also fails the check above and disables the page.
                    if(!ispgExtFileCorrupted) {
                        //Disable Feature when RAM is insufficient
                        if(!requiredRAMFailure) {
                            //Override Default message for WARN of (RAM Exceeds SYSRAM)
                            if (appliedRAMExceedsSys) {
                                // Overwrites any warning left in the store, so a warning from an
                                // earlier state does not survive once the file and RAM checks
                                // pass.
                                featureErrorMsg = I18N.getMsg("dc.common.dboptimize.exceed_sys_memory", new Object[0]);
                                setErrorMsg(warningMsg,featureErrorMsg);
                            }
                            if (isDBFileMisMatch) {
                                if (!featureErrorMsg.isEmpty()) {
                                    // Joins the two warnings with a newline; when RAM exceeds
                                    // system memory and the file and DB differ, the stored text
                                    // becomes "exceed-message\nmismatch-message", replacing the
                                    // single message stored just above.
                                    featureErrorMsg = featureErrorMsg + "\n";
                                }
                                featureErrorMsg = featureErrorMsg + I18N.getMsg("dc.admin.dboptimize.file_db_mismatch", new Object[0]);
                                setErrorMsg(warningMsg,featureErrorMsg);
                            }
                            // These flags are written by updateDBPostgresOptimization and
                            // resetDBPostgresOptimization; null means the flag was never set or
                            // was already cleared.
                            String successRestartMessage = getErrorMsg("successRestartMsgContent");
                            String successMsgContent = getErrorMsg("successMsgContent");
                            String errorMsgContent = getErrorMsg("errorMsgContent");
                            String resetMsgContent = getErrorMsg("resetMsgContent");
                            //Show restart message after a save or reset, otherwise hide it
                            if (successRestartMessage != null) {
                                // A save flag takes precedence over a reset flag when both are
                                // present, since neither restart flag is removed by this class.
                                String successRestartMsg = I18N.getMsg("dc.admin.dboptimize.success", new Object[0]) + " " + I18N.getMsg("dc.common.msg.required_service_restart.dbPostgres.content", new Object[]{ProductUrlLoader.getInstance().getValue("displayname")});
                                setErrorMsg("successRestartMsg", successRestartMsg);
                                MessageProvider.getInstance().unhideMessage("REQUIRED_SERVICE_RESTART_POSTGRES");
                            } else if (resetMsgContent != null) {
                                String resetMessage = I18N.getMsg("dc.admin.dboptimize.reset_content", new Object[0]) + " " + I18N.getMsg("dc.common.msg.required_service_restart.dbPostgres.content", new Object[]{ProductUrlLoader.getInstance().getValue("displayname")});
                                setErrorMsg("successRestartMsg", resetMessage);
                                MessageProvider.getInstance().unhideMessage("REQUIRED_SERVICE_RESTART_POSTGRES");
                            } else {
                                // With no save or reset recorded, the restart banner is hidden
                                // even if it was unhidden elsewhere.
                                MessageProvider.getInstance().hideMessage("REQUIRED_SERVICE_RESTART_POSTGRES");
                            }
                            // At most one of the success or error texts is produced; success wins
                            // if both flags are present.
                            if (successMsgContent != null) {
                                String successMessage = I18N.getMsg("dc.admin.dboptimize.success", new Object[0]);
                                setErrorMsg("successMsg", successMessage);
                            } else if (errorMsgContent != null) {
                                String errorMessage = I18N.getMsg("dc.admin.dboptimize.error", new Object[0]);
                                setErrorMsg("errorMsg", errorMessage);
                            }
                        }
                        else {
                            // Only the feature flag is set here; disableDBOptimizationPage stays
                            // false, unlike the WMI and missing-file states.
                            disableFeature = true;
                            featureErrorMsg = I18N.getMsg("dc.admin.dboptimize.RAM_insufficient", new Object[0]);
                            setErrorMsg(warningMsg,featureErrorMsg);
                        }
                    } else {
                        disableFeature = true;
                        featureErrorMsg = I18N.getMsg("dc.admin.dboptimize.file_corrupted", new Object[0]);
                        setErrorMsg(warningMsg,featureErrorMsg);
                    }
                } else {
                    // Covers both a WMI failure and a system RAM of zero or less, since neither
                    // allows a percentage to be turned into a memory value.
                    disablePage = true;
                    featureErrorMsg = I18N.getMsg("dc.admin.dboptimize.WMI_failure", new Object[0]);
                    setErrorMsg(warningMsg,featureErrorMsg);
                }
                //Hide File Missing Warning Message
                MessageProvider.getInstance().hideMessage("PGCONF_FILE_MISSING");
            } else {
                // The missing-file state skips every other check, so no restart, success or error
                // messages are generated in this branch.
                disablePage = true;
                //UnHide File Missing Warning Message
                MessageProvider.getInstance().unhideMessage("PGCONF_FILE_MISSING");
                featureErrorMsg = I18N.getMsg("dc.common.dboptimize.file_missing", new Object[0]);
                setErrorMsg(warningMsg,featureErrorMsg);
            }
            
            // Copies every stored entry into the response. Warnings and one-time save results are
            // then cleared, while restart flags such as "successRestartMsgContent" = "true" stay.
            if (errorMsg != null) {
                // Copy first, then remove, so each warning and one-time result reaches exactly one
                // response. In the non-healthy branches the raw flags such as "successMsgContent"
                // = "true" are copied as stored, because no text was built for them.
                optiDetails.putAll(errorMsg);
                errorMsg.remove(warningMsg);
                errorMsg.remove("successMsgContent");
                errorMsg.remove("errorMsgContent");
                errorMsg.remove("successMsg");
                errorMsg.remove("errorMsg");
            }
            String profileMinMemory = SyMUtil.getServerParameter("postgresMinValue");
            // A null or "0" server parameter falls back to "4"; the value is returned as a String,
            // while the other figures below are Floats.
            if (profileMinMemory == null || profileMinMemory.equals("0")) {
                optiDetails.put("MinRequirement", "4");
            } else {
                optiDetails.put("MinRequirement", profileMinMemory);
            }
             // The current values reported here are the fallback-adjusted ones, so a zero in the
             // DB shows the file's values.
             optiDetails.put("sysRAMMemInGB", sysRAMMemInGB2DecimalPt);
             optiDetails.put("memoryPercent", memoryPercent2DecimalPt);
             optiDetails.put("defaultMemoryPercent", defaultMemoryPercent2DecimalPt);
             optiDetails.put("maxMemoryPercent", maxMemoryPct0Dcpt);
             optiDetails.put("currentMemoryPercent", currentMemoryPercent2DecimalPt);
             optiDetails.put("currentMemoryValueDB", currentMemoryValueDB);
             optiDetails.put("showReset", resetOption);
             optiDetails.put("disableDBOptimizationPage", disablePage);
             optiDetails.put("disableDBOptimization", disableFeature);
            return optiDetails;
        } catch (Exception e) {
            // Every failure, whether a bad map value, an I18N lookup or a message call, is
            // reported to the caller as DBO001.
            logger.log(Level.WARNING, "Problem while getting DBPostgresOptimization details.", e);
            throw new APIException("DBO001");
        }
    }

    /**
     * Validates the requested percentage against the computed limits, writes the file and then the
     * DB row, and leaves a flag for the next details call. Returns 204 when nothing would change,
     * 201 after a save, and throws DBO003 for an out-of-range value or DBO002 for any other
     * failure.
     */
    public Response updateDBPostgresOptimization(Long userID, String memoryPercent)
            throws APIException {
        Map optimization = new ConcurrentHashMap();
        Properties dbPostgresProps = new Properties();
        // Checked before the try block, so a missing value neither sets the error flag nor is
        // logged.
        if (memoryPercent == null || memoryPercent.isEmpty()) {
            throw new APIException(Response.Status.PRECONDITION_FAILED, "GENERIC0003",
                    "ems.rest.api.param.missing",
                    "memory percent");
        }
        try {
            HashMap<String,String> postgresExtMap = new HashMap<>();
            postgresExtMap = DBPostgresOptimizationUtil.getInstance().getComputedRAMDetails();
            Float defaultMemPercent2DeciPt = Float.valueOf(postgresExtMap.get("defaultMemPercent2DcPt"));
            Float maxMemoryPct0Dcpt = Float.valueOf(postgresExtMap.get("maxMemoryPct0Dcpt"));
            Float currtMaxMemoryFile2DeciPt = Float.valueOf(postgresExtMap.get("currtMaxMemoryFile2DeciPt"));
            Float currtMemoryFilePct2DeciPt = Float.valueOf(postgresExtMap.get("currentMemFilePct2DcPt"));
            Float systemRamMemInGB = Float.valueOf(postgresExtMap.get("systemRamMemInGB"));
            Float currentMemoryValueDB = Float.valueOf(postgresExtMap.get("currentMemoryValueDB"));
            Float currentMemoryDBPercent = Float.valueOf(postgresExtMap.get("currentMemDBPct2DcPt"));
            Boolean ispgExtFileCorrupted = Boolean.valueOf(postgresExtMap.get("ispgExtFileCorrupted"));
            Boolean isDBFileMisMatch = Boolean.valueOf(postgresExtMap.get("isDBFileMisMatch"));
            //Fall back to the file values when no value is stored in DB
            if(currentMemoryValueDB.equals(0.0f)) {
                currentMemoryValueDB = currtMaxMemoryFile2DeciPt;
            }
            if(currentMemoryDBPercent.equals(0.0f)){
                currentMemoryDBPercent = currtMemoryFilePct2DeciPt;
            }
            Long sysUpdateTime = Long.valueOf(System.currentTimeMillis());
            Float sysMemoryValue = systemRamMemInGB;
            // A non-numeric string throws NumberFormatException, which the generic handler turns
            // into DBO002 with the error flag set, not DBO003.
            Float newMemoryPercent = Float.valueOf(memoryPercent);
            // Converts the percentage to GB of system RAM; for example, "25" on a 16 GB system
            // gives 0.25 × 16 = 4.0.
            Float newMemoryValue = newMemoryPercent/100 * sysMemoryValue;
            // Each bound is negated rather than inverted, so a NaN percentage fails every
            // comparison and is rejected as DBO003. The accepted range runs from the default
            // percentage up to the maximum percentage inclusive, and the resulting value must also
            // reach DEFAULT_MEMORY_VALUE.
            if (!(newMemoryPercent >= defaultMemPercent2DeciPt) || !(newMemoryPercent <= maxMemoryPct0Dcpt) || !(newMemoryValue >= DBPostgresOptimizationConstants.DEFAULT_MEMORY_VALUE)) {
                logger.log(java.util.logging.Level.INFO,"updateDBPostgresOptimization: Maximum/Minumum Percentange Allowed is Violated while Updating the DbOptimization Table with the given Props:  " + dbPostgresProps);
                throw new APIException("DBO003"); 
            }
            // Exact float equality with the stored value (or its file fallback); a file-DB
            // mismatch or a corrupted file forces a rewrite even when the values match.
            if (newMemoryValue.equals(currentMemoryValueDB) && sysMemoryValue.equals(systemRamMemInGB) && !isDBFileMisMatch && !ispgExtFileCorrupted) {
            logger.log(java.util.logging.Level.INFO,"updateDBPostgresOptimization: no Change in values for Updating the DbOptimization Table for the given Props:  " + dbPostgresProps);
            String message = I18N.getMsg("dc.admin.dboptimize.success", new Object[0]);
            // Sets only the one-time success flag, not the restart flag, since nothing was
            // written.
            setErrorMsg("successMsgContent", "true");
            optimization.put("message", message);
            return Response.status(Response.Status.NO_CONTENT).entity(optimization).build();
            }
            // The file is written before the DB row; if it reports failure, the DB is not touched
            // and the call ends as DBO002.
            Boolean fileUpdatedStatus = DBPostgresOptimizationUtil.getInstance().updatedbPostgresServerProps(newMemoryValue);
            if (!fileUpdatedStatus) {
                logger.log(java.util.logging.Level.INFO,"updateDBPostgresOptimization: Error while Updating the Postgres_ext.conf File with the given Props:  " + dbPostgresProps);
                throw new Exception();
            }
            logger.log(java.util.logging.Level.INFO,"updateDBPostgresOptimization: Old Values in DB before Updating: "+ "(old) System RAM In DB:  " + systemRamMemInGB + " (old) Max Allocated RAM In DB:  " + currentMemoryValueDB );
            // All values are stored as strings, and the user ID becomes "null" if no user was
            // passed.
            dbPostgresProps.put("SYSTEM_TOTAL_MEMORY", String.valueOf(sysMemoryValue));
            dbPostgresProps.put("MEMORY_ALLOCATED", String.valueOf(newMemoryValue));
            dbPostgresProps.put("MEMORY_ALLOCATED_TIME", String.valueOf(sysUpdateTime));
            dbPostgresProps.put("DC_USER_ID", String.valueOf(userID));
            // Receives both the old values (with file fallback applied) and the new ones. If this
            // throws, the file written above has already changed.
            DBPostgresOptimizationUtil.getInstance().addOrUpdateDbPostgresOptmize("postgres", dbPostgresProps, currentMemoryValueDB, currentMemoryDBPercent ,newMemoryValue, newMemoryPercent, defaultMemPercent2DeciPt);
            logger.log(java.util.logging.Level.INFO,"updateDBPostgresOptimization: Updating the DbOptimization Table  with Props:  " + dbPostgresProps);
            String message = I18N.getMsg("dc.admin.dboptimize.success", new Object[0]) + " " + I18N.getMsg("dc.common.msg.required_service_restart.dbPostgres.content", new Object[]{ProductUrlLoader.getInstance().getValue("displayname")});
            //Remove PGCONF_RAM_EXCEEDS_SYSRAM Warning Message on successfull Save
            setErrorMsg("successRestartMsgContent", "true");
            optimization.put("message", message);
            MessageProvider.getInstance().hideMessage("PGCONF_RAM_EXCEEDS_SYSRAM");
            // The restart banner is unhidden right away; the flag set above keeps it unhidden on
            // later details calls.
            MessageProvider.getInstance().unhideMessage("REQUIRED_SERVICE_RESTART_POSTGRES");
        } catch (APIException e) {
            // Rethrown unchanged so that a DBO003 validation failure is not turned into DBO002 by
            // the handler below.
            throw e;
        } catch (Exception e) {
            logger.log(java.util.logging.Level.WARNING,"Exception while Updating the DbOptimization Table ",e);
            // The next details call turns this flag into the localized error message.
            setErrorMsg("errorMsgContent", "true");
            throw new APIException("DBO002"); 
        }
        return Response.status(201).entity(optimization).build();
    }

    /**
     * Deletes the stored DB row and resets the file to defaults, then reapplies the profile
     * minimum if one is configured. Returns 202 on success and throws DBO002 on any failure after
     * setting the error flag.
     */
    public Response resetDBPostgresOptimization()
            throws APIException {
        Map resetOpti = new ConcurrentHashMap();
        try {
            HashMap<String,String> postgresExtMap = new HashMap<>();
            postgresExtMap = DBPostgresOptimizationUtil.getInstance().getComputedRAMDetails();
            Float defaultMemPercent2DeciPt = Float.valueOf(postgresExtMap.get("defaultMemPercent2DcPt"));
            Float currtMaxMemoryFile2DeciPt = Float.valueOf(postgresExtMap.get("currtMaxMemoryFile2DeciPt"));
            Float currtMemoryFilePct2DeciPt = Float.valueOf(postgresExtMap.get("currentMemFilePct2DcPt"));
            Float currentMemoryValueDB = Float.valueOf(postgresExtMap.get("currentMemoryValueDB"));
            Float currentMemoryDBPercent = Float.valueOf(postgresExtMap.get("currentMemDBPct2DcPt"));
            //Fall back to the file values when no value is stored in DB
            if(currentMemoryValueDB.equals(0.0f)) {
                currentMemoryValueDB = currtMaxMemoryFile2DeciPt;
            }
            if(currentMemoryDBPercent.equals(0.0f)){
                currentMemoryDBPercent = currtMemoryFilePct2DeciPt;
            }
            // Passes the current values (with file fallback) and the defaults. A false result is
            // turned into an exception so that it takes the same error path as a thrown one.
            Boolean resetDBSuccess = DBPostgresOptimizationUtil.getInstance().deletePostgresServer("postgres", currentMemoryValueDB, currentMemoryDBPercent ,DBPostgresOptimizationConstants.DEFAULT_MEMORY_VALUE, defaultMemPercent2DeciPt);
            if(!resetDBSuccess) {
                throw new Exception();
            }
            // Runs only after the DB delete has succeeded; if the file reset fails, the DB change
            // has already been made.
            Boolean resetFileSuccess = DBPostgresOptimizationUtil.getInstance().resetdbPostgresServerProps();
            if (!resetFileSuccess) {
                throw new Exception();
            }
            //Remove PGCONF_RAM_EXCEEDS_SYSRAM Warning Message
            MessageProvider.getInstance().hideMessage("PGCONF_RAM_EXCEEDS_SYSRAM");
            // Unhidden as soon as the reset is applied, ahead of the details call that builds the
            // reset text.
            MessageProvider.getInstance().unhideMessage("REQUIRED_SERVICE_RESTART_POSTGRES");
            String profileMinMemory = SyMUtil.getServerParameter("postgresMinValue");
            // A non-zero profile minimum overrides the default written by the reset above. A
            // non-numeric parameter throws from parseFloat after the reset is already applied, and
            // the call still ends as DBO002.
            if (profileMinMemory != null && !profileMinMemory.equals("0")) {
                DBPostgresOptimizationUtil.getInstance().updatedbPostgresServerProps(Float.parseFloat(profileMinMemory));
            }
            String message = I18N.getMsg("dc.admin.dboptimize.reset_content", new Object[0]) + " " + I18N.getMsg("dc.common.msg.required_service_restart.dbPostgres.content", new Object[]{ProductUrlLoader.getInstance().getValue("displayname")});
            resetOpti.put("message", message);
            // Read by the details call as the reset case of the restart message when no save flag
            // is present.
            setErrorMsg("resetMsgContent", "true");
        } catch (Exception e) {
            // The exception itself is not logged here; only the flag and the DBO002 code reach the
            // caller.
            setErrorMsg("errorMsgContent", "true");
            throw new APIException("DBO002");
        }
        return Response.status(202).entity(resetOpti).build();
    }
    
    /**
     * Creates the shared store on first use; Properties rejects null values, so a null value would
     * throw here.
     */
    private void setErrorMsg(String key, String value) {
        if (errorMsg == null) {
            errorMsg = new Properties();
        }
        errorMsg.setProperty(key, value);
    }
    
    /**
     * Returns null both before anything has been stored and for an absent key, so callers cannot
     * tell the two apart.
     */
    private String getErrorMsg(String key) {
        return (errorMsg == null) ? null : errorMsg.getProperty(key);
    }

}
