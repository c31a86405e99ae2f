/*
 * Builds the database query behind a per-computer deployment status view for one task, given by
 * the taskId request parameter. getSelectQuery wraps a base query (task, collection resources,
 * resource and managed computer) as a derived table named baseQuery, and outerQuery joins scan,
 * OS, agent contact, branch, live status, wake-on-LAN and deployment log tables around it. A flat
 * reference query with the same tables and column aliases is built next to it and passed with the
 * nested query to rearrangeJoins. setCriteria then turns request filters into WHERE conditions on
 * the inner query, adding any join a filter needs, before search, the superclass criteria and
 * sorting are applied.
 */
package com.me.uems.patch_mgmt.deployment.apd.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.webclient.common.DCMetaQueryVRAction;
import com.me.dc.patch.util.PatchUtils;

import java.sql.Types;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * View controller that supplies the select query and its request-driven criteria; the framework
 * calls getSelectQuery (through fetchAndCacheSelectQuery) and then setCriteria on the query it
 * returned.
 */
public class APDSystemViewController extends DCMetaQueryVRAction {

    /**
     * Class-wide logger for query-building failures and for the final SQL string.
     */
    private static final Logger out = Logger.getLogger(APDSystemViewController.class.getName());

    /**
     * Assembles the nested query in a fixed order: base query, derived-table wrapper, outer joins,
     * then the optional swap for rearrangeJoins' result. Any exception on the way is logged and
     * swallowed. If it happens before metaQuery is assigned (for example taskId missing or not a
     * number, so Long.valueOf throws in getBaseQuery), null is returned. If it happens later, the
     * partly built query is returned.
     */
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) {
        SelectQuery metaQuery = null;
        try {
            SelectQuery subQuery = getBaseQuery(viewCtx);

            // The alias baseQuery must match the table name used by the baseQuery select columns
            // added in outerQuery, or those outer columns would not resolve to this derived table.
            DerivedTable baseQueryDtab = new DerivedTable("baseQuery", subQuery);
            metaQuery = new SelectQueryImpl(baseQueryDtab);

            // outerQuery changes metaQuery in place, adding joins and columns; it returns nothing.
            outerQuery(metaQuery, viewCtx);

            // The reference query is a flat form of the same joins and columns. It is built only
            // to be handed to rearrangeJoins with the nested query.
            SelectQuery referenceQuery = getReferenceQuery(viewCtx);
            SelectQuery interChangedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);

            // A null from rearrangeJoins keeps the nested query as built; any other result
            // replaces it entirely.
            if(interChangedQuery != null) {
                metaQuery = interChangedQuery;
            }

        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception while constructing Select Query for APD System View Controller: " + e);
        }
        return metaQuery;
    }

    /**
     * Applies request filters to the inner query held by metaQuery, then search, superclass
     * criteria and sorting. Everything runs inside one try, so the first failure (such as a
     * non-numeric branchOffice) logs and skips every later step, including setting the criteria
     * already collected. Example: deployStatusId=3, liveStatusFilter=-1, customGroup=all,
     * branchOffice and domain absent gives the single condition CollnToResources.STATUS = 3 on the
     * inner query.
     */
    @Override
    public void setCriteria(SelectQuery metaQuery, ViewContext viewCtx) {
        try {
            // The filters below go on this inner query, where the raw tables such as Resource and
            // CollnToResources are still visible by name. The outer query sees them only through
            // aliased derived-table columns.
            SelectQuery subQuery = getSubQueryFromMetaQuery(metaQuery);

            HttpServletRequest request = viewCtx.getRequest();
            String viewName = viewCtx.getUniqueId();

            // Starts null so the first filter that applies creates the Criteria, and each later
            // one is ANDed onto it.
            Criteria criteria = null;

            String deoployStatusID = request.getParameter("deployStatusId");

            // A value of -1 means no status filter. A non-numeric value throws
            // NumberFormatException here, which the outer catch logs.
            if(deoployStatusID != null && Long.valueOf(deoployStatusID) != -1) {
                Long statusID = Long.valueOf(deoployStatusID);
                if(criteria == null) {
                    criteria = new Criteria(new Column("CollnToResources", "STATUS"), statusID, QueryConstants.EQUAL);
                } else {
                    criteria = criteria.and(new Criteria(new Column("CollnToResources", "STATUS"), statusID, QueryConstants.EQUAL));
                }
            }

            String liveStatusID = request.getParameter("liveStatusFilter");

            // Same -1 convention as the deploy status filter; a live status filter also needs
            // ResourceLiveStatus joined inside the inner query.
            if(liveStatusID != null && Long.valueOf(liveStatusID) != -1) {
                Long statusID = Long.valueOf(liveStatusID);
                // The join is added only when the table list does not already contain it, so
                // repeated calls do not add a duplicate join to the same table.
                if(!subQuery.getTableList().contains("ResourceLiveStatus")){
                    // Inner join, so computers with no ResourceLiveStatus row drop out of the
                    // result whenever this filter is active.
                    subQuery.addJoin(new Join("Resource","ResourceLiveStatus",new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
                }
                if(criteria == null) {
                    criteria = new Criteria(new Column("ResourceLiveStatus", "STATUS"), statusID, QueryConstants.EQUAL);
                } else {
                    criteria = criteria.and(new Criteria(new Column("ResourceLiveStatus", "STATUS"), statusID, QueryConstants.EQUAL));
                }
            }

            String customGroupID = request.getParameter("customGroup");

            // The literal "all" or an absent parameter means no group filter; any other value is
            // passed unparsed to PatchUtils.
            if(customGroupID != null && !customGroupID.equals("all")) {
                if(!subQuery.getTableList().contains("CustomGroupMemberRel")){
                    // Group membership links Resource.RESOURCE_ID to
                    // CustomGroupMemberRel.MEMBER_RESOURCE_ID, not to a column of the same name.
                    subQuery.addJoin(new Join("Resource","CustomGroupMemberRel",new String[] {"RESOURCE_ID"},new String[] {"MEMBER_RESOURCE_ID"},Join.INNER_JOIN));
                }

                // The group filter matches any group in this set, not only the requested id,
                // through the IN condition below.
                Set groupIdSet = PatchUtils.getAllAssociatedGroupId(customGroupID);

                if(criteria == null) {
                    criteria = new Criteria(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupIdSet.toArray(), QueryConstants.IN);
                } else {
                    // This uses the column-value-operator form of and(), the same condition as the
                    // constructor form in the first branch.
                    criteria = criteria.and(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupIdSet.toArray(), QueryConstants.IN);
                }
            }

            String branchOfficeID = request.getParameter("branchOffice");

            // "all" or absent means no branch filter; otherwise the value must parse as a Long
            // further down, or the exception ends this method.
            if(branchOfficeID != null && !branchOfficeID.equals("all")) {
                if(!subQuery.getTableList().contains("BranchMemberResourceRel")){
                    subQuery.addJoin(new Join("Resource","BranchMemberResourceRel",new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
                }
                if(criteria == null) {
                    criteria = new Criteria(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), Long.valueOf(branchOfficeID), QueryConstants.EQUAL);
                } else {
                    criteria = criteria.and(new Criteria(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), Long.valueOf(branchOfficeID), QueryConstants.EQUAL));
                }
            }

            String domainName = request.getParameter("domain");

            // Domain is compared as a plain string for equality against
            // Resource.DOMAIN_NETBIOS_NAME, with no parsing.
            if(domainName != null && !domainName.equals("all")) {
                if(criteria == null) {
                    criteria = new Criteria(new Column("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL);
                } else {
                    criteria = criteria.and(new Criteria(new Column("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL));
                }
            }

            // setCriteria is called only when some filter applied, so an unfiltered request leaves
            // the inner query's existing criteria untouched.
            if(criteria != null) {
                subQuery.setCriteria(criteria);
            }

            // Search is applied only when both SEARCH_COLUMN and SEARCH_VALUE are non-empty, and
            // it is given the outer metaQuery rather than the inner query.
            if(request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0) {       //Setting search criteria based on search value.
                if(request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {
                    setSearchCriteria(metaQuery, viewCtx);
                }
            }

            // Every select column of the inner query is typed VARCHAR before the superclass
            // criteria step receives that query.
            for (Column column : subQuery.getSelectColumns()) {
                    column.setType(Types.VARCHAR);
            }

            // The superclass receives the inner query here, not metaQuery, so its criteria land
            // alongside the filters above.
            super.setCriteria(subQuery, viewCtx);

            // Sorting is applied to the outer query, whose select columns carry the aliases shown
            // in the view.
            setColumnSort(metaQuery, viewCtx);

            // The SQL is generated from the fully prepared outer query and logged at INFO under
            // the view's unique id, once per call.
            String query = RelationalAPI.getInstance().getSelectSQL(metaQuery);
            out.log(Level.INFO,viewName+" Meta Sql String: "+query);
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception while constructing Criteria for APD System View Controller: " + e);
        }
    }

    /**
     * Builds the inner query: the collections of one task, their resources and each resource's
     * managed computer, all with inner joins. A resource with no ManagedComputer row is left out.
     * Each select column is aliased "Table.COLUMN", and that alias becomes the column name the
     * outer query uses on the derived table.
     */
    private SelectQuery getBaseQuery(ViewContext viewCtx){
        HttpServletRequest request = viewCtx.getRequest();
        String taskID = request.getParameter("taskId");

        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("TaskToCollection"));

        // The task id condition sits in the ON clause of this inner join. That restricts
        // CollnToResources rows to the task's collections just as a WHERE clause would.
        Criteria collnToResCriteria = new Criteria(Column.getColumn("TaskToCollection", "COLLECTION_ID"), Column.getColumn("CollnToResources", "COLLECTION_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("TaskToCollection", "TASK_ID"),  Long.valueOf(taskID), QueryConstants.EQUAL));
        subQuery.addJoin(new Join("TaskToCollection", "CollnToResources",collnToResCriteria, Join.INNER_JOIN));

        subQuery.addJoin(new Join("CollnToResources", "Resource",new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));

        subQuery.addJoin(new Join("Resource", "ManagedComputer",new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));

        // Resource.RESOURCE_ID is the key for most outer joins, so renaming or dropping this alias
        // breaks them.
        subQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));

        subQuery.addSelectColumn(new Column("Resource", "NAME", "Resource.NAME"));

        subQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));

        // Selected so the outer LiveStatusSettings join can match on the customer.
        subQuery.addSelectColumn(new Column("Resource", "CUSTOMER_ID", "Resource.CUSTOMER_ID"));

        subQuery.addSelectColumn(new Column("ManagedComputer", "AGENT_VERSION", "ManagedComputer.AGENT_VERSION"));

        subQuery.addSelectColumn(new Column("ManagedComputer", "AGENT_INSTALLED_ON", "ManagedComputer.AGENT_INSTALLED_ON"));

        subQuery.addSelectColumn(new Column("ManagedComputer", "AGENT_INSTALLED_DIR", "ManagedComputer.AGENT_INSTALLED_DIR"));

        subQuery.addSelectColumn(new Column("ManagedComputer", "FRIENDLY_NAME", "ManagedComputer.FRIENDLY_NAME"));

        subQuery.addSelectColumn(new Column("CollnToResources", "AGENT_APPLIED_TIME", "CollnToResources.AGENT_APPLIED_TIME"));

        subQuery.addSelectColumn(new Column("CollnToResources", "STATUS", "CollnToResources.STATUS"));

        subQuery.addSelectColumn(new Column("CollnToResources", "REMARKS", "CollnToResources.REMARKS"));

        subQuery.addSelectColumn(new Column("CollnToResources", "REMARKS_ARGS", "CollnToResources.REMARKS_ARGS"));

        // CollnToResources.COLLECTION_ID and RESOURCE_ID are kept for the outer Collection,
        // PatchDeployedTimeForColln and CollnToWOLTaskRel joins.
        subQuery.addSelectColumn(new Column("CollnToResources", "COLLECTION_ID", "CollnToResources.COLLECTION_ID"));

        subQuery.addSelectColumn(new Column("CollnToResources", "RESOURCE_ID", "CollnToResources.RESOURCE_ID"));

        subQuery.addSelectColumn(new Column("TaskToCollection", "COLLECTION_ID", "TaskToCollection.COLLECTION_ID"));

        return subQuery;
    }

    /**
     * Adds the outer joins and columns around the baseQuery derived table. Joins from the derived
     * table name its columns by their inner aliases, such as "Resource.RESOURCE_ID". Joins between
     * two outer tables use plain column names. INNER joins (Collection, PatchMgmtOSInfo,
     * BranchMemberResourceRel, BranchOfficeDetails, ResourceLiveStatus, Computer, OSFamily) drop
     * computers missing those rows; LEFT joins keep them with null columns.
     */
    private void outerQuery(SelectQuery metaQuery, ViewContext viewCtx) throws Exception {
        // The derived table is looked up from metaQuery, so this must run after getSelectQuery has
        // built metaQuery on it.
        DerivedTable subQueryDTable = getBaseQueryDerivedTable(metaQuery);

        metaQuery.addJoin(new Join(subQueryDTable, Table.getTable("Collection"), new String[]{"CollnToResources.COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));

        // Deployed-time rows are matched on both collection and resource, giving at most one row
        // per computer and collection when that pair is unique in the table.
        Criteria patchDeployedTimeForCollnCriteria = new Criteria(Column.getColumn(subQueryDTable.getTableAlias(), "CollnToResources.COLLECTION_ID"), Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn(subQueryDTable.getTableAlias(), "CollnToResources.RESOURCE_ID"),  Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL));

        metaQuery.addJoin(new Join(subQueryDTable, Table.getTable("PatchDeployedTimeForColln"), patchDeployedTimeForCollnCriteria, Join.LEFT_JOIN));

        metaQuery.addJoin(new Join(subQueryDTable, Table.getTable("PatchClientScanStatus"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));

        metaQuery.addJoin(new Join(subQueryDTable, Table.getTable("PatchMgmtOSInfo"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        // OSLanguage hangs off PatchMgmtOSInfo, so this join has to come after the PatchMgmtOSInfo
        // join.
        metaQuery.addJoin(new Join("PatchMgmtOSInfo", "OSLanguage", new String[]{"LANGUAGEID"}, new String[]{"LANGUAGEID"}, Join.LEFT_JOIN));

        metaQuery.addJoin(new Join(subQueryDTable, Table.getTable("AgentContact"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));

        // Branch details need two hops: the membership row from the derived table, then
        // BranchOfficeDetails through BRANCH_OFFICE_ID.
        metaQuery.addJoin(new Join(subQueryDTable, Table.getTable("BranchMemberResourceRel"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        metaQuery.addJoin(new Join("BranchMemberResourceRel","BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));

        metaQuery.addJoin(new Join(subQueryDTable, Table.getTable("ResourceLiveStatus"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        metaQuery.addJoin(new Join(subQueryDTable, Table.getTable("Computer"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        metaQuery.addJoin(new Join(subQueryDTable, Table.getTable("LiveStatusSettings"), new String[]{"Resource.CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN));

        // OSFamily is reached through Computer, so the Computer join must be added first.
        metaQuery.addJoin(new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.INNER_JOIN));

        metaQuery.addJoin(new Join(subQueryDTable, Table.getTable("CollnToWOLTaskRel"), new String[]{"CollnToResources.COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));

        // The wake-on-LAN row is picked by the task from CollnToWOLTaskRel and by the resource
        // from the derived table. A computer with no such row keeps null WOL columns because of
        // the LEFT join.
        Criteria wakeOnTaskResourceRelCriteria = new Criteria(Column.getColumn("WakeOnTaskResourceRel", "TASK_ID"), Column.getColumn("CollnToWOLTaskRel", "TASK_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("WakeOnTaskResourceRel", "RESOURCE_ID"),  Column.getColumn(subQueryDTable.getTableAlias(), "Resource.RESOURCE_ID"), QueryConstants.EQUAL));

        metaQuery.addJoin(new Join("CollnToWOLTaskRel", "WakeOnTaskResourceRel",wakeOnTaskResourceRelCriteria, Join.LEFT_JOIN));

        // Deployment logs are matched on the outer Collection table's id and the derived table's
        // resource id, so the Collection join must already be present.
        Criteria deploymentLogsCriteria = new Criteria(Column.getColumn("DeploymentLogs", "COLLECTION_ID"), Column.getColumn("Collection", "COLLECTION_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("DeploymentLogs", "RESOURCE_ID"),  Column.getColumn(subQueryDTable.getTableAlias(), "Resource.RESOURCE_ID"), QueryConstants.EQUAL));

        metaQuery.addJoin(new Join("Collection", "DeploymentLogs",deploymentLogsCriteria, Join.LEFT_JOIN));

        //add columns using alias
        metaQuery.addSelectColumn(new Column("Collection", "MODIFIED_TIME", "Collection.MODIFIED_TIME"));

        metaQuery.addSelectColumn(new Column("PatchDeployedTimeForColln", "AGENT_DEPLOYED_TIME", "PatchDeployedTimeForColln.AGENT_DEPLOYED_TIME"));

        metaQuery.addSelectColumn(new Column("PatchDeployedTimeForColln", "MISSING_PATCHES", "PatchDeployedTimeForColln.MISSING_PATCHES"));

        metaQuery.addSelectColumn(new Column("PatchDeployedTimeForColln", "FAILED_PATCHES", "PatchDeployedTimeForColln.FAILED_PATCHES"));

        metaQuery.addSelectColumn(new Column("PatchDeployedTimeForColln", "INSTALLED_PATCHES", "PatchDeployedTimeForColln.INSTALLED_PATCHES"));

        metaQuery.addSelectColumn(new Column("PatchClientScanStatus", "LAST_SCAN_TIME", "PatchClientScanStatus.LAST_SCAN_TIME"));

        metaQuery.addSelectColumn(new Column("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN", "PatchClientScanStatus.LAST_SUCCESSFUL_SCAN"));

        metaQuery.addSelectColumn(new Column("PatchClientScanStatus", "SCAN_STATUS_ID", "PatchClientScanStatus.SCAN_STATUS_ID"));

        metaQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));

        metaQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));

        metaQuery.addSelectColumn(new Column("OSLanguage", "I18N", "OSLanguage.I18N"));

        metaQuery.addSelectColumn(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));

        metaQuery.addSelectColumn(new Column("AgentContact", "LAST_BOOTUP_TIME", "AgentContact.LAST_BOOTUP_TIME"));

        metaQuery.addSelectColumn(new Column("AgentContact", "LOGGED_ON_USERS", "AgentContact.LOGGED_ON_USERS"));

        metaQuery.addSelectColumn(new Column("AgentContact", "LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME"));

        metaQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));

        metaQuery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));

        metaQuery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));

        metaQuery.addSelectColumn(new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));

        metaQuery.addSelectColumn(new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));

        metaQuery.addSelectColumn(new Column("OSFamily", "OSFLAVOR_ID", "OSFamily.OSFLAVOR_ID"));

        metaQuery.addSelectColumn(new Column("WakeOnTaskResourceRel", "WOL_STATUS", "WakeOnTaskResourceRel.WOL_STATUS"));

        metaQuery.addSelectColumn(new Column("WakeOnTaskResourceRel", "REMARKS", "WakeOnTaskResourceRel.REMARKS"));

        metaQuery.addSelectColumn(new Column("DeploymentLogs", "STATUS_VERSION", "DeploymentLogs.STATUS_VERSION"));

        metaQuery.addSelectColumn(new Column("DeploymentLogs", "CHECKSUM", "DeploymentLogs.CHECKSUM"));

        metaQuery.addSelectColumn(new Column("DeploymentLogs", "CHECKSUM_TYPE", "DeploymentLogs.CHECKSUM_TYPE"));

        metaQuery.addSelectColumn(new Column("DeploymentLogs", "DEPLOYMENT_LOG_PATH", "DeploymentLogs.DEPLOYMENT_LOG_PATH"));


        // Columns read back from the derived table use table "baseQuery" and the inner alias as
        // the column name, keeping the same alias in the output.
        metaQuery.addSelectColumn(new Column("baseQuery", "Resource.NAME", "Resource.NAME"));

        metaQuery.addSelectColumn(new Column("baseQuery", "Resource.RESOURCE_ID", "Resource.RESOURCE_ID"));

        metaQuery.addSelectColumn(new Column("baseQuery", "Resource.DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));

        metaQuery.addSelectColumn(new Column("baseQuery", "CollnToResources.STATUS", "CollnToResources.STATUS"));

        metaQuery.addSelectColumn(new Column("baseQuery", "CollnToResources.AGENT_APPLIED_TIME", "CollnToResources.AGENT_APPLIED_TIME"));

        metaQuery.addSelectColumn(new Column("baseQuery", "ManagedComputer.AGENT_VERSION", "ManagedComputer.AGENT_VERSION"));

        metaQuery.addSelectColumn(new Column("baseQuery", "ManagedComputer.AGENT_INSTALLED_ON", "ManagedComputer.AGENT_INSTALLED_ON"));

        metaQuery.addSelectColumn(new Column("baseQuery", "ManagedComputer.AGENT_INSTALLED_DIR", "ManagedComputer.AGENT_INSTALLED_DIR"));

        metaQuery.addSelectColumn(new Column("baseQuery", "CollnToResources.REMARKS", "CollnToResources.REMARKS"));

        metaQuery.addSelectColumn(new Column("baseQuery", "CollnToResources.REMARKS_ARGS", "CollnToResources.REMARKS_ARGS"));

        metaQuery.addSelectColumn(new Column("baseQuery", "ManagedComputer.FRIENDLY_NAME", "ManagedComputer.FRIENDLY_NAME"));

        metaQuery.addSelectColumn(new Column("baseQuery", "TaskToCollection.COLLECTION_ID", "TaskToCollection.COLLECTION_ID"));
    }

    /**
     * Builds the flat form of the nested query, with the same tables joined directly to Resource,
     * CollnToResources or Collection, the same join types and the same "Table.COLUMN" aliases. It
     * reads and parses taskId again, so it throws under the same conditions as getBaseQuery. Its
     * result is used only as the reference argument to rearrangeJoins.
     */
    private SelectQuery getReferenceQuery(ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        String taskID = request.getParameter("taskId");

        SelectQuery referenceQuery = new SelectQueryImpl(Table.getTable("TaskToCollection"));

        Criteria collnToResCriteria = new Criteria(Column.getColumn("TaskToCollection", "COLLECTION_ID"), Column.getColumn("CollnToResources", "COLLECTION_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("TaskToCollection", "TASK_ID"),  Long.valueOf(taskID), QueryConstants.EQUAL));
        referenceQuery.addJoin(new Join("TaskToCollection", "CollnToResources",collnToResCriteria, Join.INNER_JOIN));

        // Here Collection is joined from CollnToResources, where the nested query joins it from
        // the derived table's CollnToResources.COLLECTION_ID.
        referenceQuery.addJoin(new Join("CollnToResources", "Collection",new String[] {"COLLECTION_ID"},new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));

        referenceQuery.addJoin(new Join("CollnToResources", "Resource",new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));

        Criteria patchDeployedTimeForCollnCriteria = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"),  Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL));
        referenceQuery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln",patchDeployedTimeForCollnCriteria, Join.LEFT_JOIN));

        referenceQuery.addJoin(new Join("Resource", "ManagedComputer",new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));

        referenceQuery.addJoin(new Join("Resource", "PatchClientScanStatus",new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"}, Join.LEFT_JOIN));

        referenceQuery.addJoin(new Join("Resource", "PatchMgmtOSInfo",new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));

        referenceQuery.addJoin(new Join("PatchMgmtOSInfo", "OSLanguage",new String[] {"LANGUAGEID"},new String[] {"LANGUAGEID"}, Join.LEFT_JOIN));

        referenceQuery.addJoin(new Join("Resource", "AgentContact",new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},Join.LEFT_JOIN));

        referenceQuery.addJoin(new Join("Resource", "BranchMemberResourceRel",new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},Join.INNER_JOIN));

        referenceQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails",new String[] {"BRANCH_OFFICE_ID"},new String[] {"BRANCH_OFFICE_ID"},Join.INNER_JOIN));

        referenceQuery.addJoin(new Join("Resource", "ResourceLiveStatus",new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));

        referenceQuery.addJoin(new Join("Resource", "Computer",new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));

        // LiveStatusSettings is matched by customer, not by resource, so every computer of one
        // customer shares the same settings row.
        referenceQuery.addJoin(new Join("Resource", "LiveStatusSettings",new String[] {"CUSTOMER_ID"},new String[] {"CUSTOMER_ID"}, Join.LEFT_JOIN));

        referenceQuery.addJoin(new Join("CollnToResources", "CollnToWOLTaskRel",new String[] {"COLLECTION_ID"},new String[] {"COLLECTION_ID"},Join.LEFT_JOIN));

        referenceQuery.addJoin(new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"},new String[]{"OSFAMILY_ID"}, Join.INNER_JOIN));

        // Same two-part match as the nested query, but the resource side is the real Resource
        // table instead of the derived-table column.
        Criteria wakeOnTaskResourceRelCriteria = new Criteria(Column.getColumn("WakeOnTaskResourceRel", "TASK_ID"), Column.getColumn("CollnToWOLTaskRel", "TASK_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("WakeOnTaskResourceRel", "RESOURCE_ID"),  Column.getColumn("Resource", "RESOURCE_ID"), QueryConstants.EQUAL));
        referenceQuery.addJoin(new Join("CollnToWOLTaskRel", "WakeOnTaskResourceRel",wakeOnTaskResourceRelCriteria, Join.LEFT_JOIN));

        Criteria deploymentLogsCriteria = new Criteria(Column.getColumn("DeploymentLogs", "COLLECTION_ID"), Column.getColumn("Collection", "COLLECTION_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("DeploymentLogs", "RESOURCE_ID"),  Column.getColumn("Resource", "RESOURCE_ID"), QueryConstants.EQUAL));
        referenceQuery.addJoin(new Join("Collection", "DeploymentLogs",deploymentLogsCriteria, Join.LEFT_JOIN));

        //add columns
        referenceQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));

        referenceQuery.addSelectColumn(new Column("Resource", "NAME", "Resource.NAME"));

        referenceQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));

        referenceQuery.addSelectColumn(new Column("ManagedComputer", "AGENT_VERSION", "ManagedComputer.AGENT_VERSION"));

        referenceQuery.addSelectColumn(new Column("ManagedComputer", "AGENT_INSTALLED_ON", "ManagedComputer.AGENT_INSTALLED_ON"));

        referenceQuery.addSelectColumn(new Column("ManagedComputer", "AGENT_INSTALLED_DIR", "ManagedComputer.AGENT_INSTALLED_DIR"));

        referenceQuery.addSelectColumn(new Column("ManagedComputer", "FRIENDLY_NAME", "ManagedComputer.FRIENDLY_NAME"));

        referenceQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));

        referenceQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));

        referenceQuery.addSelectColumn(new Column("PatchDeployedTimeForColln", "AGENT_DEPLOYED_TIME", "PatchDeployedTimeForColln.AGENT_DEPLOYED_TIME"));

        referenceQuery.addSelectColumn(new Column("PatchDeployedTimeForColln", "MISSING_PATCHES", "PatchDeployedTimeForColln.MISSING_PATCHES"));

        referenceQuery.addSelectColumn(new Column("PatchDeployedTimeForColln", "FAILED_PATCHES", "PatchDeployedTimeForColln.FAILED_PATCHES"));

        referenceQuery.addSelectColumn(new Column("PatchDeployedTimeForColln", "INSTALLED_PATCHES", "PatchDeployedTimeForColln.INSTALLED_PATCHES"));

        referenceQuery.addSelectColumn(new Column("CollnToResources", "AGENT_APPLIED_TIME", "CollnToResources.AGENT_APPLIED_TIME"));

        referenceQuery.addSelectColumn(new Column("CollnToResources", "STATUS", "CollnToResources.STATUS"));

        referenceQuery.addSelectColumn(new Column("CollnToResources", "REMARKS", "CollnToResources.REMARKS"));

        referenceQuery.addSelectColumn(new Column("CollnToResources", "REMARKS_ARGS", "CollnToResources.REMARKS_ARGS"));

        referenceQuery.addSelectColumn(new Column("OSLanguage", "I18N", "OSLanguage.I18N"));

        referenceQuery.addSelectColumn(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));

        referenceQuery.addSelectColumn(new Column("AgentContact", "LAST_BOOTUP_TIME", "AgentContact.LAST_BOOTUP_TIME"));

        referenceQuery.addSelectColumn(new Column("AgentContact", "LOGGED_ON_USERS", "AgentContact.LOGGED_ON_USERS"));

        referenceQuery.addSelectColumn(new Column("AgentContact", "LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME"));

        referenceQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));

        referenceQuery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));

        referenceQuery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));

        referenceQuery.addSelectColumn(new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));

        referenceQuery.addSelectColumn(new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));

        referenceQuery.addSelectColumn(new Column("WakeOnTaskResourceRel", "WOL_STATUS", "WakeOnTaskResourceRel.WOL_STATUS"));

        referenceQuery.addSelectColumn(new Column("WakeOnTaskResourceRel", "REMARKS", "WakeOnTaskResourceRel.REMARKS"));

        referenceQuery.addSelectColumn(new Column("OSFamily", "OSFLAVOR_ID", "OSFamily.OSFLAVOR_ID"));

        referenceQuery.addSelectColumn(new Column("PatchClientScanStatus", "LAST_SCAN_TIME", "PatchClientScanStatus.LAST_SCAN_TIME"));

        referenceQuery.addSelectColumn(new Column("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN", "PatchClientScanStatus.LAST_SUCCESSFUL_SCAN"));

        referenceQuery.addSelectColumn(new Column("PatchClientScanStatus", "SCAN_STATUS_ID", "PatchClientScanStatus.SCAN_STATUS_ID"));

        referenceQuery.addSelectColumn(new Column("TaskToCollection", "COLLECTION_ID", "TaskToCollection.COLLECTION_ID"));

        referenceQuery.addSelectColumn(new Column("Collection", "MODIFIED_TIME", "Collection.MODIFIED_TIME"));

        referenceQuery.addSelectColumn(new Column("DeploymentLogs", "STATUS_VERSION", "DeploymentLogs.STATUS_VERSION"));

        referenceQuery.addSelectColumn(new Column("DeploymentLogs", "CHECKSUM", "DeploymentLogs.CHECKSUM"));

        referenceQuery.addSelectColumn(new Column("DeploymentLogs", "CHECKSUM_TYPE", "DeploymentLogs.CHECKSUM_TYPE"));

        referenceQuery.addSelectColumn(new Column("DeploymentLogs", "DEPLOYMENT_LOG_PATH", "DeploymentLogs.DEPLOYMENT_LOG_PATH"));

        return referenceQuery;
    }

    /**
     * Reads the view configuration's ACTableViewConfig value at column index 2 and passes it as
     * the custom view id. The query is built by getSelectQuery, so a failure there comes back as
     * null rather than an exception.
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {

        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();

        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);

        SelectQuery query = getSelectQuery(customViewId, viewCtx);         //Custom View
        return query;
    }
}
