package com.me.dc.som.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.adventnet.sym.server.util.SecurityUtil;
import com.adventnet.sym.webclient.admin.som.ReplicationPolicyUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The remote offices of the scope of management and how their agents talk to the server
 * (AgentServerCommunicationDtl, IS_HTTPS per remote office). A remote office as the pages and the
 * integrations send it: remoteOfficeName, description, replicationPolicy (replicationPolicyID, the
 * ReplicationPolicyDetails policy of PolicyToBranchOfficeRel) and remoteControlSettings (compression
 * and colorQuality, the RCPerformanceSettings of the office); read back with remoteOfficeID, hasDS
 * and, for an office with a distribution server (DisServerDetails), dsDetails.
 */
public class RemoteOfficeDAOUtil {

    private static final Logger LOGGER = Logger.getLogger("SoMLogger");

    /**
     * The number of remote offices whose agents do not talk to the server over HTTPS. Unless
     * onlyCount is set, they are first all switched to HTTPS (SecurityUtil.secureRemoteOffice) and
     * the number left afterwards is answered. With a user, the count is written to the log for
     * that user.
     */
    public static Long secureRemoteOffice(boolean onlyCount, Long userId) throws Exception {
        Criteria unsecured = new Criteria(Column.getColumn("AgentServerCommunicationDtl", "IS_HTTPS"), Boolean.FALSE, QueryConstants.EQUAL);
        long unsecureCount = DBUtil.getRecordActualCount("AgentServerCommunicationDtl", "BRANCH_OFFICE_ID", unsecured);
        if (!onlyCount && unsecureCount > 0) {
            SecurityUtil.secureRemoteOffice(Boolean.TRUE, Boolean.FALSE);
            unsecureCount = DBUtil.getRecordActualCount("AgentServerCommunicationDtl", "BRANCH_OFFICE_ID", unsecured);
        }
        if (userId != null) {
            LOGGER.log(Level.INFO, "Remote offices not secured, for user {0}: {1}", new Object[]{userId, unsecureCount});
        }
        return unsecureCount;
    }

    /** Remote control settings of an office that has none stored: compression 1, 16 bit colour. */
    private static final int DEFAULT_COMPRESSION = 1;
    private static final int DEFAULT_COLOR_QUALITY = 16;

    /**
     * The remote office as a map (see the class comment). Throws when the office is not the
     * customer's or not in the scope of the login (when one is given).
     */
    public Map getRemoteOffice(Long branchId, Long loginId, Long customerId) throws Exception {
        Persistence persistence = SyMUtil.getPersistence();
        Criteria officeCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchId, QueryConstants.EQUAL);
        if (customerId != null) {
            officeCriteria = officeCriteria.and(new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        }
        Row officeRow = persistence.get("BranchOfficeDetails", officeCriteria).getRow("BranchOfficeDetails");
        if (officeRow == null || (loginId != null && !BranchOfficeUtil.branchIDsForLoggedUser(loginId).contains(branchId))) {
            throw new Exception("Remote office " + branchId + " is not available for customer " + customerId + " and login " + loginId);
        }
        return toRemoteOffice(officeRow);
    }

    /**
     * The remote offices of the customer (all customers for a null one) in the scope of the login
     * (all for a null one), each as getRemoteOffice gives it. The other arguments are not used.
     */
    public List getAllRemoteOffices(Long loginId, Long customerId, Object range, Object sortColumn, Object sortOrder, Object searchValue) throws Exception {
        Criteria criteria = customerId == null ? null : new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        List scope = loginId == null ? null : BranchOfficeUtil.branchIDsForLoggedUser(loginId);
        List remoteOffices = new ArrayList();
        Iterator rows = SyMUtil.getPersistence().get("BranchOfficeDetails", criteria).getRows("BranchOfficeDetails");
        while (rows.hasNext()) {
            Row officeRow = (Row) rows.next();
            if (scope == null || scope.contains(officeRow.get("BRANCH_OFFICE_ID"))) {
                remoteOffices.add(toRemoteOffice(officeRow));
            }
        }
        return remoteOffices;
    }

