/*
 * Builds the table-view query that lists, for one deployment collection and error group, each
 * managed computer's patch-store entries with size, download time, remarks, severity, error-code
 * KB link, upload status and branch office. getSelectQuery first checks the request and access,
 * then has getBaseQuery build a filtered inner query. It wraps that query as the derived table
 * "baseQuery", and getMetaQuery joins descriptive tables onto it. getReferenceQuery builds the
 * same output as one flat query, both queries go to the inherited rearrangeJoins, and setCriteria
 * later adds access, view, search and sort conditions.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.webclient;

import com.adventnet.client.components.table.web.DMViewRetriver;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleShootingOPQueriesUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.webclient.Util.DeploymentViewControllerUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * View controller whose query comes from getSelectQuery and is then narrowed by setCriteria; it
 * holds no per-request fields, so all request state arrives through the ViewContext argument.
 */
public class PatchDownloadfailedTSOnPremiseExportViewController extends DCMetaQueryVRAction{

        /**
         * Shared by every instance; each builder logs caught exceptions through it at SEVERE, and
         * setCriteria also logs the final SQL at INFO.
         */
        private static final Logger out = Logger.getLogger(PatchDownloadfailedTSOnPremiseExportViewController.class.getName());
        
        /**
         * The parameter and access check runs before any query is built, so a rejected request
         * throws here instead of producing SQL. The result is the rearranged query when
         * rearrangeJoins returns one, otherwise the meta query over the derived table.
         */
        @Override
        public SelectQuery getSelectQuery(Object customViewId,ViewContext viewCtx) throws Exception{
        new DeploymentViewControllerUtil().validateTSViewParamsAndUserAccess(viewCtx);
		SelectQuery metaQuery = null;
		SelectQuery subQuery = getBaseQuery(viewCtx);
		// The derived table is named "baseQuery", and getMetaQuery refers to that literal name in
		// several columns, so the two must change together; its columns are addressed by the
		// aliases getBaseQuery gave them, such as PatchStoreLocation.PATCHID.
		DerivedTable subQueryTable = new DerivedTable("baseQuery",subQuery);
		metaQuery = getMetaQuery(subQueryTable);
		SelectQuery referenceQuery = getReferenceQuery(viewCtx);
		// Both the nested meta query and the flat reference query are handed to the inherited
		// rearrangeJoins; a null result keeps the meta query unchanged.
		SelectQuery interChangedQuery = rearrangeJoins(metaQuery,referenceQuery,viewCtx);
		if(interChangedQuery != null){
			metaQuery = interChangedQuery;
		}
		return metaQuery;
    }
     
