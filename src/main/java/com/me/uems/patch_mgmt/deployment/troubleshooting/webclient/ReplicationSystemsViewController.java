/*
 * Builds the database query behind a view that lists the computers of one branch office for a
 * given collection, in a file form or a patch form chosen by the viewType request parameter.
 * getSelectQuery validates the request, wraps the grouped per-resource result of getBaseQuery as a
 * derived table named "baseQuery", and lets getMetaQuery join computer, agent-contact and
 * live-status data around it. getReferenceQuery builds the same rows as one flat grouped query,
 * and both forms go to the inherited rearrangeJoins, whose non-null result replaces the wrapped
 * form. setCriteria takes a built query, adds customer filters to its inner base query, applies
 * search and sorting, and logs the final SQL. getBaseQuery and getReferenceQuery each parse the
 * request on their own, so both see the same ids.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.webclient;

import com.adventnet.client.components.table.web.DMViewRetriver;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.webclient.Util.DeploymentViewControllerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ReplicationSystemsViewController extends DCMetaQueryVRAction
{

    /**
     * One static logger named "PatchManagementLogger" serves every instance; getMetaQuery logs its
     * query text and setCriteria its final SQL at INFO, while parameter and criteria failures are
     * written at SEVERE.
     */
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * Builds the query in a fixed order: access and parameter validation first, then the inner
     * base query and its wrapper, then the flat reference query. When rearrangeJoins returns null,
     * the outer query from getMetaQuery is returned unchanged; otherwise its result is returned
     * instead.
     */
    @Override
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception
    {
        SelectQuery metaQuery=null;
        String currentView = viewCtx.getUniqueId();
        HttpServletRequest request=viewCtx.getRequest();
       DeploymentViewControllerUtil deploymentViewControllerUtil = new DeploymentViewControllerUtil();
       // Runs before any request parameter is parsed. Nothing in this method catches what it
       // throws, and the method declares throws Exception, so a thrown exception ends
       // getSelectQuery before any query is built.
       deploymentViewControllerUtil.validateTSViewParamsAndUserAccess(viewCtx);
        SelectQuery subQuery= getBaseQuery(viewCtx);
        // The alias "baseQuery" is the table name every derived column in getMetaQuery refers to,
        // so renaming it here means renaming it in each of those column references as well.
        DerivedTable subQueryTable = new DerivedTable("baseQuery", subQuery);
        metaQuery = getMetaQuery(subQueryTable);
        // The reference query reparses the same request, so its filters use the same collection,
        // branch office, patch and language ids as the base query wrapped above.
        SelectQuery referenceQuery=getReferenceQuery(viewCtx);
        // rearrangeJoins receives the wrapped and the flat form of the same rows together with the
        // view context; a null result keeps the wrapped form.
        SelectQuery interChangedQuery=rearrangeJoins(metaQuery, referenceQuery, viewCtx);
         if (interChangedQuery!=null){
           metaQuery=interChangedQuery;
         }
        return metaQuery;
    }

    /**
     * Returns the inner per-resource query, or null when a required parameter is missing or not a
     * number. collectionID and branchOfficeId must parse as longs; fileId is also required when
     * the view's unique id is FileReplicationResourceView, while patchId and languageId are
     * optional. The shape of the query is then picked by the viewType parameter, not by the view's
     * unique id.
     */
    protected SelectQuery getBaseQuery(ViewContext viewContext)
    {  
        int collectionType = -1;
        // -1 marks an id that was not supplied; for example, a patch view request without patchId
        // passes patchID -1 on to getPatchesForResourceView.
        long customerId=-1, collectionId=-1, fileId=-1, branchOfficeId=-1, patchID = -1 , languageId = -1;
        String paramValue = null, viewType = null;
        String viewName = viewContext.getUniqueId();
        HttpServletRequest servletRequest = viewContext.getRequest();
        try
        {
           // Long.parseLong throws NumberFormatException on a null or non-numeric string, so a
           // missing collectionID lands in the catch block below and the method returns null.
           paramValue = servletRequest.getParameter("collectionID");
           collectionId = Long.parseLong(paramValue);
           // The customer id comes from CustomerInfoUtil rather than from the request, and here it
           // is only forwarded to the DeploymentViewControllerUtil derived-table builders.
           customerId = CustomerInfoUtil.getInstance().getCustomerId();
           // The collection type is looked up from the parsed collection id, so it runs only after
           // collectionID parsed; a failing lookup also ends in the catch block.
           collectionType = DeploymentTroubleshootingUtil.getManualOrAPDCollectionType(collectionId);
           paramValue = servletRequest.getParameter("branchOfficeId");
           branchOfficeId = Long.parseLong(paramValue);
           viewType = servletRequest.getParameter("viewType");
           
           // fileId is read when the view's unique id names the file view, while the branch below
           // tests viewType; both must name the file view for the parsed fileId to reach
           // getFileJoinForResource, otherwise -1 is passed.
           if (viewName.equalsIgnoreCase("FileReplicationResourceView"))
           {
               paramValue = servletRequest.getParameter("fileId");
               fileId = Long.parseLong(paramValue);
           }
           if (viewName.equalsIgnoreCase("PatchReplicationResourceView"))
           {
               paramValue = servletRequest.getParameter("patchId");
               // A missing patchId is tolerated and leaves patchID at -1, but a present
               // non-numeric value still throws into the catch block and abandons the whole query.
               if(paramValue!=null)
               {
               if (viewName.equalsIgnoreCase("PatchReplicationResourceView"))
               {
                   patchID = Long.parseLong(paramValue);
               }
               }
               // languageId follows the same rule as patchId: absent keeps -1, present but
               // non-numeric aborts the method through the catch block.
               paramValue = servletRequest.getParameter("languageId");
               if(paramValue!=null)
               {
               if (viewName.equalsIgnoreCase("PatchReplicationResourceView"))
               {
            	   languageId = Long.parseLong(paramValue);
               }
               }
           }
        }
        catch (Exception e)
        {
            // Any failure while reading parameters, including the customer and collection-type
            // lookups, is logged with the view id and no partial query is returned.
            logger.log(Level.SEVERE, "Error in getting parameters for view " + viewName, e);
            return null;
        }
        // File form: starts from the derived table returned by getFileJoinForResource and joins
        // from it to the branch office, its member resources in the collection, and their patch,
        // deployment and managed-computer rows.
        if(viewType.equalsIgnoreCase("FileReplicationResourceView"))
        {
           DerivedTable dt=DeploymentViewControllerUtil.getFileJoinForResource(fileId, branchOfficeId, collectionId, collectionType, customerId);
           SelectQuery subQuery=new SelectQueryImpl(dt);
           // The derived table exposes qualified names as plain column names, so the join key on
           // that side is the string "BOFileDownloadStatus.BRANCH_OFFICE_ID".
           subQuery.addJoin(new Join(dt,Table.getTable("BranchOfficeDetails"), new String[] {"BOFileDownloadStatus.BRANCH_OFFICE_ID"},
        		   new String[] {"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));

           subQuery.addJoin(new Join("BranchOfficeDetails","BranchMemberResourceRel",new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, Join.INNER_JOIN)); 
           // Member resources are kept only when CollnToResources has a row for them with the
           // requested collection id, which ties each branch member to this collection.
           Criteria collnToResourcesCriteria = new Criteria(new Column("BranchMemberResourceRel","RESOURCE_ID"), new Column("CollnToResources","RESOURCE_ID"), QueryConstants.EQUAL);
           collnToResourcesCriteria = collnToResourcesCriteria.and(new Criteria(new Column("CollnToResources","COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
           subQuery.addJoin(new Join("BranchMemberResourceRel","CollnToResources", collnToResourcesCriteria, Join.INNER_JOIN));
           
           Criteria patchMgmtOsInfoCriteria = new Criteria(new Column("CollnToResources","RESOURCE_ID"), new Column("PatchMgmtOSInfo","RESOURCE_ID"), QueryConstants.EQUAL);
           // A resource joins when its PatchMgmtOSInfo language equals the row's
           // PatchToDepFiles.LANGUAGEID or when that language id is 0; for example a row with
           // language 0 matches resources of any language, while a row with language 3 matches
           // only resources reporting 3.
           Criteria languageCriteria = new Criteria(new Column(dt.getTableAlias(),"PatchToDepFiles.LANGUAGEID"), 
          		                                   new Column("PatchMgmtOSInfo","LANGUAGEID"), QueryConstants.EQUAL);
           languageCriteria = languageCriteria.or( new Criteria(new Column(dt.getTableAlias(),"PatchToDepFiles.LANGUAGEID"), 0l, QueryConstants.EQUAL));
           subQuery.addJoin(new Join("CollnToResources","PatchMgmtOSInfo", patchMgmtOsInfoCriteria.and(languageCriteria),Join.INNER_JOIN));
           
           // Only AffectedPatchStatus rows with STATUS_ID 202 whose PATCH_ID equals the derived
           // table's PatchTable.PATCH survive this inner join, so a resource with no such row for
           // that patch drops out of the result.
           Criteria missingPatchesCriteria = new Criteria(new Column("AffectedPatchStatus","STATUS_ID"), 202, QueryConstants.EQUAL);
           Criteria affectedPatchJoinCriteria = new Criteria(new Column("PatchMgmtOSInfo","RESOURCE_ID"),new Column("AffectedPatchStatus","RESOURCE_ID"),QueryConstants.EQUAL);
           affectedPatchJoinCriteria = affectedPatchJoinCriteria.and(new Criteria(new Column("AffectedPatchStatus","PATCH_ID"),new Column(dt.getTableAlias(),"PatchTable.PATCH"),QueryConstants.EQUAL));
           subQuery.addJoin(new Join("PatchMgmtOSInfo","AffectedPatchStatus", affectedPatchJoinCriteria.and(missingPatchesCriteria),Join.INNER_JOIN));
           
           // Requires a PatchDeployedTimeForColln row for the same collection and resource with
           // PRE_ERROR_GROUP_ID 5; resources without one are removed by the inner join.
           Criteria patchDepTimeForCollnCriteria = new Criteria(new Column("CollnToResources","COLLECTION_ID"), new Column("PatchDeployedTimeForColln","COLLECTION_ID"), QueryConstants.EQUAL);
           patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("CollnToResources","RESOURCE_ID"), new Column("PatchDeployedTimeForColln","RESOURCE_ID"), QueryConstants.EQUAL));
           patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln","PRE_ERROR_GROUP_ID"), 5l, QueryConstants.EQUAL));
           subQuery.addJoin(new Join("CollnToResources","PatchDeployedTimeForColln",patchDepTimeForCollnCriteria, Join.INNER_JOIN));
           
           // Only ManagedComputer rows with MANAGED_STATUS 61 join in this form; the other form
           // joins ManagedComputer on resource id alone.
           Criteria managedCompCriteria = new Criteria(new Column("CollnToResources","RESOURCE_ID"), new Column("ManagedComputer","RESOURCE_ID"), QueryConstants.EQUAL);
           managedCompCriteria = managedCompCriteria.and(new Criteria(new Column("ManagedComputer","MANAGED_STATUS"), 61, QueryConstants.EQUAL));
           subQuery.addJoin(new Join("CollnToResources","ManagedComputer",managedCompCriteria,Join.INNER_JOIN));
           
           subQuery.addJoin(new Join("PatchMgmtOSInfo","Resource",new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN)); 
           // CollnToCustomerRel is joined so that setCriteria can later filter on its CUSTOMER_ID.
           subQuery.addJoin(new Join("CollnToResources","CollnToCustomerRel",new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN)); 
           
           // LEFT_JOIN keeps resources whose customer has no LiveStatusSettings row; their
           // LiveStatusSettings columns come back null instead of removing the resource.
           subQuery.addJoin(new Join("Resource", "LiveStatusSettings",new String[] {"CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"}, Join.LEFT_JOIN)); 
           
           // The group-by clause is built while the list holds only the resource id column. Each
           // later column is wrapped in maximum(), which lets it be selected beside that clause
           // and folds the rows the joins repeat for one resource, such as one per matching
           // AffectedPatchStatus row, into a single value.
           List<Column> columns = new ArrayList<>();
           Column col = new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID");
           columns .add(col);           
           GroupByClause gbc = new GroupByClause(columns);

          // Every aggregate is re-aliased to its plain table.column name because getMetaQuery
          // reads the derived table by exactly these names, such as "Resource.NAME".
          col = new Column("Resource","NAME", "Resource.NAME").maximum();
          col.setColumnAlias("Resource.NAME");
          columns.add(col);

          col = new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME").maximum();
          col.setColumnAlias("Resource.DOMAIN_NETBIOS_NAME");
          columns.add(col); 
          
          col = new Column("Resource", "CUSTOMER_ID", "Resource.CUSTOMER_ID").maximum();
          col.setColumnAlias("Resource.CUSTOMER_ID");
          columns.add(col); 
          
          col = new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME").maximum();
          col.setColumnAlias("BranchOfficeDetails.BRANCH_OFFICE_NAME");
          columns.add(col);
          
          col = new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK").maximum();
          col.setColumnAlias("PatchMgmtOSInfo.SERVICE_PACK");
          columns.add(col);
          
          // For a resource whose customer has no LiveStatusSettings row, every value in the group
          // is null, so maximum() returns null for these two columns.
          col = new Column("LiveStatusSettings", "CUSTOMER_ID", "LiveStatusSettings.CUSTOMER_ID").maximum();
          col.setColumnAlias("LiveStatusSettings.CUSTOMER_ID");
          columns.add(col);
          
          col = new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME").maximum();
          col.setColumnAlias("LiveStatusSettings.LAST_SYNC_TIME");
          columns.add(col);          
          
           subQuery.addSelectColumns(columns);          
           subQuery.setGroupByClause(gbc);
           return subQuery;
        } else {
           // Used for every viewType other than FileReplicationResourceView: starts from
           // BranchOfficeDetails and reaches the collection through that branch office's
           // DisServerDetails and DSToCollnReplicationRel rows.
           SelectQuery subQuery=new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
           Criteria branchOfficeJoinCriteria = new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), new Column("DisServerDetails","BRANCH_OFFICE_ID"), QueryConstants.EQUAL);
           // The branch office id filter sits inside the join condition, so only the requested
           // branch office survives this inner join.
           branchOfficeJoinCriteria = branchOfficeJoinCriteria.and(new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchOfficeId, QueryConstants.EQUAL));
           subQuery.addJoin(new Join("BranchOfficeDetails","DisServerDetails",branchOfficeJoinCriteria, Join.INNER_JOIN));
           
           Criteria dsCollnJoinCriteria = new Criteria(new Column("DSToCollnReplicationRel", "DS_RESOURCE_ID"), new Column("DisServerDetails","RESOURCE_ID"), QueryConstants.EQUAL);
           // DSToCollnReplicationRel rows must belong to the requested collection and point at
           // this branch office's DisServerDetails resource; with no such row the query yields no
           // rows at all.
           dsCollnJoinCriteria = dsCollnJoinCriteria.and(new Criteria(new Column("DSToCollnReplicationRel", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
           subQuery.addJoin(new Join("DisServerDetails","DSToCollnReplicationRel", dsCollnJoinCriteria,Join.INNER_JOIN));
           
           // CollnToCustomerRel is reached through the replication row's collection so setCriteria
           // can filter on its CUSTOMER_ID in this form too.
           subQuery.addJoin(new Join("DSToCollnReplicationRel","CollnToCustomerRel", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));
 
           subQuery.addJoin(new Join("BranchOfficeDetails","BranchMemberResourceRel",new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
           Criteria collnToResourcesCriteria = new  Criteria(new Column("BranchMemberResourceRel","RESOURCE_ID"), new Column("CollnToResources","RESOURCE_ID"), QueryConstants.EQUAL);
           // Member resources must appear in CollnToResources under the replication row's
           // collection id, which the earlier join fixed to collectionId.
           collnToResourcesCriteria = collnToResourcesCriteria.and(new Criteria(new Column("DSToCollnReplicationRel","COLLECTION_ID"),new Column("CollnToResources","COLLECTION_ID"),QueryConstants.EQUAL));
           subQuery.addJoin(new Join("BranchMemberResourceRel","CollnToResources",collnToResourcesCriteria,Join.INNER_JOIN));
           
           Criteria patchDepTimeForCollnCriteria = new Criteria(new Column("CollnToResources","COLLECTION_ID"), new Column("PatchDeployedTimeForColln","COLLECTION_ID"), QueryConstants.EQUAL);
           patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("CollnToResources","RESOURCE_ID"), new Column("PatchDeployedTimeForColln","RESOURCE_ID"), QueryConstants.EQUAL));
           patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln","PRE_ERROR_GROUP_ID"), 5l, QueryConstants.EQUAL));
           subQuery.addJoin(new Join("CollnToResources","PatchDeployedTimeForColln",patchDepTimeForCollnCriteria, Join.INNER_JOIN));
                     
           subQuery.addJoin(new Join("CollnToResources","ManagedComputer", new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
           
           // PatchMgmtOSInfo is an inner join, so a resource without OS info is dropped before
           // Resource is joined from it.
           subQuery.addJoin(new Join("CollnToResources","PatchMgmtOSInfo",new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
                     
           subQuery.addJoin(new Join("PatchMgmtOSInfo","Resource",new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
           
           // Here AffectedPatchStatus is matched only by resource and STATUS_ID 202, so a resource
           // can join once per such patch; the patch view narrows the rows further through
           // BODownloadStatus below.
           Criteria missingPatchesCriteria = new Criteria(new Column("AffectedPatchStatus","STATUS_ID"), 202, QueryConstants.EQUAL);
           Criteria affectedPatchJoinCriteria = new Criteria(new Column("PatchMgmtOSInfo","RESOURCE_ID"),new Column("AffectedPatchStatus","RESOURCE_ID"),QueryConstants.EQUAL);
           subQuery.addJoin(new Join("PatchMgmtOSInfo","AffectedPatchStatus", affectedPatchJoinCriteria.and(missingPatchesCriteria),Join.INNER_JOIN));
        
        // Patch view only: BODownloadStatus must belong to this branch office and to the
        // resource's affected patch, and its language must equal the resource's language or be 0,
        // the same language rule as the file form.
        if(viewType.equalsIgnoreCase("PatchReplicationResourceView")){
           Criteria boDownloadStatusCriteria = new Criteria(new Column("BranchOfficeDetails","BRANCH_OFFICE_ID"),new Column("BODownloadStatus","BRANCH_OFFICE_ID"),QueryConstants.EQUAL);
           boDownloadStatusCriteria=boDownloadStatusCriteria.and(new Criteria(new Column("AffectedPatchStatus","PATCH_ID"),new Column("BODownloadStatus","PATCHID"),QueryConstants.EQUAL));
           Criteria boDownloadStatusLangCriteria1 = new Criteria(new Column("PatchMgmtOSInfo","LANGUAGEID"), 
                                                               new Column("BODownloadStatus","LANGUAGEID"), QueryConstants.EQUAL);
           boDownloadStatusLangCriteria1 = boDownloadStatusLangCriteria1.or( new Criteria(new Column("BODownloadStatus","LANGUAGEID"), 0l, QueryConstants.EQUAL));
           subQuery.addJoin(new Join("BranchOfficeDetails", "BODownloadStatus",boDownloadStatusCriteria.and(boDownloadStatusLangCriteria1), Join.INNER_JOIN));
        }
           
        // This block depends on the one above, because its join starts from the BODownloadStatus
        // table added there; swapping the two would reference a table not yet in the query.
        if(viewType.equalsIgnoreCase("PatchReplicationResourceView"))
           {
              // When getPatchesForResourceView returns null, the join is skipped and rows are
              // narrowed only by BODownloadStatus; otherwise BODownloadStatus must match the
              // derived table's PatchTable.PATCH and PMPatchLocation.LANGUAGEID columns.
              DerivedTable dt = DeploymentViewControllerUtil.getPatchesForResourceView(patchID, languageId, branchOfficeId, collectionId , collectionType , customerId);
              if(dt!=null)
              {
              Criteria joinCriteria = new Criteria(new Column("BODownloadStatus", "PATCHID"), new Column(dt.getTableAlias(),"PatchTable.PATCH"), QueryConstants.EQUAL);
              joinCriteria = joinCriteria.and(new Criteria(new Column("BODownloadStatus", "LANGUAGEID"), new Column(dt.getTableAlias(),"PMPatchLocation.LANGUAGEID"), QueryConstants.EQUAL));
              subQuery.addJoin(new Join(Table.getTable("BODownloadStatus"), dt, joinCriteria, Join.INNER_JOIN));
              }
           }
           // Same left join and aggregated column list as the file form, so both forms expose
           // identical aliases to getMetaQuery.
           subQuery.addJoin(new Join("Resource", "LiveStatusSettings",new String[] {"CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"}, Join.LEFT_JOIN)); 
           
           List<Column> columns = new ArrayList<>();
           Column col = new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID");
           columns .add(col);           
           GroupByClause gbc = new GroupByClause(columns);

          col = new Column("Resource","NAME", "Resource.NAME").maximum();
          col.setColumnAlias("Resource.NAME");
          columns.add(col);

          col = new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME").maximum();
          col.setColumnAlias("Resource.DOMAIN_NETBIOS_NAME");
          columns.add(col); 
          
          col = new Column("Resource", "CUSTOMER_ID", "Resource.CUSTOMER_ID").maximum();
          col.setColumnAlias("Resource.CUSTOMER_ID");
          columns.add(col); 
          
          col = new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME").maximum();
          col.setColumnAlias("BranchOfficeDetails.BRANCH_OFFICE_NAME");
          columns.add(col);
          
          col = new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK").maximum();
          col.setColumnAlias("PatchMgmtOSInfo.SERVICE_PACK");
          columns.add(col);
          
          col = new Column("LiveStatusSettings", "CUSTOMER_ID", "LiveStatusSettings.CUSTOMER_ID").maximum();
          col.setColumnAlias("LiveStatusSettings.CUSTOMER_ID");
          columns.add(col);
          
          col = new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME").maximum();
          col.setColumnAlias("LiveStatusSettings.LAST_SYNC_TIME");
          columns.add(col);          
          
          subQuery.addSelectColumns(columns);          
          subQuery.setGroupByClause(gbc);
     
           return subQuery;
        }   
    }

    /**
     * Wraps the grouped base query and adds per-computer data. Computer and AgentContact are inner
     * joins, so a resource without an AgentContact row is dropped, while ResourceLiveStatus is a
     * left join and gives null status for resources without a row. Derived columns are selected by
     * the aliases set in getBaseQuery and keep those names in the result.
     */
    protected SelectQuery getMetaQuery(DerivedTable derivedTable)
    {
        SelectQuery metaQuery = new SelectQueryImpl(derivedTable);
        // The derived table's grouped "Resource.RESOURCE_ID" column is the key to Computer; it
        // exists only because getBaseQuery aliases the resource id with that name.
        metaQuery.addJoin(new Join(derivedTable, Table.getTable("Computer"), new String[] { "Resource.RESOURCE_ID" }, new String[] {"RESOURCE_ID" }, Join.INNER_JOIN));
        metaQuery.addJoin(new Join("Computer", "AgentContact", new String[] { "RESOURCE_ID" }, new String[] {"RESOURCE_ID" }, Join.INNER_JOIN));
        metaQuery.addJoin(new Join("Computer", "ResourceLiveStatus", new String[] { "RESOURCE_ID" }, new String[] {"RESOURCE_ID" }, Join.LEFT_JOIN));

        List<Column> columns = new ArrayList<>();

        Column col = new Column("baseQuery","Resource.NAME","Resource.NAME");
        col.setColumnAlias("Resource.NAME");
        columns.add(col);

        columns.add(new Column("baseQuery", "Resource.RESOURCE_ID", "Resource.RESOURCE_ID"));

        columns.add(new Column("baseQuery", "Resource.DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));

        columns.add(new Column("baseQuery", "BranchOfficeDetails.BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));

        columns.add(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));

        // Columns from the joined tables are plain, not aggregated, because the outer query has no
        // grouping and each derived row is already one resource.
        columns.add(new Column("Computer", "OS_NAME", "Computer.OS_NAME"));
        
        columns.add(new Column("baseQuery", "PatchMgmtOSInfo.SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));

        columns.add(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));

        columns.add(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));

        columns.add(new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));
 
        columns.add(new Column("baseQuery", "Resource.CUSTOMER_ID", "Resource.CUSTOMER_ID"));
        
        columns.add(new Column("baseQuery", "LiveStatusSettings.CUSTOMER_ID", "LiveStatusSettings.CUSTOMER_ID"));
        
        columns.add(new Column("baseQuery", "LiveStatusSettings.LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
        

        metaQuery.addSelectColumns(columns);
        // Logs the query object at INFO on every call, before setCriteria has added customer or
        // search filters.
        logger.log(Level.INFO, metaQuery.toString());
        return metaQuery;
    }
    
     /**
      * Returns null; getSelectQuery calls the ViewContext overload below instead.
      */
     protected SelectQuery getReferenceQuery()
     {
        return null;
     }
     
    /**
     * Builds the same filtered, grouped per-resource rows as getBaseQuery but as one flat query:
     * Computer, AgentContact and ResourceLiveStatus are joined directly and their columns are
     * added as maximum() aggregates instead of being selected by an outer query. Parameter parsing
     * repeats getBaseQuery's and returns null on the same failures. Because getSelectQuery hands
     * both forms to rearrangeJoins, each join and filter in getBaseQuery has a counterpart here.
     */
    protected SelectQuery getReferenceQuery(ViewContext viewContext)
    {  
        int collectionType = -1;
        // As in getBaseQuery, -1 stands for an id absent from the request.
        long customerId=-1, collectionId=-1, fileId=-1, branchOfficeId=-1, patchID = -1 , languageId = -1;
        String paramValue = null, viewType = null;
        String viewName = viewContext.getUniqueId();
        HttpServletRequest servletRequest = viewContext.getRequest();
        try
        {
           paramValue = servletRequest.getParameter("collectionID");
           collectionId = Long.parseLong(paramValue);
           customerId = CustomerInfoUtil.getInstance().getCustomerId();
           collectionType = DeploymentTroubleshootingUtil.getManualOrAPDCollectionType(collectionId);
           paramValue = servletRequest.getParameter("branchOfficeId");
           branchOfficeId = Long.parseLong(paramValue);
           viewType = servletRequest.getParameter("viewType");
           
           if (viewName.equalsIgnoreCase("FileReplicationResourceView"))
           {
               paramValue = servletRequest.getParameter("fileId");
               fileId = Long.parseLong(paramValue);
           }
           if (viewName.equalsIgnoreCase("PatchReplicationResourceView"))
           {
               paramValue = servletRequest.getParameter("patchId");
               if(paramValue!=null)
               {
               if (viewName.equalsIgnoreCase("PatchReplicationResourceView"))
               {
                   patchID = Long.parseLong(paramValue);
               }
               }
               paramValue = servletRequest.getParameter("languageId");
               if(paramValue!=null)
               {
               if (viewName.equalsIgnoreCase("PatchReplicationResourceView"))
               {
            	   languageId = Long.parseLong(paramValue);
               }
               }
           }
        }
        catch (Exception e)
        {
            // Returns null on any parameter or lookup failure, logging the same message
            // getBaseQuery writes for the view id.
            logger.log(Level.SEVERE, "Error in getting parameters for view " + viewName, e);
            return null;
        }
        // File form: the same joins and filters as the file form of getBaseQuery, including
        // MANAGED_STATUS 61 and the language-or-0 rule, followed by the computer joins that
        // getMetaQuery adds in the wrapped form.
        if(viewType.equalsIgnoreCase("FileReplicationResourceView"))
        {
           DerivedTable dt=DeploymentViewControllerUtil.getFileJoinForResource(fileId, branchOfficeId, collectionId, collectionType, customerId);
           SelectQuery subQuery=new SelectQueryImpl(dt);
           subQuery.addJoin(new Join(dt,Table.getTable("BranchOfficeDetails"), new String[] {"BOFileDownloadStatus.BRANCH_OFFICE_ID"},
        		   new String[] {"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));

           subQuery.addJoin(new Join("BranchOfficeDetails","BranchMemberResourceRel",new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, Join.INNER_JOIN)); 
           Criteria collnToResourcesCriteria = new Criteria(new Column("BranchMemberResourceRel","RESOURCE_ID"), new Column("CollnToResources","RESOURCE_ID"), QueryConstants.EQUAL);
           collnToResourcesCriteria = collnToResourcesCriteria.and(new Criteria(new Column("CollnToResources","COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
           subQuery.addJoin(new Join("BranchMemberResourceRel","CollnToResources", collnToResourcesCriteria, Join.INNER_JOIN));
           
           Criteria patchMgmtOsInfoCriteria = new Criteria(new Column("CollnToResources","RESOURCE_ID"), new Column("PatchMgmtOSInfo","RESOURCE_ID"), QueryConstants.EQUAL);
           Criteria languageCriteria = new Criteria(new Column(dt.getTableAlias(),"PatchToDepFiles.LANGUAGEID"), 
          		                                   new Column("PatchMgmtOSInfo","LANGUAGEID"), QueryConstants.EQUAL);
           languageCriteria = languageCriteria.or( new Criteria(new Column(dt.getTableAlias(),"PatchToDepFiles.LANGUAGEID"), 0l, QueryConstants.EQUAL));
           subQuery.addJoin(new Join("CollnToResources","PatchMgmtOSInfo", patchMgmtOsInfoCriteria.and(languageCriteria),Join.INNER_JOIN));
           
           Criteria missingPatchesCriteria = new Criteria(new Column("AffectedPatchStatus","STATUS_ID"), 202, QueryConstants.EQUAL);
           Criteria affectedPatchJoinCriteria = new Criteria(new Column("PatchMgmtOSInfo","RESOURCE_ID"),new Column("AffectedPatchStatus","RESOURCE_ID"),QueryConstants.EQUAL);
           affectedPatchJoinCriteria = affectedPatchJoinCriteria.and(new Criteria(new Column("AffectedPatchStatus","PATCH_ID"),new Column(dt.getTableAlias(),"PatchTable.PATCH"),QueryConstants.EQUAL));
           subQuery.addJoin(new Join("PatchMgmtOSInfo","AffectedPatchStatus", affectedPatchJoinCriteria.and(missingPatchesCriteria),Join.INNER_JOIN));
           
           Criteria patchDepTimeForCollnCriteria = new Criteria(new Column("CollnToResources","COLLECTION_ID"), new Column("PatchDeployedTimeForColln","COLLECTION_ID"), QueryConstants.EQUAL);
           patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("CollnToResources","RESOURCE_ID"), new Column("PatchDeployedTimeForColln","RESOURCE_ID"), QueryConstants.EQUAL));
           patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln","PRE_ERROR_GROUP_ID"), 5l, QueryConstants.EQUAL));
           subQuery.addJoin(new Join("CollnToResources","PatchDeployedTimeForColln",patchDepTimeForCollnCriteria, Join.INNER_JOIN));
           
           Criteria managedCompCriteria = new Criteria(new Column("CollnToResources","RESOURCE_ID"), new Column("ManagedComputer","RESOURCE_ID"), QueryConstants.EQUAL);
           managedCompCriteria = managedCompCriteria.and(new Criteria(new Column("ManagedComputer","MANAGED_STATUS"), 61, QueryConstants.EQUAL));
           subQuery.addJoin(new Join("CollnToResources","ManagedComputer",managedCompCriteria,Join.INNER_JOIN));
           
           subQuery.addJoin(new Join("PatchMgmtOSInfo","Resource",new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN)); 
           subQuery.addJoin(new Join("CollnToResources","CollnToCustomerRel",new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN)); 
           
           subQuery.addJoin(new Join("Resource", "LiveStatusSettings",new String[] {"CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"}, Join.LEFT_JOIN)); 
           
           // Computer and AgentContact are inner joins here just as in getMetaQuery, so the flat
           // form drops the same resources that lack an AgentContact row.
           subQuery.addJoin(new Join("Resource", "Computer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN)); 
           
           subQuery.addJoin(new Join("Computer", "AgentContact", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN)); 
           
           subQuery.addJoin(new Join("Computer", "ResourceLiveStatus", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.LEFT_JOIN)); 

           // Grouped like the base query, with the computer, agent-contact and live-status columns
           // also wrapped in maximum() and aliased to the names getMetaQuery selects, so both
           // forms expose the same thirteen aliases.
           List<Column> columns = new ArrayList<>();
           Column col = new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID");
           columns.add(col);           
           GroupByClause gbc = new GroupByClause(columns);
           
           col = new Column("Resource","NAME", "Resource.NAME").maximum();
           col.setColumnAlias("Resource.NAME");
           columns.add(col);

           col = new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME").maximum();
           col.setColumnAlias("Resource.DOMAIN_NETBIOS_NAME");
           columns.add(col); 

           col = new Column("Resource", "CUSTOMER_ID", "Resource.CUSTOMER_ID").maximum();
           col.setColumnAlias("Resource.CUSTOMER_ID");
           columns.add(col); 

           col = new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME").maximum();
           col.setColumnAlias("BranchOfficeDetails.BRANCH_OFFICE_NAME");
           columns.add(col);

           col = new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK").maximum();
           col.setColumnAlias("PatchMgmtOSInfo.SERVICE_PACK");
           columns.add(col);

           col = new Column("LiveStatusSettings", "CUSTOMER_ID", "LiveStatusSettings.CUSTOMER_ID").maximum();
           col.setColumnAlias("LiveStatusSettings.CUSTOMER_ID");
           columns.add(col);

           col = new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME").maximum();
           col.setColumnAlias("LiveStatusSettings.LAST_SYNC_TIME");
           columns.add(col);           

           col = new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME").maximum();
           col.setColumnAlias("AgentContact.LAST_CONTACT_TIME");
           columns.add(col); 

           col = new Column("Computer", "OS_NAME", "Computer.OS_NAME").maximum();
           col.setColumnAlias("Computer.OS_NAME");
           columns.add(col); 

           col = new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS").maximum();
           col.setColumnAlias("ResourceLiveStatus.STATUS");
           columns.add(col);

           col = new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME").maximum();
           col.setColumnAlias("ResourceLiveStatus.STATUS_UPDATE_TIME");
           columns.add(col);     

           col = new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM").maximum();
           col.setColumnAlias("Computer.OS_PLATFORM");
           columns.add(col);

           subQuery.addSelectColumns(columns);          
           subQuery.setGroupByClause(gbc);
           return subQuery;
        } else {
           // Same joins and filters as the non-file form of getBaseQuery: the branch office, its
           // DisServerDetails and DSToCollnReplicationRel rows, member resources in the
           // collection, PRE_ERROR_GROUP_ID 5 and STATUS_ID 202.
           SelectQuery referenceQuery=new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
           Criteria branchOfficeJoinCriteria = new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), new Column("DisServerDetails","BRANCH_OFFICE_ID"), QueryConstants.EQUAL);
           branchOfficeJoinCriteria = branchOfficeJoinCriteria.and(new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchOfficeId, QueryConstants.EQUAL));
           referenceQuery.addJoin(new Join("BranchOfficeDetails","DisServerDetails",branchOfficeJoinCriteria, Join.INNER_JOIN));
           
           Criteria dsCollnJoinCriteria = new Criteria(new Column("DSToCollnReplicationRel", "DS_RESOURCE_ID"), new Column("DisServerDetails","RESOURCE_ID"), QueryConstants.EQUAL);
           dsCollnJoinCriteria = dsCollnJoinCriteria.and(new Criteria(new Column("DSToCollnReplicationRel", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
           referenceQuery.addJoin(new Join("DisServerDetails","DSToCollnReplicationRel", dsCollnJoinCriteria,Join.INNER_JOIN));
           
           referenceQuery.addJoin(new Join("DSToCollnReplicationRel","CollnToCustomerRel", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));
 
           referenceQuery.addJoin(new Join("BranchOfficeDetails","BranchMemberResourceRel",new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
           Criteria collnToResourcesCriteria = new  Criteria(new Column("BranchMemberResourceRel","RESOURCE_ID"), new Column("CollnToResources","RESOURCE_ID"), QueryConstants.EQUAL);
           collnToResourcesCriteria = collnToResourcesCriteria.and(new Criteria(new Column("DSToCollnReplicationRel","COLLECTION_ID"),new Column("CollnToResources","COLLECTION_ID"),QueryConstants.EQUAL));
           referenceQuery.addJoin(new Join("BranchMemberResourceRel","CollnToResources",collnToResourcesCriteria,Join.INNER_JOIN));
           
           Criteria patchDepTimeForCollnCriteria = new Criteria(new Column("CollnToResources","COLLECTION_ID"), new Column("PatchDeployedTimeForColln","COLLECTION_ID"), QueryConstants.EQUAL);
           patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("CollnToResources","RESOURCE_ID"), new Column("PatchDeployedTimeForColln","RESOURCE_ID"), QueryConstants.EQUAL));
           patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln","PRE_ERROR_GROUP_ID"), 5l, QueryConstants.EQUAL));
           referenceQuery.addJoin(new Join("CollnToResources","PatchDeployedTimeForColln",patchDepTimeForCollnCriteria, Join.INNER_JOIN));           
           
           referenceQuery.addJoin(new Join("CollnToResources","ManagedComputer", new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
           
           referenceQuery.addJoin(new Join("CollnToResources","PatchMgmtOSInfo",new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
                     
           referenceQuery.addJoin(new Join("PatchMgmtOSInfo","Resource",new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
           
           Criteria missingPatchesCriteria = new Criteria(new Column("AffectedPatchStatus","STATUS_ID"), 202, QueryConstants.EQUAL);
           Criteria affectedPatchJoinCriteria = new Criteria(new Column("PatchMgmtOSInfo","RESOURCE_ID"),new Column("AffectedPatchStatus","RESOURCE_ID"),QueryConstants.EQUAL);
           referenceQuery.addJoin(new Join("PatchMgmtOSInfo","AffectedPatchStatus", affectedPatchJoinCriteria.and(missingPatchesCriteria), Join.INNER_JOIN));
           
        // Patch view only: the BODownloadStatus join, then the optional join to
        // getPatchesForResourceView's derived table, in the same order and for the same reason as
        // in getBaseQuery.
        if(viewType.equalsIgnoreCase("PatchReplicationResourceView")){
           Criteria boDownloadStatusCriteria = new Criteria(new Column("BranchOfficeDetails","BRANCH_OFFICE_ID"),new Column("BODownloadStatus","BRANCH_OFFICE_ID"),QueryConstants.EQUAL);
           boDownloadStatusCriteria=boDownloadStatusCriteria.and(new Criteria(new Column("AffectedPatchStatus","PATCH_ID"),new Column("BODownloadStatus","PATCHID"),QueryConstants.EQUAL));
           Criteria boDownloadStatusLangCriteria1 = new Criteria(new Column("PatchMgmtOSInfo","LANGUAGEID"), 
                                                               new Column("BODownloadStatus","LANGUAGEID"), QueryConstants.EQUAL);
           boDownloadStatusLangCriteria1 = boDownloadStatusLangCriteria1.or( new Criteria(new Column("BODownloadStatus","LANGUAGEID"), 0l, QueryConstants.EQUAL));
           referenceQuery.addJoin(new Join("BranchOfficeDetails", "BODownloadStatus",boDownloadStatusCriteria.and(boDownloadStatusLangCriteria1), Join.INNER_JOIN));
        }
           
        if(viewType.equalsIgnoreCase("PatchReplicationResourceView"))
           {
              DerivedTable dt = DeploymentViewControllerUtil.getPatchesForResourceView(patchID, languageId, branchOfficeId, collectionId , collectionType , customerId);
              if(dt!=null)
              {
              Criteria joinCriteria = new Criteria(new Column("BODownloadStatus", "PATCHID"), new Column(dt.getTableAlias(),"PatchTable.PATCH"), QueryConstants.EQUAL);
              joinCriteria = joinCriteria.and(new Criteria(new Column("BODownloadStatus", "LANGUAGEID"), new Column(dt.getTableAlias(),"PMPatchLocation.LANGUAGEID"), QueryConstants.EQUAL));
              referenceQuery.addJoin(new Join(Table.getTable("BODownloadStatus"), dt, joinCriteria, Join.INNER_JOIN));
              }
           }
           // After the optional patch joins come the live-status settings and the computer joins
           // that getMetaQuery applies around the derived table in the wrapped form.
           referenceQuery.addJoin(new Join("Resource", "LiveStatusSettings",new String[] {"CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"}, Join.LEFT_JOIN)); 
           referenceQuery.addJoin(new Join("Resource", "Computer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN)); 
           
           referenceQuery.addJoin(new Join("Computer", "AgentContact", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN)); 
           
           referenceQuery.addJoin(new Join("Computer", "ResourceLiveStatus", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.LEFT_JOIN)); 

           
           List<Column> columns = new ArrayList<>();
           Column col = new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID");
           columns .add(col);           
           GroupByClause gbc = new GroupByClause(columns);

          col = new Column("Resource","NAME", "Resource.NAME").maximum();
          col.setColumnAlias("Resource.NAME");
          columns.add(col);

          col = new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME").maximum();
          col.setColumnAlias("Resource.DOMAIN_NETBIOS_NAME");
          columns.add(col); 
          
          col = new Column("Resource", "CUSTOMER_ID", "Resource.CUSTOMER_ID").maximum();
          col.setColumnAlias("Resource.CUSTOMER_ID");
          columns.add(col); 
          
          col = new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME").maximum();
          col.setColumnAlias("BranchOfficeDetails.BRANCH_OFFICE_NAME");
          columns.add(col);
          
          col = new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK").maximum();
          col.setColumnAlias("PatchMgmtOSInfo.SERVICE_PACK");
          columns.add(col);
          
          col = new Column("LiveStatusSettings", "CUSTOMER_ID", "LiveStatusSettings.CUSTOMER_ID").maximum();
          col.setColumnAlias("LiveStatusSettings.CUSTOMER_ID");
          columns.add(col);
          
          col = new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME").maximum();
          col.setColumnAlias("LiveStatusSettings.LAST_SYNC_TIME");
          columns.add(col);        
          
          col = new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME").maximum();
          col.setColumnAlias("AgentContact.LAST_CONTACT_TIME");
          columns.add(col); 
          
          col = new Column("Computer", "OS_NAME", "Computer.OS_NAME").maximum();
          col.setColumnAlias("Computer.OS_NAME");
          columns.add(col); 
          
          col = new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS").maximum();
          col.setColumnAlias("ResourceLiveStatus.STATUS");
          columns.add(col);
          
          col = new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME").maximum();
          col.setColumnAlias("ResourceLiveStatus.STATUS_UPDATE_TIME");
          columns.add(col);     
 
          col = new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM").maximum();
          col.setColumnAlias("Computer.OS_PLATFORM");
          columns.add(col);   
          
          // Both the clause and the thirteen aggregated or grouped columns are attached before
          // returning, so the flat query is complete when it reaches rearrangeJoins.
          referenceQuery.setGroupByClause(gbc);
          referenceQuery.addSelectColumns(columns);
          return referenceQuery;
        }
    }
    
    /**
     * Reads the custom view id as the first value of column index 2 in the ACTableViewConfig rows
     * of the view's configuration and builds a fresh query through getSelectQuery, so each call
     * repeats validation, parameter parsing and both query builds.
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception
    {

        DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        SelectQuery query = this.getSelectQuery( customViewId , viewContext );        
        return query;
    }
    /**
     * Adds the customer filters to the inner base query taken from the built query, and applies
     * search and sorting to the outer query itself. Any exception is logged at SEVERE and not
     * rethrown, leaving the query with whatever was applied before the failure.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
    {
        HttpServletRequest request =viewCtx.getRequest();
        try {
        	SelectQuery subQuery;
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // getBaseQueryFromMetaQuery yields the query that receives the customer filters; in
            // the code shown they are never added to selectQuery directly.
            subQuery = getBaseQueryFromMetaQuery(selectQuery);
            if(customerID != null)
            {
                List<Table> list = subQuery.getTableList();
                Criteria resourceCriteria = new Criteria();
                // When Resource is among the inner query's tables, its criteria are replaced by
                // Resource.CUSTOMER_ID equal to the customer id, discarding any criteria set
                // earlier, and that filter becomes the base for the next step.
                if(list.contains(Table.getTable("Resource"))) {
                	resourceCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);                   
                    subQuery.setCriteria(resourceCriteria);
                }
                // The CollnToCustomerRel filter is ANDed to whatever criteria the inner query now
                // holds; for customer 7 with Resource present the result is Resource.CUSTOMER_ID =
                // 7 AND CollnToCustomerRel.CUSTOMER_ID = 7, and with no earlier criteria it is the
                // CollnToCustomerRel condition alone.
                Criteria baseCriteria = subQuery.getCriteria();
                Criteria criteria = new Criteria();
                if (baseCriteria!=null) {
                    criteria=baseCriteria.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
                } else {
                    criteria=new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                }
                subQuery.setCriteria(criteria);
            }

            // Search runs only when both SEARCH_COLUMN and SEARCH_VALUE are present and non-empty;
            // a column without a value, or a value without a column, skips it.
            if((request.getParameter("SEARCH_COLUMN")!=null && request.getParameter("SEARCH_COLUMN").length()>0) && (request.getParameter("SEARCH_VALUE")!=null && request.getParameter("SEARCH_VALUE").length()>0))
            {
                setSearchCriteria(selectQuery, viewCtx);
            }
            
            // These two steps run after the customer filters, so they receive the inner query with
            // those filters already set.
            subQuery = DMViewRetriver.criteria( subQuery, viewCtx);
            subQuery = getRBCAQuery(subQuery, viewCtx);
            
            // The SQL text is generated only after sorting is set on the outer query, so the
            // logged statement reflects the sort.
            setColumnSort(selectQuery, viewCtx);
            String selQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            String viewType = request.getParameter("viewType");
            // Logs the viewType parameter and then the SQL at INFO on every call, which lets the
            // file and patch forms be told apart in the log.
            logger.log(Level.INFO, "Query for {0}",viewType);
            logger.log(Level.INFO, "Query for Replication Resource View : {0}", selQuery);       
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while setting criteria for Patch Replication BO View - DeploymentTS : ", e);
        }       
   }
}
