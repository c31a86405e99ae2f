/*
 * Keeps per-device MDM responses for macOS patch and OS update actions in the MDMPatchResponse
 * table, keyed by resource, expiry time and either a patch id or the OS update type, so a response
 * written by addorUpdateMDMPatchResponseTable can later be read back with the same key by
 * getMDMResponseFromTable. A periodic cleanup rolls the monthly MDM deployment failure counters
 * and purges response rows that expired over an hour ago. getMacSystemsCount counts managed Mac
 * computers visible to the current login and customer. The three show methods combine that count
 * with APNS, NAT and ABM setup state to pick which setup banner applies. A last method records the
 * enrollment type of one Mac.
 */
package com.me.uems.patch_mgmt.deployment.modern_mgmt.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.PatchConstants;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.integration.mdm.mdmactions.ComputerAction;
import com.me.dc.integration.mdm.mdmactions.PatchOsAction;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.webclient.settings.SettingsUtil;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds no state of its own; every read and write goes to the database through the persistence
 * APIs.
 */
public class MacMDMPatchUtil {

    private static Logger logger = Logger.getLogger("PatchManagementLogger");

    private MacMDMPatchUtil() {
    }

    /**
     * Returns a fresh instance on each call, which is harmless because no instance fields exist.
     */
    public static MacMDMPatchUtil getInstance() {
        return (new MacMDMPatchUtil());
    }

