package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvSummaryGenerator {
    private static Logger logger = Logger.getLogger("InvSummaryGenerationLog");

    public static void updateScanOnHoldSummary(final Long userID, final Long technicianID, final Long customerID) {
        final boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        final boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
        Long scheduleScanTime = 0L;
        Long auditID = 0L;
        final boolean isIntegratedSDPAE = SolutionUtil.getInstance().isIntegrationMode() || SolutionUtil.getInstance().isAEIntegrationMode();
        try {
            // Admins read the customer-wide schedule values; other technicians read their own.
            if (isAdmin) {
                scheduleScanTime = Long.valueOf(InvDBUtil.getInvParameter("LAST_SCHEDULED_SCAN_TIME_" + customerID));
                auditID = Long.valueOf(InvDBUtil.getInvParameter("SCHEDULED_AUDIT_ID_" + customerID));
            } else {
                scheduleScanTime = Long.valueOf(InvDBUtil.getInvParameter(technicianID, "LAST_SCHEDULED_SCAN_TIME_" + customerID));
                auditID = Long.valueOf(InvDBUtil.getInvParameter(technicianID, "SCHEDULED_AUDIT_ID"));
            }
            // Long.valueOf never returns null, so this check always passes; a missing parameter
            // throws instead, and the outer catch logs it without updating anything.
            if (scheduleScanTime != null && auditID != null) {
                InvSummaryGenerator.logger.log(Level.INFO, "Updating OnHold status of Computers in InvClientScanStatus for the Technician : {0}", technicianID);
                final UpdateQuery query = new UpdateQueryImpl("InvClientScanStatus");
                final Join invClientScanStatus_ComputerJoin = new Join("InvClientScanStatus", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
                query.addJoin(invClientScanStatus_ComputerJoin);
                query.setUpdateColumn("SCAN_STATUS", Integer.valueOf(4));
                query.setUpdateColumn("REMARKS", "dc.inventory.remark.db.agent_connection_failed");
                query.setUpdateColumn("REMARKS_EN", I18NUtil.transformRemarksInEnglish("dc.inventory.remark.db.agent_connection_failed", null));
                Criteria criteria = SoMUtil.getInstance().getScopeCriteria();
                // In integration mode the managed scope replaces the usual scope rather than
                // narrowing it.
                if (isIntegratedSDPAE) {
                    criteria = SolutionUtil.getInstance().getIntegManagedScope();
                }
                final UpdateQuery auditQuery = new UpdateQueryImpl("InvAuditToComputerRel");
                final Join invClientScanStatusRelJoin = new Join("InvAuditToComputerRel", "InvClientScanStatus", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
                auditQuery.addJoin(invClientScanStatusRelJoin);
                auditQuery.setUpdateColumn("SCAN_STATUS", Integer.valueOf(1));
                // For MSP, limits rows to the requested customer and only to customers mapped to
                // this user. Otherwise, a non-admin technician sees only the computers assigned to
                // their login, and an admin gets the scope filter alone.
                if (isMSP) {
                    final Join invClientScanStatus_resourceJoin = new Join("InvClientScanStatus", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
                    query.addJoin(invClientScanStatus_resourceJoin);
                    final Join resource_CustomerUserJoin = new Join("Resource", "LoginUserCustomerMapping", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, 2);
                    query.addJoin(resource_CustomerUserJoin);
                    Criteria userCriteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userID, 0);
                    criteria = criteria.and(userCriteria);
                    userCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
                    criteria = criteria.and(userCriteria);
                } else if (!isAdmin) {
                    final Join invClientScanStatusUserJoin = new Join("InvClientScanStatus", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
                    query.addJoin(invClientScanStatusUserJoin);
                    final Criteria technicianCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), new Long(technicianID.longValue()), 0);
                    criteria = criteria.and(technicianCriteria);
                }
                // Matches status rows last updated before the scheduled scan time whose status is
                // not -1. These are computers that did not report back for this scan.
                Criteria updateTimeCriteria = new Criteria(Column.getColumn("InvClientScanStatus", "DB_UPDATED_TIME"), scheduleScanTime, 7);
                updateTimeCriteria = updateTimeCriteria.and(new Criteria(Column.getColumn("InvClientScanStatus", "SCAN_STATUS"), Integer.valueOf(-1), 1));
                final Criteria auditCriteria = new Criteria(Column.getColumn("InvAuditToComputerRel", "AUDIT_ID"), auditID, 0);
                criteria = criteria.and(updateTimeCriteria);
                query.setCriteria(criteria);
                // The audit update gets only the time, status and audit filters, not the scope or
                // user joins. It therefore touches every computer in this audit whose status row
                // matches, not just those in the caller's scope.
                auditQuery.setCriteria(updateTimeCriteria.and(auditCriteria));
                try {
                    SyMUtil.getPersistence().update(query);
                    // This runs after the status update, so rows just set to 4 still pass the
                    // "status other than -1" filter. If the first update throws, this one is
                    // skipped.
                    SyMUtil.getPersistence().update(auditQuery);
                    InvSummaryGenerator.logger.log(Level.INFO, "OnHold status update completed..");
                    // The integrated service desk is notified only after both updates succeed.
                    if (isIntegratedSDPAE) {
                        assetFailedStatusToSDP(auditID, 4);
                    }
                } catch (DataAccessException e) {
                    InvSummaryGenerator.logger.log(Level.WARNING, "Caught DataAccessException while updating on Hold summary in InvClientScanStatus: ", e);
                }
            }
        } catch (Exception e) {
            InvSummaryGenerator.logger.log(Level.WARNING, "Caught exception while updating on Hold summary in InvClientScanStatus: ", e);
        }
    }

    /**
     * Queues an asynchronous sync of the failure status for this audit. A scheduling error is only
     * logged and never reaches the caller.
     */
    private static void assetFailedStatusToSDP(Long auditID, int scanStatus) {
        try {
            InvSummaryGenerator.logger.log(Level.INFO, "assetFailedStatusToSDP task creation");
            Properties prop = new Properties();
            HashMap taskInfoMap = new HashMap();
            
            prop.put("auditID", auditID);
            prop.put("errorStatus", scanStatus);
            prop.put("assetFailedStatusToSDP", true);
            taskInfoMap.put("taskName", "assetFailedStatusToSDP");
            // Scheduled to run about ten seconds from now.
            taskInfoMap.put("schedulerTime", System.currentTimeMillis() + 10000L);
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.galderel.webclient.sdp.SDPSyncTask", taskInfoMap, prop);
            InvSummaryGenerator.logger.log(Level.INFO, "assetFailedStatusToSDP task created");
        } catch (Exception e) {
            InvSummaryGenerator.logger.log(Level.WARNING, "Exception while assetFailedStatusToSDP task creation ", e);
        }
    }
}