    private Map toRemoteOffice(Row officeRow) throws Exception {
        Persistence persistence = SyMUtil.getPersistence();
        Long branchId = (Long) officeRow.get("BRANCH_OFFICE_ID");
        Long customerId = (Long) officeRow.get("CUSTOMER_ID");
        Criteria branchCriteria = new Criteria(Column.getColumn("DisServerDetails", "BRANCH_OFFICE_ID"), branchId, QueryConstants.EQUAL);
        Map remoteOffice = new HashMap();
        remoteOffice.put("remoteOfficeID", branchId);
        remoteOffice.put("remoteOfficeName", officeRow.get("BRANCH_OFFICE_NAME"));
        remoteOffice.put("description", officeRow.get("DESCRIPTION"));
        remoteOffice.put("customerID", customerId);

        Long policyId = (Long) DBUtil.getValueFromDB("PolicyToBranchOfficeRel", "BRANCH_OFFICE_ID", branchId, "POLICY_ID");
        if (policyId == null && customerId != null) {
            policyId = ReplicationPolicyUtil.getDefaultRepPolicyId(customerId);
        }
        Map replicationPolicy = new HashMap();
        replicationPolicy.put("replicationPolicyID", policyId);
        remoteOffice.put("replicationPolicy", replicationPolicy);

        Row rcRow = persistence.get("RCPerformanceSettings", new Criteria(Column.getColumn("RCPerformanceSettings", "BRANCH_OFFICE_ID"), branchId, QueryConstants.EQUAL)).getRow("RCPerformanceSettings");
        Map remoteControlSettings = new HashMap();
        remoteControlSettings.put("compression", rcRow == null || rcRow.get("COMPRESSION_TYPE") == null ? DEFAULT_COMPRESSION : ((Number) rcRow.get("COMPRESSION_TYPE")).intValue());
        remoteControlSettings.put("colorQuality", rcRow == null || rcRow.get("COLORQUALITY_TYPE") == null ? DEFAULT_COLOR_QUALITY : ((Number) rcRow.get("COLORQUALITY_TYPE")).intValue());
        remoteOffice.put("remoteControlSettings", remoteControlSettings);

        Row dsRow = persistence.get("DisServerDetails", branchCriteria).getRow("DisServerDetails");
        remoteOffice.put("hasDS", dsRow != null);
        if (dsRow != null) {
            Map dsDetails = new HashMap();
            dsDetails.put("dsResourceID", dsRow.get("RESOURCE_ID"));
            dsDetails.put("dsName", DBUtil.getValueFromDB("Resource", "RESOURCE_ID", dsRow.get("RESOURCE_ID"), "NAME"));
            dsDetails.put("dsStatus", dsRow.get("DS_STATUS"));
            dsDetails.put("dsVersion", dsRow.get("DS_VERSION"));
            Long lastContact = (Long) dsRow.get("LAST_CONTACT_TIME");
            dsDetails.put("lastContactTime", lastContact == null ? "" : SyMUtil.getDate(lastContact));
            // A distribution server syncs once every polling interval (minutes) of its office's
            // replication policy after its last successful sync; one that never synced has none.
            Long lastSync = (Long) dsRow.get("LAST_SUCCESS_SYNC");
            Object interval = policyId == null ? null : DBUtil.getValueFromDB("ReplicationPolicyDetails", "POLICY_ID", policyId, "POLLING_INTERVAL");
            int pollingMinutes = interval == null ? ReplicationPolicyUtil.DEFAULT_POLLING_INTERVAL : ((Number) interval).intValue();
            dsDetails.put("nextSyncTime", lastSync == null ? "" : SyMUtil.getDate(lastSync + pollingMinutes * 60000L));
            remoteOffice.put("dsDetails", dsDetails);
        }
        return remoteOffice;
    }