    /**
     * Builds the inner query, one row per PatchStoreLocation entry and managed computer,
     * restricted to the requested collection and error group. Any exception, such as a non-numeric
     * collectionID or errorGroupID parameter, is logged and null is returned instead of a query.
     */
    protected SelectQuery getBaseQuery(ViewContext viewCtx) {
    	
        SelectQuery selectQuery = null;
        String methodName = "getBaseQuery";
        
        try {
                        //Get the parameters
                        Long collectionID = -1L;
                        // A missing collectionID leaves the value -1, which is still passed to the
                        // APD check and to the collection join helper; a non-numeric value throws
                        // NumberFormatException, which the catch below turns into a null result.
                        if(viewCtx.getRequest().getParameter("collectionID")!=null)
                            collectionID = Long.parseLong(viewCtx.getRequest().getParameter("collectionID"));
                        
                        Long customerID = -1L;
                        // The customer ID comes from CustomerInfoUtil, not from the request
                        // parameters.
                        customerID = CustomerInfoUtil.getInstance().getCustomerId();
                        
                        boolean isAPD = false;
                        // isAPD selects which deployment tables the two helper calls below join,
                        // so it must be known before the query is assembled.
                        if(collectionID!=null){
                                isAPD = new ConfigurationUtil().isAPDCollection(collectionID);
                        }
                        Long errId = null;
                        // errorGroupID stays null when absent; it is used only as the
                        // PRE_ERROR_GROUP_ID value in the PatchDeployedTimeForColln join below.
                        if(viewCtx.getRequest().getParameter("errorGroupID")!=null)
                            errId = Long.valueOf(viewCtx.getRequest().getParameter("errorGroupID"));
                        
                        //Query creation
                        SelectQuery machineCountSubquery = new SelectQueryImpl(Table.getTable("Collection"));
                        
                        // This helper's return value replaces the query, while the
                        // AffectedPatchStatus helper on the next line is called only for its
                        // effect on machineCountSubquery. Both choose tables by isAPD, and they
                        // must run first because the joins below refer to PMPatchLocation and
                        // AffectedPatchStatus, which this method never joins itself.
                        machineCountSubquery = DeploymentTroubleShootingOPQueriesUtil.joinTablesBasedOnDeploymentTypeForDownloadFailedView(machineCountSubquery, isAPD, collectionID, customerID);
                        DeploymentTroubleShootingOPQueriesUtil.joinAffectedPatchStatusTableBasedOnDeploymentType(machineCountSubquery, isAPD);
                        
                        //Join with PatchStoreLocation
                        Criteria patchStoreLocationCriteria  =  new Criteria(new Column("PMPatchLocation", "PATCHID"), new Column("PatchStoreLocation", "PATCHID"), QueryConstants.EQUAL);
                        // A store entry must match on both PATCHID and LANGUAGEID, so one patch
                        // stored in two languages yields two separate rows.
                        patchStoreLocationCriteria = patchStoreLocationCriteria .and(new Criteria(new Column("PMPatchLocation", "LANGUAGEID"), new Column("PatchStoreLocation", "LANGUAGEID"), QueryConstants.EQUAL));
                        // Only store entries whose STATUS_ID equals 223 are kept, and the inner
                        // join drops patches with no such entry; the reference query filters this
                        // column differently.
                        patchStoreLocationCriteria = patchStoreLocationCriteria .and(new Criteria(new Column("PatchStoreLocation", "STATUS_ID"),Integer.valueOf(223), QueryConstants.EQUAL));
                        machineCountSubquery.addJoin(new Join("PMPatchLocation", "PatchStoreLocation",patchStoreLocationCriteria, Join.INNER_JOIN));
                        
                        //Join with CollnToResources tables
                        Criteria collectionToresouceCriteria  =  new Criteria(new Column("AffectedPatchStatus", "RESOURCE_ID"),new Column("CollnToResources", "RESOURCE_ID") , QueryConstants.EQUAL);
            // The resource must be both affected by the patch and a member of the current
            // collection, which keeps computers from other collections out.
            collectionToresouceCriteria= collectionToresouceCriteria.and( new Criteria(new Column("Collection", "COLLECTION_ID"),new Column("CollnToResources", "COLLECTION_ID"),QueryConstants.EQUAL));
            machineCountSubquery.addJoin(new Join("Collection", "CollnToResources", collectionToresouceCriteria, Join.INNER_JOIN));
                        
                        //Join with PatchDeployedTimeForColln
            Criteria patchDeployedTimeForColln = new Criteria(new Column("Collection", "COLLECTION_ID"), new Column("PatchDeployedTimeForColln", "COLLECTION_ID"),QueryConstants.EQUAL);
            patchDeployedTimeForColln = patchDeployedTimeForColln.and(new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("PatchDeployedTimeForColln", "RESOURCE_ID"),QueryConstants.EQUAL));
            // Only deployment-time rows of the requested error group pass this inner join, so each
            // returned computer belongs to the chosen error group.
            patchDeployedTimeForColln = patchDeployedTimeForColln.and(new Criteria(new Column("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), errId,QueryConstants.EQUAL));
            machineCountSubquery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", patchDeployedTimeForColln,Join.INNER_JOIN));
            
                        //Join with ManagedComputer
            Criteria managedComputerCriteria = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
            // Computers are kept only when MANAGED_STATUS equals 61.
            managedComputerCriteria = managedComputerCriteria.and(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL));
            machineCountSubquery.addJoin(new Join("CollnToResources", "ManagedComputer", managedComputerCriteria, Join.INNER_JOIN));
                        
                        //Join with Resource
            machineCountSubquery.addJoin(new Join("CollnToResources", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN)); 
                        
            //join with PatchMgmtOSInfo
            Criteria patchMgmtOsInfoCriteria = new Criteria(new Column("PatchStoreLocation", "LANGUAGEID"), new Column("PatchMgmtOSInfo", "LANGUAGEID"), QueryConstants.EQUAL);
            // A store LANGUAGEID of 0 satisfies this condition whatever the OS row's language is;
            // any other store language must equal the PatchMgmtOSInfo language.
            patchMgmtOsInfoCriteria = patchMgmtOsInfoCriteria.or(new Criteria (new Column("PatchStoreLocation", "LANGUAGEID"), Long.valueOf(0L), QueryConstants.EQUAL));
            Criteria patchMgmtOsInfoResourceCriteria = new Criteria (new Column("ManagedComputer", "RESOURCE_ID"),  new Column("PatchMgmtOSInfo", "RESOURCE_ID"),  QueryConstants.EQUAL );
            // The language alternatives are combined by and with the resource condition, so the OS
            // row must always belong to the same ManagedComputer; for example a store language of
            // 0 and a computer whose OS row has language 5 still join, but only on that computer's
            // own row.
            patchMgmtOsInfoCriteria = patchMgmtOsInfoCriteria.and(patchMgmtOsInfoResourceCriteria );
                        machineCountSubquery.addJoin(new Join("ManagedComputer","PatchMgmtOSInfo",patchMgmtOsInfoCriteria,Join.INNER_JOIN));
                        
            //Join with UploadedPatchDetails
            Criteria uploadedPatchDetailsCriteria  =  new Criteria(new Column("PatchStoreLocation", "PATCHID"), new Column("UploadedPatchDetails", "PATCH_ID"), QueryConstants.EQUAL);
            uploadedPatchDetailsCriteria = uploadedPatchDetailsCriteria.and( new Criteria(new Column("PatchStoreLocation", "LANGUAGEID"),new Column("UploadedPatchDetails", "LANGUAGEID"),QueryConstants.EQUAL) );
            // The left join keeps store entries that have no upload record; the WHERE criteria
            // below then decide which of them survive.
            machineCountSubquery.addJoin(new Join("PatchStoreLocation", "UploadedPatchDetails", uploadedPatchDetailsCriteria, Join.LEFT_JOIN)); 
            Criteria criteriaForUpload  = new Criteria(Column.getColumn("UploadedPatchDetails", "PATCH_ID"),null , QueryConstants.NOT_EQUAL );
            criteriaForUpload = criteriaForUpload.and(Column.getColumn("UploadedPatchDetails", "STATUS_ID"),Integer.valueOf(223),0);
            Criteria criteriaForUploadNull = new Criteria(Column.getColumn("UploadedPatchDetails", "STATUS_ID"), null,QueryConstants.EQUAL);
            // The final filter keeps a row when its upload STATUS_ID is null, which covers entries
            // with no upload record, or when an upload record exists and the second STATUS_ID
            // condition against 223 holds.
            criteriaForUploadNull = criteriaForUploadNull.or(criteriaForUpload);
            // This is the only WHERE criteria this method sets; access, view, search and sort
            // conditions come later through setCriteria.
            machineCountSubquery.setCriteria(criteriaForUploadNull);
            
                        // Each select column is aliased as Table.COLUMN, and those aliases become
                        // the column names of the "baseQuery" derived table; getMetaQuery reads
                        // them by exactly these strings, so renaming one here breaks the outer
                        // query.
                        Column patchIdCol = Column.getColumn("PatchStoreLocation", "PATCHID", "PatchStoreLocation.PATCHID");
            Column languageIdCol = Column.getColumn("PatchStoreLocation", "LANGUAGEID", "PatchStoreLocation.LANGUAGEID");
            Column statusId = new Column("PatchStoreLocation","STATUS_ID","PatchStoreLocation.STATUS_ID");
            Column remarks = new Column("PatchStoreLocation", "REMARKS", "PatchStoreLocation.REMARKS");
            Column remarksARGS = new Column("PatchStoreLocation", "REMARKS_ARGS", "PatchStoreLocation.REMARKS_ARGS");
            Column downloadTimeColumn = new Column("PatchStoreLocation", "DOWNLOAD_TIME", "PatchStoreLocation.DOWNLOAD_TIME");
            Column sizeCol = Column.getColumn("PMPatchLocation", "SIZE", "PMPatchLocation.SIZE");
            Column uploadPatchStsId = Column.getColumn("UploadedPatchDetails", "STATUS_ID", "UploadedPatchDetails.STATUS_ID");
            Column resourceIdCol = Column.getColumn("ManagedComputer", "RESOURCE_ID", "ManagedComputer.RESOURCE_ID");
            machineCountSubquery.addSelectColumn(patchIdCol);
            machineCountSubquery.addSelectColumn(languageIdCol);
            machineCountSubquery.addSelectColumn(sizeCol);
            machineCountSubquery.addSelectColumn(resourceIdCol);
            machineCountSubquery.addSelectColumn(statusId);
            machineCountSubquery.addSelectColumn(remarks);
            machineCountSubquery.addSelectColumn(remarksARGS);
            machineCountSubquery.addSelectColumn(downloadTimeColumn);
            machineCountSubquery.addSelectColumn(uploadPatchStsId);                 
            selectQuery = machineCountSubquery;
        }
        catch(Exception e){
                // The exception is logged and swallowed, leaving selectQuery null; getSelectQuery
                // then wraps that null in the derived table.
                out.log(Level.SEVERE, "Exception occurred in method" + methodName,e);
        }
        return selectQuery;
    }
    
        
        /**
         * Rebuilds the query through getSelectQuery on each call, passing the value at column
         * index 2 of the first ACTableViewConfig row of the view configuration as the custom view
         * ID.
         */
        @Override
        protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        
        SelectQuery query =  getSelectQuery(customViewId,viewContext);
        return query;
        }
    
