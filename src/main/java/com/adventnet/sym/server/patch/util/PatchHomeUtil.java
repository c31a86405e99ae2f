/*
 * Computes the counts of computers and patches for patch-management status displays, one number
 * per public method. Each method builds a SelectQueryImpl on a status table and joins
 * ManagedComputer, Resource, UserResourceMapping or TechnicianScopeRel to narrow rows to the
 * current customer and login. It then adds a single COUNT column, runs the query on its own
 * connection from RelationalAPI and reads that value back. No state is shared between calls apart
 * from the two loggers. A QueryConstructionException or SQLException is logged, and the count
 * keeps whatever it held, which is its starting 0 unless a row was already read.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.epm.EPMCriteriaProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no instance fields, so any instance behaves like any other and methods can be called in
 * any order.
 */
public class PatchHomeUtil {

    /**
     * Receives SEVERE entries when a count query cannot be built or run.
     */
    private static final Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * Receives the generated SQL text of every executed count query at INFO level.
     */
    private static final Logger queryLogger = Logger.getLogger("QueryExecutorLogger");

    /**
     * Creates a new object on each call rather than caching one; because the class is stateless,
     * this costs only an allocation.
     */
    public static PatchHomeUtil getInstance() {
        return new PatchHomeUtil();
    }

    /**
     * Counts PatchClientScanStatus rows whose computer has MANAGED_STATUS 61 and SCAN_STATUS_ID
     * 226. The rows are limited to the login's own resources unless it manages all computers. They
     * are limited to the current customer only in MSP mode.
     */
    public int getScanFailedCount() {
        Integer count = 0;
        RelationalAPI relApi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            // When no login id comes back, allManagedComputers stays false, so the per-user join
            // below is added with a null LOGIN_ID value.
            Long loginID = DMUserHandler.getLoginId("PatchMgmt");
            boolean allManagedComputers = false;
            if (loginID != null) {
                allManagedComputers = DMUserHandler.isUserManagingAllComputers(loginID);
            }
            SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("PatchClientScanStatus"));
            // The inner join drops scan-status rows whose resource has no ManagedComputer row,
            // which the MANAGED_STATUS criterion needs.
            Join managedJoin = new Join("PatchClientScanStatus", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(managedJoin);
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
            Criteria deploymentFailed = new Criteria(Column.getColumn("PatchClientScanStatus", "SCAN_STATUS_ID"), 226, QueryConstants.EQUAL);
            criteria = criteria.and(deploymentFailed);
            // Adds the UserResourceMapping join only for restricted users, so users managing every
            // computer are not limited by mapping rows.
            if (!allManagedComputers) {
                Join userJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                selectQuery.addJoin(userJoin);
                Criteria logidCri = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
                criteria = criteria.and(logidCri);
            }
            //In case of MSP
            if (CustomerInfoUtil.getInstance().isMSP()) {
                // Resource is joined only in this branch because CUSTOMER_ID is its only use here.
                // Outside MSP mode, this count applies no customer condition at all.
                Join resourceJoin = new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                selectQuery.addJoin(resourceJoin);
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL));
            }
            selectQuery.setCriteria(criteria);
            // COUNT without any grouping yields one aggregate row holding the number of joined
            // rows that pass the criteria.
            selectQuery.addSelectColumn(Column.getColumn("PatchClientScanStatus", "RESOURCE_ID").count());
            conn = relApi.getConnection();
            ds = relApi.executeQuery(selectQuery, conn);
            queryLogger.log(Level.INFO, RelationalAPI.getInstance().getSelectSQL(selectQuery));
            // Reads column 1 of each returned row; a later non-null value overwrites an earlier
            // one, and a null leaves count at 0.
            while (ds.next()) {
                Object value = ds.getValue(1);
                if (value != null) {
                    count = (Integer) value;
                }
            }
            ds.close();
        } catch (QueryConstructionException | SQLException ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving getScanFailedCount patch count: ", ex);
        } finally {
            // Closes the connection and the dataset, and swallows any exception from closing, so
            // the computed count is still returned.
            try {
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
            }
        }
        return count;
    }

    /**
     * Counts ResourceDeploymentStatus rows for managed computers (MANAGED_STATUS 61) of the
     * current customer, with no deployment-status filter. The customer condition is applied in
     * every mode, unlike in getScanFailedCount.
     */
    public int getDeploymentSysCount() {
        Integer count = 0;
        RelationalAPI relApi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            Long loginID = DMUserHandler.getLoginId("PatchMgmt");
            // The customer id is read up front because the CUSTOMER_ID criterion below is added
            // unconditionally.
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            boolean allManagedComputers = false;
            if (loginID != null) {
                allManagedComputers = DMUserHandler.isUserManagingAllComputers(loginID);
            }
            SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("ResourceDeploymentStatus"));
            Join managedJoin = new Join("ResourceDeploymentStatus", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(managedJoin);
            // Resource is always joined here because the customer criterion on it is always part
            // of the query.
            Join resJoin = new Join("ResourceDeploymentStatus", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(resJoin);
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            // The same per-login narrowing as in the other counts. A null login id reaches this
            // branch and filters on a null LOGIN_ID.
            if (!allManagedComputers) {
                Join userJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                selectQuery.addJoin(userJoin);
                Criteria logidCri = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
                criteria = criteria.and(logidCri);
            }
            selectQuery.setCriteria(criteria);
            // Counts joined rows rather than distinct resources, so a resource with two
            // deployment-status rows contributes 2.
            selectQuery.addSelectColumn(Column.getColumn("ResourceDeploymentStatus", "RESOURCE_ID").count());
            conn = relApi.getConnection();
            ds = relApi.executeQuery(selectQuery, conn);
            queryLogger.log(Level.INFO, RelationalAPI.getInstance().getSelectSQL(selectQuery));
            while (ds.next()) {
                Object value = ds.getValue(1);
                if (value != null) {
                    count = (Integer) value;
                }
            }
            ds.close();
        } catch (QueryConstructionException | SQLException ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving getDeploymentSysCount patch count: ", ex);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
            }
        }
        return count;
    }

    /**
     * Counts ResourceDeploymentStatus rows with DEPLOY_STATUS_ID 206 on managed computers of the
     * given customer. The caller supplies the customer and login instead of having them read from
     * the current context. A null loginId skips the all-computers check and applies the per-user
     * join with a null value.
     */
    public int getDeploymentFailedCount(Long customerId, Long loginId) {
        Integer count = 0;
        RelationalAPI relApi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            boolean allManagedComputers = false;
            if (loginId != null) {
                allManagedComputers = DMUserHandler.isUserManagingAllComputers(loginId);
            }
            SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("ResourceDeploymentStatus"));
            Join managedJoin = new Join("ResourceDeploymentStatus", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(managedJoin);
            // Joined unconditionally so that the CUSTOMER_ID criterion on Resource can always be
            // applied.
            selectQuery.addJoin(new Join("ResourceDeploymentStatus", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
            Criteria deploymentFailed = new Criteria(Column.getColumn("ResourceDeploymentStatus", "DEPLOY_STATUS_ID"), 206, QueryConstants.EQUAL);
            criteria = criteria.and(deploymentFailed);
            // customerId goes straight into an equality criterion; whatever the caller passes,
            // including null, becomes the comparison value.
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            if (!allManagedComputers) {
                Join userJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                selectQuery.addJoin(userJoin);
                Criteria logidCri = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                criteria = criteria.and(logidCri);
            }
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("ResourceDeploymentStatus", "RESOURCE_ID").count());
            conn = relApi.getConnection();
            ds = relApi.executeQuery(selectQuery, conn);
            queryLogger.log(Level.INFO, RelationalAPI.getInstance().getSelectSQL(selectQuery));
            while (ds.next()) {
                Object value = ds.getValue(1);
                if (value != null) {
                    count = (Integer) value;

                }
            }
            ds.close();
        } catch (QueryConstructionException | SQLException ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving getDeploymentFailedCount patch count: ", ex);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
            }
        }
        return count;
    }

    /**
     * Resolves the customer id and the "PatchMgmt" login from the current context and delegates.
     * For example, customer 5 and login 12 produce the same result as getDeploymentFailedCount(5L,
     * 12L).
     */
    @Deprecated
    public int getDeploymentFailedCount() {
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        Long loginID = DMUserHandler.getLoginId("PatchMgmt");
        return getDeploymentFailedCount(customerId, loginID);
    }

    /**
     * Counts ResourceToRebootDetails rows whose REBOOT_REQ_STATUS is true, for managed computers
     * (status 61) of the given customer, narrowed to the login's resources when it does not manage
     * all computers.
     */
    public int getRebootPendingComputersCount(Long customerId, Long loginId) {
        Integer count = 0;
        RelationalAPI relApi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            boolean allManagedComputers = false;
            if (loginId != null) {
                allManagedComputers = DMUserHandler.isUserManagingAllComputers(loginId);
            }
            SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("ResourceToRebootDetails"));
            // This inner join keeps only reboot rows whose resource also has deployment-status
            // rows. Each matching deployment-status row adds one joined row, so a resource with
            // three such rows counts as 3.
            selectQuery.addJoin(new Join("ResourceToRebootDetails", "ResourceDeploymentStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Join managedJoin = new Join("ResourceToRebootDetails", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(managedJoin);
            selectQuery.addJoin(new Join("ResourceToRebootDetails", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
            // The boolean literal true is compared directly with REBOOT_REQ_STATUS, so only rows
            // with that flag set are counted.
            Criteria rebootPending = new Criteria(Column.getColumn("ResourceToRebootDetails", "REBOOT_REQ_STATUS"), true, QueryConstants.EQUAL);
            criteria = criteria.and(rebootPending);
            if (!allManagedComputers) {
                Join userJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                selectQuery.addJoin(userJoin);
                Criteria logidCri = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                criteria = criteria.and(logidCri);
            }
            // Criteria are combined with AND, so adding the customer condition after the optional
            // login condition does not change the result.
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("ResourceToRebootDetails", "RESOURCE_ID").count());
            conn = relApi.getConnection();
            ds = relApi.executeQuery(selectQuery, conn);
            queryLogger.log(Level.INFO, RelationalAPI.getInstance().getSelectSQL(selectQuery));
            while (ds.next()) {
                Object value = ds.getValue(1);
                if (value != null) {
                    count = (Integer) value;

                }
            }
            ds.close();
        } catch (QueryConstructionException | SQLException ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving getRebootPendingComputersCount patch count: ", ex);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
            }
        }
        return count;
    }

    /**
     * Reads the "PatchMgmt" login and the current customer id, then delegates to the two-argument
     * count with them.
     */
    @Deprecated
    public int getRebootPendingComputersCount() {
        Long loginID = DMUserHandler.getLoginId("PatchMgmt");
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        return getRebootPendingComputersCount(customerId, loginID);
    }

    /**
     * Counts distinct patches in ScopeAffPatchStatus whose STATUS_ID is not 201 and that have no
     * CustomerPatchStatus status for this customer. The patches must also be not superseded and
     * belong to a summary scope linked to the login. Returns 0 without querying when the
     * customer's PATCH_APPROVAL setting is off.
     */
    public int getUnapprovedMissingCount() {
        Integer count = 0;
        RelationalAPI relApi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            Long loginID = DMUserHandler.getLoginId("PatchMgmt");
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
            // The early return still runs the finally block, but conn and ds are null at this
            // point, so nothing is closed.
            if (!isManualApprovedEnabled) {
                return count;
            }
            SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("ScopeAffPatchStatus"));
            Join techScopeRelJoin = new Join("ScopeAffPatchStatus", "TechnicianScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN);
            // The customer condition sits in the join condition rather than in WHERE. As a result,
            // the left join keeps patches that have no CustomerPatchStatus row for this customer,
            // and those rows come back with null status columns.
            Criteria customerPatchStatusJoinCriteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            customerPatchStatusJoinCriteria = customerPatchStatusJoinCriteria.and(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            Join customerPatch = new Join("ScopeAffPatchStatus", "CustomerPatchStatus", customerPatchStatusJoinCriteria, Join.LEFT_JOIN);
            Join patchJoin = new Join("ScopeAffPatchStatus", "Patch", new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
            // The inner join to PMPatchType drops patches that have no row there, even though no
            // column of that table is filtered or selected.
            Join pmpatchJoin = new Join("ScopeAffPatchStatus", "PMPatchType", new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
            Criteria criteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), 201, QueryConstants.NOT_EQUAL);
            // Combined with the left join, this keeps only patches with no customer status row, or
            // with a null status, for this customer.
            Criteria nullStatusCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), null, QueryConstants.EQUAL);
            Criteria techCriteria = new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), loginID, QueryConstants.EQUAL);
            Criteria superCedeCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
            // The summary-scope restriction for the customer is added only when the deployment is
            // MSP and the login manages all computers. Other logins are narrowed only by
            // TechnicianScopeRel.TECH_ID.
            if (CustomerInfoUtil.getInstance().isMSP() && DMUserHandler.isUserManagingAllComputers(loginID)) {
                Criteria customerCrit = new Criteria(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"), PatchUtil.getInstance().getSummaryScopeIdForCustomer(customerId), QueryConstants.EQUAL);
                criteria = criteria.and(customerCrit);
            }
            criteria = criteria.and(nullStatusCrit);
            criteria = criteria.and(techCriteria);
            criteria = criteria.and(superCedeCrit);
            // The provider receives the assembled criteria and returns the version used from here
            // on, which may carry extra patch conditions.
            criteria = EPMCriteriaProvider.getInstance().setPatchDBCriteriaForPatch(criteria); // adding filter for EPM

            selectQuery.setCriteria(criteria);
            selectQuery.addJoin(techScopeRelJoin);
            selectQuery.addJoin(patchJoin);
            selectQuery.addJoin(pmpatchJoin);
            selectQuery.addJoin(customerPatch);
            // DISTINCT inside COUNT keeps a patch that appears in several scope rows from
            // being counted more than once.
            selectQuery.setDistinct(true);
            // For example, if patch 7 appears in rows for three scopes linked to the login, it
            // adds 1 to the count, not 3.
            selectQuery.addSelectColumn(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID").distinct().count());
            conn = relApi.getConnection();
            ds = relApi.executeQuery(selectQuery, conn);
            queryLogger.log(Level.INFO, RelationalAPI.getInstance().getSelectSQL(selectQuery));
            while (ds.next()) {
                Object value = ds.getValue(1);
                if (value != null) {
                    count = (Integer) value;

                }
            }
            ds.close();
        } catch (QueryConstructionException | SQLException ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving getUnapprovedMissingCount patch count: ", ex);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
            }
        }
        return count;
    }
    /**
     * Counts ScopeAffPatchStatus rows whose STATUS_ID is not 201 and whose patch is not
     * superseded. The patch's PatchStoreLocation STATUS_ID must be 223, and the scope must be
     * linked to the current login through TechnicianScopeRel. The approval setting is not
     * consulted here, and no further criteria are passed to EPMCriteriaProvider.
     */
    public int getDownloadFailedMissingPatches() {
        Integer count = 0;
        RelationalAPI relApi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            Long loginID = DMUserHandler.getLoginId("PatchMgmt");
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                 SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("ScopeAffPatchStatus"));
            Join techScopeRelJoin = new Join("ScopeAffPatchStatus", "TechnicianScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN);
            // The inner join drops patches with no PatchStoreLocation row, so only patches with a
            // store entry can satisfy the 223 status test.
            Join patchStoreJoin = new Join("ScopeAffPatchStatus", "PatchStoreLocation", new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
            Join patchJoin = new Join("ScopeAffPatchStatus", "Patch", new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
            Criteria criteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), 201, QueryConstants.NOT_EQUAL);
           Criteria superCedeCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
            Criteria downloadFailCrit = new Criteria(Column.getColumn("PatchStoreLocation","STATUS_ID"), 223, QueryConstants.EQUAL);
            Criteria techCriteria = new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), loginID, QueryConstants.EQUAL);
            // Unlike getUnapprovedMissingCount, the customer's summary-scope restriction applies
            // in MSP mode whether or not the login manages all computers.
            if (CustomerInfoUtil.getInstance().isMSP()) {
                 Criteria customerCrit = new Criteria(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"), PatchUtil.getInstance().getSummaryScopeIdForCustomer(customerId), QueryConstants.EQUAL);
                 criteria = criteria.and(customerCrit);
             }
            criteria = criteria.and(downloadFailCrit);
            criteria = criteria.and(superCedeCrit);
            criteria = criteria.and(techCriteria);
            selectQuery.addJoin(techScopeRelJoin);
            selectQuery.addJoin(patchJoin);
            selectQuery.addJoin(patchStoreJoin);
            // There is no DISTINCT here, so a patch listed under two of the login's scopes, or
            // with two store-location rows, is counted once per joined row.
            selectQuery.addSelectColumn(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID").count());
            selectQuery.setCriteria(criteria);
            conn = relApi.getConnection();
            ds = relApi.executeQuery(selectQuery, conn);
            queryLogger.log(Level.INFO, RelationalAPI.getInstance().getSelectSQL(selectQuery));
            while (ds.next()) {
                Object value = ds.getValue(1);
                if (value != null) {
                    count = (Integer) value;
                }
            }
            // Reading stops when the dataset is exhausted; the finally block then closes both the
            // connection and the dataset, ignoring any close errors.
            ds.close();
        } catch (QueryConstructionException | SQLException ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving getDownloadFailedMissingPatches patch count: ", ex);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
            }
        }
        return count;
    }
}