    /**
     * Adds the customer's remote office (branchId null) or changes it. Answers status (false with
     * the reason in message when the name is empty or another office of the customer has it) and,
     * once stored, remoteOfficeID.
     */
    public Map addOrUpdateRemoteOffice(Map details, Long branchId, Long customerId) {
        Map result = new HashMap();
        result.put("status", Boolean.FALSE);
        String name = details.get("remoteOfficeName") == null ? "" : String.valueOf(details.get("remoteOfficeName")).trim();
        if (name.isEmpty()) {
            result.put("message", "The remote office name is empty");
            return result;
        }
        Long sameName = BranchOfficeUtil.getBranchOfficeID(name, customerId);
        if (sameName != null && sameName != -1L && !sameName.equals(branchId)) {
            result.put("message", "A remote office named " + name + " already exists");
            return result;
        }
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject;
            Row officeRow;
            if (branchId == null) {
                dataObject = persistence.constructDataObject();
                officeRow = new Row("BranchOfficeDetails");
                officeRow.set("CUSTOMER_ID", customerId);
            } else {
                dataObject = persistence.get("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
                officeRow = dataObject.getRow("BranchOfficeDetails");
                if (officeRow == null) {
                    result.put("message", "Remote office " + branchId + " does not exist");
                    return result;
                }
            }
            officeRow.set("BRANCH_OFFICE_NAME", name);
            if (details.get("description") != null) {
                officeRow.set("DESCRIPTION", String.valueOf(details.get("description")));
            }
            officeRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
            if (branchId == null) {
                dataObject.addRow(officeRow);
                dataObject = persistence.add(dataObject);
                branchId = (Long) dataObject.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_ID");
            } else {
                dataObject.updateRow(officeRow);
                persistence.update(dataObject);
            }

            Map replicationPolicy = (Map) details.get("replicationPolicy");
            Object policyId = replicationPolicy == null ? null : replicationPolicy.get("replicationPolicyID");
            if (policyId != null) {
                setBranchValue("PolicyToBranchOfficeRel", branchId, "POLICY_ID", Long.valueOf(String.valueOf(policyId)), null);
            }
            Map remoteControlSettings = (Map) details.get("remoteControlSettings");
            if (remoteControlSettings != null) {
                Object compression = remoteControlSettings.get("compression");
                Object colorQuality = remoteControlSettings.get("colorQuality");
                if (compression != null) {
                    setBranchValue("RCPerformanceSettings", branchId, "COMPRESSION_TYPE", Integer.valueOf(String.valueOf(compression)), customerId);
                }
                if (colorQuality != null) {
                    setBranchValue("RCPerformanceSettings", branchId, "COLORQUALITY_TYPE", Integer.valueOf(String.valueOf(colorQuality)), customerId);
                }
            }
            result.put("status", Boolean.TRUE);
            result.put("message", "Success");
            result.put("remoteOfficeID", branchId);
            LOGGER.log(Level.INFO, "Remote office {0} ({1}) of customer {2} stored", new Object[]{name, branchId, customerId});
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while storing remote office " + name + " of customer " + customerId, ex);
            result.put("message", ex.getMessage());
        }
        return result;
    }

    /** Sets one column of the office's row of the table (keyed by BRANCH_OFFICE_ID), adding the row when missing. */
    private static void setBranchValue(String tableName, Long branchId, String columnName, Object value, Long customerId) throws Exception {
        Persistence persistence = SyMUtil.getPersistence();
        DataObject dataObject = persistence.get(tableName, new Criteria(Column.getColumn(tableName, "BRANCH_OFFICE_ID"), branchId, QueryConstants.EQUAL));
        Row row = dataObject.getRow(tableName);
        if (row == null) {
            row = new Row(tableName);
            row.set("BRANCH_OFFICE_ID", branchId);
            if (customerId != null) {
                row.set("CUSTOMER_ID", customerId);
            }
            row.set(columnName, value);
            dataObject.addRow(row);
            persistence.add(dataObject);
        } else {
            row.set(columnName, value);
            dataObject.updateRow(row);
            persistence.update(dataObject);
        }
    }

    /** Makes the office the customer's default office (DefaultBranchOffice). */
    public static void addOrUpdateDefaultRemoteOffice(Long customerId, Long branchId) throws Exception {
        Persistence persistence = SyMUtil.getPersistence();
        DataObject dataObject = persistence.get("DefaultBranchOffice", new Criteria(Column.getColumn("DefaultBranchOffice", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        Row row = dataObject.getRow("DefaultBranchOffice");
        if (row == null) {
            row = new Row("DefaultBranchOffice");
            row.set("CUSTOMER_ID", customerId);
            row.set("BRANCH_OFFICE_ID", branchId);
            dataObject.addRow(row);
            persistence.add(dataObject);
        } else {
            row.set("BRANCH_OFFICE_ID", branchId);
            dataObject.updateRow(row);
            persistence.update(dataObject);
        }
        LOGGER.log(Level.INFO, "Default remote office of customer {0} is now {1}", new Object[]{customerId, branchId});
    }
}
