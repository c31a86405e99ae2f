/*
 * Keeps a role's home-page summary group in step with whether the role holds the data-usage
 * module, reacting to role add and update events from the authorization framework. Both events go
 * through one routine that looks up the role's summary group and the "Telecom report" summary id,
 * then checks two facts in the database: whether any module of the role links to an AaaRole whose
 * name starts with "MDM_DataUsage", and whether the role's summary group already holds the
 * "Telecom report" summary. A SummaryGroup row is added when the module is present and the mapping
 * absent, and deleted when the reverse holds; otherwise nothing changes. Database failures are
 * logged, not rethrown.
 */
package com.me.mdm.server.role;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.authorization.RoleEvent;
import com.me.devicemanagement.framework.server.authorization.RoleListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TelecomRoleListener implements RoleListener {

    /**
     * Shared logger for every event handler here; each caught DataAccessException is written at
     * SEVERE, so a failed sync does not propagate to the code raising the role event.
     */
    Logger logger = Logger.getLogger("TEMLogger");

    /**
     * A new role may already carry the data-usage module, so the same add-or-remove sync used for
     * updates is run.
     */
    @Override
    public void roleAdded(RoleEvent roleEvent) {
        try {
            addOrUpdateTelecomSummaryForGivenRole(roleEvent.roleID);
        } catch (DataAccessException exception) {
            logger.log(Level.SEVERE, "Exception in roleAdded TelecomRoleListener", exception);
        }
    }

    @Override
    public void roleDeleted(RoleEvent roleEvent) {

    }

    /**
     * Module changes on an existing role can switch the module on or off, so the sync is re-run;
     * it decides from current database state, using only the role id from the event.
     */
    @Override
    public void roleUpdated(RoleEvent roleEvent) {
        try {
            addOrUpdateTelecomSummaryForGivenRole(roleEvent.roleID);
        } catch (DataAccessException exception) {
            logger.log(Level.SEVERE, "Exception in roleUpdated TelecomRoleListener", exception);
        }
    }

    /**
     * Both lookups run before the checks so the ids are ready for either branch. The two
     * conditions are exclusive: module present with no mapping adds a row pairing summaryGroupId
     * with summaryId; module absent with a mapping deletes exactly that pair; the other two
     * combinations leave the table untouched, so repeated events for the same role change nothing
     * once the state matches.
     */
    private void addOrUpdateTelecomSummaryForGivenRole(Long umRoleId) throws DataAccessException {
        Long summaryGroupId = getSummaryGroupIdForGivenRole(umRoleId);
        Long summaryId = getTelecomGraphId();
        if (doesThisRoleHasTelecomModule(umRoleId) && !doesThisRoleHasTelecomSummaryMapped(umRoleId)) {
            logger.log(Level.INFO, "Mapping summaryId {0} with Ssummary group {1} for roleId {2}", new Object[]{summaryId, summaryGroupId, umRoleId});
            // A fresh WritableDataObject holds just the one new row, so DataAccess.add inserts
            // only that SummaryGroup entry.
            DataObject dataObject = new WritableDataObject();
            Row summaryGroupRow = new Row("SummaryGroup");
            summaryGroupRow.set("SUMMARYGROUP_ID", summaryGroupId);
            summaryGroupRow.set("SUMMARY_ID", summaryId);
            dataObject.addRow(summaryGroupRow);
            DataAccess.add(dataObject);
        } 
        else if (!doesThisRoleHasTelecomModule(umRoleId) && doesThisRoleHasTelecomSummaryMapped(umRoleId)) {
            logger.log(Level.INFO, "Deleting summary {0} from summary group {1} for role {2}", new Object[]{summaryId, summaryGroupId, umRoleId});
            // Deletion is narrowed by both columns so only the telecom summary leaves the group,
            // while other summaries in the same group stay.
            DeleteQuery deleteQuery = new DeleteQueryImpl("SummaryGroup");
            Criteria summaryGroupCriteria = new Criteria(Column.getColumn("SummaryGroup", "SUMMARYGROUP_ID"), summaryGroupId, QueryConstants.EQUAL);
            Criteria summaryIdCriteria = new Criteria(Column.getColumn("SummaryGroup", "SUMMARY_ID"), summaryId, QueryConstants.EQUAL);
            deleteQuery.setCriteria(summaryGroupCriteria.and(summaryIdCriteria));
            DataAccess.delete(deleteQuery);
        }
    }

    /**
     * Walks RoleSummaryGroupMapping to SummaryGroup to HomePageSummary with inner joins, so a
     * result exists only if the role's group contains a summary named "Telecom report"; any match
     * counts, and an empty DataObject means no mapping.
     */
    private Boolean doesThisRoleHasTelecomSummaryMapped(Long umRoleId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RoleSummaryGroupMapping"));
        selectQuery.addJoin(new Join("RoleSummaryGroupMapping", "SummaryGroup", new String[]{"SUMMARYGROUP_ID"}, new String[]{"SUMMARYGROUP_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("SummaryGroup", "HomePageSummary", new String[]{"SUMMARY_ID"}, new String[]{"SUMMARY_ID"}, Join.INNER_JOIN));
        Criteria umRoleCriteria = new Criteria(new Column("RoleSummaryGroupMapping", "UM_ROLE_ID"), umRoleId, QueryConstants.EQUAL);
        Criteria telecomSummaryCriteria = new Criteria(new Column("HomePageSummary", "SUMMARY_NAME"), "Telecom report", QueryConstants.EQUAL, Boolean.FALSE.booleanValue());
        selectQuery.setCriteria(umRoleCriteria.and(telecomSummaryCriteria));
        selectQuery.addSelectColumn(new Column("HomePageSummary", "SUMMARY_ID"));

        DataObject dataObject = DataAccess.get(selectQuery);
        return !dataObject.isEmpty();
    }

    /**
     * Follows the role's module links to UMModule and then to AaaRole, keeping rows whose AaaRole
     * name starts with "MDM_DataUsage"; because this is a prefix match, any role name with that
     * beginning qualifies. A non-empty result means the role has the module.
     */
    private Boolean doesThisRoleHasTelecomModule(Long umRoleId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UMRoleModuleRelation"));
        selectQuery.addJoin(new Join("UMRoleModuleRelation", "UMModule", new String[]{"UM_MODULE_ID"}, new String[]{"UM_MODULE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("UMModule", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        Criteria umRoleCriteria = new Criteria(Column.getColumn("UMRoleModuleRelation", "UM_ROLE_ID"), umRoleId, QueryConstants.EQUAL);
        Criteria roleNameCriteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "MDM_DataUsage", QueryConstants.STARTS_WITH);
        selectQuery.setCriteria(umRoleCriteria.and(roleNameCriteria));
        selectQuery.addSelectColumn(new Column("UMRoleModuleRelation", "UM_ROLE_ID"));
        selectQuery.addSelectColumn(new Column("UMRoleModuleRelation", "UM_MODULE_ID"));

        DataObject dataObject = DataAccess.get(selectQuery);
        return !dataObject.isEmpty();
    }

    /**
     * Returns the SUMMARYGROUP_ID from the first mapping row for the role, or null when the role
     * has no mapping joined to a SummaryGroup row; if several rows match, only the first value is
     * used.
     */
    private Long getSummaryGroupIdForGivenRole(Long umRoleId) throws DataAccessException {
        Long summaryGroupId = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RoleSummaryGroupMapping"));
        selectQuery.addJoin(new Join("RoleSummaryGroupMapping", "SummaryGroup", new String[]{"SUMMARYGROUP_ID"}, new String[]{"SUMMARYGROUP_ID"}, Join.INNER_JOIN));
        Criteria roleCriteria = new Criteria(new Column("RoleSummaryGroupMapping", "UM_ROLE_ID"), umRoleId, QueryConstants.EQUAL);
        selectQuery.setCriteria(roleCriteria);
        selectQuery.addSelectColumn(new Column("SummaryGroup", "SUMMARY_ID"));
        selectQuery.addSelectColumn(new Column("SummaryGroup", "SUMMARYGROUP_ID"));
        
        DataObject summaryGroupDO = DataAccess.get(selectQuery);
        if(!summaryGroupDO.isEmpty()) {
            summaryGroupId = (Long) summaryGroupDO.getFirstValue("SummaryGroup", "SUMMARYGROUP_ID");
        }
        return summaryGroupId;
    }

    /**
     * Looks up the HomePageSummary named "Telecom report" and returns its SUMMARY_ID, or null when
     * no such summary exists; with more than one match, the first value returned is used.
     */
    private Long getTelecomGraphId() throws DataAccessException {
        Long homePageId = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HomePageSummary"));
        Criteria graphNameCriteria = new Criteria(new Column("HomePageSummary", "SUMMARY_NAME"), "Telecom report", QueryConstants.EQUAL, false);
        selectQuery.setCriteria(graphNameCriteria);
        selectQuery.addSelectColumn(new Column("HomePageSummary", "SUMMARY_ID"));

        DataObject homePageDO = DataAccess.get(selectQuery);
        if(!homePageDO.isEmpty()) {
            homePageId = (Long) homePageDO.getFirstValue("HomePageSummary", "SUMMARY_ID");
        }
        return homePageId;
    }
}
