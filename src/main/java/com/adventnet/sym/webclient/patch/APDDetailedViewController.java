/*
 * Builds the query behind a detailed patch deployment view for one task, as two levels of SQL. An
 * inner query, aliased "baseQuery", joins a patch subquery and a resource subquery for the task's
 * collection with the install and affected status of each patch on each resource. An outer meta
 * query reads that derived table and joins lookup tables for severity, status labels, live status,
 * OS and branch office. getSelectQuery assembles both levels and lets the inherited rearrangeJoins
 * reorder the joins against the flat layout from getReferenceQuery. setCriteria then adds sorting,
 * search, collection and user joins, agent contact columns and the time and status filter. Request
 * parameters such as taskId, domain, customGroup, patchType, severity, PERIOD, installStatus, _SB,
 * _SO, SEARCH_COLUMN and SEARCH_VALUE select the rows, and the manual approval setting must read
 * the same in every method that checks it.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Meta query view controller for this view. The helpers setColumnSort, setSearchCriteria,
 * getBaseQueryFromMetaQuery and rearrangeJoins are inherited from DCMetaQueryVRAction. The methods
 * here supply the query they work on and the extra criteria.
 */
public class APDDetailedViewController extends DCMetaQueryVRAction {

    private static final Logger logger = Logger.getLogger(APDDetailedViewController.class.getName());

