package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The service desk's approval of each computer (SDPComputerApprovalRel, STATUS 1 approved, 5 not
 * matched in the service desk) and the service desk's answer to the last inventory of each computer handed to it (SDPInvPostStatus): 1 taken,
 * 4 the service desk's licence limit reached, 5 an internal error of the service desk.
 */
public class SDPSoMUtil {

    private static final Logger LOGGER = Logger.getLogger("SDPLogger");

    public static void updateSDPStatus(Long resourceID, int status) {
        try {
            DataObject statusDO = SyMUtil.getPersistence().get("SDPInvPostStatus", new Criteria(Column.getColumn("SDPInvPostStatus", "RESOURCE_ID"), resourceID, 0));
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
            DataObject approvalDO = SyMUtil.getPersistence().get("SDPComputerApprovalRel", new Criteria(Column.getColumn("SDPComputerApprovalRel", "RESOURCE_ID"), resourceID, 0));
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
}