    /**
     * Inserts or updates one MDMPatchResponse row found by the same key getMDMResponseFromTable
     * uses. Expects resourceId and expiryTime as Long and type as Integer, plus patchId as Long
     * for the scheduled type. Returns true only when the write completes; any exception, including
     * a cast failure on a wrongly typed map value, is logged and gives false.
     */
    public Boolean addorUpdateMDMPatchResponseTable(HashMap tableValues) {
        Boolean valueUpdate = false;
        try {
            Long resourceId = (Long) tableValues.get("resourceId");
            // Stays 0 unless the type is the scheduled OS update response, so other types never
            // read patchId from the map.
            Long patchId = 0L;
            Long expiryTime = (Long) tableValues.get("expiryTime");
            Integer type = (Integer) tableValues.get("type");
            if (type == PatchConstants.scheduleOSUpdateResponse) {
                patchId = (Long) tableValues.get("patchId");
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MDMPatchResponse"));
            selectQuery.addSelectColumn(Column.getColumn("MDMPatchResponse", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MDMPatchResponse", "PATCH_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MDMPatchResponse", "EXPIRY_TIME"));
            Criteria criteria = new Criteria(Column.getColumn("MDMPatchResponse", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            if (type == PatchConstants.scheduleOSUpdateResponse) {
                criteria = criteria.and(new Criteria(Column.getColumn("MDMPatchResponse", "PATCH_ID"), patchId, QueryConstants.EQUAL));
            } else {
                // Non-scheduled types are matched on TYPE equal to osUpdateResponse rather than on
                // patch id, so they share one row per resource and expiry time.
                criteria = criteria.and(new Criteria(Column.getColumn("MDMPatchResponse", "TYPE"), PatchConstants.osUpdateResponse, QueryConstants.EQUAL));
            }
            // Expiry time is part of the key, so the same resource and patch with a different
            // expiry time gets its own row.
            criteria = criteria.and(new Criteria(Column.getColumn("MDMPatchResponse", "EXPIRY_TIME"), expiryTime, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            Boolean valuePresent = true;
            Row row = null;
            // An existing match is edited in place, so its TYPE is overwritten with the incoming
            // type.
            if (!dataObject.isEmpty()) {
                row = dataObject.getRow("MDMPatchResponse");
            } else {
                valuePresent = false;
                // A new writable object is needed because the fetched one holds no row to update.
                dataObject = new WritableDataObject();
                row = new Row("MDMPatchResponse");
            }
            row.set("RESOURCE_ID", resourceId);
            if (type == PatchConstants.scheduleOSUpdateResponse) {
                row.set("PATCH_ID", patchId);
            }
            row.set("EXPIRY_TIME", expiryTime);
            row.set("TYPE", type);
            // Response and collection id are optional; when absent, an updated row keeps its
            // stored values and a new row leaves them unset.
            if (tableValues.get("response") != null) {
                row.set("MDM_RESPONSE", tableValues.get("response"));
            }
            if (tableValues.get("collectionId") != null) {
                row.set("COLLECTION_ID", tableValues.get("collectionId"));
            }
            if (valuePresent) {
                dataObject.updateRow(row);
                DataAccess.update(dataObject);
            } else {
                dataObject.addRow(row);
                DataAccess.add(dataObject);
            }
            valueUpdate = true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while updating MDMPatchResponse Table", e);
        }
        return valueUpdate;
    }

    /**
     * Rolls the monthly failure counters when a new month has begun since the last posted date,
     * then deletes response rows whose expiry time is at least one hour in the past. Any
     * exception, such as a stored date that is not in yyyy-MM-dd form, ends the method before the
     * row cleanup runs.
     */
    public void cleanupMDMPatchResTableByExpTime() {
        try {
            //cleaning deploy patch failure by MDM
            LocalDate today = LocalDate.now();
            int currentMonthValue = today.getMonthValue();
            int currentYearValue = today.getYear();
            String lastPostedDate = PatchUtil.getInstance().getPatchDBParameter("PATCH_DEPLOY_FAILURE_BY_MDM_LAST_POSTED_ON");
            if (lastPostedDate != null) {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                LocalDate lastPostedDateLocale = LocalDate.parse(lastPostedDate, formatter);
                int dataPostedMonthValue = lastPostedDateLocale.getMonthValue();
                int dataPostedYear = lastPostedDateLocale.getYear();
                // Rolls over when the posted date is in an earlier year, or in an earlier month of
                // this year. Posted in month 12 of one year and run in month 1 of the next: the
                // year test is true. Posted in month 3 and run in month 5 of the same year: the
                // month test is true. Same month: nothing changes.
                if (dataPostedYear < currentYearValue || (dataPostedYear == currentYearValue && dataPostedMonthValue < currentMonthValue)) {
                    // Both counters are read before any write, so the old last-month value can
                    // still move to the before-last slot after last-month is overwritten.
                    String currMonthFailureCountStr = PatchUtil.getInstance().getPatchDBParameter("CURRENT_MONTH_PATCH_DEPLOY_FAILURE_BY_MDM");
                    String lastMonthFailureCountStr = PatchUtil.getInstance().getPatchDBParameter("LAST_MONTH_PATCH_DEPLOY_FAILURE_BY_MDM");
                    if (currMonthFailureCountStr != null) {
                        // Current month restarts at 0 and its old count becomes last month's; a
                        // missing current counter leaves both untouched.
                        PatchUtil.getInstance().setPatchDBParam("CURRENT_MONTH_PATCH_DEPLOY_FAILURE_BY_MDM", String.valueOf(0));
                        PatchUtil.getInstance().setPatchDBParam("LAST_MONTH_PATCH_DEPLOY_FAILURE_BY_MDM", currMonthFailureCountStr);
                    }
                    if (lastMonthFailureCountStr != null) {
                        PatchUtil.getInstance().setPatchDBParam("BEFORE_LAST_MONTH_PATCH_DEPLOY_FAILURE_BY_MDM", (lastMonthFailureCountStr));
                    }
                }
            }
            // Current time
            Long currentTime = System.currentTimeMillis();
            // Entries that expired more than one hour ago
            Long expiredTimeCal = currentTime - 3600000L;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MDMPatchResponse"));
            selectQuery.addSelectColumn(Column.getColumn("MDMPatchResponse", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MDMPatchResponse", "PATCH_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MDMPatchResponse", "EXPIRY_TIME"));
            // With a current time of 10,000,000 ms the cutoff is 6,400,000, so a row expiring at
            // exactly 6,400,000 is removed.
            Criteria criteria = new Criteria(Column.getColumn("MDMPatchResponse", "EXPIRY_TIME"), expiredTimeCal, QueryConstants.LESS_EQUAL);
            selectQuery.setCriteria(criteria);
            DataObject cleanupDO = SyMUtil.getPersistence().get(selectQuery);
            if (!cleanupDO.isEmpty()) {
                // A null criteria marks every fetched row for deletion; the update call then
                // deletes them in the database.
                cleanupDO.deleteRows("MDMPatchResponse", (Criteria) null);
                DataAccess.update(cleanupDO);
                logger.log(Level.INFO, "patch response by MDM: Data cleaned by less than or equal " + expiredTimeCal);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while cleaning MDMPatchResponse Table", e);
        }
    }

    /**
     * Reads the stored response for the same key that addorUpdateMDMPatchResponseTable writes;
     * patchId is only used when type is the scheduled OS update response.
     */
    public String getMDMResponseFromTable(Long resourceId, int type, Long expiryTime, Long patchId) {
        String mdmResponse = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MDMPatchResponse"));
            selectQuery.addSelectColumn(Column.getColumn("MDMPatchResponse", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MDMPatchResponse", "PATCH_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MDMPatchResponse", "EXPIRY_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("MDMPatchResponse", "MDM_RESPONSE"));
            Criteria criteria = new Criteria(Column.getColumn("MDMPatchResponse", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            if (type == PatchConstants.scheduleOSUpdateResponse) {
                criteria = criteria.and(new Criteria(Column.getColumn("MDMPatchResponse", "PATCH_ID"), patchId, QueryConstants.EQUAL));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("MDMPatchResponse", "TYPE"), PatchConstants.osUpdateResponse, QueryConstants.EQUAL));
            }
            criteria = criteria.and(new Criteria(Column.getColumn("MDMPatchResponse", "EXPIRY_TIME"), expiryTime, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                // Takes the first matching row's response.
                mdmResponse = (String) dataObject.getFirstValue("MDMPatchResponse", "MDM_RESPONSE");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting MDMResponse from table for type:" + type + "exp:", e);
        }
        // The "--" placeholder stands in for a missing row, a null response or a query failure, so
        // callers never receive null.
        if (mdmResponse == null) {
            mdmResponse = "--";
        }
        return mdmResponse;
    }

    /**
     * Counts Mac computers with the managed status in the existing comment, limited to the current
     * customer and, for users without the All_Managed_Computer role, to machines mapped to that
     * login. A null argument fails on unboxing and, like any other failure, returns 0, which makes
     * every banner method below show nothing.
     */
    public int getMacSystemsCount(Boolean onlySeamlessMachines) {
        int count = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("PatchMgmtOSInfo"));
            // Inner joins drop any PatchMgmtOSInfo row that lacks a matching managed computer,
            // resource or computer row.
            query.addJoin(new Join("PatchMgmtOSInfo", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("PatchMgmtOSInfo", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("PatchMgmtOSInfo", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // Managed status 61, OS platform 2 (mac)
            Criteria crit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Integer.valueOf(2), QueryConstants.EQUAL));
            if (onlySeamlessMachines) {
                // Seamless counting keeps only machines in one of these three enrollment states.
                crit = crit.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "ENROLLMENT_TYPE"), new Integer[]{PatchConstants.NOT_ENROLLED_BY_ABM, PatchConstants.ENROLLED_NO_SEC_POLICY_CONFIGURED, PatchConstants.ENROLLED_WITH_DIFF_DOMAIN_VENDOR}, QueryConstants.IN));
            }
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            if (!isAdmin) {
                // Non-admin users see only machines linked to their login through
                // UserResourceMapping.
                Join urmJoin = new Join("ManagedComputer", "UserResourceMapping",
                        new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                query.addJoin(urmJoin);
                Criteria urmCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
                crit = crit.and(urmCriteria);
            }
            long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Criteria custCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            crit = crit.and(custCriteria);
            query.setCriteria(crit);
            // Counts resource ids rather than selecting rows.
            query.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "RESOURCE_ID").count());
            count = DBUtil.getRecordCount(query);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught Exception while retrieving getMacSystemsCount", ex);
        }
        return count;
    }

    /**
     * True when MDM applies to the product, at least one Mac is counted, and prerequisites are
     * missing: in SAS mode only APNS is needed, otherwise both NAT and APNS are needed.
     */
    public Boolean showMDMProfilePrerequisitesNotConfiguredMsg() {
        Boolean showMsg = false;
        try {
            JSONObject jsonObject = DCApiFactoryProvider.getDCModernMgmtAPI().computerListener(ComputerAction.GET_PRE_REQUISTSIS, new JSONObject());
            // A null or empty response counts as APNS not configured.
            Boolean isApnsConfigured = jsonObject != null && jsonObject.length() > 0 ? jsonObject.optBoolean("apns_configured", Boolean.FALSE) : Boolean.FALSE;
            Boolean isNATConfigured = SettingsUtil.isNATConfigured();
            int macSystemsCount = getMacSystemsCount(false);
            if (ApiFactory.isMDMApplicableProduct() && macSystemsCount > 0) {
                // For example, outside SAS with APNS configured but NAT not configured, the second
                // clause is true and the banner shows; in SAS mode the same values show nothing.
                if ((CustomerInfoUtil.isSAS() && !isApnsConfigured) || (!CustomerInfoUtil.isSAS() && (!isNATConfigured || !isApnsConfigured))) {
                    showMsg = true;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Caught Exception in showMDMProfilePrerequisitesNotConfiguredMsg", e);
        }
        return showMsg;
    }

    /**
     * True when MDM applies, at least one Mac is counted, prerequisites are met and ABM is not
     * configured. For the same inputs this condition is the reverse of the prerequisite banner's,
     * so the two never show together.
     */
    public Boolean showABMEnrollmentNotConfiguredMsg() {
        Boolean showMsg = false;
        try {
            // Pre requisites
            JSONObject jsonObject = DCApiFactoryProvider.getDCModernMgmtAPI().computerListener(ComputerAction.GET_PRE_REQUISTSIS, new JSONObject());
            Boolean isApnsConfigured = jsonObject != null && jsonObject.length() > 0 ? jsonObject.optBoolean("apns_configured", Boolean.FALSE) : Boolean.FALSE;
            Boolean isNATConfigured = SettingsUtil.isNATConfigured();
            JSONObject requestJSON = new JSONObject();
            // ABM state is asked for the current customer.
            requestJSON.put("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
            jsonObject = DCApiFactoryProvider.getDCModernMgmtAPI().patchOsActionListener(PatchOsAction.IS_ABM_CONFIGURED, requestJSON);
            // A null or empty reply counts as ABM not configured.
            Boolean isAbmConfigured = jsonObject != null && jsonObject.length() > 0 ? jsonObject.optBoolean("isAbmConfigured", Boolean.FALSE) : Boolean.FALSE;

            int macSystemsCount = getMacSystemsCount(false);
            if (ApiFactory.isMDMApplicableProduct() && macSystemsCount > 0) {
                // NAT only matters outside SAS mode.
                if (isApnsConfigured && ((CustomerInfoUtil.isSAS()) || (!CustomerInfoUtil.isSAS() && isNATConfigured)) && !isAbmConfigured) {
                    showMsg = true;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Caught Exception in showABMEnrollmentNotConfiguredMsg", e);
        }
        return showMsg;
    }

    /**
     * Same prerequisite check as the ABM banner but requires ABM configured, so for the same
     * inputs it and the ABM banner never show together. The Mac count is limited to the seamless
     * enrollment states.
     */
    public Boolean showSeamlessPatchingPendingMachinesMsg() {
        Boolean showMsg = false;
        try {
            int macSystemsCount = getMacSystemsCount(true);
            JSONObject jsonObject = DCApiFactoryProvider.getDCModernMgmtAPI().computerListener(ComputerAction.GET_PRE_REQUISTSIS, new JSONObject());
            Boolean isApnsConfigured = jsonObject != null && jsonObject.length() > 0 ? jsonObject.optBoolean("apns_configured", Boolean.FALSE) : Boolean.FALSE;
            Boolean isNATConfigured = SettingsUtil.isNATConfigured();
            JSONObject requestJSON = new JSONObject();
            requestJSON.put("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
            jsonObject = DCApiFactoryProvider.getDCModernMgmtAPI().patchOsActionListener(PatchOsAction.IS_ABM_CONFIGURED, requestJSON);
            Boolean isAbmConfigured = jsonObject != null && jsonObject.length() > 0 ? jsonObject.optBoolean("isAbmConfigured", Boolean.FALSE) : Boolean.FALSE;
            if (ApiFactory.isMDMApplicableProduct() && macSystemsCount > 0) {
                if (isApnsConfigured && ((CustomerInfoUtil.isSAS()) || (!CustomerInfoUtil.isSAS() && isNATConfigured)) && isAbmConfigured) {
                    showMsg = true;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Caught Exception in showSeamlessPatchingPendingMachines", e);
        }
        return showMsg;
    }

    /**
     * Updates the enrollment type of an existing PatchMgmtOSInfo row and stamps its update time in
     * epoch milliseconds. Returns false when the resource has no row, since none is inserted, or
     * when the update fails.
     */
    public boolean updateEnrollmentTypeForMacAgent(Long resourceId, int enrollType) {
        boolean isValueUpdated = false;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchMgmtOSInfo"));
            selectQuery.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "RESOURCE_ID"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("PatchMgmtOSInfo", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow("PatchMgmtOSInfo");
                row.set("ENROLLMENT_TYPE", enrollType);
                row.set("DB_UPDATED_TIME", System.currentTimeMillis());
                dataObject.updateRow(row);
                // The write goes through the DB handler rather than DataAccess as the other writes
                // here do.
                DBHandlerFactoryProvider.getDBHandler().update(dataObject);
                isValueUpdated = true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Caught Exception in addorUpdateEnrollmentTypeforMacAgent", e);
        }
        return isValueUpdated;
    }
}