    /**
     * Builds the whole query from the inside out: the base query, then a derived table named
     * "baseQuery" around it, then the meta query that selects from it, then the join reordering.
     * customViewId is accepted but the query is built only from the view context. Any exception is
     * logged at SEVERE level and the method returns null.
     */
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        try {
            SelectQuery metaQuery = null;
            // getBaseQuery returns null if it fails. The result is wrapped regardless, so a
            // failure shows up further down as an exception caught below.
            SelectQuery subQuery = getBaseQuery(viewCtx);
            // The alias "baseQuery" is the table name that every outer column in getMetaQuery and
            // setCriteria refers to. Renaming it here means renaming it in all of those places.
            DerivedTable subQueryTable = new DerivedTable("baseQuery", subQuery);
            metaQuery = getMetaQuery(subQueryTable);
            // Reorder the meta query's joins after the structure of the reference query
            SelectQuery referenceQuery = getReferenceQuery();
            // When rearrangeJoins gives back null, the meta query is returned with the join order
            // in which it was built.
            SelectQuery interChangedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);
            if(interChangedQuery!=null) {
                metaQuery = interChangedQuery;
            }
            return metaQuery;
        } catch (Exception e) {
            // Logged and swallowed, so the caller receives null rather than an exception.
            logger.log(Level.SEVERE,"Error While forming meta query: {0}", new Object[]{e});
        }
        return null;
    }

    /**
     * Builds the inner query. It starts from the patch subquery, then joins install status,
     * affected status, the resource subquery and Collection. The result has one row for each
     * pairing of a task patch with a resource whose install status and affected status agree on
     * patch and resource. Every column alias is the literal text "Table.COLUMN" so the outer query
     * can name it through the "baseQuery" alias.
     */
    protected SelectQuery getBaseQuery(ViewContext viewContext) {
        try {
            // Yields the resources in the task's collection after the domain, user access and
            // custom group filters.
            SelectQuery resourceSubQuery = resourceForCollection(viewContext);
            String resourceSubQueryAlias = "ResourceInfo";
            // "ResourceInfo" is also the table name used for the AgentContact join that
            // setCriteria may add to this query.
            DerivedTable resourceInfoTable = new DerivedTable(resourceSubQueryAlias,resourceSubQuery);
            // Yields the task's patches after the supersede, type, severity, period and optional
            // approval filters.
            SelectQuery patchSubQuery = patchesForCollection(viewContext);
            String patchSubQueryAlias = "patchSubQueryAlias";
            DerivedTable patchInfoTable = new DerivedTable(patchSubQueryAlias,patchSubQuery);
            // The patch derived table is the root, so every row starts from a patch of the task's
            // collection.
            SelectQuery baseQuery = new SelectQueryImpl(patchInfoTable);

            // Columns from a derived table are named by the inner alias, which here includes a
            // dot, such as "TaskToCollection.TASK_ID". The alias given in this query repeats the
            // same text.
            baseQuery.addSelectColumn(new Column(patchSubQueryAlias,"TaskToCollection.TASK_ID","TaskToCollection.TASK_ID"));
            baseQuery.addSelectColumn(new Column(patchSubQueryAlias,"TaskToCollection.COLLECTION_ID","TaskToCollection.COLLECTION_ID"));
            baseQuery.addSelectColumn(new Column(resourceSubQueryAlias,"Resource.RESOURCE_ID","Resource.RESOURCE_ID"));
            baseQuery.addSelectColumn(new Column(resourceSubQueryAlias,"Resource.NAME","Resource.NAME"));
            baseQuery.addSelectColumn(new Column(resourceSubQueryAlias,"Resource.DOMAIN_NETBIOS_NAME","Resource.DOMAIN_NETBIOS_NAME"));
            // InstallPatchStatus is a real table joined at this level, so its columns use the
            // plain column names.
            baseQuery.addSelectColumn(new Column("InstallPatchStatus", "DEPLOY_STATUS_ID",
                    "InstallPatchStatus.DEPLOY_STATUS_ID"));
            baseQuery.addSelectColumn(new Column("InstallPatchStatus", "INSTALLED_TIME",
                    "InstallPatchStatus.INSTALLED_TIME"));
            baseQuery.addSelectColumn(new Column("InstallPatchStatus", "COLLECTION_ID",
                    "InstallPatchStatus.COLLECTION_ID"));
            baseQuery.addSelectColumn(new Column("InstallPatchStatus", "REMARKS",
                    "InstallPatchStatus.REMARKS"));
            baseQuery.addSelectColumn(new Column("InstallPatchStatus", "REMARKS_ARGS",
                    "InstallPatchStatus.REMARKS_ARGS"));
            baseQuery.addSelectColumn(new Column("InstallPatchStatus", "ERROR_CODE",
                    "InstallPatchStatus.ERROR_CODE"));
            // This flag must match the one checked in patchesForCollection and getMetaQuery.
            // CustomerPatchStatus.STATUS_ID exists in the patch subquery, and is read by the outer
            // query, only while the flag is on.
            boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(CustomerInfoUtil.getInstance().getCustomerId(), "PATCH_APPROVAL");
            if (isManualApprovedEnabled) {
                baseQuery.addSelectColumn(new Column(patchSubQueryAlias,"CustomerPatchStatus.STATUS_ID",
                        "CustomerPatchStatus.STATUS_ID"));
            }
            baseQuery.addSelectColumn(new Column(patchSubQueryAlias,"Patch.PATCHID","Patch.PATCHID"));
            baseQuery.addSelectColumn(new Column(patchSubQueryAlias,"Patch.BULLETINID","Patch.BULLETINID"));
            baseQuery.addSelectColumn(new Column(patchSubQueryAlias,"Patch.SEVERITYID",
                    "Patch.SEVERITYID"));
            baseQuery.addSelectColumn(new Column(patchSubQueryAlias,"Patch.NOREBOOT","Patch.NOREBOOT"));
            baseQuery.addSelectColumn(new Column(patchSubQueryAlias,"Patch.PATCHNAME","Patch.PATCHNAME"));
            baseQuery.addSelectColumn(new Column(patchSubQueryAlias,"Patch.ISSUPERCEDED",
                    "Patch.ISSUPERCEDED"));
            baseQuery.addSelectColumn(new Column(resourceSubQueryAlias,"ManagedComputer.FRIENDLY_NAME",
                    "ManagedComputer.FRIENDLY_NAME"));
            baseQuery.addSelectColumn(new Column(patchSubQueryAlias,"MSPatch.SQNUMBER",
                    "MSPatch.SQNUMBER"));
            baseQuery.addSelectColumn(Column.getColumn(patchSubQueryAlias,"PatchDetails.DESCRIPTION",
                    "PatchDetails.DESCRIPTION"));
            baseQuery.addSelectColumn(Column.getColumn(patchSubQueryAlias,"PatchDetails.RELEASEDTIME",
                    "PatchDetails.RELEASEDTIME"));
            baseQuery.addSelectColumn(Column.getColumn(patchSubQueryAlias,"PatchDetails.UPDATED",
                    "PatchDetails.UPDATED"));

            // Links each patch row to its install status rows through the inner alias
            // "Patch.PATCHID".
            baseQuery.addJoin(new Join(patchInfoTable, Table.getTable("InstallPatchStatus"),new String[]{"Patch.PATCHID"}, new String[]{"PATCH_ID"}, Join.INNER_JOIN));
            // The join to AffectedPatchStatus matches on both patch and resource. This keeps one
            // affected row for each install status row instead of pairing it with every resource
            // affected by the patch.
            Criteria patchIdCri = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"), Column.getColumn("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            Criteria collectionIdCri = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            baseQuery.addJoin(new Join("InstallPatchStatus","AffectedPatchStatus",patchIdCri.and(collectionIdCri),Join.INNER_JOIN));

            // An inner join, so resources outside the filtered resource subquery drop out. That is
            // how the domain, user and group filters reach the final rows.
            baseQuery.addJoin(new Join(Table.getTable("AffectedPatchStatus"),resourceInfoTable,new String[]{"RESOURCE_ID"}, new String[]{"Resource.RESOURCE_ID"}, Join.INNER_JOIN));

            // Collection is joined here because setCriteria later compares
            // Collection.CREATION_TIME with InstallPatchStatus.UPDATED_TIME at this level.
            baseQuery.addJoin(new Join(patchInfoTable, Table.getTable("Collection"), new String[]{"TaskToCollection.COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            return baseQuery;

        } catch (Exception e) {
            // Returns null after logging. getSelectQuery still wraps that null.
            logger.log(Level.SEVERE,"Error while constructing SubQuery: {0} ", new Object[]{e});
        }
        return null;
    }

    /**
     * Builds the outer query over the "baseQuery" derived table. It passes the base columns
     * through and adds lookup columns. Tables joined to the derived table by a column name use the
     * inner alias text, such as "Resource.RESOURCE_ID". Tables that hang off another lookup table,
     * such as OSFamily from Computer, are joined by table name.
     */
    protected SelectQuery getMetaQuery(DerivedTable subQueryDTable) {
        // Created outside the try, but any exception while adding columns or joins still makes the
        // method return null instead of this partly built query.
        SelectQuery metaQuery = new SelectQueryImpl(subQueryDTable);
        try {
            metaQuery.addSelectColumn(new Column("baseQuery", "TaskToCollection.TASK_ID", "TaskToCollection.TASK_ID"));
            metaQuery.addSelectColumn(new Column("baseQuery", "TaskToCollection.COLLECTION_ID", "TaskToCollection.COLLECTION_ID"));
            metaQuery.addSelectColumn(new Column("baseQuery", "Resource.NAME", "Resource.NAME"));
            metaQuery.addSelectColumn(new Column("baseQuery", "Resource.RESOURCE_ID", "Resource.RESOURCE_ID"));
            metaQuery.addSelectColumn(new Column("baseQuery", "Resource.DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
            metaQuery.addSelectColumn(new Column("baseQuery", "InstallPatchStatus.DEPLOY_STATUS_ID",
                    "InstallPatchStatus.DEPLOY_STATUS_ID"));
            metaQuery.addSelectColumn(new Column("baseQuery", "InstallPatchStatus.INSTALLED_TIME",
                    "InstallPatchStatus.INSTALLED_TIME"));
            // "mcls" is the alias given to ResourceLiveStatus in the join below.
            metaQuery.addSelectColumn(new Column("mcls", "STATUS", "mcls.STATUS"));
            metaQuery.addSelectColumn(new Column("mcls", "STATUS_UPDATE_TIME",
                    "mcls.STATUS_UPDATE_TIME"));
            metaQuery.addSelectColumn(new Column("baseQuery", "InstallPatchStatus.REMARKS",
                    "InstallPatchStatus.REMARKS"));
            metaQuery.addSelectColumn(new Column("baseQuery", "InstallPatchStatus.REMARKS_ARGS",
                    "InstallPatchStatus.REMARKS_ARGS"));
            metaQuery.addSelectColumn(new Column("baseQuery", "InstallPatchStatus.ERROR_CODE",
                    "InstallPatchStatus.ERROR_CODE"));
            // InstallStatusDefn and approveStatusDefn are two aliases of ConfigStatusDefn. The
            // install status and the approval status each resolve their own label and image from
            // the same table.
            metaQuery.addSelectColumn(new Column("InstallStatusDefn", "LABEL", "InstallStatusDefn.LABEL"));
            metaQuery.addSelectColumn(new Column("InstallStatusDefn", "IMAGE_NAME", "InstallStatusDefn.IMAGE_NAME"));
            metaQuery.addSelectColumn(new Column("baseQuery", "Patch.PATCHID", "Patch.PATCHID"));
            metaQuery.addSelectColumn(new Column("baseQuery", "Patch.BULLETINID", "Patch.BULLETINID"));
            metaQuery.addSelectColumn(new Column("baseQuery", "Patch.SEVERITYID", "Patch.SEVERITYID"));
            metaQuery.addSelectColumn(new Column("baseQuery", "Patch.NOREBOOT", "Patch.NOREBOOT"));
            metaQuery.addSelectColumn(new Column("baseQuery", "Patch.PATCHNAME", "Patch.PATCHNAME"));
            metaQuery.addSelectColumn(new Column("baseQuery", "Patch.ISSUPERCEDED", "Patch.ISSUPERCEDED"));

            metaQuery.addSelectColumn(new Column("baseQuery", "PatchDetails.DESCRIPTION", "PatchDetails.DESCRIPTION"));
            metaQuery.addSelectColumn(new Column("baseQuery", "PatchDetails.RELEASEDTIME", "PatchDetails.RELEASEDTIME"));
            metaQuery.addSelectColumn(new Column("baseQuery", "PatchDetails.UPDATED", "PatchDetails.UPDATED"));

            metaQuery.addSelectColumn(new Column("baseQuery", "MSPatch.SQNUMBER", "MSPatch.SQNUMBER"));
            // "s" is the alias given to PMSeverity in the join below.
            metaQuery.addSelectColumn(new Column("s", "I18N", "s.I18N"));
            metaQuery.addSelectColumn(new Column("s", "NAME", "s.NAME"));
            metaQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
            metaQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
            metaQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME",
                    "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
            metaQuery.addSelectColumn(new Column("OSFamily", "OSFLAVOR_ID", "OSFAMILY.OSFLAVOR_ID"));
            metaQuery.addSelectColumn(new Column("baseQuery", "ManagedComputer.FRIENDLY_NAME", "ManagedComputer.FRIENDLY_NAME"));
            // Must agree with the same check in getBaseQuery. The CustomerPatchStatus.STATUS_ID
            // column of baseQuery exists only when the check is true.
            boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(CustomerInfoUtil.getInstance().getCustomerId(), "PATCH_APPROVAL");
            if (isManualApprovedEnabled) {
                metaQuery.addSelectColumn(new Column("approveStatusDefn", "LABEL", "approveStatusDefn.LABEL"));
                metaQuery.addSelectColumn(new Column("approveStatusDefn", "IMAGE_NAME","approveStatusDefn.IMAGE_NAME"));
                metaQuery.addSelectColumn(new Column("baseQuery","CustomerPatchStatus.STATUS_ID","CustomerPatchStatus.STATUS_ID"));
                // A left join, so a patch whose approval status has no definition row still
                // appears, with a null label and image.
                metaQuery.addJoin(new Join(subQueryDTable,Table.getTable("ConfigStatusDefn","approveStatusDefn"),new String[]{"CustomerPatchStatus.STATUS_ID"},new String[]{"STATUS_ID"},Join.LEFT_JOIN));
            }

            // An inner join on severity, so a patch whose SEVERITYID has no PMSeverity row is left
            // out.
            metaQuery.addJoin(new Join(subQueryDTable,Table.getTable("PMSeverity","s"), new String[]{"Patch.SEVERITYID"},new String[]{"SEVERITYID"},Join.INNER_JOIN));
            // A left join, so a DEPLOY_STATUS_ID with no definition row keeps the row and gives a
            // null label and image.
            metaQuery.addJoin(new Join(subQueryDTable, Table.getTable("ConfigStatusDefn", "InstallStatusDefn"),new String[]{"InstallPatchStatus.DEPLOY_STATUS_ID"}, new String[]{"STATUS_ID"}, Join.LEFT_JOIN));

            // From here on the joins are inner. A resource that lacks a Computer, live status, OS
            // info or branch membership row disappears from the view.
            metaQuery.addJoin(new Join(subQueryDTable,Table.getTable("Computer"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

            metaQuery.addJoin(new Join(subQueryDTable,Table.getTable("ResourceLiveStatus","mcls"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // Names Computer as its left side, so it has to be added after the Computer join
            // above.
            metaQuery.addJoin(new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.INNER_JOIN));
            metaQuery.addJoin(new Join(subQueryDTable, Table.getTable("PatchMgmtOSInfo"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

            metaQuery.addJoin(new Join(subQueryDTable, Table.getTable("BranchMemberResourceRel"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // Hangs off BranchMemberResourceRel, so it follows that join. A resource in a branch
            // without a details row is dropped as well.
            metaQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));

            return metaQuery;
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Error while constructing SubQuery: {0} ", new Object[]{e});
        }
        return null;
    }

    /**
     * Builds a flat version of the view's query, with the real tables joined directly, the same
     * table aliases as the meta query (s, mcls, InstallStatusDefn) and the same column aliases. In
     * this class it is only handed to rearrangeJoins as the template for join order. Its
     * conditions are built from constants and do not read the request.
     */
    protected SelectQuery getReferenceQuery() {
        try {
            // Each Table here is given an alias equal to its name, so columns can refer to tables
            // by name throughout.
            SelectQuery referenceQuery = new SelectQueryImpl(new Table("TaskToCollection","TaskToCollection"));
            Column taskCollectionId = Column.getColumn("TaskToCollection", "COLLECTION_ID");
            Column patchCollectionId = Column.getColumn("CollectionToPatch", "COLLECTION_ID");
            Criteria collectionCri = new Criteria(taskCollectionId, patchCollectionId, QueryConstants.EQUAL);
            Join collectionJoin = new Join(new Table("TaskToCollection","TaskToCollection"), 
                    new Table("CollectionToPatch","CollectionToPatch"), collectionCri, Join.INNER_JOIN);
            referenceQuery.addJoin(collectionJoin);

            Column collnPatchId = Column.getColumn("CollectionToPatch", "PATCHID");
            Column msPatchId = Column.getColumn("MSPatch", "PATCHID");
            Criteria msPatchCri = new Criteria(collnPatchId, msPatchId, QueryConstants.EQUAL);
            Join msPatchJoin = new Join(new Table("CollectionToPatch","CollectionToPatch"), 
                    new Table("MSPatch","MSPatch"), msPatchCri, Join.INNER_JOIN);
            referenceQuery.addJoin(msPatchJoin);

            Column collnPatchIdForPatch = Column.getColumn("CollectionToPatch", "PATCHID");
            Column patchTablePatchId = Column.getColumn("Patch", "PATCHID");
            Criteria patchCri = new Criteria(collnPatchIdForPatch, patchTablePatchId, QueryConstants.EQUAL);
            Join patchJoin = new Join(new Table("CollectionToPatch","CollectionToPatch"), 
                    new Table("Patch","Patch"), patchCri, Join.INNER_JOIN);
            referenceQuery.addJoin(patchJoin);

            Column patchTypePatchId = Column.getColumn("PMPatchType", "PATCHID");
            Column patchTablePatchId2 = Column.getColumn("Patch", "PATCHID");
            Criteria patchTypeCri = new Criteria(patchTypePatchId, patchTablePatchId2, QueryConstants.EQUAL);
            Join patchTypeJoin = new Join(new Table("Patch", "Patch"),
                    new Table("PMPatchType", "PMPatchType"), patchTypeCri, Join.INNER_JOIN);
            referenceQuery.addJoin(patchTypeJoin);

            Column cpsPatchIdLeft = Column.getColumn("Patch", "PATCHID");
            Column cpsPatchIdRight = Column.getColumn("CustomerPatchStatus", "PATCH_ID");
            Criteria cpsPatchCri = new Criteria(cpsPatchIdLeft, cpsPatchIdRight, QueryConstants.EQUAL);
            Column customerId = Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID");
            // The customer and status comparisons use fixed literal values, not the current
            // customer or a named constant.
            Criteria cpsCustomerCri = new Criteria(customerId, 1, QueryConstants.EQUAL);
            Column statusId = Column.getColumn("CustomerPatchStatus", "STATUS_ID");
            Criteria cpsStatusCri = new Criteria(statusId, 211, QueryConstants.EQUAL);
            // The patch id, customer and status conditions are combined into a single join
            // condition rather than a WHERE clause.
            Join cpsJoin = new Join(new Table("Patch", "Patch"),new Table("CustomerPatchStatus", "CustomerPatchStatus"), 
                    cpsPatchCri.and(cpsCustomerCri).and(cpsStatusCri), Join.INNER_JOIN);
            referenceQuery.addJoin(cpsJoin);

            Column severityid = Column.getColumn("Patch", "SEVERITYID");
            Column severityid1 = Column.getColumn("s", "SEVERITYID");
            Criteria severityCri = new Criteria(severityid, severityid1, QueryConstants.EQUAL);
            Join severityJoin = new Join(new Table("Patch", "Patch"),new Table("PMSeverity", "s"), severityCri, Join.INNER_JOIN);
            referenceQuery.addJoin(severityJoin);

            Column affectedCollnPatchId = Column.getColumn("CollectionToPatch", "PATCHID");
            Column affectedPatchId = Column.getColumn("AffectedPatchStatus", "PATCH_ID");
            Criteria affectedPatchCri = new Criteria(affectedCollnPatchId, affectedPatchId, QueryConstants.EQUAL);
            Join affectedJoin = new Join(new Table("CollectionToPatch","CollectionToPatch"), 
                    new Table("AffectedPatchStatus","AffectedPatchStatus"), affectedPatchCri, Join.INNER_JOIN);
            referenceQuery.addJoin(affectedJoin);

            Column resourceId = Column.getColumn("AffectedPatchStatus", "RESOURCE_ID");
            Column resourceId1 = Column.getColumn("InstallPatchStatus", "RESOURCE_ID");
            Criteria affectedResourceCri = new Criteria(resourceId, resourceId1, QueryConstants.EQUAL);
            Column patchId2 = Column.getColumn("AffectedPatchStatus", "PATCH_ID");
            Column patchId3 = Column.getColumn("InstallPatchStatus", "PATCH_ID");
            Criteria installPatchCri = new Criteria(patchId2, patchId3, QueryConstants.EQUAL);
            // Matches on resource and patch together, the same pairing that getBaseQuery uses
            // between these two tables.
            Join installJoin = new Join(new Table("AffectedPatchStatus","AffectedPatchStatus"), 
                    new Table("InstallPatchStatus","InstallPatchStatus"), 
                    affectedResourceCri.and(installPatchCri), Join.INNER_JOIN);
            referenceQuery.addJoin(installJoin);

            Column deployStatusId = Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID");
            Column statusId1 = Column.getColumn("InstallStatusDefn", "STATUS_ID");
            Criteria deployStatusCri = new Criteria(deployStatusId, statusId1, QueryConstants.EQUAL);
            // The alias InstallStatusDefn matches the meta query's alias for ConfigStatusDefn.
            Join deployStatusJoin = new Join(new Table("InstallPatchStatus","InstallPatchStatus"), 
                    new Table("ConfigStatusDefn","InstallStatusDefn"), 
                    deployStatusCri, Join.INNER_JOIN);
            referenceQuery.addJoin(deployStatusJoin);

            Column affectedResourceId = Column.getColumn("AffectedPatchStatus", "RESOURCE_ID");
            Column resourceTableId = Column.getColumn("Resource", "RESOURCE_ID");
            Criteria affectedResourceTableCri = new Criteria(affectedResourceId, resourceTableId, QueryConstants.EQUAL);
            Join affectedResourceJoin = new Join(new Table("AffectedPatchStatus","AffectedPatchStatus"), 
                    new Table("Resource","Resource"), 
                    affectedResourceTableCri, Join.INNER_JOIN);
            referenceQuery.addJoin(affectedResourceJoin);

            Column resourceIdForComputer = Column.getColumn("Resource", "RESOURCE_ID");
            Column computerResourceId = Column.getColumn("Computer", "RESOURCE_ID");
            Criteria computerCri = new Criteria(resourceIdForComputer, computerResourceId, QueryConstants.EQUAL);
            Join computerJoin = new Join(new Table("Resource","Resource"), 
                    new Table("Computer","Computer"), 
                    computerCri, Join.INNER_JOIN);
            referenceQuery.addJoin(computerJoin);

            Column resourceIdForLive = Column.getColumn("Resource", "RESOURCE_ID");
            Column liveResourceId = Column.getColumn("mcls", "RESOURCE_ID");
            Criteria liveCri = new Criteria(resourceIdForLive, liveResourceId, QueryConstants.EQUAL);
            Join liveJoin = new Join(new Table("Resource","Resource"), 
                    new Table("ResourceLiveStatus","mcls"), 
                    liveCri, Join.INNER_JOIN);
            referenceQuery.addJoin(liveJoin);

            Column osfamilyId = Column.getColumn("Computer", "OSFAMILY_ID");
            Column osfamilyId1 = Column.getColumn("OSFamily", "OSFAMILY_ID");
            Criteria osfamilyCri = new Criteria(osfamilyId, osfamilyId1, QueryConstants.EQUAL);
            Join osfamilyJoin = new Join(new Table("Computer","Computer"), 
                    new Table("OSFamily","OSFamily"), 
                    osfamilyCri, Join.INNER_JOIN);
            referenceQuery.addJoin(osfamilyJoin);

            Column resourceIdForOs = Column.getColumn("Resource", "RESOURCE_ID");
            Column osInfoResourceId = Column.getColumn("PatchMgmtOSInfo", "RESOURCE_ID");
            Criteria osInfoCri = new Criteria(resourceIdForOs, osInfoResourceId, QueryConstants.EQUAL);
            Join osInfoJoin = new Join(new Table("Resource","Resource"), 
                    new Table("PatchMgmtOSInfo","PatchMgmtOSInfo"), 
                    osInfoCri, Join.INNER_JOIN);
            referenceQuery.addJoin(osInfoJoin);

            Column resourceIdForColln = Column.getColumn("Resource", "RESOURCE_ID");
            Column collnResourceId = Column.getColumn("CollnToResources", "RESOURCE_ID");
            Criteria collnResourceCri = new Criteria(resourceIdForColln, collnResourceId, QueryConstants.EQUAL);
            Column taskCollnCollectionId = Column.getColumn("TaskToCollection", "COLLECTION_ID");
            Column collnCollectionId = Column.getColumn("CollnToResources", "COLLECTION_ID");
            Criteria collnCollectionCri = new Criteria(taskCollnCollectionId, collnCollectionId, QueryConstants.EQUAL);
            // The condition draws on both Resource and TaskToCollection, so both have to be
            // present before this join. In getBaseQuery the same restriction is applied inside the
            // resource subquery.
            Join collnJoin = new Join(new Table("TaskToCollection","TaskToCollection"), 
                    new Table("CollnToResources","CollnToResources"), 
                    collnResourceCri.and(collnCollectionCri), Join.INNER_JOIN);
            referenceQuery.addJoin(collnJoin);

            Column resourceIdForBranch = Column.getColumn("Resource", "RESOURCE_ID");
            Column branchResourceId = Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID");
            Criteria branchResourceCri = new Criteria(resourceIdForBranch, branchResourceId, QueryConstants.EQUAL);
            Join branchResourceJoin = new Join(new Table("Resource","Resource"), 
                    new Table("BranchMemberResourceRel","BranchMemberResourceRel"), 
                    branchResourceCri, Join.INNER_JOIN);
            referenceQuery.addJoin(branchResourceJoin);

            Column branchOfficeId = Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID");
            Column branchOfficeId1 = Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID");
            Criteria branchOfficeCri = new Criteria(branchOfficeId, branchOfficeId1, QueryConstants.EQUAL);
            Join branchOfficeJoin = new Join(new Table("BranchMemberResourceRel","BranchMemberResourceRel"), 
                    new Table("BranchOfficeDetails","BranchOfficeDetails"), 
                    branchOfficeCri, Join.INNER_JOIN);
            referenceQuery.addJoin(branchOfficeJoin);

            Column collectionIdForColl = Column.getColumn("TaskToCollection", "COLLECTION_ID");
            Column collectionTableId = Column.getColumn("Collection", "COLLECTION_ID");
            Criteria collectionTableCri = new Criteria(collectionIdForColl, collectionTableId, QueryConstants.EQUAL);
            Join collectionTableJoin = new Join(new Table("TaskToCollection","TaskToCollection"), 
                    new Table("Collection","Collection"), 
                    collectionTableCri, Join.INNER_JOIN);
            // Collection is present here as in getBaseQuery, where setCriteria relies on it for
            // the creation time filter.
            referenceQuery.addJoin(collectionTableJoin);

            Column resourceIdForManaged = Column.getColumn("Resource", "RESOURCE_ID");
            Column managedResourceId = Column.getColumn("ManagedComputer", "RESOURCE_ID");
            Criteria managedCri = new Criteria(resourceIdForManaged, managedResourceId, QueryConstants.EQUAL);
            Join managedJoin = new Join(new Table("Resource","Resource"), 
                    new Table("ManagedComputer","ManagedComputer"), 
                    managedCri, Join.INNER_JOIN);
            referenceQuery.addJoin(managedJoin);

            // From here on, the select list repeats the meta query's columns with the same
            // "Table.COLUMN" aliases, drawn directly from the tables.
            Column taskId = Column.getColumn("TaskToCollection", "TASK_ID", "TaskToCollection.TASK_ID");
            referenceQuery.addSelectColumn(taskId);
            Column collectionId11 = Column.getColumn("TaskToCollection", "COLLECTION_ID", "TaskToCollection.COLLECTION_ID");
            referenceQuery.addSelectColumn(collectionId11);
            Column name = Column.getColumn("Resource", "NAME", "Resource.NAME");
            referenceQuery.addSelectColumn(name);
            Column resourceId18 = Column.getColumn("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID");
            referenceQuery.addSelectColumn(resourceId18);
            Column domainNetbiosName = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME");
            referenceQuery.addSelectColumn(domainNetbiosName);
            Column deployStatusId1 = Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID", "InstallPatchStatus.DEPLOY_STATUS_ID");
            referenceQuery.addSelectColumn(deployStatusId1);
            Column installedTime = Column.getColumn("InstallPatchStatus", "INSTALLED_TIME", "InstallPatchStatus.INSTALLED_TIME");
            referenceQuery.addSelectColumn(installedTime);
            Column status = Column.getColumn("mcls", "STATUS", "mcls.STATUS");
            referenceQuery.addSelectColumn(status);
            Column statusUpdateTime = Column.getColumn("mcls", "STATUS_UPDATE_TIME", "mcls.STATUS_UPDATE_TIME");
            referenceQuery.addSelectColumn(statusUpdateTime);
            Column remarks = Column.getColumn("InstallPatchStatus", "REMARKS", "InstallPatchStatus.REMARKS");
            referenceQuery.addSelectColumn(remarks);
            Column remarksArgs = Column.getColumn("InstallPatchStatus", "REMARKS_ARGS", "InstallPatchStatus.REMARKS_ARGS");
            referenceQuery.addSelectColumn(remarksArgs);
            Column errorCode = Column.getColumn("InstallPatchStatus", "ERROR_CODE", "InstallPatchStatus.ERROR_CODE");
            referenceQuery.addSelectColumn(errorCode);
            Column label = Column.getColumn("InstallStatusDefn", "LABEL", "InstallStatusDefn.LABEL");
            referenceQuery.addSelectColumn(label);
            Column imageName = Column.getColumn("InstallStatusDefn", "IMAGE_NAME", "InstallStatusDefn.IMAGE_NAME");
            referenceQuery.addSelectColumn(imageName);
            Column patchid11 = Column.getColumn("Patch", "PATCHID", "Patch.PATCHID");
            referenceQuery.addSelectColumn(patchid11);
            Column bulletinid = Column.getColumn("Patch", "BULLETINID", "Patch.BULLETINID");
            referenceQuery.addSelectColumn(bulletinid);
            Column severityid2 = Column.getColumn("Patch", "SEVERITYID", "Patch.SEVERITYID");
            referenceQuery.addSelectColumn(severityid2);
            Column noreboot = Column.getColumn("Patch", "NOREBOOT", "Patch.NOREBOOT");
            referenceQuery.addSelectColumn(noreboot);
            Column patchname = Column.getColumn("Patch", "PATCHNAME", "Patch.PATCHNAME");
            referenceQuery.addSelectColumn(patchname);
            Column issuperceded = Column.getColumn("Patch", "ISSUPERCEDED", "Patch.ISSUPERCEDED");
            referenceQuery.addSelectColumn(issuperceded);
            Column sqnumber = Column.getColumn("MSPatch", "SQNUMBER", "MSPatch.SQNUMBER");
            referenceQuery.addSelectColumn(sqnumber);
            Column i18n = Column.getColumn("s", "I18N", "s.I18N");
            referenceQuery.addSelectColumn(i18n);
            Column name1 = Column.getColumn("s", "NAME", "s.NAME");
            referenceQuery.addSelectColumn(name1);
            Column servicePack = Column.getColumn("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK");
            referenceQuery.addSelectColumn(servicePack);
            Column osName = Column.getColumn("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME");
            referenceQuery.addSelectColumn(osName);
            Column branchOfficeName = Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME");
            referenceQuery.addSelectColumn(branchOfficeName);
            Column osflavorId = Column.getColumn("OSFamily", "OSFLAVOR_ID", "OSFamily.OSFLAVOR_ID");
            referenceQuery.addSelectColumn(osflavorId);
            Column friendlyName = Column.getColumn("ManagedComputer", "FRIENDLY_NAME", "ManagedComputer.FRIENDLY_NAME");
            referenceQuery.addSelectColumn(friendlyName);
            // Any exception is logged at SEVERE level and the method returns null.
            return referenceQuery;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while constructing SubQuery: {0} ", new Object[]{e});
        }
        return null;
    }

    /**
     * Reads the custom view id from the view configuration and builds the query through
     * getSelectQuery. Nothing is stored here, so each call builds a new query.
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        // The value is read from the first ACTableViewConfig row by column index and passed on as
        // customViewId.
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        SelectQuery query = getSelectQuery(customViewId, viewCtx);
        return query;
    }

    @Override
    public void setCriteria(SelectQuery metaQuery, ViewContext viewCtx) {
        // The inherited sort setup runs here, before the joins exist, and again after the search
        // criteria.
        setColumnSort(metaQuery, viewCtx);
        try {
            HttpServletRequest request = viewCtx.getRequest();
            String columnName = request.getParameter("_SB");
            String sortOrder = request.getParameter("_SO");
            boolean isAsc = false;
            // Returns the query behind the meta query's "baseQuery" table. The joins, columns,
            // sort and criteria added to it below change the inner level.
            SelectQuery baseQuery = getBaseQueryFromMetaQuery(metaQuery);
            // Reuses the alias "baseQuery" so joins added to the meta query against this table
            // match the alias that the outer columns use.
            DerivedTable subQueryTable = new DerivedTable("baseQuery",baseQuery);
            // Only "A" or "ASC" counts as ascending. Any other value, including a missing _SO,
            // sorts descending and takes the column from the view configuration row by index,
            // discarding _SB. For example, _SB=Resource.NAME with _SO=D sorts descending on the
            // configured column, not on Resource.NAME.
            if (sortOrder != null && (sortOrder.equals("A") || sortOrder.equals("ASC"))) {
                isAsc = true;
            } else {
                Row tableRow = viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
                columnName = (String)tableRow.get(13);
            }
            // With no sort column from either source nothing is sorted, but the joins below are
            // still made.
            if (columnName == null) {
                columnName = "";
            }
            String searchCol = "";
            // A present but empty SEARCH_COLUMN counts the same as a missing one.
            if ((request.getParameter("SEARCH_COLUMN") != null) && (request.getParameter("SEARCH_COLUMN").length() > 0)) {
                searchCol = request.getParameter("SEARCH_COLUMN");
            }
            // "cols" is the alias of Collection used by both the inner and the outer collection
            // join.
            Column cols = Column.getColumn("cols", "COLLECTION_NAME", "cols.COLLECTION_NAME");

            // True when the sort or search is on the collection name or the user first name. Those
            // columns then have to be joined inside the base query so the sort or search can reach
            // them. Matching ignores case.
            boolean searchSort = (columnName.equalsIgnoreCase("cols.COLLECTION_NAME") || columnName.equalsIgnoreCase("AaaUser.FIRST_NAME")) ||
                    (searchCol.equalsIgnoreCase("cols.COLLECTION_NAME") || searchCol.equalsIgnoreCase("AaaUser.FIRST_NAME"));

            if (columnName != null) {
                if (searchSort) {

                    // Left joins from InstallPatchStatus inside the base query. A row with no
                    // collection, no user mapping or no user keeps nulls in these columns.
                    baseQuery.addJoin(new Join(Table.getTable("InstallPatchStatus"), Table.getTable("Collection", "cols"), new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
                    baseQuery.addJoin(new Join(Table.getTable("Collection", "cols"), Table.getTable("DCUsersCollectionMapping"), new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
                    baseQuery.addJoin(new Join("DCUsersCollectionMapping", "AaaUser", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));

                    // Each column goes into the inner select list and is also read by the outer
                    // query through "baseQuery", or the outer query could not see it.
                    baseQuery.addSelectColumn(cols);
                    metaQuery.addSelectColumn(new Column("baseQuery", "cols.COLLECTION_NAME", "cols.COLLECTION_NAME"));

                    Column firstNameCol = Column.getColumn("AaaUser", "FIRST_NAME", "AaaUser.FIRST_NAME");
                    // The first name column is marked CHAR.
                    firstNameCol.setDataType("CHAR");
                    baseQuery.addSelectColumn(firstNameCol);
                    metaQuery.addSelectColumn(new Column("baseQuery", "AaaUser.FIRST_NAME", "AaaUser.FIRST_NAME"));
                    // The sort goes into the inner query because that is where the joined columns
                    // live. Any value other than the first name, including a search-only match,
                    // sorts by collection name.
                    if (columnName.equalsIgnoreCase("AaaUser.FIRST_NAME")) {
                        baseQuery.addSortColumn(new SortColumn("AaaUser","FIRST_NAME", isAsc));
                    } else {
                        baseQuery.addSortColumn(new SortColumn(cols, isAsc));
                    }
                } else {

                    // The collection and user joins are made at the outer level instead, starting
                    // from the inner alias "InstallPatchStatus.COLLECTION_ID". This keeps the
                    // inner query smaller when no sort or search needs them.
                    metaQuery.addJoin(new Join(subQueryTable, Table.getTable("Collection", "cols"), new String[]{"InstallPatchStatus.COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
                    metaQuery.addJoin(new Join(Table.getTable("Collection", "cols"), Table.getTable("DCUsersCollectionMapping"), new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
                    metaQuery.addJoin(new Join("DCUsersCollectionMapping", "AaaUser", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));

                    metaQuery.addSelectColumn(new Column("AaaUser", "FIRST_NAME", "AaaUser.FIRST_NAME"));
                    metaQuery.addSelectColumn(cols);

                }
                // The contact time columns are joined inside the base query only when they are the
                // sort column, so the sort can run there. Otherwise they come from an outer left
                // join.
                if (columnName.equalsIgnoreCase("AgentContact.LAST_CONTACT_TIME")) {

                    baseQuery.addSelectColumn(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
                    baseQuery.addSelectColumn(new Column("AgentContact", "LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME"));
                    // "ResourceInfo" is the resource derived table inside the base query, so
                    // AgentContact is joined by the alias "Resource.RESOURCE_ID".
                    baseQuery.addJoin(new Join(Table.getTable("ResourceInfo"), Table.getTable("AgentContact"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
                    metaQuery.addSelectColumn(new Column("baseQuery", "AgentContact.LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
                    metaQuery.addSelectColumn(new Column("baseQuery", "AgentContact.LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME"));
                    baseQuery.addSortColumn(new SortColumn("AgentContact", "LAST_CONTACT_TIME", isAsc));

                } else {

                    metaQuery.addSelectColumn(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
                    metaQuery.addSelectColumn(new Column("AgentContact", "LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME"));
                    // A left join, so a resource without an AgentContact row keeps null contact
                    // times.
                    metaQuery.addJoin(new Join(subQueryTable, Table.getTable("AgentContact"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));

                }
                if (columnName.equalsIgnoreCase("PatchDetails.DESCRIPTION")) {
                    // Sorts on the description column exposed by the patch derived table inside
                    // the base query.
                    baseQuery.addSortColumn(new SortColumn("patchSubQueryAlias", "PatchDetails.DESCRIPTION", isAsc));
                }
            }
            // Applied to the base query: only install status rows updated after the collection was
            // created are kept. The Collection table joined in getBaseQuery supplies
            // CREATION_TIME.
            Criteria updatedTimeCri = new Criteria(Column.getColumn("InstallPatchStatus", "UPDATED_TIME"), Column.getColumn("Collection", "CREATION_TIME"), QueryConstants.GREATER_THAN);
            Criteria timeAndStatusCri = updatedTimeCri;
            // An installStatus of -1 means no status filter. A value that is not a number throws
            // NumberFormatException, which the catch at the end logs, and the remaining steps are
            // skipped.
            if (request.getParameter("installStatus") != null) {
                int installStatus = Integer.parseInt(request.getParameter("installStatus"));
                if (installStatus != -1) {
                    Criteria installStatusCri = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), installStatus, QueryConstants.EQUAL);
                    timeAndStatusCri = timeAndStatusCri.and(installStatusCri);
                }
            }

            // Neither resourceForCollection nor patchesForCollection has this criterion. It
            // applies to the rows of the base level itself.
            baseQuery.setCriteria(timeAndStatusCri);
            // Search runs only when both SEARCH_COLUMN and SEARCH_VALUE are non-empty.
            if (((viewCtx.getRequest().getParameter("SEARCH_COLUMN") != null) && (viewCtx.getRequest().getParameter("SEARCH_COLUMN").length() > 0)) &&
                    ((viewCtx.getRequest().getParameter("SEARCH_VALUE") != null) && (viewCtx.getRequest().getParameter("SEARCH_VALUE").length() > 0))) {
                setSearchCriteria(metaQuery, viewCtx);
            }

            setColumnSort(metaQuery, viewCtx);
            // Builds the shown collection name. When an install status row has a COLLECTION_ID but
            // the left join found no Collection row, the text "Configuration has been deleted by
            // the user" is shown, and otherwise the collection name. For example, COLLECTION_ID 5
            // with no matching Collection row gives that text.
            CaseExpression caseExpression = new CaseExpression("COLLECTION_NAME");
            if (searchSort) {
            // When searchSort is true, cols is a column of the base query, so the case expression
            // takes its place there under the same alias. The outer column
            // "baseQuery"."cols.COLLECTION_NAME" then reads the case result.
            Criteria insPatchStatus = new Criteria(Column.getColumn("InstallPatchStatus", "COLLECTION_ID"), null, QueryConstants.NOT_EQUAL);
            Criteria collnTable = new Criteria(Column.getColumn("cols", "COLLECTION_NAME"), null, QueryConstants.EQUAL);
            caseExpression.addWhen(insPatchStatus.and(collnTable),"Configuration has been deleted by the user");
            Column colName = new Column("cols","COLLECTION_NAME");
            caseExpression.elseVal(colName);
            caseExpression.setColumnAlias("cols.COLLECTION_NAME");
            baseQuery.removeSelectColumn(cols);
            baseQuery.addSelectColumn(caseExpression);
            }
            else {
            // When searchSort is false, the collection join lives in the meta query, so the case
            // reads the install status collection id through the "baseQuery" alias and takes the
            // place of the plain cols column added to the meta query above.
            Criteria insPatchStatus = new Criteria(Column.getColumn("baseQuery", "InstallPatchStatus.COLLECTION_ID"), null, QueryConstants.NOT_EQUAL);
            Criteria collnTable = new Criteria(Column.getColumn("cols", "COLLECTION_NAME"), null, QueryConstants.EQUAL);
            caseExpression.addWhen(insPatchStatus.and(collnTable),"Configuration has been deleted by the user");
            Column colName = new Column("cols","COLLECTION_NAME");
            caseExpression.elseVal(colName);
            caseExpression.setColumnAlias("cols.COLLECTION_NAME");
            metaQuery.removeSelectColumn(cols);
            metaQuery.addSelectColumn(caseExpression);
            }

            // The SQL text is generated here only to log it at INFO level.
            String query = RelationalAPI.getInstance().getSelectSQL(metaQuery);
            logger.log(Level.INFO, "APDDetailedView SetCriteria() : {0}", new Object[]{query});
        } catch (Exception e) {
            // Failures are logged at INFO level and not rethrown, so the view runs with the
            // criteria added so far.
            logger.log(Level.INFO, "Exception in APDDetailedViewController SetCriteria() : {0}", new Object[]{e});
        }
    }

    /**
     * Builds the resource derived table: the resources of the collections mapped to the request's
     * task, with NetBIOS domain and friendly name. Domain, user access and custom group filters
     * are applied. Returns null when taskId is missing or not a number, or when any other step
     * throws.
     */
    private SelectQuery resourceForCollection(ViewContext viewContext) {
        try {
            HttpServletRequest request = viewContext.getRequest();
            Long taskId = Long.parseLong(request.getParameter("taskId"));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskToCollection"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME", "Resource.NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FRIENDLY_NAME", "ManagedComputer.FRIENDLY_NAME"));
            // The task id filter sits in the join condition of CollnToResources instead of a WHERE
            // clause, so the WHERE clause is left free for the optional filters below.
            Criteria taskIdCri = new Criteria(Column.getColumn("TaskToCollection", "TASK_ID"), taskId, QueryConstants.EQUAL);
            Criteria collnResCri = new Criteria(Column.getColumn("TaskToCollection", "COLLECTION_ID"), Column.getColumn("CollnToResources", "COLLECTION_ID"), QueryConstants.EQUAL);
            selectQuery.addJoin(new Join("TaskToCollection", "CollnToResources", taskIdCri.and(collnResCri), Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CollnToResources", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria criteria = null;
            // A domain of "all", or no domain parameter, leaves out the domain filter.
            if (request.getParameter("domain") != null && !request.getParameter("domain").equals("all")) {
                criteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), request.getParameter("domain"), QueryConstants.EQUAL);
            }
            boolean isAdmin = false;
            APDViewController apdViewController = new APDViewController();
            // The login id is looked up for the task and not taken from the current session. The
            // role check and the resource mapping below both use it.
            Long loginID = apdViewController.getLoginIdforPatchModule(taskId);
            isAdmin = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            // Users without access to all computers only see their mapped resources
            if (!isAdmin) {
                Criteria userResCri = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("UserResourceMapping", "RESOURCE_ID"), QueryConstants.EQUAL);
                Criteria userLoginCri = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
                // The login id is part of the join condition, so only resources mapped to that
                // login survive the inner join.
                selectQuery.addJoin(new Join("Resource", "UserResourceMapping", userResCri.and(userLoginCri), Join.INNER_JOIN));
            }
            if (request.getParameter("customGroup") != null && !request.getParameter("customGroup").equals("all")) {
                // The join is a left join, but the equality filter on GROUP_RESOURCE_ID below
                // removes rows with no membership. Only members of the chosen group remain. A
                // customGroup that is not a number throws, and the method returns null.
                selectQuery.addJoin(new Join("CollnToResources", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.LEFT_JOIN));
                Criteria customGroupCri = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), Long.valueOf(Long.parseLong(request.getParameter("customGroup"))), QueryConstants.EQUAL);
                if (criteria != null) {
                    criteria = criteria.and(customGroupCri);
                } else {
                    criteria = customGroupCri;
                }
            }
            // Stays null when neither a domain nor a custom group filter is given.
            selectQuery.setCriteria(criteria);
            // No ORDER BY inside the derived table on MSSQL
            boolean isMSSQL = DBUtil.getActiveDBName().equalsIgnoreCase("mssql");
            if (!isMSSQL) {
                // On databases other than MSSQL the rows are ordered by resource id, ascending.
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("Resource", "RESOURCE_ID"), true));
            }
            return selectQuery;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in resourceForCollection() : {0}", new Object[]{e});
        }
        return null;
    }

    /**
     * Builds the patch derived table: the patches in the collections mapped to the request's task,
     * with their bulletin, severity, reboot, superseded, sequence number and detail columns.
     * Supersede, approval, type, severity and period filters are applied. Returns null when taskId
     * or a numeric filter parameter cannot be parsed, or when any other step throws.
     */
    private SelectQuery patchesForCollection(ViewContext viewContext) {
        try {
            HttpServletRequest request = viewContext.getRequest();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskToCollection"));
            selectQuery.addSelectColumn(Column.getColumn("TaskToCollection", "TASK_ID", "TaskToCollection.TASK_ID"));
            selectQuery.addSelectColumn(Column.getColumn("TaskToCollection", "COLLECTION_ID", "TaskToCollection.COLLECTION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID", "Patch.PATCHID"));
            selectQuery.addSelectColumn(Column.getColumn("Patch", "BULLETINID", "Patch.BULLETINID"));
            selectQuery.addSelectColumn(Column.getColumn("Patch", "SEVERITYID", "Patch.SEVERITYID"));
            selectQuery.addSelectColumn(Column.getColumn("Patch", "NOREBOOT", "Patch.NOREBOOT"));
            selectQuery.addSelectColumn(Column.getColumn("Patch", "PATCHNAME", "Patch.PATCHNAME"));
            selectQuery.addSelectColumn(Column.getColumn("Patch", "ISSUPERCEDED", "Patch.ISSUPERCEDED"));
            selectQuery.addSelectColumn(Column.getColumn("MSPatch", "SQNUMBER", "MSPatch.SQNUMBER"));
            selectQuery.addSelectColumn(Column.getColumn("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION"));
            selectQuery.addSelectColumn(Column.getColumn("PatchDetails", "RELEASEDTIME", "PatchDetails.RELEASEDTIME"));
            selectQuery.addSelectColumn(Column.getColumn("PatchDetails", "UPDATED", "PatchDetails.UPDATED"));
            // A missing or non-numeric taskId throws here, and the method returns null.
            Criteria taskIdCri = new Criteria(Column.getColumn("TaskToCollection", "TASK_ID"), Long.valueOf(Long.parseLong(request.getParameter("taskId"))), QueryConstants.EQUAL);
            Criteria collnPatchCri = new Criteria(Column.getColumn("TaskToCollection", "COLLECTION_ID"), Column.getColumn("CollectionToPatch", "COLLECTION_ID"), QueryConstants.EQUAL);
            // The task filter is part of the join condition, as in resourceForCollection.
            selectQuery.addJoin(new Join("TaskToCollection", "CollectionToPatch", collnPatchCri.and(taskIdCri), Join.INNER_JOIN));
            boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(CustomerInfoUtil.getInstance().getCustomerId(), "PATCH_APPROVAL");
            // With manual approval only approved patches of the customer are listed
            if (isManualApprovedEnabled) {
                // The status column is selected only in this branch, which is why getBaseQuery and
                // getMetaQuery check the same flag before reading it.
                selectQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "STATUS_ID", "CustomerPatchStatus.STATUS_ID"));
                Criteria cpsPatchIdCriteria = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
                Criteria customerIdCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
                // Compared with the current customer id and the approved status constant, so
                // patches without an approved row for this customer fall out of the inner join.
                Criteria statusIdCri = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), DeploymentTSConstants.APPROVED_PATCH_STATUS, QueryConstants.EQUAL);
                selectQuery.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus", customerIdCriteria.and(cpsPatchIdCriteria).and(statusIdCri), Join.INNER_JOIN));
            }
            // All four joins are inner. A patch needs rows in MSPatch, Patch, PMPatchType and
            // PatchDetails to be listed.
            selectQuery.addJoin(new Join("CollectionToPatch", "MSPatch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CollectionToPatch", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            // No ORDER BY inside the derived table on MSSQL
            boolean isMSSQL = DBUtil.getActiveDBName().equalsIgnoreCase("mssql");
            if (!isMSSQL) {
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("Patch", "PATCHID"), true));
            }
            Criteria patchCri = null;
            // Without the extension, a patch stays only if it is not superseded and its
            // PMPatchType STATUS is 0 or 6. For example, ISSUPERCEDED 0 with STATUS 6 is kept,
            // while ISSUPERCEDED 1 is dropped whatever its status.
            Criteria supercededCri = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
            if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
                // Superseded patches released within the configured period are kept as well
                Criteria releaseTimeCri = new Criteria(Column.getColumn("PatchDetails", "RELEASEDTIME"), Long.valueOf(PatchDBHandler.getSupersededMonthsInMills()), QueryConstants.GREATER_EQUAL);
                Criteria patchStatusCri = new Criteria(Column.getColumn("PMPatchType", "STATUS"), 0, QueryConstants.EQUAL);
                // With the extension, a patch released at or after the threshold passes whatever
                // its superseded flag or status. An older one needs ISSUPERCEDED 0 and STATUS 0.
                patchCri = releaseTimeCri.or(supercededCri.and(patchStatusCri));
            } else {
                List<Integer> pmPatchTypeList = new ArrayList<>();
                pmPatchTypeList.add(0);
                pmPatchTypeList.add(6);
                Criteria patchStatusCri = new Criteria(Column.getColumn("PMPatchType", "STATUS"), pmPatchTypeList.toArray(), QueryConstants.IN);
                patchCri = supercededCri.and(patchStatusCri);
            }
            // A patchType of -1 means every type. Any other number is compared with
            // PMPatchType.TYPE and combined with the filter built so far.
            if (request.getParameter("patchType") != null) {
                int patchType = Integer.parseInt(request.getParameter("patchType"));
                if (patchType != -1) {
                    Criteria patchTypeCri = new Criteria(Column.getColumn("PMPatchType", "TYPE"), patchType, QueryConstants.EQUAL);
                    patchCri = patchCri.and(patchTypeCri);
                }
            }
            // A severity of -1 means every severity. Any other number must equal Patch.SEVERITYID.
            if (request.getParameter("severity") != null) {
                int severity = Integer.parseInt(request.getParameter("severity"));
                if (severity != -1) {
                    Criteria patchSeverityCri = new Criteria(Column.getColumn("Patch", "SEVERITYID"), severity, QueryConstants.EQUAL);
                    patchCri = patchCri.and(patchSeverityCri);
                }
            }
            // A PERIOD of "-1", or none, means no release date filter.
            if (request.getParameter("PERIOD") != null && !request.getParameter("PERIOD").equals("-1")) {
                String period = request.getParameter("PERIOD");
                Hashtable startEndDates = Utils.getStartAndEndDates(period, true);
                Long startDate = 0L;
                Long endDate = 0L;
                // If no start and end dates are returned, both bounds stay 0 and the filter
                // becomes BETWEEN 0 AND 0.
                if (startEndDates != null) {
                    startDate = (Long) startEndDates.get("startDate");
                    endDate = (Long) startEndDates.get("endDate");
                }
                Criteria periodCri = new Criteria(Column.getColumn("PatchDetails", "RELEASEDTIME"), new Long[]{startDate, endDate}, QueryConstants.BETWEEN);
                // The release time must also be non-null for the period filter to keep a patch.
                Criteria releaseTimeCri = new Criteria(Column.getColumn("PatchDetails", "RELEASEDTIME"), null, QueryConstants.NOT_EQUAL);
                patchCri = patchCri.and(periodCri).and(releaseTimeCri);
            }
            // patchCri is never null at this point, because one of the supersede branches always
            // sets it.
            selectQuery.setCriteria(patchCri);
            return selectQuery;
        } catch (Exception e) {
            // Logged at INFO level, and the null returned here reaches getBaseQuery.
            logger.log(Level.INFO, "Exception in patchesForCollection() : {0}", new Object[]{e});
        }
        return null;
    }
}
