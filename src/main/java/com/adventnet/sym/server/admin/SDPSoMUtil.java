package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The service desk's approval of each computer (SDPComputerApprovalRel, STATUS 1 approved, 2
 * declined, 5 not matched in the service desk) and the service desk's answer to the last inventory of each computer handed to it (SDPInvPostStatus): 1 taken,
 * 4 the service desk's licence limit reached, 5 an internal error of the service desk.
 */
public class SDPSoMUtil {

    private static final Logger LOGGER = Logger.getLogger("SDPLogger");

    public static void updateSDPStatus(Long resourceID, int status) {
        try {
            DataObject statusDO = SyMUtil.getPersistence().get("SDPInvPostStatus", new Criteria(Column.getColumn("SDPInvPostStatus", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            Row row = statusDO.getRow("SDPInvPostStatus");
            boolean isNew = row == null;
            if (isNew) {
                row = new Row("SDPInvPostStatus");
                row.set("RESOURCE_ID", resourceID);
            }
            row.set("STATUS", status);
            row.set("UPDATED_TIME", System.currentTimeMillis());
            if (isNew) {
                statusDO.addRow(row);
                SyMUtil.getPersistence().add(statusDO);
            } else {
                statusDO.updateRow(row);
                SyMUtil.getPersistence().update(statusDO);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while storing the service desk status of computer " + resourceID, ex);
        }
    }

    /** Whether the service desk has approved the computer (its SDPComputerApprovalRel row has STATUS 1). */
    public static boolean isApprovedInSDP(Long resourceID) {
        try {
            DataObject approvalDO = SyMUtil.getPersistence().get("SDPComputerApprovalRel", new Criteria(Column.getColumn("SDPComputerApprovalRel", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            Row row = approvalDO.getRow("SDPComputerApprovalRel");
            return row != null && row.get("STATUS") != null && ((Number) row.get("STATUS")).intValue() == 1;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while reading the service desk approval of computer " + resourceID, ex);
            return false;
        }
    }

    /** Drops the service desk's approvals of all computers, as the integration is removed. */
    public static void deleteSDPComputerApprovalRelTableRows() {
        try {
            int count = SyMUtil.getPersistence().delete(new DeleteQueryImpl("SDPComputerApprovalRel"));
            LOGGER.log(Level.INFO, "Removed {0} service desk approvals of computers", count);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while removing the service desk approvals of computers", ex);
        }
    }

    public static final int SDP_APPROVED = 1;
    public static final int SDP_DECLINED = 2;
    public static final int SDP_MISMATCH = 5;

    /** Whether the service desk has declined the computer (STATUS 2). */
    public static boolean isDeclinedInSDP(Long resourceID) {
        try {
            DataObject approvalDO = SyMUtil.getPersistence().get("SDPComputerApprovalRel", new Criteria(Column.getColumn("SDPComputerApprovalRel", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            Row row = approvalDO.getRow("SDPComputerApprovalRel");
            return row != null && row.get("STATUS") != null && ((Number) row.get("STATUS")).intValue() == SDP_DECLINED;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while reading the service desk approval of computer " + resourceID, ex);
            return false;
        }
    }

    /** Gives the computers the approval status (e.g. 1 approved, 2 declined); failures are logged. */
    public static void handleUnifiedSDPApproval(java.util.List<Long> resourceIDs, int status) {
        try {
            handleSDPApprovalStatus(resourceIDs, status);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while setting the service desk approval of computers " + resourceIDs, ex);
        }
    }

    /**
     * Gives the computers handed to the service desk the approval status; answers "updatedCount"
     * (rows changed) and "status".
     */
    public static java.util.Map handleSDPApprovalStatus(java.util.List resourceIDs, Integer status) throws Exception {
        java.util.Map result = new java.util.HashMap();
        int updated = 0;
        if (resourceIDs != null && !resourceIDs.isEmpty()) {
            com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl("SDPComputerApprovalRel");
            query.setCriteria(new Criteria(Column.getColumn("SDPComputerApprovalRel", "RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN));
            query.setUpdateColumn("STATUS", status);
            query.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
            updated = SyMUtil.getPersistence().update(query);
        }
        result.put("updatedCount", updated);
        result.put("status", status);
        LOGGER.log(Level.INFO, "Service desk approval {0} given to {1} computers", new Object[]{status, updated});
        return result;
    }

    /**
     * The customer's computers not matched in the service desk (STATUS 5), by name, from offset
     * and at most limit of them: "computers" (each RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME,
     * SERVICE_TAG, REMARKS) and "totalCount".
     */
    public static java.util.Map getMismatchComputers(Long customerID, int limit, int offset) throws Exception {
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("SDPComputerApprovalRel"));
        query.addJoin(new com.adventnet.ds.query.Join("SDPComputerApprovalRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("SDPComputerApprovalRel", "*"));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.setCriteria(new Criteria(Column.getColumn("SDPComputerApprovalRel", "STATUS"), SDP_MISMATCH, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
        query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("SDPComputerApprovalRel", "NAME"), true));
        java.util.List computers = new java.util.ArrayList();
        java.util.Iterator rows = SyMUtil.getPersistence().get(query).getRows("SDPComputerApprovalRel");
        int index = 0;
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if (index++ < offset || (limit > 0 && computers.size() >= limit)) {
                continue;
            }
            java.util.Map computer = new java.util.HashMap();
            for (String column : new String[]{"RESOURCE_ID", "NAME", "DOMAIN_NETBIOS_NAME", "SERVICE_TAG", "REMARKS"}) {
                computer.put(column, row.get(column));
            }
            computers.add(computer);
        }
        java.util.Map result = new java.util.HashMap();
        result.put("computers", computers);
        result.put("totalCount", index);
        return result;
    }

    /**
     * The service desk's answer on computers waiting for its approval: the request's
     * "resourceIds" (list of ids) get its "status" (1 approved, 2 declined, 5 not matched) and,
     * when given, its "remarks". Answers as handleSDPApprovalStatus, or "error" when the request
     * lacks either.
     */
    public static java.util.Map sdpWFAStatusUpdate(java.util.Map request) {
        java.util.Map result = new java.util.HashMap();
        try {
            Object ids = request == null ? null : request.get("resourceIds");
            Object status = request == null ? null : request.get("status");
            if (!(ids instanceof java.util.List) || status == null) {
                result.put("error", "resourceIds and status are required");
                return result;
            }
            java.util.List resourceIDs = new java.util.ArrayList();
            for (Object id : (java.util.List) ids) {
                resourceIDs.add(Long.valueOf(id.toString()));
            }
            result = handleSDPApprovalStatus(resourceIDs, Integer.valueOf(status.toString()));
            if (request.get("remarks") != null && !resourceIDs.isEmpty()) {
                com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl("SDPComputerApprovalRel");
                query.setCriteria(new Criteria(Column.getColumn("SDPComputerApprovalRel", "RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN));
                query.setUpdateColumn("REMARKS", request.get("remarks").toString());
                SyMUtil.getPersistence().update(query);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while taking the service desk's approval answer " + request, ex);
            result.put("error", String.valueOf(ex.getMessage()));
        }
        return result;
    }
}