        /**
         * Adds row-level conditions once the query exists: access and view criteria go to the
         * inner base query taken from the meta query, while search and sort are applied to the
         * outer query. Unlike the query builders, failures here are rethrown after logging rather
         * than swallowed.
         */
        @Override
        public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        String methodName = "setCriteria";
        HttpServletRequest request = viewCtx.getRequest();
        try {
            // Role-based access criteria are applied before the view's own criteria from
            // DMViewRetriver.
            SelectQuery baseQuery = getBaseQueryFromMetaQuery(selectQuery);
            baseQuery = getRBCAQuery(baseQuery,viewCtx);
            baseQuery = DMViewRetriver.criteria(baseQuery, viewCtx);

            // Search is applied only when both SEARCH_COLUMN and SEARCH_VALUE are present and
            // non-empty; a column without a value, or a value without a column, skips it.
            if (request.getParameter("SEARCH_COLUMN") != null
                    && request.getParameter("SEARCH_COLUMN").length() > 0
                    && request.getParameter("SEARCH_VALUE") != null
                    && request.getParameter("SEARCH_VALUE").length() > 0) {
                setSearchCriteria(selectQuery, viewCtx);
            }
            // Sorting runs whether or not a search was applied.
            setColumnSort(selectQuery, viewCtx);

            // The SQL text is generated after all criteria and sorting are in place, so the INFO
            // log shows the final statement for this view instance.
            String query = RelationalAPI.getInstance().getSelectSQL(selectQuery);
			out.log(Level.INFO, "Query for : "+viewCtx.getUniqueId()+": {0}", query);
        } catch (Exception e) {
			out.log(Level.SEVERE, "Exception occurred in method" + methodName,
					e);
			// Wrapping in RuntimeException lets the failure leave a method that declares no
			// checked exceptions.
			throw new RuntimeException(e);
        }
        }
        
     /**
      * Builds the outer query over the derived table: inner joins attach patch, patch details, OS
      * language, resource, branch membership and severity, so a base row lacking any of them is
      * dropped, while the error-code and KB URL tables are left-joined and may yield nulls. If a
      * step throws, the partly built query is still returned after logging.
      */
     protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab){
	    String methodName = "getMetaQuery";
	    SelectQuery selectQuery =new SelectQueryImpl(baseQueryDtab);
	    try{
	    // Join columns on the derived table are named by the aliases set in getBaseQuery, for
	    // example PatchStoreLocation.PATCHID, not by plain column names.
	    selectQuery.addJoin(new Join(baseQueryDtab,Table.getTable("Patch"), new String[]{"PatchStoreLocation.PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
	    selectQuery.addJoin(new Join(baseQueryDtab,Table.getTable("PatchDetails"), new String[]{"PatchStoreLocation.PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
	    selectQuery.addJoin(new Join(baseQueryDtab,Table.getTable("OSLanguage"), new String[]{"PatchStoreLocation.LANGUAGEID"}, new String[]{"LANGUAGEID"}, Join.INNER_JOIN));
	    
	    // This condition matches error codes on both patch and language; it is built here but
	    // attached only after the resource and branch joins.
	    Criteria patchDownloadToErrorCode = new Criteria(new Column(baseQueryDtab.getTableAlias(), "PatchStoreLocation.PATCHID"), new Column("PatchDownloadToErrCode", "PATCHID"), QueryConstants.EQUAL);
            patchDownloadToErrorCode = patchDownloadToErrorCode.and(new Criteria(new Column(baseQueryDtab.getTableAlias(), "PatchStoreLocation.LANGUAGEID"), new Column("PatchDownloadToErrCode", "LANGUAGEID"), QueryConstants.EQUAL));
	   // Resource and branch membership are keyed on ManagedComputer.RESOURCE_ID from the inner
	   // query, so each row shows the computer it was collected for; a computer with no
	   // BranchMemberResourceRel row is dropped by the inner join.
	   selectQuery.addJoin(new Join(baseQueryDtab,Table.getTable("Resource"), new String[]{"ManagedComputer.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
	   selectQuery.addJoin(new Join(baseQueryDtab,Table.getTable("BranchMemberResourceRel"), new String[]{"ManagedComputer.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
	   selectQuery.addJoin(new Join("BranchMemberResourceRel","BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
	   // Left joins keep base rows that have no recorded error code; the KB URL column is then
	   // null.
	   selectQuery.addJoin(new Join(baseQueryDtab,Table.getTable("PatchDownloadToErrCode"), patchDownloadToErrorCode, Join.LEFT_JOIN));
	   selectQuery.addJoin(new Join("PatchDownloadToErrCode","ErrorCodeToKBUrl", new String[]{"ERROR_CODE"}, new String[]{"ERROR_CODE"}, Join.LEFT_JOIN));
	   // PMSeverity is reached through Patch.SEVERITYID, not through the derived table.
	   selectQuery.addJoin((new Join("Patch","PMSeverity", new String[]{"SEVERITYID"}, new String[]{"SEVERITYID"}, Join.INNER_JOIN)));
		
	    // Some columns name the derived table by the literal "baseQuery" and others through
	    // getTableAlias(), so the name passed in getSelectQuery must stay "baseQuery".
	    Column patchIdColumn = new Column("baseQuery", "PatchStoreLocation.PATCHID", "PatchStoreLocation.PATCHID");
	    Column bulletIdColumn = new Column("Patch", "BULLETINID", "Patch.BULLETINID");
	    Column severityIdColumn = new Column("Patch", "SEVERITYID", "Patch.SEVERITYID");
	    Column languageIdColumn = new Column("baseQuery", "PatchStoreLocation.LANGUAGEID", "PatchStoreLocation.LANGUAGEID");
	    Column languageColumn = new Column("OSLanguage", "I18N", "OSLanguage.I18N");
	    Column patchDescriptionColumn = new Column("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION");
	    Column downloadTimeColumn = new Column("baseQuery", "PatchStoreLocation.DOWNLOAD_TIME", "PatchStoreLocation.DOWNLOAD_TIME");
	    Column sizeColumn = new Column("baseQuery", "PMPatchLocation.SIZE", "PMPatchLocation.SIZE");
	    Column remarks = new Column("baseQuery", "PatchStoreLocation.REMARKS", "PatchStoreLocation.REMARKS");
	    Column remarksARGS = new Column("baseQuery", "PatchStoreLocation.REMARKS_ARGS", "PatchStoreLocation.REMARKS_ARGS");
	    Column kbUrl = new Column("ErrorCodeToKBUrl","KB_URL","ErrorCodeToKBUrl.KB_URL");
            Column statusId = new Column("baseQuery","PatchStoreLocation.STATUS_ID","PatchStoreLocation.STATUS_ID");
            Column severityi18n = new Column("PMSeverity","I18N","PMSeverity.I18N");
            // The upload status is exposed under the alias Upload_Status_ID rather than in
            // Table.COLUMN form; the reference query uses the same alias.
            Column uploadPatchStsIdCol = new Column(baseQueryDtab.getTableAlias(), "UploadedPatchDetails.STATUS_ID","Upload_Status_ID");
            Column resourceName = new Column("Resource","NAME","Resource.NAME");
            Column domainName = new Column("Resource","DOMAIN_NETBIOS_NAME","Resource.DOMAIN_NETBIOS_NAME");
            Column branchOfficeName = new Column("BranchOfficeDetails","BRANCH_OFFICE_NAME","BranchOfficeDetails.BRANCH_OFFICE_NAME");
            // The seventeen select columns here and in getReferenceQuery share aliases and order;
            // keep both lists in step when adding or removing a column.
            selectQuery.addSelectColumn(patchIdColumn);
            selectQuery.addSelectColumn(bulletIdColumn);
            selectQuery.addSelectColumn(languageIdColumn);
            selectQuery.addSelectColumn(languageColumn);
            selectQuery.addSelectColumn(patchDescriptionColumn);
            selectQuery.addSelectColumn(downloadTimeColumn);
            selectQuery.addSelectColumn(sizeColumn);
            selectQuery.addSelectColumn(remarks);
            selectQuery.addSelectColumn(remarksARGS);
            selectQuery.addSelectColumn(statusId);
            selectQuery.addSelectColumn(kbUrl);
            selectQuery.addSelectColumn(severityIdColumn);
            selectQuery.addSelectColumn(severityi18n);
            selectQuery.addSelectColumn(uploadPatchStsIdCol);
            selectQuery.addSelectColumn(resourceName);
            selectQuery.addSelectColumn(domainName);
            selectQuery.addSelectColumn(branchOfficeName);
	    }
	    catch(Exception e){
		  out.log(Level.SEVERE,"Exception occurred in method" + methodName,e);
	    }
	return selectQuery;
    }
    
        /**
         * The no-argument overload always returns null; getSelectQuery uses the ViewContext
         * overload below.
         */
        protected SelectQuery getReferenceQuery() {
        return null;
        }
        
        /**
         * Builds a single flat query with the same output columns as the meta query, joining every
         * table directly instead of through a derived table. Errors are logged and null is
         * returned, and that null is what rearrangeJoins then receives.
         */
        protected SelectQuery getReferenceQuery( ViewContext viewCtx ) {        
        SelectQuery selectQuery = null;
        String methodName = "getReferenceQuery";
        try{
                        //Get the parameters
                        Long collectionID = -1L;
                        // Parameters are parsed exactly as in getBaseQuery, including the -1
                        // default for a missing collectionID and a null error group.
                        if(viewCtx.getRequest().getParameter("collectionID")!=null)
                            collectionID = Long.parseLong(viewCtx.getRequest().getParameter("collectionID"));
                        
                        Long customerID = -1L;
                        customerID = CustomerInfoUtil.getInstance().getCustomerId();
                        
                        boolean isAPD = false;
                        if(collectionID!=null){
                                isAPD = new ConfigurationUtil().isAPDCollection(collectionID);
                        }
                        Long errId = null;
                        if(viewCtx.getRequest().getParameter("errorGroupID")!=null)
                            errId = Long.valueOf(viewCtx.getRequest().getParameter("errorGroupID"));
                        
          //Query creation
          SelectQuery machineCountSubquery = new SelectQueryImpl(Table.getTable("Collection"));

          // Same helper calls as in getBaseQuery, so both queries start from the same collection
          // and deployment-type tables.
          machineCountSubquery = DeploymentTroubleShootingOPQueriesUtil.joinTablesBasedOnDeploymentTypeForDownloadFailedView(machineCountSubquery, isAPD, collectionID, customerID);
          DeploymentTroubleShootingOPQueriesUtil.joinAffectedPatchStatusTableBasedOnDeploymentType(machineCountSubquery, isAPD);
                        
          //Join with PatchStoreLocation
          Criteria patchStoreLocationCriteria  =  new Criteria(new Column("PMPatchLocation", "PATCHID"), new Column("PatchStoreLocation", "PATCHID"), QueryConstants.EQUAL);
          patchStoreLocationCriteria = patchStoreLocationCriteria.and( new Criteria(new Column("PMPatchLocation", "LANGUAGEID"),new Column("PatchStoreLocation", "LANGUAGEID"),QueryConstants.EQUAL) );
          // Here store entries are kept when STATUS_ID is anything other than 221, a wider set
          // than the equals-223 filter in getBaseQuery; for example an entry with status 223
          // passes both, while one with a status that is neither 221 nor 223 passes only here.
          patchStoreLocationCriteria = patchStoreLocationCriteria.and( new Criteria(new Column("PatchStoreLocation", "STATUS_ID"),Integer.valueOf(221),QueryConstants.NOT_EQUAL ) );
          machineCountSubquery.addJoin(new Join("PMPatchLocation", "PatchStoreLocation",patchStoreLocationCriteria, Join.INNER_JOIN));
                        
          //Join with CollnToResources tables
          Criteria collectionToresouceCriteria  =  new Criteria(new Column("AffectedPatchStatus", "RESOURCE_ID"),new Column("CollnToResources", "RESOURCE_ID") , QueryConstants.EQUAL);
          // This and the error-group and managed-computer joins below repeat getBaseQuery's
          // conditions.
          collectionToresouceCriteria = collectionToresouceCriteria.and( new Criteria(new Column("Collection", "COLLECTION_ID"),new Column("CollnToResources", "COLLECTION_ID"),QueryConstants.EQUAL ));
          machineCountSubquery.addJoin(new Join("Collection", "CollnToResources", collectionToresouceCriteria, Join.INNER_JOIN));
                        
                        //Join with PatchDeployedTimeForColln
          Criteria patchDeployedTimeForColln = new Criteria(new Column("Collection", "COLLECTION_ID"), new Column("PatchDeployedTimeForColln", "COLLECTION_ID"),QueryConstants.EQUAL );
          patchDeployedTimeForColln = patchDeployedTimeForColln.and( new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("PatchDeployedTimeForColln", "RESOURCE_ID"),QueryConstants.EQUAL) );
          patchDeployedTimeForColln = patchDeployedTimeForColln.and( new Criteria(new Column("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), errId,QueryConstants.EQUAL) );
          machineCountSubquery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", patchDeployedTimeForColln,Join.INNER_JOIN));
                        
                        //Join with ManagedComputer
          Criteria managedComputerCriteria = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
          managedComputerCriteria = managedComputerCriteria.and(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL));
          machineCountSubquery.addJoin(new Join("CollnToResources", "ManagedComputer", managedComputerCriteria, Join.INNER_JOIN));
                        
                        //Join with Resource
          machineCountSubquery.addJoin(new Join("CollnToResources", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));     
                        
                        //join with PatchMgmtOSInfo
          Criteria patchMgmtOsInfoCriteria = new Criteria(new Column("PatchStoreLocation", "LANGUAGEID"), new Column("PatchMgmtOSInfo", "LANGUAGEID"), QueryConstants.EQUAL);
          patchMgmtOsInfoCriteria = patchMgmtOsInfoCriteria.or(new Criteria (new Column("PatchStoreLocation", "LANGUAGEID"), Long.valueOf(0L), QueryConstants.EQUAL));
          Criteria patchMgmtOsInfoRsourceCriteria = new Criteria (new Column("ManagedComputer", "RESOURCE_ID"),  new Column("PatchMgmtOSInfo", "RESOURCE_ID"),  QueryConstants.EQUAL );
          patchMgmtOsInfoCriteria = patchMgmtOsInfoCriteria.and(patchMgmtOsInfoRsourceCriteria );
          machineCountSubquery.addJoin(new Join("ManagedComputer","PatchMgmtOSInfo",patchMgmtOsInfoCriteria,Join.INNER_JOIN));
                        
                        //Join with Resource
          machineCountSubquery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));  
          // Branch membership and office are joined directly to ManagedComputer, matching the
          // joins getMetaQuery adds on the derived table.
          machineCountSubquery.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN)); 
          machineCountSubquery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN)); 
                        //Join with UploadedPatchDetails
          Criteria uploadedPatchDetailsCriteria  =  new Criteria(new Column("PatchStoreLocation", "PATCHID"), new Column("UploadedPatchDetails", "PATCH_ID"), QueryConstants.EQUAL);
          uploadedPatchDetailsCriteria = uploadedPatchDetailsCriteria.and( new Criteria(new Column("PatchStoreLocation", "LANGUAGEID"),new Column("UploadedPatchDetails", "LANGUAGEID"),QueryConstants.EQUAL) );
          // The STATUS_ID-equals-null condition sits inside the left join's ON clause, so it only
          // limits which upload rows attach and removes no store entries; getBaseQuery instead
          // filters on upload status in its WHERE criteria, and this method sets no WHERE
          // criteria.
          uploadedPatchDetailsCriteria = uploadedPatchDetailsCriteria.and( new Criteria(new Column("UploadedPatchDetails", "STATUS_ID"),null,QueryConstants.EQUAL) );
          machineCountSubquery.addJoin(new Join("PatchStoreLocation", "UploadedPatchDetails", uploadedPatchDetailsCriteria, Join.LEFT_JOIN));

                        //Join with Patch tables
          Criteria machineCountDerivedTableCriteria = new Criteria(new Column("PatchStoreLocation", "PATCHID"), new Column("Patch","PATCHID"), QueryConstants.EQUAL);
          machineCountSubquery.addJoin(new Join("PatchStoreLocation", "Patch", machineCountDerivedTableCriteria, Join.INNER_JOIN)); 
          machineCountSubquery.addJoin(new Join("PatchStoreLocation", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));                  
          machineCountSubquery.addJoin(new Join("PatchStoreLocation", "OSLanguage", new String[]{"LANGUAGEID"}, new String[]{"LANGUAGEID"}, Join.INNER_JOIN));
          Criteria patchDownloadToErrorCode = new Criteria(new Column("PatchStoreLocation", "PATCHID"), new Column("PatchDownloadToErrCode", "PATCHID"), QueryConstants.EQUAL);
          patchDownloadToErrorCode = patchDownloadToErrorCode.and(new Criteria(new Column("PatchStoreLocation", "LANGUAGEID"), new Column("PatchDownloadToErrCode", "LANGUAGEID"), QueryConstants.EQUAL));
          // Left joins keep entries without an error code or KB URL, as in getMetaQuery.
          machineCountSubquery.addJoin(new Join("PatchStoreLocation","PatchDownloadToErrCode", patchDownloadToErrorCode, Join.LEFT_JOIN));
          machineCountSubquery.addJoin(new Join("PatchDownloadToErrCode","ErrorCodeToKBUrl", new String[]{"ERROR_CODE"}, new String[]{"ERROR_CODE"}, Join.LEFT_JOIN));
          machineCountSubquery.addJoin((new Join("Patch","PMSeverity", new String[]{"SEVERITYID"}, new String[]{"SEVERITYID"}, Join.INNER_JOIN)));
      
                        // Aliases follow the Table.COLUMN form used by the meta query's select
                        // list, so both results carry identical column names.
                        Column patchIdColumn = new Column("PatchStoreLocation", "PATCHID","PatchStoreLocation.PATCHID");
          Column languageIdColumn = new Column("PatchStoreLocation", "LANGUAGEID","PatchStoreLocation.LANGUAGEID");
          Column downloadTimeColumn = new Column("PatchStoreLocation", "DOWNLOAD_TIME","PatchStoreLocation.DOWNLOAD_TIME");
                        Column remarksColumn = new Column("PatchStoreLocation", "REMARKS","PatchStoreLocation.REMARKS");
                        Column remarksARGSColumn = new Column("PatchStoreLocation", "REMARKS_ARGS","PatchStoreLocation.REMARKS_ARGS");
          Column statusIdColumn = new Column("PatchStoreLocation", "STATUS_ID","PatchStoreLocation.STATUS_ID");
          // The upload status alias Upload_Status_ID matches the one in getMetaQuery.
          Column uploadPatchStsIdCol = new Column("UploadedPatchDetails","STATUS_ID","Upload_Status_ID");
                        Column bulletIdColumn = new Column("Patch", "BULLETINID", "Patch.BULLETINID");
          Column severityIdColumn = new Column("Patch", "SEVERITYID", "Patch.SEVERITYID");
          Column languageColumn = new Column("OSLanguage", "I18N", "OSLanguage.I18N");
          Column patchdescriptionColumn = new Column("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION");
          Column sizeColumn = new Column("PMPatchLocation", "SIZE", "PMPatchLocation.SIZE");
          Column kbUrl = new Column("ErrorCodeToKBUrl","KB_URL","ErrorCodeToKBUrl.KB_URL");
                        Column severityi18n = new Column("PMSeverity","I18N","PMSeverity.I18N");
                        Column resourceName = new Column("Resource","NAME","Resource.NAME");
            Column domainName = new Column("Resource","DOMAIN_NETBIOS_NAME","Resource.DOMAIN_NETBIOS_NAME");
            Column branchOfficeName = new Column("BranchOfficeDetails","BRANCH_OFFICE_NAME","BranchOfficeDetails.BRANCH_OFFICE_NAME");

          machineCountSubquery.addSelectColumn(patchIdColumn);
          machineCountSubquery.addSelectColumn(bulletIdColumn);
          machineCountSubquery.addSelectColumn(languageIdColumn);
          machineCountSubquery.addSelectColumn(languageColumn);
          machineCountSubquery.addSelectColumn(patchdescriptionColumn);
          machineCountSubquery.addSelectColumn(downloadTimeColumn);                        
          machineCountSubquery.addSelectColumn(sizeColumn);
          machineCountSubquery.addSelectColumn(remarksColumn);
                        machineCountSubquery.addSelectColumn(remarksARGSColumn);
          machineCountSubquery.addSelectColumn(statusIdColumn);
          machineCountSubquery.addSelectColumn(kbUrl);
          machineCountSubquery.addSelectColumn(severityIdColumn);
          machineCountSubquery.addSelectColumn(severityi18n);
          machineCountSubquery.addSelectColumn(uploadPatchStsIdCol);
                        machineCountSubquery.addSelectColumn(resourceName);
            machineCountSubquery.addSelectColumn(domainName);
          machineCountSubquery.addSelectColumn(branchOfficeName);
          selectQuery = machineCountSubquery;
        }
        catch ( Exception e ) {
                // Failures are logged and swallowed, so the method returns null instead of
                // throwing.
                out.log(Level.SEVERE, "Exeception Occured in"+methodName, e);
        }
        return selectQuery;
        }
        
 }
