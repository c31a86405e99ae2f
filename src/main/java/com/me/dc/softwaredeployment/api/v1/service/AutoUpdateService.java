/*
 * Backs the software auto-update API: it enables and disables auto update for template software,
 * lists the software that can be enrolled and the software already enrolled, reports whether a
 * patch's software is enabled, and returns the default policy ID. The enable and disable paths
 * work through the IDs one at a time. For each one they look up its name and platform through
 * SWPackageUtil, change its enrollment through SWPkgAutoUpdateHandler and record an event with
 * DCEventLogUtil. They then write one security log line in a finally block. The public methods log
 * the failures from their main work and report them through the returned map as status -1, missing
 * keys or default values.
 */
package com.me.dc.softwaredeployment.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.swpackage.AutoUpdatePolicyHandler;
import com.adventnet.sym.server.swpackage.SWPkgAutoUpdateHandler;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.softwaredeployment.api.v1.util.AutoUpdateUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AutoUpdateService
{
    private static Logger logger = Logger.getLogger("SWAutoUpdateLogger");
    /**
     * Platform codes compared with values from SWPackageUtil; checkAutoUpdateEnabled tests for
     * LINUX, while autoUpdateListNames compares against the literal 1.
     */
    public static final int WINDOWS = 1;
    public static final int MAC = 2;
    public static final int LINUX = 3;

    /**
     * Removes each ID listed under softwareIds in orgData from auto update and logs a 606 event
     * per success. Returns status 0 also when the list is null or empty. Returns status -1 at the
     * first failure, with earlier IDs already removed and later ones untouched. domain is not
     * read.
     */
    public HashMap disableAutoUpdate(final Map orgData, final String userName, final String domain) throws DCAPIException
    {

        final JSONObject oneLineLogData = new JSONObject();
        final String loggerAction = "Disable_AutoUpdate";

        // Fills oneLineLogData before any work, so the finally block has an action to log even
        // when processing fails.
        SWPackageUtil.getInstance().setSDOneLineLoggerProps(loggerAction, oneLineLogData, orgData);

        final HashMap returnMap = new HashMap();
        final SWPackageUtil util = SWPackageUtil.getInstance();
        final SWPkgAutoUpdateHandler handler = SWPkgAutoUpdateHandler.getInstance();
        // swName and platform live outside the loop so the catch block can report the last
        // software resolved; a failure before the first lookup reports the empty name and platform
        // 1.
        String swName = "";
        int platform = 1;


        String remarksArgs = "";
        final DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
        try
        {
            final String[] swIdArray = AutoUpdateUtil.getSoftwareIdsFromRequest(orgData, "softwareIds");
            if (swIdArray != null && swIdArray.length != 0)
            {
                logger.log(Level.INFO, "Disabling Multiple Software from Auto Update with SWIDs (" + Arrays.toString(swIdArray) + ")");
                

                for (int id = 0; id < swIdArray.length; id++)
                {
                    // A non-numeric ID throws NumberFormatException here, which lands in the catch
                    // and stops the loop.
                    final Long softwareID = Long.parseLong(swIdArray[id]);
                    swName = util.getTemplateSWName(softwareID);
                    platform = util.getPlatformUsingSoftwareId(softwareID);

                    handler.deleteAutoEnablingSW(softwareID);

                    logger.log(Level.INFO, "Disabled successfully for the swid : " + softwareID + " and swName :" + swName);

                    // Event remarks join the platform text and the software name with the @@@
                    // separator, e.g. name Foo gives the platform text followed by @@@Foo.
                    remarksArgs = util.getPlatformInStr(platform) + "@@@" + swName;
                    dcEventLogUtil.addEvent(606, userName, null, "dc.sd.swpackage.autoupdate_disabling_sw", remarksArgs, true);
                }

            } else
            {
                logger.log(Level.INFO, "SoftwareIds are empty or null");
            }
            logger.log(Level.INFO, "Multiple Softwares Deleted from AutoUpdate");
            returnMap.put("status", 0);
            oneLineLogData.put("REMARKS", "SUCCESS");

        } catch (final Exception ex)
        {
            logger.log(Level.WARNING, "Caught Exception while checking whether the Multiple Pack is EnabledForAutoUpdate ", ex);
            oneLineLogData.put("REMARKS", "Failed due to : " + ex.getMessage());
            remarksArgs = util.getPlatformInStr(platform) + "@@@" + swName;
            dcEventLogUtil.addEvent(607, userName, null, "dc.sd.swpackage.autoupdate_disabling_swfailed", remarksArgs, true);
            returnMap.put("status", -1);
            // Returning from the catch still runs the finally block, so the failure remark is
            // logged before the caller sees status -1.
            return returnMap;

        }finally{
            SecurityOneLineLogger.log("Software_Deploy",loggerAction, oneLineLogData, Level.INFO );
        }

        return returnMap;
    }
    
    /**
     * Each distinct SOFTWARE_ID becomes one entry with name, ID, vendor name and platform.
     * Platform 1 counts toward WindowsSWCount and any other value counts toward MacSWCount. The
     * keys are put only after the loop finishes, so any exception yields an empty map.
     */
    public Map autoUpdateListNames() throws DCAPIException
    {
        Connection connection = null;
        DataSet dataSet = null;
        final HashMap returnMap = new HashMap();
        final JSONArray swListArr = new JSONArray();
        int winSWCount = 0;
        int macSWCount = 0;
        try
        {
            logger.log(Level.INFO, "Getting Created Templates Software Name List");
            connection = RelationalAPI.getInstance().getConnection();
            // The helper is handed the still-null dataSet; its return value is what the loop reads
            // and the finally block closes.
            dataSet = AutoUpdateUtil.getCreatedSWListForAutoUpdate(connection,dataSet);
            
            List<Long> softwareIDs = new ArrayList<Long>();
            
            while (dataSet.next())
            {
                final HashMap innerMap = new HashMap();
                Long swID = (Long) dataSet.getValue("SOFTWARE_ID");
                // The same SOFTWARE_ID can appear on several rows; only its first row is kept, so
                // counts and list hold one entry per software. The contains check is a linear scan
                // over the IDs seen so far.
                if(!softwareIDs.contains(swID)){
                String vendorName = SWPkgAutoUpdateHandler.getInstance().getVendorName(swID);
                innerMap.put("swName", dataSet.getValue("SOFTWARE_NAME").toString());
                innerMap.put("swID", swID);
                innerMap.put("vendorName", vendorName);
                // Unboxing assumes PLATFORM_ID holds an Integer; a null here throws and empties
                // the result through the catch.
                int platform = (Integer) dataSet.getValue("PLATFORM_ID");
                if(platform==1){
                    winSWCount++;
                }else{
                    macSWCount++;
                }
                innerMap.put("platForm", platform);
                swListArr.add(innerMap);
                softwareIDs.add(swID);
            }
            }
            returnMap.put("WindowsSWCount", winSWCount);
            returnMap.put("MacSWCount", macSWCount);
            returnMap.put("SWDetails", swListArr);
            logger.log(Level.INFO, "Created Template packages Software names list " + returnMap);
        } catch (final Exception e)
        {
            logger.log(Level.WARNING, "Exception has occured in getting CreatedTemplateSWNamesList", e);
        } finally
        {
            // Each close has its own null check because the connection or dataset may never have
            // been obtained; an exception closing the connection skips closing the dataset.
            try
            {
                if (connection != null)
                {
                    connection.close();
                }
                if (dataSet != null)
                {
                    dataSet.close();
                }
            } catch (final Exception ex)
            {
                logger.log(Level.SEVERE, "Exception while closing connection and dataset", ex);
            }
        }
        return returnMap;
    }
    
    /**
     * softwareIDs holds maps with softwareId and policyId entries. Each one is saved through
     * addorupdateAutoEnablingSW with the login, the current time, the policy, the latest package's
     * creation time and the package status. Status works as in disableAutoUpdate: 0 when all
     * succeed or the list is empty, -1 at the first failure with earlier items kept.
     */
    public HashMap autoUpdateAdd(final ArrayList softwareIDs, final String userName, final String domain, final long loginId) throws DCAPIException
    {
        final JSONObject oneLineLogData = new JSONObject();
        final String loggerAction = "Enable_AutoUpdate";

        final HashMap softwareIDsMap = new HashMap();
        // Wraps the list under softwareIds so the one-line logger gets the same key that
        // disableAutoUpdate's request map carries.
        softwareIDsMap.put("softwareIds", softwareIDs);
        SWPackageUtil.getInstance().setSDOneLineLoggerProps(loggerAction, oneLineLogData, softwareIDsMap);

        final HashMap returnMap = new HashMap();
        final SWPackageUtil util = SWPackageUtil.getInstance();
        final Properties eventProps = new Properties();
        int platform = 1;
        eventProps.put("LOGIN_NAME", userName);
        // Domain All, in any case, maps to customer -1; any other value must be a numeric customer
        // ID, because it is parsed before the try block and a parse failure leaves the method as
        // an exception.
        Long cusomerId = -1l;
        if (!domain.equalsIgnoreCase("All"))
        {
            cusomerId = Long.parseLong(domain);
        }
        eventProps.put("CUSTOMER_ID", cusomerId);
        String remarksArgs = "";
        String swName = "";
        final DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();

        try
        {
            if (softwareIDs != null && softwareIDs.size() != 0)
            {
                final SWPkgAutoUpdateHandler handler = SWPkgAutoUpdateHandler.getInstance();


                for (int index = 0; index < softwareIDs.size(); index++)
                {
                    final HashMap autoUpdateSoftwareDetail = (HashMap) softwareIDs.get(index);
                    final Long id = Long.parseLong(autoUpdateSoftwareDetail.get("softwareId").toString());
                    final Long policyId = Long.parseLong(autoUpdateSoftwareDetail.get("policyId").toString());

                    logger.log(Level.INFO, "Into Adding Software for enabling Auto updation from Setings page for the SWID : {0} with policyId : {1} :  ", new Object[]
                    { id, policyId });

                    swName = util.getTemplateSWName(id);
                    platform = util.getPlatformUsingSoftwareId(id);

                    // One Properties object serves every software; userID, addedTime, policyId,
                    // updatedTime and status are all overwritten each iteration, so nothing
                    // per-item carries over from the previous ID.
                    eventProps.put("userID", loginId);
                    eventProps.put("addedTime", System.currentTimeMillis());
                    eventProps.put("policyId", policyId);

                    final Row pkgRow = handler.getLatestPackage(id);
                    // -1 is stored as updatedTime when getLatestPackage returns no row.
                    Long lastUpdateTime = -1l;
                    if (pkgRow != null)
                    {
                        lastUpdateTime = (Long) pkgRow.get("CREATION_TIME");
                    }
                    eventProps.put("updatedTime", lastUpdateTime);

                    final int swStatus = handler.getSoftwarePkgStatus(id);
                    eventProps.put("status", swStatus);


                    handler.addorupdateAutoEnablingSW(id, eventProps);

                    logger.log(Level.INFO, "Software enabled for Auto updation from Setings page  :  " + swName);

                    remarksArgs = util.getPlatformInStr(platform) + "@@@" + swName;
                    dcEventLogUtil.addEvent(606, userName, null, "dc.sd.swpackage.autoupdate_enabled", remarksArgs, true);
                }
            } else
            {
                logger.log(Level.INFO, "Software IDs are Empty or Null..");
            }

            returnMap.put("status", 0);
            oneLineLogData.put("REMARKS", "SUCCESS");

        } catch (final Exception e)
        {
            logger.log(Level.WARNING, "Caught Exception while adding software for auto update from package settings ", e);
            oneLineLogData.put("REMARKS", "Failed due to : " + e.getMessage());
            remarksArgs = util.getPlatformInStr(platform) + "@@@" + swName;
            dcEventLogUtil.addEvent(607, userName, null, "dc.sd.swpackage.autoupdate_enabled_failed", remarksArgs, true);
            returnMap.put("status", -1);
            return returnMap;
        }finally{

            SecurityOneLineLogger.log("Software_Deploy",loggerAction, oneLineLogData, Level.INFO );
        }
        return returnMap;
    }
    
    /**
     * Linux templates, and patches with no mapped software (ID -1), are reported as enabled with
     * swName set to -- and softwareID -1; otherwise the handler decides. The success map has
     * isEnabled, swName and softwareID but no status key; the failure map has only status -1.
     */
    public HashMap checkAutoUpdateEnabled(final Long patchid) throws DCAPIException
    {
        final HashMap returnMap = new HashMap();
        final SWPackageUtil swPkgUtil = SWPackageUtil.getInstance();
        final SWPkgAutoUpdateHandler swAutoUpdateHandler = SWPkgAutoUpdateHandler.getInstance();

        try
        {
            logger.log(Level.INFO, "Checking Auto update enabled for the given PatchId :  " + patchid);
            final int platform = swPkgUtil.getTemplatePkgPlatform(patchid);
            boolean isEnabledForUpdate = false;
            String swName = "--";
            Long softwareID = -1L;

            if (platform == LINUX)//	For Linux platform - Auto Update is not Applicable		
            {
                isEnabledForUpdate = true;
            } else
            {
                softwareID = swAutoUpdateHandler.getSoftwareIdForPatchId(patchid);
                // Comparing the Long with -1L unboxes it, so this is a value check; a null ID
                // would throw and be reported as status -1.
                if (softwareID == -1L)
                {
                    isEnabledForUpdate = true;
                } else
                {
                    swName = swPkgUtil.getTemplateSWName(softwareID);
                    isEnabledForUpdate = swAutoUpdateHandler.isSWEnabledForUpdate(softwareID);
                }
            }
            returnMap.put("isEnabled", isEnabledForUpdate);
            returnMap.put("swName", swName);
            returnMap.put("softwareID", softwareID);
        } catch (final Exception e)
        {
            logger.log(Level.WARNING, "Caught Exception while checking is auto update enabled for the Software template ", e);
            returnMap.put("status", -1);
        }
        return returnMap;
    }
    
    /**
     * Reads every row of AutoUpdateEnabledSW with no criteria and returns softwareId and policyId
     * pairs under softwareIds. A failed read still returns the key with an empty array, so a
     * caller sees the same result as when nothing is enrolled.
     */
    public HashMap getAutoUpdateEnabledSWList()
    {
        final HashMap returnMap = new HashMap();
        final JSONArray jsonArray = new JSONArray();
        try
        {
            final DataObject dataObject = SyMUtil.getPersistence().get("AutoUpdateEnabledSW", (Criteria) null);
            final Iterator iterator =dataObject.getRows("AutoUpdateEnabledSW");
            while (iterator.hasNext())
            {
                final Row row = (Row) iterator.next();
                final HashMap hashMap = new HashMap();
                hashMap.put("softwareId", row.get("SOFTWARE_ID"));
                hashMap.put("policyId", row.get("POLICY_ID"));
                jsonArray.add(hashMap);
            }
        } catch (final Exception ex)
        {
            logger.log(Level.WARNING, "Exception while fetching auto update enabled software IDs", ex);
        }
        returnMap.put("softwareIds", jsonArray);
        return returnMap;
    }
    
    /**
     * Returns the default auto-update policy ID under policyId, or 0 when the lookup throws.
     */
    public HashMap getAutoUpdateDefaultID()
    {
        final HashMap returnMap = new HashMap();
        final AutoUpdatePolicyHandler autoUpdatePolicyHandler = new AutoUpdatePolicyHandler();
        long policyID = 0l;
        try
        {
            policyID = autoUpdatePolicyHandler.getDefaultAutoUpdatePolicy();
        } catch (final Exception e)
        {
            logger.log(Level.WARNING, "Exception while fetching Default Policy ID", e);
        }
        returnMap.put("policyId", policyID);
        return returnMap;
    }
}
